/*
 * Checks the toolbar search. Typed text starts a results screen listing the diaries whose content
 * or tags contain the word, newest first, and tapping a result opens a detail pager limited to
 * those results. ManifestSearchManager replaces the SearchManager shadow so the search view
 * receives searchable info from the manifest. write puts diaries straight into realm, and search
 * drives the main screen's search view to the results screen.
 */
package com.normelor.paletto.search

import android.app.SearchManager
import android.app.SearchableInfo
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.support.v7.widget.SearchView
import android.support.v7.widget.Toolbar
import com.normelor.paletto.AppStart
import com.normelor.paletto.MainActivity
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.xmlpull.v1.XmlPullParser
import android.content.Intent
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.normelor.paletto.DetailActivity
import com.normelor.paletto.R
import com.normelor.paletto.SearchResultActivity
import com.normelor.paletto.core.DIARY_ID
import com.normelor.paletto.core.DIARY_TYPE_VALUE_TEXT
import com.normelor.paletto.core.SEARCH_QUERY
import com.normelor.paletto.core.realm
import com.normelor.paletto.model.Diary
import com.normelor.paletto.model.Tag
import io.realm.RealmList
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.TimeZone

/**
 * The host's SearchManager: Robolectric's returns no searchable info, so this one reads the activity's
 * `android.app.searchable` meta-data from the manifest as the framework does.
 */
@Implements(SearchManager::class)
class ManifestSearchManager {
    @Implementation
    fun getSearchableInfo(component: ComponentName): SearchableInfo? {
        val app = RuntimeEnvironment.getApplication()
        // Reads the resource id of the activity's searchable XML from its meta-data; an activity
        // without that entry yields null, meaning no searchable info.
        val xml = app.packageManager.getActivityInfo(component, PackageManager.GET_META_DATA)
                .metaData?.getInt("android.app.searchable") ?: return null
        // getActivityMetaData is a hidden static of SearchableInfo, invoked reflectively with a
        // null receiver, and it parses the searchable XML into a SearchableInfo for the component.
        return SearchableInfo::class.java.getDeclaredMethod("getActivityMetaData", Context::class.java,
                XmlPullParser::class.java, ComponentName::class.java).apply { isAccessible = true }
                .invoke(null, app, app.resources.getXml(xml), component) as SearchableInfo?
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ManifestSearchManager::class])
class SearchTest {
    private fun write(id: Int, content: String, vararg tags: String) = realm().executeTransaction {
        it.copyToRealm(Diary().apply {
            this.id = id
            this.type = DIARY_TYPE_VALUE_TEXT
            this.content = content
            // Diaries are one day apart per id from a fixed base, so a higher id is a newer diary;
            // id 2 is 86,400,000 ms after id 1.
            this.createdAt = 1_500_000_000_000L + id * 86_400_000L
            this.timeZoneId = TimeZone.getDefault().id
            this.platform = "android"
            // Each tag name becomes a new Tag in the diary's tag list.
            this.tags = RealmList<Tag>().apply { tags.forEach { name -> add(Tag().apply { this.name = name }) } }
        })
    }

    /** Types the word in the main screen's toolbar search and opens the screen it starts. */
    private fun search(word: String): SearchResultActivity {
        val main = AppStart.launch().first { it is MainActivity } as MainActivity
        val item = main.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.action_search)
        item.expandActionView()
        (item.actionView as SearchView).setQuery(word, true)
        // Submitting the query must have started the results activity with ACTION_SEARCH, which is
        // checked below.
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_SEARCH, intent.action)
        return AppStart.start(intent)
    }

    @Test
    fun findsTextAndTagsNewestFirstAndDetailStaysWithinThem() {
        write(1, "a walk in the park")
        // Diary 2 matches only through its tag and diary 1 only through its text, while diary 3
        // matches neither.
        write(2, "rain all day", "park")
        write(3, "nothing here")

        val found = search("park")
        val list = found.findViewById<RecyclerView>(R.id.rv_search_result)
        // The list is measured and laid out by hand so its rows exist as children for getChildAt.
        list.measure(0, 0); list.layout(0, 0, 1080, 1920)
        assertEquals(2, list.adapter.itemCount)
        // Row 0 is diary 2, the newer match, so the results run newest first.
        assertEquals("rain all day", list.getChildAt(0).findViewById<TextView>(R.id.search_item_content).text.toString())
        assertEquals(View.GONE, found.findViewById<View>(R.id.search_empty).visibility)

        // Row 1 is diary 1, and the intent it starts carries the query and that diary's id.
        list.getChildAt(1).performClick()
        val open = shadowOf(found).nextStartedActivity
        assertEquals("park", open.getStringExtra(SEARCH_QUERY))
        assertEquals(1, open.getIntExtra(DIARY_ID, -1))
        val detail = Robolectric.buildActivity(DetailActivity::class.java, open).setup().get()
        val pager = detail.findViewById<ViewPager>(R.id.pager)
        assertEquals(2, pager.adapter!!.count)
        // The pager holds just the two results and opens on index 1, the tapped diary's place in
        // the newest-first order.
        assertEquals(1, pager.currentItem)

        // A word found nowhere shows the empty view and leaves the list with no rows.
        val none = search("zebra")
        assertEquals(View.VISIBLE, none.findViewById<View>(R.id.search_empty).visibility)
        assertEquals(0, none.findViewById<RecyclerView>(R.id.rv_search_result).adapter.itemCount)
    }
}

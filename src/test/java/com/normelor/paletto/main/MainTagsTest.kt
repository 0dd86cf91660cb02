/*
 * Tests the tag drawer on startMain's diaries. Row 0 shows all diaries, row 1 the untagged ones,
 * then one row per tag. Clicking a row filters the list. Edit mode shows delete buttons only on
 * tag rows, deleting a tag keeps its diaries, and with no tags left, edit mode cannot be turned
 * on.
 */
package com.normelor.paletto.main

import android.view.View
import android.widget.TextView
import com.normelor.paletto.MainActivity
import com.normelor.paletto.R
import com.normelor.paletto.core.realm
import com.normelor.paletto.model.Diary
import com.normelor.paletto.model.Tag
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainTagsTest {
    /**
     * Finds a row by its view tag, which holds the adapter position, instead of by child index.
     */
    private fun tagRow(main: MainActivity, position: Int) =
            (0 until main.listNav.childCount).map { main.listNav.getChildAt(it) }.first { it.tag == position }

    /**
     * Maps each listed diary to its number: "diary 5" becomes 5.
     */
    private fun shown(main: MainActivity) = main.adapterDiary.items!!.map { it.content.removePrefix("diary ").toInt() }

    @Test
    fun tagRowsFilterTheList() {
        val main = startMain()
        assertEquals(listOf("All diaries", "Untagged diaries", "trip", "work"),
                (0 until 4).map { tagRow(main, it).findViewById<TextView>(R.id.tag_name).text.toString() })
        tagRow(main, 2).performClick(); idle()
        assertEquals(listOf(2, 5), shown(main))
        tagRow(main, 1).performClick(); idle()
        // Untagged: diaries 1, 3 and 4, since 6 carries "work".
        assertEquals(listOf(1, 3, 4), shown(main))
        tagRow(main, 0).performClick(); idle()
        assertEquals(listOf(1, 2, 3, 4, 5, 6), shown(main))
    }

    @Test
    fun editModeDeletesTagsKeepsDiariesThenNoTagMessage() {
        val main = startMain()
        main.btnEditTag.performClick(); idle()
        assertEquals(listOf(View.GONE, View.GONE, View.VISIBLE, View.VISIBLE), (0 until 4).map { tagRow(main, it).findViewById<View>(R.id.btn_delete_tag).visibility })
        tagRow(main, 2).findViewById<View>(R.id.btn_delete_tag).performClick(); idle()
        // Deleting "trip" at position 2 leaves only "work" and three rows.
        assertEquals(listOf("work"), realm().where(Tag::class.java).findAll().map { it.name })
        assertEquals(3, main.adapterTags.itemCount)
        assertEquals(6L, realm().where(Diary::class.java).count())
        // All six diaries remain, and diary 2 simply loses its tag.
        assertEquals(0, realm().where(Diary::class.java).equalTo("id", 2).findFirst()!!.tags.size)

        // Position 2 is now "work", so this deletes the last tag.
        tagRow(main, 2).findViewById<View>(R.id.btn_delete_tag).performClick(); idle()
        main.btnEditTag.performClick(); idle()
        assertEquals("Edit", main.btnEditTag.text.toString())
        main.btnEditTag.performClick(); idle()
        // With no tags, a toast appears and edit mode stays off.
        assertEquals("There are no tags to edit.", ShadowToast.getTextOfLatestToast())
        assertEquals(false, main.adapterTags.isEditMode)
    }
}

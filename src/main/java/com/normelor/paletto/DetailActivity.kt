/*
 * Shows diaries one per page in a swipeable pager, loading them asynchronously from Realm on every
 * resume: either all diaries or those whose content or tag names contain a search query, newest
 * first, opened at the page of the requested diary id. The menu acts on the current page, and that
 * page's index is also the index into the results. Signature visibility starts false and becomes
 * true once a billing inventory query, a purchase broadcast or an ad-based preference allows it.
 * The adapter's notifyDataSetChanged then pushes the flag into the page drawers that already
 * exist.
 */
package com.normelor.paletto

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.util.SparseArray
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.RelativeLayout

import com.normelor.paletto.constant.ProductIds
import com.normelor.paletto.core.DIARY_ID
import com.normelor.paletto.core.SEARCH_QUERY
import com.normelor.paletto.core.TAG_EDIT
import com.normelor.paletto.core.applyDefaultIfNotSupportedTypeface
import com.normelor.paletto.core.askDeleteDiary
import com.normelor.paletto.core.getDiaryImageFile
import com.normelor.paletto.core.realm
import com.normelor.paletto.core.showShareMethods
import com.normelor.paletto.model.Diary
import com.normelor.paletto.util.DiaryDialog
import com.normelor.paletto.util.IabHelper
import com.normelor.paletto.util.IabResult
import com.normelor.paletto.util.Inventory
import com.normelor.paletto.util.Pref
import com.normelor.paletto.view.DiaryViewDrawer

import io.realm.OrderedCollectionChangeSet
import io.realm.OrderedRealmCollectionChangeListener
import io.realm.RealmResults
import io.realm.Sort

import org.jetbrains.anko.startActivity

class DetailActivity: AppCompatActivity() {

    val toolbar: Toolbar by lazy { findViewById(R.id.toolbar) as Toolbar }
    val pager: ViewPager by lazy { findViewById(R.id.pager) as ViewPager }
    val progressContainer: View by lazy { findViewById<View>(R.id.progress_container) }
    val adapter: DiaryPagerAdapter by lazy { DiaryPagerAdapter() }
    /**
     * Stays null until the first loadDiaries call and is replaced on every resume, so each read
     * elsewhere sees the latest query.
     */
    var realmResults: RealmResults<Diary>? = null
        private set
    /**
     * Only ever set to true here. New pages read it when created, and sharing passes it along.
     */
    var signatureVisible = false
    /**
     * Assigned in onCreate before the receiver is registered, so the receiver's inventory refresh
     * can always reach it.
     */
    lateinit var iabHelper: IabHelper

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_detail)

        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = getString(R.string.drawe_item_title_diary_list)

        iabHelper = IabHelper(this)
        // The inventory can only be queried once setup finishes, so the query is started from
        // inside the setup callback.
        iabHelper.startSetup(object: IabHelper.OnIabSetupFinishedListener {
            override fun onIabSetupFinished(result: IabResult) {
                fun showFailedDialog() {
                    DiaryDialog.Builder(this@DetailActivity)
                            .setTitle(R.string.dialog_title_kits_loading_failed)
                            .setMessage(R.string.dialog_message_kits_loading_failed)
                            .setPositiveButton(android.R.string.ok, null)
                            .create()
                            .show()
                }
                if (result.isSuccess) {
                    iabHelper.queryInventoryAsync(object: IabHelper.QueryInventoryFinishedListener {
                        override fun onQueryInventoryFinished(iabResult: IabResult, inventory: Inventory?) {
                            iabResult.isSuccess.let {
                                if (it) {
                                    // A null inventory makes every getPurchase check null-safe, so
                                    // it counts as owning nothing.
                                    val proKit = null != inventory?.getPurchase(ProductIds.PALETTO_PRO_KIT)
                                    // Any one grant is enough. For example, an inventory holding
                                    // only CHANGE_MY_SIGNATURE still turns the signature on.
                                    if (Pref.checkPalettoKitUsableWhenSawAd(this@DetailActivity)
                                            || proKit
                                            || null != inventory?.getPurchase(ProductIds.PALETTO_BASIC_KIT)
                                            || null != inventory?.getPurchase(ProductIds.CHANGE_MY_SIGNATURE)) {
                                        signatureVisible = true
                                        // Pages already instantiated keep their old flag until
                                        // this override pushes the new value into their drawers.
                                        adapter.notifyDataSetChanged()
                                    }
                                }
                                else {
                                    showFailedDialog()
                                }
                            }
                        }
                    })
                }
                else {
                    // A failed setup shows the same dialog, and no inventory query is made.
                    showFailedDialog()
                }
            }
        })
        // Registered here and unregistered in onDestroy, so purchases are still heard while the
        // activity is paused.
        registerReceiver(receiver, IntentFilter(ProductIds.ACTION_PURCHASED))
    }

    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(receiver)
        // Without this, the async results would keep calling back into a destroyed activity.
        realmResults?.removeAllChangeListeners()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_detail, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
            R.id.action_delete -> {
                // All of the deletion lives in the lambda handed to askDeleteDiary.
                askDeleteDiary(this) {
                    realm().executeTransaction {
                        val diary = realmResults?.get(pager.currentItem)
                        diary?.apply {
                            // Remove tags that are only used by this diary
                            for (index in this.tags.size - 1 downTo 0) {
                                val checkTag = this.tags[index]
                                if (1L == realm().where(Diary::class.java).equalTo("tags.name", checkTag.name).count()) {
                                    checkTag.deleteFromRealm()
                                }
                            }
                        }
                        // Deletes both image files for the diary: the default one and the variant
                        // selected by the true flag.
                        diary?.apply {
                            getDiaryImageFile(this@DetailActivity, this).delete()
                            getDiaryImageFile(this@DetailActivity, this, true).delete()
                        }
                        // Deletes by pager index, which is valid because the adapter pages map
                        // one-to-one onto realmResults.
                        realmResults?.deleteFromRealm(pager.currentItem)
                    }
                    onBackPressed()
                }
            }
            R.id.action_edit -> {
                realmResults?.get(pager.currentItem)?.apply {
                    startActivity<WriteActivity>(
                            DIARY_ID to this.id)
                }
            }
            R.id.action_copy -> {
                realmResults?.get(pager.currentItem)?.apply {
                    startActivity<WriteActivity>(
                            DIARY_ID to this.id,
                            TAG_EDIT to true)
                }
            }
            R.id.action_share -> {
                realmResults?.get(pager.currentItem)?.apply {
                    showShareMethods(this@DetailActivity, this, signatureVisible)
                }
            }
        }
        // Every case except home falls through to the default handling.
        return super.onOptionsItemSelected(item)
    }

    private fun initPager(position: Int) {
        pager.adapter = adapter
        // A position of -1 means the requested diary isn't in the results, so the pager keeps its
        // default page.
        if (position != -1) {
            pager.currentItem = position
        }

    }

    fun loadDiaries() {
        progressContainer.visibility = View.VISIBLE
        pager.visibility = View.GONE
        // A missing query selects all diaries; otherwise a diary matches on its content or on any
        // tag name.
        val searchQuery = intent.getStringExtra(SEARCH_QUERY)
        // Defaults to -1, which matches no id, so no page jump happens.
        val diaryId = intent.getIntExtra(DIARY_ID, -1)
        // The results of the last resume are replaced below, so they stop calling back.
        realmResults?.removeAllChangeListeners()
        if (null == searchQuery) {
            realmResults = realm()
                    .where(Diary::class.java)
                    .findAllSortedAsync("createdAt", Sort.DESCENDING)
        } else {
            realmResults = realm()
                    .where(Diary::class.java)
                    .contains("content", searchQuery)
                    .or()
                    .contains("tags.name", searchQuery)
                    .findAllSortedAsync("createdAt", Sort.DESCENDING)
        }
        // The async query calls this once when it completes and again whenever the results change.
        // Each call re-attaches the adapter and jumps back to the requested diary.
        realmResults!!.addChangeListener(object : OrderedRealmCollectionChangeListener<RealmResults<Diary>> {
            override fun onChange(results: RealmResults<Diary>?, changeSet: OrderedCollectionChangeSet?) {
                // Gives -1 when the id is absent. For example, ids [7, 5, 3] with diaryId 5 give
                // page 1.
                val page = realmResults?.indexOfFirst {
                    diaryId == it.id
                }
                progressContainer.visibility = View.GONE
                pager.visibility = View.VISIBLE
                initPager(page!!)
            }
        })
    }

    inner class DiaryPagerAdapter: PagerAdapter() {

        /**
         * Keyed by pager position, so only pages currently instantiated receive signature updates.
         */
        private val diaryViewDrawers = SparseArray<DiaryViewDrawer>()

        /**
         * Each page's key object is its layout view itself.
         */
        override fun isViewFromObject(view: View, `object`: Any): Boolean = view == `object`

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val layout = RelativeLayout(this@DetailActivity)
            val diary = realmResults!![position]
            val diaryViewDrawer = DiaryViewDrawer(layout, diary!!)
            diaryViewDrawers.put(position, diaryViewDrawer)
            diaryViewDrawer.setSignatureVisible(signatureVisible)
            diaryViewDrawer.drawAll()

            // The drawn layout may lack content_view, in which case the typeface step is skipped.
            layout.findViewById<View>(R.id.content_view).let {
                if (null != it) {
                    (it as EditText).applyDefaultIfNotSupportedTypeface()
                }
            }
            container.addView(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

            return layout
        }

        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            // Guards against indexing past the end of the results, for example after the last
            // diary was deleted.
            if (position < realmResults!!.size) {
                // Replaces the page's image bytes with an empty array when it leaves the pager.
                realmResults!![position]?.image = ByteArray(0)
            }
            container.removeView(`object` as View)
            // Dropping the drawer keeps later signature updates from reaching a removed page.
            diaryViewDrawers.remove(position)
        }

        override fun getCount(): Int {
            // Follows the live results, so a deletion or a new search changes the page count.
            return realmResults!!.size
        }

        override fun notifyDataSetChanged() {
            super.notifyDataSetChanged()
            // With no drawers, lastIndex is -1 and the loop is skipped.
            val lastIndex = diaryViewDrawers.size() - 1
            if (lastIndex < 0) {
                return
            }

            // Walks by index because the keys are positions and can be sparse, for example keys 3,
            // 4 and 5 at indices 0 to 2.
            for (index in 0..lastIndex) {
                val key = diaryViewDrawers.keyAt(index)
                // get the object by the key.
                diaryViewDrawers.get(key).setSignatureVisible(signatureVisible)
            }
        }
    }

    private val receiver = object: BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val productId = intent?.getStringExtra(ProductIds.EXTRA_PRODUCT_ID)
            // The ad-based preference wins for any broadcast. Otherwise only the three
            // signature-granting product ids trigger a fresh inventory check, and all other ids
            // are ignored.
            if (Pref.checkPalettoKitUsableWhenSawAd(this@DetailActivity)) {
                signatureVisible = true
                adapter.notifyDataSetChanged()
            } else if ((productId == ProductIds.PALETTO_PRO_KIT)
                    || (productId == ProductIds.PALETTO_BASIC_KIT)
                    || (productId == ProductIds.CHANGE_MY_SIGNATURE)) {
                refreshSignatureVisibilityFromInventory()
            }
        }
    }

    /**
     * Unlike onCreate, this ignores the ad preference and shows no dialog on failure. An exception
     * from starting the query is swallowed, so the flag simply stays as it was.
     */
    private fun refreshSignatureVisibilityFromInventory() {
        try {
            iabHelper.queryInventoryAsync(object: IabHelper.QueryInventoryFinishedListener {
                override fun onQueryInventoryFinished(iabResult: IabResult, inventory: Inventory?) {
                    if (iabResult.isSuccess
                            && (null != inventory?.getPurchase(ProductIds.PALETTO_PRO_KIT)
                            || null != inventory?.getPurchase(ProductIds.PALETTO_BASIC_KIT)
                            || null != inventory?.getPurchase(ProductIds.CHANGE_MY_SIGNATURE))) {
                        signatureVisible = true
                        adapter.notifyDataSetChanged()
                    }
                }
            })
        } catch (e: Exception) {
        }
    }

    override fun onPause() {
        super.onPause()
        // Clears the image bytes of every loaded diary when the activity leaves the foreground.
        // Onresume then rebuilds the results.
        realmResults?.forEach { diary ->
            diary.image = ByteArray(0)
        }
    }

    override fun onResume() {
        super.onResume()
        // Reloading on each resume picks up edits or copies made in WriteActivity.
        loadDiaries()
        // If the layout has a close view, it is raised above the pager so it stays visible.
        findViewById<View>(R.id.close)?.bringToFront()
    }
}

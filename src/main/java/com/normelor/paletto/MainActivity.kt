/*
 * Runs the diary app's main screen. The screen has a collapsible app bar holding a month calendar,
 * a two-tab pager for the list and calendar pages, a drawer of tag filters, and a speed-dial of
 * floating buttons for text, camera and gallery entries. Diaries and tags come from asynchronous
 * Realm queries, and their change listeners hide the progress views and rebind both adapters.
 * Scrolling the diary list keeps the calendar and title date matched to the topmost visible diary.
 * The diary list is wired only when hookDiaryList is called, so every list!! path needs that call
 * first. Child screens return through onActivityResult, and a receiver registered in onCreate
 * handles language, purchase and restore broadcasts.
 */
package com.normelor.paletto

import android.Manifest
import android.animation.ValueAnimator
import android.app.Activity
import android.app.ProgressDialog
import android.app.SearchManager
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.Settings
import android.support.design.widget.AppBarLayout
import android.support.design.widget.CoordinatorLayout
import android.support.design.widget.FloatingActionButton
import android.support.design.widget.NavigationView
import android.support.design.widget.TabLayout
import android.support.v4.app.ActivityCompat
import android.support.v4.view.MenuItemCompat
import android.support.v4.view.ViewCompat
import android.support.v4.view.ViewPager
import android.support.v4.widget.DrawerLayout
import android.support.v7.app.ActionBarDrawerToggle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SearchView
import android.support.v7.widget.Toolbar
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.DecelerateInterpolator
import android.view.animation.OvershootInterpolator
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.normelor.paletto.adapter.DiaryAdapter
import com.normelor.paletto.adapter.MainTabAdapter
import com.normelor.paletto.adapter.TagAdapter
import com.normelor.paletto.constant.ProductIds
import com.normelor.paletto.core.DIARY_ID
import com.normelor.paletto.core.DIARY_PHOTO_PATH
import com.normelor.paletto.core.DIARY_PHOTO_PATH_LIST
import com.normelor.paletto.core.DIARY_TYPE
import com.normelor.paletto.core.DIARY_TYPE_VALUE_PHOTO
import com.normelor.paletto.core.PHOTO_COUNT
import com.normelor.paletto.core.RealmFileCheckStatus
import com.normelor.paletto.core.RealmRestoreRequest
import com.normelor.paletto.core.applyPalettoFont
import com.normelor.paletto.core.realm
import com.normelor.paletto.core.restoreCheckRealmFile
import com.normelor.paletto.core.rotateImageAngle
import com.normelor.paletto.model.Diary
import com.normelor.paletto.model.Tag
import com.normelor.paletto.util.DiaryDialog
import com.normelor.paletto.util.IabHelper
import com.normelor.paletto.util.IabResult
import com.normelor.paletto.util.Pref
import com.normelor.paletto.util.Toasts
import com.normelor.paletto.util.VersionChecker
import com.normelor.paletto.view.DiaryCalendarViewWrapper
import com.normelor.paletto.view.PalettoViewPager
import com.nononsenseapps.filepicker.FilePickerActivity
import com.prolificinteractive.materialcalendarview.MaterialCalendarView

import io.realm.RealmChangeListener
import io.realm.RealmResults
import io.realm.Sort

import java.io.File
import java.text.DateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import kotlin.concurrent.thread

import org.jetbrains.anko.dip
import org.jetbrains.anko.find
import org.jetbrains.anko.intentFor
import org.jetbrains.anko.startActivity

/**
 * The activity is its own click listener for every button routed through onClick, its own drawer
 * item listener and its own search expand listener.
 */
class MainActivity :
        AppCompatActivity(),
        NavigationView.OnNavigationItemSelectedListener,
        MenuItemCompat.OnActionExpandListener, View.OnClickListener {
    /**
     * onActivityResult and onRequestPermissionsResult choose their branch by these request codes,
     * so the values they match on must stay distinct.
     */
    private val REQ_CODE_WRITE_DIARY = 10
    val REQ_CODE_EDIT_DIARY = 20
    private val REQ_CODE_CAMERA_CAPTURE = 30
    private val REQ_CODE_PICK_PHOTO = 40
    val REQ_CODE_DIARY_DETAIL = 50
    private val REQ_CODE_OVERLAY_PERMISSION = 60
    private val REQ_CODE_WRITE_EXTERNAL_PERMISSION = 1110
    val REQ_CODE_WRITE_EXTERNAL_PERMISSION_FOR_RESTORE = 1111
    private val REQ_CODE_PICK_REALM_FILE = 1112

    /**
     * Assigned in onCreateOptionsMenu; the search expand and collapse callbacks read it, and those
     * can only fire once the menu exists.
     */
    lateinit var settingsItem: MenuItem

    /**
     * Null until hookDiaryList stores the diary RecyclerView; every list!! below throws if reached
     * before then.
     */
    var list: RecyclerView? = null
        private set

    /**
     * Replaced by each loadDiaries call with a new async query; onActivityResult checks its size
     * to decide whether to reload all diaries.
     */
    lateinit var realmResultDiaries: RealmResults<Diary>
    /**
     * Set by loadTags. Drawer rows at position 2 and up map to its entries at position - 2, after
     * the two fixed rows for all and untagged diaries.
     */
    lateinit var realmResultTags: RealmResults<Tag>

    /**
     * Becomes true only when the app bar offset reaches 0 and false only when it reaches the full
     * collapse offset; intermediate offsets keep the previous value. While true, syncing the
     * calendar from the list is suspended.
     */
    var isAppBarExpanded: Boolean = false

    /**
     * Shared by the restore check and the restore itself; each assignment replaces the reference
     * held here.
     */
    lateinit var progressDialog: ProgressDialog

    /**
     * Millis last shown in the title; syncCalendarWithFirstAdapterItem compares against it to skip
     * repeated calendar and title updates.
     */
    private var titleDate: Long = 0

    lateinit var iabHelper: IabHelper

    /**
     * The first access also triggers the calendarView lookup, so it must not be read before
     * setContentView.
     */
    val calendarViewWrapper by lazy { DiaryCalendarViewWrapper.Wrapper.wrap(this, calendarView) }

    /**
     * Each view property below is looked up on first access, so none may be read before
     * setContentView runs in onCreate.
     */
    val drawer by lazy { find<DrawerLayout>(R.id.drawer_layout) }
    val tabLayout by lazy { find<TabLayout>(R.id.tab_main) }

    val viewPager by lazy { find<PalettoViewPager>(R.id.view_pager) }

    val listNav by lazy { find<RecyclerView>(R.id.rv_main_tag) }

    val fab by lazy { find<FloatingActionButton>(R.id.fab) }
    val fabPen by lazy { find<FloatingActionButton>(R.id.fab_pen) }
    val fabCamera by lazy { find<FloatingActionButton>(R.id.fab_camera) }
    val fabGallery by lazy { find<FloatingActionButton>(R.id.fab_gallery) }

    val toolbar by lazy { find<Toolbar>(R.id.toolbar) }

    val appBar by lazy { find<AppBarLayout>(R.id.app_bar) }
    val titleArrow by lazy { find<ImageView>(R.id.title_arrow) }

    val calendarView by lazy { find<MaterialCalendarView>(R.id.calendarView) }

    val fabContainer by lazy { find<View>(R.id.landingView) }

    val progress by lazy { find<View>(R.id.progress) }

    val btnEditTag by lazy { find<Button>(R.id.btn_edit_tag) }

    val progressNavigation by lazy { find<View>(R.id.progress_navigation_tags) }

    val adContainer by lazy { find<FrameLayout>(R.id.ad_container) }

    /**
     * Handles the three actions added to the filter in onCreate. A language change rebinds the
     * diary list, a restore request starts the storage permission prompt, and a purchase adjusts
     * the diary adapter's ad and signature state.
     */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action == SettingActivity.Action.languageChanged) {
                list?.adapter?.notifyDataSetChanged()
            }
            else if (intent?.action == SettingActivity.Action.restore) {
                // Starts the restore chain: onRequestPermissionsResult opens the file picker on a
                // grant and an explanatory dialog on a denial.
                ActivityCompat.requestPermissions(this@MainActivity,
                        arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), REQ_CODE_WRITE_EXTERNAL_PERMISSION_FOR_RESTORE)
            }
            else if (intent?.action == ProductIds.ACTION_PURCHASED) {
                // intent is non-null here, because intent?.action can only equal the purchase
                // action when intent exists.
                val productId = intent!!.getStringExtra(ProductIds.EXTRA_PRODUCT_ID)
                // Either of these two products removes the ad from the diary list.
                if (productId == ProductIds.REMOVE_AD || productId == ProductIds.PALETTO_PRO_KIT) {
                    adapterDiary.hideAd()
                }

                // The signature turns visible when the preference check passes or the product is
                // one of the three listed; otherwise it is left as it was.
                if (Pref.checkPalettoKitUsableWhenSawAd(this@MainActivity)
                        || productId == ProductIds.PALETTO_PRO_KIT
                        || productId == ProductIds.PALETTO_BASIC_KIT
                        || productId == ProductIds.CHANGE_MY_SIGNATURE) {
                    adapterDiary.setSignatureVisible(true)
                }
            }
        }
    }

    /**
     * Created on first use with the activity as context, from initList or from the receiver.
     */
    val adapterDiary by lazy { DiaryAdapter(this) }
    val adapterTags by lazy { TagAdapter(this) }

    /**
     * Order matters here. Views and listeners are wired first, and the app bar behavior is
     * installed before anything reads its offsets. The tag adapter gets its listeners in
     * initNavigationList before loadTags feeds it results. The diary list is left for
     * hookDiaryList.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setSupportActionBar(toolbar)

        fab.setOnClickListener(this)
        fabCamera.setOnClickListener(this)
        fabGallery.setOnClickListener(this)
        fabPen.setOnClickListener(this)
        btnEditTag.setOnClickListener(this)
        findViewById<LinearLayout>(R.id.btn_main_appbar)?.setOnClickListener(this)
        findViewById<Button>(R.id.btn_edit_template)?.setOnClickListener(this)
        findViewById<Button>(R.id.btn_room_sign)?.setOnClickListener(this)
        findViewById<Button>(R.id.contact)?.setOnClickListener(this)

        val versionText = find<TextView>(R.id.version)
        // Keeps only the first two parts of the version name, so "1.2.3" becomes "1.2" while "1.2"
        // stays as is; the label is the uppercased app name, " v" and that version.
        var version = VersionChecker.getAppVersionInfo(this).versionName
        val parts = version.split(".")
        if (parts.size > 2) {
            version = parts[0] + "." + parts[1]
        }
        versionText.text = "${getString(R.string.app_name).toUpperCase()} v$version"
        versionText.applyPalettoFont("Anton.ttf")

        val toggle = ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close)
        drawer.addDrawerListener(toggle)
        toggle.syncState()

        // Closing the drawer while tags are in edit mode clicks the edit button, which toggles
        // edit mode off and resets its label, so the drawer reopens in normal mode.
        drawer.addDrawerListener(object : DrawerLayout.SimpleDrawerListener() {
            override fun onDrawerClosed(drawerView: View) {
                super.onDrawerClosed(drawerView)
                if (adapterTags.isEditMode) btnEditTag.performClick()
            }
        })

        supportActionBar?.setDisplayShowTitleEnabled(false)
        // The first title is the current time's date, which also seeds titleDate.
        setTitleByDate(System.currentTimeMillis())

        val nvDrawer = find<NavigationView>(R.id.nav_view)
        nvDrawer.setNavigationItemSelectedListener(this)

        initAppBar()

        initCalendar()
        initNavigationList()

        initTab()
        initPager()

        loadTags()

        // The launching intent's data URI, when present, goes to SchemeHandler; onNewIntent does
        // the same for later intents.
        handleUri(intent?.data)

        // Billing setup finishes asynchronously. A failed setup is ignored, and a successful one
        // is passed to finishIabHelperSetup only if the activity is not finishing by then.
        iabHelper = IabHelper(this)
        iabHelper.startSetup(object : IabHelper.OnIabSetupFinishedListener {
            override fun onIabSetupFinished(result: IabResult) {
                if (!result.isSuccess) {
                    return
                }

                this@MainActivity.takeIf { !it.isFinishing }
                        ?.apply {
                            finishIabHelperSetup(this@apply, iabHelper)
                        }
            }
        })

        // Registered here and unregistered in onDestroy; the three actions match the three
        // branches of receiver.
        val filter = IntentFilter(ProductIds.ACTION_PURCHASED)
        filter.addAction(SettingActivity.Action.languageChanged)
        filter.addAction(SettingActivity.Action.restore)
        registerReceiver(receiver, filter)

        // Runs once. The first layout pass with a nonzero height removes the listener, using the
        // older method name below API 16, and shifts the ad container down by its own height; a
        // 150 px container moves 150 px down.
        adContainer.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                if (adContainer.height > 0) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        adContainer.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    } else {
                        adContainer.viewTreeObserver.removeGlobalOnLayoutListener(this)
                    }

                    ViewCompat.setTranslationY(adContainer, adContainer.height.toFloat())
                }
            }
        })
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        handleUri(intent?.data)
    }

    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(receiver)
        // The results are checked for initialization because reading an unset lateinit property
        // throws, and realmResultDiaries stays unset if hookDiaryList never ran.
        if (::realmResultDiaries.isInitialized) realmResultDiaries.removeAllChangeListeners()
        if (::realmResultTags.isInitialized) realmResultTags.removeAllChangeListeners()
    }

    private fun handleUri(uri: Uri?) {
        if (uri == null) {
            return
        }

        SchemeHandler.handleUri(this, uri)
    }

    /**
     * Builds two tabs from the same custom layout, list first and calendar second, so tab
     * positions 0 and 1 match the pager's pages. Each icon swaps to its filled variant while its
     * tab is selected.
     */
    fun initTab() {
        val inflater = layoutInflater
        val view1 = inflater.inflate(R.layout.tab_main_custom, null)
        // The lazy holders are read at once; they give the listener below access to each tab's
        // image.
        val imageView1 = lazy { view1.find<ImageView>(R.id.img_tab) }
        imageView1.value.setImageResource(R.drawable.list_fill)
        tabLayout.addTab(tabLayout.newTab().setCustomView(view1))

        val view2 = inflater.inflate(R.layout.tab_main_custom, null)
        val imageView2 = lazy { view2.find<ImageView>(R.id.img_tab) }
        imageView2.value.setImageResource(R.drawable.calendar)
        tabLayout.addTab(tabLayout.newTab().setCustomView(view2))

        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                if (tab.position == 0) {
                    imageView1.value.setImageResource(R.drawable.list_fill)
                } else {
                    imageView2.value.setImageResource(R.drawable.calendar_fill)
                }

                viewPager.currentItem = tab.position
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {
                if (tab.position == 0) {
                    imageView1.value.setImageResource(R.drawable.list)
                } else {
                    imageView2.value.setImageResource(R.drawable.calendar)
                }

                // TabLayout reports the old tab as unselected before the new one as selected, so
                // the later call wins and the pager ends on the selected tab.
                viewPager.currentItem = tab.position
            }

            override fun onTabReselected(tab: TabLayout.Tab) {

            }
        })
    }

    fun initPager() {
        viewPager.adapter = MainTabAdapter(supportFragmentManager)

        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

            override fun onPageSelected(position: Int) {
                // Swiping selects the matching tab, whose listener sets the same page again.
                // Selecting the already selected tab only reaches the empty onTabReselected, so
                // the two listeners do not loop.
                tabLayout.getTabAt(position)?.select()
            }

            override fun onPageScrollStateChanged(state: Int) {}
        })
    }

    /**
     * Last offset seen by the offset listener: 0 when fully open and appBarVerticalBaseOffset when
     * collapsed. setAppBarExpanded animates from it.
     */
    private var appBarVerticalOffset: Int = 0

    fun initAppBar() {
        val behavior = AppBarLayout.Behavior()
        // Returning false blocks touch dragging of the app bar, so it moves only through
        // setAppBarExpanded.
        behavior.setDragCallback(object : AppBarLayout.Behavior.DragCallback() {
            override fun canDrag(appBarLayout: AppBarLayout): Boolean {
                return false
            }
        })

        val coordinatorLayoutParams = appBar.layoutParams as CoordinatorLayout.LayoutParams
        coordinatorLayoutParams.behavior = behavior

        appBar.addOnOffsetChangedListener(object : AppBarLayout.OnOffsetChangedListener {
            override fun onOffsetChanged(appBarLayout: AppBarLayout, verticalOffset: Int) {
                val baseOffset = Math.abs(appBarVerticalBaseOffset)
                // The arrow angle runs from 180 at offset 0 to 360 at full collapse. With a base
                // offset of -550, an offset of -275 gives 180 + 0.5 × 180 = 270 degrees.
                rotateImageAngle(titleArrow, 180.0 - (verticalOffset.toDouble() / baseOffset.toDouble()) * 180.0)

                // Only the two end positions change isAppBarExpanded. Reaching full collapse also
                // re-syncs the calendar with the list, because that sync is skipped while the bar
                // is open.
                if (baseOffset == Math.abs(verticalOffset)) {
                    isAppBarExpanded = false
                    syncCalendarWithFirstAdapterItem()
                }
                else if (verticalOffset == 0) {
                    isAppBarExpanded = true
                }

                appBarVerticalOffset = verticalOffset

                // When the calendar reports that it needs a relayout while open, the flag is
                // cleared and relayoutCalendarView is called with true.
                if (isAppBarExpanded && calendarViewWrapper.isCalendarViewRelayoutNeeded()) {
                    isAppBarExpanded = false
                    calendarViewWrapper.relayoutCalendarView(true)
                }
            }
        })
    }

    fun initCalendar() {
        calendarViewWrapper.setOnDateChangedListener(object : DiaryCalendarViewWrapper.OnDateChangedListener {
            // Picking a day sets the title, scrolls the list toward that date and collapses the
            // app bar.
            override fun onCalendarDateChanged(widget: MaterialCalendarView, date: Calendar) {
                val dt = Calendar.getInstance()
                dt.timeInMillis = date.timeInMillis

                setTitleByDate(dt.timeInMillis)

                dt.add(Calendar.DATE, 1) // 하루 당 타임은 다른 일기도 가져오기 때문에 더해주어야 가져온다.
                // scrollToDate picks the newest diary created at or before the bound, so a bound
                // one day after the picked time covers diaries up to that time on the next day.
                scrollToDate(dt.timeInMillis)

                setAppBarExpanded(false)
            }
        })

        calendarViewWrapper.setOnMonthChangedListener(object : DiaryCalendarViewWrapper.OnMonthChangedListener {
            override fun onCalendarMonthChanged(widget: MaterialCalendarView,
                                                date: Calendar,
                                                returnThis: DiaryCalendarViewWrapper.MonthChangedResult): DiaryCalendarViewWrapper.MonthChangedResult {
                setTitleByDate(date.timeInMillis)
                // The month-change result asks for a calendar relayout only while the app bar is
                // open.
                returnThis.setRelayoutCalendarView(isAppBarExpanded)

                return returnThis
            }
        })
    }

    /**
     * Called by hookDiaryList before the list reference is stored and the first query runs. Every
     * scroll event re-syncs the calendar with the top visible diary.
     */
    fun initList(listObj: RecyclerView) {
        listObj.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        listObj.itemAnimator = DefaultItemAnimator()

        listObj.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView?, dx: Int, dy: Int) {
                syncCalendarWithFirstAdapterItem()
            }
        })

        adapterDiary.setItemClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // The clicked view's parent is the row, and the Diary is read from the tag of its
                // btn_control image, so the adapter must keep that tag set.
                val itemView = view.parent as ViewGroup
                val imgSetting = itemView.find<ImageView>(R.id.btn_control)
                val diary = imgSetting.tag as Diary

                val intent = Intent(this@MainActivity, DetailActivity::class.java)
                intent.putExtra(DIARY_ID, diary.id)
                startActivityForResult(intent, REQ_CODE_DIARY_DETAIL)
            }
        })
        adapterDiary.itemMoreClickListener = object : View.OnClickListener {
            override fun onClick(v: View?) {
                val activity = this@MainActivity
                // Here the row is two levels up, and the Diary comes from the row's own tag, a
                // different source than the item click above uses.
                val itemView = v?.parent?.parent as ViewGroup
                val imgItem = itemView.find<ImageView>(R.id.img)

                val diary = itemView.tag as Diary

                val items = activity.resources.getStringArray(R.array.diary_more)

                val builder = DiaryDialog.Builder(activity)
                builder.setAdapter(ArrayAdapter(activity, android.R.layout.select_dialog_item, items), { dlg, which ->
                    when(which) {
                        0 -> {
                            editDiary(activity, diary)
                        }
                        1 -> {
                            shareDiary(activity, diary)
                        }
                        2 -> {
                            deleteDiary(activity, itemView, diary, imgItem)
                        }
                    }
                })
                builder.setTitle(activity.getString(R.string.more))

                builder.show()
            }
        }
        listObj.adapter = adapterDiary
    }

    fun initNavigationList() {
        listNav.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        listNav.itemAnimator = DefaultItemAnimator()
        // With nested scrolling off, this list does not pass nested scroll events to its parents.
        listNav.isNestedScrollingEnabled = false

        adapterTags.setTagDeleteClickListener(tagDeleteClickListener(this))

        adapterTags.setItemClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // The row's tag holds its position, which loadDiaries reads as the filter: 0 for
                // all diaries, 1 for untagged diaries and 2 or more for one tag. list must already
                // be set.
                val position = view.tag as Int

                loadDiaries(list!!, position)

                if (drawer.isDrawerOpen(Gravity.START)) {
                    drawer.closeDrawer(Gravity.START)
                }
            }
        })

        listNav.adapter = adapterTags
    }

    /**
     * Items are sorted newest first, so indexOfFirst finds the newest diary created at or before
     * dt. If none qualifies, every diary is newer and the list goes to its last adapter position.
     * While an ad is shown, one ad row is added per four diaries, so data index 9 becomes adapter
     * position 9 + 9 / 4 = 11.
     */
    fun scrollToDate(dt: Long) {
        if (adapterDiary.items != null && adapterDiary.items?.size != 0) {
            var idx = adapterDiary.items!!.indexOfFirst { it.createdAt <= dt }
            if (idx == -1) {
                idx = adapterDiary.itemCount - 1
            }
            else if (adapterDiary.adView != null) {
                idx += idx / 4
            }
            list!!.scrollToPosition(idx)
        }
    }

    /**
     * Negative distance the app bar travels from open to collapsed, since only the toolbar and
     * tabs stay visible; heights of 800, 150 and 100 give -550.
     */
    val appBarVerticalBaseOffset
        get() = -(appBar.height - toolbar.height - tabLayout.height)

    /**
     * Moves the app bar by writing the behavior's offset directly, since touch dragging is
     * disabled, and each write is followed by requestLayout. An animated move takes 200 ms from
     * the last recorded offset to 0 or the base offset, and an instant one jumps straight to the
     * target.
     */
    fun setAppBarExpanded(expand: Boolean, animate: Boolean = true) {
        val behavior = (appBar.layoutParams as CoordinatorLayout.LayoutParams).behavior as AppBarLayout.Behavior
        if (animate) {
            val valueAnimator = ValueAnimator.ofInt()
            valueAnimator.interpolator = DecelerateInterpolator()
            valueAnimator.addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
                override fun onAnimationUpdate(animation: ValueAnimator) {
                    behavior.topAndBottomOffset = animation.animatedValue as Int
                    appBar.requestLayout()
                }
            })

            if (expand) {
                valueAnimator.setIntValues(appBarVerticalOffset, 0)
            }
            else {
                valueAnimator.setIntValues(appBarVerticalOffset, appBarVerticalBaseOffset)
            }

            valueAnimator.duration = 200
            valueAnimator.start()
        }
        else {
            behavior.topAndBottomOffset = if(expand) { 0 } else { appBarVerticalBaseOffset }
            appBar.requestLayout()
        }
    }

    /**
     * Fully rebinds both adapters; both Realm change listeners call it.
     */
    fun onDiaryOrTagChanged() {
        adapterDiary.notifyDataSetChanged()
        adapterTags.notifyDataSetChanged()
    }

    /**
     * Writes into the toolbar's own title view because the action bar title is hidden in onCreate;
     * if R.id.title is not a TextView, nothing changes.
     */
    fun setTitle(title: String){
        val toolbarTitle = findViewById<View>(R.id.title)
        (toolbarTitle as? TextView)?.text = title
    }

    /**
     * Null is ignored. The title uses the default locale's medium date style, and titleDate keeps
     * the raw millis even when two values format to the same day.
     */
    fun setTitleByDate(dt: Long?) {
        if (dt == null) {
            return
        }

        titleDate = dt

        val df = DateFormat.getDateInstance(DateFormat.MEDIUM)
        setTitle(df.format(Date(dt)))
    }

    /**
     * Requires list to be set; it swaps the spinner and the list so only one of them is visible.
     */
    fun setLoadingDiaries(loading: Boolean) {
        progress.visibility = (if(loading) { View.VISIBLE } else { View.GONE })
        list!!.visibility = (if(loading) { View.GONE } else { View.VISIBLE })
    }

    fun setLoadingTags(loading: Boolean) {
        progressNavigation.visibility = (if(loading) { View.VISIBLE } else { View.GONE })
        listNav.visibility = (if(loading) { View.GONE } else { View.VISIBLE })
    }

    /**
     * Starts an asynchronous query sorted newest first and hands the still-loading results to the
     * adapter; the spinner stays until diaryRealmChangeListener fires. Position 0 matches all
     * diaries, 1 those whose tags list is empty, and 2 or more those with a tag named like the tag
     * at position - 2.
     */
    fun loadDiaries(listObj: RecyclerView, position: Int) {
        setLoadingDiaries(true)

        if (position == 0) {
            realmResultDiaries = realm().where(Diary::class.java)
                    .findAllSortedAsync("createdAt", Sort.DESCENDING)
        }
        else if (position == 1) {
            realmResultDiaries = realm().where(Diary::class.java)
                    .isEmpty("tags")
                    .findAllSortedAsync("createdAt", Sort.DESCENDING)
        }
        else {
            // Position 2 reads realmResultTags[0], so the tag results must be loaded and the
            // position must be below their size + 2.
            val tag = realmResultTags[position - 2]!!

            realmResultDiaries = realm().where(Diary::class.java)
                    .equalTo("tags.name", tag.name)
                    .findAllSortedAsync("createdAt", Sort.DESCENDING)
        }

        realmResultDiaries.addChangeListener(diaryRealmChangeListener)
        adapterDiary.setItems(realmResultDiaries)
        adapterTags.selectedItemPosition = position

        listObj.scrollToPosition(0)

        // The calendar sync waits 50 ms so the scroll to the top is laid out before the first
        // visible position is read.
        listObj.postDelayed({
            syncCalendarWithFirstAdapterItem()
        }, 50)
    }

    /**
     * Skips when there are no diaries or while the app bar is open, so a date picked on the
     * calendar is not overridden by the list. Ad rows carry no date and are skipped.
     */
    fun syncCalendarWithFirstAdapterItem() {
        if (adapterDiary.items != null && adapterDiary.items?.size != 0 && !isAppBarExpanded) {
            val lstManager = list!!.layoutManager as LinearLayoutManager
            var firstPosition = lstManager.findFirstVisibleItemPosition()
            if (firstPosition != RecyclerView.NO_POSITION &&
                    (adapterDiary.adView == null || firstPosition % 5 != 4)) {
                // every fifth row is an ad while ads are shown
                if (adapterDiary.adView != null) {
                    // Removes the ad rows above the position, so adapter position 7 maps to data
                    // index 7 - 7 / 5 = 6.
                    firstPosition -= firstPosition / 5
                }

                // Any exception from the lookup is dropped, and the calendar and title stay
                // unchanged.
                try {
                    val dt = adapterDiary.items?.get(firstPosition)?.createdAt
                    if (dt != null) {
                        // Only a different millis value moves the calendar and rewrites the title.
                        if (titleDate != dt) {
                            calendarViewWrapper.setCurrentDate(dt, true, false)
                            setTitleByDate(dt)
                        }
                    }
                }
                catch (ex: Exception) {
                }
            }
        }
    }

    /**
     * Its result returns with REQ_CODE_WRITE_DIARY and can scroll the list to the saved diary's
     * date.
     */
    fun startWriteActivity() {
        startActivityForResult(Intent(this, WriteActivity::class.java), REQ_CODE_WRITE_DIARY)
    }

    /**
     * Tags are sorted by name ascending, and the drawer spinner stays until tagRealmChangeListener
     * fires on the loaded results.
     */
    fun loadTags() {
        setLoadingTags(true)

        realmResultTags = realm().where(Tag::class.java).
                findAllSortedAsync("name", Sort.ASCENDING)
        realmResultTags.addChangeListener(tagRealmChangeListener)
        adapterTags.setItems(realmResultTags)
    }

    /**
     * Both listeners ignore the results argument; they hide their own spinner and rebind both
     * adapters whichever query changed.
     */
    val diaryRealmChangeListener = RealmChangeListener<RealmResults<Diary>> { results ->
        setLoadingDiaries(false)
        onDiaryOrTagChanged()
    }

    val tagRealmChangeListener = RealmChangeListener<RealmResults<Tag>> { results ->
        setLoadingTags(false)
        onDiaryOrTagChanged()
    }

    /**
     * Entry point for the diary list: it configures the list, stores the reference the rest of the
     * activity dereferences, and loads all diaries. It must run before anything uses list.
     */
    fun hookDiaryList(listObj: RecyclerView) {
        initList(listObj)
        list = listObj

        loadDiaries(listObj, 0)
    }

    /**
     * Detaches both change listeners so the deletion's Realm change does not trigger a full rebind
     * while the row animates out. The row is removed from the adapter first, and
     * deleteRealmObjectRunnable runs after the move and remove durations, 250 + 120 = 370 ms with
     * DefaultItemAnimator defaults.
     */
    fun deleteRealmObjectWithoutChangedListener(list: RecyclerView, position: Int) {
        realmResultDiaries.removeAllChangeListeners()
        realmResultTags.removeAllChangeListeners()

        list.adapter.notifyItemRemoved(position)
        list.postDelayed(deleteRealmObjectRunnable(this, list, position),
                list.itemAnimator.moveDuration + list.itemAnimator.removeDuration)
    }

    /**
     * Rebinds every diary row each time the activity resumes.
     */
    override fun onResume() {
        super.onResume()

        adapterDiary.notifyDataSetChanged()
    }

    /**
     * True while the speed-dial is open; only the fab branch of onClick flips it.
     */
    var isFabRotated = false
        private set

    /**
     * Single dispatcher for every view given this activity as its click listener in onCreate.
     */
    override fun onClick(v: View?) {
        when(v?.id) {
            R.id.fab -> {
                // The main button turns to 135 degrees to open and back to 0 to close. The small
                // buttons fan out from -8 dp to 80 dp left (camera), 60 dp diagonally (gallery)
                // and 80 dp up (pen). Start delays of 0, 40 and 80 ms stagger them when opening,
                // and the order is reversed when closing.
                ViewCompat.animate(v!!)
                    .rotation(if(isFabRotated) { 0.0f } else { 135.0f })
                    .withLayer()
                    .setDuration(300)
                    .setInterpolator(OvershootInterpolator())
                    .start()

                ViewCompat.animate(fabCamera)
                    .withStartAction {
                        fabCamera.visibility = View.VISIBLE
                    }
                    .withEndAction {
                        // End actions run after the flag has been flipped below, so an opening
                        // animation ends visible and a closing one ends GONE.
                        fabCamera.visibility = if (isFabRotated) View.VISIBLE else View.GONE
                    }
                    .setStartDelay(if(isFabRotated) { 80 } else { 0 })
                    .withLayer()
                    .translationX(dip(if(isFabRotated) { -8 } else { -80 }).toFloat())
                    .setDuration(200)
                    .setInterpolator(OvershootInterpolator())
                    .start()

                ViewCompat.animate(fabGallery)
                    .withStartAction {
                        fabGallery.visibility = View.VISIBLE
                    }
                    .withEndAction {
                        fabGallery.visibility = if (isFabRotated) View.VISIBLE else View.GONE
                    }
                    .setStartDelay(40)
                    .withLayer()
                    .translationX(dip(if(isFabRotated) { -8 } else { -60 }).toFloat())
                    .translationY(dip(if(isFabRotated) { -8 } else { -60 }).toFloat())
                    .setDuration(200)
                    .setInterpolator(OvershootInterpolator())
                    .start()

                ViewCompat.animate(fabPen)
                    .withStartAction {
                        fabPen.visibility = View.VISIBLE
                    }
                    .withEndAction {
                        fabPen.visibility = if (isFabRotated) View.VISIBLE else View.GONE
                    }
                    .setStartDelay(if(isFabRotated) { 0 } else { 80 })
                    .withLayer()
                    .translationY(dip(if(isFabRotated) { -8 } else { -80 }).toFloat())
                    .setDuration(200)
                    .setInterpolator(OvershootInterpolator())
                    .start()

                // While the menu is open, the landing view gets a translucent white background
                // with alpha 0x90, about 56 %, and any tap on it closes the menu; closing clears
                // both.
                if (isFabRotated) {
                    fabContainer.setOnClickListener(null)
                    fabContainer.isClickable = false
                    fabContainer.setBackgroundColor(Color.TRANSPARENT)
                }
                else {
                    fabContainer.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            fab.performClick()
                        }
                    })
                    fabContainer.setBackgroundColor(0x90FFFFFF.toInt())
                }

                isFabRotated = !isFabRotated
            }
            R.id.fab_pen -> {
                // Each action first closes the speed-dial through the main button, then launches
                // its screen.
                fab.performClick()

                startWriteActivity()
            }
            R.id.fab_gallery -> {
                fab.performClick()

                val intent = Intent(this, PhotoPickerActivity::class.java)
                // Passes 5 under PHOTO_COUNT; the picked paths come back under
                // DIARY_PHOTO_PATH_LIST with REQ_CODE_PICK_PHOTO.
                intent.putExtra(PHOTO_COUNT, 5)
                startActivityForResult(intent, REQ_CODE_PICK_PHOTO)
            }
            R.id.fab_camera -> {
                fab.performClick()

                startActivityForResult(Intent(this, CameraActivity::class.java), REQ_CODE_CAMERA_CAPTURE)
            }
            R.id.btn_main_appbar -> {
                setAppBarExpanded(!isAppBarExpanded)
            }
            R.id.btn_edit_tag -> {
                // The two fixed rows are always present, so a count of 2 means there are no real
                // tags to edit; leaving edit mode is still allowed.
                if (!adapterTags.isEditMode && adapterTags.itemCount == 2) {
                    Toasts.makeText(this, R.string.no_tag_for_edit, Toast.LENGTH_SHORT)
                            .show()
                    return
                }

                adapterTags.isEditMode = !adapterTags.isEditMode
                btnEditTag.setText((if(adapterTags.isEditMode) R.string.done else R.string.edit))
                adapterTags.notifyDataSetChanged()
            }
            R.id.btn_room_sign -> {
                // Index 0 opens a second list from R.array.simple_sign_mode, where 0 starts
                // TemplateStyleListActivity in SIMPLE_RANDOM_MODE and any other index starts it in
                // SIMPLE_MODE. Index 1 opens it in TEMPLATE_MODE, and index 2 opens
                // BasicStyleActivity.
                val strings = arrayOf(getString(R.string.promotion_sign),
                        getString(R.string.simple_sign),
                        getString(R.string.restaurant_sign))

                val builder = DiaryDialog.Builder(this)
                builder.setAdapter(ArrayAdapter(this,
                        R.layout.select_dialog_item,
                        strings), object: DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface?, which: Int) {
                        val activity = this@MainActivity
                        when(which) {
                            0 -> {
                                DiaryDialog.Builder(activity)
                                        .setTitle(R.string.simple_sign)
                                        .setItems(activity.resources.getStringArray(R.array.simple_sign_mode),
                                                object : DialogInterface.OnClickListener {
                                                    override fun onClick(dialog: DialogInterface, which: Int) {
                                                        if (which == 0) {
                                                            activity.startActivity(activity.intentFor<TemplateStyleListActivity>(
                                                                    TemplateStyleListActivity.Extra.EXTRA_MODE to
                                                                            TemplateStyleListActivity.SIMPLE_RANDOM_MODE))
                                                        }
                                                        else {
                                                            activity.startActivity(activity.intentFor<TemplateStyleListActivity>(
                                                                    TemplateStyleListActivity.Extra.EXTRA_MODE to
                                                                            TemplateStyleListActivity.SIMPLE_MODE))
                                                        }
                                                    }
                                                }).show()
                            }
                            1 -> {
                                activity.startActivity(activity.intentFor<TemplateStyleListActivity>(
                                        TemplateStyleListActivity.Extra.EXTRA_MODE to
                                                TemplateStyleListActivity.TEMPLATE_MODE))
                            }
                            2 -> {
                                activity.startActivity(activity.intentFor<BasicStyleActivity>())
                            }
                        }
                    }
                })
                builder.show()
            }
            R.id.btn_edit_template -> {
                showTemplateSelectModeDlg()

                drawer.closeDrawer(Gravity.START)
            }
            R.id.contact -> {
               // The recipient depends on the default locale: Korea, Japan, or anything else. The
               // body lists the OS release, build fields and time zone id. If no app handles
               // mailto, the exception is caught and nothing is shown.
               val emailToSend = if (Locale.KOREA == Locale.getDefault()) {
                   "support@diaryapp.example"
               } else if (Locale.JAPAN == Locale.getDefault()) {
                   "support_jp@diaryapp.example"
               } else {
                   "support_us@diaryapp.example"
               }

               try {
                   val emailIntent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + emailToSend))
                   emailIntent.putExtra(Intent.EXTRA_SUBJECT, String.format("[Paletto] Feedback for Android v%s", VersionChecker.getAppVersionInfo(this).versionName))

                   val androidVersion = String.format("%s %s", "Android", Build.VERSION.RELEASE)
                   val deviceName = String.format("%s %s %s %s", Build.MANUFACTURER, Build.BRAND, Build.DEVICE, Build.MODEL)
                   val timeZone = TimeZone.getDefault()
                   emailIntent.putExtra(Intent.EXTRA_TEXT, "-------------------------------------------------------\n"
                           + "OS ver: " + androidVersion + "\n"
                           + "Device : " + deviceName + "\n"
                           + "Time zone : " + timeZone.id + "\n"
                           + "-------------------------------------------------------\n\n\n")

                   startActivity(emailIntent)

               } catch (e: ActivityNotFoundException) {
               }

            }
        }
    }

    /**
     * Back closes the drawer first, then the speed-dial, then the open app bar; the activity only
     * finishes by default handling when none of these is open.
     */
    override fun onBackPressed() {
        if (drawer.isDrawerOpen(Gravity.START)) {
            drawer.closeDrawer(Gravity.START)
        }
        else if (isFabRotated) {
            fab.performClick()
        }
        else if (isAppBarExpanded) {
            setAppBarExpanded(false)
        }
        else {
            super.onBackPressed()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main, menu)

        settingsItem = menu.findItem(R.id.action_settings)

        val searchItem = menu.findItem(R.id.action_search)
        // The search view is bound to SearchResultActivity's searchable configuration, and this
        // activity's expand callbacks hide settings while search is open.
        val searchView = MenuItemCompat.getActionView(searchItem) as SearchView
        val searchManager = getSystemService(Context.SEARCH_SERVICE) as SearchManager
        searchView.setSearchableInfo(searchManager
                .getSearchableInfo(ComponentName(this, SearchResultActivity::class.java)))
        MenuItemCompat.setOnActionExpandListener(searchItem, this)

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        val id = item.itemId

        // Settings is opened, but the item still falls through to the default handling, whose
        // result is returned.
        if (id == R.id.action_settings) {
            startActivity<SettingActivity>()
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Every drawer menu item only closes the drawer, and returning true marks it selected.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        drawer.closeDrawer(Gravity.START)

        return true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        when(requestCode) {
            REQ_CODE_DIARY_DETAIL -> {
                // When the current filter has no diaries left after returning from the detail
                // screen, all diaries are reloaded; the result code is not checked here, unlike
                // the edit branch.
                if (realmResultDiaries.size == 0) {
                    loadDiaries(list!!, 0)
                }
            }
            REQ_CODE_EDIT_DIARY -> {
                if (resultCode == Activity.RESULT_OK) {
                    if (realmResultDiaries.size == 0) {
                        loadDiaries(list!!, 0)
                    }
                }
            }
            REQ_CODE_CAMERA_CAPTURE -> {
                if (resultCode == Activity.RESULT_OK) {
                    // Camera and gallery results both chain into WriteActivity in photo mode, with
                    // one path or a path list, and its result returns with REQ_CODE_WRITE_DIARY.
                    val photoIntent = Intent(this, WriteActivity::class.java)
                    photoIntent.putExtra(DIARY_TYPE, DIARY_TYPE_VALUE_PHOTO)
                    photoIntent.putExtra(DIARY_PHOTO_PATH, intent?.getStringExtra(DIARY_PHOTO_PATH))

                    startActivityForResult(photoIntent, REQ_CODE_WRITE_DIARY)
                }
            }
            REQ_CODE_PICK_PHOTO -> {
                if (resultCode == Activity.RESULT_OK) {
                    val photoIntent = Intent(this, WriteActivity::class.java)
                    photoIntent.putExtra(DIARY_TYPE, DIARY_TYPE_VALUE_PHOTO)
                    photoIntent.putExtra(DIARY_PHOTO_PATH_LIST, intent?.getStringArrayExtra(DIARY_PHOTO_PATH_LIST))

                    startActivityForResult(photoIntent, REQ_CODE_WRITE_DIARY)
                }
            }
            REQ_CODE_WRITE_DIARY -> {
                if (resultCode == Activity.RESULT_OK) {
                    // -1 marks a missing date, whether no intent came back or the extra is absent.
                    val diaryDate = if (intent != null) intent.getLongExtra(WriteActivity.Extras.EXTRA_DIARY_DATE, -1) else -1L
                    if (diaryDate != -1L) {
                        scrollToDate(diaryDate)
                    }
                }
            }
            REQ_CODE_PICK_REALM_FILE -> {
                if (resultCode == Activity.RESULT_OK) {
                    val uri = intent?.data
                    if (uri != null) {
                        // The progress dialog opens on the UI thread. Copying and checking run on
                        // a background thread, and all UI work comes back through runOnUiThread.
                        progressDialog = ProgressDialog.show(this, null, getString(R.string.wait_a_moment))
                        thread {
                            try {
                                // Copies into the app's files directory as "tmp." plus the picked
                                // file's extension, so a picked backup.realm becomes tmp.realm.
                                // use closes both streams even when the copy throws.
                                val copiedPath = "${filesDir}${File.separator}tmp.${File(uri.path).extension}"
                                contentResolver.openInputStream(uri).use { stream ->
                                    File(copiedPath).outputStream().use {
                                        stream.copyTo(it)
                                    }
                                }

                                val check = restoreCheckRealmFile(this@MainActivity, copiedPath)
                                runOnUiThread {
                                    progressDialog.dismiss()
                                    val builder = DiaryDialog.Builder(this@MainActivity)
                                    when (check.checkStatus) {
                                        // On success, the dialog shows the backup, current and
                                        // conflict diary counts and offers merge, overwrite or
                                        // cancel. Both merge and overwrite pass the copied file to
                                        // restoreRealmBackupFileInner.
                                        RealmFileCheckStatus.SUCCESS -> builder.setMessage(getString(R.string.restore_check_message,
                                                check.backupDiaryCount, check.currentDiaryCount, check.conflictDiaryCount))
                                                .setPositiveButton(R.string.restore_merge) { _, _ -> restoreRealmBackupFileInner(copiedPath, RealmRestoreRequest.MERGE) }
                                                .setNeutralButton(R.string.restore_overwrite) { _, _ -> restoreRealmBackupFileInner(copiedPath, RealmRestoreRequest.OVERWRITE) }
                                                .setNegativeButton(android.R.string.cancel, null)
                                        RealmFileCheckStatus.INVALID_REALM_FILE -> builder.setMessage(R.string.restore_invalid_file)
                                                .setPositiveButton(android.R.string.ok, null)
                                        RealmFileCheckStatus.NOT_ENOUGH_STORAGE_SPACE -> builder.setMessage(R.string.restore_not_enough_space)
                                                .setPositiveButton(android.R.string.ok, null)
                                    }
                                    builder.show()
                                }
                            }
                            catch(ex: Exception) {
                                // Any failure in copying or checking dismisses the dialog and
                                // shows the backup_fail toast.
                                runOnUiThread {
                                    progressDialog.dismiss()
                                    Toasts.makeText(this@MainActivity,
                                            R.string.backup_fail, Toast.LENGTH_SHORT).show()
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Only the restore request code is handled; a grant opens the file picker.
        if (requestCode == REQ_CODE_WRITE_EXTERNAL_PERMISSION_FOR_RESTORE) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                pickRealmBackupFile()
            }
            else {
                DiaryDialog.Builder(this)
                        .setMessage(R.string.please_allow_realm_external_storage_permission)
                        .setPositiveButton(android.R.string.ok,
                                object : DialogInterface.OnClickListener {
                                    override fun onClick(dialog: DialogInterface, which: Int) {
                                        // If the system can still show the prompt, the permission
                                        // is requested again. Otherwise the app's details screen
                                        // in system settings is opened so it can be granted there.
                                        if (ActivityCompat.shouldShowRequestPermissionRationale(this@MainActivity,
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                            ActivityCompat.requestPermissions(this@MainActivity,
                                                    arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                                                    REQ_CODE_WRITE_EXTERNAL_PERMISSION_FOR_RESTORE)
                                        }
                                        else {
                                            startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                                    Uri.fromParts("package", packageName, null)))
                                        }
                                    }
                                })
                        .setNegativeButton(android.R.string.cancel, null).create().show()
            }
        }
    }

    override fun onMenuItemActionExpand(item: MenuItem?): Boolean {
        // settingsItem is set in onCreateOptionsMenu, before the search item can expand.
        settingsItem.isVisible = false

        return true
    }

    override fun onMenuItemActionCollapse(item: MenuItem?): Boolean {
        settingsItem.isVisible = true
        // Collapsing shows settings again and sets it to always show as an action.
        settingsItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)

        return true
    }

    /**
     * Languages are listed by their display name in the current default locale. The chosen
     * language code is saved under "pref_key_str_default_lang", and the diary list rebinds, which
     * requires list.
     */
    fun showTemplateSelectModeDlg() {
        val locales = arrayOf(Locale.ENGLISH, Locale.FRENCH, Locale.GERMAN, Locale("in"), Locale.JAPANESE,
                Locale.KOREAN, Locale("pt"), Locale("es"))

        val builder = DiaryDialog.Builder(this)
        builder.setAdapter(ArrayAdapter(this, android.R.layout.simple_list_item_1,
                locales.map { it.displayLanguage }), object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface, which: Int) {
                val locale = locales[which]

                Pref.save(this@MainActivity, "pref_key_str_default_lang", locale.language)

                list!!.adapter.notifyDataSetChanged()
            }
        })

        builder.show()
    }

    fun pickRealmBackupFile() {
        // Opens a single-file, single-click picker that cannot create folders and starts at the
        // external storage root; its result arrives as REQ_CODE_PICK_REALM_FILE.
        val intent = Intent(this, FilePickerActivity::class.java)
        intent.putExtra(FilePickerActivity.EXTRA_ALLOW_MULTIPLE, false)
        intent.putExtra(FilePickerActivity.EXTRA_ALLOW_CREATE_DIR, false)
        intent.putExtra(FilePickerActivity.EXTRA_MODE, FilePickerActivity.MODE_FILE)
        intent.putExtra(FilePickerActivity.EXTRA_SINGLE_CLICK, true)
        intent.putExtra(FilePickerActivity.EXTRA_START_PATH,
                Environment.getExternalStorageDirectory().path)

        startActivityForResult(intent, REQ_CODE_PICK_REALM_FILE)
    }

    /**
     * Called from the check dialog's merge and overwrite buttons. It shows the progress dialog on
     * the UI thread and runs restoreRealmBackupTask with the copied path on a new thread.
     */
    fun restoreRealmBackupFileInner(path: String, restoreRequest: RealmRestoreRequest) {
        progressDialog = ProgressDialog.show(this, null, getString(R.string.wait_a_moment))
        thread {
            restoreRealmBackupTask(this, path, restoreRequest)
        }
    }
}

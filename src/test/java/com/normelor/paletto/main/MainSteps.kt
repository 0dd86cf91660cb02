/*
 * Shared steps for the main-screen tests. The app is launched through its launcher intent with the
 * guide pref set, and the first started intent is kept. The six diaries, their tags and diary 2's
 * thumbnail are then written, and the kept intent is started so MainActivity loads them. The other
 * helpers build noon timestamps, run the main looper, click dialog entries and collect rows or
 * views.
 */
package com.normelor.paletto.main

import android.app.Activity
import android.graphics.Bitmap
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import com.normelor.paletto.AppStart
import com.normelor.paletto.MainActivity
import com.normelor.paletto.R
import com.normelor.paletto.core.getDiaryImageFile
import com.normelor.paletto.core.realm
import com.normelor.paletto.model.Diary
import com.normelor.paletto.model.Tag
import com.normelor.paletto.util.Pref
import io.realm.RealmList
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration
import java.util.Calendar
import java.util.TimeZone

// The main screen tests' steps: the app starts as a phone does; the diaries are written before the main screen opens.

/** Newest first: diary 1 Mar 20, 2 Mar 10 (trip, thumbnail), 3 Mar 5, 4 Feb 28, 5 Feb 14 (trip), 6 Feb 3 (work). */
private val DAYS = listOf(2 to 20, 2 to 10, 2 to 5, 1 to 28, 1 to 14, 1 to 3)
/**
 * Keyed by zero-based index: index 1 is diary 2, index 4 is diary 5 and index 5 is diary 6.
 */
private val TAGS = mapOf(1 to "trip", 4 to "trip", 5 to "work")

/**
 * Month is zero-based as in Calendar; clear() zeroes the seconds and millis, so the same arguments
 * always give the same time.
 */
fun at(month: Int, day: Int): Long = Calendar.getInstance().apply { clear(); set(2026, month, day, 12, 0) }.timeInMillis

/**
 * Runs main-looper tasks due within the given seconds; 0 runs only those due now.
 */
fun idle(seconds: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

fun startMain(withDiaries: Boolean = true): MainActivity {
    val app = RuntimeEnvironment.getApplication()
    Pref.save(app, "pref_key_bool_guide_shown", true)
    AppStart.start<Activity>(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
    // The intent saved here is started only after the diaries exist.
    val mainIntent = AppStart.startedActivities().first()
    if (withDiaries) realm().executeTransaction { r ->
        DAYS.forEachIndexed { i, (month, day) ->
            r.copyToRealm(Diary().apply {
                id = i + 1; content = "diary ${i + 1}"; createdAt = at(month, day); timeZoneId = TimeZone.getDefault().id
                // The second "trip" reuses the Tag made for diary 2 instead of creating a
                // duplicate.
                TAGS[i]?.let { name ->
                    tags = RealmList(r.where(Tag::class.java).equalTo("name", name).findFirst() ?: r.copyToRealm(Tag().apply { this.name = name }))
                }
            })
        }
        // Diary 2's thumbnail is a 30x30 JPEG.
        getDiaryImageFile(app, r.where(Diary::class.java).equalTo("id", 2).findFirst()!!, thumb = true).outputStream().use {
            Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
        }
    }
    return AppStart.start<MainActivity>(mainIntent).also { idle(1) }
}

fun clickDialogItem(position: Int) {
    // Clicks an entry of the latest dialog's list by position, then idles.
    ShadowDialog.getLatestDialog().findViewById<ListView>(R.id.messageContent).performItemClick(null, position, position.toLong())
    idle()
}

/** The rows the list shows now: each diary's content, or "ad". */
fun rows(list: RecyclerView) = (0 until list.childCount).map { (list.getChildAt(it).tag as? Diary)?.content ?: "ad" }

/**
 * Depth-first, each child's matches before the root's own, so views come in layout order.
 */
fun <T : View> all(root: View, cls: Class<T>): List<T> =
        (if (root is ViewGroup) (0 until root.childCount).flatMap { all(root.getChildAt(it), cls) } else emptyList()) +
                listOfNotNull(cls.takeIf { it.isInstance(root) }?.cast(root))

package com.normelor.paletto.main

import android.app.Activity
import android.graphics.Bitmap
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ListView
import com.normelor.paletto.R
import org.robolectric.shadows.ShadowDialog
import com.normelor.paletto.AppStart
import com.normelor.paletto.MainActivity
import com.normelor.paletto.core.getDiaryImageFile
import com.normelor.paletto.core.realm
import com.normelor.paletto.model.Diary
import com.normelor.paletto.model.Tag
import com.normelor.paletto.util.Pref
import io.realm.RealmList
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.Calendar
import java.util.TimeZone

/** The main screen's tests start the app as a phone does, with diaries written before the main screen opens. */
object MainSteps {
    /** Six diaries over two months, newest first: Mar 20, Mar 10 (trip), Mar 5, Feb 28, Feb 14 (trip), Feb 3 (work). */
    val DAYS = listOf(2 to 20, 2 to 10, 2 to 5, 1 to 28, 1 to 14, 1 to 3)

    fun at(month: Int, day: Int): Long = Calendar.getInstance().apply { clear(); set(2026, month, day, 12, 0) }.timeInMillis

    fun idle(seconds: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    fun startMain(withDiaries: Boolean = true): MainActivity {
        val app = RuntimeEnvironment.getApplication()
        Pref.save(app, "pref_key_bool_guide_shown", true)
        AppStart.start<Activity>(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        val mainIntent = AppStart.startedActivities().first()
        if (withDiaries) writeDiaries()
        val main = AppStart.start<MainActivity>(mainIntent)
        idle(1)
        return main
    }

    private fun writeDiaries() {
        val tags = mapOf(1 to "trip", 4 to "trip", 5 to "work")
        realm().executeTransaction { r ->
            DAYS.forEachIndexed { i, (month, day) ->
                r.copyToRealm(Diary().apply {
                    id = i + 1
                    content = "diary ${i + 1}"
                    createdAt = at(month, day)
                    timeZoneId = TimeZone.getDefault().id
                    tags[i]?.let { name ->
                        this.tags = RealmList(r.where(Tag::class.java).equalTo("name", name).findFirst()
                                ?: r.copyToRealm(Tag().apply { this.name = name }))
                    }
                })
            }
        }
        val thumb = Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF336699.toInt()) }
        val diary = realm().where(Diary::class.java).equalTo("id", 2).findFirst()!!
        getDiaryImageFile(RuntimeEnvironment.getApplication(), diary, thumb = true).outputStream()
                .use { thumb.compress(Bitmap.CompressFormat.JPEG, 90, it) }
    }

    fun clickDialogItem(position: Int) {
        ShadowDialog.getLatestDialog().findViewById<ListView>(R.id.messageContent).performItemClick(null, position, position.toLong())
        idle()
    }

    fun clickDialogOk() {
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.positiveButton).performClick()
        idle(1)
    }

    /** The rows the list shows now, each as its diary's content or "ad". */
    fun rows(list: RecyclerView): List<String> = (0 until list.childCount).map { list.getChildAt(it) }
            .map { (it.tag as? Diary)?.content ?: "ad" }

    fun firstRow(list: RecyclerView) = (list.layoutManager as android.support.v7.widget.LinearLayoutManager).findFirstVisibleItemPosition()

    fun <T : View> all(root: View, cls: Class<T>): List<T> = if (root is android.view.ViewGroup)
        (0 until root.childCount).flatMap { all(root.getChildAt(it), cls) } + listOfNotNull(root.takeIf { cls.isInstance(it) } as T?)
    else listOfNotNull(root.takeIf { cls.isInstance(it) } as T?)
}

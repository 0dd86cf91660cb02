/*
 * Checks the main screen and the write screen together. A pen-written diary must head the list
 * with its tags in the drawer, and an edit from a row's menu must keep the id and tags while
 * replacing the text. A tag-only edit must keep the text and replace the tags, and tapping a
 * reminder notification must lead to a one-page write screen. Results are handed to MainActivity
 * through receiveResult, and RecyclerViews are laid out by hand before their view holders are
 * read.
 */
package com.normelor.paletto.write

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.widget.TextView
import com.normelor.paletto.AppStart
import com.normelor.paletto.R
import com.normelor.paletto.ReminderReceiver
import com.normelor.paletto.WriteActivity
import com.normelor.paletto.core.DIARY_ID
import com.normelor.paletto.core.TAG_EDIT
import com.normelor.paletto.core.realm
import com.normelor.paletto.model.Diary
import com.normelor.paletto.model.Tag
import io.realm.Sort
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WriteTest {

    private fun rowText(main: com.normelor.paletto.MainActivity, position: Int): String {
        val list = main.list!!
        // Without a measure and layout pass the RecyclerView binds no rows and
        // findViewHolderForAdapterPosition returns null; 1080x1920 leaves room for the rows read.
        list.measure(0, 0); list.layout(0, 0, 1080, 1920)
        return list.findViewHolderForAdapterPosition(position)!!.itemView.findViewById<TextView>(R.id.diary_text).text.toString()
    }

    @Test
    fun penButtonSavesTextDiaryShownFirstWithItsTagsInTheDrawer() {
        val main = WriteSteps.launchMain()
        WriteSteps.penWrite(main, "an older day")
        WriteSteps.penWrite(main, "a walk in the sun", "#sun #walk")

        // Row 0 holds the later diary, so the list runs newest first.
        assertEquals("a walk in the sun", rowText(main, 0))
        val nav = main.findViewById<RecyclerView>(R.id.rv_main_tag)
        nav.measure(0, 0); nav.layout(0, 0, 600, 1920)
        val names = (0 until nav.adapter.itemCount).map {
            nav.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(R.id.tag_name).text.toString()
        }
        // The first two drawer rows are skipped before comparing; the tag rows follow them as sun,
        // walk.
        assertEquals(listOf("sun", "walk"), names.drop(2))
    }

    @Test
    fun rowMenuEditKeepsTheIdAndShowsTheNewText() {
        val main = WriteSteps.launchMain()
        WriteSteps.penWrite(main, "first draft", "#draft")
        val id = realm().where(Diary::class.java).findFirst()!!.id

        main.list!!.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<android.view.View>(R.id.btn_control).performClick()
        // Item 0 of the row's dialog is expected to start the write screen with this diary's id in
        // DIARY_ID.
        WriteSteps.clickDialogItem(0)
        val intent = AppStart.nextStartedActivity()!!
        assertEquals(id, intent.getIntExtra(DIARY_ID, -1))
        val result = WriteSteps.write(intent, listOf("final text"), null)
        shadowOf(main).receiveResult(intent, android.app.Activity.RESULT_OK, result)
        WriteSteps.idle()

        val diaries = realm().where(Diary::class.java).findAll()
        assertEquals(listOf(id), diaries.map { it.id })
        // The edit typed no tags, yet draft is expected to remain.
        assertEquals(listOf("draft"), diaries[0]!!.tags.map { it.name })
        assertEquals("final text", rowText(main, 0))
    }

    @Test
    fun tagEditChangesOnlyTheTags() {
        val main = WriteSteps.launchMain()
        WriteSteps.penWrite(main, "keep this text", "#old #kept")
        val diary = realm().where(Diary::class.java).findFirst()!!
        val intent = Intent(main, WriteActivity::class.java).putExtra(DIARY_ID, diary.id).putExtra(TAG_EDIT, true)

        WriteSteps.write(intent, listOf("typed while tag editing"), "#kept #new")

        // diary is a live Realm object read before the edit, so it shows the saved state; the text
        // typed during the tag edit is expected not to be saved.
        assertEquals("keep this text", diary.content)
        assertEquals(listOf("kept", "new"), diary.tags.map { it.name })
        // old is on no diary any more and is expected to be gone from the Tag table.
        assertEquals(listOf("kept", "new"), realm().where(Tag::class.java).findAllSorted("name", Sort.ASCENDING).map { it.name })
    }

    @Test
    fun reminderNotificationTapOpensTheWriteScreen() {
        val app = RuntimeEnvironment.getApplication()
        WriteSteps.launchMain()
        ReminderReceiver().notify(app, 7, "title", "message")
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // savedIntent is the intent held by the PendingIntent of notification 7.
        val tap = shadowOf(shadowOf(manager).getNotification(7).contentIntent).savedIntent

        AppStart.start<android.app.Activity>(tap)
        var next = AppStart.nextStartedActivity()
        // Follows the started activities until one targets WriteActivity, passing 2000 to each
        // later lookup; a null ends the loop and the !! below fails the test.
        while (next != null && next.component?.className != WriteActivity::class.java.name) {
            AppStart.start<android.app.Activity>(next)
            next = AppStart.nextStartedActivity(2000)
        }
        val write = AppStart.start<WriteActivity>(next!!)
        // The write screen opened from the reminder is expected to show a single page.
        assertEquals(1, write.findViewById<android.view.ViewGroup>(R.id.diary_container).childCount)
    }
}

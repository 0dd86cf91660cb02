/*
 * Tests the row overflow dialog on the main list, reached through btn_control: entry 0 edits, 1
 * shares, 2 deletes after confirmation. It also tests the drawer's language picker and contact
 * button. Every test starts from startMain's six diaries, and results are read from started
 * intents, Realm, Pref and the rows shown.
 */
package com.normelor.paletto.main

import android.content.Intent
import android.view.View
import android.widget.TextView
import com.normelor.paletto.AppStart
import com.normelor.paletto.MainActivity
import com.normelor.paletto.R
import com.normelor.paletto.WriteActivity
import com.normelor.paletto.core.DIARY_ID
import com.normelor.paletto.core.realm
import org.robolectric.shadows.ShadowDialog
import com.normelor.paletto.model.Diary
import com.normelor.paletto.model.Tag
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class MainRowMenuTest {
    /**
     * row is an attached child index, not an adapter position.
     */
    private fun more(main: MainActivity, row: Int) = main.list!!.getChildAt(row).findViewById<View>(R.id.btn_control).performClick()

    @Test
    fun rowMenuEditsSharesAndDeletes() {
        val main = startMain()
        // Edit starts WriteActivity for result with diary 1's id and REQ_CODE_EDIT_DIARY.
        more(main, 0); clickDialogItem(0)
        val edit = shadowOf(main).nextStartedActivityForResult
        assertEquals(WriteActivity::class.java.name, edit.intent.component!!.className)
        assertEquals(1, edit.intent.getIntExtra(DIARY_ID, -1))
        assertEquals(main.REQ_CODE_EDIT_DIARY, edit.requestCode)

        more(main, 0); clickDialogItem(1)
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(main).nextStartedActivity.action)

        // diary 2 carries the tag "trip" with diary 5, so the tag stays
        more(main, 1); clickDialogItem(2)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.positiveButton).performClick(); idle(1)
        // Diary 2 is gone, so diary 3 follows diary 1.
        assertEquals(listOf("diary 1", "diary 3"), rows(main.list!!).take(2))
        assertEquals(0L, realm().where(Diary::class.java).equalTo("id", 2).count())
        // Two tags remain: "trip" and "work".
        assertEquals(2L, realm().where(Tag::class.java).count())

        // A new MainActivity reloads from Realm, proving the delete was stored and not just
        // hidden.
        val again = AppStart.start<MainActivity>(Intent(main, MainActivity::class.java))
        idle(1)
        assertEquals((listOf(1) + (3..6)).map { "diary $it" }, again.adapterDiary.items!!.map { it.content })
    }

    @Test
    fun drawerLanguageAndContact() {
        val main = startMain()
        main.findViewById<View>(R.id.btn_edit_template).performClick()
        // Item 1 of the language dialog picks French; row dates are then formatted in French.
        clickDialogItem(1) // French
        idle()
        val date = main.list!!.getChildAt(0).findViewById<TextView>(R.id.diary_date).text.toString()
        assertTrue(date, date.contains("mars 2026"))
        // The choice is stored as the language code under this Pref key.
        assertEquals(Locale.FRENCH.language, com.normelor.paletto.util.Pref.load(main, "pref_key_str_default_lang", ""))

        main.findViewById<View>(R.id.contact).performClick()
        // Contact opens a mailto SENDTO intent.
        val mail = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("mailto", mail.data!!.scheme)
    }
}

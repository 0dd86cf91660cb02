/*
 * Helpers that play the user's part for the write tests. launchMain starts the app and picks its
 * main activity, and write fills the write screen's pages and tag field on a given intent, saves
 * and backs out. penWrite chains the pen button, write and delivery of the result to the main
 * screen. All waiting is done by advancing the main looper through idle, so each step acts and
 * then idles. jpeg writes a solid-colour image file for the photo tests.
 */
package com.normelor.paletto.write

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.os.Looper
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import com.normelor.paletto.AppStart
import com.normelor.paletto.MainActivity
import com.normelor.paletto.R
import com.normelor.paletto.WriteActivity
import org.junit.Assert.assertEquals
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

/** The user's steps on the write screen, shared by the write and detail tests. */
object WriteSteps {
    /**
     * Returns the first started activity that is a MainActivity; first throws if there is none.
     */
    fun launchMain() = AppStart.launch().first { it is MainActivity } as MainActivity

    /**
     * idleFor advances the main looper's clock by seconds and runs what becomes due; with 0 it
     * runs only what is due now.
     */
    fun idle(seconds: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /** Opens the write screen on the intent, types, saves, waits out the saving screen, goes back. */
    fun write(intent: Intent, texts: List<String>?, tags: String?): Intent {
        val write = AppStart.start<WriteActivity>(intent)
        val pages = write.findViewById<ViewGroup>(R.id.diary_container)
        // Text i goes into the content view of page i, so texts must not outnumber the pages the
        // intent opened, or getChildAt gives null.
        texts?.forEachIndexed { i, text -> pages.getChildAt(i).findViewById<EditText>(R.id.content_view).setText(text) }
        tags?.let { write.findViewById<EditText>(R.id.tag_input).setText(it) }
        shadowOf(write).clickMenuItem(R.id.action_save)
        // Two seconds of looper time cover the saving screen before backing out.
        idle(2)
        write.onBackPressed()
        // Fails the calling test unless the write screen finished with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(write).resultCode)
        return shadowOf(write).resultIntent
    }

    /** Writes through the main screen's pen button and hands the result back to it. */
    fun penWrite(main: MainActivity, text: String, tags: String? = null): Intent {
        main.findViewById<android.view.View>(R.id.fab_pen).performClick()
        val intent = AppStart.nextStartedActivity()!!
        val result = write(intent, listOf(text), tags)
        // Robolectric does not route the result back by itself; the main screen gets it only
        // through this call.
        shadowOf(main).receiveResult(intent, Activity.RESULT_OK, result)
        idle()
        return result
    }

    fun clickDialogItem(position: Int) {
        val dialog: Dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<ListView>(R.id.messageContent).performItemClick(null, position, position.toLong())
        idle()
    }

    fun jpeg(dir: File, name: String, w: Int, h: Int): String {
        val file = File(dir.apply { mkdirs() }, name)
        // A single filled colour at JPEG quality 90; the absolute path returned is what the photo
        // extras carry.
        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF3366AA.toInt()) }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        return file.absolutePath
    }
}

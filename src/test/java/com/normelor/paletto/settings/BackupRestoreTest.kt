/*
 * Runs a backup from settings and restores it through the storage-permission request and a file
 * picker. It checks the zip's entries, the restore dialog's message and the data after each dialog
 * choice. restore goes through settings, the permission grant, the picker and the activity result
 * in that order, and returns the message of the dialog that follows. choose presses one of that
 * dialog's buttons. Backup and restore finish on worker threads, so waitFor pumps the main looper
 * until a condition holds, and every helper needs main to be set first.
 */
package com.normelor.paletto.settings

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Environment
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.nononsenseapps.filepicker.FilePickerActivity
import com.normelor.paletto.AppStart
import com.normelor.paletto.MainActivity
import com.normelor.paletto.R
import com.normelor.paletto.SettingActivity
import com.normelor.paletto.core.DIARY_TYPE_VALUE_TEXT
import com.normelor.paletto.core.realm
import com.normelor.paletto.main.rows
import com.normelor.paletto.model.Diary
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowStatFs
import org.zeroturnaround.zip.ZipUtil
import java.io.File
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class BackupRestoreTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var main: MainActivity

    private fun write(id: Int) = realm().executeTransaction {
        it.copyToRealm(Diary().apply {
            this.id = id
            this.type = DIARY_TYPE_VALUE_TEXT
            this.content = "diary $id"
            this.createdAt = 1_500_000_000_000L + id * 86_400_000L
            this.timeZoneId = TimeZone.getDefault().id
            this.platform = "android"
        })
    }

    /**
     * Sorted so the comparisons ignore storage order.
     */
    private fun contents() = realm().where(Diary::class.java).findAll().map { it.content }.sorted()

    /** Runs the main looper until the worker threads have handed their result back. */
    private fun waitFor(done: () -> Boolean) {
        // Gives up after 20 seconds and then fails on the final assertion instead of hanging.
        val end = System.currentTimeMillis() + 20_000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            // The short sleep lets the worker threads progress between looper drains.
            Thread.sleep(20)
        }
        assertTrue(done())
    }

    private fun settings(): SettingActivity {
        shadowOf(main).clickMenuItem(R.id.action_settings)
        return AppStart.start(shadowOf(main).nextStartedActivity)
    }

    /**
     * Returns null when no dialog exists or the dialog lacks that view, so it works as a readiness
     * check.
     */
    private fun dialogText(id: Int) = ShadowDialog.getLatestDialog()?.findViewById<TextView>(id)?.text?.toString()

    /** Settings' restore entry, the storage permission granted, then the file tapped in the picker. */
    private fun restore(file: File): String? {
        // Clearing dialogs lets the later wait see only the dialog this restore opens, not one
        // left over from an earlier call.
        ShadowDialog.reset()
        settings().findViewById<View>(R.id.setting_restore).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val asked = shadowOf(main).lastRequestedPermission
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0])
        shadowOf(app).grantPermissions(*asked.requestedPermissions)
        // The grant result is delivered to main by hand, after which main's next started activity
        // is the picker request.
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                intArrayOf(PackageManager.PERMISSION_GRANTED))
        val request = shadowOf(main).nextStartedActivity
        val picker = AppStart.start<FilePickerActivity>(request)
        val list = picker.findViewById<RecyclerView>(android.R.id.list)
        // Finds the picker row whose text equals the file name; the rows appear only after the
        // picker has listed the directory, hence the wait.
        fun row() = (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull { it.findViewById<TextView>(android.R.id.text1)?.text == file.name }
        waitFor { row() != null }
        row()!!.performClick()
        val picked = shadowOf(picker).resultIntent
        // The picked URI is the app's file provider with the file's absolute path under root.
        assertEquals("content://${app.packageName}.provider/root${file.path}", picked.data.toString())
        // Hands the picker's result back to main as the activity result for the original request.
        shadowOf(main).receiveResult(request, shadowOf(picker).resultCode, picked)
        waitFor { dialogText(R.id.message) != null }
        return dialogText(R.id.message)
    }

    private fun choose(button: Int) {
        ShadowDialog.getLatestDialog().findViewById<Button>(button).performClick()
        // Waits until main's progress dialog is gone, which marks the end of the restore.
        waitFor { !main.progressDialog.isShowing }
    }

    @Test
    fun backupZipsDataAndImagesAndRestoreMergesOrOverwrites() {
        // the device's free space (Robolectric reports none for an unregistered path)
        ShadowStatFs.registerStats(app.filesDir, 1 shl 20, 1 shl 19, 1 shl 19)
        (1..3).forEach { write(it) }
        // A sample image under diaryImg, so the zip must carry image files as well as the realm
        // file.
        File(app.filesDir, "diaryImg/0/1").mkdirs()
        File(app.filesDir, "diaryImg/0/1/1.jpg").writeBytes(byteArrayOf(1, 2, 3))
        main = AppStart.launch().first { it is MainActivity } as MainActivity

        val settings = settings()
        settings.findViewById<View>(R.id.setting_backup).performClick()
        // The backup ends by offering the zip through a chooser, so a chooser intent marks it as
        // done.
        waitFor { shadowOf(settings).peekNextStartedActivity()?.action == Intent.ACTION_CHOOSER }
        val zip = File(app.filesDir, "share/paletto.zip")
        assertTrue(ZipUtil.containsEntry(zip, "paletto_v2.realm"))
        assertTrue(ZipUtil.containsEntry(zip, "diaryImg/0/1/1.jpg"))
        val backup = File(Environment.getExternalStorageDirectory(), "backup.zip")
        // Copied to external storage, where the picker can list it.
        zip.copyTo(backup, true)

        realm().executeTransaction { it.where(Diary::class.java).equalTo("id", 2).findFirst()!!.deleteFromRealm() }
        File(app.filesDir, "diaryImg").deleteRecursively()
        // The expected values follow from the data: the backup holds 3 diaries, the device holds 2
        // after the deletion, and 2 ids appear in both.
        assertEquals(app.getString(R.string.restore_check_message, 3L, 2L, 2L), restore(backup))
        choose(R.id.positiveButton)
        // After the positive choice, the deleted diary 2 is back and diaries 1 and 3 appear once
        // each.
        assertEquals(listOf("diary 1", "diary 2", "diary 3"), contents())
        shadowOf(Looper.getMainLooper()).idle()
        // Once the looper runs, the main list shows the restored diaries newest first.
        assertEquals(listOf("diary 3", "diary 2", "diary 1"), rows(main.list!!).take(3))

        write(9)
        restore(backup)
        choose(R.id.neutralButton)
        // Diary 9, written after the backup, is gone after the neutral choice, and the image
        // deleted earlier is present again.
        assertEquals(listOf("diary 1", "diary 2", "diary 3"), contents())
        assertTrue(File(app.filesDir, "diaryImg/0/1/1.jpg").exists())

        // A plain text file gets the invalid-file message instead of the count dialog.
        val notes = File(Environment.getExternalStorageDirectory(), "notes.txt").apply { writeText("not a backup") }
        assertEquals(app.getString(R.string.restore_invalid_file), restore(notes))
    }
}

/*
 * Robolectric tests of the diary detail screen. Each test starts from the same setup:
 * openSecondRow writes three diaries through the write screen, lays out the main list and clicks
 * its middle row. It then keeps the started DetailActivity and the photo diary "two". The tests
 * drive the pager and the options menu (delete, edit, copy, share/save) and its dialogs. They
 * check the results in Realm, on disk, in started intents or in the MediaStore, and flush
 * main-looper work with WriteSteps.idle before asserting.
 */
package com.normelor.paletto.detail

import android.Manifest
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.support.v4.view.ViewPager
import android.view.View
import android.widget.Button
import android.widget.EditText
import com.normelor.paletto.AppStart
import com.normelor.paletto.DetailActivity
import com.normelor.paletto.MainActivity
import com.normelor.paletto.R
import com.normelor.paletto.WriteActivity
import com.normelor.paletto.core.DIARY_ID
import com.normelor.paletto.core.DIARY_PHOTO_PATH
import com.normelor.paletto.core.DIARY_TYPE
import com.normelor.paletto.core.DIARY_TYPE_VALUE_PHOTO
import com.normelor.paletto.core.TAG_EDIT
import com.normelor.paletto.core.getDiaryImageFile
import com.normelor.paletto.core.realm
import com.normelor.paletto.model.Diary
import com.normelor.paletto.model.Tag
import com.normelor.paletto.write.WriteSteps
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DetailTest {
    private lateinit var main: MainActivity
    private lateinit var detail: DetailActivity
    /**
     * The photo diary, looked up by content once all writes are done; the delete and edit tests
     * check its image file, id and tags.
     */
    private lateinit var second: Diary

    /** Three diaries made by the user (the second a photo), then the second row opened. */
    @Before
    fun openSecondRow() {
        main = WriteSteps.launchMain()
        WriteSteps.penWrite(main, "one", "#a #shared")
        // An 800x600 JPEG in the cache dir; its path goes into the photo write intent below.
        val photo = WriteSteps.jpeg(main.cacheDir, "p.jpg", 800, 600)
        // The tags "#only #shared" make "only" a tag that no other diary holds, while "shared" is
        // also on "one". The delete test depends on that split.
        WriteSteps.write(Intent(main, WriteActivity::class.java).putExtra(DIARY_TYPE, DIARY_TYPE_VALUE_PHOTO)
                .putExtra(DIARY_PHOTO_PATH, photo), listOf("two"), "#only #shared")
        WriteSteps.penWrite(main, "three")
        // The !! makes setup fail outright if no diary with content "two" was stored.
        second = realm().where(Diary::class.java).equalTo("content", "two").findFirst()!!

        val list = main.list!!
        // The list is given fixed bounds so the RecyclerView binds rows. Without layout,
        // findViewHolderForAdapterPosition would return null and the !! below would throw.
        list.measure(0, 0); list.layout(0, 0, 1080, 1920)
        list.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(R.id.diary_content).performClick()
        // The click only records an intent; AppStart.start builds the DetailActivity from the next
        // started one.
        detail = AppStart.start(AppStart.nextStartedActivity()!!)
    }

    /**
     * Returns the content text of the page whose left edge equals the pager's scrollX, which is
     * the page on screen. Exact 1080x1600 specs lay the pages out first. first throws if no child
     * lines up.
     */
    private fun pageText(pager: ViewPager): String {
        pager.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY))
        pager.layout(0, 0, 1080, 1600)
        return (0 until pager.childCount).map { pager.getChildAt(it) }.first { it.left == pager.scrollX }
                .findViewById<EditText>(R.id.content_view).text.toString()
    }

    @Test
    fun secondRowOpensOnItsPageAndSwipingReachesTheOthers() {
        val pager = detail.findViewById<ViewPager>(R.id.pager)
        // Three pages, opened on index 1, the row that was clicked.
        assertEquals(listOf(3, 1), listOf(pager.adapter.count, pager.currentItem))
        assertEquals("two", pageText(pager))
        // Index 2 shows "one" and index 0 shows "three", so the pager is ordered newest first like
        // the list. Idle lets the pager add the new page before it is read.
        pager.setCurrentItem(2, false)
        WriteSteps.idle()
        assertEquals("one", pageText(pager))
        pager.setCurrentItem(0, false)
        WriteSteps.idle()
        assertEquals("three", pageText(pager))
    }

    @Test
    fun deleteRemovesTheDiaryItsImagesAndItsOnlyTagsThenCloses() {
        // The image must exist beforehand, so the later check proves that delete removed it.
        val image = getDiaryImageFile(detail, second)
        assertTrue(image.exists())
        shadowOf(detail).clickMenuItem(R.id.action_delete)
        // Delete only proceeds once the confirmation dialog's positive button is clicked.
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.positiveButton).performClick()
        WriteSteps.idle()

        assertEquals(listOf("three", "one"), realm().where(Diary::class.java).findAllSorted("createdAt", io.realm.Sort.DESCENDING).map { it.content })
        assertFalse(image.exists())
        // "only" was held by "two" alone and goes, "shared" stays because of "one", and "a" is
        // untouched.
        assertEquals(listOf("a", "shared"), realm().where(Tag::class.java).findAllSorted("name").map { it.name })
        assertTrue(detail.isFinishing)
    }

    @Test
    fun editAndCopyOpenTheWriteScreenOnThatDiary() {
        // Edit sends TAG_EDIT false and copy sends TAG_EDIT true, both with this diary's id. The
        // -1 default makes a missing id fail.
        shadowOf(detail).clickMenuItem(R.id.action_edit)
        val edit = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(listOf(WriteActivity::class.java.name, second.id, false),
                listOf(edit.component!!.className, edit.getIntExtra(DIARY_ID, -1), edit.getBooleanExtra(TAG_EDIT, false)))
        shadowOf(detail).clickMenuItem(R.id.action_copy)
        val tagEdit = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(listOf(second.id, true), listOf(tagEdit.getIntExtra(DIARY_ID, -1), tagEdit.getBooleanExtra(TAG_EDIT, false)))

        // Running the copy intent with null content keeps "two" and replaces the tags with just
        // "changed"; single() fails on any other count. second is a managed Realm object, so it
        // reads the new state.
        WriteSteps.write(tagEdit, null, "#changed")
        assertEquals(listOf("two", "changed"), listOf(second.content, second.tags.single()!!.name))
    }

    @Test
    fun shareToAnAppSendsASquareJpegOfTheDiary() {
        shadowOf(detail).clickMenuItem(R.id.action_share)
        // The share dialog offers two entries: 0 sends to an app, 1 saves to storage.
        assertEquals(2, ShadowDialog.getLatestDialog().findViewById<android.widget.ListView>(R.id.messageContent).adapter.count)
        WriteSteps.clickDialogItem(0)
        val chooser = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps a send intent; its EXTRA_STREAM Uri is read back through the resolver
        // and decoded.
        val stream = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT).getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
        val bitmap = detail.contentResolver.openInputStream(stream)!!.use { BitmapFactory.decodeStream(it) }
        assertTrue(bitmap.width > 0)
        assertEquals(bitmap.width, bitmap.height)
    }

    @Test
    fun saveLeavesTheJpegInExternalStorageAndMediaStoreOrAsksForThePermission() {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        // With the permission denied, choosing save must only request WRITE_EXTERNAL_STORAGE.
        app.denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        shadowOf(detail).clickMenuItem(R.id.action_share)
        WriteSteps.clickDialogItem(1)
        assertEquals(listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                shadowOf(detail).lastRequestedPermission.requestedPermissions.toList())

        app.grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        shadowOf(detail).clickMenuItem(R.id.action_share)
        WriteSteps.clickDialogItem(1)
        // single() also proves that the denied attempt wrote no file.
        val saved = File(Environment.getExternalStorageDirectory(), "Paletto").listFiles()!!.single()
        assertTrue(saved.name.endsWith(".jpg") && BitmapFactory.decodeFile(saved.path).width > 0)
        val media = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        // Exactly one MediaStore image row, whose bytes must equal the saved file's.
        val id = detail.contentResolver.query(media, null, null, null, null)!!.use { assertEquals(1, it.count); it.moveToFirst(); it.getLong(it.getColumnIndex("_id")) }
        val stored = detail.contentResolver.openInputStream(android.content.ContentUris.withAppendedId(media, id))!!.use { it.readBytes() }
        assertTrue(stored.contentEquals(saved.readBytes()))
    }
}

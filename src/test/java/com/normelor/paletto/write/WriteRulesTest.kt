/*
 * Drives the write screen through Robolectric and checks what it stores in Realm. A save must
 * survive the activity being recreated mid-save. Gallery photos must take the ids after the
 * highest stored one and share one new group, and a camera photo must make a single diary that is
 * its own group. Tags typed on two diaries must become one Tag row per name. Each test starts the
 * app through WriteSteps.launchMain and reads back through diaries().
 */
package com.normelor.paletto.write

import android.content.Intent
import android.graphics.BitmapFactory
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import com.normelor.paletto.AppStart
import com.normelor.paletto.R
import com.normelor.paletto.WriteActivity
import com.normelor.paletto.core.DIARY_PHOTO_PATH
import com.normelor.paletto.core.DIARY_PHOTO_PATH_LIST
import com.normelor.paletto.core.DIARY_TYPE
import com.normelor.paletto.core.DIARY_TYPE_VALUE_PHOTO
import com.normelor.paletto.core.getDiaryImageFile
import com.normelor.paletto.core.realm
import com.normelor.paletto.model.Diary
import com.normelor.paletto.model.Tag
import io.realm.Sort
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WriteRulesTest {

    /**
     * Reads through the app's shared realm() instance, sorted by id ascending, so expected lists
     * follow save order.
     */
    private fun diaries() = realm().where(Diary::class.java).findAllSorted("id", Sort.ASCENDING)

    @Test
    fun turningTheScreenWhileSavingKeepsTheDiary() {
        val main = WriteSteps.launchMain()
        main.findViewById<View>(R.id.fab_pen).performClick()
        // The pen button only starts an activity; the test builds WriteActivity from that intent
        // itself and runs it up to resumed with setup.
        val write = Robolectric.buildActivity(WriteActivity::class.java, AppStart.nextStartedActivity()).setup()
        write.get().findViewById<ViewGroup>(R.id.diary_container).getChildAt(0).findViewById<EditText>(R.id.content_view).setText("kept")
        shadowOf(write.get()).clickMenuItem(R.id.action_save)
        write.recreate() // before the saving screen's progress ends
        // Two seconds of main-looper time let the pending save finish after the recreation;
        // exactly one diary is expected, so the text is neither lost nor saved twice.
        WriteSteps.idle(2)
        assertEquals(listOf("kept"), diaries().map { it.content })
    }

    @Test
    fun galleryPhotosGetNextIdsOneNewGroupAndSquareImages() {
        val main = WriteSteps.launchMain()
        // Seeds id 41 in group 6, from which the expected values follow: ids 42 and 43 (max id
        // plus one per photo) and group 7 (max group plus one) for both.
        realm().executeTransaction { realm().copyToRealm(Diary().apply { id = 41; groupId = 6; timeZoneId = "UTC"; createdAt = 1000 }) }
        // Both sources are non-square (1200x900 and 700x1000), yet each saved image is expected to
        // be 600x600.
        val paths = arrayOf(WriteSteps.jpeg(main.cacheDir, "a.jpg", 1200, 900), WriteSteps.jpeg(main.cacheDir, "b.jpg", 700, 1000))
        val intent = Intent(main, WriteActivity::class.java)
                .putExtra(DIARY_TYPE, DIARY_TYPE_VALUE_PHOTO).putExtra(DIARY_PHOTO_PATH_LIST, paths)

        val result = WriteSteps.write(intent, listOf("first photo", "second photo"), null)

        val saved = diaries().filter { it.id > 41 }
        assertEquals(listOf(42, 43), saved.map { it.id })
        assertEquals(listOf(7, 7), saved.map { it.groupId })
        assertEquals(listOf("first photo", "second photo"), saved.map { it.content })
        // The result intent's date extra is expected to equal the first saved diary's createdAt.
        assertEquals(saved[0].createdAt, result.getLongExtra(WriteActivity.Extras.EXTRA_DIARY_DATE, -1))
        for (diary in saved) {
            assertEquals(DIARY_TYPE_VALUE_PHOTO, diary.type)
            assertTrue(diary.template != null && diary.palette != null && diary.fontSize == diary.template!!.textSize)
            val image = BitmapFactory.decodeFile(getDiaryImageFile(main, diary).path)
            assertEquals(listOf(600, 600), listOf(image.width, image.height))
            // getDiaryImageFile with true is expected to point at a non-empty file as well.
            assertTrue(getDiaryImageFile(main, diary, true).length() > 0)
        }
    }

    @Test
    fun cameraPhotoIsOneDiaryWithItsOwnGroup() {
        val main = WriteSteps.launchMain()
        val intent = Intent(main, WriteActivity::class.java)
                .putExtra(DIARY_TYPE, DIARY_TYPE_VALUE_PHOTO).putExtra(DIARY_PHOTO_PATH, WriteSteps.jpeg(main.cacheDir, "c.jpg", 640, 480))

        // No text is typed; #cam in the tag field is expected to be stored as the tag cam, without
        // the hash.
        WriteSteps.write(intent, null, "#cam")

        val diary = diaries().single()
        // With an empty table the first diary gets id 1, and the photo diary gets group 1 as its
        // own group.
        assertEquals(listOf(1, 1), listOf(diary.id, diary.groupId))
        assertEquals(listOf("cam"), diary.tags.map { it.name })
        assertTrue(getDiaryImageFile(main, diary).exists())
    }

    @Test
    fun tagsAreSharedByName() {
        val main = WriteSteps.launchMain()
        WriteSteps.penWrite(main, "one", "#a")
        // The second tag string mixes a plain name, a comma and a hash; it must yield a and b,
        // with a reused, so two diaries link to the one Tag a.
        WriteSteps.penWrite(main, "two", "a, #b")

        assertEquals(listOf("a", "b"), realm().where(Tag::class.java).findAllSorted("name", Sort.ASCENDING).map { it.name })
        assertEquals(2L, realm().where(Diary::class.java).equalTo("tags.name", "a").count())
        assertEquals(listOf(1, 2), diaries().map { it.id })
        // Pen-written text diaries are expected to have no group.
        assertEquals(listOf(null, null), diaries().map { it.groupId })
    }
}

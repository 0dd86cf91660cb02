/*
 * Calls the realm data functions directly: template data is copied in and then merged again, and a
 * backup is checked, merged from a zip and overwritten from a bare realm file. Each test first
 * calls initRealm on a plain activity. It then builds current data through realm() and backup data
 * in a second realm file in the files directory. The diary helper sets groupId and gives grouped
 * diaries the photo type.
 */
package com.normelor.paletto.storage

import android.app.Activity
import android.app.Application
import com.normelor.paletto.core.DIARY_TYPE_VALUE_PHOTO
import com.normelor.paletto.core.RealmRestoreRequest
import com.normelor.paletto.core.initRealm
import com.normelor.paletto.core.realm
import com.normelor.paletto.core.restoreCheckRealmFile
import com.normelor.paletto.core.restoreRealmFile
import com.normelor.paletto.core.updateTemplateIfNeeded
import com.normelor.paletto.model.Diary
import com.normelor.paletto.model.PalettoKit
import com.normelor.paletto.model.TemplateSet
import com.normelor.paletto.util.Pref
import io.realm.Realm
import io.realm.RealmConfiguration
import io.realm.kotlin.where
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowStatFs
import org.zeroturnaround.zip.ZipUtil
import java.io.File

/** The data-file flows of core/RealmManager.kt on the storage stand-in's files. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class StorageFlowsTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).create().get()
    private val files = activity.filesDir.also { ShadowStatFs.registerStats(it, 1000, 1000, 1000) } // free space

    /**
     * Sorted by id so the list comparisons have a fixed order.
     */
    private fun diaries() = realm().where<Diary>().findAllSorted("id")

    private fun diary(id: Int, createdAt: Long, content: String, group: Int? = null) = Diary().apply {
        this.id = id
        this.createdAt = createdAt
        this.content = content
        groupId = group
        if (group != null) type = DIARY_TYPE_VALUE_PHOTO
    }

    @Test
    fun templatesAreCopiedAndAMergeKeepsPurchases() {
        initRealm(activity)
        // Copies the bundled template data, giving the three kits checked below.
        updateTemplateIfNeeded(activity)
        val kits = realm().where<PalettoKit>().findAllSorted("id")
        assertEquals(listOf(1, 2, 3), kits.map { it.id })
        assertEquals("Kit1Font1.ttf", kits[0].templateSet!!.templates[0].fontFileName)
        assertEquals(3, kits[2].paletteSet!!.palettes.size)

        realm().executeTransaction { kits[1].templateSet!!.purchased = true }
        Pref.remove(activity, "pref_key_long_template_version") // as after a restore: the template data is merged again
        updateTemplateIfNeeded(activity)
        // Only kit 2's purchased flag was set, and the repeated update keeps that flag and adds no
        // kits.
        assertEquals(listOf(false, true, false), realm().where<TemplateSet>().findAllSorted("id").map { it.purchased })
        assertEquals(3L, realm().where<PalettoKit>().count())
    }

    @Test
    fun restoreMergesAZipAndOverwritesFromARealmFile() {
        initRealm(activity)
        realm().executeTransaction { it.copyToRealmOrUpdate(listOf(diary(1, 1000, "a"), diary(2, 2000, "b"))) }
        // A separate realm file whose contents become the backup data.
        Realm.getInstance(RealmConfiguration.Builder().name("b.realm").schemaVersion(16).build()).apply {
            // Id 1 clashes with the current diary 1, ids 5 and 6 form photo group 7, and id 8 is
            // new.
            executeTransaction { it.copyToRealmOrUpdate(listOf(diary(1, 1000, "dup"), diary(5, 3000, "p1", 7), diary(6, 3001, "p2", 7), diary(8, 4000, "c"))) }
            close()
        }
        // The zip holds the realm file under the name paletto_v2.realm and an image folder for
        // diary 5.
        val pack = File(files, "pack").apply { File(this, "diaryImg/0/5").mkdirs() }
        File(files, "b.realm").copyTo(File(pack, "paletto_v2.realm"))
        File(pack, "diaryImg/0/5/5.jpg").writeBytes(byteArrayOf(5))
        val zip = File(files, "backup.zip").also { ZipUtil.pack(pack, it) }

        val check = restoreCheckRealmFile(activity, zip.path)
        // The device has 2 diaries, the backup has 4, and they share 1 id.
        assertEquals(listOf(2L, 4L, 1L), listOf(check.currentDiaryCount, check.backupDiaryCount, check.conflictDiaryCount))
        restoreRealmFile(activity, zip.path, RealmRestoreRequest.MERGE)
        // The clashing backup diary 1 is dropped, and the others are appended under new ids from 3
        // up: p2 becomes 3, p1 becomes 4 and c becomes 5.
        assertEquals(listOf("a", "b", "p2", "p1", "c"), diaries().map { it.content })
        // Group 7 is renumbered to 1 for both photos.
        assertEquals(listOf(null, null, 1, 1, null), diaries().map { it.groupId })
        // Diary 5's image follows it to its new id 4, in both the folder and the file name.
        assertArrayEquals(byteArrayOf(5), File(files, "diaryImg/0/4/4.jpg").readBytes())

        restoreRealmFile(activity, File(files, "b.realm").path, RealmRestoreRequest.OVERWRITE)
        // Overwriting from the bare realm file replaces all data, so the ids are exactly the
        // backup's own.
        assertEquals(listOf(1, 5, 6, 8), diaries().map { it.id })
    }
}

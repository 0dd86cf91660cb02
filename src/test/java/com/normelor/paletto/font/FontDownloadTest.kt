/*
 * Tests FontDownloaderActivity against a Firebase Storage backed by a temporary folder, which is
 * set through the "firebase.storage.dir" system property before the activity opens. The first test
 * puts one font file under palettokit/<kit id>/ for each font name the first kit's templates use.
 * It opens the downloader with that kit id and waits until every font is present in
 * palettoFontsDir. The second test checks an unknown kit id and a missing one.
 */
package com.normelor.paletto.font

import android.content.Intent
import android.os.Looper
import android.widget.TextView
import com.google.firebase.storage.FirebaseStorage
import com.normelor.paletto.AppStart
import com.normelor.paletto.FontDownloaderActivity
import com.normelor.paletto.core.applyPalettoFont
import com.normelor.paletto.core.checkPalettoFontExist
import com.normelor.paletto.core.palettoFontsDir
import com.normelor.paletto.core.realm
import com.normelor.paletto.model.PalettoKit
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FontDownloadTest {
    /**
     * A fresh folder for each test, so no bucket contents carry over.
     */
    @get:Rule val bucket = TemporaryFolder()

    private fun open(intent: Intent) = AppStart.start<FontDownloaderActivity>(intent)

    /**
     * Polls for up to 10 s, idling the main looper and sleeping 20 ms each round so posted
     * callbacks can run. At the deadline it returns quietly and the following asserts report the
     * failure.
     */
    private fun waitUntil(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10000
        while (!condition() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun kitFontsAreDownloadedFromStorageIntoFilesFonts() {
        AppStart.launch()
        val app = RuntimeEnvironment.getApplication()
        // The !! requires a kit to exist in Realm after launch.
        val kit = realm().where(PalettoKit::class.java).findFirst()!!
        // distinct, so each file is seeded and checked once even when several templates share a
        // font.
        val names = kit.templateSet!!.templates.map { it.fontFileName }.distinct()
        // The bundled Anton.ttf bytes are reused as the content of every named font.
        val font = app.assets.open("Anton.ttf").use { it.readBytes() }
        System.setProperty("firebase.storage.dir", bucket.root.path)
        names.forEach { File(bucket.root, "palettokit/${kit.id}/$it").apply { parentFile.mkdirs() }.writeBytes(font) }

        open(Intent(app, FontDownloaderActivity::class.java).putExtra(FontDownloaderActivity.EXTRA_KEY_KIT_ID, kit.id.toLong()))
        waitUntil { names.all { checkPalettoFontExist(app, it) } }

        // Each downloaded file must match the seeded bytes exactly.
        names.forEach { assertArrayEquals(font, File(palettoFontsDir(app), it).readBytes()) }
        val text = TextView(app)
        val before = text.typeface
        text.applyPalettoFont(names[0])
        // Applying the first font must replace the TextView's default typeface.
        assertNotEquals(before, text.typeface)
    }

    @Test
    fun unknownKitStartsNothingAndNoKitFinishes() {
        val app = RuntimeEnvironment.getApplication()
        System.setProperty("firebase.storage.dir", bucket.root.path)
        // Id 999 matches no kit: the activity stays open, starts no download tasks and leaves the
        // fonts dir absent or empty.
        val unknown = open(Intent(app, FontDownloaderActivity::class.java).putExtra(FontDownloaderActivity.EXTRA_KEY_KIT_ID, 999L))
        assertFalse(unknown.isFinishing)
        assertTrue(FirebaseStorage.getInstance().getReferenceFromUrl("gs://storage-bucket.example").activeDownloadTasks.isEmpty())
        assertFalse(palettoFontsDir(app).exists() && palettoFontsDir(app).list()!!.isNotEmpty())

        // Without the kit id extra, the activity finishes at once.
        assertTrue(open(Intent(app, FontDownloaderActivity::class.java)).isFinishing)
    }
}

/*
 * Tests that start the app through AppStart.launch, which follows each activity start from the
 * launcher onwards. They check what the first and later launches show and what a notification open
 * starts. They also check that an old data file is migrated at the splash and that the guide pages
 * through to its end. Launches inside one test share the same application, so data stored by a
 * first launch shapes the second.
 */
package com.normelor.paletto

import android.support.design.widget.FloatingActionButton
import android.support.design.widget.TabLayout
import android.support.v4.view.BetterViewPager
import android.content.Intent
import android.widget.Button
import com.onesignal.OneSignal
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs
import java.io.File
import android.widget.TextView
import com.normelor.paletto.util.Pref
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.text.DateFormat
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Test
    fun firstLaunchShowsMainScreenWithGuideOnTopLaterLaunchesDoNot() {
        val first = AppStart.launch()
        // Splash, main and guide, in this order: on a first launch the guide opens on top of main.
        assertEquals(listOf(SplashActivity::class.java, MainActivity::class.java, GuideActivity::class.java),
                first.map { it.javaClass })
        // The splash has finished itself after handing over.
        assertTrue(first[0].isFinishing)

        val main = first[1] as MainActivity
        val title = main.findViewById<TextView>(R.id.title).text.toString()
        // The title is today's date in the default locale's medium format, so it follows the test
        // machine's locale and clock.
        assertEquals(DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date()), title)
        assertEquals(2, main.findViewById<TabLayout>(R.id.tab_main).tabCount)
        listOf(R.id.fab, R.id.fab_pen, R.id.fab_camera, R.id.fab_gallery).forEach {
            main.findViewById<FloatingActionButton>(it)
        }
        // The first launch stores the guide-shown flag, and the second launch below ends at main.
        assertTrue(Pref.load(main, "pref_key_bool_guide_shown", false) as Boolean)

        val second = AppStart.launch()
        assertEquals(listOf(SplashActivity::class.java, MainActivity::class.java), second.map { it.javaClass })
    }

    @Test
    fun pushOpenStartsTheSplashWithItsLinkOrTheBrowser() {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        // With no link, the splash starts with no data.
        OneSignal.handleNotificationOpen(null)
        app.nextStartedActivity.let {
            assertEquals(SplashActivity::class.java.name, it.component!!.className)
            assertNull(it.data)
            assertTrue(it.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0) // started from the application
        }
        // A web link goes to an ACTION_VIEW intent carrying the URL, still as a new task.
        OneSignal.handleNotificationOpen("https://news.example/post")
        app.nextStartedActivity.let {
            assertEquals(Intent.ACTION_VIEW, it.action)
            assertEquals("https://news.example/post", it.dataString)
            assertTrue(it.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        }
        // A link in the app's own scheme starts the splash with the link kept as its data.
        OneSignal.handleNotificationOpen("paletto://activity?name=writeactivity")
        app.nextStartedActivity.let {
            assertEquals(SplashActivity::class.java.name, it.component!!.className)
            assertEquals("paletto://activity?name=writeactivity", it.dataString)
        }
    }

    @Test
    fun oldDataFileIsMigratedAtTheSplashAndShowsInTheList() {
        val app = RuntimeEnvironment.getApplication()
        // Gives the files folder stats with all 1000 blocks free before the splash runs.
        ShadowStatFs.registerStats(app.filesDir, 1000, 1000, 1000) // free space
        // A version-3 data file in JSON holds one Template (id 101, textSize 20.5), one Tag "trip"
        // and one Diary row. The Diary's template and tags values of 1 match the "@k" of those two
        // rows.
        File(app.filesDir, "paletto.realm").writeText("""{"version":3,"tables":{
"Template":{"primaryKey":"id","fields":[{"name":"id","type":"INTEGER"},{"name":"textSize","type":"DOUBLE"}],"rows":[{"@k":1,"id":101,"textSize":20.5}]},
"Tag":{"primaryKey":"name","fields":[{"name":"name","type":"STRING"}],"rows":[{"@k":1,"name":"trip"}]},
"Diary":{"primaryKey":"id","fields":[{"name":"id","type":"INTEGER"},{"name":"template","type":"OBJECT","nullable":true,"target":"Template"},
{"name":"tags","type":"LIST","target":"Tag"},{"name":"content","type":"STRING","nullable":true},{"name":"createdAt","type":"DOUBLE"},
{"name":"type","type":"STRING","nullable":true},{"name":"timeZoneId","type":"STRING","nullable":true},{"name":"groupId","type":"INTEGER"},
{"name":"signature","type":"STRING"},{"name":"image","type":"BINARY","nullable":true},{"name":"thumbnail","type":"BINARY","nullable":true}],
"rows":[{"@k":1,"id":12345,"template":1,"tags":[1],"content":"old","createdAt":1.5,"type":"photo","timeZoneId":"UTC","groupId":1,
"signature":"me","image":"AQID","thumbnail":"BA=="}]}}}""")
        val opened = AppStart.launch()
        // Migration ends at 100% and removes the old file. The row's image and thumbnail land
        // under diaryImg/<groupId>/<id>/, here diaryImg/1/12345/.
        assertEquals("100%", (opened[0] as SplashActivity).migrationProgress.text.toString())
        assertFalse(File(app.filesDir, "paletto.realm").exists())
        assertArrayEquals(byteArrayOf(1, 2, 3), File(app.filesDir, "diaryImg/1/12345/12345.jpg").readBytes())
        assertArrayEquals(byteArrayOf(4), File(app.filesDir, "diaryImg/1/12345/12345_thumb.jpg").readBytes())
        val d = (opened[1] as MainActivity).adapterDiary.items!!.single()
        // createdAt 1.5 comes back as 1500, a factor of 1000, and textSize 20.5 becomes fontSize
        // 20.5. backgroundDimmed true, platform "android" and backgroundAlpha 0.44 are not in the
        // row, and the tag survives by name.
        assertEquals(listOf("old", 1500L, 20.5, true, "android", "trip", 0.44), listOf(d.content, d.createdAt, d.fontSize, d.backgroundDimmed, d.platform, d.tags[0].name, d.backgroundAlpha))
    }

    @Test
    fun guideNextWalksFourPagesAndTheLastButtonClosesIt() {
        // last() is the guide because each test starts with fresh data, so this is a first launch.
        val guide = AppStart.launch().last() as GuideActivity
        val pager = guide.findViewById<BetterViewPager>(R.id.pager)
        val next = guide.findViewById<Button>(R.id.btn_next)
        // Four dots, one per page; pages count from 0, so three taps on next reach page 3.
        assertEquals(4, guide.findViewById<android.view.ViewGroup>(R.id.dot_container).childCount)
        for (page in 1..3) {
            next.performClick()
            assertEquals(page, pager.currentItem)
        }
        // On the last page the button shows the get-started text, and its tap finishes the guide
        // instead of moving on.
        assertEquals(guide.getString(R.string.guide_get_started), next.text.toString())
        next.performClick()
        assertTrue(guide.isFinishing)
    }
}

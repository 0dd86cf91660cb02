package com.normelor.paletto

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.support.v4.content.FileProvider
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * Starts the app as a phone does: the manifest's launcher activity, then every activity it hands
 * over to, until the screens settle. Used by the start command and by the tests.
 */
object AppStart {

    /**
     * Runs the main looper until activity starts are recorded (the splash hands over from a thread) and
     * returns them in the order they were started.
     */
    fun startedActivities(timeoutMillis: Long = 20000): List<Intent> {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        val deadline = System.currentTimeMillis() + timeoutMillis
        val started = mutableListOf<Intent>()
        // The loop stops at the first poll that finds any start. An empty list means none came
        // before the deadline.
        while (started.isEmpty() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            // the recorded starts come back newest first
            generateSequence { app.nextStartedActivity }.forEach { started.add(0, it) }
            // Real sleep lets the splash's thread run before the next poll.
            if (started.isEmpty()) Thread.sleep(20)
        }
        return started
    }

    /** Runs the main looper until an activity start is recorded; the newest recorded start comes first. */
    fun nextStartedActivity(timeoutMillis: Long = 20000): Intent? {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        val deadline = System.currentTimeMillis() + timeoutMillis
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            // Only the newest start is returned, and any older ones stay recorded.
            app.nextStartedActivity?.let { return it }
            Thread.sleep(20)
        }
        return null
    }

    fun <T : Activity> start(intent: Intent): T {
        // Each test gets a new data folder, but FileProvider keeps the roots it resolved in a static cache.
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as MutableMap<*, *>).clear() }
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<T>
        // setup() brings the activity to resumed and visible, and the idle then runs what it
        // posted.
        val activity = Robolectric.buildActivity(cls, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    /** Launches the app and returns the activities it opened, in order (splash first). */
    fun launch(): List<Activity> {
        val app = RuntimeEnvironment.getApplication()
        // This fails here if the manifest declares no launcher activity.
        val launchIntent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val opened = mutableListOf<Activity>(start(launchIntent))
        var next = startedActivities()
        while (next.isNotEmpty()) {
            next.forEach { opened.add(start(it)) }
            // Later hand-overs get only 500 ms, so launch ends once the screens stop opening more.
            next = startedActivities(500)
        }
        return opened
    }

    fun savePng(activity: Activity, file: File) {
        val root = activity.window.decorView.rootView
        // A view not yet laid out has size 0, while a bitmap needs at least 1x1.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}

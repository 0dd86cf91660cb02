/*
 * Checks the passcode flows: setting and changing the passcode from settings, and the lock screen
 * that appears when the app comes back but not after a rotation. Activities are driven through
 * ActivityControllers so the lifecycle order is explicit. open pauses the screen below before
 * building the passcode screen. type enters codes, and once the passcode screen is finishing it
 * pauses that screen, resumes the one below and tears it down. The stored passcode is read and
 * written directly through Pref under one key.
 */
package com.normelor.paletto.settings

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.widget.EditText
import android.widget.TextView
import com.normelor.paletto.MainActivity
import com.normelor.paletto.PasscodeActivity
import com.normelor.paletto.R
import com.normelor.paletto.ReminderActivity
import com.normelor.paletto.SettingActivity
import com.normelor.paletto.core.MODE_PASSCODE_CHANGE
import com.normelor.paletto.core.MODE_PASSCODE_NEW
import com.normelor.paletto.core.PASSCODE_MODE
import com.normelor.paletto.util.Pref
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class PasscodeTest {
    private val app = RuntimeEnvironment.getApplication()

    /** The screen below pauses while the passcode screen is open, and resumes when it closes. */
    private fun open(below: ActivityController<out Activity>, intent: Intent): ActivityController<PasscodeActivity> {
        assertEquals(PasscodeActivity::class.java.name, intent.component?.className)
        below.pause()
        return Robolectric.buildActivity(PasscodeActivity::class.java, intent).setup()
    }

    private fun type(below: ActivityController<out Activity>, screen: ActivityController<PasscodeActivity>,
                     vararg codes: String): PasscodeActivity {
        // Each setText counts as one full entry; for example, a new passcode takes two entries of
        // 1234.
        codes.forEach { screen.get().findViewById<EditText>(R.id.passcode_input).setText(it) }
        // The teardown follows the platform's order: the finishing screen pauses, the one below
        // resumes, and then the finishing screen stops and is destroyed.
        if (screen.get().isFinishing) {
            screen.pause()
            below.resume()
            screen.stop().destroy()
        }
        // Returns the activity even after it is destroyed, so callers can still check isFinishing.
        return screen.get()
    }

    private fun prompt(a: Activity) = a.findViewById<TextView>(R.id.passcode_prompt).text.toString()

    @Test
    fun settingsOpensRemindersAndSetsThenChangesThePasscode() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        shadowOf(main.get()).clickMenuItem(R.id.action_settings)
        val intent = shadowOf(main.get()).nextStartedActivity
        // main is paused by hand, as it would be when settings covers it.
        main.pause()
        val settings = Robolectric.buildActivity(SettingActivity::class.java, intent).setup()
        settings.get().findViewById<TextView>(R.id.setting_reminder).performClick()
        assertEquals(ReminderActivity::class.java.name, shadowOf(settings.get()).nextStartedActivity.component?.className)

        val entry = settings.get().findViewById<TextView>(R.id.setting_passcode)

        entry.performClick()
        val set = shadowOf(settings.get()).nextStartedActivity
        assertEquals(MODE_PASSCODE_NEW, set.getStringExtra(PASSCODE_MODE))
        // New mode takes the code twice, and a matching pair finishes the screen and stores the
        // code.
        assertTrue(type(settings, open(settings, set), "1234", "1234").isFinishing)
        assertEquals("1234", Pref.load(app, "pref_key_str_passcode", null))
        assertEquals(app.getString(R.string.setting_passcode_change), entry.text.toString())
        // Once the passcode is set, settings must have no further activity start queued.
        assertNull(shadowOf(settings.get()).nextStartedActivity)

        entry.performClick()
        val change = shadowOf(settings.get()).nextStartedActivity
        assertEquals(MODE_PASSCODE_CHANGE, change.getStringExtra(PASSCODE_MODE))
        val wrong = open(settings, change)
        // A wrong current code in change mode keeps the screen open and shows passcode_wrong.
        assertEquals(app.getString(R.string.passcode_wrong), prompt(type(settings, wrong, "9999")))
        wrong.get().onBackPressed()
        // Back finishes the change screen, and type with no codes then only runs the teardown.
        assertTrue(type(settings, wrong).isFinishing)

        // Change mode takes the old code, then the new one twice.
        assertTrue(type(settings, open(settings, change), "1234", "5678", "5678").isFinishing)
        assertEquals("5678", Pref.load(app, "pref_key_str_passcode", null))
    }

    @Test
    fun askedWhenTheAppComesBackNotAfterRotation() {
        // The passcode is stored before MainActivity starts, so its startup asks for the code.
        Pref.save(app, "pref_key_str_passcode", "2468")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        val lock = open(main, shadowOf(main.get()).nextStartedActivity)
        assertEquals(app.getString(R.string.passcode_wrong), prompt(type(main, lock, "1111")))
        lock.get().onBackPressed()
        // On the lock screen, Back does not close it, unlike in change mode.
        assertFalse(lock.get().isFinishing)
        assertTrue(type(main, lock, "2468").isFinishing)
        // Unlocking resumes main, and main must not start a second lock screen at that point.
        assertNull(shadowOf(main.get()).nextStartedActivity)

        val rotated = Configuration(app.resources.configuration).apply { orientation = Configuration.ORIENTATION_LANDSCAPE }
        // Both the application and the activity receive the new configuration, and no lock screen
        // may follow it.
        app.onConfigurationChanged(rotated)
        main.configurationChange(rotated)
        assertNull(shadowOf(main.get()).nextStartedActivity)

        // A full stop and restart, as when the app leaves and comes back, brings the lock screen.
        main.pause().stop()
        main.restart().start().resume()
        assertEquals(PasscodeActivity::class.java.name, shadowOf(main.get()).nextStartedActivity.component?.className)
    }
}

/*
 * Exercises weekly reminders end to end: the reminders screen reached through settings, its add,
 * edit and delete dialog, the repeating alarms it schedules, the notification a fired alarm posts
 * and the launch chain that tapping it starts. It also covers the periodic induce alarm that
 * launch schedules. Alarms and notifications are read from the shadow services on each access.
 * alarmsFor narrows alarms to one receiver by the component of their saved pending intent.
 * Expected trigger times come from nextTime, which works out wall-clock times separately from the
 * code under test.
 */
package com.normelor.paletto.reminder

import android.app.*
import android.content.Context
import android.os.Looper
import android.view.*
import android.widget.TextView
import com.normelor.paletto.*
import com.normelor.paletto.core.*
import com.normelor.paletto.model.Reminder
import com.normelor.paletto.util.NumberPicker
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.time.Duration
import java.util.*
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ReminderTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * This is a getter rather than a stored value, so each use reads the shadow's current state
     * after dialogs and alarm firings.
     */
    private val alarms get() = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
    private val notifications get() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
    /**
     * Seven days in milliseconds, the repeat interval expected on every reminder alarm.
     */
    private val week = TimeUnit.DAYS.toMillis(7)

    private fun alarmsFor(receiver: Class<*>) =
            alarms.scheduledAlarms.filter { shadowOf(it.operation).savedIntent.component?.className == receiver.name }

    /** The next time after now on that weekday (Calendar.DAY_OF_WEEK) at hour:minute. */
    private fun nextTime(dayOfWeek: Int, hour: Int, minute: Int): Long {
        val now = System.currentTimeMillis()
        // Seconds and milliseconds are zeroed so the result equals an alarm set to the whole
        // minute.
        val c = Calendar.getInstance().apply { set(Calendar.HOUR_OF_DAY, hour); set(Calendar.MINUTE, minute); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0) }
        // Steps one day at a time until the weekday matches and the time is strictly in the
        // future; asked for Monday 21:30 on a Monday at 22:00, today's candidate has passed, so
        // the loop moves seven days on to the next Monday.
        while (c.get(Calendar.DAY_OF_WEEK) != dayOfWeek || c.timeInMillis <= now) c.add(Calendar.DAY_OF_MONTH, 1)
        return c.timeInMillis
    }

    private fun openReminders(): ReminderActivity {
        // The first MainActivity among the activities returned by AppStart.launch is used.
        val main = AppStart.launch().first { it is MainActivity }
        shadowOf(main).clickMenuItem(R.id.action_settings)
        val settings = AppStart.start<SettingActivity>(shadowOf(main).nextStartedActivity)
        settings.findViewById<View>(R.id.setting_reminder).performClick()
        return AppStart.start(shadowOf(settings).nextStartedActivity)
    }

    /** Turns the dialog's pickers as a finger would (listeners fire), toggles weekdays (0 = Sunday), presses OK. */
    private fun fillDialog(hour24: Int?, minute: Int?, toggle: List<Int>) {
        val dialog = ShadowDialog.getLatestDialog()
        // setValueInternal with true is the framework picker's non-public setter that also
        // notifies the value-change listener, which the public setValue does not, so it is reached
        // by reflection.
        fun turn(id: Int, value: Int) = ReflectionHelpers.callInstanceMethod<Any>(android.widget.NumberPicker::class.java,
                dialog.findViewById<NumberPicker>(id), "setValueInternal", ClassParameter.from(Int::class.java, value), ClassParameter.from(Boolean::class.java, true))
        // The AM/PM picker gets hour24 / 12 and the hour picker shows 12 in place of 0; for
        // example, 21 gives 1 and 9, and 0 gives 0 and 12.
        if (hour24 != null) { turn(R.id.picker, hour24 / 12); turn(R.id.hour, if (hour24 % 12 == 0) 12 else hour24 % 12) }
        if (minute != null) turn(R.id.minute, minute)
        // The weekday toggles sit in the first child row of weeks_container, indexed from 0 for
        // Sunday.
        val row = dialog.findViewById<ViewGroup>(R.id.weeks_container).getChildAt(0) as ViewGroup
        toggle.forEach { row.getChildAt(it).performClick() }
        dialog.findViewById<View>(R.id.positiveButton).performClick()
        // Drains the main looper so the OK handling and any list updates finish before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun row(activity: ReminderActivity, i: Int): View {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) // lets the list lay out
        // findViewHolderForAdapterPosition only finds a holder once the list has laid out, which
        // the idle above allows.
        return activity.list.findViewHolderForAdapterPosition(i).itemView
    }

    @Before
    fun setUp() {
        // The US locale fixes the expected texts such as "PM 09:30" and "Mon Wed".
        Locale.setDefault(Locale.US)
    }

    @Test
    fun addEditAndDeleteSetAndCancelWeeklyAlarms() {
        val reminders = openReminders()
        assertEquals(View.VISIBLE, reminders.emptyReminder.visibility)
        shadowOf(reminders).clickMenuItem(R.id.add_reminder)
        fillDialog(21, 30, emptyList()) // no weekday: refused, the dialog stays
        assertEquals(reminders.getString(R.string.empty_reminder_days), ShadowToast.getTextOfLatestToast())
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        assertEquals(0, alarmsFor(ReminderReceiver::class.java).size)
        // Hour and minute are left untouched, so the 21:30 turned in the refused attempt still
        // stands; each weekday index is the Calendar constant minus one, because Calendar.SUNDAY
        // is 1.
        fillDialog(null, null, listOf(Calendar.MONDAY - 1, Calendar.WEDNESDAY - 1))
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertEquals(View.GONE, reminders.emptyReminder.visibility)
        assertEquals("PM 09:30", row(reminders, 0).findViewById<TextView>(R.id.text_reminder_time).text.toString())
        assertEquals("Mon Wed", row(reminders, 0).findViewById<TextView>(R.id.text_reminder_days).text.toString())
        val set = alarmsFor(ReminderReceiver::class.java)
        // There is one alarm per selected weekday, each at that day's next 21:30, and sorting
        // removes any dependence on scheduling order.
        assertEquals(listOf(nextTime(Calendar.MONDAY, 21, 30), nextTime(Calendar.WEDNESDAY, 21, 30)), set.map { it.triggerAtTime }.sorted())
        assertTrue(set.all { it.interval == week && it.type == AlarmManager.RTC_WAKEUP })

        row(reminders, 0).performClick()
        // Monday and Wednesday were on, so toggling all three leaves only Friday; their old alarms
        // must be cancelled, not merely joined by a new one.
        fillDialog(null, null, listOf(Calendar.MONDAY - 1, Calendar.WEDNESDAY - 1, Calendar.FRIDAY - 1))
        assertEquals("Fri", row(reminders, 0).findViewById<TextView>(R.id.text_reminder_days).text.toString())
        assertEquals(listOf(nextTime(Calendar.FRIDAY, 21, 30)), alarmsFor(ReminderReceiver::class.java).map { it.triggerAtTime })

        // Edit mode reveals each row's delete button, and deleting the last reminder must also
        // leave edit mode, as asserted below.
        shadowOf(reminders).clickMenuItem(R.id.modify_reminder)
        row(reminders, 0).findViewById<View>(R.id.btn_reminder_delete).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, alarmsFor(ReminderReceiver::class.java).size)
        assertEquals(View.VISIBLE, reminders.emptyReminder.visibility)
        assertFalse(reminders.adapter.isEditMode)
    }

    @Test
    fun reminderAlarmPostsNotificationWhoseTapReachesTheWriteScreen() {
        val reminders = openReminders()
        shadowOf(reminders).clickMenuItem(R.id.add_reminder)
        fillDialog(7, 15, listOf(Calendar.TUESDAY - 1))
        // single() requires exactly one alarm for the one Tuesday chosen.
        alarms.fireAlarm(alarmsFor(ReminderReceiver::class.java).single())
        shadowOf(Looper.getMainLooper()).idle()
        val notification = notifications.allNotifications.single()
        assertEquals(app.getString(R.string.reminder_alarm_title), notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(app.getString(R.string.reminder_alarm_message), notification.extras.getString(Notification.EXTRA_TEXT))

        // Sending the content intent starts the splash screen with a deep-link data URI rather
        // than the write screen itself.
        notification.contentIntent.send()
        val splash = shadowOf(app).nextStartedActivity
        assertEquals(SplashActivity::class.java.name, splash.component!!.className)
        assertEquals("paletto://activity?name=writeactivity", splash.dataString)
        AppStart.start<SplashActivity>(splash)
        val opened = mutableListOf<String?>()
        var next = AppStart.startedActivities()
        // Only MainActivity intents are started in turn, and the loop ends on the first round that
        // yields no started intents, so WriteActivity must appear among the intents started along
        // that chain.
        while (next.isNotEmpty()) {
            next.forEach {
                opened.add(it.component?.className)
                if (it.component?.className == MainActivity::class.java.name) AppStart.start<MainActivity>(it)
            }
            next = AppStart.startedActivities(1000)
        }
        // The list of opened class names doubles as the failure message, showing the chain that
        // was seen.
        assertTrue(opened.toString(), WriteActivity::class.java.name in opened)
    }

    @Test
    fun splashSchedulesOneInduceAlarmEveryThreeDaysAndItPostsEveryLineOfTheMessages() {
        AppStart.launch()
        val before = System.currentTimeMillis()
        AppStart.launch()
        // single() after two launches checks that a relaunch leaves one induce alarm rather than
        // adding a second.
        val induce = alarmsFor(InduceReceiver::class.java).single()
        assertEquals(TimeUnit.DAYS.toMillis(3), induce.interval)
        // Trigger time minus the interval falls within the second launch, so the alarm fires three
        // days after that launch, not after the first.
        assertTrue(induce.triggerAtTime - induce.interval in before..System.currentTimeMillis())

        Locale.setDefault(Locale.KOREAN) // no induce_ko: the English lines are used
        val lines = app.assets.open("message/induce_en").reader().readLines()
        // each alarm posts one line, picked at random; in 200 alarms every line shows
        val posted = (1..200).map {
            alarms.fireAlarm(alarmsFor(InduceReceiver::class.java).single())
            shadowOf(Looper.getMainLooper()).idle()
            // single() also requires each new post to replace the previous notification rather
            // than pile up beside it.
            notifications.allNotifications.single().extras.getString(Notification.EXTRA_TEXT)
        }
        assertEquals(lines.toSet(), posted.toSet())
    }

    @Test
    fun selectedDaysText() {
        // Builds the seven-entry day array, index 0 for Sunday, with 1 for each listed day.
        fun text(vararg days: Int) = getSelectedDaysText(app, ByteArray(7) { if (it in days) 1 else 0 })
        assertEquals(app.getString(R.string.every_day), text(0, 1, 2, 3, 4, 5, 6))
        assertEquals(app.getString(R.string.weekday), text(1, 2, 3, 4, 5))
        assertEquals(app.getString(R.string.weekend), text(0, 6))
        // A set that matches no named group falls back to short day names in Sunday-first order.
        assertEquals("Sun Mon Sat", text(0, 1, 6))
        // No selected day gives an empty string.
        assertEquals("", text())
    }

    @Test
    fun alarmGoesToNextWeekOnlyWhenTodaysTimeHasPassed() {
        val today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK)
        for ((hour, minute) in listOf(0 to 0, 23 to 59)) {
            // Both reminders fall on today's weekday and differ in createdAt (0 and 230000), and
            // the test expects both of their alarms to remain.
            val reminder = Reminder().apply { hour24 = hour; this.minute = minute; createdAt = 10000L * hour; days = ByteArray(7) { if (it == today - 1) 1 else 0 } }
            scheduleReminderAlarm(app, reminder)
        }
        val times = alarmsFor(ReminderReceiver::class.java).map { it.triggerAtTime }.sorted()
        // Today's 0:00 has passed, so its alarm lands seven days on, while 23:59 is normally still
        // ahead today; that is why 23:59 sorts first.
        assertEquals(listOf(nextTime(today, 23, 59), nextTime(today, 0, 0)), times)
    }
}

/*
 * Shows the stored reminders in a newest-first list backed by a live Realm query and lets the user
 * add, edit and delete them through a dialog. initList binds the query results to the adapter,
 * registers a change listener that redraws the list, and routes item clicks to showReminderDialog
 * and delete clicks to a transaction that cancels the alarm and removes the row.
 * showReminderDialog builds AM/PM, hour and minute pickers plus a row of seven weekday toggles. On
 * OK it reads the time back from the dialog's title text and the toggles, saves the reminder
 * through Realm, and schedules its alarm. The adapter's edit mode is switched from the menu and
 * cleared by back or by deleting the last item.
 */
package com.normelor.paletto

import android.content.DialogInterface
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.normelor.paletto.adapter.ReminderAdapter
import com.normelor.paletto.core.getSelectedDaysText
import com.normelor.paletto.core.realm
import com.normelor.paletto.core.scheduleReminderAlarm
import com.normelor.paletto.core.unScheduleReminderAlarm
import com.normelor.paletto.model.Reminder
import com.normelor.paletto.util.DiaryDialog
import com.normelor.paletto.util.NumberPicker
import com.normelor.paletto.util.SimpleDividerItemDecoration
import com.normelor.paletto.util.Toasts

import io.realm.Realm
import io.realm.Sort

import java.text.SimpleDateFormat
import java.util.Calendar

import org.jetbrains.anko.dip
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.textView
import org.jetbrains.anko.wrapContent

class ReminderActivity : AppCompatActivity() {
    val toolbar by lazy { findViewById(R.id.toolbar) as Toolbar }
    val list by lazy { findViewById(R.id.list) as RecyclerView }
    val adapter by lazy { ReminderAdapter(this) }
    val emptyReminder by lazy { findViewById<TextView>(R.id.emptyState) }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reminder)

        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = getString(R.string.reminder_title)

        initList()
    }

    fun initList() {
        list.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        list.itemAnimator = DefaultItemAnimator()
        list.addItemDecoration(SimpleDividerItemDecoration(this))

        // Live results sorted by createdAt descending, so the newest reminder comes first; the
        // same results object is what the change listener and the delete handler work on.
        adapter.items = realm().where(Reminder::class.java).findAllSorted("createdAt", Sort.DESCENDING)
        FL.reminderCount(adapter.items?.size?.toString() ?: "0")
        // Counts as empty both when the query yields no results object and when it has zero rows.
        viewAsEmptyReminder(adapter.items == null || adapter.items?.size == 0)
        adapter.items
                ?.addChangeListener { collection, changeSet ->
                    Log.e("CHANGE", "addChangeListener")
                    // The whole list is redrawn on any change; the change set is not used.
                    adapter.notifyDataSetChanged()
                }
        adapter.setItemClickListener(View.OnClickListener { view ->
            showReminderDialog(view.tag as Reminder)
        })
        adapter.setDeleteClickListener(View.OnClickListener { view ->
            realm().executeTransaction({
                val reminder = view.tag as Reminder
                // The alarm is cancelled while the object is still valid, because a Realm object
                // can no longer be read once it has been deleted.
                unScheduleReminderAlarm(this, reminder)
                // deleteFromRealm takes a position, so the clicked reminder is first looked up in
                // the live results.
                adapter.items?.indexOf(reminder)?.let {
                    adapter.items?.deleteFromRealm(it)
                }
                adapter.notifyDataSetChanged()
            })
            // Leaves edit mode once nothing is left to edit.
            if (adapter.itemCount == 0) adapter.isEditMode = false
            viewAsEmptyReminder(adapter.items?.size == 0)
        })
        list.adapter = adapter
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removes the listener so the live results stop calling into this activity after it is
        // destroyed.
        adapter.items?.removeAllChangeListeners()
    }

    fun viewAsEmptyReminder(isEmpty: Boolean) {
        emptyReminder.visibility = if (isEmpty) View.VISIBLE else View.GONE
        list.visibility = if (!isEmpty) View.VISIBLE else View.GONE
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_reminder, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            android.R.id.home -> onBackPressed()
            R.id.add_reminder -> showReminderDialog(Reminder())
            R.id.modify_reminder -> {
                // The toggle is allowed when edit mode is already on, so the user can turn it off,
                // or when there are items. With an empty list and edit mode off, a toast is shown
                // instead.
                if (adapter.isEditMode || adapter.itemCount != 0) {
                    adapter.isEditMode = !adapter.isEditMode
                } else {
                    Toasts.makeText(this, R.string.empty_reminder, Toast.LENGTH_SHORT).show()
                }
            }
        }
        return true
    }

    override fun onBackPressed() {
        // Back first leaves edit mode and only closes the screen when edit mode is already off.
        if (adapter.isEditMode) adapter.isEditMode = false else super.onBackPressed()
    }

    /**
     * Used both for a fresh unmanaged Reminder() from the menu and for an existing stored reminder
     * from an item click.
     */
    fun showReminderDialog(reminder: Reminder) {
        val myCalendar = Calendar.getInstance()
        val sdf = SimpleDateFormat("a hh:mm")
        val sdfAM = SimpleDateFormat("a")
        val shortWeekdayFormat = SimpleDateFormat("EEE")

        val builder = DiaryDialog.Builder(this)
        // Keeps the dialog open after a button press; the OK handler dismisses it only when the
        // input is valid.
        builder.setDismissOnButtonClicked(false)

        val container = LayoutInflater.from(this).inflate(R.layout.view_reminder_dialog, null, false)
        val title = container.findViewById(R.id.title) as TextView
        val titleWeek = container.findViewById(R.id.title_week) as TextView
        val picker = container.findViewById(R.id.picker) as NumberPicker
        picker.minValue = 0
        picker.maxValue = 1
        // Picker value 0 means AM and 1 means PM; for example hour24 15 gives 1, while 24 is
        // treated as AM.
        picker.value = if (reminder.hour24 >= 12 && reminder.hour24 != 24) 1 else 0
        // The labels come from formatting hours 1 and 13 with the "a" pattern, so they are the
        // locale's own AM/PM markers.
        picker.displayedValues = Array(2) { if (it == 0) {
            myCalendar.set(Calendar.HOUR_OF_DAY, 1)
            sdfAM.format(myCalendar.timeInMillis)
        } else {
            myCalendar.set(Calendar.HOUR_OF_DAY, 13)
            sdfAM.format(myCalendar.timeInMillis)
        }}

        val hour = container.findViewById(R.id.hour) as NumberPicker
        hour.minValue = 1
        hour.maxValue = 12
        // Maps the stored hour onto the 1 to 12 range; 0 and 12 both show 12, and 15 shows 3.
        hour.value = if (reminder.hour24 % 12 == 0) 12 else reminder.hour24 % 12

        val minute = container.findViewById(R.id.minute) as NumberPicker
        minute.minValue = 0
        minute.maxValue = 59
        minute.value = reminder.minute

        // Rebuilds the hour of day from both pickers: PM with 3 gives 15, AM with 12 gives 0, and
        // PM with 12 gives 12. The title then holds the "a hh:mm" text that the OK handler parses
        // back, so it is what actually gets saved.
        val listener = NumberPicker.OnValueChangeListener { _, _, _ ->
            // Converts the AM/PM and 12-hour picker values to HOUR_OF_DAY
            val hourOfDay = if (picker.value == 0) {
                if (hour.value == 12) 0 else hour.value
            } else {
                if (hour.value == 12) 12 else hour.value + 12
            }
            myCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay)
            myCalendar.set(Calendar.MINUTE, minute.value)
            title.text = sdf.format(myCalendar.timeInMillis)
        }
        picker.setOnValueChangedListener(listener)
        hour.setOnValueChangedListener(listener)
        minute.setOnValueChangedListener(listener)
        // Fills the title from the initial picker values before the user touches anything.
        listener.onValueChange(picker, 0, 0)

        val weeksContainer = container.findViewById(R.id.weeks_container) as ViewGroup

        // Flips the tapped cell, then rebuilds the seven selected flags from the row's cells in
        // order and refreshes the summary.
        fun handleWeekClicked(view: View?) {
            if (view == null) return
            view.isSelected = !view.isSelected
            val days = byteArrayOf(0, 0, 0, 0, 0, 0, 0)
            val weekRow = weeksContainer.getChildAt(0) as ViewGroup
            weekRow.let { row ->
                (0..(row.childCount - 1)).forEach { day ->
                    days[day] = if (row.getChildAt(day).isSelected) 1 else 0
                }
            }
            titleWeek.text = getSelectedDaysText(this, days)
        }

        // Cell for index 0 to 6. Its selection starts from reminder.days, and its label comes from
        // DAY_OF_WEEK day + 1, so index 0 is Calendar.SUNDAY.
        fun ViewGroup.weekText(day: Int) = textView {
            setPadding(0, context.dip(4), 0, context.dip(4))
            gravity = Gravity.CENTER
            setBackgroundResource(R.drawable.selectable_background_white)
            setTextColor(ContextCompat.getColorStateList(this@ReminderActivity, R.color.on_background))
            isSelected = reminder.days[day] == 1.toByte()
            setOnClickListener { handleWeekClicked(this@textView) }
            text = run {
                myCalendar.set(Calendar.DAY_OF_WEEK, day + 1)
                shortWeekdayFormat.format(myCalendar.timeInMillis)
            }
            // Zero width with weight 1 makes the seven cells share the row width equally.
            layoutParams = LinearLayout.LayoutParams(0, wrapContent, 1f)
        }

        titleWeek.text = getSelectedDaysText(this, reminder.days)
        // This row is added as the first child of weeksContainer; both the click handler and the
        // OK handler read it back with getChildAt(0).
        weeksContainer.linearLayout {
            orientation = LinearLayout.HORIZONTAL
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            setPadding(0, 0, 0, context.dip(10))

            weekText(0)
            weekText(1)
            weekText(2)
            weekText(3)
            weekText(4)
            weekText(5)
            weekText(6)
        }

        builder.setView(container)
        builder.setPositiveButton(android.R.string.ok, { dialog: DialogInterface, _: Int ->
            val weekRow = weeksContainer.getChildAt(0) as ViewGroup
            val anyDaySelected = weekRow.let { row ->
                (0..(row.childCount - 1)).map { row.getChildAt(it) }.map { it.isSelected }.any { it }
            }
            // With no day selected, a toast is shown and the dialog stays open.
            if (!anyDaySelected) {
                Toasts.makeText(this, R.string.empty_reminder_days, Toast.LENGTH_SHORT).show()
            } else {
                val realm = realm()
                // A managed object can only be changed inside a transaction. So for an existing
                // reminder, its old alarm is cancelled and a transaction is opened before any
                // setter runs. A new reminder is edited as a plain object and copied in
                // afterwards.
                if (reminder.isManaged) {
                    unScheduleReminderAlarm(this, reminder)
                    realm.beginTransaction()
                }

                // The time is parsed back from the title text, so only hour, minute and AM/PM
                // survive into the calendar.
                myCalendar.time = sdf.parse(title.text.toString())
                reminder.hour24 = myCalendar.get(Calendar.HOUR_OF_DAY)
                reminder.minute = myCalendar.get(Calendar.MINUTE)
                // A createdAt of 0 marks a new reminder. Edits keep their first timestamp, so
                // their place in the sorted list does not change.
                if (reminder.createdAt == 0L) {
                    reminder.createdAt = System.currentTimeMillis()
                }
                val days = byteArrayOf(0, 0, 0, 0, 0, 0, 0)
                weekRow.let {
                    (0..(it.childCount - 1)).forEach {
                        days[it] = if (weekRow.getChildAt(it).isSelected) 1 else 0
                    }
                }
                reminder.days = days
                FL.reminderCreated(days, reminder.hour24.toString(), reminder.minute.toString())

                if(reminder.isManaged){
                    Log.e("TEST", "isManaged")
                    realm.commitTransaction()
                }else{
                    Log.e("TEST", "ELSE")

                    realm().executeTransaction (object : Realm.Transaction{
                        override fun execute(realm: Realm) {
                            // copyToRealm stores a managed copy; the reminder variable stays
                            // unmanaged and is what gets scheduled below.
                            realm.copyToRealm(reminder)
                            Log.e("TEST", "TRANSAC")
                        }
                    })
                    // When the results still report no rows, initList is run again to rebind the
                    // list.
                    if(adapter.items != null && adapter.items?.size ==0){
                        initList()
                    }
                    viewAsEmptyReminder(false)
                }
                // Runs for both new and edited reminders, matching the cancel done before an edit.
                scheduleReminderAlarm(this, reminder)
                dialog.dismiss()
            }
        })
        // Cancel only closes the dialog; nothing is written and no alarm changes.
        builder.setNegativeButton(android.R.string.cancel, { dialog: DialogInterface, _: Int ->
            dialog.dismiss()
        })
        builder.show()
    }
}

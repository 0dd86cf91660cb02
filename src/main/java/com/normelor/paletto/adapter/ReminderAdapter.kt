/*
 * Lists reminders from a Realm result: each row shows the reminder's hour and minute as a time,
 * its selected weekdays as text, and a delete button whose visibility follows isEditMode. Both
 * click listeners are handed straight to the row's views at bind time, after the Reminder is set
 * as their tag, so callers read the reminder back from the clicked view.
 */
package com.normelor.paletto.adapter

import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.normelor.paletto.R
import com.normelor.paletto.core.getSelectedDaysText
import com.normelor.paletto.model.Reminder
import io.realm.RealmResults
import java.text.SimpleDateFormat
import java.util.Calendar

/**
 * One row per reminder: its time and its weekdays. In edit mode each row shows a delete button.
 * Both listeners get the clicked view with the row's Reminder as its tag.
 */
class ReminderAdapter(private val activity: Activity) : RecyclerView.Adapter<ReminderAdapter.ReminderHolder>() {

    var items: RealmResults<Reminder>? = null

    var isEditMode = false
        set(value) {
            field = value
            // Toggling redraws every row so the delete buttons appear or go away.
            notifyDataSetChanged()
        }

    private var itemClickListener: View.OnClickListener? = null
    private var deleteClickListener: View.OnClickListener? = null
    // the same "a hh:mm" form the reminder dialog shows
    private val timeFormat = SimpleDateFormat("a hh:mm")

    fun setItemClickListener(listener: View.OnClickListener) {
        itemClickListener = listener
    }

    fun setDeleteClickListener(listener: View.OnClickListener) {
        deleteClickListener = listener
    }

    override fun getItemCount() = items?.size ?: 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            ReminderHolder(LayoutInflater.from(activity).inflate(R.layout.item_reminder, parent, false))

    override fun onBindViewHolder(holder: ReminderHolder, position: Int) {
        val reminder = items?.get(position) ?: return
        // Starts from the current moment and replaces only hour and minute; the format prints
        // nothing else, so the day does not matter. For hour24 15 and minute 5 an English locale
        // prints PM 03:05.
        val calendar = Calendar.getInstance()
        calendar.set(Calendar.HOUR_OF_DAY, reminder.hour24)
        calendar.set(Calendar.MINUTE, reminder.minute)
        holder.time.text = timeFormat.format(calendar.timeInMillis)
        holder.days.text = getSelectedDaysText(activity, reminder.days)

        holder.itemView.tag = reminder
        // The listener held at bind time is used; one set later reaches a row only when that row
        // is bound again.
        holder.itemView.setOnClickListener(itemClickListener)
        holder.delete.tag = reminder
        holder.delete.setOnClickListener(deleteClickListener)
        holder.delete.visibility = if (isEditMode) View.VISIBLE else View.GONE
    }

    class ReminderHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val time = itemView.findViewById<TextView>(R.id.text_reminder_time)
        val days = itemView.findViewById<TextView>(R.id.text_reminder_days)
        val delete = itemView.findViewById<View>(R.id.btn_reminder_delete)
    }
}

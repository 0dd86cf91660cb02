/*
 * Turns a reminder broadcast into a notification that opens SplashActivity with a paletto URI
 * aimed at the write screen when tapped. onReceive reads the "id" extra and passes it to notify,
 * where it serves as both the PendingIntent request code and the notification id handed to
 * Notifier.
 */
package com.normelor.paletto

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.support.v4.content.WakefulBroadcastReceiver
import com.normelor.paletto.core.Notifier

class ReminderReceiver : WakefulBroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        if (context == null) {
            return
        }

        // A missing intent and a missing extra both give an id of 0.
        val id = intent?.getIntExtra("id", 0) ?: 0
        val title = context.getString(R.string.reminder_alarm_title)
        val message = context.getString(R.string.reminder_alarm_message)
        notify(context, id, title, message)
    }


    fun notify(context: Context?, id: Int, title: String, message: String) {
        if (context == null) {
            return
        }

        val intent = Intent(context, SplashActivity::class.java).apply {
            // This URI has the scheme, host and name query that SchemeHandler checks for.
            data = Uri.parse("paletto://activity?name=writeactivity")
        }

        // Using id as the request code keeps the PendingIntents for different ids separate, and
        // FLAG_UPDATE_CURRENT refreshes an existing one with the same id.
        val pendingIntent = PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT)

        Notifier.notify(context, id, title, message, pendingIntent)
    }

}

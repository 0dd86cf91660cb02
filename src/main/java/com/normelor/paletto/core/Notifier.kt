/*
 * Builds and posts one notification with expanded text, a white light and vibration; it is
 * dismissed when tapped.
 */
package com.normelor.paletto.core

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.graphics.Color
import android.support.v4.app.NotificationCompat

import com.normelor.paletto.R

object Notifier {

    /**
     * Posting again with the same id replaces the earlier notification. The light blinks 2000ms on
     * and 5000ms off, and the vibration pattern is 300ms on, 300ms off, 300ms on.
     */
    fun notify(
            context: Context, id: Int, title: String, message: String, contentIntent: PendingIntent) {
        val notification = NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.notification_small_icon)
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .setContentTitle(title)
                .setContentText(message)
                .setStyle(NotificationCompat.BigTextStyle().bigText(message))
                .setLights(Color.WHITE, 2000, 5000)
                .setVibrate(longArrayOf(0, 300, 300, 300))
                .build()

        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.notify(id, notification)
    }
}

/*
 * Posts a notification when the broadcast arrives, showing one random line from a message file
 * chosen by the device language. onReceive opens message/induce_<language> and falls back to the
 * English file if opening throws. It reads every line as UTF-8, picks one at random and hands it
 * with the app name to notify. notify wraps a launch of SplashActivity in a PendingIntent keyed by
 * the intent's "id" extra and passes it to Notifier.
 */
package com.normelor.paletto

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.normelor.paletto.core.Notifier

import java.io.InputStream
import java.io.InputStreamReader
import java.util.Locale

class InduceReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        if (context == null) return

        // A missing intent or extra gives id 0.
        val id = intent?.getIntExtra("id", 0) ?: 0

        var lines: List<String>? = null
        val stream: InputStream? =
                try {
                    context.assets.open("message/induce_${Locale.getDefault().language}")
                } catch (e: Exception) {
                    context.assets.open("message/induce_en")
                }

        stream?.use {
            lines = InputStreamReader(it, Charsets.UTF_8).readLines()
        }

        if (lines == null) return
        val lineCount = lines?.size ?: 0

        // Math.random() is in [0, 1), so the truncated index falls in 0..lineCount-1. For example,
        // 5 lines and 0.73 give index 3.
        val idx = (Math.random() * lineCount).toInt()
        // An empty file has no line, so no notification is posted.
        if (lineCount == 0) return

        val title = context.getString(R.string.app_name)
        val body = lines?.get(idx) ?: ""

        notify(context, id, title, body)
    }

    fun notify(context: Context?, id: Int, title: String, message: String) {
        // An empty message produces no notification.
        if (context == null || message.isEmpty()) return

        // The id is the request code, so a repeated id reuses one PendingIntent, which
        // FLAG_UPDATE_CURRENT refreshes.
        val pendingIntent =
                PendingIntent.getActivity(
                        context,
                        id,
                        Intent(context, SplashActivity::class.java),
                        PendingIntent.FLAG_UPDATE_CURRENT
                )

        Notifier.notify(context, id, title, message, pendingIntent)
    }
}

/*
 * Stand-in for Anko's intent helpers (org.jetbrains.anko, not served).
 * Written from the app's calls: intentFor<T>(pairs), startActivity<T>(pairs) on an Activity, and
 * browse(url, newTask) on the application context.
 */
package org.jetbrains.anko

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import java.io.Serializable

/** An explicit intent for T carrying each pair as an extra (see putExtras for the value types). */
inline fun <reified T : Any> Context.intentFor(vararg params: Pair<String, Any?>): Intent =
        Intent(this, T::class.java).putExtras(params)

/** Starts the activity T with each pair as an extra. */
inline fun <reified T : Activity> Context.startActivity(vararg params: Pair<String, Any?>) =
        startActivity(intentFor<T>(*params))

/**
 * Opens url with ACTION_VIEW, in a new task when newTask is set (Android requires one from a context
 * that is not an activity); false when no app can open it.
 */
fun Context.browse(url: String, newTask: Boolean = false): Boolean {
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
    if (newTask) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    return try {
        startActivity(intent)
        true
    } catch (e: ActivityNotFoundException) {
        false
    }
}

/**
 * Puts each pair as an extra of the value's own type: null, String, CharSequence, Int, Long, Boolean,
 * Float, Double, Short, Byte, Char, Bundle, Parcelable or Serializable; any other value throws.
 */
@PublishedApi
internal fun Intent.putExtras(params: Array<out Pair<String, Any?>>): Intent {
    for ((key, value) in params) {
        // Arrays fall into the Serializable branch here; Anko puts them through the typed array
        // overloads.
        when (value) {
            null -> putExtra(key, null as Serializable?)
            is String -> putExtra(key, value)
            is CharSequence -> putExtra(key, value)
            is Int -> putExtra(key, value)
            is Long -> putExtra(key, value)
            is Boolean -> putExtra(key, value)
            is Float -> putExtra(key, value)
            is Double -> putExtra(key, value)
            is Short -> putExtra(key, value)
            is Byte -> putExtra(key, value)
            is Char -> putExtra(key, value)
            is Bundle -> putExtra(key, value)
            is Parcelable -> putExtra(key, value)
            is Serializable -> putExtra(key, value)
            else -> throw IllegalArgumentException("extra $key has a type an Intent cannot carry: ${value.javaClass.name}")
        }
    }
    return this
}

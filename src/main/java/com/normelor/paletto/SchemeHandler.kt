/*
 * Routes paletto URIs to MainActivity. Only the host "activity" with a name query that matches
 * WriteActivity's class name, ignoring case, starts the write screen, and every other URI is
 * dropped without any effect.
 */
package com.normelor.paletto

import android.net.Uri

object SchemeHandler {

    private const val HOST_ACTIVITY = "activity"
    private const val QUERY_NAME = "name"
    private const val SCHEME = "paletto"


    fun handleUri(main: MainActivity, uri: Uri) {
        if (SCHEME != uri.scheme) {
            return
        }

        val host = uri.host ?: return

        if (host == HOST_ACTIVITY) {
            hostActivity(main, uri)
        }
    }


    private fun hostActivity(activity: MainActivity, uri: Uri) {
        // Both sides are lowercased so that "WriteActivity" and "writeactivity" match, and a
        // missing name query returns without doing anything.
        val name = uri.getQueryParameter(QUERY_NAME)?.toLowerCase() ?: return

        if (name == WriteActivity::class.java.simpleName.toLowerCase()) {
            activity.startWriteActivity()
        }
    }

}

/*
 * Declares a started-only service; onBind throws, so clients cannot bind to it.
 */
package com.normelor.paletto

import android.app.Service
import android.content.Intent
import android.os.IBinder

class GoogleDriveBackupService : Service() {
    override fun onBind(intent: Intent?): IBinder? {
        throw UnsupportedOperationException()
    }
}

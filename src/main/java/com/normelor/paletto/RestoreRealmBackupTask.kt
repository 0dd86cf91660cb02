package com.normelor.paletto

import android.widget.Toast
import com.normelor.paletto.core.RealmRestoreRequest
import com.normelor.paletto.core.restoreRealmFile
import com.normelor.paletto.util.Toasts

/**
 * Runs on a worker thread: restores the backup at path, then on the UI thread closes the progress
 * dialog and loads the list and tags again so the restored data shows.
 */
fun restoreRealmBackupTask(main: MainActivity, path: String, request: RealmRestoreRequest) {
    // Any exception counts as a failed restore. The list and tags are reloaded either way.
    val restored = try {
        restoreRealmFile(main, path, request)
        true
    } catch (ex: Exception) {
        false
    }

    // The dialog and the views are touched only on the UI thread.
    main.runOnUiThread {
        main.progressDialog.dismiss()
        main.list?.let { main.loadDiaries(it, 0) }
        main.loadTags()
        Toasts.makeText(main, if (restored) R.string.restore_done else R.string.restore_fail,
                Toast.LENGTH_SHORT).show()
    }
}

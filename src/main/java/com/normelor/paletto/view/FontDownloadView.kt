/*
 * Shows a progress ring while a font file downloads from Firebase Storage into the fonts
 * directory, then hides itself. Assigning fontRef calls startDownload, which either starts a
 * getFile download or follows one already active for that reference. Set downloadSuccessCallback
 * before fontRef, because the setter starts work immediately.
 */
package com.normelor.paletto.view

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import com.normelor.paletto.R
import com.normelor.paletto.core.checkPalettoFontExist
import com.normelor.paletto.core.palettoFontsDir
import com.github.lzyzsd.circleprogress.DonutProgress
import com.google.firebase.storage.StorageReference
import java.io.File

class FontDownloadView(
    context: Context,
    val filename: String
) : FrameLayout(context) {

    val progress: DonutProgress by lazy { findViewById<DonutProgress>(R.id.progress) }

    /**
     * Assigning null only stores it; a non-null value starts or resumes the download each time it
     * is set.
     */
    var fontRef: StorageReference? = null
        set(value) {
            field = value
            value?.let { startDownload(it) }
        }

    /**
     * Not invoked when checkPalettoFontExist already reports the file, since startDownload returns
     * early.
     */
    var downloadSuccessCallback: (() -> Unit)? = null

    init {
        LayoutInflater.from(context)
            .inflate(R.layout.view_font_download, this, true)
        progress.max = 100
    }

    fun startDownload(
        ref: StorageReference
    ) {

        if (checkPalettoFontExist(context, filename)) {
            visibility = GONE
            return
        }

        val fontsDir = palettoFontsDir(context)
        // Creates the directory so getFile has somewhere to write; does nothing if it already
        // exists.
        fontsDir.mkdirs()

        val fontDestinationFile = File(fontsDir, filename)
        val tasks = ref.activeDownloadTasks

        if (tasks.isEmpty()) {
            ref.getFile(fontDestinationFile)
                    .addOnProgressListener { snapshot ->
                        if (snapshot.totalByteCount != 0L)
                            // The guard skips unknown totals; for example, 512 of 2048 bytes gives
                            // 0.25 * 100 = 25.
                            progress.progress =
                                    ((snapshot.bytesTransferred.toFloat() / snapshot.totalByteCount) * 100).toInt()
                    }
                    .addOnSuccessListener {
                        visibility = View.GONE
                        downloadSuccessCallback?.invoke()
                    }
        } else {
            // A download for this reference is already running; follow it instead of starting another
            val downloadTask = tasks[0]
            // Only the first active task is followed.
            downloadTask.addOnProgressListener { snapshot ->
                if (snapshot.totalByteCount != 0L)
                    progress.progress =
                            ((snapshot.bytesTransferred.toFloat() / snapshot.totalByteCount) * 100).toInt()
            }
                    .addOnSuccessListener {
                        visibility = View.GONE
                        downloadSuccessCallback?.invoke()
                    }
        }
    }
}

/*
 * Loads a PalettoKit from Realm using the id extra in the launching intent. It then downloads each
 * of the kit's template font files from Firebase Storage into the app's files/fonts directory.
 * onCreate first calls handleIntent, which sets the kit field, and then passes that kit to
 * downloadFonts. If the id is 0 (also the default when the extra is absent), handleIntent returns
 * false and the activity finishes.
 */
package com.normelor.paletto

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.widget.TextView
import com.normelor.paletto.core.realm
import com.normelor.paletto.model.PalettoKit
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageReference
import java.io.File

class FontDownloaderActivity : AppCompatActivity() {
    companion object Const {
        /**
         * Key for the kit's Long id extra; callers must supply a nonzero value.
         */
        val EXTRA_KEY_KIT_ID = "id"
    }

    private val statusText by lazy { findViewById(R.id.controller) as TextView }

    private var kit: PalettoKit? = null
    private var storageRef: StorageReference?  = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_guide)

        if(!handleIntent()) {
            finish()
        }

        kit?.let { downloadFonts(it) }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Storing the new intent lets handleIntent read its extra; this reloads the kit but starts
        // no download.
        setIntent(intent)
        handleIntent()
    }

    private fun handleIntent() : Boolean {
        val id : Long = intent.getLongExtra(EXTRA_KEY_KIT_ID, 0)

        return if(id == 0L) {
            false
        } else {
            // findFirst yields null when no kit has this id, leaving kit null so onCreate starts
            // nothing.
            kit = realm().where(PalettoKit::class.java).equalTo("id", id).findFirst()
            true
        }
    }

    private fun downloadFonts(kit: PalettoKit) {
        storageRef = FirebaseStorage.getInstance().getReferenceFromUrl("gs://storage-bucket.example")

        val tasks = storageRef?.activeDownloadTasks
        // Only start new downloads when none are already in progress
        if(tasks?.isEmpty() ?: true) {
            kit.templateSet?.templates?.forEach { template ->
                val firebaseFileRef = storageRef?.child("palettokit/${kit.id}/${template.fontFileName}")
                // The local name matches the Storage name, so palettokit/<id>/<name> lands at
                // files/fonts/<name>.
                val localFileRef = File(filesDir, "fonts").let { File(it, template.fontFileName) }
                firebaseFileRef?.getFile(localFileRef)?.addOnProgressListener {

                }?.addOnCompleteListener {

                }
            }
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
    }
}

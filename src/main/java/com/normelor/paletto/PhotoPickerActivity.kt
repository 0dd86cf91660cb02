/*
 * Shows the device's images in a three-column grid, lets the user pick up to the number passed in
 * PHOTO_COUNT, and returns the picked file paths as the activity result. onCreate sets up the grid
 * first and then checks storage permission: if it is held, images load at once; otherwise a
 * request goes out and onRequestPermissionsResult either loads the images or shows a dialog.
 * Loading runs the MediaStore query on a background thread and then hands the cursor to the
 * adapter on the UI thread. The Done menu item reads the same adapter's selected items to build
 * the result.
 */
package com.normelor.paletto

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.provider.Settings
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContentResolverCompat
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import com.normelor.paletto.adapter.PhotoAdapter
import com.normelor.paletto.core.DIARY_PHOTO_PATH_LIST
import com.normelor.paletto.core.PHOTO_COUNT
import com.normelor.paletto.util.DiaryDialog
import com.normelor.paletto.util.Toasts
import kotlin.concurrent.thread

class PhotoPickerActivity : AppCompatActivity() {

    /**
     * Request code shared by both requestPermissions calls and checked in
     * onRequestPermissionsResult, which ignores results carrying any other code.
     */
    val REQ_CODE_READ_EXTERNAL_PERMISSION = 1

    /**
     * Views are looked up on first use, so they must not be read before setContentView runs in
     * onCreate.
     */
    val list: RecyclerView by lazy { findViewById(R.id.list) as RecyclerView }
    val toolbar: Toolbar by lazy { findViewById(R.id.toolbar) as Toolbar }
    val progressContainer: View by lazy { findViewById<View>(R.id.progress_container) }
    /**
     * One adapter instance gets the cursor, the selection limit and later the selection queries,
     * so all of them must go through this property.
     */
    val adapter by lazy { PhotoAdapter(this) }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_photo_picker)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = getString(R.string.select_photos)

        // Runs before the permission check so the adapter is attached and has its selection limit
        // before any cursor can reach it.
        initList()

        val permission = Manifest.permission.WRITE_EXTERNAL_STORAGE

        if (ContextCompat.checkSelfPermission(this, permission) == PERMISSION_GRANTED) {
            fetchLocalImages()
        } else {
            // The toast appears only when the system says a rationale is due, but the request
            // below is sent in both cases.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                Toasts.makeText(this, R.string.storage_permission_rationale, Toast.LENGTH_SHORT).show()
            }

            ActivityCompat.requestPermissions(this,
                                              arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                                              REQ_CODE_READ_EXTERNAL_PERMISSION)
        }
    }


    fun initList() {
        // Three columns, scrolling vertically, not reversed.
        list.layoutManager = GridLayoutManager(this, 3, GridLayoutManager.VERTICAL, false)

        val animator = DefaultItemAnimator()
        list.itemAnimator = animator
        list.isNestedScrollingEnabled = false

        // When the caller passes no PHOTO_COUNT, the limit is 1, so only a single photo can be
        // picked.
        val maxCount = intent.getIntExtra(PHOTO_COUNT, 1)
        adapter.setMaxSelectionCount(maxCount)

        list.adapter = adapter
    }


    fun fetchLocalImages() {
        // The progress view replaces the grid until the query finishes.
        progressContainer.visibility = View.VISIBLE
        list.visibility = View.GONE

        // The query runs off the main thread, and every view change afterwards goes through
        // runOnUiThread, because views may only be touched on the UI thread.
        thread {
            // Only the row id and the DATA column are read, and DATA supplies the file paths that
            // are returned later.
            val projection = arrayOf(MediaStore.Images.ImageColumns._ID,
                                     MediaStore.Images.ImageColumns.DATA)
            val cursor = ContentResolverCompat.query(contentResolver,
                                                     MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                                     projection,
                                                     null,
                                                     null,
                                                     MediaStore.Images.ImageColumns.DATE_MODIFIED + " DESC",
                                                     null)
            runOnUiThread {
                progressContainer.visibility = View.GONE
                list.visibility = View.VISIBLE
                adapter.setCursor(cursor)
                // Makes the grid rebind every cell against the new cursor.
                adapter.notifyDataSetChanged()
            }
        }
    }


    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.photo_picker, menu)
        return true
    }


    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        val id = item?.itemId
        when (id) {
            // The up arrow enabled in onCreate acts like back, so the activity leaves without
            // calling setResult.
            android.R.id.home -> {
                onBackPressed()
                return true
            }

            R.id.done -> {
                // With nothing selected, a toast is shown and the activity stays open.
                if (adapter.selectedItems.isEmpty()) {
                    Toasts.makeText(this, R.string.no_selected_photo, Toast.LENGTH_SHORT).show()
                } else {
                    val data = Intent()
                    // The paths keep the order of adapter.selectedItems and are stored under
                    // DIARY_PHOTO_PATH_LIST as a String array.
                    val paths = adapter.selectedItems.map { it.path }
                    data.putExtra(DIARY_PHOTO_PATH_LIST, paths.toTypedArray())
                    setResult(RESULT_OK, data)
                    finish()
                }
            }

            else -> {
                return super.onOptionsItemSelected(item)
            }
        }
        return true
    }


    override fun onRequestPermissionsResult(requestCode: Int,
                                            permissions: Array<out String>,
                                            grantResults: IntArray) {
        if (requestCode == REQ_CODE_READ_EXTERNAL_PERMISSION) {
            // An empty grantResults array means the request was interrupted, and it is handled the
            // same way as a denial.
            if (grantResults.isEmpty() || grantResults[0] != PERMISSION_GRANTED) { // permission denied
                DiaryDialog.Builder(this)
                        .setMessage(R.string.storage_permission_rationale)
                        .setPositiveButton(android.R.string.ok) { _, _ ->
                            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                ActivityCompat.requestPermissions(this,
                                                                  arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                                                                  REQ_CODE_READ_EXTERNAL_PERMISSION)
                            } else {
                                startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                                     Uri.fromParts("package", packageName, null)))
                            }
                        }
                        .setNegativeButton(android.R.string.cancel) { _, _ ->
                            finish()
                        }
                        .create()
                        .show()
            } else {
                fetchLocalImages()
            }
        }
    }

}

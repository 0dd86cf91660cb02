/*
 * Tests of getting photos into a new diary. They cover the camera screen's shutter, crop and Photo
 * tab on screens of different shapes, flash and camera switching, a refused permission, and the
 * gallery picker's five-photo limit. JpegCamera replaces Robolectric's camera shadow so the
 * shutter returns the bytes held in shot. MediaProvider, registered under MediaStore's authority,
 * backs the picker's images query with an in-memory table. Most flows open a screen from a
 * main-screen button, feed its result back to main, then check the write screen main starts and
 * the diaries WriteSteps.write saves.
 */
package com.normelor.paletto.camera

import android.Manifest
import android.app.Activity
import android.content.*
import android.content.pm.PackageManager
import android.database.sqlite.SQLiteDatabase
import android.graphics.*
import android.hardware.Camera
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import com.normelor.paletto.*
import com.normelor.paletto.core.*
import com.normelor.paletto.model.Diary
import com.normelor.paletto.write.WriteSteps
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.*
import org.robolectric.shadows.*
import java.io.*
import java.time.Duration

/**
 * Native graphics make bitmaps really decode and draw, which the size and colour checks need.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [CameraTest.JpegCamera::class], qualifiers = "w360dp-h640dp") // a phone's portrait screen
class CameraTest {

    /**
     * The framework's shadow camera, except that the shutter delivers the test's JPEG and, as a camera
     * does, takes a picture only while the preview runs, which stops it.
     */
    @Implements(Camera::class)
    class JpegCamera : ShadowCamera() {
        @Implementation
        override fun takePicture(shutter: Camera.ShutterCallback?, raw: Camera.PictureCallback?, jpeg: Camera.PictureCallback?) {
            if (!isPreviewing) throw RuntimeException("takePicture failed")
            stopPreview()
            // The JPEG callback gets the shared shot with a null camera; the shutter and raw
            // callbacks are never called.
            jpeg?.onPictureTaken(shot, null)
        }
    }

    /** MediaStore's images table, as the gallery query reads it. */
    class MediaProvider : ContentProvider() {
        /**
         * Created on first use as an in-memory SQLite database (null path), so each provider
         * instance starts empty.
         */
        private val db by lazy {
            SQLiteDatabase.create(null).apply { execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, _data TEXT, date_modified INTEGER)") }
        }
        override fun onCreate() = true
        /**
         * Returns the content URI with the new row id appended, as insert callers expect.
         */
        override fun insert(uri: Uri, values: ContentValues?) = ContentUris.withAppendedId(uri, db.insert("images", null, values))
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sortOrder: String?) =
                db.query("images", projection, selection, args, null, null, sortOrder)
        override fun getType(uri: Uri) = "image/jpeg"
        /**
         * Updates and deletes change nothing and report 0 rows.
         */
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    }

    companion object {
        /**
         * Empty until a test writes a JPEG here before its first shutter tap; later shots in the
         * same test reuse it.
         */
        var shot = ByteArray(0)
    }

    private val app = RuntimeEnvironment.getApplication()

    /**
     * Advances the main looper 50 ms at a time and sleeps 25 ms between rounds so background
     * threads can finish. It fails after 200 rounds, about 10 s of looper time.
     */
    private fun idleUntil(done: () -> Boolean) {
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (done()) return
            Thread.sleep(25)
        }
        fail("timed out")
    }

    /** Back sensor at 90 degrees; the second camera is a front one mounted at 0. */
    private fun cameras(count: Int) {
        // Cleared first so that count, not an earlier test's setup, decides how many cameras
        // exist.
        ShadowCamera.clearCameraInfo()
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK; orientation = 90 })
        if (count > 1) ShadowCamera.addCameraInfo(1, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_FRONT; orientation = 0 })
    }

    /**
     * The first MainActivity among the opened screens, whatever opened after it (e.g. the guide).
     */
    private fun main() = AppStart.launch().first { it is MainActivity } as MainActivity

    private fun openFrom(main: MainActivity, fab: Int): Pair<Intent, Activity> {
        main.findViewById<View>(fab).performClick()
        val started = shadowOf(main).nextStartedActivityForResult
        // Returns the request as well, so its result can later be fed back to main.
        return started.intent to AppStart.start<Activity>(started.intent)
    }

    /** The system creates the preview's surface: the preview starts on it. */
    private fun showPreview(camera: CameraActivity) {
        val holder = shadowOf(camera.cameraPreview!!).fakeSurfaceHolder
        // CameraPreview answers surfaceCreated by setting the preview display and starting the
        // preview, which the assertion checks.
        holder.callbacks.forEach { it.surfaceCreated(holder) }
        assertTrue(shadowOf(camera.camera).isPreviewing)
    }

    /** A finger's tap: a button that is turned off takes it without a click. */
    private fun tap(view: View) {
        // Touch events go through the view's enabled check, which performClick skips.
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1f, 1f, 0))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Before
    fun setUp() {
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA, true)
        // Every test has the camera feature and, unless it adds more, one back camera.
        cameras(1)
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp-xxhdpi") // a tall screen: the Photo tab's picture is shorter than the box
    fun shutterReturnsSquareOrPreviewShapedJpegToTheWriteScreen() {
        // Granted before launch so the camera screen starts without asking.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val main = main()
        val (request, activity) = openFrom(main, R.id.fab_camera)
        val camera = activity as CameraActivity
        // Runs what the screen posts in its first 100 ms before the surface is created.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        showPreview(camera)
        // With one camera there is no switch button.
        assertFalse(camera.btnRotate.isShown)

        // An 800x600 JPEG; WriteSteps.jpeg returns its path.
        shot = File(WriteSteps.jpeg(app.cacheDir, "shot.jpg", 800, 600)).readBytes()
        tap(camera.btnPicture)
        tap(camera.btnPicture) // a second tap while the first picture is taken
        idleUntil { camera.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(camera).resultCode)
        val result = shadowOf(camera).resultIntent
        val bytes = File(result.getStringExtra(DIARY_PHOTO_PATH)!!).readBytes()
        val picture = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        // The square side is the smaller side of the preview box.
        val side = Math.min(camera.previewContainer.width, camera.previewContainer.height)
        assertEquals(side, picture.width)
        assertEquals(side, picture.height)

        // Feeding the camera's result to main makes main start the write screen with the same
        // photo path.
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, result)
        val write = shadowOf(main).nextStartedActivityForResult.intent
        assertEquals(WriteActivity::class.java.name, write.component!!.className)
        assertEquals(result.getStringExtra(DIARY_PHOTO_PATH), write.getStringExtra(DIARY_PHOTO_PATH))

        WriteSteps.write(write, null, null)
        // single() also checks that exactly one diary was saved.
        val saved = getDiaryImageFile(main, realm().where(Diary::class.java).findAll().single()).readBytes()
        val image = BitmapFactory.decodeByteArray(saved, 0, saved.size)
        assertEquals(image.width, image.height)
        val pixel = image.getPixel(image.width / 2, image.height / 2)
        // Loose bounds, because JPEG compression shifts the colour a little.
        assertTrue(Color.blue(pixel) > 120 && Color.red(pixel) < 100) // the shot's colour (0xFF3366AA)

        // the Photo tab keeps what the preview shows: the whole 3:4 shot, as wide as the box
        val (photoRequest, photoActivity) = openFrom(main, R.id.fab_camera)
        val photoCamera = photoActivity as CameraActivity
        photoCamera.tabPhoto.performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        showPreview(photoCamera)
        val preview = photoCamera.cameraPreview!!.layoutParams
        // On this tall screen the preview is shorter than its box, so the Photo tab result must
        // match the preview's size, not the box.
        assertTrue(preview.height < photoCamera.previewContainer.height)
        photoCamera.btnPicture.performClick()
        idleUntil { photoCamera.isFinishing }
        shadowOf(main).receiveResult(photoRequest, Activity.RESULT_OK, shadowOf(photoCamera).resultIntent)
        val photo = BitmapFactory.decodeFile(shadowOf(main).nextStartedActivityForResult.intent.getStringExtra(DIARY_PHOTO_PATH))
        assertEquals(preview.width, photo.width)
        // Within 1px, since scaling to the preview width can round either way.
        assertEquals(preview.height.toFloat(), photo.height.toFloat(), 1f)
    }

    @Test
    @Config(qualifiers = "w640dp-h360dp") // a wide window, as in split screen: the box is wider than the picture
    fun photoTabOnAWideBoxKeepsTheWholeShot() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // Built directly, without main, since only the camera's own result is checked.
        val camera = Robolectric.buildActivity(CameraActivity::class.java).setup().get()
        camera.tabPhoto.performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        showPreview(camera)
        shot = File(WriteSteps.jpeg(app.cacheDir, "shot.jpg", 800, 600)).readBytes()
        camera.btnPicture.performClick()
        idleUntil { camera.isFinishing }
        val photo = BitmapFactory.decodeFile(shadowOf(camera).resultIntent.getStringExtra(DIARY_PHOTO_PATH))
        assertEquals(camera.previewContainer.height, photo.height)
        // The 800x600 shot, turned upright, is 600x800, so the width is 3/4 of the box height: a
        // box 400 high gives 300.
        assertEquals(camera.previewContainer.height * 3 / 4f, photo.width.toFloat(), 1f) // the turned 3:4 shot
    }

    @Test
    fun flashCyclesSupportedModesAndSwitchOpensTheOtherCamera() {
        // Two cameras, so the switch button shows.
        cameras(2)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val camera = Robolectric.buildActivity(CameraActivity::class.java).setup().get()
        assertTrue(camera.btnRotate.isShown)
        // Flash starts at auto, and each click moves to the next of on, off and auto, wrapping
        // round.
        assertEquals("auto", camera.camera!!.parameters.flashMode)
        for (mode in listOf("on", "off", "auto")) {
            camera.btnFlash.performClick()
            assertEquals(mode, camera.camera!!.parameters.flashMode)
        }

        // the landscape back sensor compares sizes with the screen turned; the front one does not
        val sizes = listOf(1280 to 720, 640 to 360, 320 to 240).map { camera.camera!!.Size(it.first, it.second) }
        val dm = camera.resources.displayMetrics
        assertEquals(360 to 640, dm.widthPixels to dm.heightPixels)
        // The back sensor compares the sizes with the screen turned to 640x360 and gets 640x360.
        assertEquals(640, camera.findSuitableSize(sizes)!!.width)
        camera.btnRotate.performClick()
        // The switch reopens camera 1, the front one set up by cameras(2).
        assertEquals(1, ShadowCamera.getLastOpenedCameraId())
        // The front camera compares with 360x640 unturned and gets 320x240; a null list gives
        // null.
        assertEquals(320, camera.findSuitableSize(sizes)!!.width)
        assertNull(camera.findSuitableSize(null))
    }

    @Test
    fun refusedPermissionExplainsAndOffersSettings() {
        // No permission is granted here, so starting the screen requests CAMERA.
        val camera = Robolectric.buildActivity(CameraActivity::class.java).setup().get()
        assertEquals(Manifest.permission.CAMERA, shadowOf(camera).lastRequestedPermission.requestedPermissions[0])
        // Delivers a denial directly, as the system would after the user refuses.
        camera.onRequestPermissionsResult(camera.REQ_CODE_CAMERA_PERMISSION, arrayOf(Manifest.permission.CAMERA),
                intArrayOf(PackageManager.PERMISSION_DENIED))
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        dialog.findViewById<View>(R.id.positiveButton).performClick()
        // The positive button opens this app's details in Settings and closes the camera screen.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(camera).nextStartedActivity.action)
        assertTrue(camera.isFinishing)
    }

    @Test
    fun galleryPicksUpToFiveNewestFirstAndHandsThemToTheWriteScreen() {
        // Lets the picker's image query reach MediaProvider's in-memory table.
        Robolectric.setupContentProvider(MediaProvider::class.java, MediaStore.AUTHORITY)
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // Six 60x40 JPEGs, each with date_modified 1000 s later than the one before; reversed,
        // paths lists them newest first.
        val paths = (1..6).map { i ->
            val path = WriteSteps.jpeg(File(app.filesDir, "gallery"), "$i.jpg", 60, 40)
            app.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
                put(MediaStore.Images.ImageColumns.DATA, path)
                put(MediaStore.Images.ImageColumns.DATE_MODIFIED, 1000L * i)
            })
            path
        }.reversed()

        val main = main()
        val (request, activity) = openFrom(main, R.id.fab_gallery)
        val picker = activity as PhotoPickerActivity
        // The request allows at most 5 photos.
        assertEquals(5, request.getIntExtra(PHOTO_COUNT, 0))
        // All six load even though only five can be chosen.
        idleUntil { picker.list.childCount == 6 }

        shadowOf(picker).clickMenuItem(R.id.done)
        assertEquals(picker.getString(R.string.no_selected_photo), ShadowToast.getTextOfLatestToast())

        val cell = { i: Int -> picker.list.findViewHolderForAdapterPosition(i).itemView.performClick(); shadowOf(Looper.getMainLooper()).idle() }
        (0..5).forEach(cell)
        // The sixth tap is refused with the limit toast, leaving the five newest selected.
        assertEquals(picker.getString(R.string.photo_max_selection, 5), ShadowToast.getTextOfLatestToast())
        assertEquals(paths.take(5), picker.adapter.selectedItems.map { it.path })
        // Tapping cells 3 and 4 again deselects them, leaving the three newest.
        cell(3); cell(4)

        shadowOf(picker).clickMenuItem(R.id.done)
        val result = shadowOf(picker).resultIntent
        // The result carries the selected paths in selection order.
        assertEquals(paths.take(3), result.getStringArrayExtra(DIARY_PHOTO_PATH_LIST).toList())
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, result)
        val write = shadowOf(main).nextStartedActivityForResult.intent
        assertEquals(WriteActivity::class.java.name, write.component!!.className)
        assertEquals(paths.take(3), write.getStringArrayExtra(DIARY_PHOTO_PATH_LIST).toList())
        WriteSteps.write(write, null, null)
        val diaries = realm().where(Diary::class.java).findAll()
        assertEquals(3, diaries.size)
        // Three photos give three diaries sharing one groupId.
        assertEquals(1, diaries.map { it.groupId }.toSet().size)
    }
}

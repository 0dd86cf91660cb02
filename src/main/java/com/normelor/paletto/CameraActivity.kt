/*
 * A camera screen built on the legacy android.hardware.Camera API that opens a camera, shows a
 * live preview, and returns one saved JPEG path to its caller. The camera is opened in onResume
 * through initCameraView and released in onPause, and the camera permission must be granted before
 * it opens. The shutter hands the JPEG bytes to pictureCallback, which rotates, mirrors, scales
 * and center-crops them on a background thread to match the selected tab. It then writes a cache
 * file and returns its absolute path under DIARY_PHOTO_PATH. camera, cameraPreview,
 * currentCameraId and supportedFlashModes are shared by every method and are rebuilt on each
 * camera switch.
 */
package com.normelor.paletto

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.PixelFormat
import android.hardware.Camera
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.Toast
import com.normelor.paletto.core.DIARY_PHOTO_PATH
import com.normelor.paletto.util.DiaryDialog
import com.normelor.paletto.util.Toasts
import com.normelor.paletto.view.CameraPreview
import java.io.File
import java.io.FileOutputStream
import kotlin.concurrent.thread
import org.jetbrains.anko.matchParent

/**
 * Производит настройку камеры и отрисовку превью, создание/сохранение снимка
 */

class CameraActivity : AppCompatActivity(), View.OnClickListener {

  /**
   * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
   */
  val REQ_CODE_CAMERA_PERMISSION = 1

  /**
   * The views are looked up lazily on first access, so none may be read before setContentView in
   * onCreate.
   */
  val previewContainer by lazy { findViewById(R.id.previewContainer) as View }
  val btnPicture by lazy { findViewById(R.id.btnPicture) as ImageButton }
  val btnRotate by lazy { findViewById(R.id.btnRotate) as ImageButton }
  val btnFlash by lazy { findViewById(R.id.btnFlash) as ImageButton }
  val tabSquare by lazy { findViewById(R.id.tabSquare) as View }
  val tabPhoto by lazy { findViewById(R.id.tabPhoto) as View }
  val toolbar by lazy { findViewById(R.id.toolbar) as Toolbar }
  val progress by lazy { findViewById(R.id.progress) as View }

  /**
   * Holds only the on, off and auto modes of the current camera, rebuilt by getCameraInstance and
   * cycled by switchFlashModes.
   */
  private var supportedFlashModes = mutableListOf<String>()

  var camera: Camera? = null
    private set

  var cameraPreview: CameraPreview? = null
    private set

  /**
   * Toggled between 0 and 1 by rotateCamera and read by isLandscapeCamera and pictureCallback, so
   * it must always name the camera that is open.
   */
  var currentCameraId = 0
    private set

  /**
   * Set after a back press, and checked on the UI thread once saving ends, so a canceled screen
   * sets no result.
   */
  var isCanceled = false
    private set

  /**
   * Callback to process picture as Bitmap, crop, compress and give result
   */
  private val pictureCallback = object: Camera.PictureCallback {
    // picBytes holds JPEG data, because getCameraInstance sets the picture format to JPEG.
    override fun onPictureTaken(picBytes: ByteArray, camera: Camera?) {


      progress.visibility = View.VISIBLE
      // Decoding and writing run off the UI thread, and each shot overwrites the same
      // cache/picture/picture.jpg.
      thread {

        // создаем Bitmap
        val cFolder = File(cacheDir, "picture").apply { mkdirs() }
        val cFile = File(cFolder, "picture.jpg")
        FileOutputStream(cFile).use {

          val pic = BitmapFactory.decodeByteArray(picBytes, 0, picBytes.size)

          val matrix = Matrix()
          val cameraInfo = Camera.CameraInfo()
          // Orientation and facing are read for currentCameraId at save time.
          Camera.getCameraInfo(currentCameraId, cameraInfo)
          var transformed = false

          // For a 90 or 270 sensor, the rotation turns a 4000x3000 shot into 3000x4000, upright
          // like the preview.
          if(isLandscapeCamera()) {

            // rotate image
            matrix.postRotate(cameraInfo.orientation.toFloat())
            transformed = true
          }

          // The mirror is applied after the rotation, so a front shot matches the mirrored preview
          // the user saw.
          if(cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {

            // mirror image
            matrix.postScale(-1f, 1f)
            transformed = true
          }
          val chosenPic : Bitmap

          // A new bitmap is built only when a rotation or mirror was queued; otherwise the decoded
          // one is used directly.
          if(transformed) chosenPic = Bitmap.createBitmap(pic, 0, 0, pic.width, pic.height, matrix, true)
          else chosenPic = pic

          // crop and scale Bitmap to desired sizes
          val finalPic  = if(previewContainer.width > previewContainer.height)  {

            val targetWidth: Int

            // In square mode the width is cut to the container height, giving a height x height
            // result; photo mode keeps the whole container width.
            if(tabSquare.isSelected) targetWidth = previewContainer.height
            else targetWidth = previewContainer.width

            // Scales the rotated shot so its height equals the container's height, then
            // center-crops the width, at most to the scaled width. Example: container 1920x1080,
            // picture 4000x3000 gives scale 0.36 and a 1440x1080 bitmap, kept whole in photo mode;
            // in square mode the crop is 1080 wide, starting at x=180.
            val scale = previewContainer.height.toFloat()/chosenPic.height
            val scaledPic = Bitmap.createScaledBitmap(chosenPic, (chosenPic.width * scale).toInt(), previewContainer.height, true)
            val cropWidth = minOf(targetWidth, scaledPic.width)
            Bitmap.createBitmap(scaledPic, ((scaledPic.width - cropWidth) /2f).toInt(), 0, cropWidth, previewContainer.height)

          } else  {

            val targetHeight: Int

            if(tabSquare.isSelected) targetHeight = previewContainer.width
            else targetHeight = previewContainer.height

            // Portrait case: matches the container's width and center-crops the height, at most to
            // the scaled height. Example: container 1080x1920, rotated picture 3000x4000 gives scale
            // 0.36 and a 1080x1440 bitmap, kept whole in photo mode; square mode keeps 1080 rows
            // starting at y=180.
            val scale = previewContainer.width.toFloat()/chosenPic.width
            val scaledPic = Bitmap.createScaledBitmap(chosenPic, previewContainer.width, (chosenPic.height * scale).toInt(), true)
            val cropHeight = minOf(targetHeight, scaledPic.height)
            Bitmap.createBitmap(scaledPic, 0, ((scaledPic.height - cropHeight) /2f).toInt(), previewContainer.width, cropHeight)
          }

         // Quality 100 JPEG goes into the file stream, which use closes even if compressing
         // throws.
         finalPic.compress(Bitmap.CompressFormat.JPEG, 100, it)
         it.flush()
        }

        // The result is posted back to the UI thread because setResult and finish belong to the
        // activity.
        runOnUiThread {

          // give no result if the camera screen was canceled
          if(!isCanceled) {

            // return path to result
            val resultIntent = Intent()
            // The caller reads the absolute cache path from this extra.
            resultIntent.putExtra(DIARY_PHOTO_PATH, cFile.absolutePath)
            setResult(Activity.RESULT_OK, resultIntent)
            finish()
          }
        }
      }
    } // end of onPictureTaken
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    // Without camera hardware the screen ends before setContentView, so no lazy view is ever
    // touched.
    if(!checkCameraHardware()) {

      Toasts.makeText(this, R.string.camera_not_supported, Toast.LENGTH_SHORT).show()
      finish()
      return
    }

    setContentView(R.layout.activity_camera_view)

    //setup toolbar
    setSupportActionBar(toolbar)
    supportActionBar?.setDisplayHomeAsUpEnabled(true)
    supportActionBar?.title = getString(R.string.take_plant_photo_title)

    // setup listeners
    btnPicture.setOnClickListener(this)
    btnRotate.setOnClickListener(this)
    btnFlash.setOnClickListener(this)
    tabSquare.setOnClickListener(this)
    tabPhoto.setOnClickListener(this)

    // select default tab
    tabSquare.setSelected(true)

    // request camera permission if it is not granted yet
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {

      // The toast shows only when the user has denied before and the system still allows asking.
      // The camera opens later, in onResume or after the grant.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {

        Toasts.makeText(this, R.string.camera_permission_is_necessary, Toast.LENGTH_SHORT).show()
      }

      // ask for permission
      ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), REQ_CODE_CAMERA_PERMISSION)
    } // end of if
  }

  override fun onOptionsItemSelected(item: MenuItem?): Boolean {
    // The up arrow acts as back, which also marks the screen canceled, and every item is reported
    // as handled.
    when (item!!.getItemId()) {
      android.R.id.home -> onBackPressed()
    }
    return true
  }

  fun addCameraPreview()  {

    // Requires an open camera; initCameraView calls it only after its null check and stores the
    // view for later resizing.
    val cPreview = CameraPreview(this, camera!!).also { cameraPreview = it }
    (findViewById(R.id.cameraPreviewContainer) as FrameLayout).let {

      // Clearing first keeps exactly one preview surface in the container.
      it.removeAllViews()
      it.addView(cPreview, matchParent, matchParent)
    }
  }

  fun removeCameraPreview() {

    if(cameraPreview != null) {

      // Detaches the preview from its holder's surface events before it is removed and the camera
      // is released.
      cameraPreview!!.holder.removeCallback(cameraPreview!!)
    }

    (findViewById(R.id.cameraPreviewContainer) as FrameLayout).removeAllViews()
  }

  fun checkCameraHardware() : Boolean  {

    return packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA)
  }

  override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {

    when (requestCode) {

      REQ_CODE_CAMERA_PERMISSION -> {
        // If the request is cancelled, the result arrays are empty.
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

          // permission is granted, acquire camera instance
          initCameraView()
        } else {

          // permission was denied, explain and offer to ask again or open system settings
          DiaryDialog.Builder(this)
              .setMessage(R.string.camera_permission_is_necessary)
              .setPositiveButton(android.R.string.ok, { dialog, _ ->

                /* ask again while the system still allows it, otherwise open app settings */

                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {

                  // Uses the same request code, so the answer comes back to this method again.
                  ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), REQ_CODE_CAMERA_PERMISSION)
                } else  {

                  // When asking is no longer allowed, the app's system settings page opens and
                  // this screen ends, and permission is checked again on the next visit.
                  val appDetailIntent = Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null))
                  startActivity(appDetailIntent)
                  finish()
                }

              })
              .setNegativeButton(android.R.string.cancel, { dialog, _ ->

                finish()
              })
              .create()
              .show()
        }
        return
      }

      else -> {
        // Ignore all other requests.
      }
    }
  }

  /** A safe way to get an instance of the Camera object. */
  fun getCameraInstance(cameraId: Int): Camera? {

    var c: Camera? = null
    try {

      // With no cameras it returns null, and with exactly one it hides the rotate control.
      val numberOfCameras = Camera.getNumberOfCameras()
      when {

        numberOfCameras < 1 -> return null
        numberOfCameras == 1 -> (btnRotate.parent as View).setVisibility(View.GONE)
      }

      val cameraInfo = Camera.CameraInfo()
      Camera.getCameraInfo(cameraId, cameraInfo)
      c = Camera.open(cameraId)


      // For a front camera with orientation 270 the display turns by 90, offsetting the mirrored
      // preview; a back camera with orientation 90 uses 90.
      c!!.setDisplayOrientation(if(cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) 360-cameraInfo.orientation else cameraInfo.orientation)

      val params = c.getParameters()

      // choose focus mode
      params.setFocusMode(if(params.supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE else Camera.Parameters.FOCUS_MODE_FIXED)

      // get supported flash modes
      supportedFlashModes.clear()
      // A null list from the camera becomes an empty list, which hides the flash control below.
      supportedFlashModes = params.supportedFlashModes?.filterTo(mutableListOf()) { it ==  Camera.Parameters.FLASH_MODE_ON || it == Camera.Parameters.FLASH_MODE_OFF || it == Camera.Parameters.FLASH_MODE_AUTO } ?: mutableListOf()

      // Auto is preferred, off is chosen when it is the only mode, and any other set keeps the
      // camera's current flash mode.
      if(supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_AUTO)) {

        params.flashMode = Camera.Parameters.FLASH_MODE_AUTO
        btnFlash.setImageResource(R.drawable.ic_flash_auto_black_24px)
      }
      else if(supportedFlashModes.size == 1 && supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_OFF)) {

        params.flashMode = Camera.Parameters.FLASH_MODE_OFF
        btnFlash.setImageResource(R.drawable.ic_flash_off)
      }
      else if(supportedFlashModes.isEmpty()) {

        (btnFlash.parent as View).setVisibility(View.GONE)
      }

      // choose picture and preview size to get optimal result
      val pictureSize = params.supportedPictureSizes.let { findSuitableSize(it) }
      // Picture and preview sizes use the same screen-closeness search.
      val previewSize = params.supportedPreviewSizes.let { findSuitableSize(it) }

      if(pictureSize != null) params.setPictureSize(pictureSize.width, pictureSize.height)
      if(previewSize != null) params.setPreviewSize(previewSize.width, previewSize.height)

      // set image format
      params.pictureFormat = PixelFormat.JPEG

      // All settings are applied in one call; if a step throws after open, the opened camera is
      // still returned by the catch path.
      c.setParameters(params)
    }

    catch (e: Exception) {
      // Camera is not available (in use or does not exist)
      e.printStackTrace()
    }

    return c
  }

  override fun onClick(v: View?) {

    // The ids matched below are only the five views registered in onCreate.
    when(v!!.id) {

      R.id.btnRotate -> {

        rotateCamera()
      }

      R.id.btnPicture -> {

        // One picture at a time: the preview stops while it is taken, and initCameraView turns
        // the shutter on again with a new preview.
        btnPicture.isEnabled = false
        // The shutter stays disabled until initCameraView enables it again; with no camera,
        // nothing is taken.
        camera?.takePicture(
            null,
            null,
            pictureCallback)
      }

      R.id.tabSquare, R.id.tabPhoto -> {

        selectTab(v)
      }

      R.id.btnFlash -> {

        switchFlashModes()
      }
    }
  }

  /**
   * Exactly one tab stays selected, and pictureCallback reads tabSquare.isSelected to choose the
   * crop.
   */
  fun selectTab(tab: View) {

    tabSquare.setSelected(false)
    tabPhoto.setSelected(false)
    tab.setSelected(true)

    when(tab.id) {

      R.id.tabSquare -> {

        toSquarePreview()
      }

      R.id.tabPhoto -> {

        toPhotoPreview()
      }
    }
  }

  /** stash padding and rescale SurfaceView to fill screen */
  fun toSquarePreview() {

    // It starts from the full photo layout and then adds bars. The 20 ms delay runs after the 10
    // ms resize that toPhotoPreview posts.
    toPhotoPreview()

    previewContainer.postDelayed({

      if(previewContainer.width > previewContainer.height) {

        // Example: a 1920x1080 container gives pad 840, so each side bar is 420 wide and a
        // 1080x1080 square stays open.
        val pad = previewContainer.width - previewContainer.height
        findViewById<View>(R.id.squarePreviewLeftTop).let {

          it.layoutParams.width = (pad/2f).toInt()
          val width = it.layoutParams.width
          it.bringToFront()

          findViewById<View>(R.id.squarePreviewRightBottom).let {

            it.layoutParams.width = width
            it.bringToFront()
          }
        }

      } else {

        // Example: a 1080x1920 container gives top and bottom bars 420 high each.
        val pad = previewContainer.height - previewContainer.width
        findViewById<View>(R.id.squarePreviewRightTop).let {

          it.layoutParams.height = (pad/2f).toInt()
          val height = it.layoutParams.height
          it.bringToFront()

          findViewById<View>(R.id.squarePreviewLeftBottom).let {

            it.layoutParams.height = height
            it.bringToFront()
          }
        }
      }

      // The new bar sizes take effect on the next layout pass.
      previewContainer.invalidate()
    }, 20)
  }

    /** rescale SurfaceView to fill all available screen space */
    fun toPhotoPreview() {

        // Zero sizes remove all four square-mode bars.
        findViewById<View>(R.id.squarePreviewLeftTop).layoutParams.width = 0
        findViewById<View>(R.id.squarePreviewRightBottom).layoutParams.width = 0
        findViewById<View>(R.id.squarePreviewRightTop).layoutParams.height = 0
        findViewById<View>(R.id.squarePreviewLeftBottom).layoutParams.height = 0

        previewContainer.postDelayed({

            // scale SurfaceView to fill all screen space
            val previewSize = camera!!.parameters.previewSize

            // The ratio is width over height in display orientation. A 1920x1080 preview on a 90
            // sensor gives 0.5625, so a 1080x1920 container gets a 1080x1920 preview with top
            // margin 0.
            val previewAspectRatio = if (!isLandscapeCamera()) {
                previewSize.width.toDouble() / previewSize.height
            } else {
                previewSize.height.toDouble() / previewSize.width
            }

            if (previewContainer.width > previewContainer.height) {

                // The preview fills the container height and is centered by the margin. A 1.333
                // ratio in a 1920x1080 container gives width 1440 and left margin 240.
                cameraPreview!!.layoutParams.width = (previewContainer.height * previewAspectRatio).toInt()
                cameraPreview!!.layoutParams.height = previewContainer.height
                (cameraPreview!!.layoutParams as ViewGroup.MarginLayoutParams).leftMargin = -((cameraPreview!!.layoutParams.width - previewContainer.width) / 2f).toInt()

            } else {

                cameraPreview!!.layoutParams.width = previewContainer.width
                cameraPreview!!.layoutParams.height = (previewContainer.width / previewAspectRatio).toInt()
                (cameraPreview!!.layoutParams as ViewGroup.MarginLayoutParams).topMargin = -((cameraPreview!!.layoutParams.height - previewContainer.height) / 2f).toInt()
            }

            // The changed layout params apply only after a new layout request.
            cameraPreview!!.requestLayout()

        }, 10)
    } // end of toPhotoPreview


  /**
   * It picks the size with the smallest sum of width and height differences from the display,
   * swapping axes for 90 or 270 sensors, and a tie keeps the earlier size.
   */
  fun findSuitableSize(sizes : List<Camera.Size>?) : Camera.Size? {

    if(sizes == null) return null

    var approxSize     = sizes[0]
    var bestDistance = Integer.MAX_VALUE
    // TODO find best aspect ration for no stretch
    val dm = resources.displayMetrics

    val swap = isLandscapeCamera()

    for(size in sizes) {

      val distance : Int
      // Example: a 1080x1920 display on a landscape sensor scores 0 for 1920x1080 and 1000 for
      // 1280x720.
      if(swap) distance = Math.abs(size.width - dm.heightPixels) + Math.abs(size.height - dm.widthPixels)
      else     distance = Math.abs(size.width - dm.widthPixels) + Math.abs(size.height - dm.heightPixels)

      if(distance < bestDistance) {

        bestDistance = distance
        approxSize = size
      }
    }

    return approxSize
  }

  /** return true for landscape sensors */
  fun isLandscapeCamera() : Boolean  {

    val cameraInfo = Camera.CameraInfo()
    Camera.getCameraInfo(currentCameraId, cameraInfo)

    // 90 and 270 sensors deliver frames whose axes are swapped relative to a portrait display.
    return cameraInfo.orientation == 90 || cameraInfo.orientation == 270
  }

  fun initCameraView() {

    // Without permission nothing happens, and an already open camera is reused.
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
      if(camera == null) camera = getCameraInstance(currentCameraId)

      if(camera == null) {

        Toasts.makeText(this, R.string.camera_acquire_error, Toast.LENGTH_SHORT).show()
        finish()
        return
      }

      addCameraPreview()
      // Re-enables the shutter that a previous shot disabled.
      btnPicture.isEnabled = true

      // select default tab and preview mode
      selectTab(tabSquare)
    } // end of if
  }

  /** release camera and remove preview */
  fun releaseCamera() {

    // The preview is removed before the camera is released, so its surface no longer drives the
    // released camera.
    removeCameraPreview()
    camera?.release()
    camera = null
  }


  fun rotateCamera() {

    if(camera == null) return

    // switch between camera params and restart preview
    currentCameraId = if(currentCameraId == 0) 1 else 0

    // The old camera must be released before the new id can be opened.
    releaseCamera()
    initCameraView()
  }


  /** switch available flash modes */
  fun switchFlashModes() {

    val params: Camera.Parameters? = camera?.parameters
    var nextFlashMode: String? = null

    // Cycling needs at least two modes.
    if(supportedFlashModes.isEmpty() || supportedFlashModes.size == 1) return

    // indexOf gives -1 for a mode not in the list, so the cycle restarts at 0; with three modes,
    // index 2 wraps to 0.
    var nextMode = supportedFlashModes.indexOf(params?.flashMode) + 1
    if(nextMode >= supportedFlashModes.size) nextMode = 0

    params?.flashMode = supportedFlashModes[nextMode]
    nextFlashMode = params?.flashMode

    when(nextFlashMode) {
      Camera.Parameters.FLASH_MODE_ON -> btnFlash.setImageResource(R.drawable.ic_flash_on_black_24px)
      Camera.Parameters.FLASH_MODE_AUTO -> btnFlash.setImageResource(R.drawable.ic_flash_auto_black_24px)
      else -> btnFlash.setImageResource(R.drawable.ic_flash_off)
    }

    // Applies the new mode to the open camera; the icon above already shows it.
    camera?.setParameters(params)
  }

  override fun onResume() {
    super.onResume()
    // The camera reopens each time the screen becomes visible, after a grant that came while it
    // was away.
    initCameraView()
  }

  override fun onPause() {
    super.onPause()
    // The camera is released whenever the screen leaves the foreground, so it is not held while
    // the screen is not shown.
    releaseCamera()
  }

  override fun onBackPressed() {
    super.onBackPressed()
    // The flag is set after super has started finishing, and it is read by the saving thread
    // before it sets a result.
    isCanceled = true
  }

} // end of class

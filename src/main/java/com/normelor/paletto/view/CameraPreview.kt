package com.normelor.paletto.view

import android.content.Context
import android.hardware.Camera
import android.util.Log
import android.view.SurfaceHolder
import android.view.SurfaceView

/**
 * Shows the camera's preview on its surface: the preview starts when the surface is created,
 * restarts when the surface changes and stops when the surface goes away.
 */
class CameraPreview(context: Context, private val camera: Camera) : SurfaceView(context), SurfaceHolder.Callback {

    init {
        // Without this registration none of the surface callbacks below would run.
        holder.addCallback(this)
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        startPreview(holder)
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        // With no surface to show on, the running preview is left as it is.
        if (holder.surface == null) return
        // The camera's preview is stopped before it is pointed at the changed surface.
        stopPreview()
        startPreview(holder)
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        stopPreview()
    }

    private fun startPreview(holder: SurfaceHolder) {
        try {
            camera.setPreviewDisplay(holder)
            camera.startPreview()
        } catch (e: Exception) {
            // A failure is logged, not thrown, so the view stays up without a preview.
            Log.e("CameraPreview", "starting the preview failed", e)
        }
    }

    private fun stopPreview() {
        try {
            camera.stopPreview()
        } catch (e: Exception) {
            // the camera was released or the preview never started
        }
    }
}

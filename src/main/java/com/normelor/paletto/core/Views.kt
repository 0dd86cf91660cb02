package com.normelor.paletto.core

import android.view.View

/**
 * Turns the view to the given angle in degrees (0 points it as laid out).
 */
fun rotateImageAngle(view: View, angle: Double) {
    // Degrees, turning clockwise around the view's pivot, which is its centre by default.
    view.rotation = angle.toFloat()
}

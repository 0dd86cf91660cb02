/*
 * Stand-in for Anko's dimension helpers (org.jetbrains.anko, not served).
 * Written from the app's calls: dip(Int) on a Context or a View, and the matchParent / wrapContent sizes.
 */
package org.jetbrains.anko

import android.content.Context
import android.view.View
import android.view.ViewGroup

const val matchParent: Int = ViewGroup.LayoutParams.MATCH_PARENT
const val wrapContent: Int = ViewGroup.LayoutParams.WRAP_CONTENT

/** value density-independent pixels in pixels on this display, rounded toward zero. */
fun Context.dip(value: Int): Int = (value * resources.displayMetrics.density).toInt()

fun View.dip(value: Int): Int = context.dip(value)

/*
 * Stand-in for Anko's view helpers (org.jetbrains.anko, not served).
 * Written from the app's calls: find<T>(id) on an Activity or a View, and the backgroundResource
 * (set only) and textColor properties.
 */
package org.jetbrains.anko

import android.app.Activity
import android.view.View
import android.widget.TextView

/** The view with this id; a missing view or one of another type throws. */
inline fun <reified T : View> Activity.find(id: Int): T = findViewById<View>(id) as T

inline fun <reified T : View> View.find(id: Int): T = findViewById<View>(id) as T

/** Sets the background from a drawable or colour resource. A View does not keep the id, so it cannot be read. */
var View.backgroundResource: Int
    get() = throw UnsupportedOperationException("a View does not keep its background resource id")
    set(value) = setBackgroundResource(value)

var TextView.textColor: Int
    get() = currentTextColor
    set(value) = setTextColor(value)

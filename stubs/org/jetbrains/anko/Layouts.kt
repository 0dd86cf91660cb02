/*
 * Stand-in for Anko's layout DSL (org.jetbrains.anko, not served).
 * Written from the app's calls in GuideActivity and ReminderActivity: linearLayout { }, textView(text) { },
 * textView { }, imageView { } and view { } on a ViewGroup, and .lparams { } on a view built inside
 * linearLayout { }.
 * Each builder creates the view with the ViewGroup's context, runs its block on it, then adds it to
 * that ViewGroup (keeping any layoutParams the block set) and returns it.
 */
package org.jetbrains.anko

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

/** The LinearLayout that linearLayout { } builds; its block can give each child LinearLayout params. */
class _LinearLayout(context: Context) : LinearLayout(context) {
    /** Replaces this view's layout params with wrap-content LinearLayout params that init then adjusts. */
    fun <T : View> T.lparams(init: LinearLayout.LayoutParams.() -> Unit): T {
        layoutParams = LinearLayout.LayoutParams(wrapContent, wrapContent).apply(init)
        return this
    }
}

fun ViewGroup.linearLayout(init: _LinearLayout.() -> Unit): LinearLayout = addBuilt(_LinearLayout(context), init)

/** A TextView showing text (none when null). */
fun ViewGroup.textView(text: CharSequence? = null, init: TextView.() -> Unit): TextView {
    val textView = TextView(context)
    // Text is set before init here, so init can replace it; Anko sets it after init.
    if (text != null) textView.text = text
    return addBuilt(textView, init)
}

fun ViewGroup.imageView(init: ImageView.() -> Unit): ImageView = addBuilt(ImageView(context), init)

fun ViewGroup.view(init: View.() -> Unit): View = addBuilt(View(context), init)

private fun <T : View> ViewGroup.addBuilt(view: T, init: T.() -> Unit): T {
    view.init()
    addView(view)
    return view
}

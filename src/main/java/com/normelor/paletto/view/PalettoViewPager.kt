/*
 * Provides a ViewPager that ignores touch and changes pages only from code, with no scrolling
 * animation. Both constructors replace the pager's private scroller by reflection. If that lookup
 * fails, the stack trace is printed and the stock scroller stays, so page changes animate as
 * usual.
 */
package com.normelor.paletto.view

import android.content.Context
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.animation.DecelerateInterpolator
import android.widget.Scroller

class PalettoViewPager : ViewPager {

    constructor(context: Context) : super(context) {
        setMyScroller()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        setMyScroller()
    }


    // Swaps ViewPager's private scroller for one that changes pages without animation
    private fun setMyScroller() {
        try {
            val scrollerField = ViewPager::class.java.getDeclaredField("mScroller")
            scrollerField.isAccessible = true
            scrollerField.set(this, MyScroller(context))
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    // Paging by touch is disabled
    override fun onInterceptTouchEvent(event: MotionEvent): Boolean  = false

    /**
     * Returning false here as well means touch never drags pages.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean = false

    inner class MyScroller(context: Context) : Scroller(context, DecelerateInterpolator()) {
        /**
         * Whatever duration the pager asks for, zero is used instead, so every scroll finishes at
         * once.
         */
        override fun startScroll(startX: Int, startY: Int, dx: Int, dy: Int, duration: Int) {
            super.startScroll(startX, startY, dx, dy, 0)
        }
    }

}

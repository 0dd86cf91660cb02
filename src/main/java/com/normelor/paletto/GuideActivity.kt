/*
 * Runs a four-page walkthrough in a pager, with one dot indicator per page and a button that
 * advances the pages. onCreate inflates the layout and wires the button. It then builds the dots
 * before the pager so that selectDot has children to mark. The adapter builds each page in code
 * and finds its title, description and image resources by the page number, so page 0 reads the
 * resources whose names end in 1. The last page gets a full-size layout. Reaching it restyles the
 * button, and pressing the button there finishes the activity.
 */
package com.normelor.paletto

import android.graphics.Typeface
import android.os.Bundle
import android.support.v4.view.BetterViewPager
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.support.v7.app.AppCompatActivity
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout

import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.dip
import org.jetbrains.anko.imageView
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.view
import org.jetbrains.anko.wrapContent

class GuideActivity : AppCompatActivity() {

    /**
     * Sets the number of pages and the number of dots, and PAGER_COUNT - 1 (that is, 3) is the
     * index treated as the last page.
     */
    private val PAGER_COUNT = 4

    /**
     * These views are looked up lazily on first access, so they must not be read before
     * setContentView runs in onCreate.
     */
    val dotContainer: LinearLayout by lazy { findViewById(R.id.dot_container) as LinearLayout }
    val btnNext: Button by lazy { findViewById(R.id.btn_next) as Button }
    val pager: BetterViewPager by lazy { findViewById(R.id.pager) as BetterViewPager }
    val adapter: VideoAdapter by lazy { VideoAdapter() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_guide)

        with(btnNext, {
            setOnClickListener {
                // On the last page (index 3) the button closes the guide. On any earlier page it
                // scrolls one page forward with animation.
                if(pager.currentItem == PAGER_COUNT - 1)
                    finish()
                else
                    pager.setCurrentItem(pager.currentItem + 1, true)
            }
        })

        val navBar = findViewById(R.id.view_navigation_bar) as LinearLayout
        // Moves the navigation bar to the end of its parent's child order, so it draws over its
        // siblings.
        navBar.bringToFront()

        initPagerDots()
        initPager()
    }

    fun initPagerDots(){
        with(dotContainer){
            // Adds one 7dp dot per page with 5dp on each side. The selector background shows which
            // dot has isSelected set.
            for(i in 1..PAGER_COUNT)
                view {
                    backgroundResource = R.drawable.guide_dot_selector
                    layoutParams = LinearLayout.LayoutParams(dip(7), dip(7)).apply {
                        leftMargin = dip(5)
                        rightMargin = dip(5)
                    }
                }

            // Marks the first dot, so the indicator matches page 0 before any swipe happens.
            selectDot(0)
        }
    }

    fun selectDot(i: Int) {
        with(dotContainer, {
            // Selects only the child at index i and clears the others. An index with no child
            // leaves every dot unselected.
            for(pos in 0..childCount - 1)
                getChildAt(pos).isSelected = pos == i
        })
    }

    fun initPager() {
        with(pager) {
            adapter = this@GuideActivity.adapter

            addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
                override fun onPageSelected(position: Int) {
                    selectDot(position)
                    // The last page gets white text, the gradient background and the get-started
                    // label. Every other page gets the next styling back, so swiping back from the
                    // last page undoes the change.
                    if(position == PAGER_COUNT - 1){
                        btnNext.setTextColor(this@GuideActivity.resources.getColor(R.color.white100))
                        btnNext.backgroundResource = R.drawable.guide_button_gradient_bg
                        btnNext.setText(R.string.guide_get_started)
                    }else{
                        btnNext.setTextColor(this@GuideActivity.resources.getColor(R.color.colorPrimary))
                        btnNext.backgroundResource = R.drawable.guide_button_next_bg
                        btnNext.setText(R.string.guide_next)
                    }
                }
            })
        }
    }

    inner class VideoAdapter : PagerAdapter() {
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val rootView = createPagerViewBy(position)

            // Keep the description layout above the image
            (rootView.findViewById(R.id.ll_description) as LinearLayout?)?.bringToFront()

            // The returned view is itself the page key. isViewFromObject matches it by equality,
            // and destroyItem removes it.
            container.addView(rootView)
            return rootView
        }

        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            // Only View keys are removed, and any other object is ignored.
            if(obj is View)
                container.removeView(obj)
        }

        override fun isViewFromObject(view: View, obj: Any): Boolean {
            return view == obj
        }

        override fun getCount(): Int = PAGER_COUNT

        fun createPagerViewBy(position: Int): View {
            // Names are built from position + 1, so position 2 looks up guide_title_3. A missing
            // name yields id 0, and getString then throws Resources.NotFoundException.
            val titleId = resources.getIdentifier("guide_title_${position + 1}", "string", packageName)
            val title = getString(titleId)

            val descriptionId = resources.getIdentifier("guide_description_${position + 1}", "string", packageName)
            val description = getString(descriptionId)

            // Only index 3 takes the full layout. Indices 0 to 2 get the half layout with their
            // own image.
            return if(position == PAGER_COUNT - 1)
                createFullVideoView(title, description)
            else
                createHalfVideoView(position, title, description)
        }

        fun createHalfVideoView(position: Int, title: String, description: String): View {
            return RelativeLayout(this@GuideActivity).apply {
                backgroundResource = R.color.colorPrimary

                // The text block is pinned to the bottom. The image's ABOVE rule refers to this
                // id, so the picture fills only the space above the text.
                linearLayout() {
                    id = R.id.ll_description
                    orientation = LinearLayout.VERTICAL
                    gravity = Gravity.CENTER_HORIZONTAL

                    layoutParams = RelativeLayout.LayoutParams(matchParent, wrapContent).apply {
                        addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE)
                    }

                    textView(title){
                        textColor = resources.getColor(R.color.white100)
                        textSize = 18F
                        setTypeface(null, Typeface.BOLD)
                    }.lparams {
                        topMargin = dip(20)
                        bottomMargin = dip(13)
                    }

                    textView(description) {
                        gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
                        textColor = resources.getColor(R.color.white100)
                        textSize = 14F
                    }.lparams {
                        // The 96dp bottom margin keeps the text clear of the space at the bottom
                        // of the page.
                        bottomMargin = dip(96)
                    }
                }

                imageView {
                    id = R.id.image
                    scaleType = ImageView.ScaleType.FIT_XY

                    layoutParams = RelativeLayout.LayoutParams(matchParent, matchParent).apply {
                        addRule(RelativeLayout.ABOVE, R.id.ll_description)
                    }

                    // The drawable is chosen by position + 1, so position 1 loads walkthough_2.
                    val resId = resources.getIdentifier("walkthough_${position + 1}", "drawable", packageName)
                    setImageResource(resId)
                }
            }
        }

        fun createFullVideoView(title: String, description: String): View {
            return RelativeLayout(this@GuideActivity).apply {
                // The text block carries the same id, so the bringToFront lookup in
                // instantiateItem finds it on this page too.
                linearLayout() {
                    id = R.id.ll_description
                    orientation = LinearLayout.VERTICAL

                    layoutParams = RelativeLayout.LayoutParams(matchParent, wrapContent).apply {
                        addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE)
                    }

                    textView(title){
                        textColor = resources.getColor(android.R.color.black)
                        textSize = 60F
                    }.lparams {
                        bottomMargin = dip(30)
                        leftMargin = dip(35)
                        rightMargin = dip(10)
                    }

                    textView(description) {
                        textColor = resources.getColor(android.R.color.black)
                        textSize = 14F
                    }.lparams {
                        bottomMargin = dip(96)
                        leftMargin = dip(35)
                        rightMargin = dip(10)
                    }
                }

                // This image has no ABOVE rule and fills the whole page behind the text. It is
                // added after the text, so it only stays underneath because instantiateItem brings
                // the text block to the front.
                imageView {
                    id = R.id.image
                    scaleType = ImageView.ScaleType.FIT_XY

                    // Uses one fixed drawable instead of a lookup by position.
                    setImageResource(R.drawable.walkthrough_3_bg)

                    layoutParams = RelativeLayout.LayoutParams(matchParent, matchParent)
                }
            }
        }
    }
}

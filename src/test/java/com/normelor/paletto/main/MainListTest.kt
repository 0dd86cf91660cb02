/*
 * Tests the main screen's list tab and grid tab on the six diaries seeded by startMain. The list
 * test covers newest-first order, the date title that follows the top row, the ad at the fifth
 * row, and scrolling the list from a calendar pick. The grid test covers month headers, the
 * thumbnail and opening the detail screen for result.
 */
package com.normelor.paletto.main

import android.support.v7.widget.RecyclerView
import android.widget.CheckedTextView
import android.widget.ImageView
import android.widget.TextView
import com.normelor.paletto.DetailActivity
import com.normelor.paletto.MainActivity
import com.normelor.paletto.R
import com.normelor.paletto.core.DIARY_ID
import com.prolificinteractive.materialcalendarview.CalendarDay
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.text.DateFormat
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class MainListTest {
    private fun title(main: MainActivity) = main.findViewById<TextView>(R.id.title).text.toString()
    /**
     * Medium date in the default locale, the same format the title is compared in.
     */
    private fun day(dt: Long) = DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date(dt))

    @Test
    fun listNewestFirstTitleFollowsRowsCalendarScrollsList() {
        val main = startMain()
        val list = main.list!!
        assertEquals((1..6).map { "diary $it" }, main.adapterDiary.items!!.map { it.content })
        assertEquals(listOf("diary 1", "diary 2"), rows(list).take(2))
        // The title shows the top row's day: Mar 20, since at uses Calendar's zero-based months (2
        // is March).
        assertEquals(day(at(2, 20)), title(main))

        val manager = list.layoutManager as android.support.v7.widget.LinearLayoutManager
        // Adapter position 2 (diary 3) at the top gives diary 3, diary 4, then the ad at position
        // 4, and the title moves to Mar 5.
        manager.scrollToPositionWithOffset(2, 0)
        idle()
        assertEquals(listOf("diary 3", "diary 4", "ad"), rows(list).take(3)) // the fifth row is an ad
        assertEquals(day(at(2, 5)), title(main))
        manager.scrollToPositionWithOffset(0, 0)
        idle()
        // Back at the top, diary 5 is not attached, so its later appearance comes from the
        // calendar pick.
        assertFalse(rows(list).contains("diary 5"))

        // expand the app bar, go to February and pick the 14th: the list scrolls that diary into view
        main.findViewById<android.view.View>(R.id.btn_main_appbar).performClick()
        idle(1)
        main.calendarView.setCurrentDate(CalendarDay.from(2026, 1, 1))
        idle(1)
        assertEquals(day(CalendarDay.from(2026, 1, 1).date.time), title(main)) // a month change shows in the title
        // the pager holds three months of day views; DayView is package-private, its getDate() public
        all(main.calendarView, CheckedTextView::class.java).first { day ->
            day.javaClass.getMethod("getDate").apply { isAccessible = true }.invoke(day) == CalendarDay.from(2026, 1, 14)
        }.performClick()
        idle(1)
        assertTrue(rows(list).contains("diary 5"))
        // Child 0's tag is the Diary it shows; the cast would throw if an ad row were on top.
        assertEquals(day((list.getChildAt(0).tag as com.normelor.paletto.model.Diary).createdAt), title(main))
    }

    @Test
    fun gridTabShowsMonthsAndThumbnailsAndOpensDetail() {
        val main = startMain()
        main.tabLayout.getTabAt(1)!!.select()
        idle(1)
        assertEquals(1, main.viewPager.currentItem)
        val grid = main.findViewById<RecyclerView>(R.id.rv_main_diary_grid)
        val headers = all(grid, TextView::class.java).map { it.text.toString() }
        // Every TextView in the grid is a month header, newest month first.
        assertEquals(listOf("March 2026", "February 2026"), headers)
        // 8 = 6 diaries + 2 month headers.
        assertEquals(8, grid.adapter.itemCount)
        val cells = all(grid, ImageView::class.java)
        // ImageView order follows the grid's children, so cells[1] is diary 2, the only diary
        // seeded with a thumbnail.
        assertNotNull(cells[1].drawable) // diary 2 has a thumbnail

        cells[1].performClick()
        val started = shadowOf(main).nextStartedActivityForResult
        assertEquals(DetailActivity::class.java.name, started.intent.component!!.className)
        assertEquals(2, started.intent.getIntExtra(DIARY_ID, -1))
        // Detail opens for result, carrying the diary id and REQ_CODE_DIARY_DETAIL.
        assertEquals(main.REQ_CODE_DIARY_DETAIL, started.requestCode)
    }
}

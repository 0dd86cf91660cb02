package com.normelor.paletto.view

import android.app.Activity
import com.prolificinteractive.materialcalendarview.CalendarDay
import com.prolificinteractive.materialcalendarview.MaterialCalendarView
import java.util.Calendar
import java.util.Date

/**
 * The app-bar calendar: hands day taps and month pages to the main screen as Calendars, and moves to
 * a date without calling back. A month change while the calendar is hidden leaves a relayout for
 * the next time it shows (months differ in week rows, so in height).
 */
class DiaryCalendarViewWrapper private constructor(val activity: Activity, val calendarView: MaterialCalendarView) {

    object Wrapper {
        fun wrap(activity: Activity, calendarView: MaterialCalendarView) = DiaryCalendarViewWrapper(activity, calendarView)
    }

    interface OnDateChangedListener {
        fun onCalendarDateChanged(widget: MaterialCalendarView, date: Calendar)
    }

    interface OnMonthChangedListener {
        fun onCalendarMonthChanged(widget: MaterialCalendarView, date: Calendar, returnThis: MonthChangedResult): MonthChangedResult
    }

    /**
     * What the month listener asks for: relayout the calendar now (true) or when it next shows.
     */
    class MonthChangedResult {
        var relayoutNow = false
            private set

        fun setRelayoutCalendarView(relayout: Boolean) {
            relayoutNow = relayout
        }
    }

    private var relayoutNeeded = false
    private var silent = false
    private var monthListener: OnMonthChangedListener? = null

    init {
        val today = CalendarDay.today()
        // This runs before the month listener is attached below, so moving to today fires nothing.
        calendarView.setCurrentDate(today)
        calendarView.setSelectedDate(today)
        calendarView.setOnMonthChangedListener { widget, date -> onMonthChanged(widget, date) }
    }

    fun setOnDateChangedListener(listener: OnDateChangedListener) {
        // Deselection events are dropped, so only a newly selected day reaches the listener.
        calendarView.setOnDateChangedListener { widget, date, selected ->
            if (selected) listener.onCalendarDateChanged(widget, date.calendar)
        }
    }

    fun setOnMonthChangedListener(listener: OnMonthChangedListener) {
        monthListener = listener
    }

    private fun onMonthChanged(widget: MaterialCalendarView, date: CalendarDay) {
        val listener = monthListener
        // While silent (setCurrentDate with notify false) or with no listener, a month change
        // still leaves a relayout owed.
        if (silent || listener == null) {
            relayoutNeeded = true
            return
        }
        // A fresh result goes to each call, so relayoutNow is false unless the listener sets it.
        if (listener.onCalendarMonthChanged(widget, date.calendar, MonthChangedResult()).relayoutNow) {
            relayoutCalendarView(true)
        } else {
            relayoutNeeded = true
        }
    }

    fun isCalendarViewRelayoutNeeded() = relayoutNeeded

    @Suppress("UNUSED_PARAMETER")
    fun relayoutCalendarView(animate: Boolean) {
        // The owed relayout is cleared before layout is requested.
        relayoutNeeded = false
        calendarView.requestLayout()
    }

    /**
     * Shows the month of dt and, with select, marks its day; with notify false the month listener
     * is not called.
     */
    fun setCurrentDate(dt: Long, select: Boolean, notify: Boolean) {
        val day = CalendarDay.from(Date(dt))
        silent = !notify
        try {
            calendarView.setCurrentDate(day)
            if (select) calendarView.setSelectedDate(day)
        } finally {
            // The finally block clears silent even if the calendar throws, so later month changes
            // reach the listener again.
            silent = false
        }
    }
}

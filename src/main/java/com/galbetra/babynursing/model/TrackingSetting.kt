/*
 * Stores one module's list settings and pages its date window. The window state is
 * dateSelectionData plus startDateData. syncDateSelection snaps the start to its period, sets the
 * end one unit later and names it, and backDate, nextDate and the two title methods all work from
 * that start with the same unit. A null start means the period holding now, so resetDates followed
 * by syncDateSelection returns the list to the present.
 */
package com.galbetra.babynursing.model

import com.fasterxml.jackson.annotation.JsonIgnore
import com.galbetra.babynursing.types.BreastType
import com.galbetra.babynursing.types.DataType
import com.galbetra.babynursing.types.DocType
import com.galbetra.babynursing.types.SummaryType
import com.galbetra.babynursing.types.TrackingType
import com.galbetra.babynursing.utils.DateUtility
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Per-module list settings: what the summary shows, and the date range (a day, week or month) the
 * list screen pages through with its bottom bar. The range runs from startDateData up to, not
 * including, endDateData.
 */
open class TrackingSetting : BaseModel {
    var trackingType: TrackingType = TrackingType.TrackingTypeUnknown
    var dataType: Int = DataType.Time.ordinal
    var summaryType: Int = SummaryType.MostRecent.ordinal
    var ozPerMinute: Float = 0f
    var breastSelected: Int? = BreastType.Both.value
    var showEmptySlots: Boolean = false
    var groupingInterval: Int = 0
    var stringData1: ArrayList<String> = ArrayList()

    /**
     * Must be one of the three DATE_SELECTION constants; any other string is treated as a day by
     * calendarUnit, periodStart and titleFor.
     */
    var dateSelectionData: String = DATE_SELECTION_TODAY
    var startDateData: Date? = null
    var endDateData: Date? = null
    var dateTitle: String = DATE_SELECTION_TODAY

    constructor() : super()

    constructor(trackingType: TrackingType) : super() {
        this.trackingType = trackingType
    }

    /** True when the range is a single day, so the list shows one section. */
    @get:JsonIgnore
    val isDateSelectionToday: Boolean?
        get() = dateSelectionData == DATE_SELECTION_TODAY

    /**
     * Per-type defaults. Types with their own subclass (pumping) set theirs before calling this,
     * so only the date range is set for them here.
     */
    open fun assignDefaults() {
        // Tracking types not listed here keep the values they already hold.
        when (trackingType) {
            TrackingType.TrackingTypeNursing -> {
                dataType = DataType.Time.ordinal
                summaryType = SummaryType.TodaysTotal.ordinal
                ozPerMinute = 0.5f
                breastSelected = BreastType.Both.value
            }
            TrackingType.TrackingTypeBottle, TrackingType.TrackingTypeDiaper, TrackingType.TrackingTypeSolids -> {
                dataType = DataType.Amount.ordinal
                summaryType = SummaryType.TodaysTotal.ordinal
            }
            TrackingType.TrackingTypeSleeping -> {
                dataType = DataType.Hours.ordinal
                summaryType = SummaryType.TodaysTotal.ordinal
            }
            TrackingType.TrackingTypeBath, TrackingType.TrackingTypeActivity,
            TrackingType.TrackingTypeDiary, TrackingType.TrackingTypeSize -> {
                dataType = DataType.Time.ordinal
                summaryType = SummaryType.MostRecent.ordinal
            }
            else -> {}
        }
        // The diary pages by month (its screen's month buttons), the other lists by day.
        dateSelectionData = if (trackingType == TrackingType.TrackingTypeDiary) DATE_SELECTION_THIS_MONTH else DATE_SELECTION_TODAY
        // Clearing first makes the sync start from now rather than from an old range in another
        // unit.
        resetDates()
        syncDateSelection()
    }

    /** Forgets the paged range, so the next sync starts from the period holding now. */
    fun resetDates() {
        startDateData = null
        endDateData = null
    }

    /** Fits the range and its title to the selection (day, week or month). */
    fun syncDateSelection() {
        // For a day selection, a start at 15:30 becomes that day's midnight and the end becomes
        // the next midnight. For a month, any day gives the first of that month and the first of
        // the next.
        val start = periodStart(startDateData ?: Date())
        startDateData = start
        endDateData = shift(start, 1)
        dateTitle = titleFor(start)
    }

    fun backDate() {
        // Steps one unit back from the period start and lets the sync snap it again; there is no
        // lower limit.
        startDateData = shift(periodStart(startDateData ?: Date()), -1)
        syncDateSelection()
    }

    /** Pages forward, but never to a period that starts in the future. */
    fun nextDate() {
        val next = shift(periodStart(startDateData ?: Date()), 1)
        // When viewing the current day, the next start is tomorrow's midnight, which is after now,
        // so the range stays and only the sync runs.
        if (!next.after(Date())) {
            startDateData = next
        }
        syncDateSelection()
    }

    /** Title of the period before the current range (the "previous" button's text). */
    fun startDateString(): String {
        return titleFor(shift(periodStart(startDateData ?: Date()), -1))
    }

    /** Title of the period after the current range, or null when that is still to come. */
    fun endDateString(): String? {
        val next = shift(periodStart(startDateData ?: Date()), 1)
        // A null result means the current period is the latest one.
        return if (next.after(Date())) null else titleFor(next)
    }

    private fun calendarUnit(): Int = when (dateSelectionData) {
        DATE_SELECTION_THIS_WEEK -> Calendar.WEEK_OF_YEAR
        DATE_SELECTION_THIS_MONTH -> Calendar.MONTH
        else -> Calendar.DAY_OF_YEAR
    }

    /**
     * Moves by whole days, weeks or months through DateUtility.addUnitToDate; a count of -1 goes
     * back one period.
     */
    private fun shift(date: Date, count: Int): Date = DateUtility.addUnitToDate(date, calendarUnit(), count)

    private fun periodStart(date: Date): Date = when (dateSelectionData) {
        DATE_SELECTION_THIS_WEEK -> DateUtility.getFirstDateOfWeekFrom(date)
        DATE_SELECTION_THIS_MONTH -> DateUtility.getFirstDateOfMonthFrom(date)
        else -> DateUtility.midnight(date)
    }

    private fun titleFor(start: Date): String {
        // Titles are picked by exact Date equality with the current and previous period starts, so
        // periodStart must return identical instants for the same period.
        val current = periodStart(Date())
        val previous = shift(current, -1)
        return when (dateSelectionData) {
            // The week label ends one day before the next week starts, so it names the week's
            // first and last days.
            DATE_SELECTION_THIS_WEEK -> when (start) {
                current -> DATE_SELECTION_THIS_WEEK
                previous -> "Last Week"
                else -> SimpleDateFormat("MMM d", Locale.US).format(start) + " - " +
                        SimpleDateFormat("MMM d", Locale.US).format(DateUtility.addDaysToDate(shift(start, 1), -1))
            }
            DATE_SELECTION_THIS_MONTH -> when (start) {
                current -> DATE_SELECTION_THIS_MONTH
                previous -> "Last Month"
                else -> SimpleDateFormat("MMMM yyyy", Locale.US).format(start)
            }
            else -> when (start) {
                current -> DATE_SELECTION_TODAY
                previous -> "Yesterday"
                else -> SimpleDateFormat("EEE, MMM d", Locale.US).format(start)
            }
        }
    }

    override fun docType(): String {
        return DocType.DOC_TYPE_TRACKING_SETTING.name
    }

    companion object {
        const val DATE_SELECTION_TODAY = "Today"
        const val DATE_SELECTION_THIS_WEEK = "This Week"
        const val DATE_SELECTION_THIS_MONTH = "This Month"
    }
}

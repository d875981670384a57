/*
 * Maps the date-range and summary buttons of a tracking settings screen onto a TrackingSetting
 * that a subclass supplies. Each tap handler writes one constant into the setting, and each
 * selection flag compares the setting against that same constant. The flags therefore reflect the
 * last tap, and saving is left to the subclass's saveAll.
 */
package com.galbetra.babynursing.shared

import com.galbetra.babynursing.model.TrackingSetting
import com.galbetra.babynursing.types.SummaryType

abstract class TrackingSettingsPresenter {

    abstract val trackingSetting: TrackingSetting

    val isTodayButtonSelected: Boolean
        get() = trackingSetting.dateSelectionData == TrackingSetting.DATE_SELECTION_TODAY
    val isWeekButtonSelected: Boolean
        get() = trackingSetting.dateSelectionData == TrackingSetting.DATE_SELECTION_THIS_WEEK
    val isMonthButtonSelected: Boolean
        get() = trackingSetting.dateSelectionData == TrackingSetting.DATE_SELECTION_THIS_MONTH

    /**
     * Summary type is stored as a SummaryType ordinal, so reordering that enum would change which
     * stored values count as daily or cumulative.
     */
    val isDailyButtonSelected: Boolean
        get() = trackingSetting.summaryType == SummaryType.TodaysAvg.ordinal
    val isCumulativeButtonSelected: Boolean
        get() = trackingSetting.summaryType == SummaryType.TodaysTotal.ordinal

    fun todayTapped() {
        trackingSetting.dateSelectionData = TrackingSetting.DATE_SELECTION_TODAY
    }

    fun weekTapped() {
        trackingSetting.dateSelectionData = TrackingSetting.DATE_SELECTION_THIS_WEEK
    }

    fun monthTapped() {
        trackingSetting.dateSelectionData = TrackingSetting.DATE_SELECTION_THIS_MONTH
    }

    fun dailyTapped() {
        trackingSetting.summaryType = SummaryType.TodaysAvg.ordinal
    }

    fun cumulativeTapped() {
        trackingSetting.summaryType = SummaryType.TodaysTotal.ordinal
    }

    abstract fun saveAll()
}

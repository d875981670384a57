/*
 * Recomputes every daily section, adds its totals into this section, and then derives the averages
 * before any per-day division.
 */
package com.galbetra.babynursing.nursing

import com.galbetra.babynursing.types.SummaryType
import java.util.Date

/**
 * The nursing list's summary over a date range. With SummaryType.TodaysAvg the count and totals are
 * per day (over the days that have records); otherwise they are cumulative. Averages stay per
 * feeding. bottleTotalAmount is always the whole range's sum.
 */
class NursingSectionSummary : NursingSectionBase() {
    lateinit var startDate: Date
    lateinit var endDate: Date
    var summaryType: SummaryType? = null

    fun calculateSummary(dailySections: ArrayList<NursingSectionDaily>, summaryType: SummaryType) {
        this.summaryType = summaryType
        resetFigures()
        for (daily in dailySections) {
            // Each day is recomputed here, so callers need not do it first. A feeding run never
            // spans two days, because each day's run state starts fresh.
            daily.calculateDailySummary()
            bothBreastCount += daily.bothBreastCount
            bothBreastTotalAmount += daily.bothBreastTotalAmount
            bothBreastTotalInSeconds += daily.bothBreastTotalInSeconds
            bottleCount += daily.bottleCount
            bottleTotalAmount += daily.bottleTotalAmount
        }
        // Averages come before the division, so they stay per feeding. For example, 10 feedings
        // and 20 oz over 2 days give 2 oz per feeding, then a count of 5 and a total of 10.
        calculateAverages()
        // The day count is the number of daily sections passed in. With no sections every figure
        // stays 0. bottleCount is never divided.
        if (summaryType == SummaryType.TodaysAvg && dailySections.isNotEmpty()) {
            bothBreastCount /= dailySections.size
            bothBreastTotalAmount /= dailySections.size
            bothBreastTotalInSeconds /= dailySections.size
        }
    }

    companion object {
        fun nursingSummaryTableSection(title: String, startDate: Date, endDate: Date): NursingSectionSummary {
            val section = NursingSectionSummary()
            section.title = title
            section.startDate = startDate
            section.endDate = endDate
            section.expanded = true
            return section
        }
    }
}

/*
 * Builds one day's section and recomputes its figures from sectionData, which must be filled
 * before calculateDailySummary runs.
 */
package com.galbetra.babynursing.nursing

import java.util.Date

/**
 * One day of the nursing list: its nursings, merged bottles and empty hour slots in sectionData.
 */
class NursingSectionDaily : NursingSectionBase() {
    lateinit var date: Date

    /**
     * Starts from zero on every call, so calling it again, as the summary does, never doubles the
     * figures.
     */
    fun calculateDailySummary() {
        resetFigures()
        for (data in sectionData) addRecord(data)
        calculateAverages()
    }

    companion object {
        fun nursingDailyTableSection(date: Date): NursingSectionDaily {
            val section = NursingSectionDaily()
            section.date = date
            section.title = section.formatDateLabel(date)
            return section
        }
    }
}

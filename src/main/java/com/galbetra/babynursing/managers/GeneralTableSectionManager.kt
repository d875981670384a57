/*
 * Turns a time-ordered list of tracking records into per-day table sections, with the newest day
 * first. The plain variant only groups records by calendar day. The empty-slot variant walks each
 * day hour by hour: preFill inserts EmptySlotData rows for the uncovered hours before each record,
 * and postFill adds rows after the last record up to the next midnight, while records are tagged
 * in BorderManager with 0, 1 or -1. One GregorianCalendar is passed through the helpers, and each
 * record's end time is carried forward as the start of the next gap.
 */
package com.galbetra.babynursing.managers

import com.galbetra.babynursing.model.EmptySlotData
import com.galbetra.babynursing.model.GeneralTracking
import com.galbetra.babynursing.sections.TrackingDailyTableSection
import com.galbetra.babynursing.types.TrackingType
import com.galbetra.babynursing.utils.DateUtility
import java.util.Date
import java.util.GregorianCalendar

class GeneralTableSectionManager {

    companion object {

        private fun postFillTableWithEmptySlots(prevGeneralTracking : GeneralTracking?,
                                                startDate: Date,
                                                dailyTableSection: TrackingDailyTableSection,
                                                cal: GregorianCalendar) {

            // add empty slots from prev time
            var postMarkerDate = startDate?.let {
                // If the previous record started in the same hour as the fill start, that hour
                // already shows the record, so filling begins an hour later; e.g. a record from
                // 14:10 to 14:40 moves the start to 15:40 before dateWithNoMinutes is applied.
                if (prevGeneralTracking != null && DateUtility.isSameHour(it, prevGeneralTracking!!.startTime)) {
                    DateUtility.addHoursToDate(cal, it, 1)
                } else {
                    startDate
                }
            } ?: startDate!!
            val tomorrow = DateUtility.tomorrowMidnight(cal, dailyTableSection.date)
            postMarkerDate = DateUtility.dateWithNoMinutes(cal, postMarkerDate!!)

            // Adds nothing when the adjusted start is not before tomorrow.
            while (postMarkerDate.before(tomorrow))
            {
                val emptySlot = EmptySlotData.emptySlotData(postMarkerDate)
                dailyTableSection.sectionData.add(emptySlot)
                postMarkerDate = DateUtility.addHoursToDate(cal, postMarkerDate, 1)
            }
        }

        private fun preFillTableWithEmptySlots(startDate: Date,
                                               generalTracking: GeneralTracking,
                                               prevGeneralTracking : GeneralTracking?,
                                               dailyTableSection: TrackingDailyTableSection,
                                               cal: GregorianCalendar) : Date {

            // add empty slots from prev time
            var filledSlot = false
            // Steps in one-hour increments from startDate, which is midnight or the previous
            // record's end, toward the record's start; e.g. from 00:00 to a record at 02:15, the
            // checks at 00:00 and 01:00 (135 and 75 minutes away) add slots, while 02:00 (15
            // minutes away) does not.
            var nextDate = startDate
            val endDate = generalTracking.startTime
            while (nextDate.before(endDate)) {

                val willAddRecord = willAddEmptySlotRecord(nextDate, endDate)
                if (willAddRecord) {
                    // if slot is not in same hour, add it
                    if (prevGeneralTracking == null || !DateUtility.isSameHour(cal, nextDate, prevGeneralTracking!!.startTime)) {
                        val emptySlot = EmptySlotData.emptySlotData(DateUtility.dateWithNoMinutes(cal, nextDate))
                        dailyTableSection.sectionData.add(emptySlot)
                    }
                    filledSlot = true
                }
                nextDate = DateUtility.addHoursToDate(cal, nextDate, 1)
            }

            dailyTableSection.sectionData.add(generalTracking)

            // should we add a daily border
            if (filledSlot) {
                // if empty slot, tracking slot should start new column/border, prev should end
                var borderManger = BorderManager
                borderManger.addBorder(generalTracking, 1)
                borderManger.addBorder(prevGeneralTracking, -1)
            } else if (prevGeneralTracking != null) {
                // Without a gap, the previous record is marked -1 only when the day changes;
                // consecutive records on one day get no extra mark.
                if (!DateUtility.isSameDay(cal, generalTracking.startTime, prevGeneralTracking.startTime)) { // if not same day, new border
                    // should we add a daily border
                    var borderManger = BorderManager
                    borderManger.addBorder(prevGeneralTracking, -1)
                }
            }

            // The end time becomes the start of the next gap, so back-to-back or overlapping
            // records produce no empty rows between them.
            return generalTracking.endTime
        }

        private fun willAddEmptySlotRecord(startDate: Date, endDate: Date) : Boolean {
            // Absolute difference in whole minutes, truncated by integer division: 30 min 59 s
            // gives 30 and adds no slot, while 31 minutes does.
            val diffInMinutes = Math.abs(endDate.time - startDate.time) / 60 / 1000
            return diffInMinutes > 30
        }

        fun dailyTableSectionsNoEmptySlots(generalTrackings: ArrayList<GeneralTracking>, trackingType: TrackingType) : ArrayList<TrackingDailyTableSection> {

            val dailyTableSections = ArrayList<TrackingDailyTableSection>()
            var dailyTableSection : TrackingDailyTableSection? = null
            // prevDate only tells the first record apart. Day changes are checked against the
            // current section's date, so the input must be sorted by start time, or a day can
            // reappear as a second section.
            var prevDate : Date? = null

            for (generalTracking in generalTrackings)
            {
                var nextDate = generalTracking.startTime
                if (prevDate == null) { // if first record
                    prevDate = nextDate
                    dailyTableSection = TrackingDailyTableSection.dailyTableSections(nextDate!!, trackingType)
                    dailyTableSections.add(dailyTableSection)
                } else { // if not prv update date
                    prevDate = nextDate

                    // check for new section if this record is created tomorrow
                    if (!DateUtility.isSameDay(nextDate, dailyTableSection!!.date!!)) {
                        dailyTableSection = TrackingDailyTableSection.dailyTableSections(nextDate!!, trackingType)
                        dailyTableSections.add(dailyTableSection)
                    }
                }

                dailyTableSection!!.sectionData.add(generalTracking)
            }

            // reverse the array so latest is on top
            dailyTableSections.reverse()

            // Sections are reversed, but the records inside each section keep their input order.
            return dailyTableSections
        }

        fun dailyTableSectionsWithEmptySlots(generalTrackings: ArrayList<GeneralTracking>, trackingType: TrackingType) : ArrayList<TrackingDailyTableSection> {

            val dailyTableSections = ArrayList<TrackingDailyTableSection>()
            var dailyTableSection : TrackingDailyTableSection? = null
            var prevGeneralTracking : GeneralTracking? = null
            var prevDate : Date? = null

            var cal = GregorianCalendar()

            // Marks for this tracking type are cleared before rebuilding; every record then gets 0
            // before the helpers may add 1 or -1.
            BorderManager.clearBordersForTrackingType(trackingType)

            for (generalTracking in generalTrackings)
            {
                BorderManager.addBorder(generalTracking, 0)

                if (prevDate == null) { // if first record
                    // The first day's gap is measured from that day's midnight, so the hours
                    // before the first record become empty rows.
                    prevDate = DateUtility.midnight(cal, generalTracking.startTime)
                    dailyTableSection = TrackingDailyTableSection.dailyTableSections(prevDate, trackingType)
                    dailyTableSections.add(dailyTableSection)
                    prevDate = preFillTableWithEmptySlots(prevDate, generalTracking, prevGeneralTracking, dailyTableSection, cal)
                } else { // if not prv update date

                    // check for new section if this record is created tomorrow
                    if (DateUtility.midnight(cal, dailyTableSection!!.date) != DateUtility.midnight(cal, generalTracking.startTime)) {

                        // fill up the rest of the day with empty slots
                        postFillTableWithEmptySlots(prevGeneralTracking, prevDate, dailyTableSection, cal)

                        // The previous day is closed from the last record's end time before the
                        // new section opens, and the new day's gap again starts at midnight.
                        prevDate = DateUtility.midnight(cal, generalTracking.startTime)
                        dailyTableSection = TrackingDailyTableSection.dailyTableSections(prevDate, trackingType)
                        dailyTableSections.add(dailyTableSection)
                        prevDate = preFillTableWithEmptySlots(prevDate, generalTracking, prevGeneralTracking, dailyTableSection, cal)
                    }
                    else {
                        // On the same day, the gap runs from the previous record's end to this
                        // record's start.
                        prevDate = preFillTableWithEmptySlots(prevDate, generalTracking, prevGeneralTracking, dailyTableSection, cal)
                    }
                }

                prevGeneralTracking = generalTracking
            }

            // fill up end of day with empty slots
            if (prevDate != null && dailyTableSection != null) {

                // add empty slots for the rest of the day
                postFillTableWithEmptySlots(prevGeneralTracking, prevDate, dailyTableSection, cal)

                // add daily border since it the last one
                BorderManager.addBorder(prevGeneralTracking, -1)
            }

            // reverse the array so latest is on top
            dailyTableSections.reverse()

            // An empty input list yields an empty list, with only the clearing step done.
            return dailyTableSections
        }

    }
}

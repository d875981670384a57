package com.galbetra.babynursing.nursing

import com.galbetra.babynursing.bottle.BottleCouchMgr
import com.galbetra.babynursing.managers.BorderManager
import com.galbetra.babynursing.model.EmptySlotData
import com.galbetra.babynursing.model.GeneralTracking
import com.galbetra.babynursing.settings.TrackingSettingsMgr
import com.galbetra.babynursing.types.BreastType
import com.galbetra.babynursing.utils.DateUtility.Companion.addHoursToDate
import com.galbetra.babynursing.utils.DateUtility.Companion.dateWithNoMinutes
import com.galbetra.babynursing.utils.DateUtility.Companion.isMidnightHour
import com.galbetra.babynursing.utils.DateUtility.Companion.isSameDay
import com.galbetra.babynursing.utils.DateUtility.Companion.isSameHour
import com.galbetra.babynursing.utils.DateUtility.Companion.midnight
import com.galbetra.babynursing.utils.DateUtility.Companion.tomorrowMidnight
import java.util.Date
import java.util.GregorianCalendar
import java.util.TimeZone

class NursingTableSectionManager {

    companion object {

        /*
         * get ArrayList<NursingSectionDaily>
         * Returns ArrayList<NursingSectionDaily> with sections from most recent day to oldest
         * Each element in ArrayList<NursingSectionDaily> represents one day section in the table and in each section in sectionData we have ArrayList of tracks and empty slots
         * So each object has header and list of tracks
         */
        fun nursingDailyTableSection(babyId: String,
                                     startDate: Date,
                                     endDate: Date,
                                     breastType: BreastType,
                                     includeBottle: Boolean): ArrayList<NursingSectionDaily> {

            val sectionObjects = ArrayList<NursingSectionDaily>()
            val tmpFilterObjects = filteredNursings(babyId, startDate, endDate, breastType, includeBottle)

            // The border map is cleared on every call, so borders from an earlier range never
            // carry into this one.
            BorderManager.mNursingBorder.clear()

            // One calendar in the device's default time zone serves every helper, so day and hour
            // boundaries are local ones.
            val gc = GregorianCalendar(TimeZone.getDefault())

            // every day gets its own section
            var currNursingSection: NursingSectionDaily? = null

            var currStartDate: Date? = null
            var currRecord: GeneralTracking? = null
            var prevRecord: GeneralTracking? = null

            //now we want to group tracks by day and to add it in one element in our section array
            for (tracking in tmpFilterObjects) {

                // Every record starts at border 0; the fill steps below may overwrite it with 1 or
                // -1.
                BorderManager.addNursingBorder(tracking, 0)

                // currStartDate always holds the end time of the record placed last, and the next
                // gap is measured from it.
                currStartDate = if(currStartDate == null){
                    //first record creates the first section
                    val tmpDate = midnight(gc, tracking.startTime)

                    // For the first record prevRecord ends up null because currRecord is still
                    // unset, and filling starts at that day's midnight, so the section gets empty
                    // hours from 00:00.
                    currNursingSection = NursingSectionDaily.nursingDailyTableSection(tmpDate)
                    prevRecord = currRecord
                    currRecord = tracking
                    val nextStartDate = preFillTableSectionWithEmptySlots(tmpDate, tracking,
                            prevRecord, currNursingSection, gc)

                    //add to sectionObjects
                    sectionObjects.add(currNursingSection)

                    nextStartDate
                } else {
                    val rawDate = currStartDate

                    //Check if we already have object for this year/day and add that next track under same section
                    if (midnight(gc, currNursingSection!!.date) ==
                            midnight(gc, tracking.startTime)) {
                        prevRecord = currRecord
                        currRecord = tracking
                        preFillTableSectionWithEmptySlots(rawDate,
                                tracking,
                                prevRecord, currNursingSection, gc)

                    } else {
                        //... and finally if we don't have that day then we must fill spaces between nursings and create new section

                        //post fill previous day
                        postFillTableWithEmptySlots(currRecord,
                                rawDate,
                                currNursingSection, gc)


                        // and finally pre fill next day
                        val tmpDate = midnight(gc, tracking.startTime)

                        // Days with no records between two tracked days get no section; the new
                        // section is always the day of this record.
                        currNursingSection = NursingSectionDaily.nursingDailyTableSection(tmpDate)

                        prevRecord = currRecord
                        currRecord = tracking

                        val nextStartDate = preFillTableSectionWithEmptySlots(tmpDate, tracking,
                                prevRecord, currNursingSection, gc)

                        //add to sectionObjects
                        sectionObjects.add(currNursingSection)

                        nextStartDate
                    }
                }
            }

            //after all records ended we need to post fill our last day with empty slots record
            if (currStartDate != null && currNursingSection != null) {
                // The last day is padded from the end of the final record up to the following
                // midnight.
                postFillTableWithEmptySlots(currRecord,
                        currStartDate,
                        currNursingSection, gc)

                //update last record border
                BorderManager.addNursingBorder(currRecord, -1)
            }

            //after all reverse array
            sectionObjects.reverse()

            return sectionObjects
        }

        /*
         * PreFill current day with hourly empty slot records while the gap to the nursing is more than 30 minutes. Add also nursing record to section data
         * @param startDate date to start filling from
         * @param currTracking current nursing record
         * @param prevTracking previous nursing record, if any
         * @param currNursingSection NursingSection to which we add tracking record
         * @return end time of the current nursing record
         *
         */
        private fun preFillTableSectionWithEmptySlots(startDate: Date, currTracking: GeneralTracking,
                                                      prevTracking: GeneralTracking?,
                                                      currNursingSection: NursingSectionDaily, gc: GregorianCalendar): Date {
            var tmpDate: Date = startDate
            var didAddRecordFillingHours = false

            //1. Start with first day record time
            while (tmpDate.before(currTracking.startTime)) {
                // With the previous record ending at 9:10 and this one starting at 11:45, the gaps
                // are 155, 105 and 45 minutes, so slots for 9:00, 10:00 and 11:00 are candidates.
                if (willAddEmptySlotRecord(tmpDate, currTracking.startTime)) {
                    //skip the empty slot if the previous nursing is in the same hour
                    if (prevTracking == null || !isSameHour(gc, tmpDate, prevTracking.startTime))
                        currNursingSection.sectionData.add(EmptySlotData.emptySlotData(dateWithNoMinutes(gc, tmpDate)))
                    didAddRecordFillingHours = true
                }
                // After the first step tmpDate is always on a whole hour.
                tmpDate = dateWithNoMinutes(gc, addHoursToDate(gc, tmpDate, 1))
            }

            //now add currNursing
            currNursingSection.sectionData.add(currTracking)

            // A gap over 30 minutes splits the run, so this record opens a new run and the
            // previous one closes its own.
            if(didAddRecordFillingHours) {
                //Current nursing is not following last one, we need to update borders
                BorderManager.addNursingBorder(currTracking, 1)

                //and to update border for prev record
                BorderManager.addNursingBorder(prevTracking, -1)
            }

            // A record in the midnight hour opens a new day, so the previous record is marked as
            // closing its run when it lies on another day or does not exist.
            if (isMidnightHour(gc, currTracking.startTime)) {
                if (prevTracking != null) {
                    if(!isSameDay(gc, currTracking.startTime, prevTracking.startTime))
                        BorderManager.addNursingBorder(prevTracking, -1)
                } else {
                    BorderManager.addNursingBorder(prevTracking, -1)
                }
            }

            return currTracking.endTime
        }


        /*
         * PostFill end of last day with empty slots
         *
         */
        private fun postFillTableWithEmptySlots(currTracking: GeneralTracking?, currStartDate: Date, currNursingSection: NursingSectionDaily, gc: GregorianCalendar) {
            //post fill
            var tmpDate = dateWithNoMinutes(gc, if(currTracking != null && isSameHour(gc, currStartDate, currTracking.startTime)) addHoursToDate(gc, currStartDate, 1) else currStartDate)
            // The end is exclusive: for a last record of 14:20 to 14:40 the start rounds to 15:00,
            // giving nine slots, 15:00 to 23:00. A record ending after this midnight adds none.
            val endDate = tomorrowMidnight(gc, currNursingSection.date)
            while (tmpDate.before(endDate)) {
                currNursingSection.sectionData.add(EmptySlotData.emptySlotData(tmpDate))
                tmpDate = addHoursToDate(gc, tmpDate, 1)
            }
        }

        private fun willAddEmptySlotRecord(startDate: Date, endDate: Date): Boolean{
            // The gap is taken in whole minutes and must be strictly over 30, so exactly 30
            // minutes adds no slot; the order of the two dates does not matter.
            return Math.abs(endDate.time - startDate.time) / 60000 > 30L
        }

        private fun filteredNursings(babyId: String,
                                     startDate: Date,
                                     endDate: Date,
                                     breastType: BreastType,
                                     includeBottle: Boolean): ArrayList<GeneralTracking> {

            //1. filter by nursing and breast type
            val tmpFilterObjects = when(breastType){
                BreastType.Both ->   NursingCouchMgr.nursings(babyId, startDate, endDate)
                BreastType.Left -> NursingCouchMgr.nursingsByBreast(babyId, startDate, endDate, true)
                BreastType.Right -> NursingCouchMgr.nursingsByBreast(babyId, startDate, endDate, false)
            }

            //2. load bottle records
            if(includeBottle){
                //we should load bottle records
                tmpFilterObjects.addAll(
                        BottleCouchMgr.bottles(babyId, startDate, endDate, TrackingSettingsMgr.nursingTrackingSettings().stringData1))
            }

            //3. sort nursings based on time
            tmpFilterObjects.sortWith(Comparator { o1, o2 -> o1.startTime.compareTo(o2.startTime) })

            return tmpFilterObjects
        }

    }
}

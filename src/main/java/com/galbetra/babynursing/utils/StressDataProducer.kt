/*
 * Fills the local store with a large synthetic nursing history for the first stored baby.
 * createData re-dates and renames that baby, then createEntries walks the shared Calendar forward
 * slot by slot, asking CouchLiteMgr for a nursing record for each slot. insertGeneralTracking
 * stamps each record with its times and buffers it in generalTrackings, which saveAllTrackings
 * persists only after generation ends.
 */
package com.galbetra.babynursing.utils

import com.galbetra.babynursing.StartApp
import com.galbetra.babynursing.managers.CouchLiteMgr
import com.galbetra.babynursing.managers.ModelMgr
import com.galbetra.babynursing.model.Baby
import com.galbetra.babynursing.model.GeneralTracking
import com.galbetra.babynursing.model.Nursing
import timber.log.Timber
import java.util.Calendar
import java.util.Date

class StressDataProducer {
    private val MAX_DAYS = 28
    private val MAX_DAILY_ENTRIES = 10
    internal var generalTrackings = ArrayList<GeneralTracking>()
    /**
     * Resolved once when the object is built, so every generated record belongs to whichever baby
     * is first at that moment.
     */
    internal var mBaby = CouchLiteMgr.getInstance(StartApp.context).allBabies.get(0)

    internal var cal = Calendar.getInstance()

    interface StressDataLoadingUpdater {
        fun updateLoadingBars(bar: Int)
    }

    private fun createEntries(months: Int) {
        val maxCount = (MAX_DAYS * months).toFloat()
        var dayCount = 0f

        // start 24 months back
        cal.time = Date()
        cal.set(Calendar.HOUR_OF_DAY, 4)
        // Day 0 rolls back to the last day of the previous month in the lenient Calendar, before
        // the 24-month step back.
        cal.set(Calendar.DAY_OF_MONTH, 0)
        cal.time = DateUtility.addMonthsToDate(cal.time, -24)

        // At most months × 28 days × 10 entries are made: for 24 months that is 6720, fewer once
        // the loop reaches the present.
        for (m in 0..months - 1) {
            for (w in 0..MAX_DAYS - 1) {
                // add feedings
                for (f in 0..MAX_DAILY_ENTRIES - 1) {
                    insertNursing(cal.time)
                    // Ten slots an hour apart put a day's feedings at hours 4 through 13.
                    cal.add(Calendar.HOUR_OF_DAY, 1)
                }
                Timber.d("daycount: $dayCount maxcount: $maxCount")
                //go to the next day
                cal.add(Calendar.DAY_OF_MONTH, 1)
                cal.set(Calendar.HOUR_OF_DAY, 4)
                //return if the time is in the future
                if (cal.time.after(Date()))
                    return
            }
            cal.add(Calendar.MONTH, 1)
            cal.set(Calendar.HOUR_OF_DAY, 4)
            cal.set(Calendar.MINUTE, 0)
            cal.set(Calendar.DAY_OF_MONTH, 0)
        }
    }

    fun createData() {
        //create a fake baby
        cal.time = Date()
        // A birthday two years back lines up with the 24 months of entries generated below.
        cal.time = DateUtility.addYearsToDate(Date(), -2)
        mBaby.birthday = cal.time
        mBaby.name = "Tess"
        mBaby.isBoy = false
        ModelMgr.save(mBaby)

        createEntries(24)

        // save all our entries
        saveAllTrackings()
        Timber.d("DONE MAKING RECORDS")
    }

    /**
     * Saves buffered entries in creation order; the list is not cleared, so a second call saves
     * them again.
     */
    fun saveAllTrackings() {
        for (gt in generalTrackings) {
            ModelMgr.save(gt)
        }
    }

    private fun insertGeneralTracking(startTime: Date, generalTracking: GeneralTracking) {
        generalTracking.startTime = startTime
        generalTracking.endTime = DateUtility.addUnitToDate(startTime, Calendar.MINUTE, 20)
        // 1200 seconds matches the 20-minute span set on endTime.
        generalTracking.duration = 1200
        generalTrackings.add(generalTracking)
    }

    private fun insertNursing(startTime: Date) {
        val nursing = CouchLiteMgr.getInstance(StartApp.context).insertNursing(mBaby)
        // Add just enough info to the tracking item to be able to show it in the calendar
        // Add it to a collection for saving later
        nursing.liveNursing = (false)
        this.insertGeneralTracking(startTime, nursing)
    }
}

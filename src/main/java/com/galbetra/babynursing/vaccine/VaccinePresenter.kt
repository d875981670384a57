/*
 * Builds the list shown on a baby's vaccine screen, mixing upcoming, completed or ignored vaccines
 * with VaccineHeader rows, and offers age and date helpers based on the current baby's birthday.
 * getData starts one background load at a time, guarded by an atomic flag. The runnable runs the
 * VaccineCouchMgr query for the chosen type and hands any records to the matching header builder.
 * It then passes the list to the callback and clears the flag. updateChecked writes a vaccine's
 * checked state and saves it through ModelMgr.
 */
package com.galbetra.babynursing.vaccine

import com.galbetra.babynursing.executor.DefaultExecutorSupplier
import com.galbetra.babynursing.managers.ModelMgr
import com.galbetra.babynursing.model.CurrentBaby
import com.galbetra.babynursing.model.Vaccine
import com.galbetra.babynursing.types.DateIntervalType
import com.galbetra.babynursing.types.VaccineType

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

import timber.log.Timber

class VaccinePresenter {

    private val sdf = SimpleDateFormat("MMM dd, yyyy", Locale.US)

    /**
     * True while a load is running. getData sets it with compareAndSet and the runnable clears it
     * after the callback, so calls made in between are dropped, not queued.
     */
    val loadingAtomicBoolean = AtomicBoolean(false)

    interface VaccineDataCallBack {
        fun onVaccineDataLoaded(vaccines: ArrayList<Any>)
    }

    /**
     * An age below 1, zero or negative, reads "At Birth"; otherwise the age is followed by the
     * name DateIntervalType gives the interval ordinal.
     */
    fun getAgeString(age: Int, ageType: Int): String {
        return if (age >= 1) "$age ${DateIntervalType.ordinalToName(ageType)}" else "At Birth"
    }

    /**
     * Adds age units of the interval type to the birthday; an ageType matching none of Days, Weeks
     * or Months leaves the birthday as it is.
     */
    fun getAgeDateString(age: Int, ageType: Int): String {

        val cal = Calendar.getInstance()
        cal.time = CurrentBaby.getInstance().birthday

        when {
            ageType == DateIntervalType.Days.ordinal -> cal.add(Calendar.DATE, age)
            ageType == DateIntervalType.Weeks.ordinal -> cal.add(Calendar.WEEK_OF_YEAR, age)
            ageType == DateIntervalType.Months.ordinal -> cal.add(Calendar.MONTH, age)
        }

        return sdf.format(cal.time)
    }

    /**
     * Same arithmetic as getAgeDateString but returns the Date; getUpcomingHeaderList uses it as
     * each record's due date.
     */
    fun getAgeDate(age: Int, ageType: Int): Date {
        val cal = Calendar.getInstance()
        cal.time = CurrentBaby.getInstance().birthday
        when {
            ageType == DateIntervalType.Days.ordinal -> cal.add(Calendar.DATE, age)
            ageType == DateIntervalType.Weeks.ordinal -> cal.add(Calendar.WEEK_OF_YEAR, age)
            ageType == DateIntervalType.Months.ordinal -> cal.add(Calendar.MONTH, age)
        }

        return cal.time
    }

    /**
     * For Upcoming, checking stamps vaccinatedDate with now and unchecking clears it; other types
     * keep vaccinatedDate. Every branch resets startTime to now before saving.
     */
    fun updateChecked(vaccineType: VaccineType, vaccine: Vaccine, isChecked: Boolean) {
        Timber.d("Update ${vaccine.name} in ${vaccineType.name} as $isChecked")

        vaccine.vaccinated = isChecked
        when {
            vaccineType == VaccineType.Upcoming -> {
                vaccine.vaccinatedDate = if (isChecked) Date() else null
                vaccine.startTime = Date()
            }
            else -> vaccine.startTime = Date()
        }

        ModelMgr.save(vaccine)
    }

    /**
     * Missed always runs from the birthday's midnight to now. Setting MINUTE to -1 on a lenient
     * Calendar rolls endCal back to one minute before that midnight, so each later bucket ends one
     * minute before its six-month mark. Upcoming runs from now to that first end. Each bucket then
     * shifts six months, and the last end is pushed 20 years on. A bucket is kept only if its end
     * is still after now, so finished buckets drop out.
     */
    private fun getUpcomingHeaderTitles(): ArrayList<VaccineHeader> {

        val sdf = SimpleDateFormat("MM/dd/yyyy h:mm a", Locale.US)
        val vaccineHeaderTitles = ArrayList<VaccineHeader>()

        val startCal = Calendar.getInstance()
        startCal.time = CurrentBaby.getInstance().birthday
        startCal.set(Calendar.HOUR_OF_DAY, 0)
        startCal.set(Calendar.MINUTE, 0)
        startCal.set(Calendar.SECOND, 0)

        val endCal = Calendar.getInstance()
        endCal.time = startCal.time
        endCal.set(Calendar.MINUTE, -1)

        vaccineHeaderTitles.add(VaccineHeader("Missed", startCal.time, Date()))

        endCal.add(Calendar.MONTH, 6)
        var endMil = endCal.time
        if (endMil.compareTo(Date()) > 0) vaccineHeaderTitles.add(VaccineHeader("Upcoming", Date(), endCal.time))

        startCal.add(Calendar.MONTH, 6)
        endCal.add(Calendar.MONTH, 6)
        endMil = endCal.time
        if (endMil.compareTo(Date()) > 0) vaccineHeaderTitles.add(VaccineHeader("6-12 Months", startCal.time, endCal.time))

        startCal.add(Calendar.MONTH, 6)
        endCal.add(Calendar.MONTH, 6)
        endMil = endCal.time
        if (endMil.compareTo(Date()) > 0) vaccineHeaderTitles.add(VaccineHeader("12-18 Months", startCal.time, endCal.time))

        startCal.add(Calendar.MONTH, 6)
        endCal.add(Calendar.MONTH, 6)
        endMil = endCal.time
        if (endMil.compareTo(Date()) > 0) vaccineHeaderTitles.add(VaccineHeader("18-24 Months", startCal.time, endCal.time))

        startCal.add(Calendar.MONTH, 6)
        endCal.add(Calendar.YEAR, 20)
        endMil = endCal.time
        if (endMil.compareTo(Date()) > 0) vaccineHeaderTitles.add(VaccineHeader("24+ Months", startCal.time, endCal.time))

        return vaccineHeaderTitles

    }


    /**
     * Requires a non-empty list, since records[0] is read; the runnable ensures this. A null
     * ageValue or ageType counts as 0, so that record falls due on the birthday.
     */
    private fun getUpcomingHeaderList(records: ArrayList<Vaccine>): ArrayList<Any> {
        val sdf = SimpleDateFormat("MM/dd/yyyy h:mm a", Locale.US)

        for (aRec in 0..records.size - 1) {
            records[aRec].startTime = getAgeDate(records[aRec].ageValue ?: 0, records[aRec].ageType ?: 0)
        }

        records.sortBy { it.startTime }

        val data = ArrayList<Any>()
        val headerTitles = getUpcomingHeaderTitles()

        var currentHeaderIndex = 0

        // Find the header whose date range contains the earliest record
        while (currentHeaderIndex < headerTitles.size) {
            if (records[0].startTime.compareTo(headerTitles[currentHeaderIndex].startRange) >= 0 &&
                    records[0].startTime.compareTo(headerTitles[currentHeaderIndex].endRange) <= 0) {
                break
            }
            currentHeaderIndex++
        }

        if (records.isNotEmpty() && currentHeaderIndex < headerTitles.size) data.add(headerTitles[currentHeaderIndex])

        // Records are sorted, so the header index only moves forward, skipping headers with no
        // records. Example: a 5-month-old has vaccines due at 3 and 9 months. The first falls in
        // Missed. The second is past now and not before the Upcoming end, so the index skips
        // Upcoming and adds "6-12 Months". If no header matches, later records are added with no
        // header.
        for (aRec in 0..records.size - 1) {
            if (currentHeaderIndex < headerTitles.size) {
                if (records[aRec].startTime.compareTo(headerTitles[currentHeaderIndex].startRange) < 0 ||
                        records[aRec].startTime.compareTo(headerTitles[currentHeaderIndex].endRange) > 0) {

                    currentHeaderIndex++

                    while (currentHeaderIndex < headerTitles.size) {
                        if (records[aRec].startTime.compareTo(headerTitles[currentHeaderIndex].startRange) >= 0 &&
                                records[aRec].startTime.compareTo(headerTitles[currentHeaderIndex].endRange) <= 0) {
                            break
                        }
                        currentHeaderIndex++
                    }

                    if (currentHeaderIndex < headerTitles.size) {
                        data.add(headerTitles[currentHeaderIndex])
                    }
                }
            }
            data.add(records[aRec])
        }

        return data
    }


    /**
     * Groups runs of records by their "MMM, yyyy" month and adds a month's header after its group.
     * Reversing then puts each header before its group and flips the order. Example: A and B in
     * month M1, C in M2 give A, B, H(M1), C, H(M2), which becomes H(M2), C, H(M1), B, A.
     */
    private fun getVaccinatedHeaderList(records: ArrayList<Vaccine>): ArrayList<Any> {
        val data = ArrayList<Any>()

        val sdf = SimpleDateFormat("MMM, yyyy", Locale.US)
        var currentHeader = sdf.format(records[0].vaccinatedDate)
        Timber.d("Initial Header is $currentHeader")


        for (aRec in 0..records.size - 1) {

            val dateStr = sdf.format(records[aRec].vaccinatedDate)
            if (dateStr != currentHeader) {

                data.add(VaccineHeader(
                        currentHeader,
                        records[aRec].vaccinatedDate ?: Date(), Date()))

                currentHeader = dateStr

            }
            data.add(records[aRec])
        }

        // Closes the last group, which has no following month to trigger a header in the loop.
        data.add(VaccineHeader(currentHeader, records[records.size - 1].vaccinatedDate
                ?: Date(), Date()))
        data.reverse()

        return data
    }

    /**
     * Adds all records and then a single header; reversing puts the header first and the records
     * in reverse order.
     */
    private fun getIgnoredHeaderList(records: ArrayList<Vaccine>): ArrayList<Any> {
        val data = ArrayList<Any>()

        for (aRec in 0..records.size - 1) data.add(records[aRec])

        data.add(VaccineHeader("Ignored", CurrentBaby.getInstance().birthday, Date()))

        data.reverse()

        return data
    }


    /**
     * Inner, so it can call the outer builders and clear the outer loading flag.
     */
    private inner class VaccineDataRunnable(var listener: VaccineDataCallBack, var vaccineType: VaccineType) : Runnable {
        override fun run() {
            var data = ArrayList<Any>()
            when (vaccineType) {
                VaccineType.Upcoming -> {
                    val records = VaccineCouchMgr.getUpcoming(CurrentBaby.getInstance().id)
                    // An empty result delivers an empty list without calling the builders, which
                    // read records[0].
                    if (records.size > 0) data = getUpcomingHeaderList(records)
                }
                VaccineType.Completed -> {
                    val records = VaccineCouchMgr.getVaccinated(CurrentBaby.getInstance().id)
                    if (records.size > 0) data = getVaccinatedHeaderList(records)
                }
                VaccineType.Ignore -> {
                    val records = VaccineCouchMgr.getIgnored(CurrentBaby.getInstance().id)
                    if (records.size > 0) data = getIgnoredHeaderList(records)
                }
            }

            // Called before the flag is cleared, so a getData call made from inside the callback
            // is ignored.
            listener.onVaccineDataLoaded(data)

            loadingAtomicBoolean.set(false)

        }

    }

    /**
     * While a load is running, a new request is dropped and its listener is never called.
     */
    fun getData(listener: VaccineDataCallBack, vaccineType: VaccineType) {
        if (loadingAtomicBoolean.compareAndSet(false, true)) {
            DefaultExecutorSupplier.getInstance()
                    .forBackgroundTasks().execute(VaccineDataRunnable(listener, vaccineType))
        }

    }
}

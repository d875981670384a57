/*
 * Works out medication reminder times and builds the grouped list shown for the current baby.
 * Reminder dates come from calcReminderTimes, which spaces the doses within one day, and
 * calcReminderDates, which repeats that pattern over the reminder's day count. calcNextDose scans
 * one medication's dates for the first one after now, while calcNextDoseOverall pools the dates of
 * every reminder-enabled medication from MedicationCouchMgr.getAll before doing the same.
 * getMedications reads the same records and inserts a month section header wherever the month
 * changes.
 */
package com.galbetra.babynursing.medication

import com.galbetra.babynursing.model.CurrentBaby
import com.galbetra.babynursing.model.Medication
import com.galbetra.babynursing.sections.TableViewSection
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class MedicationPresenter {
    companion object {
        /**
         * Each day offset is added to every time of the first day; start 08:00, 3 per day, every 4
         * hours, 2 days gives 08:00, 12:00 and 16:00 on both days, six dates. Zero or missing day
         * counts give an empty list.
         */
        private fun calcReminderDates(medication: Medication): ArrayList<Date> {
            val calcedDates = ArrayList<Date>()
            val cal = Calendar.getInstance()
            val daysAmount = medication.reminderHowManyDays?.toInt() ?: 0
            val startTime = medication.reminderStartTime ?: Date()
            val timesPerDay =
                calcReminderTimes(
                    startTime,
                    medication.reminderNumPerDays?.toInt() ?: 0,
                    medication.reminderFreq?.toInt() ?: 0,
                    medication.reminderHowManyDays?.toInt() ?: 0
                )
            for (i in 0 until daysAmount) {
                for (k in timesPerDay) {
                    cal.time = k
                    cal.add(Calendar.DATE, i)
                    calcedDates.add(cal.time)
                }
            }
            return calcedDates
        }

        /**
         * The start time is always included; with numPerDay of 1 or less the range 2..numPerDay is
         * empty and only that time is returned.
         */
        private fun calcReminderTimes(
            startTime: Date,
            numPerDay: Int,
            freq: Int,
            duration: Int
        ): ArrayList<Date> {
            val calcdTimes = ArrayList<Date>()
            val cal = Calendar.getInstance()
            cal.time = startTime
            calcdTimes.add(startTime)
            for (i in 2..numPerDay) {
                cal.add(Calendar.HOUR, freq)
                calcdTimes.add(cal.time)
            }
            return calcdTimes
        }

        /**
         * Returns the first date in build order that is later than now, or null when every date
         * has passed or none exist.
         */
        fun calcNextDose(medication: Medication): Date? {
            val actualReminderDates = calcReminderDates(medication)
            var nextDrugTime: Date? = null
            var key: Int = 0
            while (key < actualReminderDates.size && actualReminderDates[key] <= Date()) {
                key++
            }
            if (key < actualReminderDates.size) {
                nextDrugTime = actualReminderDates[key]
            }

            return nextDrugTime
        }

        /**
         * Dates from all reminder-enabled medications are sorted before the scan, so the earliest
         * future dose across medications is chosen; an empty string means none is upcoming.
         */
        fun calcNextDoseOverall(): String {
            val dateFormatter = SimpleDateFormat("MM/dd h:mm a", Locale.US)
            val meds = MedicationCouchMgr.getAll(
                CurrentBaby.getInstance().id,
                CurrentBaby.getInstance().birthday
            )
            var calcedDates = ArrayList<Date>()
            for (med in meds) {
                if (med.reminder == true) {
                    med.let {
                        calcedDates.addAll(it.let { calcReminderDates(med) })
                    }
                }
            }
            calcedDates = ArrayList(calcedDates.sorted())
            var nextDrugTime: Date? = null
            var key: Int = 0
            while (key < calcedDates.size && calcedDates[key].compareTo(Date()) <= 0) {
                key++
            }
            if (key < calcedDates.size) {
                nextDrugTime = calcedDates[key]
            }

            return nextDrugTime?.let { dateFormatter.format(it) } ?: ""
        }

    }

    /**
     * Weekday abbreviation, day of month and 12-hour time with AM/PM, using US month and day
     * names.
     */
    val rowItemFormat = SimpleDateFormat("EEE d, h:mm a", Locale.US)


    /**
     * Relies on getAll returning newest first, so records of one month arrive together; two March
     * records then a February one become a March header, both records, a February header, then the
     * last record.
     */
    fun getMedications(): ArrayList<Any> {
        val sectionTitleFormatter = SimpleDateFormat("MMM, yyyy", Locale.US)
        val medications = MedicationCouchMgr.getAll(
            CurrentBaby.getInstance().id,
            CurrentBaby.getInstance().birthday
        )
        var tableViewItemArray = ArrayList<Any>(medications.size)

        var newTableViewSection: TableViewSection? = null

        for (e in medications) {
            val title = sectionTitleFormatter.format(e.startTime)
            // A header is added only when the title differs from the previous section's, so a
            // month appearing again after a gap would get a second header.
            if (newTableViewSection == null || title != newTableViewSection.title) {
                newTableViewSection = TableViewSection(title)
                tableViewItemArray.add(newTableViewSection)
            }
            tableViewItemArray.add(e)
        }


        return tableViewItemArray
    }


}

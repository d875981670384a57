/*
 * Loads the current baby's tracking records for a date range, groups them into day sections with
 * header rows, and turns tracking models into one-line display texts. On construction it fetches a
 * TrackingSetting through ModelMgr, using the id held in UserSettings; that setting supplies the
 * range for every getData call. The date-click methods move the range, so the next getData call
 * sees the new one. All date keys come from parsing stored timestamps with sdf1, and the
 * companion's getDiaryString picks a private formatter by the model's runtime type.
 */
package com.galbetra.babynursing.diary

import com.couchbase.lite.Document
import com.galbetra.babynursing.managers.Conversion
import com.galbetra.babynursing.managers.ModelMgr
import com.galbetra.babynursing.measurement.MeasurePresenter
import com.galbetra.babynursing.model.Activity
import com.galbetra.babynursing.model.BabySize
import com.galbetra.babynursing.model.BathTime
import com.galbetra.babynursing.model.Bottle
import com.galbetra.babynursing.model.CurrentBaby
import com.galbetra.babynursing.model.Diaper
import com.galbetra.babynursing.model.Diary
import com.galbetra.babynursing.model.DrVisit
import com.galbetra.babynursing.model.GeneralTracking
import com.galbetra.babynursing.model.Medication
import com.galbetra.babynursing.model.Nursing
import com.galbetra.babynursing.model.Pumping
import com.galbetra.babynursing.model.Sleeping
import com.galbetra.babynursing.model.Solids
import com.galbetra.babynursing.model.TrackingSetting
import com.galbetra.babynursing.model.UserSettings
import com.galbetra.babynursing.model.Vaccine
import com.galbetra.babynursing.types.DocType
import com.galbetra.babynursing.types.TrackingType
import com.galbetra.babynursing.utils.DateUtility
import java.text.SimpleDateFormat
import java.util.Comparator
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import timber.log.Timber

class DiaryPresenter {
    /**
     * Null when no setting is found; callers then fall back: the title becomes "This Month", both
     * query bounds become the current time, the date strings are null and the date clicks do
     * nothing.
     */
    private var mSettings: TrackingSetting?
    val sdf1 =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault())
    /**
     * Day label in the default locale, e.g. "Mon, 3" in English, used for records older than
     * yesterday.
     */
    val sdf2 = SimpleDateFormat("EEE, d", Locale.getDefault())

    init {
        // Must run before any parse by getHeader or documentComparator.
        sdf1.timeZone = TimeZone.getTimeZone("UTC")
        mSettings = ModelMgr.modelForId(UserSettings.getInstance().diarySetting, TrackingSetting::class.java)
        // Runs once per presenter, before any query reads the setting's start and end dates.
        mSettings?.resetDates()
        mSettings?.syncDateSelection()
    }

    /**
     * Returns the day label that getSectionList groups on. A missing date property turns into the
     * text "null", and sdf1.parse then throws.
     */
    private fun getHeader(record: Document): String {
        // Vaccines are dated by their vaccination date, everything else by its start time
        val docDate = sdf1.parse(
            record.getProperty(
                if (record.getProperty("type") == DocType.DOC_TYPE_VACCINE.name) "vaccinatedDate" else "startTime"
            ).toString()
        )
        // Today is checked before yesterday, so a record matches at most one relative label before
        // falling back to sdf2.
        return if (DateUtility.isToday(docDate)) {
            "Today"
        } else if (DateUtility.isYesterday(docDate)) {
            "Yesterday"
        } else {
            sdf2.format(docDate)
        }
    }

    fun headerDateTitle(): String {
        return mSettings?.dateTitle ?: "This Month"
    }

    /**
     * viewAll picks which DiaryCouchMgr query runs, and both use the same baby id and range. The
     * elapsed milliseconds are only logged.
     */
    fun getData(viewAll: Boolean): ArrayList<Any> {
        val before = System.currentTimeMillis()
        val records: ArrayList<Document> = if (viewAll) DiaryCouchMgr.getTypesByMonth(
            CurrentBaby.getInstance().getId(),
            mSettings?.startDateData ?: Date(),
            mSettings?.endDateData ?: Date()
        ) else {
            DiaryCouchMgr.getDiaryByMonth(
                CurrentBaby.getInstance().getId(),
                mSettings?.startDateData ?: Date(),
                mSettings?.endDateData ?: Date()
            )
        }

        // Skips getSectionList on empty input, which would otherwise still add a header with an
        // empty date and count 0 plus the range title, so no records yields no rows at all.
        val itemRows = if (records.isNotEmpty()) getSectionList(records) else ArrayList()
        Timber.d(
            "Query for ${mSettings?.startDateData} returns ${records.size} records in ${System.currentTimeMillis() - before} ms"
        )
        return itemRows
    }

    // Builds the rows with a header after each day's records, then reverses so headers come first
    fun getSectionList(records: ArrayList<Document>): ArrayList<Any> {
        // Example with records A and B from today and C from yesterday: the loop builds A, B,
        // Header(Today,2), C, then Header(Yesterday,1) and Header(title,3) follow; after reversing
        // the list reads title, Yesterday, C, Today, B, A. Only neighbouring records with the same
        // label merge, so input must already be in date order.
        val sectionList = ArrayList<Any>()
        var count = 0
        var lastDate = ""
        records.forEach {
            val date = getHeader(it)
            // The empty lastDate check stops a header being emitted before the first record.
            if (date != lastDate && lastDate != "") {
                sectionList.add(DiaryHeader(lastDate, count))
                // Starts at 1 because the current record opens the new day.
                count = 1
            } else {
                count += 1
            }
            sectionList.add(it)
            lastDate = date
        }
        // Closes the last day, since the loop only emits a header when the label changes.
        sectionList.add(DiaryHeader(lastDate, count))
        // Total count for the whole range; it lands at the very top after the reverse.
        sectionList.add(DiaryHeader(headerDateTitle(), records.size))
        sectionList.reverse()
        return sectionList
    }

    /**
     * The label for the forward step comes from the range's end date.
     */
    fun nextDateString(): String? {
        return mSettings?.endDateString()
    }

    /**
     * The label for the backward step comes from the range's start date.
     */
    fun prevDateString(): String? {
        return mSettings?.startDateString()
    }

    /**
     * Only moves the range; callers must call getData again to refresh rows.
     */
    fun onNextDateClick() {
        mSettings?.nextDate()
    }

    fun onPrevDateClick() {
        mSettings?.backDate()
    }

    /**
     * Orders records by the same date field getHeader uses (vaccinatedDate for vaccines, otherwise
     * startTime), earliest first.
     */
    val documentComparator = Comparator<Document> { o1, o2 ->
        val date1 = sdf1.parse(
            if (o1.getProperty("type") == DocType.DOC_TYPE_VACCINE.name) {
                o1.getProperty("vaccinatedDate").toString()
            } else {
                o1.getProperty("startTime").toString()
            }
        )
        val date2 = sdf1.parse(
            if (o2.getProperty("type") == DocType.DOC_TYPE_VACCINE.name) {
                o2.getProperty("vaccinatedDate").toString()
            } else {
                o2.getProperty("startTime").toString()
            }
        )
        var result = date1.compareTo(date2)
        // Same time: order by tracking type, descending
        if (result == 0) {
            // The negation reverses the type order on equal times: with ordinals 2 and 5,
            // compareTo gives -1, negated to 1, so the ordinal-5 record sorts first.
            result =
                -TrackingType.docTypeToOrdinal(o1.getProperty("type").toString())
                    .compareTo(
                        TrackingType.docTypeToOrdinal(
                            o2.getProperty("type").toString()
                        )
                    )
        }
        result
    }

    companion object {
        private fun getNursingString(nursing: Nursing): String {
            val side = if (nursing.leftBreast) {
                "Left Breast"
            } else {
                "Right Breast"
            }
            // Integer division truncates: 150 seconds gives "2 minutes", and 90 seconds gives "1
            // minute" with no plural s.
            val minutes = nursing.duration.toInt() / 60
            val str = StringBuilder("$minutes minute")
            if (minutes > 1) str.append('s')
            return String.format("Nursed %s: %s", side, str.toString())
        }

        private fun getPumpingString(pumping: Pumping): String {
            // Unit and rounding choices for volume and time are left to Conversion.
            val volume = Conversion.getVolumeString(pumping.amountFedInOz)
            val minutes: String = Conversion.getMinString(pumping.duration)
            return String.format("%s / %s", volume, minutes)
        }

        private fun getBottleString(bottle: Bottle): String {
            val volume = Conversion.getVolumeString(bottle.amountFedInOz)
            return String.format("%s: %s", bottle.bottleType, volume)
        }

        private fun getSleepingString(sleeping: Sleeping): String {
            // Splits seconds into whole hours and leftover minutes: 5430 gives 1 hour and 90 - 60
            // = 30, so "Slept 1 hrs 30 mins".
            val hours = sleeping.duration.toInt() / 3600
            val minutes = (sleeping.duration.toInt() / 60) - (hours * 60)
            return String.format("Slept %s hrs %s mins", hours, minutes)
        }

        private fun getDiaryString(diary: Diary): String {
            return diary.diary
        }

        private fun getBathString(bath: BathTime): String {
            val minutes = bath.duration.toInt() / 60
            return String.format("Bathed: %s minutes", minutes)
        }

        private fun getActivityString(activity: Activity): String {
            return String.format(
                "%s: %s",
                activity.activityType,
                (activity.duration.toInt() / 60).toString() + " minutes"
            )
        }

        /**
         * The branches are tested in order, and the first non-null type sets the selector passed
         * to MeasurePresenter (1, 2 or 3). When all three are null, the preset text is returned
         * unchanged.
         */
        private fun getBabySizeString(baby: BabySize): String {
            var babyString = "Weight: 1 lbs, 2 oz"
            when {
                baby.weightType != null -> {
                    babyString = MeasurePresenter.getDiaryString(1, baby)
                }
                baby.heightType != null -> {
                    babyString = MeasurePresenter.getDiaryString(2, baby)
                }
                baby.headSizeType != null -> {
                    babyString = MeasurePresenter.getDiaryString(3, baby)
                }
            }
            return babyString
        }

        private fun getDiaperString(diaper: Diaper): String {
            // Adds a " - " suffix only when a description exists, so an empty one leaves just the
            // soiled type.
            val notes = if (diaper.diaperDescription.isEmpty()) "" else " - ${diaper.diaperDescription}"
            return String.format("Diaper change: %s%s", diaper.soiledType, notes)
        }

        private fun getSolidsString(solids: Solids): String {
            return String.format("%s - %s", solids.mealType, solids.solidDescription)
        }

        private fun getDrVisitString(drVisit: DrVisit): String {
            return String.format("Dr Visit: %s", drVisit.visitType)
        }

        private fun getVaccineString(vaccine: Vaccine): String {
            // The prefix shows whether the vaccine was given or only recorded.
            return if (vaccine.vaccinated)
                String.format("Vaccinated: %s", vaccine.name)
            else
                String.format("Vaccine added: %s", vaccine.name)
        }

        private fun getMedicationString(medication: Medication): String {
            return String.format(
                "Medication added: %s%s", medication.name,
                if (medication.dosage.isNotEmpty()) " - ${medication.dosage}" else ""
            )
        }

        /**
         * Searches from the current baby's birthday up to now.
         */
        fun getIsBornRecord(): Diary? {
            return DiaryCouchMgr.getIsBornRecord(
                CurrentBaby.getInstance().getId(),
                CurrentBaby.getInstance().getBirthday(),
                Date()
            )
        }

        /**
         * A null model gives an empty string. The first matching type branch wins, and a type with
         * no branch is logged and also yields an empty string.
         */
        fun getDiaryString(model: GeneralTracking?): String {
            var diaryString = ""
            model?.let { generalTracking ->
                when (generalTracking) {
                    is Nursing -> {
                        diaryString = getNursingString(generalTracking)
                    }
                    is Pumping -> {
                        diaryString = getPumpingString(generalTracking)
                    }
                    is Bottle -> {
                        diaryString = getBottleString(generalTracking)
                    }
                    is Sleeping -> {
                        diaryString = getSleepingString(generalTracking)
                    }
                    is Diary -> {
                        diaryString = getDiaryString(generalTracking)
                    }
                    is BathTime -> {
                        diaryString = getBathString(generalTracking)
                    }
                    is Activity -> {
                        diaryString = getActivityString(generalTracking)
                    }
                    is BabySize -> {
                        diaryString = getBabySizeString(generalTracking)
                    }
                    is Diaper -> {
                        diaryString = getDiaperString(generalTracking)
                    }
                    is Solids -> {
                        diaryString = getSolidsString(generalTracking)
                    }
                    is DrVisit -> {
                        diaryString = getDrVisitString(generalTracking)
                    }
                    is Vaccine -> {
                        diaryString = getVaccineString(generalTracking)
                    }
                    is Medication -> {
                        diaryString = getMedicationString(generalTracking)
                    }
                    else -> {
                        Timber.e("diaryStringError: ${generalTracking.javaClass.simpleName}")
                    }
                }
            }
            return diaryString
        }
    }
}

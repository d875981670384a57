/*
 * Supplies the main screen with per-category data for the current baby: the most recent record of
 * each tracking type, today's summary sections, display strings, timer and button visibility, age
 * text and weather. Lookups go through CurrentBaby.instance and the per-category Couch managers.
 * Results are memoized in latestModelCache and summaryTableCache, keyed by TrackingType. Cached
 * entries persist for the life of the presenter, so callers invalidate with clearCacheForType
 * after one type's records change, or with clearCache to reload everything. Weather arrives
 * through onReceivedWeatherObject or queryForWeather and is held in currentWeather for the
 * temperature and icon getters.
 */
package com.galbetra.babynursing.main

import android.content.Context
import android.view.View

import com.galbetra.babynursing.StartApp
import com.galbetra.babynursing.activity.ActivityCouchMgr
import com.galbetra.babynursing.alarm.AlarmMgr
import com.galbetra.babynursing.bath.BathCouchMgr
import com.galbetra.babynursing.bottle.BottleCouchMgr
import com.galbetra.babynursing.diaper.DiaperCouchMgr
import com.galbetra.babynursing.diary.DiaryCouchMgr
import com.galbetra.babynursing.doctor.VisitCouchMgr
import com.galbetra.babynursing.managers.Conversion
import com.galbetra.babynursing.managers.CouchLiteMgr
import com.galbetra.babynursing.managers.GeneralTableSectionManager
import com.galbetra.babynursing.managers.ModelMgr
import com.galbetra.babynursing.managers.TimerMgr
import com.galbetra.babynursing.measurement.MeasurePresenter
import com.galbetra.babynursing.medication.MedicationCouchMgr
import com.galbetra.babynursing.medication.MedicationPresenter
import com.galbetra.babynursing.model.Activity
import com.galbetra.babynursing.model.BabySize
import com.galbetra.babynursing.model.BathTime
import com.galbetra.babynursing.model.Bottle
import com.galbetra.babynursing.model.CurrentBaby
import com.galbetra.babynursing.model.Diaper
import com.galbetra.babynursing.model.Diary
import com.galbetra.babynursing.model.DrVisit
import com.galbetra.babynursing.model.GeneralTracking
import com.galbetra.babynursing.model.MainModel
import com.galbetra.babynursing.model.Medication
import com.galbetra.babynursing.model.Nursing
import com.galbetra.babynursing.model.Pumping
import com.galbetra.babynursing.model.Sleeping
import com.galbetra.babynursing.model.Solids
import com.galbetra.babynursing.model.UserSettings
import com.galbetra.babynursing.model.Vaccine
import com.galbetra.babynursing.model.Weather
import com.galbetra.babynursing.nursing.NursingCouchMgr
import com.galbetra.babynursing.nursing.NursingSectionSummary
import com.galbetra.babynursing.nursing.NursingTableSectionManager
import com.galbetra.babynursing.pumping.PumpingCouchMgr
import com.galbetra.babynursing.sections.TableViewSection
import com.galbetra.babynursing.sections.TrackingSummaryTableSection
import com.galbetra.babynursing.sleeping.SleepingCouchMgr
import com.galbetra.babynursing.solids.SolidsCouchMgr
import com.galbetra.babynursing.types.BreastType
import com.galbetra.babynursing.types.DateIntervalType
import com.galbetra.babynursing.types.MeasureType
import com.galbetra.babynursing.types.SummaryType
import com.galbetra.babynursing.types.TemperatureType
import com.galbetra.babynursing.types.TimerType
import com.galbetra.babynursing.types.TrackingType
import com.galbetra.babynursing.types.VolumeType
import com.galbetra.babynursing.utils.DateUtility
import com.galbetra.babynursing.vaccine.VaccineCouchMgr

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

import org.joda.time.DateTime
import org.joda.time.Days
import org.joda.time.LocalDate
import org.joda.time.Months
import org.joda.time.Period
import org.joda.time.PeriodType
import org.joda.time.Years

/**
 * Takes no constructor arguments and reads everything from singletons (CurrentBaby.instance,
 * UserSettings.instance) and static managers. The caches here do not follow changes to those
 * singletons until they are cleared.
 */
class MainPresenter {

    /**
     * Full format for records older than yesterday: weekday, month, day of month and 12-hour clock
     * with AM/PM. Locale.US keeps English day and month names whatever the device locale. Both
     * formats are shared SimpleDateFormat instances, which are not thread-safe, so formatting
     * should stay on one thread.
     */
    val latestTimeFormat: SimpleDateFormat
    /**
     * Clock-only format used after the "Today, " and "Yesterday, " prefixes in
     * getLatestTimeString.
     */
    val stf1: SimpleDateFormat

    /**
     * Plain flag stored for the view through the getter and setter below; no logic in this
     * presenter depends on its value.
     */
    private var willUpdateWeatherView = false
    fun getWillUpdateWeatherView() = willUpdateWeatherView
    fun setWillUpdateWeatherView(value: Boolean) { willUpdateWeatherView = value }

    /**
     * Latest record per TrackingType. It also holds extra keys (SizeWeight, SizeHeight,
     * SizeHeadSize, DrVisitUpcoming) for the measurement and visit getters. The loading getters
     * treat a null value as a miss, so a type with no record is queried again on each call rather
     * than remembered as empty.
     */
    val latestModelCache: HashMap<TrackingType, GeneralTracking?>

    /**
     * Today's summary section per TrackingType, filled lazily by the getSummaryLatest methods. An
     * entry keeps the time window it was built with until clearCache or clearCacheForType resets
     * it.
     */
    val summaryTableCache: HashMap<TrackingType, TableViewSection?>

    /**
     * Weather shown on the main screen. It is null until queryForWeather loads a stored object or
     * onReceivedWeatherObject receives one.
     */
    var currentWeather: Weather? = null

    init {
        latestTimeFormat = SimpleDateFormat("EEE, MMM d, h:mm a", Locale.US)
        stf1 = SimpleDateFormat("h:mm a", Locale.US)
        // The initial capacities only size the maps at creation; they grow if more keys are
        // stored.
        latestModelCache = HashMap(15)
        summaryTableCache = HashMap<TrackingType, TableViewSection?>(13)
    }

    /**
     * Copies the weather fields from tempWeather into existingWeather.
     */
    private fun copyWeather(existingWeather: Weather?, tempWeather:Weather) {
        // Mutates the existing object in place instead of replacing the reference, so anything
        // already holding currentWeather sees the new values. A null target makes this a no-op.
        // Fields not listed here, such as date, keep their old values; onReceivedWeatherObject
        // sets date afterwards.
        existingWeather?.let {
            it.minF = tempWeather.minF
            it.maxF = tempWeather.maxF
            it.imageId = tempWeather.imageId
            it.temperature = tempWeather.temperature
            it.weatherCodes = tempWeather.weatherCodes
            it.temperatures = tempWeather.temperatures
            it.onlineWeatherCode = tempWeather.onlineWeatherCode
            it.weatherDescription = tempWeather.weatherDescription
        }
    }

    private fun getIndexForHourlyTemperature(): Int {
        val date = Date()
        // Integer division groups the hour into three-hour slots: hour 14 gives 14 / 3 = 4, and
        // hours 0, 1 and 2 all give 0. getUpdatedTemperature uses the result as the index into
        // Weather.temperatures.
        val now = DateUtility.getHour(date)

        return now / 3
    }

    private fun getLatestActivity(): GeneralTracking? {
        // Queries with the baby's id, birthday and the current time. Most getLatest helpers use
        // this same three-argument shape; doctor visits and vaccines look up by id alone.
        return ActivityCouchMgr.latestActivity(CurrentBaby.instance.id, CurrentBaby.instance.birthday, Date())
    }

    /**
     * Returns the latest activity text from the given Activity object
     *
     * @param activity The given Activity object
     * @return The latest activity text
     */
    private fun getLatestActivityString(activity: Activity): String {
        // Duration is treated as seconds and divided by 60 with integer truncation: 150 gives 2,
        // and anything under 60 gives 0. The text reads like "<activityType>: 2 minutes".
        val minutes = activity.duration.toInt() / 60
        val duration = String.format("%d minutes", minutes)

        return String.format("%s: %s", activity.activityType, duration)
    }

    private fun getLatestBabySize(): GeneralTracking? {
        val babySize: GeneralTracking? = null
        return babySize
    }

    /**
     * Returns the latest BabySize text from the given BabySize object
     *
     * @param babySize The given BabySize object
     * @return The latest BabySize text
     */
    private fun getLatestBabySizeString(babySize: BabySize): String {
        var measureType = 0
        // The first non-null unit field decides what the entry describes: weight wins over height,
        // and height over head size. The chosen code 1, 2 or 3 is passed with the record to
        // MeasurePresenter.getDiaryString.
        when {
            babySize.weightType != null -> measureType = 1
            babySize.heightType != null -> measureType = 2
            babySize.headSizeType != null -> measureType = 3
            else -> return "Weight: -1 lbs, -2 oz"
        }

        return MeasurePresenter.getDiaryString(measureType, babySize)
    }

    private fun getLatestBath(): GeneralTracking? {
        return BathCouchMgr.latestBath(CurrentBaby.instance.id, CurrentBaby.instance.birthday, Date())
    }

    /**
     * Returns the latest bath text from the given BathTime object
     *
     * @param bath The given BathTime object
     * @return The latest bathtime text
     */
    private fun getLatestBathString(bath: BathTime): String {
        // Uses the same seconds-to-minutes truncation as activities, so 600 gives "Bathed: 10
        // minutes".
        val minutesInt = bath.duration.toInt() / 60
        return String.format("Bathed: %s minutes", minutesInt)
    }

    private fun getLatestBottle(): Bottle? {
        return BottleCouchMgr.latestBottle(CurrentBaby.instance.id, CurrentBaby.instance.birthday, Date())
    }

    private fun getLatestBottleString(bottle: Bottle): String {
        // A missing amount counts as 0.0, so a bottle without an amount still formats instead of
        // failing. The amount is held in ounces, and the volume setting only changes how it is
        // displayed.
        val amountFedD = bottle.amountFedInOz?.toDouble() ?: 0.0
        val strBuilder : StringBuilder
        // The oz setting uses Conversion's shared single-decimal formatter. Any other volume
        // setting converts to millilitres and rounds to a whole number with %.0f.
        if (UserSettings.instance.volumeMetric == VolumeType.Oz.typeName) {
            val singlePoint = Conversion.singlePointFormat.format(amountFedD)
            strBuilder = StringBuilder ("$singlePoint oz")
        } else {
            val amountMl = String.format("%.0f", Conversion.convertToMlFromOz(amountFedD.toFloat()))
            strBuilder = StringBuilder ("$amountMl ml")
        }

        if (amountFedD > 1.0)
            strBuilder.append('s')

        // The result is "<bottleType>: <amount text>".
        return String.format("%s: %s", bottle.bottleType, strBuilder.toString())
    }

    private fun getLatestDiaper(): GeneralTracking? {
        return DiaperCouchMgr.latestDiaper(CurrentBaby.instance.id, CurrentBaby.instance.birthday, Date())
    }

    /**
     * Returns the latest diaper text from the given Diaper object
     *
     * @param diaper The given Diaper object
     * @return The latest diaper text
     */
    private fun getLatestDiaperString(diaper: Diaper): String {
        // An empty description gives just the soiled type. Otherwise the description follows a
        // colon with no space in between.
        return String.format("%s%s", diaper.soiledType, if(diaper.diaperDescription.length == 0) "" else ":${diaper.diaperDescription}")
    }

    private fun getLatestDiary(): GeneralTracking? {
        return DiaryCouchMgr.latestDiary(CurrentBaby.instance.id, CurrentBaby.instance.birthday, Date())
    }

    private fun getLatestDiaryString(diary: Diary): String {
        // The full diary text is inserted as is, without truncation.
        return String.format("Diary: %s", diary.diary)
    }

    private fun getLatestDrVisit(): GeneralTracking? {
        // Unlike most lookups here, doctor visits are found by baby id alone, with no birthday or
        // time bound.
        return VisitCouchMgr.getLatestDoctorVisit(CurrentBaby.instance.id)
    }

    /**
     * Returns the latest doctor visit text from the given DrVisit object
     *
     * @param drVisit The given DrVisit object
     * @return The latest doctor visit text
     */
    private fun getLatestDrVisitString(drVisit: DrVisit): String {
        return String.format("Dr Visit: %s", drVisit.visitType)
    }

    private fun getLatestMedication() : GeneralTracking? {
        return MedicationCouchMgr.latestMedication(CurrentBaby.instance.id, CurrentBaby.instance.birthday, Date())
    }

    private fun getLatestMedicationString(medication: Medication): String {
        // The dosage is appended after " - " only when it is non-empty, so a medication without a
        // dosage shows just its name.
        return String.format("%s%s", medication.name, if(medication.dosage.length > 0) " - ${medication.dosage}" else "")
    }

    private fun getLatestNursing(): Nursing? {
        return NursingCouchMgr.latestNursing(CurrentBaby.instance.id, CurrentBaby.instance.birthday, Date())
    }

    /**
     * Returns the latest nursing text from the given Nursing object
     *
     * @param nursing The given Nursing object
     * @return The latest nursing text
     */
    private fun getLatestNursingString(nursing: Nursing): String {
        var breast = "Right Breast"
        // Every record whose leftBreast is false is labelled as the right breast.
        if (nursing.leftBreast)
            breast = "Left Breast"

        // Seconds are truncated to whole minutes, and "minute" is pluralized only above one: 150
        // seconds on the left gives "Left Breast: 2 minutes".
        val minutes = nursing.duration.toInt() / 60
        val strBuilder = StringBuilder("$minutes minute")
        if (minutes > 1) {
            strBuilder.append('s')
        }

        return String.format("%s: %s", breast, strBuilder.toString())
    }

    private fun getLatestPumping(): Pumping? {
        return PumpingCouchMgr.latestPumping(CurrentBaby.instance.id, CurrentBaby.instance.birthday, Date())
    }

    /**
     * Returns the latest pumping text from the given Pumping object
     *
     * @param pumping The given Pumping object
     * @return The latest pumping text
     */
    private fun getLatestPumpingString(pumping: Pumping): String {
        // Handles the ounce amount like bottles do, except that oz text uses %.1f directly, so 2.5
        // shows as "2.5". Non-oz settings convert to whole millilitres.
        val amountFedD = pumping.amountFedInOz?.toDouble() ?: 0.0
        val strBuilder : StringBuilder
        if (UserSettings.instance.volumeMetric == VolumeType.Oz.typeName) {
            val amountOz = String.format("%.1f", amountFedD)

            strBuilder = StringBuilder("$amountOz oz")
        } else {
            val amountMl = String.format("%.0f", Conversion.convertToMlFromOz(amountFedD.toFloat()))

            strBuilder = StringBuilder("$amountMl ml")
        }

        if (amountFedD > 1.0)
            strBuilder.append('s')

        return String.format("Pumped: %s", strBuilder.toString())
    }

    private fun getLatestSleeping(): GeneralTracking? {
        return SleepingCouchMgr.latestSleeping(CurrentBaby.instance.id, CurrentBaby.instance.birthday, Date())

    }

    /**
     * Returns the latest sleeping text from the given Sleeping object
     *
     * @param sleeping The given Sleeping object
     * @return The latest sleeping text
     */
    private fun getLatestSleepingString(sleeping: Sleeping): String {
        // Splits seconds into hours and leftover minutes: 5400 gives hours = 1 and mins = 90 - 60
        // = 30, so "Slept 1 hrs 30 mins". Leftover seconds are dropped.
        val hours = sleeping.duration.toInt() / 3600
        val mins = sleeping.duration.toInt() / 60 - hours * 60

        return String.format("Slept %s hrs %s mins", hours, mins)
    }

    private fun getLatestSolids(): GeneralTracking? {
        return SolidsCouchMgr.latestSolids(CurrentBaby.instance.id, CurrentBaby.instance.birthday, Date())
    }

    private fun getLatestSolidsString(solids: Solids): String {
        // Solids text is the description alone; getLatestTimeString adds the meal type to the time
        // text instead.
        return solids.solidDescription
    }

    private fun getLatestVaccine(): GeneralTracking? {
        // An upcoming vaccine takes priority. The most recently given one is used only when
        // nothing is upcoming.
        val vaccine = VaccineCouchMgr.getLatestUpcoming(CurrentBaby.instance.id)
        return vaccine ?: VaccineCouchMgr.getLatestVaccinated(CurrentBaby.instance.id)

    }

    /**
     * Returns the latest vaccine text from the given Vaccine object
     *
     * @param vaccine The given Vaccine object
     * @return The latest vaccine text
     */
    private fun getLatestVaccineString(vaccine: Vaccine): String {
        return String.format("Vaccinated: %s", vaccine.name)
    }

    /**
     * Builds today's activity summary once and serves it from summaryTableCache afterwards. The
     * window runs from local midnight to the moment of the first call, and the cached section
     * keeps that end time until this type's cache is cleared.
     */
    private fun getSummaryLatestActivity(): TrackingSummaryTableSection? {
        val trackingType = TrackingType.TrackingTypeActivity
        if (summaryTableCache[trackingType] != null) {
            // The as? cast returns null rather than throwing if a section of another class is
            // stored under this key.
            return summaryTableCache[trackingType] as? TrackingSummaryTableSection
        }

        val todayStart = DateUtility.midnight(Date())
        val todayEnd = Date()
        // The section starts with an empty title and today's window; calculateSummary fills in its
        // figures below.
        val activitySummaryTableSection = TrackingSummaryTableSection.trackingSummaryTableSection("", todayStart, todayEnd)

        val activities = ActivityCouchMgr.activities(CurrentBaby.instance.id, todayStart, todayEnd)

        // Activity records are grouped into daily sections without empty time slots before they
        // are summarized.
        val generalTableSections = GeneralTableSectionManager.dailyTableSectionsNoEmptySlots(activities, trackingType)

        // A missing summary preference falls back to 1 before summaryTypeFromInt turns it into a
        // SummaryType. Every summary builder in this class uses the same fallback.
        var summaryType = UserSettings.instance.summaryType
        if (summaryType == null)
            summaryType = 1

        activitySummaryTableSection.calculateSummary(generalTableSections, SummaryType.summaryTypeFromInt(summaryType.toInt()))

        summaryTableCache[trackingType] = activitySummaryTableSection
        return activitySummaryTableSection
    }

    /**
     * Follows the same build-once pattern as activities, reading today's bath times.
     */
    private fun getSummaryLatestBath(): TrackingSummaryTableSection? {
        val trackingType = TrackingType.TrackingTypeBath
        if (summaryTableCache[trackingType] != null) {
            return summaryTableCache[trackingType] as? TrackingSummaryTableSection
        }

        val todayStart = DateUtility.midnight(Date())
        val todayEnd = Date()
        val bathTimeSummaryTableSection = TrackingSummaryTableSection.trackingSummaryTableSection("", todayStart, todayEnd)

        val bathTimes = BathCouchMgr.bathTimes(CurrentBaby.instance.id, todayStart, todayEnd)

        val generalTableSections = GeneralTableSectionManager.dailyTableSectionsNoEmptySlots(bathTimes, trackingType)

        var summaryType = UserSettings.instance.summaryType
        if (summaryType == null)
            summaryType = 1

        bathTimeSummaryTableSection.calculateSummary(generalTableSections, SummaryType.summaryTypeFromInt(summaryType.toInt()))

        // put does the same thing as the indexed assignment used in the other builders.
        summaryTableCache.put(trackingType, bathTimeSummaryTableSection)
        return bathTimeSummaryTableSection
    }

    private fun getSummaryLatestBottle(): TrackingSummaryTableSection? {
        val trackingType = TrackingType.TrackingTypeBottle
        if (summaryTableCache[trackingType] != null) {
            return summaryTableCache[trackingType] as? TrackingSummaryTableSection
        }

        val todayStart = DateUtility.midnight(Date())
        val todayEnd = Date()
        val bottleSummaryTableSection = TrackingSummaryTableSection.trackingSummaryTableSection("", todayStart, todayEnd)

        val bottles = BottleCouchMgr.bottles(CurrentBaby.instance.id, todayStart, todayEnd)

        // Bottles, like pumping, are grouped with dailyTableSectionsWithEmptySlots. Activities,
        // baths, diapers and sleeping use the no-empty-slots variant.
        val generalSections = GeneralTableSectionManager.dailyTableSectionsWithEmptySlots(bottles, trackingType)

        var summaryType = UserSettings.instance.summaryType
        if (summaryType == null)
            summaryType = 1

        bottleSummaryTableSection.calculateSummary(generalSections, SummaryType.summaryTypeFromInt(summaryType.toInt()))

        summaryTableCache[trackingType] = bottleSummaryTableSection
        return bottleSummaryTableSection
    }

    private fun getSummaryLatestDiaper(): TrackingSummaryTableSection? {
        val trackingType = TrackingType.TrackingTypeDiaper
        if (summaryTableCache[trackingType] != null) {
            return summaryTableCache[trackingType] as? TrackingSummaryTableSection
        }

        val todayStart = DateUtility.midnight(Date())
        val todayEnd = Date()
        val diaperSummaryTableSection = TrackingSummaryTableSection.trackingSummaryTableSection("", todayStart, todayEnd)

        val diapers = DiaperCouchMgr.diapers( CurrentBaby.instance.id, todayStart, todayEnd)

        // Diapers use the no-empty-slots grouping. The summary setting is applied the same way as
        // in the other builders.
        val generalSections = GeneralTableSectionManager.dailyTableSectionsNoEmptySlots(diapers, trackingType)

        var summaryType = UserSettings.instance.summaryType
        if (summaryType == null)
            summaryType = 1

        diaperSummaryTableSection.calculateSummary(generalSections, SummaryType.summaryTypeFromInt(summaryType.toInt()))

        summaryTableCache[trackingType] = diaperSummaryTableSection
        return diaperSummaryTableSection
    }

    private fun getSummaryLatestNursing(): NursingSectionSummary? {
        val trackingType = TrackingType.TrackingTypeNursing
        if (summaryTableCache[trackingType] != null) {
            // The cached value is cast to NursingSectionSummary, so a section of another class
            // under this key would yield null rather than trigger a rebuild.
            return summaryTableCache[trackingType] as? NursingSectionSummary
        }

        val todayStart = DateUtility.midnight(Date())
        val todayEnd = Date()
        val nursingSectionSummary = NursingSectionSummary.nursingSummaryTableSection("", todayStart, todayEnd)
        // Nursing has its own summary class and section manager. It queries by baby id directly,
        // for BreastType.Both, instead of grouping a fetched list.
        val nursingSection = NursingTableSectionManager.nursingDailyTableSection(CurrentBaby.instance.id, todayStart, todayEnd, BreastType.Both, false)

        var summaryType = UserSettings.instance.summaryType
        if (summaryType == null)
            summaryType = 1

        nursingSectionSummary .calculateSummary(nursingSection , SummaryType.summaryTypeFromInt(summaryType.toInt()))

        summaryTableCache[trackingType] = nursingSectionSummary
        return nursingSectionSummary
    }

    private fun getSummaryLatestPumping(): TrackingSummaryTableSection? {
        val trackingType = TrackingType.TrackingTypePumping
        if (summaryTableCache[trackingType] != null) {
            return summaryTableCache[trackingType] as? TrackingSummaryTableSection
        }

        val todayStart = DateUtility.midnight(Date())
        val todayEnd = Date()
        val pumpingSummaryTableSection = TrackingSummaryTableSection.trackingSummaryTableSection("", todayStart, todayEnd)

        val pumping = PumpingCouchMgr.pumpings(CurrentBaby.instance.id, todayStart, todayEnd)

        // Pumping records keep empty slots in their daily grouping, like bottles.
        val generalSections = GeneralTableSectionManager.dailyTableSectionsWithEmptySlots(pumping, trackingType)

        var summaryType = UserSettings.instance.summaryType
        if (summaryType == null)
            summaryType = 1

        pumpingSummaryTableSection.calculateSummary(generalSections, SummaryType.summaryTypeFromInt(summaryType.toInt()))

        summaryTableCache[trackingType] = pumpingSummaryTableSection
        return pumpingSummaryTableSection
    }

    /**
     * Returns a TrackingSummaryTableSection containing sleeping data for the current day
     */
    private fun getSummaryLatestSleeping(): TrackingSummaryTableSection? {
        val trackingType = TrackingType.TrackingTypeSleeping
        if (summaryTableCache[trackingType] != null) {
            return summaryTableCache[trackingType] as? TrackingSummaryTableSection
        }

        val todayStart = DateUtility.midnight(Date())
        val todayEnd = Date()
        val sleepingSummaryTableSection = TrackingSummaryTableSection.trackingSummaryTableSection("", todayStart, todayEnd)

        val sleepings = SleepingCouchMgr.sleepings(CurrentBaby.instance.id, todayStart, todayEnd)

        // Sleeping records are grouped without empty slots, like activities, baths and diapers.
        val generalSections = GeneralTableSectionManager.dailyTableSectionsNoEmptySlots(sleepings, trackingType)

        var summaryType = UserSettings.instance.summaryType
        if (summaryType == null)
            summaryType = 1

        sleepingSummaryTableSection.calculateSummary(generalSections, SummaryType.summaryTypeFromInt(summaryType.toInt()))

        summaryTableCache[trackingType] = sleepingSummaryTableSection
        return sleepingSummaryTableSection
    }

    fun clearCache() {
        // Drops every cached record and summary, so the next getter calls query the store again.
        // Alarm dates on MainModel items are not touched here.
        latestModelCache.clear()
        summaryTableCache.clear()
    }

    fun clearCacheForType(trackingType: TrackingType, items: ArrayList<MainModel>) {
        // Setting null rather than removing the key is enough, because the loading getters treat
        // null as a miss.
        latestModelCache[trackingType] = null
        summaryTableCache[trackingType] = null

        // Only items whose module matches get a new alarmDate. Medication takes its date from
        // MedicationPresenter.calcNextDoseOverall and every other type from AlarmMgr, matching how
        // mainData builds the list.
        for(item in items) {
            if(item.module == trackingType) {
                item.alarmDate = if(trackingType == TrackingType.TrackingTypeMedication) MedicationPresenter.calcNextDoseOverall() else AlarmMgr.getAlarmNotice(trackingType)
            }
        }
    }

    fun getAge(birthday:Date) : String {
        // start carries the birthday's calendar date with the current time of day. The whole-unit
        // counts below therefore step on calendar-day boundaries rather than at the birth time.
        val start = DateTime().withDate(LocalDate(birthday))
        val end = DateTime(Date())

        // years, months and days are each total counts across the whole span, not remainders. The
        // months and days declared inside the branches shadow these totals.
        val years = Years.yearsBetween(start, end).years
        val months = Months.monthsBetween(start, end).months
        val days = Days.daysBetween(start, end).days

        // Past 365 days the text shows years plus the leftover months from a Period. A period of 1
        // year 2 months gives "1 year 2 months", and a zero month part is omitted.
        if(days > 365) {
            val period = Period(start, end, PeriodType.yearMonthDayTime())
            val months = period.months
            return "$years year${if(years > 1) "s" else ""}${if(months > 0) " $months month${if(months > 1) "s" else ""}" else ""}"
        }
        else if(days > 91) {
            val period = Period(start, end, PeriodType.yearMonthDayTime())
            val days = period.days
            return "$months months${if(days > 0) " $days day${if(days > 1) "s" else ""}" else ""}"
        }
        else if(days > 7) {
            // From 8 to 91 days the text counts whole weeks: 20 days gives 20 / 7 = 2, so "2
            // weeks".
            val weeks = (days / 7).toLong()
            return "$weeks week${if(weeks > 1) "s" else ""}"
        }
        else {
            // For up to 7 days, 1 gives "1 day", while 0 and negative counts (a birthday in the
            // future) take the plural.
            return "$days day${if(days > 1 || days <= 0) "s" else ""}"
        }
    }

    fun getAgeDate(age: Int, ageType: Int): Date {
        val c = Calendar.getInstance()
        c.time = CurrentBaby.instance.birthday

        // ageType is compared with DateIntervalType ordinals. For example, 2 with the Weeks
        // ordinal gives the birthday plus 14 days. An ageType matching none of the three leaves
        // the birthday unchanged. Calendar.add carries over month and year ends and clamps the day
        // when a month is shorter.
        when (ageType) {
            DateIntervalType.Days.ordinal -> c.add(Calendar.DAY_OF_MONTH, age)
            DateIntervalType.Weeks.ordinal -> c.add(Calendar.WEEK_OF_YEAR, age)
            DateIntervalType.Months.ordinal -> c.add(Calendar.MONTH, age)
        }

        return c.time
    }

    fun getDataAvgLabelTextForType(trackingType: TrackingType): String {
        return when (trackingType) {
            // Diapers show a count labelled "BM"; every other type is labelled in minutes.
            TrackingType.TrackingTypeDiaper -> "BM"
            else -> "mins avg"
        }
    }

    fun getDataTotalLabelTextForType(trackingType: TrackingType): String {
        return when (trackingType) {
            TrackingType.TrackingTypeDiaper -> "Total"
            else -> "mins total"
        }
    }

    fun getLatestForTrackingType(trackingType: TrackingType): GeneralTracking? {
        var generalTracking : GeneralTracking? = null
        // On a cache hit the stored record is returned. On a miss the matching helper queries the
        // store, and the result, even null, is written back. Types without a branch, such as the
        // photo entry, resolve to null.
        if (latestModelCache[trackingType] != null) {
            generalTracking = latestModelCache[trackingType]
        } else {

            when(trackingType) {
                TrackingType.TrackingTypeNursing -> generalTracking = getLatestNursing()
                TrackingType.TrackingTypePumping -> generalTracking = getLatestPumping()
                TrackingType.TrackingTypeBottle -> generalTracking = getLatestBottle()
                TrackingType.TrackingTypeDiary -> generalTracking = getLatestDiary()
                TrackingType.TrackingTypeSleeping -> generalTracking = getLatestSleeping()
                TrackingType.TrackingTypeBath -> generalTracking = getLatestBath()
                TrackingType.TrackingTypeActivity -> generalTracking = getLatestActivity()
                TrackingType.TrackingTypeSize -> generalTracking = getLatestBabySize()
                TrackingType.TrackingTypeDrVisit -> generalTracking = getLatestDrVisit()
                TrackingType.TrackingTypeDiaper -> generalTracking = getLatestDiaper()
                TrackingType.TrackingTypeSolids -> generalTracking = getLatestSolids()
                TrackingType.TrackingTypeMedication -> generalTracking = getLatestMedication()
                TrackingType.TrackingTypeVaccination -> generalTracking = getLatestVaccine()
                else -> generalTracking = null
            }

            latestModelCache[trackingType] = generalTracking
        }

        return generalTracking
    }

    fun getLatestForTrackingTypeRecycler(trackingType: TrackingType) : GeneralTracking? {
        // Reads the cache only and never queries. It returns null until getLatestForTrackingType
        // or refreshMainData has run for that type since the last clear.
        return latestModelCache[trackingType]
    }

    fun getLatestHeadSize() : String {
        // Head size, height and weight each cache under their own TrackingType key, separate from
        // TrackingTypeSize. The value is stored back even when null, and anything that is not a
        // BabySize yields an empty string.
        val trackingType = TrackingType.SizeHeadSize
        var babySize : GeneralTracking? = latestModelCache[trackingType]
        if (babySize == null) {
            // The MeasureType ordinal selects which kind of measurement the store returns.
            babySize = MainCouchMgr.getLastMeasurement(CurrentBaby.instance.id, MeasureType.HeadSize.ordinal)
        }

        latestModelCache.put(trackingType, babySize)

        return if(babySize != null && babySize is BabySize) MeasurePresenter.getMeasureString(MeasureType.HeadSize.ordinal, babySize) else ""
    }

    fun getLatestHeight() : String {
        // Same lookup and caching as getLatestHeadSize, for the height measurement.
        val trackingType = TrackingType.SizeHeight
        var babySize : GeneralTracking? = latestModelCache[trackingType]
        if (babySize == null) {
            babySize = MainCouchMgr.getLastMeasurement(CurrentBaby.instance.id, MeasureType.Height.ordinal)
        }

        latestModelCache.put(trackingType, babySize)

        return if(babySize != null && babySize is BabySize) MeasurePresenter.getMeasureString(MeasureType.Height.ordinal, babySize) else ""
    }

    fun getLatestSummaryForTrackingType(trackingType: TrackingType): TableViewSection? {
        // Only seven types have a daily summary. All others, including diary, solids, medication
        // and vaccination, return null.
        when(trackingType) {
            TrackingType.TrackingTypeNursing -> return getSummaryLatestNursing()
            TrackingType.TrackingTypePumping -> return getSummaryLatestPumping()
            TrackingType.TrackingTypeBottle -> return getSummaryLatestBottle()
            TrackingType.TrackingTypeSleeping -> return getSummaryLatestSleeping()
            TrackingType.TrackingTypeBath -> return getSummaryLatestBath()
            TrackingType.TrackingTypeActivity -> return getSummaryLatestActivity()
            TrackingType.TrackingTypeDiaper -> return getSummaryLatestDiaper()
            else -> {}
        }
        return null
    }

    fun getLatestText(generalTracking: GeneralTracking?): String? {
        // Picks the formatter by the record's runtime class. Null or an unhandled class returns
        // null.
        if(generalTracking is Nursing) {
            return getLatestNursingString(generalTracking)
        }
        else if(generalTracking is Pumping) {
            return getLatestPumpingString(generalTracking)
        }
        else if(generalTracking is Bottle) {
            return getLatestBottleString(generalTracking)
        }
        else if(generalTracking is Sleeping) {
            return getLatestSleepingString(generalTracking)
        }
        else if(generalTracking is Diary) {
            return getLatestDiaryString(generalTracking)
        }
        else if(generalTracking is BathTime) {
            return getLatestBathString(generalTracking)
        }
        else if(generalTracking is Activity) {
            return getLatestActivityString(generalTracking)
        }
        else if(generalTracking is BabySize) {
            return getLatestBabySizeString(generalTracking)
        }
        else if(generalTracking is Diaper) {
            return getLatestDiaperString(generalTracking)
        }
        else if(generalTracking is Solids) {
            return getLatestSolidsString(generalTracking)
        }
        else if(generalTracking is DrVisit) {
            return getLatestDrVisitString(generalTracking)
        }
        else if(generalTracking is Vaccine) {
            return getLatestVaccineString(generalTracking)
        }
        else if(generalTracking is Medication) {
            return getLatestMedicationString(generalTracking)
        }
        return null
    }

    fun getLatestTimeString(generalTracking: GeneralTracking?): String? {
        // Today's and yesterday's records get a relative day plus clock time, such as "Today, 3:05
        // PM". Older records depend on the summary setting: when it equals the TimeSince ordinal
        // the text is elapsed time, otherwise the full latestTimeFormat date.
        if(generalTracking?.startTime == null) {
            return null
        }

        // The property is read again with !! because a nullable property cannot be smart-cast; the
        // guard above has already returned for null.
        val startTime = generalTracking.startTime!!

        if(DateUtility.isToday(startTime)) {
            return "Today, ${stf1.format(startTime)}"
        }
        else if(DateUtility.isYesterday(startTime)) {
            return "Yesterday, ${stf1.format(startTime)}"
        }
        else {
            val summaryType = UserSettings.instance.summaryType
            val isTimeSince = SummaryType.TimeSince.ordinal
            if(summaryType?.toInt() == isTimeSince) {
                // Solids add their meal type after the time, and medications get a "First Dose: "
                // prefix. Doctor visits keep the absolute date even in elapsed-time mode.
                if(generalTracking is Solids) {
                    return String.format("%s - %s", DateUtility.timeSinceString(startTime), generalTracking.mealType)
                }
                else if(generalTracking is Medication) {
                    return String.format("First Dose: %s", DateUtility.timeSinceString(startTime))
                }
                else if(generalTracking is DrVisit) {
                    return latestTimeFormat.format(startTime)
                }
                return DateUtility.timeSinceString(startTime)
            }
            else {
                // Without elapsed-time mode, doctor visits fall through to the plain date like
                // every other type except solids and medications.
                if(generalTracking is Solids) {
                    return String.format("%s - %s", latestTimeFormat.format(startTime), generalTracking.mealType)
                }
                else if(generalTracking is Medication) {
                    return String.format("First Dose: %s", latestTimeFormat.format(startTime))
                }
                return latestTimeFormat.format(startTime)
            }
        }
    }

    fun getLatestTimeString(startTime: Date): String? {
        // Formats any date with the full format; unlike the record overload, it never returns null
        // for a missing time.
        return latestTimeFormat.format(startTime)
    }

    fun getLatestWeight() : String {
        // Same lookup and caching as getLatestHeadSize, for the weight measurement.
        val trackingType = TrackingType.SizeWeight
        var babySize : GeneralTracking? = latestModelCache[trackingType]
        if (babySize == null) {
            babySize = MainCouchMgr.getLastMeasurement(CurrentBaby.instance.id, MeasureType.Weight.ordinal)
        }

        latestModelCache.put(trackingType, babySize)

        return if(babySize != null && babySize is BabySize) MeasurePresenter.getMeasureString(MeasureType.Weight.ordinal, babySize) else ""
    }

    /**
     * A getter, so every read builds a fresh list of new MainModel objects. Changes made to a
     * returned list do not carry over to the next read.
     */
    val mainData : ArrayList<MainModel> get() {
        // The capacity matches the fourteen entries added below.
        val returnList = ArrayList<MainModel>(14)
        // Photo has no alarm text and a fixed -1 as its last argument instead of a UserSettings
        // cell index.
        returnList.add(MainModel("Photo", "photo", TrackingType.TrackingTypePhoto, "", -1))
        returnList.add(MainModel("Diary", "diary", TrackingType.TrackingTypeDiary, AlarmMgr.getAlarmNotice(TrackingType.TrackingTypeDiary), UserSettings.instance.diaryCellIndex))
        returnList.add(MainModel("Measurement", "measurement", TrackingType.TrackingTypeSize, AlarmMgr.getAlarmNotice(TrackingType.TrackingTypeSize), UserSettings.instance.sizeCellIndex))
        returnList.add(MainModel("Nursing", "nursing", TrackingType.TrackingTypeNursing, AlarmMgr.getAlarmNotice(TrackingType.TrackingTypeNursing), UserSettings.instance.nursingCellIndex))
        returnList.add(MainModel("Pumping", "pumping", TrackingType.TrackingTypePumping, AlarmMgr.getAlarmNotice(TrackingType.TrackingTypePumping), UserSettings.instance.pumpingCellIndex))
        returnList.add(MainModel("Bottle", "bottle", TrackingType.TrackingTypeBottle, AlarmMgr.getAlarmNotice(TrackingType.TrackingTypeBottle), UserSettings.instance.bottleCellIndex))
        returnList.add(MainModel("Diaper", "diaper", TrackingType.TrackingTypeDiaper, AlarmMgr.getAlarmNotice(TrackingType.TrackingTypeDiaper), UserSettings.instance.diaperCellIndex))
        returnList.add(MainModel("Sleeping", "sleeping", TrackingType.TrackingTypeSleeping, AlarmMgr.getAlarmNotice(TrackingType.TrackingTypeSleeping), UserSettings.instance.sleepingCellIndex))
        returnList.add(MainModel("Solids", "solids", TrackingType.TrackingTypeSolids, AlarmMgr.getAlarmNotice(TrackingType.TrackingTypeSolids), UserSettings.instance.solidsCellIndex))
        returnList.add(MainModel("Bath", "bathtime", TrackingType.TrackingTypeBath, AlarmMgr.getAlarmNotice(TrackingType.TrackingTypeBath), UserSettings.instance.bathTimeCellIndex))
        returnList.add(MainModel("Doctor Visits", "drvisit", TrackingType.TrackingTypeDrVisit, AlarmMgr.getAlarmNotice(TrackingType.TrackingTypeDrVisit), UserSettings.instance.drVisitCellIndex))
        // Medication's notice comes from calcNextDoseOverall rather than AlarmMgr, the same rule
        // clearCacheForType applies.
        returnList.add(MainModel("Medication", "medication", TrackingType.TrackingTypeMedication, MedicationPresenter.calcNextDoseOverall(), UserSettings.instance.medicationCellIndex))
        returnList.add(MainModel("Vaccination", "vaccine", TrackingType.TrackingTypeVaccination, AlarmMgr.getAlarmNotice(TrackingType.TrackingTypeVaccination), UserSettings.instance.vaccinationCellIndex))
        returnList.add(MainModel("Activity", "activity", TrackingType.TrackingTypeActivity, AlarmMgr.getAlarmNotice(TrackingType.TrackingTypeActivity), UserSettings.instance.activityCellIndex))
        // sort() uses MainModel's natural ordering, so the displayed order comes from its
        // compareTo rather than the order of the add calls above.
        returnList.sort()

        return returnList
    }

    fun getStartNowVisibility(generalTracking: GeneralTracking?): Int {
        // VISIBLE only when no record is passed. INVISIBLE hides the view but keeps its layout
        // space.
        return if(generalTracking == null) View.VISIBLE else View.INVISIBLE
    }

    /**
     * Returns the high temperature of the current location. This value depends
     * on user's temperature setting.
     */
    fun getTemperatureHigh(): String {
        val temperature = currentWeather?.maxF

        // The stored value is printed directly unless the setting is Celsius. In that case it goes
        // through convertoFahToCel and is truncated by toInt. Both forms end with a degree sign.
        return if(getTemperatureMetric() == TemperatureType.C.typeName) "${Conversion.convertoFahToCel(temperature?.toFloat()).toInt()}\u00B0" else "$temperature\u00B0"
    }

    /**
     * Returns the low temperature of the current location. This value depends
     * on user's temperature setting.
     */
    fun getTemperatureLow(): String {
        val temperature = currentWeather?.minF

        // Applies the same unit handling as getTemperatureHigh to the stored minimum.
        return if(getTemperatureMetric() == TemperatureType.C.typeName) "${Conversion.convertoFahToCel(temperature?.toFloat()).toInt()}\u00B0" else "$temperature\u00B0"
    }

    fun getTemperatureMetric() : String {
        return UserSettings.instance.temperatureMetric
    }

    fun getTimerTypeFor(trackingType: TrackingType) : String {
        // Only the five timed types map to a TimerType name; every other type gets an empty
        // string.
        return when(trackingType) {
            TrackingType.TrackingTypeNursing -> TimerType.Nursing.name
            TrackingType.TrackingTypePumping -> TimerType.Pumping.name
            TrackingType.TrackingTypeSleeping -> TimerType.Sleeping.name
            TrackingType.TrackingTypeBath -> TimerType.BathTime.name
            TrackingType.TrackingTypeActivity -> TimerType.Activity.name
            else -> ""
        }
    }

    fun getTimerVisibilityFor(trackingType: TrackingType) : Int {
        // The indicator is VISIBLE when TimerMgr reports a running timer of that kind for the
        // current baby. Types without timers are always INVISIBLE.
        return when(trackingType) {
            TrackingType.TrackingTypeNursing -> if(TimerMgr.hasLiveNursing(CurrentBaby.instance.id)) View.VISIBLE else View.INVISIBLE
            TrackingType.TrackingTypePumping -> if(TimerMgr.hasLivePumping(CurrentBaby.instance.id)) View.VISIBLE else View.INVISIBLE
            TrackingType.TrackingTypeSleeping -> if(TimerMgr.hasLiveSleeping(CurrentBaby.instance.id)) View.VISIBLE else View.INVISIBLE
            TrackingType.TrackingTypeBath -> if(TimerMgr.hasLiveBathTime(CurrentBaby.instance.id)) View.VISIBLE else View.INVISIBLE
            TrackingType.TrackingTypeActivity -> if(TimerMgr.hasLiveActivity(CurrentBaby.instance.id)) View.VISIBLE else View.INVISIBLE
            else -> View.INVISIBLE
        }
    }

    fun getTrackingTypeLabelTextForType(trackingType: TrackingType) : String {
        // Diapers are labelled "wet". Any type without a branch, such as nursing and bottle, falls
        // back to "feedings".
        return when(trackingType) {
            TrackingType.TrackingTypePumping -> "pumps"
            TrackingType.TrackingTypeSleeping -> "sleeps"
            TrackingType.TrackingTypeBath -> "baths"
            TrackingType.TrackingTypeActivity -> "activity"
            TrackingType.TrackingTypeDiaper -> "wet"
            else -> "feedings"
        }
    }

    fun getUpcomingDrVisit(): DrVisit? {
        val trackingType = TrackingType.DrVisitUpcoming
        // Caches under the DrVisitUpcoming key. An empty result is stored as null and so is
        // queried again on the next call.
        if(latestModelCache[trackingType] == null) {
            val upcoming = VisitCouchMgr.getUpcomingDoctorVisit(CurrentBaby.instance.id)
            latestModelCache.put(trackingType, upcoming)
        }

        // The is-check returns null, rather than failing the cast, if anything other than a
        // DrVisit sits under that key.
        return if(latestModelCache[trackingType] is DrVisit) latestModelCache[trackingType] as DrVisit else null
    }

    fun getUpdatedTemperature(): Int? {
        val temperatures = currentWeather?.temperatures
        // Picks the current three-hour slot from the temperatures list; the index from
        // getIndexForHourlyTemperature must be within the list's size. The result is null when
        // there is no weather or no list.
        val todayTemp = if(currentWeather != null && temperatures != null) temperatures[getIndexForHourlyTemperature()] else null
        // With the Celsius setting, the slot value goes through convertoFahToCel and is truncated
        // to an int; otherwise it is returned as stored.
        return if(getTemperatureMetric() == TemperatureType.C.typeName) Conversion.convertoFahToCel(todayTemp?.toFloat()).toInt() else todayTemp
    }

    fun getVaccineLabel(date: Date): String {
        // A date that has already passed is labelled "Missed: ", and any date from now on "Next:
        // ".
        return if(date.before(Date())) "Missed: " else "Next: "
    }

    fun getWeatherImageId(context: Context): Int? {
        // Looks up a drawable by the name the weather object gives. Resources.getIdentifier
        // returns 0 when no drawable has that name.
        return context.resources.getIdentifier(currentWeather?.getImageName(), "drawable", context.packageName)
    }

    fun onReceivedWeatherObject(weather: Weather) {
        // The first weather object is adopted as is. Later ones are copied into it, so references
        // already held to currentWeather stay current.
        if (currentWeather == null) {
            currentWeather = weather
        } else {
            copyWeather(currentWeather, weather)
        }

        // Stamping the date with now lets shouldRefreshWeatherObject treat the object as fresh
        // until the day changes; the object is then saved through ModelMgr.
        currentWeather?.date = Date()
        ModelMgr.save(currentWeather)
    }

    fun queryForWeather()
    {
        // Replaces currentWeather with the daily weather object the local store returns.
        currentWeather = CouchLiteMgr.getInstance(StartApp.context).retrieveDailyWeatherObject()
    }

    fun refreshMainData(items: ArrayList<MainModel>) {
        // Warms latestModelCache for each item's module and discards the returned records. Run it
        // before reading through getLatestForTrackingTypeRecycler.
        for(item in items) {
            getLatestForTrackingType(item.module)
        }
    }

    fun shouldRefreshWeatherObject(weather: Weather?): Boolean {
        // True only for a weather object whose date is not today. Null returns false, so a missing
        // object is not reported here as needing a refresh.
        return weather != null && !DateUtility.isToday(weather.date)
    }
}

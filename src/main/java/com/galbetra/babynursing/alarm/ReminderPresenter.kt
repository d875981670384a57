/*
 * Converts times of day, given as minutes or seconds since midnight, to and from Date values and
 * formatted strings. It also maps tracking-type ordinals to themes, alarm texts, names and the
 * UserSettings field that holds each type's alarm setting id. Every member is a stateless
 * companion function, so callers use them without an instance. The time helpers start from
 * Calendar.getInstance(), so each Date they return carries today's date in the default time zone.
 * The ordinal maps compare against TrackingType ordinals, so they depend on the enum's declaration
 * order.
 */
package com.galbetra.babynursing.alarm

import android.content.Context
import com.galbetra.babynursing.R
import com.galbetra.babynursing.model.UserSettings
import com.galbetra.babynursing.settings.SettingsCouchMgr
import com.galbetra.babynursing.types.TrackingType
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.Locale

class ReminderPresenter {

    companion object {

        /**
         * Reduces a Date to its local time of day and drops the seconds and the date; for 14:35
         * the result is 14 * 60 + 35 = 875.
         */
        fun calcMinutesFromMidnight(date: Date): Float {
            val c = GregorianCalendar()
            c.time = date
            return (c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE)).toFloat()
        }

        /**
         * Reverses calcMinutesFromMidnight on today's date: for 875, dividing by DAY_MINUTES (60)
         * gives 14.58, which truncates to hour 14, and the remainder 35 becomes the minute.
         */
        fun calcDateFromMinutes(minutes: Float) : Date {
            val DAY_MINUTES = 60

            val cal = Calendar.getInstance()
            cal.set(Calendar.HOUR_OF_DAY, (minutes / DAY_MINUTES).toInt())
            cal.set(Calendar.MINUTE, (minutes % DAY_MINUTES).toInt())
            return cal.time
        }

        /**
         * Splits the minutes the same way as calcDateFromMinutes, then formats a 12-hour clock
         * with AM/PM. Locale.US keeps the marker in English on any device locale, so 875 gives
         * "02:35 PM".
         */
        fun calcStringFromMinutes(minutes: Float) : String {
            val DAY_MINUTES = 60

            val cal = Calendar.getInstance()
            cal.set(Calendar.HOUR_OF_DAY, (minutes / DAY_MINUTES).toInt())
            cal.set(Calendar.MINUTE, (minutes % DAY_MINUTES).toInt())
            return SimpleDateFormat("hh:mm a", Locale.US).format(cal.time)
        }

        /**
         * Converts hours and minutes to seconds; 1 h 30 min gives 3600 + 1800 = 5400.
         */
        fun calcNumberOfSecondsWith(hours: Int, mins: Int) : Float {
            return hours * 3600f + mins * 60f;
        }

        /**
         * Sets today's calendar to hour 0 and minute 0, then adds the truncated seconds. add()
         * rolls over into larger fields, so 5400 gives 01:30 and values of 86400 or more land on a
         * later day.
         */
        fun getDateFromSeconds(seconds:Float) : Date {
            val cal = Calendar.getInstance()
            cal.set(Calendar.HOUR_OF_DAY, 0)
            cal.set(Calendar.MINUTE, 0)
            cal.add(Calendar.SECOND, seconds.toInt())
            return cal.time
        }

        /**
         * Computes the same moment as getDateFromSeconds, but formats it with the SimpleDateFormat
         * the caller passes in.
         */
        fun getDateStringFromSeconds(sdf: SimpleDateFormat, seconds: Float) : String{
            val cal = Calendar.getInstance()
            cal.set(Calendar.HOUR_OF_DAY, 0)
            cal.set(Calendar.MINUTE, 0)
            cal.add(Calendar.SECOND, seconds.toInt())
            return sdf.format(cal.time)
        }

        /**
         * intervalType indexes the unit array and must be 0 to 4, or the array access throws. The
         * count is truncated, and the unit is plural only when the count exceeds 1, so interval
         * 2.7 with type 1 gives "2 hours".
         */
        fun getTimeString(interval: Float, intervalType: Int) : String {
            val str = arrayOf("minute", "hour", "day", "week", "month")
            return "${interval.toInt()} ${str[intervalType]}${if (interval.toInt() > 1) "s" else ""}"
        }

        /**
         * Writes the alarm setting id into the UserSettings field for the given type, then
         * persists the whole settings object. A type with no branch here, such as
         * TrackingTypeMedication, leaves every field unchanged, but the update still runs.
         */
        fun updateUserSettings(trackingType: Int, id: String) {
            // update UserSettings
            val userSettings = UserSettings.instance
            when (trackingType) {
                TrackingType.TrackingTypeDiary.ordinal -> userSettings.diaryAlarmSetting = id
                TrackingType.TrackingTypeSize.ordinal -> userSettings.sizeAlarmSetting = id
                TrackingType.TrackingTypeNursing.ordinal -> userSettings.nursingAlarmSetting =
                    id
                TrackingType.TrackingTypePumping.ordinal -> userSettings.pumpingAlarmSetting =
                    id
                TrackingType.TrackingTypeBottle.ordinal -> userSettings.bottleAlarmSetting = id
                TrackingType.TrackingTypeDiaper.ordinal -> userSettings.diaperAlarmSetting = id
                TrackingType.TrackingTypeSleeping.ordinal -> userSettings.sleepingAlarmSetting =
                    id
                TrackingType.TrackingTypeSolids.ordinal -> userSettings.solidsAlarmSetting = id
                TrackingType.TrackingTypeBath.ordinal -> userSettings.bathTimeAlarmSetting = id
                TrackingType.TrackingTypeVaccination.ordinal -> userSettings.vaccinationAlarmSetting =
                    id
                TrackingType.TrackingTypeActivity.ordinal -> userSettings.activityAlarmSetting =
                    id
                TrackingType.TrackingTypeDrVisit.ordinal -> userSettings.doctorVisitAlarmSetting =
                    id
            }
            SettingsCouchMgr.update(userSettings)
        }

        /**
         * Picks the activity theme for a type; Nursing and unknown values both get
         * AppTheme_NoActionBar. The result must be applied before setContentView to affect the
         * layout.
         */
        fun getTheme(trackingType: Int) : Int {
            return when (trackingType) {
                TrackingType.TrackingTypeDiary.ordinal -> R.style.DiaryTheme_NoActionBar
                TrackingType.TrackingTypeSize.ordinal -> R.style.MeasureTheme_NoActionBar
                TrackingType.TrackingTypeNursing.ordinal -> R.style.AppTheme_NoActionBar
                TrackingType.TrackingTypePumping.ordinal -> R.style.PumpingTheme_NoActionBar
                TrackingType.TrackingTypeBottle.ordinal -> R.style.BottleTheme_NoActionBar
                TrackingType.TrackingTypeDiaper.ordinal->  R.style.DiaperTheme_NoActionBar
                TrackingType.TrackingTypeSleeping.ordinal->  R.style.SleepingTheme_NoActionBar
                TrackingType.TrackingTypeSolids.ordinal -> R.style.SolidsTheme_NoActionBar
                TrackingType.TrackingTypeBath.ordinal -> R.style.BathTimeTheme_NoActionBar
                TrackingType.TrackingTypeVaccination.ordinal ->  R.style.VaccineTheme_NoActionBar
                TrackingType.TrackingTypeActivity.ordinal ->  R.style.ActivityTheme_NoActionBar
                TrackingType.TrackingTypeDrVisit.ordinal -> R.style.DrVisitTheme_NoActionBar
                TrackingType.TrackingTypeMedication.ordinal -> R.style.MedicationTheme_NoActionBar
                else -> R.style.AppTheme_NoActionBar
            }
        }

        /**
         * Looks up the localised alarm text for a type in the string resources;
         * TrackingTypeMedication and unknown values fall back to the fixed English "Reminder".
         */
        fun getTrackingAlarmBody(context: Context, trackingType: Int) : String{
            return when (trackingType) {
                TrackingType.TrackingTypeDiary.ordinal -> context.getString(R.string.alarm_diary)
                TrackingType.TrackingTypeDiaper.ordinal -> context.getString(R.string.alarm_diaper)
                TrackingType.TrackingTypeSize.ordinal -> context.getString(R.string.alarm_size)
                TrackingType.TrackingTypeNursing.ordinal-> context.getString(R.string.alarm_nursing)
                TrackingType.TrackingTypePumping.ordinal-> context.getString(R.string.alarm_pumping)
                TrackingType.TrackingTypeBottle.ordinal-> context.getString(R.string.alarm_bottle)
                TrackingType.TrackingTypeSleeping.ordinal-> context.getString(R.string.alarm_sleeping)
                TrackingType.TrackingTypeSolids.ordinal-> context.getString(R.string.alarm_solids)
                TrackingType.TrackingTypeBath.ordinal-> context.getString(R.string.alarm_bath)
                TrackingType.TrackingTypeVaccination.ordinal-> context.getString(R.string.alarm_vaccination)
                TrackingType.TrackingTypeActivity.ordinal-> context.getString(R.string.alarm_activity)
                TrackingType.TrackingTypeDrVisit.ordinal-> context.getString(R.string.alarm_drvisit)
                else -> "Reminder"
            }
        }

        /**
         * Returns fixed English display names; Size shows as "Measurement", and Medication or
         * unknown values give "Reminder".
         */
        fun getTrackingName(trackingType: Int) : String {
            return when (trackingType) {
                TrackingType.TrackingTypeDiary.ordinal -> "Diary"
                TrackingType.TrackingTypeSize.ordinal -> "Measurement"
                TrackingType.TrackingTypeNursing.ordinal -> "Nursing"
                TrackingType.TrackingTypePumping.ordinal -> "Pumping"
                TrackingType.TrackingTypeBottle.ordinal -> "Bottle"
                TrackingType.TrackingTypeDiaper.ordinal-> "Diaper"
                TrackingType.TrackingTypeSleeping.ordinal-> "Sleeping"
                TrackingType.TrackingTypeSolids.ordinal-> "Solids"
                TrackingType.TrackingTypeBath.ordinal-> "Bath"
                TrackingType.TrackingTypeVaccination.ordinal-> "Vaccination"
                TrackingType.TrackingTypeActivity.ordinal-> "Activity"
                TrackingType.TrackingTypeDrVisit.ordinal-> "Dr Visit"
                else -> "Reminder"
            }
        }


    }
}

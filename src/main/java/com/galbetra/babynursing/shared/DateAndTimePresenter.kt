/*
 * Keeps a start/end date pair and a duration in seconds, and builds Android date and time picker
 * dialogs that edit one end of that pair. setupForStart or setupForEnd picks which end is edited
 * and loads cal, and the pickers should be built after that: year, month and day read cal, while
 * hour and minute read startDate or endDate. When the user picks a value, the listeners move the
 * chosen end and reject any future result with a toast. They then either shift the other end by
 * the stored duration or, for a time change that widens the span up to maxHours, recompute the
 * duration first. Results go out through Listener callbacks, and startDate and endDate are
 * lateinit, so they must be assigned before hour, minute, setupForStart() or setupForEnd() run.
 */
package com.galbetra.babynursing.shared

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.widget.DatePicker
import android.widget.TimePicker
import android.widget.Toast
import com.galbetra.babynursing.R
import com.galbetra.babynursing.model.CurrentBaby
import com.galbetra.babynursing.model.GeneralTracking
import com.galbetra.babynursing.utils.DateUtility
import java.util.Calendar
import java.util.Date

class DateAndTimePresenter(var mListener: Listener) {
    interface Listener {
        fun onStartDateChosen(newStartDate: Date)
        fun onEndDateChosen(newEndDate: Date)
        fun onStartTimeChosen(startDate: Date)
        fun onEndTimeChosen(newEndTime: Date)
        fun onDurationAdjusted(newDuration: Int, hours: Int, mins: Int)
    }

    lateinit var startDate: Date
    lateinit var endDate: Date
    /**
     * Only whole minutes count when shifting: hours is seconds / 3600 and minutes is (seconds %
     * 3600) / 60, so 1230 seconds moves a date by 0 h 20 min.
     */
    var durationInSeconds = 60 * 20 // default duration in seconds
    private var isStartDate = true
    private var isStartTime = true

    /**
     * Shared scratch calendar: the setup methods load it, and the listeners overwrite it, so after
     * a pick it holds the adjusted opposite end.
     */
    var cal = Calendar.getInstance()

    /**
     * Threshold in whole hours: a time change that widens the span by more than this keeps the old
     * duration instead of adopting the new span.
     */
    var maxHours = 2

    // Setter forms most detail presenters call.
    @JvmName("setStartDateOf") fun setStartDate(date: Date) { startDate = date }
    @JvmName("setEndDateOf") fun setEndDate(date: Date) { endDate = date }
    @JvmName("setDurationInSecondsOf") fun setDurationInSeconds(seconds: Int) { durationInSeconds = seconds }
    @JvmName("setMaxHoursOf") fun setMaxHours(hours: Int) { maxHours = hours }

    /**
     * The getter ignores the backing field and reads cal each time, so the value follows the last
     * setup call.
     */
    var year: Int = 0
        get() {
            return cal.get(Calendar.YEAR)
        }

    /**
     * Zero-based, as Calendar.MONTH gives it and DatePickerDialog expects it.
     */
    var month: Int = 0
        get() {
            field = cal.get(Calendar.MONTH)
            return field
        }

    var day: Int = 0
        get() {
            field = cal.get(Calendar.DAY_OF_MONTH)
            return field
        }

    /**
     * Unlike the date parts, hour and minute come from startDate or endDate, not from cal.
     */
    var hour: Int = 0
        get() {
            if (isStartTime)
                return DateUtility.getHour(startDate)
            else
                return DateUtility.getHour(endDate)
        }

    var minute: Int = 0
        get() {
            if (isStartTime)
                return DateUtility.getMinute(startDate)
            else
                return DateUtility.getMinute(endDate)
        }

    fun getDatePicker(context: Context): DatePickerDialog {
        val datePicker = DatePickerDialog(
                context,
                R.style.TimeAndDatePickerDialogTheme,
                onDateSetListener,
                year,
                month,
                day)
        // The picker range runs from the current baby's birthday to now, with seconds dropped.
        datePicker.datePicker.minDate = CurrentBaby.getInstance().birthday.time
        datePicker.datePicker.maxDate = DateUtility.nowWithNoSeconds().time
        return datePicker
    }

    fun getTimePicker(context: Context): TimePickerDialog {
        // The final false asks for a 12-hour clock display.
        return TimePickerDialog(context, onTimeSetListener, hour, minute, false)
    }

    fun setupForEnd() {
        cal.time = endDate
        isStartDate = false
        isStartTime = false
    }

    fun setupForEnd(date: Date) {
        cal.time = date
        isStartDate = false
        isStartTime = false
    }

    /**
     * The first assignment to cal is replaced at once, so cal ends up holding startDate.
     */
    fun setupForStart() {
        cal.time = Date()
        isStartDate = true
        isStartTime = true
        cal.time = startDate
        // the start picker should get the startDate time
    }

    fun setupForStart(date: Date) {
        cal.time = date
        isStartDate = true
        isStartTime = true
    }

    fun setupWithGeneralTracking(generalTracking: GeneralTracking) {
        startDate = generalTracking.startTime
        endDate = generalTracking.endTime
        // toInt() truncates any fractional duration value.
        durationInSeconds = generalTracking.duration.toInt()
    }

    val onDateSetListener: DatePickerDialog.OnDateSetListener = object : DatePickerDialog.OnDateSetListener {
        override fun onDateSet(datePicker: DatePicker?, year: Int, month: Int, dayOfMonth: Int) {
            val oldTime = cal.time
            // Only the date fields change, so cal keeps its hour and minute.
            cal.set(year, month, dayOfMonth)
            // A future result is rejected, and cal, startDate and endDate stay as they were.
            if (cal.time > Date()) {
                cal.time = oldTime
                Toast.makeText(datePicker?.context, "Cannot set an entry in the future.", Toast.LENGTH_SHORT).show()
                return
            }
            val hours = durationInSeconds / 3600
            val minutes = (durationInSeconds % 3600) / 60
            // With a duration of 5400 s (1 h 30 min) and a start date picked at 10:00, the end
            // becomes 11:30 on the same day; an end pick moves the start back by the same amount.
            if (isStartDate) {
                startDate = cal.time
                cal.add(Calendar.HOUR_OF_DAY, hours)
                cal.add(Calendar.MINUTE, minutes)
                endDate = cal.time
            } else {
                endDate = cal.time
                cal.add(Calendar.HOUR_OF_DAY, -hours)
                cal.add(Calendar.MINUTE, -minutes)
                startDate = cal.time
            }
            mListener.onStartDateChosen(startDate)
            mListener.onEndDateChosen(endDate)
        }
    }

    val onTimeSetListener: TimePickerDialog.OnTimeSetListener = object : TimePickerDialog.OnTimeSetListener {
        override fun onTimeSet(timePicker: TimePicker?, hourOfDay: Int, minute: Int) {
            // first thing, lets do some calculations based on what we know
            // what hour and minute are currently set
            val oldHour = cal.get(Calendar.HOUR_OF_DAY)
            val oldMinute = cal.get(Calendar.MINUTE)
            var diffHour: Int
            var diffMinutes: Int
            // set cal to the date we're opposite of
            cal.time = if (isStartTime) endDate else startDate
            // we know we're changing the start time if isStartTime is true
            if (isStartTime) {
                cal.time = startDate
                cal.set(Calendar.HOUR_OF_DAY, hourOfDay)
                cal.set(Calendar.MINUTE, minute)
                // A start time must be at least one minute before now.
                val now: Date = DateUtility.addMinutesToDate(Date(), -1)
                if (cal.time > now) {
                    Toast.makeText(timePicker?.context, "Cannot set an entry in the future.", Toast.LENGTH_SHORT).show()
                    return
                }
                // A later or unchanged start keeps the duration and moves the end forward with it.
                if (hourOfDay > oldHour || (hourOfDay == oldHour && minute >= oldMinute)) {
                    adjustTimeAccordingToDuration()
                } else {
                    // Example: old 10:20, new 9:45 gives diffHour 1 and diffMinutes -25; the
                    // conversion turns this into 35 minutes, that is 0 h 35 min.
                    diffHour = oldHour - hourOfDay
                    diffMinutes = oldMinute - minute
                    if (diffMinutes < 0){
                        // convert to all minutes
                        diffMinutes = (diffHour * 60) + diffMinutes
                        diffHour = diffMinutes / 60
                        diffMinutes = diffMinutes % 60
                    }
                    // The earlier time guarantees diffMinutes is at least zero after conversion,
                    // so with maxHours 2 a gap of 2 h 00 gets the new duration, while 2 h 01 keeps
                    // the old one.
                    if (diffHour >= maxHours && !(diffHour <= maxHours && diffMinutes <= 0)){
                        // if the difference is more than the max, keep the duration and move the other time instead
                        adjustTimeAccordingToDuration()
                    }
                    else {
                        // The new duration is the gap to the clock time cal held before the pick;
                        // the end is then placed that far after the new start.
                        adjustDurationAndTime(diffHour, diffMinutes)
                    }
                }
            } else {
                // The end is clamped to now before the new hour and minute are applied to its
                // date.
                if (endDate > Date())
                    endDate = Date()
                cal.time = endDate
                cal.set(Calendar.HOUR_OF_DAY, hourOfDay)
                cal.set(Calendar.MINUTE, minute)
                if (cal.time > Date()) {
                    Toast.makeText(timePicker?.context, "Cannot set an entry in the future.", Toast.LENGTH_SHORT).show()
                    return
                }
                // An earlier or unchanged end keeps the duration and moves the start back with it.
                if (hourOfDay < oldHour || (hourOfDay == oldHour && minute <= oldMinute)) {
                    adjustTimeAccordingToDuration()
                } else {
                    diffHour = hourOfDay - oldHour
                    diffMinutes = minute - oldMinute
                    if (diffMinutes < 0){
                        // convert to all minutes
                        diffMinutes = (diffHour * 60) + diffMinutes
                        diffHour = diffMinutes / 60
                        diffMinutes = diffMinutes % 60
                    }
                    if (diffHour >= maxHours && !(diffHour <= maxHours && diffMinutes <= 0)){
                        // if the difference is more than the max, keep the duration and move the other time instead
                        adjustTimeAccordingToDuration()
                    }
                    else {
                        adjustDurationAndTime(diffHour, diffMinutes)
                    }
                }
            }
            // call all the listeners to set the values
            mListener.onEndDateChosen(endDate)
            mListener.onStartDateChosen((startDate))
            mListener.onEndTimeChosen(endDate)
            mListener.onStartTimeChosen(startDate)
        }
    }

    /**
     * cal is used as the anchor for whichever end isStartTime selects, so callers must load cal
     * first; afterwards cal holds the opposite end.
     */
    fun adjustTimeAccordingToDuration() {
        val hours = durationInSeconds / 3600
        val minutes = (durationInSeconds % 3600) / 60
        if (isStartTime) {
            startDate = cal.time
            cal.add(Calendar.HOUR_OF_DAY, hours)
            cal.add(Calendar.MINUTE, minutes)
            endDate = cal.time
        } else {
            endDate = cal.time
            cal.add(Calendar.HOUR_OF_DAY, -hours)
            cal.add(Calendar.MINUTE, -minutes)
            startDate = cal.time
        }
    }

    private fun adjustDurationAndTime(hours: Int, minutes: Int) {
        durationInSeconds = (hours * 3600) + (minutes * 60)
        // The listener hears the new duration before startDate and endDate are shifted.
        mListener.onDurationAdjusted(durationInSeconds, hours, minutes)
        adjustTimeAccordingToDuration()
    }
}

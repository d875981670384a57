/*
 * Date helpers built on java.util.Date: shifting by a unit, cutting to midnight or to the start of
 * a week or month, comparing days and hours, measuring gaps, and turning dates to and from text.
 * All work is done by GregorianCalendar in the device's default time zone, with no state kept
 * between calls. Many helpers come in pairs: one builds a fresh calendar and hands it to an
 * overload that takes a caller's calendar, sets its time to the input and reads the result back,
 * so the passed calendar is left holding the result. The properties forward to their getter
 * functions and are worked out again on each read, so each read of a format gives a new
 * SimpleDateFormat and the day-based values follow the current clock. Text uses Locale.US except
 * where no locale is given, and the relative "ago" text comes from Joda-Time.
 */
package com.galbetra.babynursing.utils

import android.text.format.DateUtils
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import org.joda.time.DateTime
import org.joda.time.Period
import org.joda.time.PeriodType
import timber.log.Timber

class DateUtility {

    companion object {

        private val DATE_SELECTION_TODAY = "Today"

        private val DATE_SELECTION_THIS_WEEK = "This Week"

        private val DATE_SELECTION_THIS_MONTH = "This Month"

        private val stringToDateFormat = "MM/dd/yy hh:mm:ss"

        // Property forms of the getters below, as most Kotlin callers read them.
        @get:JvmName("afterEpochProperty") val afterEpoch: Date get() = getAfterEpoch()
        /**
         * The JvmName renames the property getter; without it the property's getter would compile
         * to getDateFormat() and clash on the JVM with the function of that name below, and
         * likewise for the other properties.
         */
        @get:JvmName("dateFormatProperty") val dateFormat: SimpleDateFormat get() = getDateFormat()
        @get:JvmName("epochProperty") val epoch: Date get() = getEpoch()
        @get:JvmName("firstDateOfMonthProperty") val firstDateOfMonth: Date get() = getFirstDateOfMonth()
        @get:JvmName("firstDateOfNextMonthProperty") val firstDateOfNextMonth: Date get() = getFirstDateOfNextMonth()
        @get:JvmName("monthDayFormatProperty") val monthDayFormat: SimpleDateFormat get() = getMonthDayFormat()
        @get:JvmName("prettyDateFormatProperty") val prettyDateFormat: SimpleDateFormat get() = getPrettyDateFormat()
        @get:JvmName("singleHourTimeFormatProperty") val singleHourTimeFormat: SimpleDateFormat get() = getSingleHourTimeFormat()
        @get:JvmName("timeFormatProperty") val timeFormat: SimpleDateFormat get() = getTimeFormat()
        @get:JvmName("todayDateProperty") val todayDate: Date get() = getTodayDate()

        fun addDaysToDate(date: Date, days: Int): Date {
            return addDaysToDate(GregorianCalendar(TimeZone.getDefault()), date, days)
        }

        /**
         * DAY_OF_YEAR carries into the year, so adding 1 to a December 31st gives January 1st of
         * the next year; a negative count moves back the same way.
         */
        fun addDaysToDate(cal: GregorianCalendar, date: Date, days: Int): Date {
            cal.time = date
            cal.add(Calendar.DAY_OF_YEAR, days)

            return cal.time
        }

        fun addHoursToDate(date: Date, hours: Int): Date {
            return addHoursToDate(GregorianCalendar(TimeZone.getDefault()), date, hours)
        }

        /**
         * Hours carry into days, so 23:30 plus 2 hours gives 01:30 on the next day.
         */
        fun addHoursToDate(cal: GregorianCalendar, date: Date, hours: Int): Date {
            cal.time = date
            cal.add(Calendar.HOUR_OF_DAY, hours)

            return cal.time
        }

        /**
         * Unlike the other adders, this one has no overload taking a calendar and always builds
         * its own.
         */
        fun addMinutesToDate(date: Date, minutes: Int): Date {
            val calendar = GregorianCalendar(TimeZone.getDefault())
            calendar.time = date
            calendar.add(Calendar.MINUTE, minutes)

            return calendar.time
        }

        fun addMonthsToDate(date: Date, months: Int): Date {
            return addMonthsToDate(GregorianCalendar(TimeZone.getDefault()), date, months)
        }

        /**
         * Calendar.add clamps the day to the end of the target month, so the 31st of January plus
         * one month lands on February 28th or 29th rather than spilling into March.
         */
        fun addMonthsToDate(cal: GregorianCalendar, date: Date, months: Int): Date {
            cal.time = date
            cal.add(Calendar.MONTH, months)

            return cal.time
        }

        fun addSecondsToDate(date: Date, seconds: Int): Date {
            val calendar = GregorianCalendar(TimeZone.getDefault())
            calendar.time = date
            calendar.add(Calendar.SECOND, seconds)

            return calendar.time
        }

        /**
         * The field is a Calendar field constant such as Calendar.DATE or Calendar.HOUR, and the
         * value may be negative.
         */
        fun addUnitToDate(date: Date, field: Int, value: Int): Date {
            val calendar = GregorianCalendar(TimeZone.getDefault())
            calendar.time = date
            calendar.add(field, value)

            return calendar.time
        }

        fun addWeeksToDate(date: Date, weeks: Int): Date {
            return addWeeksToDate(GregorianCalendar(TimeZone.getDefault()), date, weeks)
        }

        /**
         * Each week moves the date by 7 days and keeps its day of week and time, so 2 weeks from a
         * Tuesday is the Tuesday 14 days later.
         */
        fun addWeeksToDate(cal: GregorianCalendar, date: Date, weeks: Int): Date {
            cal.time = date
            cal.add(Calendar.WEEK_OF_YEAR, weeks)

            return cal.time
        }

        /**
         * As with months, a February 29th plus one year clamps to February 28th.
         */
        fun addYearsToDate(date: Date, years: Int): Date {
            val calendar = GregorianCalendar(TimeZone.getDefault())
            calendar.time = date
            calendar.add(Calendar.YEAR, years)

            return calendar.time
        }

        /**
         * Integer division truncates toward zero: 119 gives 1 and -59 gives 0.
         */
        fun convertSecondsToMinutes(seconds: Int): Int {
            return seconds / 60
        }

        /**
         * A new SimpleDateFormat is built on every call, so no formatter instance is shared
         * between threads; a malformed pattern makes the constructor throw
         * IllegalArgumentException.
         */
        fun dateString(date: Date, pattern: String): String {
            val s = SimpleDateFormat(pattern, Locale.US).format(date)

            return s
        }

        fun dateWithNoMinutes(date: Date): Date {
            return dateWithNoMinutes(GregorianCalendar(TimeZone.getDefault()), date)
        }

        /**
         * Only the minute is zeroed; seconds and milliseconds stay, so 10:37:15.500 becomes
         * 10:00:15.500.
         */
        fun dateWithNoMinutes(cal: GregorianCalendar, date: Date): Date {
            cal.time = date
            cal.set(Calendar.MINUTE, 0)

            return cal.time
        }

        fun getAfterEpoch(): Date {
            val calendar = GregorianCalendar(TimeZone.getDefault())
            calendar.set(1971, 1, 1, 0, 0, 0)

            return calendar.time
        }

        /**
         * Cuts the date to local midnight, e.g. 14:22:10.123 on the 5th becomes 00:00:00.000 on
         * the 5th; the "From" week and month helpers start from this.
         */
        fun getDateFrom(date: Date): Date {
            val calendar = GregorianCalendar(TimeZone.getDefault())
            calendar.time = date
            calendar.set(Calendar.HOUR_OF_DAY, 0)
            calendar.set(Calendar.MINUTE, 0)
            calendar.set(Calendar.SECOND, 0)
            calendar.set(Calendar.MILLISECOND, 0)

            return calendar.time
        }

        fun getDateFormat() = SimpleDateFormat("MM/dd/yyyy", Locale.US)

        fun getDateString(startTime: Date) = getDateFormat().format(startTime).lowercase()

        /**
         * Day of month, 1 to 31, in the default zone.
         */
        fun getDay(date: Date): Int {
            val calendar = GregorianCalendar(TimeZone.getDefault())
            calendar.time = date

            return calendar.get(Calendar.DAY_OF_MONTH)
        }

        /**
         * Only the day-of-month numbers are used and their difference is spread over 30: later on
         * the 20th and earlier on the 5th gives 15/30 = 0.5, while the reverse gives -0.5.
         * getNumMonthsBetweenTwoDates adds this to its whole-month count.
         */
        fun getDayDifferenceBetweenTwoMonths(laterDate: Date, earlierDate: Date): Float {
            val calendar = GregorianCalendar()
            calendar.time = earlierDate
            val dayOfMonthEarlier = calendar.get(Calendar.DAY_OF_MONTH)
            calendar.time = laterDate
            val dayOfMonthLater = calendar.get(Calendar.DAY_OF_MONTH)
            return (dayOfMonthLater - dayOfMonthEarlier) / 30f
        }

        /**
         * Seconds left after whole minutes are dropped, and the plural "s" is added only above 1:
         * 7260 gives hours 2 and minutes 1, so "2 hours 1 minute".
         */
        fun getDurationString(durationInSeconds: Int): String {
            val hours = durationInSeconds / 3600
            val minutes = durationInSeconds % 3600 / 60
            return String.format("%d hour%s %d minute%s", hours, if (hours > 1) "s" else "", minutes, if (minutes > 1) "s" else "")
        }

        fun getEpoch(): Date {
            val calendar = GregorianCalendar(TimeZone.getDefault())
            calendar.set(1970, 1, 1, 0, 0, 0)

            return calendar.time
        }

        /**
         * Starts from getTodayDate, so the result is the 1st of the current month at 00:00.
         */
        fun getFirstDateOfMonth(): Date {
            val calendar = GregorianCalendar(TimeZone.getDefault())
            calendar.time = getTodayDate()
            calendar.set(Calendar.DAY_OF_MONTH, 1)

            return calendar.time
        }

        fun getFirstDateOfMonthFrom(date: Date): Date {
            return getFirstDateOfMonthFrom(GregorianCalendar(TimeZone.getDefault()), date)
        }

        /**
         * The time is first cut to midnight through getDateFrom, which uses its own default-zone
         * calendar, then the day is set to 1 in the passed calendar.
         */
        fun getFirstDateOfMonthFrom(cal: GregorianCalendar, date: Date): Date {
            cal.time = getDateFrom(date)
            cal.set(Calendar.DAY_OF_MONTH, 1)

            return cal.time
        }

        /**
         * The start point is already the 1st, so adding a month never clamps and always lands on
         * the 1st of the next month.
         */
        fun getFirstDateOfNextMonth(): Date {
            val calendar = GregorianCalendar(TimeZone.getDefault())
            calendar.time = getFirstDateOfMonth()
            calendar.add(Calendar.MONTH, 1)

            return calendar.time
        }

        fun getFirstDateOfNextMonthFrom(date: Date): Date {
            return getFirstDateOfNextMonthFrom(GregorianCalendar(TimeZone.getDefault()), date)
        }

        fun getFirstDateOfNextMonthFrom(cal: GregorianCalendar, date: Date): Date {
            cal.time = getFirstDateOfMonthFrom(date)
            cal.add(Calendar.MONTH, 1)

            return cal.time
        }

        fun getFirstDateOfNextWeek(): Date {
            val calendar = GregorianCalendar(TimeZone.getDefault())
            calendar.time = getFirstDateOfWeek()
            calendar.add(Calendar.WEEK_OF_YEAR, 1)

            return calendar.time
        }

        fun getFirstDateOfNextWeekFrom(date: Date): Date {
            return getFirstDateOfNextWeekFrom(GregorianCalendar(TimeZone.getDefault()), date)
        }

        fun getFirstDateOfNextWeekFrom(cal: GregorianCalendar, date: Date): Date {
            cal.time = getFirstDateOfWeekFrom(date)
            cal.add(Calendar.WEEK_OF_YEAR, 1)

            return cal.time
        }

        /**
         * firstDayOfWeek comes from the calendar's default locale, Sunday for the US and Monday in
         * many other locales, so the week start depends on device settings.
         */
        fun getFirstDateOfWeek(): Date {
            val calendar = GregorianCalendar(TimeZone.getDefault())
            calendar.time = getTodayDate()
            calendar.set(Calendar.DAY_OF_WEEK, calendar.firstDayOfWeek)

            return calendar.time
        }

        fun getFirstDateOfWeekFrom(date: Date): Date {
            return getFirstDateOfWeekFrom(GregorianCalendar(TimeZone.getDefault()), date)
        }

        /**
         * Setting DAY_OF_WEEK resolves within the calendar's current week, which begins on
         * firstDayOfWeek, so the result is the truncated date itself or the start of its week.
         */
        fun getFirstDateOfWeekFrom(cal: GregorianCalendar, date: Date): Date {
            cal.time = getDateFrom(date)
            cal.set(Calendar.DAY_OF_WEEK, cal.firstDayOfWeek)

            return cal.time
        }

        fun getHour(date: Date): Int {
            val calendar = GregorianCalendar(TimeZone.getDefault())
            calendar.time = date

            return calendar.get(Calendar.HOUR_OF_DAY)
        }

        fun getMinute(date: Date): Int {
            val calendar = GregorianCalendar(TimeZone.getDefault())
            calendar.time = date

            return calendar.get(Calendar.MINUTE)
        }

        /**
         * Calendar months are zero-based, so January gives 0 and December gives 11.
         */
        fun getMonth(date: Date): Int {
            val calendar = GregorianCalendar(TimeZone.getDefault())
            calendar.time = date

            return calendar.get(Calendar.MONTH)
        }

        /**
         * Gives short day name and two-digit day, e.g. "Tue, 05".
         */
        fun getMonthDayFormat() = SimpleDateFormat("EEE, dd", Locale.US)

        /**
         * Gives short month name, unpadded day and four-digit year, e.g. "Mar 5, " followed by the
         * year.
         */
        fun getMonthDayYear() = SimpleDateFormat("MMM d, yyyy", Locale.US)

        /**
         * Raw milliseconds divided by 86,400,000 and truncated toward zero, so calendar days are
         * not counted: 36 hours gives 1, 23:00 to 01:00 the next day gives 0, and swapped
         * arguments give a negative count.
         */
        fun getNumDaysBetweenTwoDates(laterDate: Date, earlierDate: Date): Long {
            return (laterDate.time - earlierDate.time) / (24 * 60 * 60 * 1000)
        }

        /**
         * Counts whole months by stepping a copy of earlierDate forward one month at a time until
         * its year and month match laterDate's, then adds the day fraction. Earlier on January
         * 10th and later on March 25th takes 2 steps, plus (25 - 10) / 30 = 0.5, so 2.5; equal
         * dates give 0. The guard below ensures the loop reaches laterDate's month and ends.
         */
        fun getNumMonthsBetweenTwoDates(laterDate: Date, earlierDate: Date): Float {
            // if laterDate is not really later than earlierDate return 0
            if (earlierDate.compareTo(laterDate) > 0)
            {
                return 0f
            }
            var count = 0f
            val calendar = GregorianCalendar()
            calendar.time = earlierDate
            while (getYear(calendar.time) != getYear(laterDate) ||
                    getMonth(calendar.time) != getMonth(laterDate))
            {
                // Clamping on a 31st does not matter here because only year and month are
                // compared.
                calendar.time = DateUtility.addMonthsToDate(calendar.time, 1)
                count++
            }
            count += getDayDifferenceBetweenTwoMonths(laterDate, earlierDate)
            return count
        }

        /**
         * 7 * 24 * 60 * 60 * 1000 is 604,800,000 and fits in an Int; 13 days gives 1.
         */
        fun getNumWeeksBetweenTwoDates(laterDate: Date, earlierDate: Date): Long {
            return (laterDate.time - earlierDate.time) / (7 * 24 * 60 * 60 * 1000)
        }

        /**
         * Gives e.g. "Tue, Mar 5, 2:07 PM".
         */
        fun getPrettyDateFormat() = SimpleDateFormat("EEE, MMM d, h:mm a", Locale.US)

        fun getSingleHourTimeFormat() = SimpleDateFormat("h:mm a", Locale.US)

        /**
         * Two-digit hour, e.g. "02:07 PM", where the single-hour form gives "2:07 PM".
         */
        fun getTimeFormat() = SimpleDateFormat("hh:mm a", Locale.US)

        /**
         * Lowercasing changes only the marker, so "02:07 PM" becomes "02:07 pm".
         */
        fun getTimeString(startTime: Date) = getTimeFormat().format(startTime).lowercase()

        fun getTodayDate(): Date {
            return getTodayDate(GregorianCalendar(TimeZone.getDefault()))
        }

        /**
         * The current instant cut to midnight in the passed calendar's time zone.
         */
        fun getTodayDate(cal: GregorianCalendar): Date {
            cal.time = Date()
            cal.set(Calendar.HOUR_OF_DAY, 0)
            cal.set(Calendar.MINUTE, 0)
            cal.set(Calendar.SECOND, 0)
            cal.set(Calendar.MILLISECOND, 0)

            return cal.time
        }

        /**
         * Gives the same value as getTodayDate(); the order of the set calls does not matter
         * because the fields are resolved only when time is read.
         */
        fun getTodaysDate(): Date {
            val calendar = GregorianCalendar(TimeZone.getDefault())
            calendar.time = Date()
            calendar.set(Calendar.HOUR_OF_DAY, 0)
            calendar.set(Calendar.SECOND, 0)
            calendar.set(Calendar.MILLISECOND, 0)
            calendar.set(Calendar.MINUTE, 0)

            return calendar.time
        }

        /**
         * Calendar.DATE is day of month and carries into the next month, so the last day of a
         * month gives the 1st of the next.
         */
        fun getTomorrowDate(): Date {
            val calendar = GregorianCalendar(TimeZone.getDefault())
            calendar.time = getTodayDate()
            calendar.add(Calendar.DATE, 1)

            return calendar.time
        }

        fun getYear(date: Date): Int {
            val calendar = GregorianCalendar(TimeZone.getDefault())
            calendar.time = date

            return calendar.get(Calendar.YEAR)
        }

        fun isMidnightHour(date: Date): Boolean {
            return isMidnightHour(GregorianCalendar(TimeZone.getDefault()), date)
        }

        /**
         * True for any time from 00:00 to 00:59 in the calendar's zone.
         */
        fun isMidnightHour(cal: GregorianCalendar, date: Date): Boolean {
            cal.time = date
            return cal.get(Calendar.HOUR_OF_DAY) == 0
        }

        fun isSameDay(date: Date, otherDate: Date): Boolean {
            return isSameDay(GregorianCalendar(TimeZone.getDefault()), date, otherDate)
        }

        /**
         * Compares year and day of year in the calendar's zone, so two instants can be the same
         * day in one zone and not in another; cal is left holding otherDate.
         */
        fun isSameDay(cal: GregorianCalendar, date: Date, otherDate: Date): Boolean {
            cal.time = date
            val year1 = cal.get(Calendar.YEAR)
            val dayOfYear1 = cal.get(Calendar.DAY_OF_YEAR)

            cal.time = otherDate
            val year2 = cal.get(Calendar.YEAR)
            val dayOfYear2 = cal.get(Calendar.DAY_OF_YEAR)

            return year1 == year2 && dayOfYear1 == dayOfYear2
        }

        fun isSameHour(date: Date, otherDate: Date): Boolean {
            return isSameHour(GregorianCalendar(TimeZone.getDefault()), date, otherDate)
        }

        /**
         * The hour must match and the day must match too, so 10:15 today and 10:45 yesterday fail
         * the day check; the same calendar is reused by isSameDay.
         */
        fun isSameHour(cal: GregorianCalendar, date: Date, otherDate: Date): Boolean {
            cal.time = date
            val hour1 = cal.get(Calendar.HOUR_OF_DAY)

            cal.time = otherDate
            val hour2 = cal.get(Calendar.HOUR_OF_DAY)

            return hour1 == hour2 && isSameDay(cal, date, otherDate)
        }

        fun isThisMonth(date: Date): Boolean {
            val calendar = GregorianCalendar(TimeZone.getDefault())

            calendar.time = date
            val month1 = calendar.get(Calendar.MONTH)

            calendar.time = Date()
            val month2 = calendar.get(Calendar.MONTH)

            return month1 == month2
        }

        fun isThisWeek(date: Date): Boolean {
            val calendar = GregorianCalendar(TimeZone.getDefault())
            val now = Date()

            calendar.time = date
            calendar.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY)

            val start = calendar.time

            calendar.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY)

            return now.compareTo(calendar.time) <= 0 && now.compareTo(start) >= 0
        }

        /**
         * A null date is passed on as 0 milliseconds, which counts as today only if the current
         * date is that day; DateUtils.isToday checks in the default time zone.
         */
        fun isToday(date: Date?): Boolean {
            return DateUtils.isToday(date?.time ?: 0)
        }

        /**
         * Moves a copy of now forward one day and compares year, month and day, so any time on the
         * next calendar day matches; isYesterday does the same one day back.
         */
        fun isTomorrow(date: Date): Boolean {
            val today = GregorianCalendar()
            val tomorrowsDate = GregorianCalendar()

            tomorrowsDate.timeInMillis = date.time
            today.add(Calendar.DAY_OF_MONTH, 1)

            return today.get(Calendar.YEAR) == tomorrowsDate.get(Calendar.YEAR) &&
                    today.get(Calendar.MONTH) == tomorrowsDate.get(Calendar.MONTH) &&
                    today.get(Calendar.DAY_OF_MONTH) == tomorrowsDate.get(Calendar.DAY_OF_MONTH)
        }

        fun isYesterday(date: Date): Boolean {
            val today = GregorianCalendar()
            val yesterday = GregorianCalendar()

            yesterday.timeInMillis = date.time
            today.add(Calendar.DAY_OF_MONTH, -1)

            return today.get(Calendar.YEAR) == yesterday.get(Calendar.YEAR) &&
                    today.get(Calendar.MONTH) == yesterday.get(Calendar.MONTH) &&
                    today.get(Calendar.DAY_OF_MONTH) == yesterday.get(Calendar.DAY_OF_MONTH)
        }

        /**
         * A null date2 returns date1, even if null; otherwise date1 must be non-null or the !!
         * throws NullPointerException. On equal dates date2 is returned.
         */
        fun max(date1: Date?, date2: Date?): Date? {
            return when (date2) {
                null -> date1
                else -> if (date1!!.compareTo(date2) <= 0) date2 else date1
            }
        }

        fun midnight(date: Date): Date {
            return midnight(GregorianCalendar(TimeZone.getDefault()), date)
        }

        /**
         * Same truncation as getDateFrom, but in the passed calendar's zone.
         */
        fun midnight(cal: GregorianCalendar, date: Date): Date {
            cal.time = date
            cal.set(Calendar.HOUR_OF_DAY, 0)
            cal.set(Calendar.MINUTE, 0)
            cal.set(Calendar.SECOND, 0)
            cal.set(Calendar.MILLISECOND, 0)

            return cal.time
        }

        /**
         * Zeroes only seconds and milliseconds, so 14:07:42.318 becomes 14:07:00.000.
         */
        fun nowWithNoSeconds(): Date {
            val calendar = GregorianCalendar(TimeZone.getDefault())
            calendar.time = Date()
            calendar.set(Calendar.MILLISECOND, 0)
            calendar.set(Calendar.SECOND, 0)

            return calendar.time
        }

        fun secondsFromMidnight(hours: Int, minute: Int): Int {
            return hours * 60 + minute
        }

        fun secondsFromMidnight(date: Date): Int {
            val calendar = GregorianCalendar(TimeZone.getDefault())
            calendar.time = date
            val minutes = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE)

            return minutes
        }

        /**
         * month is zero-based as in Calendar; set leaves the time of day from the current clock,
         * and with no locale given the month name follows the device locale, e.g. "March 05," then
         * the year.
         */
        fun standardStringFromCalendar(year: Int, month: Int, day: Int): String {
            val calendar = GregorianCalendar()
            calendar.set(year, month, day)
            val date = calendar.time

            val s = SimpleDateFormat("MMMM dd, yyyy").format(date)
            return s
        }

        /**
         * applyPattern replaces the constructor's pattern, so only the argument pattern is used.
         * Any parse failure is caught and returns null; parse(String) stops at the end of a match
         * and ignores trailing text, and the default lenient mode rolls over out-of-range fields.
         */
        fun stringToDate(dateString: String, pattern: String): Date? {
            val sdf = SimpleDateFormat(stringToDateFormat, Locale.US)
            sdf.applyPattern(pattern)
            try {
                return sdf.parse(dateString)
            } catch (e: Exception) {
                return null
            }
        }

        /**
         * Failure logs and returns the current instant, so callers cannot tell a failed parse from
         * a real "now". The "yy" year is read as falling within 80 years before and 20 years after
         * the current time.
         */
        fun stringToDate1(dateString: String): Date {
            val sdf = SimpleDateFormat(stringToDateFormat, Locale.US)
            sdf.applyPattern("MM/dd/yy hh:mm:ss")
            try
            {
                return sdf.parse(dateString)
            }
            catch (e: Exception)
            {
                Timber.e("ERROR: return today")
                return Date()
            }
        }

        /**
         * Expects a one-or-two-digit hour and an English AM/PM marker because of Locale.US;
         * failure returns the current instant as above.
         */
        fun stringToDate2(dateString: String): Date {
            val sdf = SimpleDateFormat(stringToDateFormat, Locale.US)
            sdf.applyPattern("MM/dd/yy h:mm a")
            try
            {
                return sdf.parse(dateString)
            }
            catch (e: Exception)
            {
                Timber.e("ERROR: return today")
                return Date()
            }

        }

        /**
         * Seconds truncated toward zero, so 1,999 ms gives 1; the result is negative when endTime
         * is before startTime.
         */
        fun timeDifference(endTime: Date, startTime: Date): Long {
            val difference = endTime.time - startTime.time
            return TimeUnit.MILLISECONDS.toSeconds(difference)
        }

        /**
         * The period uses years, months, days and time, with no weeks, so days can run up to a
         * month's length. The largest non-zero unit picks the format: 1 day 5 hours 30 minutes
         * gives "1 days 5 hrs ago", and under a minute gives "0 mins ago".
         */
        fun timeSinceString(date: Date): String {
            val before = DateTime(date)
            val now = DateTime()
            val p = Period(before, now, PeriodType.yearMonthDayTime())

            val minutes = p.minutes
            val hours = p.hours
            val days = p.days
            val months = p.months
            val years = p.years

            // A date after now gives negative fields, so any negative field is treated as a future
            // date and rejected.
            if (years < 0 || months < 0 || days < 0 || hours < 0 || minutes < 0) {
                throw IllegalArgumentException("Date argument is after today")
            }

            return when {
                years > 0 -> String.format("%s yrs %s mo ago", years, months)
                months > 0 -> String.format("%s mo %s days ago", months, days)
                days > 0 -> String.format("%s days %s hrs ago", days, hours)
                hours > 0 -> String.format("%s hrs %s mins ago", hours, minutes)
                else -> String.format("%s mins ago", minutes)
            }
        }

        /**
         * Parses the hour and minute on a fixed calendar day only to reformat them; single digits
         * are accepted, so 9 and 5 give "09:05 AM". With no locale given, the AM/PM marker follows
         * the device locale.
         */
        @Throws(ParseException::class)
        fun timeString(hour: Int, minute: Int): String {
            val date = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2000-01-01 " + hour + ":" + minute + ":00")
            return SimpleDateFormat("hh:mm a").format(date)
        }

        fun tomorrowMidnight(date: Date): Date {
            return tomorrowMidnight(GregorianCalendar(TimeZone.getDefault()), date)
        }

        /**
         * midnight uses its own default-zone calendar, then one calendar day is added in cal,
         * giving the next day's 00:00.
         */
        fun tomorrowMidnight(cal: GregorianCalendar, date: Date): Date {
            cal.time = midnight(date)
            cal.add(Calendar.DAY_OF_YEAR, 1)

            return cal.time
        }
    }
}

/*
 * Checks the figures that NursingTableSectionManager's day sections and NursingSectionSummary work
 * out from stored nursing sessions. Each test stores sessions for one random baby through
 * nursing(), builds the day sections for a two-day range with days(), then has summary() compute
 * either running totals or per-day averages over those days. Because calculateSummary also fills
 * in each day's own figures, a test that reads day values must first pass its day list through
 * summary(). Amounts are read in ounces unless a test changes the volume unit.
 */
package com.galbetra.babynursing.nursing

import android.app.Application
import com.galbetra.babynursing.ListScreenTest
import com.galbetra.babynursing.managers.ModelMgr
import com.galbetra.babynursing.model.Nursing
import com.galbetra.babynursing.model.UserSettings
import com.galbetra.babynursing.types.BreastType
import com.galbetra.babynursing.types.DataType
import com.galbetra.babynursing.types.SummaryType
import com.galbetra.babynursing.types.TrackingType
import com.galbetra.babynursing.types.VolumeType
import java.util.Calendar
import java.util.Date
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The figures the nursing list, dashboard and export read from the day and summary sections. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class NursingSectionsTest : ListScreenTest() {
    /**
     * A fresh random id per test instance, so the sections count only the sessions this test
     * stores.
     */
    private val babyId = UUID.randomUUID().toString()

    /**
     * Starts from freshDatabase(), then turns on nursing tracking with ounces as the volume unit,
     * so the amount strings read in ounces.
     */
    @Before
    fun setUp() {
        freshDatabase()
        storeTrackingSetting(TrackingType.TrackingTypeNursing)
        UserSettings.instance.volumeMetric = VolumeType.Oz.typeName
    }

    /**
     * Seconds and milliseconds are zeroed so that session starts and range limits fall on exact
     * minutes, as in at(1, 0, 0) for midnight at the start of day 1.
     */
    private fun at(day: Int, hour: Int, minute: Int): Date =
        Calendar.getInstance().apply { set(2026, Calendar.MARCH, day, hour, minute, 0); set(Calendar.MILLISECOND, 0) }.time

    /**
     * Inserts the record, then sets its times and saves it again. For example, 10 minutes gives an
     * end 600,000 ms after the start and a duration of 600 seconds.
     */
    private fun nursing(start: Date, minutes: Int, left: Boolean, amountInOz: Float? = null) {
        val nursing = NursingCouchMgr.insertNursing(Nursing(babyId))
        nursing.startTime = start
        nursing.endTime = Date(start.time + minutes * 60_000L)
        nursing.duration = minutes * 60
        nursing.leftBreast = left
        nursing.amountFedInOz = amountInOz
        ModelMgr.save(nursing)
    }

    /**
     * Covers day 1 at midnight to day 3 at midnight, which is two whole days, with both breasts
     * counted.
     */
    private fun days() = NursingTableSectionManager.nursingDailyTableSection(babyId, at(1, 0, 0), at(3, 0, 0), BreastType.Both, false)

    /**
     * The summary spans the same two days as days(). Passing in a list lets the caller inspect the
     * day sections that calculateSummary has just filled in.
     */
    private fun summary(type: SummaryType, days: ArrayList<NursingSectionDaily> = days()): NursingSectionSummary {
        return NursingSectionSummary.nursingSummaryTableSection("", at(1, 0, 0), at(3, 0, 0)).apply { calculateSummary(days, type) }
    }

    /**
     * Left 8:00–8:10 and right 8:12–8:20 make one feeding, 14:00 makes a second on day 1, and 9:00
     * on day 2 makes a third. In minutes that is 30 on day 1 and 20 on day 2.
     */
    @Test
    fun sessionsUnderHalfAnHourApartAreOneFeeding_cumulativeOrPerDay() {
        nursing(at(1, 8, 0), 10, true)
        nursing(at(1, 8, 12), 8, false)   // 2 minutes after the left side: the same feeding
        nursing(at(1, 14, 0), 12, true)
        nursing(at(2, 9, 0), 20, false)

        val days = days()
        summary(SummaryType.TodaysTotal, days)   // works out each day's figures too
        assertEquals(listOf(1f, 2f), days.map { it.bothBreastCount })   // newest day first
        // Day 1 is 10 + 8 + 12 = 30 minutes over 2 feedings, which gives an average of 15.0.
        assertEquals("15.0", days[1].bothBreastAvgAmountString)
        assertEquals("30.0", days[1].bothBreastTotalAmountString)

        val cumulative = summary(SummaryType.TodaysTotal)
        // Across both days there are 3 feedings and 50 minutes in all, so the average is 50 / 3 ≈
        // 16.7.
        assertEquals(listOf("3.0", "16.7", "50.0"), listOf(cumulative.bothBreastCountString, cumulative.bothBreastAvgAmountString, cumulative.bothBreastTotalAmountString))
        // The graph reads seconds: 50 minutes × 60 = 3000.
        assertEquals(3000f, cumulative.bothBreastTotalInSeconds)

        val perDay = summary(SummaryType.TodaysAvg)
        // Per day, the count and total are divided by the 2 days (3 / 2 = 1.5 and 50 / 2 = 25.0).
        // The per-feeding average stays at 16.7.
        assertEquals(listOf("1.5", "16.7", "25.0"), listOf(perDay.bothBreastCountString, perDay.bothBreastAvgAmountString, perDay.bothBreastTotalAmountString))
    }

    @Test
    fun amountsUseTheAmountFedElseMinutesTimesRate_shownInMlForMlUsers() {
        // With the Amount data type, a session with no weighed amount is valued at minutes ×
        // ozPerMinute.
        UserSettings.instance.nursingTrackingSetting!!.dataType = DataType.Amount.ordinal
        UserSettings.instance.nursingTrackingSetting!!.ozPerMinute = 0.5f
        nursing(at(1, 8, 0), 10, true)             // 10 min at 0.5 oz/min: 5 oz
        nursing(at(1, 12, 0), 10, false, 2f)       // weighed: 2 oz

        // 5 oz estimated plus 2 oz weighed gives 7.0. The second session's 10 minutes are not
        // turned into ounces.
        val cumulative = summary(SummaryType.TodaysTotal)
        assertEquals("7.0", cumulative.bothBreastTotalAmountString)
        assertEquals(1200f, cumulative.bothBreastTotalInSeconds)   // the graph's seconds stay time

        // The unit is changed after calculateSummary has run, yet the same summary object then
        // reports millilitres. The string therefore follows the current unit each time it is read.
        UserSettings.instance.volumeMetric = VolumeType.Ml.typeName
        assertEquals(String.format("%.1f", com.galbetra.babynursing.managers.Conversion.convertToMlFromOz(7f)), cumulative.bothBreastTotalAmountString)
    }
}

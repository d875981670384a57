/*
 * Robolectric tests drive the sleeping list, its detail screen, the graph screen and the settings
 * screen through the ListScreenTest helpers. setUp supplies a baby and the sleeping tracking
 * setting. Tests then add sleeps through the + or the start/stop timer, or store Sleeping records
 * directly before openList. The checks compare row strings, toolbar and duration text, and the y
 * values of the chart's single series. The graph test has to drain the main looper around a short
 * wait before it reads the chart a second time.
 */
package com.galbetra.babynursing.sleeping

import android.app.Application
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.galbetra.babynursing.ListScreenTest
import com.galbetra.babynursing.R
import com.galbetra.babynursing.model.Sleeping
import com.rentavan.charts.DataPoint
import com.galbetra.babynursing.managers.ModelMgr
import com.galbetra.babynursing.model.CurrentBaby
import com.galbetra.babynursing.types.TrackingType
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SleepingActivityTest : ListScreenTest() {

    @Before
    fun setUp() {
        // The baby and the tracking setting must both exist before any screen opens, which is why
        // setUp runs them first.
        startWithBaby()
        // What the first-run setup stores for sleeping.
        storeTrackingSetting(TrackingType.TrackingTypeSleeping)
    }

    @Test
    fun timedNapAndManualSleepShowInTodaysSection() {
        val list = openList(SleepingActivity::class.java)

        // manual entry: a new sleep, saved as the detail screen offers it
        tap(list, R.id.toolbarAddImageView)
        val manual = follow(list, SleepingDetailActivity::class.java)
        // Done is tapped with nothing edited, so the sleep is saved with the values the detail
        // screen starts with.
        tap(manual, R.id.toolbarDoneTextView)
        returnTo(list, manual)

        // timed nap: start, stop, Done
        tap(list, R.id.startTimerButton)
        tap(list, R.id.timerStopButton)
        val timed = follow(list, SleepingDetailActivity::class.java)
        tap(timed, R.id.toolbarDoneTextView)
        returnTo(list, timed)

        val rows = rows(list, R.id.sleepingRecyclerView)
        // a new sleep is the two hours ending now; a stopped timer keeps the 5-minute minimum
        assertEquals("Today (cumulative) 2.0 sleeps 1.0 hours avg 2.1 hours total", rows[0])
        // The rows are expected in the order the sleeps were added: the manual one first, then the
        // timed one.
        assertEquals(listOf("2 hrs 0 mins", "0 hrs 5 mins"), rows.drop(1).map { it.substringAfter("m ") })
    }

    @Test
    fun graphShowsTheDaysSleeps() {
        // These records are anchored on their end time. For 6 to 90, the sleep ends 6 h ago and
        // starts 7.5 h ago; 90 + 60 = 150 minutes in all.
        for ((hoursAgo, minutes) in listOf(6 to 90, 2 to 60)) {
            // insertSleeping returns a nullable value, so !! makes the test fail at once if no
            // record comes back.
            val sleeping = SleepingCouchMgr.insertSleeping(Sleeping())!!
            sleeping.sleepingBaby = CurrentBaby.instance.id
            sleeping.endTime = Date(System.currentTimeMillis() - hoursAgo * 3_600_000L)
            sleeping.startTime = Date(sleeping.endTime.time - minutes * 60_000L)
            sleeping.duration = minutes * 60L
            ModelMgr.save(sleeping)
        }
        val list = openList(SleepingActivity::class.java)
        tapText(list, app.getString(R.string.list_chart))
        // The graph is not started by Robolectric; the intent the list started is taken from the
        // shadow and used to build the activity by hand.
        val started = shadowOf(list).nextStartedActivity
        val graph = Robolectric.buildActivity(SleepingGraphActivity::class.java, started).setup().get()
        awaitGraph(graph)
        // bars is a lambda so that each call reads the chart's points as they are then; zero
        // values are dropped, leaving only the days with data.
        val bars = { graph.shinobiChart.series.single().dataAdapter.dataPointsForDisplay
            .map { ((it as DataPoint<*, *>).y as Number).toDouble() }.filter { it != 0.0 } }
        // today's bar: two sleeps, then their total in hours
        assertEquals(listOf(2.0), bars())
        graph.findViewById<View>(R.id.totalButton).performClick()
        // The looper is drained, the thread waits 200 ms, and the looper is drained again, so work
        // posted after the click can reach the chart before bars() is read.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(200)
        shadowOf(Looper.getMainLooper()).idle()
        // 150 minutes of sleep / 60 = 2.5 hours.
        assertEquals(listOf(2.5), bars())
    }

    /**
     * Unlike the graph test, this helper anchors on the start time: for hoursAgo = 4 and minutes =
     * 60, the sleep runs from 4 h ago to 3 h ago, and duration holds 3600 seconds.
     */
    private fun saveSleep(hoursAgo: Int, minutes: Int) {
        val sleeping = SleepingCouchMgr.insertSleeping(Sleeping())!!
        sleeping.sleepingBaby = CurrentBaby.instance.id
        sleeping.startTime = Date(System.currentTimeMillis() - hoursAgo * 3_600_000L)
        sleeping.endTime = Date(sleeping.startTime.time + minutes * 60_000L)
        sleeping.duration = minutes * 60L
        ModelMgr.save(sleeping)
    }

    @Test
    fun sleepEditedFromTheListIsCappedAtTwentyHours() {
        saveSleep(4, 60)
        val list = openList(SleepingActivity::class.java)
        list.findViewById<RecyclerView>(R.id.sleepingRecyclerView).getChildAt(1).performClick()
        val detail = follow(list, SleepingDetailActivity::class.java)
        // The title shows that tapping a row opens the saved sleep for editing, not as a new
        // entry.
        assertEquals("Edit Sleeping", detail.findViewById<TextView>(R.id.toolbarTitleTextView).text.toString())
        // 23 h 30 picked: the picker cuts it back to 20 h
        pickInDialog(detail, R.id.durationTextView, 23, 30)
        assertEquals("20 hours 0 min", detail.findViewById<TextView>(R.id.durationTextView).text.toString())
        tap(detail, R.id.toolbarDoneTextView)
        returnTo(list, detail)
        // The list shows the capped value that was saved, not the 23 h 30 that was picked.
        assertEquals(listOf("20 hrs 0 mins"), rows(list, R.id.sleepingRecyclerView).drop(1).map { it.substringAfter("m ") })
    }

    @Test
    fun sleepDeletedFromItsDetailScreenLeavesTheList() {
        saveSleep(4, 60)
        val list = openList(SleepingActivity::class.java)
        list.findViewById<RecyclerView>(R.id.sleepingRecyclerView).getChildAt(1).performClick()
        val detail = follow(list, SleepingDetailActivity::class.java)
        deleteFromDetail(list, detail)
        // Deleting the one sleep leaves only the summary row, with zero counts.
        assertEquals(listOf("Today (cumulative) 0.0 sleeps 0.0 hours avg 0.0 hours total"), rows(list, R.id.sleepingRecyclerView))
    }

    @Test
    fun dailyAverageChosenInSettingsIsAppliedToTheList() {
        saveSleep(4, 60)
        saveSleep(2, 30)
        val list = openList(SleepingActivity::class.java)
        chooseInSettings(list, SleepingTrackingSettingsActivity::class.java, R.id.thisWeekButton, R.id.dailyAvgButton)
        // the list reads the saved choice: this week's summary in daily averages, with today's section below it
        val rows = rows(list, R.id.sleepingRecyclerView)
        // 60 + 30 = 90 minutes gives 1.5 hours total and 45 minutes avg ≈ 0.75 hours, shown as
        // 0.8.
        assertEquals("This Week (daily averages) 2.0 sleeps 0.8 hours avg 1.5 hours total", rows[0])
        assertEquals(2, rows.size)
    }

    @Test
    fun todayPickedForYesterdaysLateSleepIsRefused() {
        val list = openList(SleepingActivity::class.java)
        tap(list, R.id.toolbarAddImageView)
        // a new sleep
        assertTodayRefusedAfterYesterdayLate(follow(list, SleepingDetailActivity::class.java), R.id.startDateTextView, R.id.startTimeTextView)
    }
}

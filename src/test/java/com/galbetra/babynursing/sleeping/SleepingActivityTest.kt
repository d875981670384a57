package com.galbetra.babynursing.sleeping

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.galbetra.babynursing.ListScreenTest
import com.galbetra.babynursing.R
import com.galbetra.babynursing.model.Sleeping
import com.rentavan.charts.DataPoint
import com.galbetra.babynursing.StartApp
import com.galbetra.babynursing.executor.DefaultExecutorSupplier
import com.galbetra.babynursing.managers.CouchLiteMgr
import com.galbetra.babynursing.managers.ModelMgr
import com.galbetra.babynursing.model.CurrentBaby
import com.galbetra.babynursing.model.UserSettings
import com.galbetra.babynursing.settings.SettingsCouchMgr
import com.galbetra.babynursing.types.TrackingType
import java.util.Calendar
import java.util.Date
import java.util.TimeZone
import java.util.concurrent.atomic.AtomicBoolean
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SleepingActivityTest : ListScreenTest() {

    @Before
    fun setUp() {
        startWithBaby()
        // What the first-run setup stores for sleeping.
        val setting = SettingsCouchMgr.insertTrackingSetting(TrackingType.TrackingTypeSleeping)
        UserSettings.instance.sleepingTrackingSetting = setting
        UserSettings.instance.sleepingSetting = setting.id
        UserSettings.instance.hasSleepingSettingsChanged = false
        ModelMgr.save(setting)
    }

    @Test
    fun timedNapAndManualSleepShowInTodaysSection() {
        val list = openList(SleepingActivity::class.java)

        // manual entry: a new sleep, saved as the detail screen offers it
        tap(list, R.id.toolbarAddImageView)
        val manual = follow(list, SleepingDetailActivity::class.java)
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
        assertEquals(listOf("2 hrs 0 mins", "0 hrs 5 mins"), rows.drop(1).map { it.substringAfter("m ") })
    }

    @Test
    fun graphShowsTheDaysSleeps() {
        for ((hoursAgo, minutes) in listOf(6 to 90, 2 to 60)) {
            val sleeping = SleepingCouchMgr.insertSleeping(Sleeping())!!
            sleeping.sleepingBaby = CurrentBaby.instance.id
            sleeping.endTime = Date(System.currentTimeMillis() - hoursAgo * 3_600_000L)
            sleeping.startTime = Date(sleeping.endTime.time - minutes * 60_000L)
            sleeping.duration = minutes * 60L
            ModelMgr.save(sleeping)
        }
        val list = openList(SleepingActivity::class.java)
        val chart = list.findViewById<ViewGroup>(android.R.id.content)
        fun find(view: View): View? = when {
            view is TextView && view.text.toString() == app.getString(R.string.list_chart) -> view
            view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
            else -> null
        }
        find(chart)!!.performClick()
        val started = shadowOf(list).nextStartedActivity
        val graph = Robolectric.buildActivity(SleepingGraphActivity::class.java, started).setup().get()
        val progress = graph.findViewById<View>(R.id.graphProgressBar)
        val until = System.currentTimeMillis() + 10_000
        do {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        } while (progress.visibility == View.VISIBLE && System.currentTimeMillis() < until)
        shadowOf(Looper.getMainLooper()).idle()
        val bars = { graph.shinobiChart.series.single().dataAdapter.dataPointsForDisplay
            .map { ((it as DataPoint<*, *>).y as Number).toDouble() }.filter { it != 0.0 } }
        // today's bar: two sleeps, then their total in hours
        assertEquals(listOf(2.0), bars())
        graph.findViewById<View>(R.id.totalButton).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(200)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(2.5), bars())
    }
}

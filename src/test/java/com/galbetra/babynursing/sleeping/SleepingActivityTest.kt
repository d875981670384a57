package com.galbetra.babynursing.sleeping

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.galbetra.babynursing.R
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
class SleepingActivityTest {
    private lateinit var app: Application
    private val zone = TimeZone.getDefault()
    private var list: Activity? = null

    @After
    fun restoreZone() = TimeZone.setDefault(zone)

    @Before
    fun setUp() {
        // Local noon, so the entries of the last hours all fall on today.
        val hour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY)
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", 12 - hour)))
        app = RuntimeEnvironment.getApplication()
        StartApp.context = app
        CouchLiteMgr::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        CouchLiteMgr.getInstance(app).saveBaby("Emma", false, Date(System.currentTimeMillis() - 30L * 86_400_000), "O+")
        CurrentBaby.instance.load()
        // What the first-run setup stores for sleeping.
        val setting = SettingsCouchMgr.insertTrackingSetting(TrackingType.TrackingTypeSleeping)
        UserSettings.instance.sleepingTrackingSetting = setting
        UserSettings.instance.sleepingSetting = setting.id
        UserSettings.instance.hasSleepingSettingsChanged = false
        ModelMgr.save(setting)
    }

    private fun building(): Boolean = list?.let {
        val presenter = it.javaClass.getDeclaredField("presenter").apply { isAccessible = true }.get(it)
        (presenter.javaClass.getDeclaredField("loadingAtomicBoolean").apply { isAccessible = true }.get(presenter) as AtomicBoolean).get()
    } ?: false

    private fun settle() {
        val pool = DefaultExecutorSupplier.getInstance().forBackgroundTasks()
        for (i in 0 until 500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (!building() && pool.activeCount == 0 && pool.queue.isEmpty()) break
            Thread.sleep(10)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The dashboard's card: startActivityForResult with the tracking type's ordinal. */
    private fun <T : Activity> openList(cls: Class<T>): T {
        val activity = Robolectric.buildActivity(cls, Intent(app, cls)).setup().get()
        list = activity
        settle()
        return activity
    }

    private fun <T : Activity> follow(from: Activity, cls: Class<T>): T {
        val started = shadowOf(from).nextStartedActivityForResult
        assertEquals(cls.name, started.intent.component?.className)
        return Robolectric.buildActivity(cls, started.intent).setup().get()
    }

    private fun returnTo(list: Activity, detail: Activity) {
        shadowOf(list).receiveResult(Intent(list, detail.javaClass), shadowOf(detail).resultCode, shadowOf(detail).resultIntent)
        settle()
    }

    private fun rows(activity: Activity, id: Int): List<String> {
        val recycler = activity.findViewById<RecyclerView>(id)
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
        recycler.layout(0, 0, 1080, 20000)
        return (0 until recycler.childCount).map { texts(recycler.getChildAt(it)).joinToString(" ") }
    }

    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotEmpty() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun tap(activity: Activity, id: Int) {
        activity.findViewById<View>(id).performClick()
        settle()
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
}

package com.galbetra.babynursing.nursing

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.galbetra.babynursing.R
import com.galbetra.babynursing.StartApp
import com.galbetra.babynursing.alarm.ReminderActivity
import com.galbetra.babynursing.bottle.BottleCouchMgr
import com.galbetra.babynursing.executor.DefaultExecutorSupplier
import com.galbetra.babynursing.managers.CouchLiteMgr
import com.galbetra.babynursing.managers.ModelMgr
import com.galbetra.babynursing.model.Bottle
import com.galbetra.babynursing.model.CurrentBaby
import com.galbetra.babynursing.model.Nursing
import com.galbetra.babynursing.model.UserSettings
import com.galbetra.babynursing.settings.SettingsCouchMgr
import com.galbetra.babynursing.types.Extra
import com.galbetra.babynursing.types.TrackingType
import com.galbetra.babynursing.types.VolumeType
import java.util.Calendar
import java.util.Date
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class NursingActivityTest {
    private lateinit var app: Application
    private val zone = TimeZone.getDefault()

    @After
    fun restoreZone() = TimeZone.setDefault(zone)

    @Before
    fun setUp() {
        // Local noon, so the entries of the last minutes all fall on today.
        val hour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY)
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", 12 - hour)))
        app = RuntimeEnvironment.getApplication()
        StartApp.context = app
        // CouchLiteMgr keeps the first database it opens for the whole process; each test opens its own.
        CouchLiteMgr::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        CouchLiteMgr.getInstance(app).saveBaby("Emma", false, Date(System.currentTimeMillis() - 30L * 86_400_000), "O+")
        CurrentBaby.instance.load()
        // What the first-run setup stores for nursing.
        val setting = SettingsCouchMgr.insertTrackingSetting(TrackingType.TrackingTypeNursing)
        UserSettings.instance.nursingTrackingSetting = setting
        UserSettings.instance.nursingSetting = setting.id
        UserSettings.instance.hasNursingSettingsChanged = false
        ModelMgr.save(setting)
        UserSettings.instance.volumeMetric = VolumeType.Oz.typeName
    }

    private var list: NursingActivity? = null

    /** True while the list's presenter builds its sections on a background thread. */
    private fun building(): Boolean = list?.let {
        val presenter = NursingActivity::class.java.getDeclaredField("presenter").apply { isAccessible = true }.get(it)
        (presenter as NursingActivityPresenter).loadingAtomicBoolean.get()
    } ?: false

    /** Lets the list build on its background thread and the screen take the result. */
    private fun settle() {
        val pool = DefaultExecutorSupplier.getInstance().forBackgroundTasks()
        for (i in 0 until 500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (!building() && pool.activeCount == 0 && pool.queue.isEmpty()) break
            Thread.sleep(10)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The dashboard's Nursing card: startActivityForResult with the tracking type's ordinal. */
    private fun openList(): NursingActivity {
        val activity = Robolectric.buildActivity(NursingActivity::class.java,
            Intent(app, NursingActivity::class.java)).setup().get()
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
        // A rebuild asked for while another runs is dropped, so builds set off by the save come first.
        settle()
        shadowOf(list).receiveResult(Intent(list, detail.javaClass), shadowOf(detail).resultCode, shadowOf(detail).resultIntent)
        settle()
    }

    /** The texts the list's rows show, row by row. */
    private fun rows(activity: NursingActivity): List<String> {
        val recycler = activity.findViewById<RecyclerView>(R.id.nursingRecyclerView)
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

    private fun saveNursing(minutesAgo: Int, minutes: Int, left: Boolean): Nursing {
        val nursing = NursingCouchMgr.insertNursing(Nursing(CurrentBaby.instance.id))
        nursing.endTime = Date(System.currentTimeMillis() - minutesAgo * 60_000L)
        nursing.startTime = Date(nursing.endTime.time - minutes * 60_000L)
        nursing.duration = minutes * 60
        nursing.leftBreast = left
        ModelMgr.save(nursing)
        return nursing
    }

    /** Clicks the view showing this text, or the row holding it when the row takes the click. */
    private fun tapText(activity: Activity, text: String) {
        fun find(view: View): View? = when {
            view is TextView && view.text.toString() == text -> view
            view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
            else -> null
        }
        var view = find(activity.window.decorView)!!
        while (!view.isClickable) view = view.parent as View
        view.performClick()
        settle()
    }

    private fun tap(activity: Activity, id: Int) {
        activity.findViewById<View>(id).performClick()
        settle()
    }

    @Test
    fun timedLeftSessionAndManualRightEntryShowInTodaysSummary() {
        val list = openList()

        // manual right-breast entry: a new entry is 20 minutes ending now
        tap(list, R.id.toolbarAddImageView)
        val manual = follow(list, NursingDetailActivity::class.java)
        tap(manual, R.id.rightBreastButton)
        tap(manual, R.id.toolbarDoneTextView)
        returnTo(list, manual)
        assertEquals(View.VISIBLE, list.findViewById<View>(R.id.lastArrowRight).visibility)

        // timed left-breast session: the timer replaces the breast buttons until it is stopped
        (list.findViewById<ViewGroup>(R.id.timerLinearLayout).getChildAt(0) as ViewGroup).getChildAt(0).performClick()
        settle()
        assertNotNull(list.findViewById<View>(R.id.timerDurationTextView))
        tap(list, R.id.timerStopButton)
        // stopping opens the stopped record, kept at the one-minute minimum
        val timed = follow(list, NursingDetailActivity::class.java)
        tap(timed, R.id.toolbarDoneTextView)
        returnTo(list, timed)

        val rows = rows(list)
        // the two back-to-back sessions are one feeding of 21 minutes
        assertEquals("Today (cumulative) 1.0 feedings 21.0 min avg 21.0 min total", rows[0])
        assertEquals(listOf("R 20.0 mins", "L 1.0 mins"), rows.filter { " mins" in it }.map { it.substringAfter("m ") })
        assertEquals(View.VISIBLE, list.findViewById<View>(R.id.lastArrowLeft).visibility)
        assertEquals(View.INVISIBLE, list.findViewById<View>(R.id.lastArrowRight).visibility)
    }

    @Test
    fun previousDayIsPagedToWithItsOwnSummary() {
        saveNursing(24 * 60, 15, true)
        val list = openList()
        assertEquals("No records for Today", list.findViewById<TextView>(R.id.noRecordsTextView).text.toString())

        tap(list, R.id.prevDateTextView)

        val rows = rows(list)
        assertEquals("Yesterday (cumulative) 1.0 feedings 15.0 min avg 15.0 min total", rows[0])
        assertEquals(1, rows.count { it.endsWith("L 15.0 mins") })
        assertEquals(View.INVISIBLE, list.findViewById<View>(R.id.noRecordsTextView).visibility)

        // the bell opens the reminder screen for nursing
        tapText(list, "Reminders")
        val reminder = shadowOf(list).nextStartedActivity
        assertEquals(ReminderActivity::class.java.name, reminder.component?.className)
        assertEquals(TrackingType.TrackingTypeNursing.ordinal, reminder.getIntExtra(Extra.KEY_ALARM_TYPE.name, -1))
    }

    @Test
    fun entryIsEditedThenDeleted() {
        val saved = saveNursing(60, 10, true)
        val list = openList()
        val row = { rows(list).indexOfFirst { it.endsWith("10.0 mins") } }

        // editing: tap the row, switch to the right breast, Done
        list.findViewById<RecyclerView>(R.id.nursingRecyclerView).getChildAt(row()).performClick()
        val edit = follow(list, NursingDetailActivity::class.java)
        tap(edit, R.id.rightBreastButton)
        tap(edit, R.id.toolbarDoneTextView)
        returnTo(list, edit)
        assertTrue(rows(list)[row()].endsWith("R 10.0 mins"))

        // deleting: tap the row again, Delete, confirm
        list.findViewById<RecyclerView>(R.id.nursingRecyclerView).getChildAt(row()).performClick()
        val delete = follow(list, NursingDetailActivity::class.java)
        tap(delete, R.id.detailDeleteButton)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle()
        returnTo(list, delete)
        assertEquals(-1, row())
        // deletion is soft: the stored entry is marked deleted
        assertNotNull(ModelMgr.modelForId(saved.id, Nursing::class.java)?.markDocDeletedDate)
    }

    @Test
    fun settingsFilterTheBreastAndShowAmounts() {
        saveNursing(90, 10, true)
        saveNursing(30, 8, false)
        val list = openList()
        assertEquals(2, rows(list).count { it.endsWith(" mins") })

        tapText(list, "Settings")
        val settings = follow(list, NursingTrackingSettingsActivity::class.java)
        tapText(settings, "Breast")
        val breast = follow(settings, SelectBreastTypeActivity::class.java)
        tapText(breast, "Left")
        returnTo(settings, breast)
        assertEquals("Left", settings.findViewById<TextView>(R.id.breastTypeTextView).text.toString())
        tap(settings, R.id.amountButton)
        settings.onBackPressed()
        returnTo(list, settings)

        // only the left entry is left, as 10 minutes at the default 0.5 oz a minute
        val rows = rows(list)
        assertEquals(rows.toString(), listOf("L 5.0 ozs"), rows.filter { it.endsWith(" ozs") }.map { it.substringAfter("m ") })
        assertEquals("Today (cumulative) 1.0 feedings 5.0 oz avg 5.0 oz total", rows[0])
    }

    @Test
    fun swipedEntryComesBackWithUndoElseIsDeletedOnLeaving() {
        val saved = saveNursing(60, 10, true)
        val list = openList()
        val recycler = list.findViewById<RecyclerView>(R.id.nursingRecyclerView)
        val row = { rows(list).indexOfFirst { it.endsWith("L 10.0 mins") } }
        val swipe = {
            (recycler.adapter as NursingActivity.NursingRecyclerAdapter).onItemDismiss(row())
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
            settle()
        }

        swipe()
        assertEquals(-1, row())
        tapText(list, "Undo")
        assertTrue(row() >= 0)
        assertNull(ModelMgr.modelForId(saved.id, Nursing::class.java)?.markDocDeletedDate)

        swipe()
        list.onBackPressed()
        settle()
        assertNotNull(ModelMgr.modelForId(saved.id, Nursing::class.java)?.markDocDeletedDate)
    }

    @Test
    fun includingBottlesMergesFormulaAndBreastMilkBottles() {
        saveNursing(90, 10, true)
        val bottle = BottleCouchMgr.insertBottle(Bottle(CurrentBaby.instance.id))
        bottle.bottleType = "Formula"
        bottle.startTime = Date(System.currentTimeMillis() - 30 * 60_000L)
        bottle.endTime = Date(bottle.startTime.time + 10 * 60_000L)
        bottle.amountFedInOz = 4f
        ModelMgr.save(bottle)
        val list = openList()
        assertEquals(0, rows(list).count { it.endsWith(" oz") })

        tapText(list, "Settings")
        val settings = follow(list, NursingTrackingSettingsActivity::class.java)
        settings.findViewById<View>(R.id.filterByBottleSwitch).performClick()
        settings.onBackPressed()
        returnTo(list, settings)

        val rows = rows(list)
        assertEquals(listOf("Formula 4.0 oz"), rows.filter { it.endsWith(" oz") }.map { it.substringAfter("m ") })
        // with bottles the total column is the bottles' ounces per day
        assertEquals("Today (daily averages) 1.0 feedings 10.0 min avg 4.0 oz avg (bottle)", rows[0])
    }
}

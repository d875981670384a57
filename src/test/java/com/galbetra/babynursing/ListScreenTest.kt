package com.galbetra.babynursing

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.NumberPicker
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.galbetra.babynursing.R
import com.galbetra.babynursing.StartApp
import com.galbetra.babynursing.executor.DefaultExecutorSupplier
import com.galbetra.babynursing.managers.CouchLiteMgr
import com.galbetra.babynursing.managers.ModelMgr
import com.galbetra.babynursing.model.CurrentBaby
import com.galbetra.babynursing.model.TrackingSetting
import com.galbetra.babynursing.model.UserSettings
import com.galbetra.babynursing.settings.SettingsCouchMgr
import com.galbetra.babynursing.shared.CustomTypeActivity
import com.galbetra.babynursing.types.TrackingType
import java.util.Calendar
import java.util.Date
import java.util.TimeZone
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.atomic.AtomicBoolean
import org.junit.After
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * What the list-screen tests share: a fresh database with one baby, local noon so the entries of the
 * last hours fall on today, and the helpers that open a screen as the dashboard does, let its
 * background list build settle, follow the screens it starts and read the rows it shows.
 */
abstract class ListScreenTest {
    protected lateinit var app: Application
    private val zone = TimeZone.getDefault()
    protected var list: Activity? = null
    /** The controller of the screen [openList] opened, e.g. to pause and resume it. */
    protected var screen: ActivityController<out Activity>? = null

    @After
    fun restoreZone() = TimeZone.setDefault(zone)

    protected fun daysAgo(days: Long) = Date(System.currentTimeMillis() - days * 86_400_000)

    /**
     * A baby born on [born], 30 days ago unless a test needs another age. [atLocalNoon] false keeps the
     * process's zone, for code that formats in the zone its class was loaded in.
     */
    protected fun startWithBaby(born: Date = daysAgo(30), atLocalNoon: Boolean = true) {
        // Local noon, so the entries of the last hours all fall on today.
        val hour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY)
        if (atLocalNoon) TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", 12 - hour)))
        freshDatabase()
        CouchLiteMgr.getInstance(app).saveBaby("Emma", false, born, "O+")
        CurrentBaby.instance.load()
    }

    /** An empty database, as CouchLiteMgr keeps the first one it opens for the whole process. */
    protected fun freshDatabase() {
        app = RuntimeEnvironment.getApplication()
        StartApp.context = app
        CouchLiteMgr::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    /** What the first-run setup stores for [type]: its tracking setting, linked in UserSettings as unchanged, and saved. */
    protected fun storeTrackingSetting(type: TrackingType): TrackingSetting {
        val setting = SettingsCouchMgr.insertTrackingSetting(type)
        val us = UserSettings.instance
        when (type) {
            TrackingType.TrackingTypeNursing -> { us.nursingTrackingSetting = setting; us.nursingSetting = setting.id; us.hasNursingSettingsChanged = false }
            TrackingType.TrackingTypeSleeping -> { us.sleepingTrackingSetting = setting; us.sleepingSetting = setting.id; us.hasSleepingSettingsChanged = false }
            TrackingType.TrackingTypeBath -> { us.bathTimeTrackingSetting = setting; us.bathTimeSetting = setting.id; us.hasBathSettingsChanged = false }
            TrackingType.TrackingTypeSolids -> { us.solidsTrackingSetting = setting; us.solidsSetting = setting.id; us.hasSolidsActivityChanged = false }
            TrackingType.TrackingTypeActivity -> { us.activityTrackingSetting = setting; us.activitySetting = setting.id; us.hasActivitySettingsChanged = false }
            else -> throw IllegalArgumentException(type.name)
        }
        ModelMgr.save(setting)
        return setting
    }

    /** True while the list's presenter builds its sections on a background thread; a screen with no such flag never is. */
    protected fun building(): Boolean {
        val presenter = list?.let { field(it, "presenter") } ?: return false
        return (field(presenter, "loadingAtomicBoolean") as AtomicBoolean?)?.get() ?: false
    }

    private fun field(of: Any, name: String): Any? =
        of.javaClass.declaredFields.firstOrNull { it.name == name }?.apply { isAccessible = true }?.get(of)

    /** The executor the screen builds its list on. */
    protected open val pool: ThreadPoolExecutor get() = DefaultExecutorSupplier.getInstance().forBackgroundTasks()

    /** Runs what the main thread has queued. */
    protected open fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** How many 10 ms rounds [settle] waits at most for the background work. */
    protected open val settleRounds = 500

    /** The number pickers under [view], e.g. the wheels of a picker dialog. */
    protected fun pickers(view: View): List<NumberPicker> = when (view) {
        is NumberPicker -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { pickers(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Moves the entry on [detail] to yesterday at 23:59 with its [dateField] and [timeField] pickers,
     * then picks today: later than now (local noon, see startWithBaby), so the pick is refused and
     * the entry stays on yesterday.
     */
    protected fun assertTodayRefusedAfterYesterdayLate(detail: Activity, dateField: Int, timeField: Int) {
        fun pickDate(day: Calendar) {
            tap(detail, dateField)
            (ShadowDialog.getLatestDialog() as DatePickerDialog).apply { updateDate(day[Calendar.YEAR], day[Calendar.MONTH], day[Calendar.DATE]) }
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            idle()
        }
        pickDate(Calendar.getInstance().apply { add(Calendar.DATE, -1) })
        tap(detail, timeField)
        (ShadowDialog.getLatestDialog() as TimePickerDialog).apply { updateTime(23, 59) }.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        val yesterday = detail.findViewById<TextView>(dateField).text.toString()
        pickDate(Calendar.getInstance())
        assertEquals("Cannot set an entry in the future.", ShadowToast.getTextOfLatestToast())
        assertEquals(yesterday, detail.findViewById<TextView>(dateField).text.toString())
    }

    /** Taps [field] on [screen], turns the wheels of the picker dialog it opens to [values] and takes its Done. */
    protected fun pickInDialog(screen: Activity, field: Int, vararg values: Int) {
        screen.findViewById<View>(field).performClick()
        screen.fragmentManager.executePendingTransactions()
        val dialog = ShadowDialog.getLatestDialog() as android.app.AlertDialog
        pickers(dialog.window!!.decorView).zip(values.toList()).forEach { (wheel, value) -> wheel.value = value }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    protected fun settle() {
        for (i in 0 until settleRounds) {
            shadowOf(Looper.getMainLooper()).idle()
            if (!building() && pool.activeCount == 0 && pool.queue.isEmpty()) break
            Thread.sleep(10)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Runs the main looper until a graph screen's background load has finished (its progress bar hides). */
    protected fun awaitGraph(graph: Activity) {
        val progress = graph.findViewById<View>(R.id.graphProgressBar)
        val until = System.currentTimeMillis() + 10_000
        do {
            idle()
            Thread.sleep(10)
        } while (progress.visibility == View.VISIBLE && System.currentTimeMillis() < until)
        idle()
    }

    /** The dashboard's card: startActivityForResult with the tracking type's ordinal. */
    protected fun <T : Activity> openList(cls: Class<T>, intent: Intent = Intent(app, cls)): T {
        val controller = Robolectric.buildActivity(cls, intent).setup()
        val activity = controller.get()
        screen = controller
        list = activity
        settle()
        return activity
    }

    protected fun <T : Activity> follow(from: Activity, cls: Class<T>): T {
        val started = shadowOf(from).nextStartedActivityForResult
        assertEquals(cls.name, started.intent.component?.className)
        return Robolectric.buildActivity(cls, started.intent).setup().get()
    }

    protected fun returnTo(list: Activity, detail: Activity) {
        shadowOf(list).receiveResult(Intent(list, detail.javaClass), shadowOf(detail).resultCode, shadowOf(detail).resultIntent)
        settle()
    }

    /** The screen's list, laid out tall enough to hold every row (a day's list has a row per hour). */
    protected fun recycler(activity: Activity, id: Int): RecyclerView {
        val recycler = activity.findViewById<RecyclerView>(id)
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
        recycler.layout(0, 0, 1080, 20000)
        return recycler
    }

    protected fun rows(activity: Activity, id: Int): List<String> {
        val recycler = recycler(activity, id)
        return (0 until recycler.childCount).map { texts(recycler.getChildAt(it)).joinToString(" ") }
    }

    protected fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotEmpty() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    protected fun tap(activity: Activity, id: Int) {
        activity.findViewById<View>(id).performClick()
        settle()
    }

    /** Taps [field] on a detail screen, types a new item on the item screen it opens and takes Done, as the keyboard's Enter does. */
    protected fun enterItem(detail: Activity, field: Int, name: String) {
        tap(detail, field)
        val items = follow(detail, CustomTypeActivity::class.java)
        items.findViewById<EditText>(R.id.customTypeEditText).setText(name)
        items.onDoneClick(items.findViewById(R.id.customTypeEditText))
        shadowOf(detail).receiveResult(Intent(detail, CustomTypeActivity::class.java), shadowOf(items).resultCode, shadowOf(items).resultIntent)
        settle()
    }

    /** Records an audio note in the recording dialog the media sheet opened on [screen]: record, the microphone's bytes, stop. */
    protected fun recordAudioNote(screen: Activity) {
        val dialog = screen.fragmentManager.findFragmentByTag("audio_dialog") as com.galbetra.babynursing.shared.AudioRecordingDialog
        val record = dialog.view!!.findViewById<View>(R.id.audioRecordingButtonTextView)
        record.performClick()
        java.io.File(shadowOf(dialog.mediaRecorder).outputPath).writeBytes(byteArrayOf(4, 4, 4))
        record.performClick()
        settle()
    }

    /** The list's Settings opened, [choices] tapped there, and back on the list, which reads them. */
    protected fun <T : Activity> chooseInSettings(list: Activity, settings: Class<T>, vararg choices: Int) {
        tapText(list, app.getString(R.string.list_settings))
        val screen = follow(list, settings)
        choices.forEach { tap(screen, it) }
        screen.onBackPressed()
        returnTo(list, screen)
    }

    /** Delete on a detail screen, confirmed, and the screen's result handed back to the list. */
    protected fun deleteFromDetail(list: Activity, detail: Activity) {
        tap(detail, R.id.detailDeleteButton)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle()
        returnTo(list, detail)
    }

    protected fun tapText(activity: Activity, text: String) {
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
}

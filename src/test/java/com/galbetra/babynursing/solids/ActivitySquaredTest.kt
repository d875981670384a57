package com.galbetra.babynursing.solids

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import android.widget.EditText
import android.widget.ListPopupWindow
import com.galbetra.babynursing.activity.ActivityDetailActivity
import com.galbetra.babynursing.activity.ActivitySquared
import com.galbetra.babynursing.model.CustomType
import com.galbetra.babynursing.R
import com.galbetra.babynursing.shared.CustomTypeActivity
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
class ActivitySquaredTest {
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
        // What the first-run setup stores for activities.
        val setting = SettingsCouchMgr.insertTrackingSetting(TrackingType.TrackingTypeActivity)
        UserSettings.instance.activityTrackingSetting = setting
        UserSettings.instance.activitySetting = setting.id
        UserSettings.instance.hasActivitySettingsChanged = false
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

    /** Adds an activity from the list's + : a typed activity type, then Done. */
    private fun addActivity(list: Activity, type: String) {
        tap(list, R.id.toolbarAddImageView)
        val detail = follow(list, ActivityDetailActivity::class.java)
        tap(detail, R.id.dateLabel)
        val types = follow(detail, CustomTypeActivity::class.java)
        types.findViewById<EditText>(R.id.customTypeEditText).setText(type)
        types.onDoneClick(types.findViewById(R.id.customTypeEditText))
        shadowOf(detail).receiveResult(Intent(detail, CustomTypeActivity::class.java), shadowOf(types).resultCode, shadowOf(types).resultIntent)
        settle()
        tap(detail, R.id.toolbarDoneTextView)
        returnTo(list, detail)
    }

    private fun pick(list: ActivitySquared, type: String) {
        // the toolbar title opens the type dropdown
        tap(list, R.id.toolbarTitleTextView)
        val popup = ActivitySquared::class.java.getDeclaredField("mListPopupWindow").apply { isAccessible = true }.get(list) as ListPopupWindow
        val adapter = popup.listView!!.adapter
        popup.performItemClick((0 until adapter.count).first { (adapter.getItem(it) as CustomType).name == type })
        settle()
    }

    @Test
    fun tummyTimeAndWalkShowAndTheFilterKeepsOneType() {
        var list = openList(ActivitySquared::class.java)
        addActivity(list, "Tummy time")
        addActivity(list, "Walk")
        val shown = { rows(list, R.id.activityRecyclerView).filter { it.endsWith(" mins") && "Today" !in it }.map { it.substringAfter("m ") } }
        // after a save the list shows the saved entry's type
        assertEquals(listOf("Walk 60 mins"), shown())

        // opened again from the dashboard, the dropdown offers both types
        list = openList(ActivitySquared::class.java)
        pick(list, "All Activities")
        assertEquals(listOf("Tummy time 60 mins", "Walk 60 mins"), shown().sorted())
        pick(list, "Tummy time")
        assertEquals(listOf("Tummy time 60 mins"), shown())
        assertEquals("Tummy time", CurrentBaby.instance.selectedActivityType)
    }
}

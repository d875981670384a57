package com.galbetra.babynursing.sleeping

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import android.widget.EditText
import com.galbetra.babynursing.R
import com.galbetra.babynursing.bath.BathActivity
import com.galbetra.babynursing.bath.BathDetailActivity
import com.galbetra.babynursing.managers.CustomTypesCouchMgr
import com.galbetra.babynursing.shared.CustomTypeActivity
import com.galbetra.babynursing.types.CustomTypes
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
class BathActivityTest {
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
        // What the first-run setup stores for bath time.
        val setting = SettingsCouchMgr.insertTrackingSetting(TrackingType.TrackingTypeBath)
        UserSettings.instance.bathTimeTrackingSetting = setting
        UserSettings.instance.bathTimeSetting = setting.id
        UserSettings.instance.hasBathSettingsChanged = false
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

    /** Types a new item on the item screen and takes Done, as the keyboard's Enter does. */
    private fun enterItem(detail: Activity, field: Int, name: String) {
        tap(detail, field)
        val items = follow(detail, CustomTypeActivity::class.java)
        items.findViewById<EditText>(R.id.customTypeEditText).setText(name)
        items.onDoneClick(items.findViewById(R.id.customTypeEditText))
        shadowOf(detail).receiveResult(Intent(detail, CustomTypeActivity::class.java), shadowOf(items).resultCode, shadowOf(items).resultIntent)
        settle()
    }

    @Test
    fun bathWithTwoItemsShowsThem() {
        val list = openList(BathActivity::class.java)
        tap(list, R.id.toolbarAddImageView)
        val detail = follow(list, BathDetailActivity::class.java)
        enterItem(detail, R.id.soapTextView, "Lavender")
        enterItem(detail, R.id.toysTextView, "Duck")
        tap(detail, R.id.toolbarDoneTextView)
        returnTo(list, detail)

        val rows = rows(list, R.id.bathRecyclerView)
        assertEquals("Today (daily averages) 1.0 baths 30.0 mins avg 30.0 mins total", rows[0])
        // the saved bath, opened again, shows both items
        list.findViewById<RecyclerView>(R.id.bathRecyclerView).getChildAt(1).performClick()
        val saved = follow(list, BathDetailActivity::class.java)
        assertEquals("Lavender", saved.findViewById<TextView>(R.id.soapTextView).text.toString())
        assertEquals("Duck", saved.findViewById<TextView>(R.id.toysTextView).text.toString())
        // the typed items are kept as bath types, offered again next time
        assertEquals(listOf("Lavender"), CustomTypesCouchMgr.customTypes(CustomTypes.BathSoap.ordinal).map { it.name })
        assertEquals(listOf("Duck"), CustomTypesCouchMgr.customTypes(CustomTypes.BathToy.ordinal).map { it.name })
    }
}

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
import androidx.appcompat.widget.SearchView
import com.galbetra.babynursing.R
import com.galbetra.babynursing.shared.CustomTypeActivity
import com.galbetra.babynursing.shared.RecentDescriptionActivity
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
class SolidsActivityTest {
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
        // What the first-run setup stores for solids.
        val setting = SettingsCouchMgr.insertTrackingSetting(TrackingType.TrackingTypeSolids)
        UserSettings.instance.solidsTrackingSetting = setting
        UserSettings.instance.solidsSetting = setting.id
        UserSettings.instance.hasSolidsActivityChanged = false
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

    /** Adds a meal from the list's + : a typed meal type, and typed text or a tapped food, then Done. */
    private fun addMeal(list: Activity, meal: String, typed: String?, picked: String?) {
        tap(list, R.id.toolbarAddImageView)
        val detail = follow(list, SolidsDetailActivity::class.java)
        tap(detail, R.id.mealTypeTextView)
        val types = follow(detail, CustomTypeActivity::class.java)
        types.findViewById<EditText>(R.id.customTypeEditText).setText(meal)
        types.onDoneClick(types.findViewById(R.id.customTypeEditText))
        shadowOf(detail).receiveResult(Intent(detail, CustomTypeActivity::class.java), shadowOf(types).resultCode, shadowOf(types).resultIntent)
        tap(detail, R.id.foodTextView)
        val food = follow(detail, RecentDescriptionActivity::class.java)
        if (typed != null) food.findViewById<EditText>(R.id.descriptionEditText).setText(typed)
        if (picked != null) tapText(food, picked)
        food.onDoneClick(food.findViewById(R.id.descriptionEditText))
        shadowOf(detail).receiveResult(Intent(detail, RecentDescriptionActivity::class.java), shadowOf(food).resultCode, shadowOf(food).resultIntent)
        settle()
        tap(detail, R.id.toolbarDoneTextView)
        returnTo(list, detail)
    }

    @Test
    fun twoMealsShowUnderTodayAndSearchFindsOne() {
        val list = openList(SolidsActivity::class.java)
        addMeal(list, "Lunch", "Mashed pumpkin", null)
        addMeal(list, "Dinner", null, "Banana")
        val meals = { rows(list, R.id.solidsRecyclerView).filter { "m - " in it }.map { it.substringAfter("m - ") } }
        assertEquals("Today - 2 meals total", rows(list, R.id.solidsRecyclerView)[0])
        assertEquals(listOf("Dinner Banana", "Lunch Mashed pumpkin"), meals())

        // searching a word of one food keeps only that meal
        list.findViewById<SearchView>(R.id.solidsSearchView).setQuery("pumpkin", false)
        settle()
        assertEquals("Today - 1 meals total", rows(list, R.id.solidsRecyclerView)[0])
        assertEquals(listOf("Lunch Mashed pumpkin"), meals())
    }
}

package com.galbetra.babynursing

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.galbetra.babynursing.StartApp
import com.galbetra.babynursing.executor.DefaultExecutorSupplier
import com.galbetra.babynursing.managers.CouchLiteMgr
import com.galbetra.babynursing.model.CurrentBaby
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

    /** A baby [daysOld] days old. */
    protected fun startWithBaby(daysOld: Long = 30) {
        // Local noon, so the entries of the last hours all fall on today.
        val hour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY)
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", 12 - hour)))
        app = RuntimeEnvironment.getApplication()
        StartApp.context = app
        CouchLiteMgr::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        CouchLiteMgr.getInstance(app).saveBaby("Emma", false, Date(System.currentTimeMillis() - daysOld * 86_400_000), "O+")
        CurrentBaby.instance.load()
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
    protected fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** How many 10 ms rounds [settle] waits at most for the background work. */
    protected open val settleRounds = 500

    protected fun settle() {
        for (i in 0 until settleRounds) {
            shadowOf(Looper.getMainLooper()).idle()
            if (!building() && pool.activeCount == 0 && pool.queue.isEmpty()) break
            Thread.sleep(10)
        }
        shadowOf(Looper.getMainLooper()).idle()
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

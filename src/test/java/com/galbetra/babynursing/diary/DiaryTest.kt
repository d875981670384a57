package com.galbetra.babynursing.diary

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
import com.galbetra.babynursing.model.Nursing
import com.galbetra.babynursing.nursing.NursingCouchMgr
import com.galbetra.babynursing.model.UserSettings
import com.galbetra.babynursing.setup.SetupPresenter
import com.galbetra.babynursing.types.Extra
import java.util.Calendar
import java.util.Date
import java.util.TimeZone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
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
class DiaryTest {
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
        CouchLiteMgr::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        CouchLiteMgr.getInstance(app).saveBaby("Emma", false, Date(System.currentTimeMillis() - 30L * 86_400_000), "O+")
        CurrentBaby.instance.load()
        // what the first-run setup stores: one tracking setting per module
        SetupPresenter.setupSettings(UserSettings.instance)
    }

    private fun settle() {
        val pool = DefaultExecutorSupplier.getInstance().forBackgroundTasks()
        for (i in 0 until 500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (pool.activeCount == 0 && pool.queue.isEmpty()) break
            Thread.sleep(10)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The dashboard's Diary card: startActivityForResult with the tracking type's ordinal. */
    private val list by lazy { Robolectric.buildActivity(DiaryActivity::class.java, Intent(app, DiaryActivity::class.java)) }

    private fun openList(): DiaryActivity {
        val activity = list.setup().get()
        settle()
        return activity
    }

    private fun rows(activity: DiaryActivity): List<String> {
        val recycler = activity.findViewById<RecyclerView>(R.id.recyclerView)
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

    @Test
    fun noteAndNursingOfTheDayShowInAllOnlyTheNoteInDiary() {
        val nursing = NursingCouchMgr.insertNursing(Nursing(CurrentBaby.instance.id))
        nursing.endTime = Date(System.currentTimeMillis() - 60 * 60_000L)
        nursing.startTime = Date(nursing.endTime.time - 15 * 60_000L)
        nursing.duration = 15 * 60
        nursing.leftBreast = true
        ModelMgr.save(nursing)

        // the note is written on the detail screen the Add button opens, its text from the note screen
        val list = openList()
        list.onAddClick(list.findViewById(R.id.toolbarAddImageView))
        val detail = Robolectric.buildActivity(DiaryDetailActivity::class.java,
            shadowOf(list).nextStartedActivity).setup().get()
        detail.findViewById<View>(R.id.diaryTextView).performClick()
        val note = shadowOf(detail).nextStartedActivityForResult
        shadowOf(detail).receiveResult(note.intent, android.app.Activity.RESULT_OK,
            Intent().putExtra(Extra.KEY_NOTE_BODY.name, "First smile"))
        detail.findViewById<View>(R.id.toolbarDoneTextView).performClick()
        assertTrue(detail.isFinishing)
        // back on the list, which reloads as it resumes
        this.list.pause().resume()
        settle()

        // under the month's header, one day header holds the note and the nursing summary
        val all = rows(list)
        assertEquals(4, all.size)
        assertTrue(all[0], all[0].endsWith("2 entries"))
        assertTrue(all[1], all[1].endsWith(" - 2 entries"))
        assertTrue(all[2], all[2].endsWith("First smile"))
        assertTrue(all[3], all[3].endsWith("Nursed Left Breast: 15 minutes"))

        list.findViewById<View>(R.id.diaryButton).performClick()
        settle()
        val diary = rows(list)
        assertEquals(listOf(all[1].replace("2 entries", "1 entries"), all[2]), diary.drop(1))

        // back in All, the local search keeps only the note
        list.findViewById<View>(R.id.allButton).performClick()
        settle()
        list.findViewById<androidx.appcompat.widget.SearchView>(R.id.searchView).setQuery("smile", false)
        settle()
        val found = rows(list)
        assertTrue(found.toString(), found.any { it.endsWith("First smile") })
        assertTrue(found.toString(), found.none { "Nursed" in it })
    }

    @Test
    fun monthsPageRowsOpenTheirScreenAndTheBornRecordCannotBeSwiped() {
        val born = com.galbetra.babynursing.model.Diary(CurrentBaby.instance.id)
        born.diary = "Emma was born!"
        born.startTime = CurrentBaby.instance.birthday
        ModelMgr.save(born)
        val nursing = NursingCouchMgr.insertNursing(Nursing(CurrentBaby.instance.id))
        nursing.startTime = Date(System.currentTimeMillis() - 75 * 60_000L)
        nursing.endTime = Date(System.currentTimeMillis() - 60 * 60_000L)
        nursing.duration = 15 * 60
        nursing.leftBreast = true
        ModelMgr.save(nursing)
        val list = openList()
        val adapter = list.findViewById<RecyclerView>(R.id.recyclerView).adapter as DiaryActivity.RecyclerAdapter
        fun row(text: String) = rows(list).indexOfFirst { it.endsWith(text) }

        // the birth is this month or the one before; its record stays when swiped at
        if (row("was born!") < 0) list.findViewById<View>(R.id.prevMonthButton).performClick()
        settle()
        assertTrue(rows(list).toString(), row("was born!") > 0)
        assertTrue(!adapter.isItemSwipeable(row("was born!")) && !adapter.isItemSwipeable(0))
        while (row("Nursed Left Breast: 15 minutes") < 0) { list.findViewById<View>(R.id.nextMonthButton).performClick(); settle() }

        // tapping the nursing opens its own detail screen on it
        val recycler = list.findViewById<RecyclerView>(R.id.recyclerView)
        recycler.getChildAt(row("Nursed Left Breast: 15 minutes")).performClick()
        val opened = shadowOf(list).nextStartedActivity
        assertEquals(com.galbetra.babynursing.nursing.NursingDetailActivity::class.java.name, opened.component!!.className)
        assertEquals(nursing.id, opened.getStringExtra(Extra.KEY_TRACKING_TYPE.name))

        // a swiped nursing leaves the list and is deleted when the screen is left
        assertTrue(adapter.isItemSwipeable(row("Nursed Left Breast: 15 minutes")))
        adapter.onItemDismiss(row("Nursed Left Breast: 15 minutes"))
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
        settle()
        assertEquals(-1, row("Nursed Left Breast: 15 minutes"))
        list.findViewById<View>(R.id.toolbarCancelTextView).performClick()
        settle()
        assertTrue(ModelMgr.modelForId(nursing.id, Nursing::class.java)?.markDocDeletedDate != null)
    }
}

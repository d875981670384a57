/*
 * Covers the diary list. A note written through the detail screen and a nursing record show
 * together under day and month headers. The Diary filter and the search narrow those rows. Rows
 * open their own detail screens or are swiped away. Records are stored directly through the couch
 * managers and ModelMgr, and the list is opened with openList. rows reads the recycler's rows as
 * text, so the assertions match on how each row ends.
 */
package com.galbetra.babynursing.diary

import android.app.Application
import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.galbetra.babynursing.ListScreenTest
import com.galbetra.babynursing.R
import com.galbetra.babynursing.managers.ModelMgr
import com.galbetra.babynursing.model.CurrentBaby
import com.galbetra.babynursing.model.Nursing
import com.galbetra.babynursing.nursing.NursingCouchMgr
import com.galbetra.babynursing.model.UserSettings
import com.galbetra.babynursing.setup.SetupPresenter
import com.galbetra.babynursing.types.Extra
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Each test starts with a current baby and the first-run settings.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DiaryTest : ListScreenTest() {
    @Before
    fun setUp() {
        startWithBaby()
        // what the first-run setup stores: one tracking setting per module
        SetupPresenter.setupSettings(UserSettings.instance)
    }

    @Test
    fun noteAndNursingOfTheDayShowInAllOnlyTheNoteInDiary() {
        val nursing = NursingCouchMgr.insertNursing(Nursing(CurrentBaby.instance.id))
        // The nursing ended an hour ago after running 15 minutes; duration is in seconds, 15 * 60
        // = 900, which the row shows as 15 minutes.
        nursing.endTime = Date(System.currentTimeMillis() - 60 * 60_000L)
        nursing.startTime = Date(nursing.endTime.time - 15 * 60_000L)
        nursing.duration = 15 * 60
        nursing.leftBreast = true
        ModelMgr.save(nursing)

        // the note is written on the detail screen the toolbar's "+" opens, its text from the note screen
        val list = openList(DiaryActivity::class.java)
        tap(list, R.id.toolbarAddImageView)
        // follow returns the DiaryDetailActivity that the toolbar's + started.
        val detail = follow(list, DiaryDetailActivity::class.java)
        detail.findViewById<View>(R.id.diaryTextView).performClick()
        val note = shadowOf(detail).nextStartedActivityForResult
        shadowOf(detail).receiveResult(note.intent, android.app.Activity.RESULT_OK,
            Intent().putExtra(Extra.KEY_NOTE_BODY.name, "First smile"))
        detail.findViewById<View>(R.id.toolbarDoneTextView).performClick()
        // Done finishes the detail screen once the note is stored.
        assertTrue(detail.isFinishing)
        // back on the list, which reloads as it resumes
        screen!!.pause().resume()
        settle()

        // under the month's header, one day header holds the note and the nursing summary
        val all = rows(list, R.id.recyclerView)
        // Four rows, in this order: the month header, the day header counting two entries, the
        // note, and the nursing summary.
        assertEquals(4, all.size)
        assertTrue(all[0], all[0].endsWith("2 entries"))
        assertTrue(all[1], all[1].endsWith(" - 2 entries"))
        assertTrue(all[2], all[2].endsWith("First smile"))
        assertTrue(all[3], all[3].endsWith("Nursed Left Breast: 15 minutes"))

        list.findViewById<View>(R.id.diaryButton).performClick()
        settle()
        val diary = rows(list, R.id.recyclerView)
        // In Diary mode the first row is skipped. The day header then counts 1 entries and only
        // the note follows it.
        assertEquals(listOf(all[1].replace("2 entries", "1 entries"), all[2]), diary.drop(1))

        // back in All, the local search keeps only the note
        list.findViewById<View>(R.id.allButton).performClick()
        settle()
        // setQuery with submit false only changes the text; the rows read after settle show the
        // list filtered on it.
        list.findViewById<androidx.appcompat.widget.SearchView>(R.id.searchView).setQuery("smile", false)
        settle()
        val found = rows(list, R.id.recyclerView)
        assertTrue(found.toString(), found.any { it.endsWith("First smile") })
        assertTrue(found.toString(), found.none { "Nursed" in it })
    }

    @Test
    fun monthsPageRowsOpenTheirScreenAndTheBornRecordCannotBeSwiped() {
        // A diary note dated at the baby's birthday serves as the birth record.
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
        val list = openList(DiaryActivity::class.java)
        val adapter = list.findViewById<RecyclerView>(R.id.recyclerView).adapter as DiaryActivity.RecyclerAdapter
        // row gives the index of the first row ending with the text, or -1 when no row on the page
        // does.
        fun row(text: String) = rows(list, R.id.recyclerView).indexOfFirst { it.endsWith(text) }

        // the birth is this month or the one before; its record stays when swiped at
        if (row("was born!") < 0) list.findViewById<View>(R.id.prevMonthButton).performClick()
        settle()
        assertTrue(rows(list, R.id.recyclerView).toString(), row("was born!") > 0)
        // Neither the birth record nor row 0, the month header, may be swiped.
        assertTrue(!adapter.isItemSwipeable(row("was born!")) && !adapter.isItemSwipeable(0))
        // Steps forward one month at a time until the nursing, dated about an hour ago, shows on
        // the page.
        while (row("Nursed Left Breast: 15 minutes") < 0) { list.findViewById<View>(R.id.nextMonthButton).performClick(); settle() }

        // tapping the nursing opens its own detail screen on it
        val recycler = list.findViewById<RecyclerView>(R.id.recyclerView)
        // The row index is used as the child index here, which matches while the recycler's first
        // child is row 0.
        recycler.getChildAt(row("Nursed Left Breast: 15 minutes")).performClick()
        val opened = shadowOf(list).nextStartedActivity
        assertEquals(com.galbetra.babynursing.nursing.NursingDetailActivity::class.java.name, opened.component!!.className)
        // The detail intent carries the nursing's id under KEY_TRACKING_TYPE.
        assertEquals(nursing.id, opened.getStringExtra(Extra.KEY_TRACKING_TYPE.name))

        // a swiped nursing leaves the list and is deleted when the screen is left
        assertTrue(adapter.isItemSwipeable(row("Nursed Left Breast: 15 minutes")))
        // Dismissing goes through the adapter as a swipe would; the main looper is then advanced
        // one second so delayed work for the removal runs.
        adapter.onItemDismiss(row("Nursed Left Breast: 15 minutes"))
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
        settle()
        assertEquals(-1, row("Nursed Left Breast: 15 minutes"))
        // Cancel leaves the screen, and the record is then marked deleted: it stays readable by
        // id, with markDocDeletedDate set.
        list.findViewById<View>(R.id.toolbarCancelTextView).performClick()
        settle()
        assertTrue(ModelMgr.modelForId(nursing.id, Nursing::class.java)?.markDocDeletedDate != null)
    }
}

/*
 * Robolectric tests of the nursing list screen and its detail, settings and reminder screens on a
 * plain Application. Setup stores the nursing tracking setting and switches volumes to ounces.
 * saveNursing writes a finished session directly. Each test moves between screens with the
 * ListScreenTest helpers tap, follow and returnTo, then reads list rows as text, where row 0 is
 * the day's summary. The tests cover merging a timed and a manual session, paging to yesterday,
 * editing then soft-deleting, the breast filter with amounts, swipe with Undo, and merging in
 * bottles.
 */
package com.galbetra.babynursing.nursing

import android.app.Application
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.galbetra.babynursing.ListScreenTest
import com.galbetra.babynursing.R
import com.galbetra.babynursing.alarm.ReminderActivity
import com.galbetra.babynursing.bottle.BottleCouchMgr
import com.galbetra.babynursing.managers.ModelMgr
import com.galbetra.babynursing.model.Bottle
import com.galbetra.babynursing.model.CurrentBaby
import com.galbetra.babynursing.model.Nursing
import com.galbetra.babynursing.model.UserSettings
import com.galbetra.babynursing.types.Extra
import com.galbetra.babynursing.types.TrackingType
import com.galbetra.babynursing.types.VolumeType
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class NursingActivityTest : ListScreenTest() {
    @Before
    fun setUp() {
        startWithBaby()
        // What the first-run setup stores for nursing.
        storeTrackingSetting(TrackingType.TrackingTypeNursing)
        // Ounces make amount rows and summaries read oz.
        UserSettings.instance.volumeMetric = VolumeType.Oz.typeName
    }

    /**
     * Inserts first to get an id, then sets the times and saves. endTime is minutesAgo before now,
     * startTime is minutes earlier, and duration is in seconds. For example, (60, 10, true) ends
     * an hour ago, starts 70 minutes ago and has duration 600.
     */
    private fun saveNursing(minutesAgo: Int, minutes: Int, left: Boolean): Nursing {
        val nursing = NursingCouchMgr.insertNursing(Nursing(CurrentBaby.instance.id))
        nursing.endTime = Date(System.currentTimeMillis() - minutesAgo * 60_000L)
        nursing.startTime = Date(nursing.endTime.time - minutes * 60_000L)
        nursing.duration = minutes * 60
        nursing.leftBreast = left
        ModelMgr.save(nursing)
        return nursing
    }

    @Test
    fun timedLeftSessionAndManualRightEntryShowInTodaysSummary() {
        val list = openList(NursingActivity::class.java)

        // manual right-breast entry: a new entry is 20 minutes ending now
        tap(list, R.id.toolbarAddImageView)
        val manual = follow(list, NursingDetailActivity::class.java)
        tap(manual, R.id.rightBreastButton)
        tap(manual, R.id.toolbarDoneTextView)
        returnTo(list, manual)
        // The right arrow marks the breast used last, here the manual right entry.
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

        // 20 minutes manual plus the 1-minute timed session make the 21 minutes in the summary.
        val rows = rows(list, R.id.nursingRecyclerView)
        // the two back-to-back sessions are one feeding of 21 minutes
        assertEquals("Today (cumulative) 1.0 feedings 21.0 min avg 21.0 min total", rows[0])
        // Each row keeps only the text after its first "m ", leaving the side and the duration.
        assertEquals(listOf("R 20.0 mins", "L 1.0 mins"), rows.filter { " mins" in it }.map { it.substringAfter("m ") })
        assertEquals(View.VISIBLE, list.findViewById<View>(R.id.lastArrowLeft).visibility)
        // After the timed left session, the left arrow shows and the right one is hidden.
        assertEquals(View.INVISIBLE, list.findViewById<View>(R.id.lastArrowRight).visibility)
    }

    @Test
    fun previousDayIsPagedToWithItsOwnSummary() {
        // 1,440 minutes is one day before now, so the 15-minute left session belongs to yesterday,
        // not today.
        saveNursing(24 * 60, 15, true)
        val list = openList(NursingActivity::class.java)
        assertEquals("No records for Today", list.findViewById<TextView>(R.id.noRecordsTextView).text.toString())

        tap(list, R.id.prevDateTextView)

        val rows = rows(list, R.id.nursingRecyclerView)
        assertEquals("Yesterday (cumulative) 1.0 feedings 15.0 min avg 15.0 min total", rows[0])
        assertEquals(1, rows.count { it.endsWith("L 15.0 mins") })
        assertEquals(View.INVISIBLE, list.findViewById<View>(R.id.noRecordsTextView).visibility)

        // the bell opens the reminder screen for nursing
        tapText(list, "Reminders")
        val reminder = shadowOf(list).nextStartedActivity
        assertEquals(ReminderActivity::class.java.name, reminder.component?.className)
        // The reminder intent carries the nursing tracking type's ordinal under KEY_ALARM_TYPE.
        // The default -1 would show a missing extra.
        assertEquals(TrackingType.TrackingTypeNursing.ordinal, reminder.getIntExtra(Extra.KEY_ALARM_TYPE.name, -1))
    }

    @Test
    fun entryIsEditedThenDeleted() {
        val saved = saveNursing(60, 10, true)
        val list = openList(NursingActivity::class.java)
        // The lambda searches afresh on each call, since edits and deletes move rows. It returns
        // -1 once the row is gone.
        val row = { rows(list, R.id.nursingRecyclerView).indexOfFirst { it.endsWith("10.0 mins") } }

        // editing: tap the row, switch to the right breast, Done
        list.findViewById<RecyclerView>(R.id.nursingRecyclerView).getChildAt(row()).performClick()
        val edit = follow(list, NursingDetailActivity::class.java)
        tap(edit, R.id.rightBreastButton)
        tap(edit, R.id.toolbarDoneTextView)
        returnTo(list, edit)
        // The edited session keeps its 10 minutes but now shows R.
        assertTrue(rows(list, R.id.nursingRecyclerView)[row()].endsWith("R 10.0 mins"))

        // deleting: tap the row again, Delete, confirm
        list.findViewById<RecyclerView>(R.id.nursingRecyclerView).getChildAt(row()).performClick()
        val delete = follow(list, NursingDetailActivity::class.java)
        deleteFromDetail(list, delete)
        assertEquals(-1, row())
        // deletion is soft: the stored entry is marked deleted
        assertNotNull(ModelMgr.modelForId(saved.id, Nursing::class.java)?.markDocDeletedDate)
    }

    @Test
    fun settingsFilterTheBreastAndShowAmounts() {
        saveNursing(90, 10, true)
        // Two sessions: left for 10 minutes ending 90 minutes ago, and right for 8 minutes ending
        // 30 minutes ago.
        saveNursing(30, 8, false)
        val list = openList(NursingActivity::class.java)
        assertEquals(2, rows(list, R.id.nursingRecyclerView).count { it.endsWith(" mins") })

        tapText(list, "Settings")
        val settings = follow(list, NursingTrackingSettingsActivity::class.java)
        tapText(settings, "Breast")
        val breast = follow(settings, SelectBreastTypeActivity::class.java)
        tapText(breast, "Left")
        returnTo(settings, breast)
        assertEquals("Left", settings.findViewById<TextView>(R.id.breastTypeTextView).text.toString())
        // Switches the rows from minutes to amounts before leaving settings with Back.
        tap(settings, R.id.amountButton)
        settings.onBackPressed()
        returnTo(list, settings)

        // only the left entry is left, as 10 minutes at the default 0.5 oz a minute
        val rows = rows(list, R.id.nursingRecyclerView)
        assertEquals(rows.toString(), listOf("L 5.0 ozs"), rows.filter { it.endsWith(" ozs") }.map { it.substringAfter("m ") })
        assertEquals("Today (cumulative) 1.0 feedings 5.0 oz avg 5.0 oz total", rows[0])
    }

    @Test
    fun swipedEntryComesBackWithUndoElseIsDeletedOnLeaving() {
        val saved = saveNursing(60, 10, true)
        val list = openList(NursingActivity::class.java)
        val recycler = list.findViewById<RecyclerView>(R.id.nursingRecyclerView)
        val row = { rows(list, R.id.nursingRecyclerView).indexOfFirst { it.endsWith("L 10.0 mins") } }
        val swipe = {
            (recycler.adapter as NursingActivity.NursingRecyclerAdapter).onItemDismiss(row())
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
            settle()
        }

        swipe()
        assertEquals(-1, row())
        tapText(list, "Undo")
        assertTrue(row() >= 0)
        // Undo also clears the stored deleted mark, not just the row.
        assertNull(ModelMgr.modelForId(saved.id, Nursing::class.java)?.markDocDeletedDate)

        swipe()
        // Leaving the screen with a swipe still pending marks the entry deleted in storage.
        list.onBackPressed()
        settle()
        assertNotNull(ModelMgr.modelForId(saved.id, Nursing::class.java)?.markDocDeletedDate)
    }

    @Test
    fun includingBottlesMergesFormulaAndBreastMilkBottles() {
        saveNursing(90, 10, true)
        // A 4 oz formula bottle, started 30 minutes ago and lasting 10 minutes.
        val bottle = BottleCouchMgr.insertBottle(Bottle(CurrentBaby.instance.id))
        bottle.bottleType = "Formula"
        bottle.startTime = Date(System.currentTimeMillis() - 30 * 60_000L)
        bottle.endTime = Date(bottle.startTime.time + 10 * 60_000L)
        bottle.amountFedInOz = 4f
        ModelMgr.save(bottle)
        val list = openList(NursingActivity::class.java)
        // With the default settings, bottle rows are left out of the nursing list.
        assertEquals(0, rows(list, R.id.nursingRecyclerView).count { it.endsWith(" oz") })

        tapText(list, "Settings")
        val settings = follow(list, NursingTrackingSettingsActivity::class.java)
        // Turning on the bottle switch merges bottles into the nursing list.
        settings.findViewById<View>(R.id.filterByBottleSwitch).performClick()
        settings.onBackPressed()
        returnTo(list, settings)

        val rows = rows(list, R.id.nursingRecyclerView)
        assertEquals(listOf("Formula 4.0 oz"), rows.filter { it.endsWith(" oz") }.map { it.substringAfter("m ") })
        // with bottles the total column is the bottles' ounces per day
        assertEquals("Today (daily averages) 1.0 feedings 10.0 min avg 4.0 oz avg (bottle)", rows[0])
    }
}

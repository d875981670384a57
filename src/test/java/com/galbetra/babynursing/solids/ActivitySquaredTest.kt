/*
 * Robolectric tests drive the activity list (ActivitySquared), its detail screen and its settings
 * screen through the ListScreenTest helpers. setUp stores a baby and the activity tracking
 * setting. addActivity and saveActivity create entries; pick chooses a type from the toolbar
 * dropdown, read by reflection. Tests compare the row strings, the type stored on CurrentBaby, the
 * dialogs and the detail fields. addActivity returns the detail screen even when the save is
 * refused, so a test can check that the screen stayed open.
 */
package com.galbetra.babynursing.solids

import android.app.Activity
import android.app.Application
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import android.widget.ListPopupWindow
import com.galbetra.babynursing.activity.ActivityDetailActivity
import com.galbetra.babynursing.activity.ActivitySquared
import com.galbetra.babynursing.activity.ActivityCouchMgr
import com.galbetra.babynursing.model.CustomType
import com.galbetra.babynursing.ListScreenTest
import com.galbetra.babynursing.R
import com.galbetra.babynursing.managers.ModelMgr
import com.galbetra.babynursing.model.CurrentBaby
import com.galbetra.babynursing.types.TrackingType
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ActivitySquaredTest : ListScreenTest() {

    @Before
    fun setUp() {
        startWithBaby()
        // What the first-run setup stores for activities.
        storeTrackingSetting(TrackingType.TrackingTypeActivity)
    }

    /** Adds an activity from the list's + : a typed activity type, then Done. */
    private fun addActivity(list: Activity, type: String): Activity {
        tap(list, R.id.toolbarAddImageView)
        val detail = follow(list, ActivityDetailActivity::class.java)
        enterItem(detail, R.id.dateLabel, type)
        tap(detail, R.id.toolbarDoneTextView)
        if (detail.isFinishing) returnTo(list, detail)
        return detail
    }

    private fun pick(list: ActivitySquared, type: String) {
        // the toolbar title opens the type dropdown
        tap(list, R.id.toolbarTitleTextView)
        // The dropdown is read from the private field mListPopupWindow by reflection, so renaming
        // that field breaks this helper at run time.
        val popup = ActivitySquared::class.java.getDeclaredField("mListPopupWindow").apply { isAccessible = true }.get(list) as ListPopupWindow
        val adapter = popup.listView!!.adapter
        // The item picked is the first adapter item whose CustomType name equals type; if no item
        // matches, first throws and the test fails.
        popup.performItemClick((0 until adapter.count).first { (adapter.getItem(it) as CustomType).name == type })
        settle()
    }

    @Test
    fun tummyTimeAndWalkShowAndTheFilterKeepsOneType() {
        // This is a var because the test opens the list a second time and checks the new instance.
        var list = openList(ActivitySquared::class.java)
        addActivity(list, "Tummy time")
        addActivity(list, "Walk")
        // Only entry rows are kept: rows ending in " mins" that do not hold "Today". Each is cut
        // to the text after its first "m ".
        val shown = { rows(list, R.id.activityRecyclerView).filter { it.endsWith(" mins") && "Today" !in it }.map { it.substringAfter("m ") } }
        // after a save the list shows the saved entry's type
        assertEquals(listOf("Walk 60 mins"), shown())

        // opened again from the dashboard, the dropdown offers both types
        list = openList(ActivitySquared::class.java)
        pick(list, "All Activities")
        // The rows are sorted before comparing, so the test does not depend on the order in which
        // the two types are listed.
        assertEquals(listOf("Tummy time 60 mins", "Walk 60 mins"), shown().sorted())
        pick(list, "Tummy time")
        assertEquals(listOf("Tummy time 60 mins"), shown())
        // The type picked in the dropdown is also stored on the current baby as its selected
        // activity type.
        assertEquals("Tummy time", CurrentBaby.instance.selectedActivityType)
    }

    @Test
    fun aBuildAskedForWhileOneIsStillPublishingLeavesNoSpinner() {
        val list = openList(ActivitySquared::class.java)
        // a build that has hidden its spinner and not yet cleared its flag
        list.presenter.loadingAtomicBoolean.set(true)
        tap(list, R.id.prevDateTextView)
        assertEquals(View.GONE, list.findViewById<View>(R.id.progressBar).visibility)
    }

    @Test
    fun aSecondWalkAtTheSameTimeIsRefused() {
        val list = openList(ActivitySquared::class.java)
        addActivity(list, "Walk")
        val again = addActivity(list, "Walk")
        // the overlap dialog keeps the screen open and nothing more is saved
        assertEquals(false, again.isFinishing)
        assertEquals(true, org.robolectric.shadows.ShadowDialog.getLatestDialog()?.isShowing)
        // Exactly one Walk row must remain, so the refused second walk added nothing.
        assertEquals(1, rows(list, R.id.activityRecyclerView).count { it.endsWith("Walk 60 mins") })
    }

    /**
     * For minutes = 90, the walk starts 4 h ago, ends 5,400,000 ms later, and has a duration of
     * 5400 seconds.
     */
    private fun saveActivity(type: String, minutes: Long = 60) {
        // The model class is written out in full because Activity in this file means
        // android.app.Activity.
        val activity = ActivityCouchMgr.insertActivity(com.galbetra.babynursing.model.Activity(CurrentBaby.instance.id))
        activity.activityType = type
        activity.startTime = Date(System.currentTimeMillis() - 4 * 3_600_000L)
        activity.endTime = Date(activity.startTime.time + minutes * 60_000)
        activity.duration = minutes * 60
        ModelMgr.save(activity)
    }

    @Test
    fun aNinetyMinuteWalkKeepsItsTimesWhenItsPickersAreConfirmedUnchanged() {
        saveActivity("Walk", minutes = 90)
        val list = openList(ActivitySquared::class.java)
        recycler(list, R.id.activityRecyclerView).getChildAt(1).performClick()
        val detail = follow(list, ActivityDetailActivity::class.java)
        // Each text is cut before " min", so the three values can be compared whatever their unit
        // wording.
        val shown = { listOf(R.id.startTimeTextView, R.id.endTimeTextView, R.id.durationTextView).map { detail.findViewById<TextView>(it).text.toString().substringBefore(" min") } }
        val before = shown()
        // the duration picker opens on 1 h 30 min, and each time picker on its own time
        pickInDialog(detail, R.id.durationTextView)
        for (field in listOf(R.id.startTimeTextView, R.id.endTimeTextView)) {
            detail.findViewById<TextView>(field).performClick()
            (ShadowDialog.getLatestDialog() as TimePickerDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        // Confirming all three pickers unchanged must leave the start, end and duration text
        // exactly as before.
        assertEquals(before, shown())
    }

    @Test
    fun timerStopOpensTheLiveRecordAndSavingListsIt() {
        val list = openList(ActivitySquared::class.java)
        tap(list, R.id.startTimerButton)
        tap(list, R.id.timerStopButton)
        val detail = follow(list, ActivityDetailActivity::class.java)
        // the stopped timer's record, opened for editing (the code keeps no minimum duration for activities)
        assertEquals("Editing Activity", detail.findViewById<TextView>(R.id.toolbarTitleTextView).text.toString())
        // The timer was stopped right away, so the record holds zero hours and zero minutes.
        assertEquals("0 hour 0 minute", detail.findViewById<TextView>(R.id.durationTextView).text.toString())
        tap(detail, R.id.toolbarDoneTextView)
        returnTo(list, detail)
        val rows = rows(list, R.id.activityRecyclerView)
        // No type was typed for this record, yet the row reads Tummy Time, so that is the type the
        // stopped timer's record gets here.
        assertEquals(listOf("Today - 1 entry", "Tummy Time 0 mins"), listOf(rows[0]) + rows.drop(1).map { it.substringAfter("m ") })
    }

    /** A saved walk, opened from its row on the list: the list and the detail screen. */
    private fun openSavedWalk(): Pair<ActivitySquared, ActivityDetailActivity> {
        saveActivity("Walk")
        val list = openList(ActivitySquared::class.java)
        val recycler = list.findViewById<RecyclerView>(R.id.activityRecyclerView)
        // The index found among the row strings is used as the child index, which assumes the rows
        // and the recycler's children line up one to one.
        recycler.getChildAt(rows(list, R.id.activityRecyclerView).indexOfFirst { it.endsWith("Walk 60 mins") }).performClick()
        val detail = follow(list, ActivityDetailActivity::class.java)
        return list to detail
    }

    @Test
    fun activityEditedFromTheListKeepsItsNewType() {
        val (list, detail) = openSavedWalk()
        enterItem(detail, R.id.dateLabel, "Swim")
        tap(detail, R.id.toolbarDoneTextView)
        returnTo(list, detail)
        // After the edit the list shows only the new type, Swim; no Walk row is left.
        assertEquals(listOf("Swim 60 mins"), rows(list, R.id.activityRecyclerView).drop(1).map { it.substringAfter("m ") })
    }

    @Test
    fun activityDeletedFromItsDetailScreenLeavesTheList() {
        val (list, detail) = openSavedWalk()
        deleteFromDetail(list, detail)
        // With the walk deleted, only the summary row is left, reading 0 entry.
        assertEquals(listOf("Today - 0 entry"), rows(list, R.id.activityRecyclerView))
    }

    @Test
    fun choiceMadeInSettingsIsAppliedToTheList() {
        saveActivity("Walk")
        val list = openList(ActivitySquared::class.java)
        // Only a range button is passed here; unlike the bath and sleeping screens, no mode button
        // is chosen.
        chooseInSettings(list, com.galbetra.babynursing.activity.ActivityTrackingSettingsActivity::class.java, R.id.thisWeekButton)
        // the list reads the saved range: this week, with today's section under it
        val rows = rows(list, R.id.activityRecyclerView)
        assertEquals("This Week - 1 entry", rows[0])
        assertEquals(3, rows.size)
    }
}

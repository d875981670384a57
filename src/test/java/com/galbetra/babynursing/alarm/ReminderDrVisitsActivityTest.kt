/*
 * Drives the doctor-visit reminder end to end under Robolectric. A visit is saved five days ahead,
 * and the reminder screen is opened through the visits list's bell. The switch is turned on with a
 * two-day interval, and the test checks that the shadow AlarmManager holds one alarm two days
 * before the visit under the visit type's request code. It then clears that alarm by hand and
 * sends the boot broadcast to see the same trigger come back. Finally it reopens the screen, finds
 * the switch still on, and turns it off, which must leave no alarms. The database and the shadow
 * alarm list are shared across every activity the test builds.
 */
package com.galbetra.babynursing.alarm

import android.app.AlarmManager
import android.app.AlertDialog
import android.app.Application
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.widget.Switch
import android.widget.TextView
import com.galbetra.babynursing.ListScreenTest
import com.galbetra.babynursing.R
import com.galbetra.babynursing.doctor.VisitsActivity
import com.galbetra.babynursing.managers.ModelMgr
import com.galbetra.babynursing.model.CurrentBaby
import com.galbetra.babynursing.model.DrVisit
import com.galbetra.babynursing.types.TrackingType
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ReminderDrVisitsActivityTest : ListScreenTest() {

    /** The visits list's bell opens the reminder screen. */
    private fun openReminder(): ReminderDrVisitsActivity {
        val visits = Robolectric.buildActivity(VisitsActivity::class.java, Intent(app, VisitsActivity::class.java)).setup().get()
        tapText(visits, app.getString(R.string.vaccine_reminder))
        // nextStartedActivity pops the intent the bell tap started, so the reminder screen is
        // built with whatever extras the list put on it.
        val started = shadowOf(visits).nextStartedActivity
        return Robolectric.buildActivity(ReminderDrVisitsActivity::class.java, started).setup().get()
    }

    /** Turns the interval picker's wheels to an amount and a time unit and takes Done. */
    private fun pickInterval(reminder: ReminderDrVisitsActivity, amount: Int, unit: Int) {
        tap(reminder, R.id.reminderTimeTextView)
        // DialogFragment.show only schedules a transaction; without running it now,
        // findFragmentByTag("time") would return null.
        reminder.fragmentManager.executePendingTransactions()
        val dialog = (reminder.fragmentManager.findFragmentByTag("time") as android.app.DialogFragment).dialog as AlertDialog
        // zip pairs the pickers, in the order pickers returns them, with the amount and then the
        // unit. zip stops at the shorter list, so any further picker keeps its value.
        pickers(dialog.window!!.decorView).zip(listOf(amount, unit)).forEach { (p, v) -> p.value = v }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle()
    }

    @Test
    fun switchWithAnIntervalSetsTheNextVisitAlarmAndTurningItOffCancelsIt() {
        startWithBaby()
        // Rounds the current time down to a whole minute, then adds five days of 86_400_000 ms
        // each. For example, 10:03:27.5 becomes 10:03:00 five days on, so the expected trigger
        // time can be compared exactly.
        val visitTime = System.currentTimeMillis() / 60_000 * 60_000 + 5 * 86_400_000L
        ModelMgr.save(DrVisit(CurrentBaby.instance.id).apply { startTime = Date(visitTime) })
        val alarms = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)

        var reminder = openReminder()
        tap(reminder, R.id.reminderSwitch)
        // With amount 2 and unit 2, the label reads "2 days", as the next line checks.
        pickInterval(reminder, 2, 2)
        assertEquals("2 days", reminder.findViewById<TextView>(R.id.reminderTimeTextView).text.toString())
        tap(reminder, R.id.toolbarDoneTextView)

        // two days before the visit, under the visit type's request code
        assertEquals(1, alarms.scheduledAlarms.size)
        // The trigger is the visit time minus 2 × 86_400_000 ms, i.e. two days earlier.
        assertEquals(visitTime - 2 * 86_400_000L, alarms.scheduledAlarms[0].triggerAtTime)
        assertEquals(TrackingType.TrackingTypeDrVisit.ordinal, shadowOf(alarms.scheduledAlarms[0].operation).requestCode)

        // a restart clears every alarm, and the boot broadcast sets the visit's alarm again
        (app.getSystemService(Context.ALARM_SERVICE) as AlarmManager).cancel(alarms.scheduledAlarms[0].operation)
        // The boot broadcast must set the alarm again from the saved visit and reminder alone,
        // since the screen is not open at this point.
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        idle()
        // Exactly one alarm again, at the same time as before, so the reschedule neither adds a
        // duplicate nor shifts the time.
        assertEquals(listOf(visitTime - 2 * 86_400_000L), alarms.scheduledAlarms.map { it.triggerAtTime })

        reminder = openReminder()
        // A new screen shows the switch on, so the choice was stored, not kept in the old
        // activity.
        assertTrue(reminder.findViewById<Switch>(R.id.reminderSwitch).isChecked)
        tap(reminder, R.id.reminderSwitch)
        tap(reminder, R.id.toolbarDoneTextView)
        // Turning the switch off and taking Done must cancel the alarm, leaving the list empty.
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }
}

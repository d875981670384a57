/*
 * Checks that the vaccination reminder schedules an alarm for the current baby's next dose and
 * cancels it when switched off. It also checks that the alarm receiver, when the alarm fires,
 * schedules the next dose from whichever baby is current at that moment. Each test stores babies
 * and their Vaccine records in a fresh database. It then drives ReminderVaccineActivity through
 * toggleAndDone and reads what is scheduled from Robolectric's shadow AlarmManager.
 */
package com.galbetra.babynursing.alarm

import android.app.AlarmManager
import android.app.Application
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.Switch
import com.galbetra.babynursing.ListScreenTest
import com.galbetra.babynursing.R
import com.galbetra.babynursing.managers.CouchLiteMgr
import com.galbetra.babynursing.managers.ModelMgr
import com.galbetra.babynursing.model.CurrentBaby
import com.galbetra.babynursing.model.UserSettings
import com.galbetra.babynursing.model.Vaccine
import com.galbetra.babynursing.types.DateIntervalType
import com.galbetra.babynursing.types.Extra
import com.galbetra.babynursing.types.TrackingType
import java.util.Calendar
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
class ReminderVaccineActivityTest : ListScreenTest() {
    /**
     * Builds a new reminder screen for vaccinations, with the type's ordinal under KEY_ALARM_TYPE,
     * flips its switch and takes Done. In these tests the first call turns the reminder on and the
     * second turns it off.
     */
    private fun toggleAndDone() {
        val activity = Robolectric.buildActivity(ReminderVaccineActivity::class.java,
            Intent(app, ReminderVaccineActivity::class.java)
                .putExtra(Extra.KEY_ALARM_TYPE.name, TrackingType.TrackingTypeVaccination.ordinal)).setup().get()
        activity.findViewById<Switch>(R.id.reminderSwitch).performClick()
        activity.findViewById<View>(R.id.toolbarDoneTextView).performClick()
    }

    @Test
    fun switchSetsTheNextVaccinationAlarmAndTurningItOffCancelsIt() {
        // Seconds and milliseconds are zeroed, since the exact trigger time asserted below is
        // built from this same calendar.
        val birthday = Calendar.getInstance().apply {
            add(Calendar.DATE, -30); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
        }
        startWithBaby(birthday.time)
        // A new UserSettings, so no reminder state from an earlier test carries over.
        UserSettings.instance = UserSettings()
        // One dose due at two months of age, which is still ahead for a baby 30 days old.
        ModelMgr.save(Vaccine(CurrentBaby.instance.id).apply {
            name = "DTaP"; ageValue = 2; ageType = DateIntervalType.Months.ordinal
        })
        val alarms = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)

        toggleAndDone()

        // The expected trigger is the birthday plus 2 months plus 1 minute. This mutates birthday
        // itself, which is no longer needed.
        val due = birthday.apply { add(Calendar.MONTH, 2); add(Calendar.MINUTE, 1) }
        assertEquals(1, alarms.scheduledAlarms.size)
        assertEquals(due.timeInMillis, alarms.scheduledAlarms[0].triggerAtTime)
        // The alarm's PendingIntent carries the vaccination type's ordinal as its request code.
        assertEquals(TrackingType.TrackingTypeVaccination.ordinal, shadowOf(alarms.scheduledAlarms[0].operation).requestCode)

        toggleAndDone()

        assertTrue(alarms.scheduledAlarms.isEmpty())
    }

    /** Turned on for Emma (her only dose past), then the alarm firing after a switch to the younger Noah sets his next dose from his own birthday. */
    @Test
    fun alarmAfterASwitchFollowsTheBabysOwnBirthday() {
        startWithBaby()
        UserSettings.instance = UserSettings()
        val born = Calendar.getInstance().apply {
            add(Calendar.DATE, -10); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
        }.time
        CouchLiteMgr.getInstance(app).saveBaby("Noah", true, born, "O+")
        CurrentBaby.instance.load()
        // The list order isn't assumed: Noah's index is looked up, and with two babies 1 - noah is
        // Emma's.
        val babies = CurrentBaby.instance.mBabyList
        val noah = babies.indexOfFirst { it.name == "Noah" }
        // Saves a dose due at the given number of weeks for the baby at that list index.
        fun dose(baby: Int, name: String, weeks: Int) = ModelMgr.save(Vaccine(babies[baby].id).apply {
            this.name = name; ageValue = weeks; ageType = DateIntervalType.Weeks.ordinal })
        // Emma's only dose is due at 1 week, which is past at 30 days old, so the reminder finds
        // nothing to schedule for her.
        dose(1 - noah, "BCG", 1)
        // Due in 4 days from Noah's birthday, but 16 days ago from Emma's.
        dose(noah, "HepB", 2)
        // A later dose for Noah at 8 weeks; the alarm must pick HepB, the next one still ahead.
        dose(noah, "PCV", 8)
        // Emma is current when the reminder is turned on, which is why no alarm is set.
        CurrentBaby.instance.load(1 - noah)
        val alarms = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        toggleAndDone()
        assertTrue(alarms.scheduledAlarms.isEmpty())

        CurrentBaby.instance.load(noah)
        // Noah is current now; the broadcast the alarm would fire is sent straight to AlarmMgr.
        app.sendBroadcast(Intent("android.media.action.DISPLAY_NOTIFICATION").setClass(app, AlarmMgr::class.java)
            .putExtra(Extra.KEY_TRACKING_TYPE.name, TrackingType.TrackingTypeVaccination.name)
            .putExtra(Extra.KEY_NOTIFICATION_BODY.name, "Vaccination"))
        idle()

        // Noah was born 10 days ago, so 2 weeks on is 4 days from now, plus the one minute; this
        // is the only alarm left.
        val due = Calendar.getInstance().apply { time = born; add(Calendar.WEEK_OF_YEAR, 2); add(Calendar.MINUTE, 1) }
        assertEquals(listOf(due.timeInMillis), alarms.scheduledAlarms.map { it.triggerAtTime })
    }
}

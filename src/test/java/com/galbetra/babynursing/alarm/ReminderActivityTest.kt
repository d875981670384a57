package com.galbetra.babynursing.alarm

import android.app.AlarmManager
import android.app.AlertDialog
import android.app.Application
import android.app.NotificationManager
import android.app.TimePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.Switch
import com.galbetra.babynursing.ListScreenTest
import com.galbetra.babynursing.R
import com.galbetra.babynursing.managers.ModelMgr
import com.galbetra.babynursing.model.CurrentBaby
import com.galbetra.babynursing.model.Nursing
import com.galbetra.babynursing.model.UserSettings
import com.galbetra.babynursing.nursing.NursingCouchMgr
import com.galbetra.babynursing.types.Extra
import com.galbetra.babynursing.types.TrackingType
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ReminderActivityTest : ListScreenTest() {
    private lateinit var entryTime: Date
    private val alarms get() = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager).scheduledAlarms

    @Before
    fun setUp() {
        // AlarmMgr formats the reminder notice in the zone the receivers were created in, before the test.
        startWithBaby(atLocalNoon = false)
        // The settings singleton outlives a test; each test starts with an empty one.
        UserSettings.instance = UserSettings()
        val start = Calendar.getInstance()
        start.add(Calendar.MINUTE, -10)
        start.set(Calendar.SECOND, 0)
        start.set(Calendar.MILLISECOND, 0)
        entryTime = start.time
        val nursing = NursingCouchMgr.insertNursing(Nursing(CurrentBaby.instance.id))
        nursing.startTime = entryTime
        ModelMgr.save(nursing)
    }

    private fun open(type: TrackingType = TrackingType.TrackingTypeNursing): ReminderActivity =
        Robolectric.buildActivity(ReminderActivity::class.java, Intent(app, ReminderActivity::class.java)
            .putExtra(Extra.KEY_ALARM_TYPE.name, type.ordinal)).setup().get()

    private fun pickInterval(activity: ReminderActivity, amount: Int, unit: Int) {
        activity.findViewById<View>(R.id.reminderTimeTextView).performClick()
        idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val (number, timeUnit) = pickers(dialog.window!!.decorView)
        number.value = amount
        timeUnit.value = unit
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    private fun pickTime(activity: ReminderActivity, viewId: Int, minutes: Int) {
        activity.findViewById<View>(viewId).performClick()
        val dialog = ShadowDialog.getLatestDialog() as TimePickerDialog
        dialog.updateTime(minutes / 60, minutes % 60)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    private fun minutesOfDay(c: Calendar) = c[Calendar.HOUR_OF_DAY] * 60 + c[Calendar.MINUTE]

    /** Turns the nursing reminder on at 2 hours with the do-not-disturb window [from, to) in minutes. */
    private fun setTwoHourReminder(from: Int, to: Int) {
        val activity = open()
        activity.findViewById<Switch>(R.id.reminderSwitch).performClick()
        pickInterval(activity, 2, 1)
        pickTime(activity, R.id.dndFromTextView, from)
        pickTime(activity, R.id.dndToTextView, to)
        activity.findViewById<View>(R.id.toolbarDoneTextView).performClick()
    }

    @Test
    fun nursingReminderIsSetTwoHoursAfterTheEntryAndFiringPostsTheNotification() {
        val due = Calendar.getInstance().apply { time = entryTime; add(Calendar.HOUR, 2) }
        val dueMinutes = minutesOfDay(due)
        setTwoHourReminder((dueMinutes + 60) % 1440, (dueMinutes + 120) % 1440)

        assertEquals(1, alarms.size)
        assertEquals(due.timeInMillis, alarms[0].triggerAtTime)
        assertEquals(TrackingType.TrackingTypeNursing.ordinal, shadowOf(alarms[0].operation).requestCode)
        // One AlarmSetting document, linked in UserSettings, and the dashboard shows the time.
        assertEquals(1, AlarmCouchMgr.getAlarmSettingList().size)
        assertEquals(AlarmCouchMgr.getAlarmSettingList()[0].id, UserSettings.instance.nursingAlarmSetting)
        assertEquals(SimpleDateFormat("MM/dd h:mm a", Locale.US).format(due.time),
            AlarmMgr.getAlarmNotice(TrackingType.TrackingTypeNursing))

        alarms[0].operation!!.send()
        idle()
        val posted = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications
        assertEquals(1, posted.size)
        assertEquals("Time to nurse Emma?", shadowOf(posted[0]).contentText)
    }

    @Test
    fun reminderInsideTheDoNotDisturbWindowMovesToTheWindowEnd() {
        val due = Calendar.getInstance().apply { time = entryTime; add(Calendar.HOUR, 2) }
        val dueMinutes = minutesOfDay(due)
        val to = minOf(dueMinutes + 60, 1439)
        setTwoHourReminder(maxOf(dueMinutes - 60, 0), to)

        val end = Calendar.getInstance().apply {
            time = due.time; set(Calendar.HOUR_OF_DAY, to / 60); set(Calendar.MINUTE, to % 60)
        }
        assertEquals(1, alarms.size)
        assertEquals(end.timeInMillis, alarms[0].triggerAtTime)
    }

    @Test
    fun switchingTheReminderOffCancelsItsAlarm() {
        val on = open()
        on.findViewById<Switch>(R.id.reminderSwitch).performClick()
        on.findViewById<View>(R.id.toolbarDoneTextView).performClick()
        assertEquals(1, alarms.size)

        val off = open()
        off.findViewById<Switch>(R.id.reminderSwitch).performClick()
        off.findViewById<View>(R.id.toolbarDoneTextView).performClick()

        assertTrue(alarms.isEmpty())
        assertEquals("", AlarmMgr.getAlarmNotice(TrackingType.TrackingTypeNursing))
    }

    @Test
    fun weeklyMeasureReminderIsSetAWeekAfterTheMeasurement() {
        val activity = open(TrackingType.TrackingTypeSize)
        activity.findViewById<Switch>(R.id.reminderSwitch).performClick()
        activity.findViewById<View>(R.id.toolbarDoneTextView).performClick()

        AlarmMgr.scheduleReminder(app, Calendar.getInstance().apply { time = entryTime },
            TrackingType.TrackingTypeSize, "Time to measure Emma?")

        val day = SimpleDateFormat("yyyyMMdd", Locale.US)
        val weekLater = Calendar.getInstance().apply { time = entryTime; add(Calendar.DATE, 7) }
        assertEquals(1, alarms.size)
        assertEquals(day.format(weekLater.time), day.format(Date(alarms[0].triggerAtTime)))
    }
}

/*
 * Checks that a diary note, once the diary reminder is on, schedules one alarm a day after the
 * note, and that firing the alarm posts the diary notification. The list's reminder screen and the
 * note's detail screen are built by hand from the intents the list starts. The note text comes
 * back as the note screen's result. The alarm is then read and fired through Robolectric's
 * shadows.
 */
package com.galbetra.babynursing.diary

import android.app.Activity
import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.widget.Switch
import com.galbetra.babynursing.ListScreenTest
import com.galbetra.babynursing.R
import com.galbetra.babynursing.alarm.ReminderActivity
import com.galbetra.babynursing.model.CurrentBaby
import com.galbetra.babynursing.model.UserSettings
import com.galbetra.babynursing.setup.SetupPresenter
import com.galbetra.babynursing.types.Extra
import com.galbetra.babynursing.types.TrackingType
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** A diary note saved on its detail screen schedules the diary reminder set from the diary list. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DiaryReminderTest : ListScreenTest() {

    @Before
    fun setUp() {
        startWithBaby()
        SetupPresenter.setupSettings(UserSettings.instance)
    }

    @Test
    fun aSavedNoteSchedulesTheDiaryReminderADayLater() {
        val list = openList(DiaryActivity::class.java)
        // the list's Reminder, turned on: by default a day after the last note
        tapText(list, app.getString(R.string.auto_reminder))
        // ReminderActivity is built from the intent the list just started; clicking its switch
        // turns the reminder on and Done stores it.
        val reminder = Robolectric.buildActivity(ReminderActivity::class.java, shadowOf(list).nextStartedActivity).setup().get()
        reminder.findViewById<Switch>(R.id.reminderSwitch).performClick()
        tap(reminder, R.id.toolbarDoneTextView)

        // a note written on the detail screen the Add button opens
        tap(list, R.id.toolbarAddImageView)
        val detail = Robolectric.buildActivity(DiaryDetailActivity::class.java, shadowOf(list).nextStartedActivity).setup().get()
        tap(detail, R.id.diaryTextView)
        // The detail screen starts the note editor for result; its answer carries the note text
        // under KEY_NOTE_BODY.
        val note = shadowOf(detail).nextStartedActivityForResult
        shadowOf(detail).receiveResult(note.intent, Activity.RESULT_OK, Intent().putExtra(Extra.KEY_NOTE_BODY.name, "First smile"))
        tap(detail, R.id.toolbarDoneTextView)

        val now = System.currentTimeMillis()
        // The saved note is looked up in a window from one hour before to one minute after now,
        // which holds a note stored moments ago.
        val saved = DiaryCouchMgr.latestDiary(CurrentBaby.instance.id, Date(now - 3_600_000), Date(now + 60_000))!!
        val alarm = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager).scheduledAlarms.single()
        // The pending intent's request code is the diary tracking type's ordinal, which tells this
        // alarm apart from other tracking types' alarms.
        assertEquals(TrackingType.TrackingTypeDiary.ordinal, shadowOf(alarm.operation).requestCode)
        // 86_400_000 ms is 24 hours, so a note saved at 09:00 must set the alarm for 09:00 the
        // next day.
        assertEquals(saved.startTime.time + 86_400_000L, alarm.triggerAtTime)

        // Sending the alarm's pending intent does what the alarm firing would. The posted text is
        // the diary alarm string, then the baby's name, Emma, and a question mark.
        alarm.operation!!.send()
        settle()
        val posted = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications
        assertEquals(app.getString(R.string.alarm_diary) + " Emma?", shadowOf(posted.single()).contentText)
    }
}

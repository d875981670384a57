/*
 * Lets the user turn a reminder on or off for the tracking type passed in the intent, pick its
 * repeat interval and set a do-not-disturb window. onCreate loads or creates the AlarmSetting for
 * that type and fills defaults only when the setting has no id yet. It then shows the setting. The
 * switch, the two time dialogs and the number picker all edit that one alarmSetting in memory.
 * Nothing is stored until Done, which saves the setting, links its id to the user settings and
 * hands the alarm to AlarmMgr.cancelAlarm before closing.
 */
package com.galbetra.babynursing.alarm

import android.animation.ValueAnimator
import android.app.TimePickerDialog
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.galbetra.babynursing.R
import com.galbetra.babynursing.managers.ModelMgr
import com.galbetra.babynursing.model.AlarmSetting
import com.galbetra.babynursing.pickers.ReminderNumberPicker
import com.galbetra.babynursing.types.Extra
import com.galbetra.babynursing.types.TrackingType
import timber.log.Timber
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class ReminderActivity : AppCompatActivity(), ReminderNumberPicker.PickerListener {
    private var trackingType = 0
    /**
     * Replaced in setupSwitchAnimator. The switch listener reads this field only when it fires, so
     * it uses the replacement even though the listener is attached first.
     */
    private var expandingRowAnimator = ValueAnimator()
    private var alarmSetting = AlarmSetting()
    private var hasSetNewReminder = false
    private var trackingName = ""

    private fun setupSwitchAnimator() {
        expandingRowAnimator = ValueAnimator.ofFloat(0f, 1f)
        // Grows the reminder row from 0 up to its minimum height
        expandingRowAnimator.addUpdateListener { animation ->
            val reminderLayout = findViewById<LinearLayout>(R.id.reminderLayout)
            reminderLayout.visibility = View.VISIBLE
            val layoutParams = reminderLayout.layoutParams
            // Because `as` binds tighter than `*`, the fraction is cast before scaling: with a
            // minimum height of 120 px, a value of 0.5 gives 60 px. Reversing runs back to a
            // height of 0 but leaves the row VISIBLE.
            layoutParams.height = (reminderLayout.minimumHeight * animation.animatedValue as Float).toInt()
            reminderLayout.requestLayout()
        }
    }

    private fun setupSwitchListener() {
        // This only fires on later changes. updateUI sets the switch before this listener exists,
        // so loading an enabled alarm does not replay the animation.
        findViewById<Switch>(R.id.reminderSwitch).setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                alarmSetting.alarmType = 1
                expandingRowAnimator.start()
            } else {
                alarmSetting.alarmType = 0
                expandingRowAnimator.reverse()
            }
        }
    }

    private fun setupToolbar() {
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        findViewById<TextView>(R.id.toolbarTitleTextView).text = "Reminders"
        findViewById<TextView>(R.id.toolbarDoneTextView).text = "Done"
        findViewById<TextView>(R.id.toolbarCancelTextView).visibility = View.INVISIBLE
        findViewById<ImageButton>(R.id.toolbarCancelButton).visibility = View.INVISIBLE
    }

    /**
     * Every close, including the one from onDoneClick, uses the slide-down exit that pairs with
     * the slide-up entry in onCreate.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(R.animator.animator_hold, R.animator.animator_slide_down)
    }

    fun getData() {
        trackingType = intent.getIntExtra(Extra.KEY_ALARM_TYPE.name, 0)
        trackingName = ReminderPresenter.getTrackingName(trackingType)

        //get or create the reminder
        alarmSetting = AlarmCouchMgr.getAlarmSetting(trackingType)
        Timber.d("alarmSetting for trackingType=$trackingName ($trackingType) ID=${alarmSetting.id}")
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Timber.d("*** Reminder Activity ***")
        getData()
        // The theme is applied before setContentView so the inflated layout picks it up.
        setTheme(ReminderPresenter.getTheme(trackingType))
        setContentView(R.layout.activity_reminder)
        setupToolbar()
        // setDefaults must run before updateUI so a new setting shows its default interval and
        // window.
        setDefaults()
        updateUI()
        setupSwitchListener()
        setupSwitchAnimator()
        overridePendingTransition(R.animator.animator_slide_up, R.animator.animator_hold)
    }

    fun onDndFromClick(view: View) {
        val now = Calendar.getInstance()
        now.time = ReminderPresenter.getDateFromSeconds(alarmSetting.blockoutStartTimeFromMidnight)
        val listener = TimePickerDialog.OnTimeSetListener { _, hour, minute ->
            now.set(Calendar.HOUR_OF_DAY, hour)
            now.set(Calendar.MINUTE, minute)
            findViewById<TextView>(R.id.dndFromTextView).text = SimpleDateFormat("hh:mm a", Locale.US).format(now.time)
            // For example, picking 20:30 shows "08:30 PM" and stores calcNumberOfSecondsWith(20,
            // 30). The dialog itself opens in 12-hour mode at the stored start time, because its
            // last argument is false.
            alarmSetting.blockoutStartTimeFromMidnight = ReminderPresenter.calcNumberOfSecondsWith(hour, minute)
        }
        val timePickerDialog = TimePickerDialog(
                this,
                listener,
                now[Calendar.HOUR_OF_DAY],
                now[Calendar.MINUTE],
                false)
        timePickerDialog.show()
    }

    /**
     * Mirrors onDndFromClick for the end of the window, writing dndToTextView and
     * blockoutEndTimeFromMidnight instead.
     */
    fun onDndToClick(view: View) {
        val now = Calendar.getInstance()
        now.time = ReminderPresenter.getDateFromSeconds(alarmSetting.blockoutEndTimeFromMidnight)
        val listener = TimePickerDialog.OnTimeSetListener { _, hour, minute ->
            now.set(Calendar.HOUR_OF_DAY, hour)
            now.set(Calendar.MINUTE, minute)
            findViewById<TextView>(R.id.dndToTextView).text = SimpleDateFormat("hh:mm a", Locale.US).format(now.time)
            alarmSetting.blockoutEndTimeFromMidnight = ReminderPresenter.calcNumberOfSecondsWith(hour, minute)
        }
        val timePickerDialog = TimePickerDialog(
                this,
                listener,
                now[Calendar.HOUR_OF_DAY],
                now[Calendar.MINUTE],
                false)
        timePickerDialog.show()
    }

    fun onDoneClick(view: View) {
        // A missing extra leaves trackingType at 0. In that case nothing is saved and the screen
        // stays open with a toast.
        if (trackingType > 0) {
            updateDatabase()
            // Cancelling also reschedules from the latest record, which sets nothing when off.
            run {
                // This local shadows the trackingName field and comes from
                // TrackingType.ordinalToName, not from ReminderPresenter.getTrackingName.
                val trackingName = TrackingType.ordinalToName(trackingType)
                val context = this
                AlarmMgr.cancelAlarm(context,
                        trackingName, ReminderPresenter.getTrackingAlarmBody(context, trackingType), trackingType)
            }
            finish()
        } else {
            Toast.makeText(this, "Please set the extra for the alarm", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Called back by ReminderNumberPicker. It changes only the label and the in-memory setting and
     * leaves storage to onDoneClick.
     */
    override fun onPickerResult(result: String, interval: Int, intervalType: Int) {
        findViewById<TextView>(R.id.reminderTimeTextView).text = result
        alarmSetting.autoInterval = interval.toFloat()
        alarmSetting.autoIntervalType = intervalType
        hasSetNewReminder = true
    }

    fun onReminderTimeClick(view: View) {
        // autoInterval is a Float truncated to Int here, so a stored 1.5 opens the picker at 1.
        val newFragment = ReminderNumberPicker.newInstance(alarmSetting.autoInterval.toInt(), alarmSetting.autoIntervalType, this)
        newFragment.show(fragmentManager, "time")
    }

    fun setDefaults() {
        // An empty id marks a setting that was never saved, so stored settings keep their own
        // values.
        if (alarmSetting.id == "") {
            alarmSetting.trackingType = trackingType
            if (trackingType == TrackingType.TrackingTypeDiary.ordinal) {
                alarmSetting.autoInterval = 1f
                alarmSetting.autoIntervalType = 2
            } else if (trackingType == TrackingType.TrackingTypeSize.ordinal) {
                alarmSetting.autoInterval = 1f
                alarmSetting.autoIntervalType = 3
            } else if (trackingType == TrackingType.TrackingTypeDiaper.ordinal) {
                alarmSetting.autoInterval = 3f
                alarmSetting.autoIntervalType = 1
                // 28800 is 8*60*60. This branch returns early so the 21600 fallback below does not
                // overwrite it.
                alarmSetting.blockoutEndTimeFromMidnight = 28800f
                Timber.d("Default Diaper being set alarmSetting.blockoutStartTimeFromMidnight=${alarmSetting.blockoutStartTimeFromMidnight}")
                return
            } else if (trackingType == TrackingType.TrackingTypeSleeping.ordinal || trackingType == TrackingType.TrackingTypeBath.ordinal ||
                    trackingType == TrackingType.TrackingTypeActivity.ordinal) {
                // Sleeping, bath and activity share the 28800 window end with diaper but use an
                // interval of 4.
                alarmSetting.autoInterval = 4f
                alarmSetting.autoIntervalType = 1
                alarmSetting.blockoutEndTimeFromMidnight = 28800f
                return
            } else {
                alarmSetting.autoInterval = 4f
                alarmSetting.autoIntervalType = 1
            }
            // Reached by diary, size and every type not matched above. The start of the window is
            // never set in this method.
            alarmSetting.blockoutEndTimeFromMidnight = 21600f //6*60*60
        }
    }

    fun updateDatabase() {
        // Set before saving so both a new record and an updated record carry this screen's type.
        alarmSetting.trackingType = trackingType
        //Save the alarm objects
        val alarmId = if (alarmSetting.id == "") AlarmCouchMgr.save(alarmSetting) else alarmSetting.id
        if (alarmId == alarmSetting.id) ModelMgr.save(alarmSetting) else alarmSetting.id = alarmId
        //Link alarm to user settings object
        ReminderPresenter.updateUserSettings(trackingType, alarmId)
    }

    fun updateUI() {
        // The switch is only ever turned on here, so an off setting relies on the layout's initial
        // state. The row is shown at once, without the animator.
        if (alarmSetting.alarmType == 1) {
            findViewById<Switch>(R.id.reminderSwitch).isChecked = true
            findViewById<LinearLayout>(R.id.reminderLayout).visibility = View.VISIBLE
        }
        findViewById<TextView>(R.id.reminderTimeTextView).text= ReminderPresenter.getTimeString(alarmSetting.autoInterval, alarmSetting.autoIntervalType)
        // One 12-hour, US-locale formatter is shared by both window labels, so 21600 seconds would
        // read as "06:00 AM".
        val formatter = SimpleDateFormat("hh:mm a", Locale.US)

        findViewById<TextView>(R.id.dndFromTextView).text= ReminderPresenter.getDateStringFromSeconds(formatter, alarmSetting.blockoutStartTimeFromMidnight)
        Timber.d("alarmSetting.blockoutEndTimeFromMidnight=${alarmSetting.blockoutEndTimeFromMidnight}")
        findViewById<TextView>(R.id.dndToTextView).text= ReminderPresenter.getDateStringFromSeconds(formatter, alarmSetting.blockoutEndTimeFromMidnight)
    }
}

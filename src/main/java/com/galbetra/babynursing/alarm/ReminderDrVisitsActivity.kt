/*
 * Edits the on/off state and repeat interval of the reminder for the tracking type passed in the
 * intent, without any do-not-disturb window. It loads or creates the AlarmSetting the same way
 * ReminderActivity does and defaults the interval only for unsaved settings. The `change` flag
 * records whether the switch or the picker was used. On Done the setting is saved and linked to
 * the user settings, but AlarmMgr is called only when `change` is set: scheduleNextDrVisit when
 * the reminder is on, cancelAlarm for TrackingTypeDrVisit when it is off.
 */
package com.galbetra.babynursing.alarm

import android.animation.ValueAnimator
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
import com.galbetra.babynursing.model.CurrentBaby
import com.galbetra.babynursing.pickers.ReminderNumberPicker
import com.galbetra.babynursing.types.Extra
import com.galbetra.babynursing.types.TrackingType
import timber.log.Timber

class ReminderDrVisitsActivity : AppCompatActivity(), ReminderNumberPicker.PickerListener {
    private var trackingType = 0
    private var alarmSetting = AlarmSetting()
    private var expandingRowAnimator = ValueAnimator()
    private var trackingName = ""
    /**
     * This is true only after user action. updateUI sets the switch before the listener is
     * attached, so loading an enabled alarm does not mark a change.
     */
    private var change = false

    private fun setupSwitchAnimator() {
        expandingRowAnimator = ValueAnimator.ofFloat(0f, 1f)
        // Grows the reminder row from 0 up to its minimum height
        expandingRowAnimator.addUpdateListener { animation ->
            val reminderLayout = findViewById<LinearLayout>(R.id.reminderLayout)
            reminderLayout.visibility = View.VISIBLE
            val layoutParams = reminderLayout.layoutParams
            // The animated fraction times the minimum height, so 0.25 of 200 px gives 50 px.
            // Reversing shrinks the row back to 0 but keeps it VISIBLE.
            layoutParams.height = (reminderLayout.minimumHeight * animation.animatedValue as Float).toInt()
            reminderLayout.requestLayout()
        }
    }

    private fun setupSwitchListener() {
        findViewById<Switch>(R.id.reminderSwitch).setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                alarmSetting.alarmType = 1
                change = true
                expandingRowAnimator.start()
            } else{
                alarmSetting.alarmType = 0
                change = true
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
        setTheme(ReminderPresenter.getTheme(trackingType))
        setContentView(R.layout.activity_reminder_dr_visits)
        setupToolbar()
        // Defaults run before updateUI so a new setting shows an interval of 4 with interval type
        // 1.
        setDefaults()
        updateUI()
        setupSwitchListener()
        setupSwitchAnimator()
        overridePendingTransition(R.animator.animator_slide_up, R.animator.animator_hold)
    }

    fun onDoneClick(view: View) {
        if (trackingType > 0) {
            updateDatabase()
            // If nothing changed, the setting is still saved, but any scheduled alarm is left as
            // it is.
            if (change) {
                if (alarmSetting.alarmType == 1) {
                    AlarmMgr.scheduleNextDrVisit(this)
                } else {
                    // The cancel always targets TrackingTypeDrVisit, whatever trackingType the
                    // intent carried. Its body is built from R.string.alarm_drvisit and the
                    // current baby's name.
                    val type = TrackingType.TrackingTypeDrVisit
                    AlarmMgr.cancelAlarm(this, type.name,getString(R.string.alarm_drvisit) + " " + CurrentBaby.instance.name + "?", type.ordinal)
                }
            }
            finish()
        } else {
            Toast.makeText(this, "Please set the extra for the alarm", Toast.LENGTH_LONG).show()
        }
    }

    override fun onPickerResult(result: String, interval: Int, intervalType: Int) {
        findViewById<TextView>(R.id.reminderTimeTextView).text = result
        alarmSetting.autoInterval = interval.toFloat()
        alarmSetting.autoIntervalType = intervalType
        // Marks the edit so onDoneClick reschedules the alarm or cancels it.
        change = true
    }

    fun onReminderTimeClick(view: View) {
        // The picker opens at the stored interval.
        val newFragment = ReminderNumberPicker.newInstance(alarmSetting.autoInterval.toInt(), alarmSetting.autoIntervalType, this)
        newFragment.show(fragmentManager, "time")
    }

    fun setDefaults() {
        if (alarmSetting.id == "") {
            alarmSetting.trackingType = trackingType
            // Only the interval is defaulted here, since this screen has no blockout window.
            alarmSetting.autoInterval = 4f
            alarmSetting.autoIntervalType = 1
        }
    }

    fun updateDatabase() {
        alarmSetting.trackingType = trackingType
        //Save the alarm objects
        val alarmId = if (alarmSetting.id == "") AlarmCouchMgr.save(alarmSetting) else alarmSetting.id
        // This uses the same split as ReminderActivity: a new setting takes its id from
        // AlarmCouchMgr.save, while an existing one is written with ModelMgr.save.
        if (alarmId == alarmSetting.id) ModelMgr.save(alarmSetting) else alarmSetting.id = alarmId
        //Link alarm to user settings object
        ReminderPresenter.updateUserSettings(trackingType, alarmId)
    }

    fun updateUI() {
        if (alarmSetting.alarmType == 1) {
            findViewById<Switch>(R.id.reminderSwitch).isChecked = true
            // For TrackingTypeVaccination the row stays hidden even when the reminder is on. It
            // appears only once the switch is toggled and the animator shows it.
            if (trackingType != TrackingType.TrackingTypeVaccination.ordinal) {
                findViewById<LinearLayout>(R.id.reminderLayout).visibility = View.VISIBLE
            }
        }
        findViewById<TextView>(R.id.reminderTimeTextView).text =ReminderPresenter.getTimeString(alarmSetting.autoInterval, alarmSetting.autoIntervalType)
    }
}

/*
 * Shows one on/off switch for a tracking type's reminder, loads and saves that type's
 * AlarmSetting, and on Done schedules or cancels the vaccination alarm. onCreate reads the
 * tracking type and loads the setting before anything else, because both the theme and the switch
 * state depend on them. The switch listener only flips alarmType and the change flag. Nothing is
 * saved or scheduled until onDoneClick, which writes the setting, records its id in UserSettings
 * through ReminderPresenter, and calls AlarmMgr only if the switch was toggled.
 */
package com.galbetra.babynursing.alarm

import android.os.Bundle
import android.view.View
import android.widget.CompoundButton
import android.widget.ImageButton
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.galbetra.babynursing.R
import com.galbetra.babynursing.managers.ModelMgr
import com.galbetra.babynursing.model.AlarmSetting
import com.galbetra.babynursing.types.Extra
import com.galbetra.babynursing.types.TrackingType
import timber.log.Timber

class ReminderVaccineActivity : AppCompatActivity() {

    /**
     * getData replaces this default with the stored setting for the type, so it only lasts until
     * onCreate runs.
     */
    private var alarmSetting: AlarmSetting = AlarmSetting()
    private var trackingName = ""
    private var trackingType = 0
    /**
     * The switch listener sets this so that onDoneClick schedules or cancels only when the user
     * actually toggled the switch.
     */
    private var change = false

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        Timber.d("*** Reminder Activity ***")

        // getData must run first so trackingType is known for setTheme, and setTheme must come
        // before setContentView for the theme to reach the inflated views.
        getData()
        setTheme(ReminderPresenter.getTheme(trackingType))
        setContentView(R.layout.activity_reminder_vaccine)
        setupToolbar()
        // updateUI runs before the listener is attached, so setting the switch from the stored
        // value does not fire the listener and set change.
        updateUI()
        setupSwitchListener()

        overridePendingTransition(R.animator.animator_slide_up, R.animator.animator_hold)

    }

    private fun setupSwitchListener() {
        findViewById<Switch>(R.id.reminderSwitch).setOnCheckedChangeListener{ buttonView: CompoundButton?, isChecked: Boolean ->
            alarmSetting.alarmType = if (isChecked) 1 else 0
            change = true
        }
    }

    private fun setupToolbar() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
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
        // get the trackingType passed from the previous view
        trackingType = intent.getIntExtra(Extra.KEY_ALARM_TYPE.name, 0)
        trackingName = ReminderPresenter.getTrackingName(trackingType)

        // get the alarmSetting, if any, for that trackingType
        alarmSetting = AlarmCouchMgr.getAlarmSetting(trackingType)
        Timber.d("alarmSetting for trackingType=$trackingName ($trackingType) ID=${alarmSetting.id}")
    }

    fun onDoneClick(view: View) {
        // When the extra is missing, getData's default of 0 fails this check and nothing is saved;
        // a type whose ordinal is 0 is rejected the same way.
        if (trackingType > 0) {
            updateDatabase()
            if (change) {
                // alarmType 1 means enabled, matching the value the switch listener writes.
                if (alarmSetting.alarmType == 1)
                    AlarmMgr.scheduleNextVaccination(this)
                else {
                    val tt = TrackingType.TrackingTypeVaccination
                    AlarmMgr.cancelAlarm(
                        this,
                        tt.name,
                        getString(R.string.alarm_vaccination),
                        tt.ordinal
                    )
                }
            }
            finish()
        } else
            Toast.makeText(this, "Please set the extra for the alarm", Toast.LENGTH_LONG).show()

    }

    /**
     * A setting with no id yet is saved through AlarmCouchMgr, and the new id it returns is copied
     * onto the object. An existing setting keeps its id and is saved through ModelMgr. In both
     * cases the id is then written into UserSettings.
     */
    fun updateDatabase() {
        alarmSetting.trackingType = trackingType
        // save if new
        val id = if (alarmSetting.id == "") { AlarmCouchMgr.save(alarmSetting) } else { alarmSetting.id }

        if (id == alarmSetting.id) ModelMgr.save(alarmSetting) else alarmSetting.id = id

        ReminderPresenter.updateUserSettings(trackingType, id)

    }

    /**
     * This only ever turns the switch on; when alarmType is 0 the switch keeps its layout default.
     */
    fun updateUI() {
        if (alarmSetting.alarmType == 1)
            findViewById<Switch>(R.id.reminderSwitch).isChecked = true
    }


}

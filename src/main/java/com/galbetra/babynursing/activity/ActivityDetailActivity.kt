/*
 * Shows and edits one Activity tracking entry: its start and end, duration, type and description,
 * and lets the user save or delete it. The screen builds an ActivityDetailPresenter from the model
 * id in the launching intent and acts as that presenter's listener. The presenter holds the
 * editable values and sends formatted text back through the update callbacks. For a live entry, a
 * timer view replaces the date-and-time layout, the screen observes TimerMgr for ticks, and pause,
 * resume and stop taps go to TimerMgr. initialize calls setupPresenter first because the title and
 * date-view setup both read mPresenter.
 */
package com.galbetra.babynursing.activity

import android.app.AlertDialog
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import com.galbetra.babynursing.R
import com.galbetra.babynursing.alarm.AlarmMgr
import com.galbetra.babynursing.managers.ModelMgr
import com.galbetra.babynursing.managers.TimerMgr
import com.galbetra.babynursing.model.Activity
import com.galbetra.babynursing.model.GeneralTracking
import com.galbetra.babynursing.pickers.DurationNumberPickerDialogFragment
import com.galbetra.babynursing.shared.AdditionalInfoActivity
import com.galbetra.babynursing.shared.AdditionalInfoPresenter
import com.galbetra.babynursing.shared.CustomTypeActivity
import com.galbetra.babynursing.shared.DateAndTimeListener
import com.galbetra.babynursing.shared.NoteActivity
import com.galbetra.babynursing.shared.SharedPresenter
import com.galbetra.babynursing.shared.ToolbarInterface
import com.galbetra.babynursing.types.Extra
import com.galbetra.babynursing.types.TimerType
import com.galbetra.babynursing.types.TrackingType
import com.galbetra.babynursing.utils.AutoResizeTextView
import java.util.Observable

class ActivityDetailActivity : AdditionalInfoActivity(), ToolbarInterface, DateAndTimeListener, TimerMgr.ClickEvents,
    ActivityDetailPresenter.ActivityDetailListener {

    /**
     * Kept so that onTimerStopTapped can put the date-and-time layout back into the frame after
     * the timer view is removed.
     */
    private lateinit var mDateAndTimeLayout: View
    private lateinit var mPresenter: ActivityDetailPresenter
    /**
     * Stays null until getMTimerView first inflates it, and that one instance is reused
     * afterwards.
     */
    private var mTimerView: View? = null

    private fun cancelAlarm() {
        // The alarm is identified by this screen's tracking type name and ordinal together with
        // the activity alarm string.
        AlarmMgr.cancelAlarm(this, trackingType.name, getString(R.string.alarm_activity), trackingType.ordinal)
    }

    override val additionalInfoPresenter: AdditionalInfoPresenter get() {
        return mPresenter.additionalInfoPresenter
    }

    override val trackingType: TrackingType get() {
        return TrackingType.TrackingTypeActivity
    }

    override fun initialize() {
        setContentView(R.layout.activity_detail_activity)
        setupPresenter()
        setToolbarTitle(mPresenter.title)
        setupDateView()
    }

    override fun willAnimateUp(): Boolean {
        // Only a new entry animates upward; an entry opened for editing does not.
        return !mPresenter.isEditing
    }

    // Inflates the live timer view on first use
    private fun getMTimerView(): View? {
        if (mTimerView == null) {
            val layout = findViewById<FrameLayout>(R.id.dateAndTimeFrameLayout)
            // The frame is passed as parent only for layout params, with attachToRoot false,
            // because replaceTimerView adds the view itself.
            mTimerView = layoutInflater.inflate(R.layout.content_timer_detail, layout, false)
        }
        return mTimerView
    }

    private fun replaceTimerView(view: View) {
        // Clearing the frame first means it holds a single view, so the timer view and the date
        // layout replace each other instead of stacking.
        findViewById<FrameLayout>(R.id.dateAndTimeFrameLayout).removeAllViews()
        findViewById<FrameLayout>(R.id.dateAndTimeFrameLayout).addView(view)
        // Starting at alpha 0 and adding 1 fades the view to full opacity over 500 ms, after a 100
        // ms delay.
        view.alpha = 0f
        view.animate().alphaBy(1.0f).setDuration(500L).setStartDelay(100L).start()
    }

    private fun setupDateView() {
        mDateAndTimeLayout = findViewById<RelativeLayout>(R.id.dateAndTimeLayout)
        // Only a live entry registers as a TimerMgr observer and swaps in the timer view;
        // otherwise the inflated date layout stays as it is.
        if (mPresenter.isActivityLive) {
            TimerMgr.addObserver(this)
            val lTimerView = getMTimerView()!!
            replaceTimerView(lTimerView)
            // The returned flag is true when the timer is paused, and that selects the pause
            // animation rather than the resume animation.
            val liveActivity = TimerMgr.isLiveActivityPaused(SharedPresenter.getTempBaby())
            if (liveActivity) {
                SharedPresenter.beginPauseAnimation(this, findViewById(R.id.timerPauseButton), findViewById(R.id.timerPausedTextView), findViewById(R.id.timerDurationTextView))
            } else {
                SharedPresenter.beginResumeAnimation(this, findViewById(R.id.timerPauseButton), findViewById(R.id.timerPausedTextView), findViewById(R.id.timerDurationTextView))
            }
            // Fills in the current duration right away, so the label is not left empty until the
            // first timer tick arrives.
            findViewById<AutoResizeTextView>(R.id.timerDurationTextView).text = TimerMgr.activityDurationString(SharedPresenter.getBabyId())
        }
    }

    private fun setupPresenter() {
        val activityStr = intent.getStringExtra(Extra.KEY_TRACKING_TYPE.name)
        // The model id comes from the KEY_TRACKING_TYPE extra and is looked up as an Activity
        // model.
        val activity = ModelMgr.modelForId(activityStr, Activity::class.java)
        mPresenter = ActivityDetailPresenter(activity, this, this)
        // When editing, the cancel label reads "back". For a new entry the cancel button is made
        // INVISIBLE, which keeps its space in the toolbar.
        if (mPresenter.isEditing) {
            findViewById<TextView>(R.id.toolbarCancelTextView).text = getString(R.string.back)
        } else {
            findViewById<ImageButton>(R.id.toolbarCancelButton).visibility = View.INVISIBLE
        }
    }

    private fun showDatePickerDialog(isStart: Boolean) {
        if (isStart) {
            // The presenter is primed with the current start or end value before the picker is
            // built, so the picker opens at that value.
            mPresenter.dateAndTimePresenter.setupForStart(mPresenter.startTime)
        } else {
            mPresenter.dateAndTimePresenter.setupForEnd(mPresenter.endTime)
        }

        mPresenter.dateAndTimePresenter.getDatePicker(this).show()
    }

    private fun showTimePickerDialog(isStart: Boolean) {
        if (isStart) {
            mPresenter.dateAndTimePresenter.setupForStart(mPresenter.startTime)
        } else {
            mPresenter.dateAndTimePresenter.setupForEnd(mPresenter.endTime)
        }

        mPresenter.dateAndTimePresenter.getTimePicker(this).show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled results are ignored. The request codes are Extra ordinals and must match the
        // ones used in startActivityForResult.
        if (resultCode == RESULT_OK) {
            if (requestCode == Extra.REQ_CODE_DESCRIPTION.ordinal) {
                onDescriptionReturned(data)
            } else if (requestCode == Extra.REQ_CODE_CUSTOM_TYPE.ordinal) {
                // The returned type can be null. The label then shows no text, while the presenter
                // receives an empty string through orEmpty.
                val activityType = data?.getStringExtra(Extra.KEY_CUSTOM_TYPE.name)
                findViewById<TextView>(R.id.dateLabel).text = activityType
                mPresenter.updateActivityType(activityType.orEmpty())
            }
        }
    }

    private fun onDescriptionReturned(data: Intent?) {
        // The value is read through extras.get and toString, so any stored type becomes text. A
        // missing value becomes an empty string.
        val description = data?.extras?.get(Extra.KEY_NOTE_BODY.name)?.toString().orEmpty()
        mPresenter.description = description
        findViewById<TextView>(R.id.descriptionTextView).text = description
    }

    fun onActivityTypeTapped(v: View) {
        val intent = Intent(this, CustomTypeActivity::class.java)
        intent.putExtra(Extra.KEY_CUSTOM_TYPE.name, TrackingType.TrackingTypeActivity.name)
        startActivityForResult(intent, Extra.REQ_CODE_CUSTOM_TYPE.ordinal)
    }

    override fun onCancelClick(v: View?) {
        setResult(RESULT_CANCELED)
        finish()
    }

    override fun onDateTapped(v: View) {
        when (v.id) {
            R.id.startDateTextView -> showDatePickerDialog(true)
            R.id.endDateTextView -> showDatePickerDialog(false)
        }
    }

    override fun onDeleteTapped(v: View) {
        AlertDialog.Builder(this)
            .setMessage(getString(R.string.delete_dialog))
            .setPositiveButton("Delete") { _, _ ->
                mPresenter.deleteModel()
                // The alarm is cancelled after the model is deleted, so no reminder stays behind
                // for the removed entry; RESULT_OK then tells the caller something changed.
                cancelAlarm()
                setResult(RESULT_OK)
                finish()
            }.setNegativeButton("Cancel") { dialog, _ ->
                dialog?.dismiss()
            }.show()
    }

    fun onDescriptionTapped(v: View) {
        startActivityForResult(Intent(this, NoteActivity::class.java).putExtra(Extra.KEY_NOTE_BODY.name, mPresenter.description)
            .putExtra(Extra.KEY_NOTE_TITLE.name, "Activity Description")
            .putExtra(Extra.KEY_TRACKING_TYPE.name, TrackingType.TrackingTypeActivity.name), Extra.REQ_CODE_DESCRIPTION.ordinal)
    }

    override fun onDestroy() {
        TimerMgr.deleteObserver(this)
        super.onDestroy()
    }

    fun onDoneClick(v: View) {
        // When saveAll returns false the screen stays open, and no result or alarm is set.
        if (mPresenter.saveAll()) {
            // The activity type is added to this screen's own launching intent, and that same
            // intent is returned as the result.
            intent.putExtra(Extra.KEY_ACTIVITY_TYPE.name, mPresenter.activityType)
            setResult(RESULT_OK, intent)
            mPresenter.setAlarm(this)
            finish()
        }
    }

    override fun onDurationTapped(v: View) {
        val hourIndex = mPresenter.hourIndex
        val minuteIndex = mPresenter.minuteIndex
        // The picker opens at the presenter's current hour and minute indices, lets the user pick
        // at most 20 hours, and reports the choice back to the presenter.
        val dialog = DurationNumberPickerDialogFragment.newInstance(hourIndex, minuteIndex, mPresenter).setMaxHours(20)
        showDialogFragment(dialog, "duration_picker")
    }

    override fun onTimeTapped(v: View) {
        when (v.id) {
            R.id.startTimeTextView -> showTimePickerDialog(true)
            R.id.endTimeTextView -> showTimePickerDialog(false)
        }
    }

    override fun onTimerDetailTapped(v: View) {
    }

    // Toggles the live activity timer between paused and running
    override fun onTimerPauseTapped(v: View) {
        val baby = SharedPresenter.getTempBaby()
        if (TimerMgr.isLiveActivityPaused(baby)) {
            TimerMgr.resumeActivityTimer(baby, this)
            SharedPresenter.beginResumeAnimation(this, findViewById(R.id.timerPauseButton), findViewById(R.id.timerPausedTextView), findViewById(R.id.timerDurationTextView))
        } else {
            TimerMgr.pauseActivityTimer(baby, this)
            SharedPresenter.beginPauseAnimation(this, findViewById(R.id.timerPauseButton), findViewById(R.id.timerPausedTextView), findViewById(R.id.timerDurationTextView))
        }
    }

    override fun onTimerStopTapped(v: View) {
        val baby = SharedPresenter.getTempBaby()
        // Stopping the timer also restores the date layout and refreshes the date views from
        // TimerMgr.liveActivity for the same baby.
        TimerMgr.stopActivityTimerForBaby(baby, this)
        replaceTimerView(mDateAndTimeLayout)
        mPresenter.updateDateViews(TimerMgr.liveActivity(baby.id))
    }

    override fun setDeleteButtonVisibility(visibility: Int) {
        findViewById<Button>(R.id.detailDeleteButton).visibility = visibility
    }

    override fun setToolbarTitle(title: String) {
        findViewById<TextView>(R.id.toolbarTitleTextView).text = title
    }

    override fun showDialog(title: String, message: String) {
        SharedPresenter.buildDialogWith(this, title, message).show()
    }

    override fun showOverlappedTimesDialog(generalTracking: GeneralTracking) {
        SharedPresenter.buildOverlappedTimesAlertDialog(this, generalTracking).show()
    }

    override fun update(o: Observable?, arg: Any?) {
        super.update(o, arg)
        // Ticks that arrive while the screen is not at least RESUMED are dropped, so the label is
        // not updated in the background.
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            if (arg is java.util.HashMap<*, *>) {
                // Other timer types and other babies may notify through the same observable; only
                // Activity ticks for the current baby are used here.
                if (arg[Extra.KEY_TIMER_TYPE.name] == TimerType.Activity.name && arg[Extra.KEY_BABY_ID.name] == SharedPresenter.getBabyId()) {
                    // If the duration is not a String, the cast gives null and the label is
                    // cleared.
                    val timerDurationText = arg[Extra.KEY_TIMER_DURATION.name] as? String
                    // The label change is posted to the UI thread, so it works whichever thread
                    // sent the notification. The isFinishing check then skips screens that are
                    // closing.
                    runOnUiThread {
                        if (!isFinishing) {
                            (findViewById<FrameLayout>(R.id.dateAndTimeFrameLayout)?.findViewById<AutoResizeTextView>(
                                R.id.timerDurationTextView)
                            )?.text = timerDurationText
                        }
                    }
                }
            }
        }
    }

    override fun updateActivityDescription(text: String) {
        findViewById<TextView>(R.id.descriptionTextView).text = text
    }

    override fun updateActivityTypeText(text: String) {
        findViewById<TextView>(R.id.dateLabel).text = text
    }

    override fun updateDurationTextView(duration: String) {
        findViewById<TextView>(R.id.durationTextView).text = duration
    }

    override fun updateEndDateTextView(endDate: String) {
        findViewById<TextView>(R.id.endDateTextView).text = endDate
    }

    override fun updateEndTimeTextView(endTime: String) {
        findViewById<TextView>(R.id.endTimeTextView).text = endTime
    }

    override fun updateStartDateTextView(startDate: String) {
        findViewById<TextView>(R.id.startDateTextView).text = startDate
    }

    override fun updateStartTimeTextView(startTime: String) {
        findViewById<TextView>(R.id.startTimeTextView).text = startTime
    }
}

/*
 * Shows and edits one sleeping record, either as a date, time, duration and description form or,
 * while the sleep is still running, as a live timer panel. setupPresenter builds a
 * SleepingDetailPresenter from the model found through the intent extra. The presenter then pushes
 * formatted text back through the update callbacks. While the record is live, the activity
 * observes TimerMgr and writes each reported duration into the timer panel; stopping the timer
 * swaps the date-and-time layout back in. Done saves through the presenter and sets an alarm,
 * while Delete removes the model and cancels the alarm.
 */
package com.galbetra.babynursing.sleeping

import android.app.Activity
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
import com.galbetra.babynursing.model.GeneralTracking
import com.galbetra.babynursing.model.Sleeping
import com.galbetra.babynursing.pickers.DurationNumberPickerDialogFragment
import com.galbetra.babynursing.shared.AdditionalInfoActivity
import com.galbetra.babynursing.shared.AdditionalInfoPresenter
import com.galbetra.babynursing.shared.DateAndTimeListener
import com.galbetra.babynursing.shared.NoteActivity
import com.galbetra.babynursing.shared.SharedPresenter
import com.galbetra.babynursing.shared.ToolbarInterface
import com.galbetra.babynursing.types.Extra
import com.galbetra.babynursing.types.TimerType
import com.galbetra.babynursing.types.TrackingType
import com.galbetra.babynursing.utils.AutoResizeTextView

import java.util.Observable

class SleepingDetailActivity : AdditionalInfoActivity(), ToolbarInterface, DateAndTimeListener, SleepingDetailPresenter.SleepingActivityListener, TimerMgr.ClickEvents {

    /**
     * Captured in setupDateView before any view swap, so onTimerStopTapped can put it back into
     * the frame; reading it before initialize runs throws.
     */
    lateinit var mDateAndTimeLayout: View
    // Timer layout is inflated lazily on first access
    var mTimerView: View? = null
        get() {
            if (field == null) {
                // attachToRoot is false, so the frame only supplies layout params and
                // replaceTimerView does the actual adding.
                field = layoutInflater.inflate(R.layout.content_timer_detail,
                        findViewById<FrameLayout>(R.id.dateAndTimeFrameLayout), false)
            }
            return field
        }
    lateinit var presenter: SleepingDetailPresenter

    override val additionalInfoPresenter: AdditionalInfoPresenter
        get() = presenter.additionalInfoPresenter
    override val trackingType: TrackingType
        get() = TrackingType.TrackingTypeSleeping

    /**
     * setupPresenter must run first, because both the title and setupDateView read from the
     * presenter.
     */
    override fun initialize() {
        setContentView(R.layout.activity_sleeping_detail)
        setupPresenter()
        setToolbarTitle(presenter.title)
        setupDateView()
    }

    override fun onCancelClick(v: View?) {
        setResult(RESULT_CANCELED)
        finish()
    }

    override fun onDateTapped(v: View) {
        // Taps from any view other than the two date labels return without opening a picker.
        val isStartDate = when (v.id) {
            R.id.startDateTextView -> true
            R.id.endDateTextView -> false
            else -> return
        }
        showDatePickerDialog(isStartDate)
    }

    override fun onDeleteTapped(v: View) {
        AlertDialog
                .Builder(this)
                .setMessage(getString(R.string.delete_dialog))
                .setPositiveButton("Delete") { _, _ -> presenter.deleteModel()
                    cancelAlarm()
                    setResult(Activity.RESULT_OK)
                    finish()
                }
                .setNegativeButton("Cancel") { dialog, _ ->
                    dialog?.dismiss()
                }
                .show()
    }

    fun onDescriptionTapped(v: View) {
        //Start Note activity
        startActivityForResult(Intent(this, NoteActivity::class.java)
                .putExtra(Extra.KEY_NOTE_BODY.name, presenter.getSleepingDescription())
                .putExtra(Extra.KEY_NOTE_TITLE.name, "Sleeping Description")
                .putExtra(Extra.KEY_TRACKING_TYPE.name, TrackingType.TrackingTypeSleeping.name),
                Extra.REQ_CODE_DESCRIPTION.ordinal)
    }

    override fun onDurationTapped(v: View) {
        // The picker opens on the presenter's current hour and minute indexes, caps the hours at
        // 20 and reports the chosen value to the presenter.
        val frag = DurationNumberPickerDialogFragment.newInstance(presenter.getHourIndex(), presenter.getMinuteIndex(), presenter).setMaxHours(20)
        showDialogFragment(frag, "duration_picker")
    }

    override fun onTimeTapped(v: View) {
        val isStartDate = when (v.id) {
            R.id.startTimeTextView -> true
            R.id.endTimeTextView -> false
            else -> return
        }
        showTimePickerDialog(isStartDate)
    }

    override fun onTimerDetailTapped(v: View) {
    }

    /**
     * Toggles the live timer: a paused timer is resumed and a running one is paused, each with its
     * matching button and label animation.
     */
    override fun onTimerPauseTapped(v: View) {
        val baby = SharedPresenter.getTempBaby()
        if (TimerMgr.isLiveSleepingPaused(baby)) {
            TimerMgr.resumeSleepingTimer(baby, this)
            SharedPresenter.beginResumeAnimation(this,
                    findViewById<ImageButton>(R.id.timerPauseButton),
                    findViewById<TextView>(R.id.timerPausedTextView),
                    findViewById<AutoResizeTextView>(R.id.timerDurationTextView))
        } else {
            TimerMgr.pauseSleepingTimer(baby, this)
            SharedPresenter.beginPauseAnimation(this,
                    findViewById<ImageButton>(R.id.timerPauseButton),
                    findViewById<TextView>(R.id.timerPausedTextView),
                    findViewById<AutoResizeTextView>(R.id.timerDurationTextView))
        }
    }

    override fun onTimerStopTapped(v: View) {
        val baby = SharedPresenter.getTempBaby()
        // After stopping, the form layout replaces the timer panel and the date views are refilled
        // from whatever TimerMgr now reports as live sleeping for this baby.
        TimerMgr.stopSleepingTimerForBaby(baby, this)
        replaceTimerView(mDateAndTimeLayout)
        presenter.updateDateViews(TimerMgr.liveSleeping(baby.id))
    }

    /**
     * Only new records animate up; this is false while editing an existing record.
     */
    override fun willAnimateUp(): Boolean = !presenter.isEditing

    override fun setDeleteButtonVisibility(visibility: Int) {
        findViewById<Button>(R.id.detailDeleteButton).visibility = visibility
    }

    override fun setToolbarTitle(title: String) {
        findViewById<TextView>(R.id.toolbarTitleTextView).text = title
    }

    override fun showDialogWith(title: String, message: String) {
        SharedPresenter.buildDialogWith(this, title, message).show()
    }

    override fun showOverlappedTimesDialog(generalTracking: GeneralTracking) {
        SharedPresenter.buildOverlappedTimesAlertDialog(this, generalTracking).show()
    }

    /**
     * Called by TimerMgr while this activity is registered as an observer; updates that arrive
     * when the screen is not resumed are dropped.
     */
    override fun update(o: Observable?, arg: Any?) {
        super.update(o, arg)
        if (!lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) return

        (arg as? HashMap<*, *>)?.apply {
            val type = get(Extra.KEY_TIMER_TYPE.name)
            val babyId = get(Extra.KEY_BABY_ID.name)

            // Only ticks for the Sleeping timer of the current baby are applied, so ticks from
            // other timers or babies leave the display alone.
            if (type == TimerType.Sleeping.name && babyId == SharedPresenter.getBabyId()) {
                val duration: String? = get(Extra.KEY_TIMER_DURATION.name) as? String
                // The text change is posted to the UI thread and skipped if the activity is
                // already finishing.
                runOnUiThread {
                    if (!isFinishing) findViewById<FrameLayout>(R.id.dateAndTimeFrameLayout)?.apply {
                        findViewById<AutoResizeTextView>(R.id.timerDurationTextView)?.text = duration
                    }
                }
            }
        }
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

    override fun updateSleepingDescription(description: String) {
        findViewById<TextView>(R.id.descriptionTextView).text = description
    }

    override fun updateStartDateTextView(startDate: String) {
        findViewById<TextView>(R.id.startDateTextView).text = startDate
    }

    override fun updateStartTimeTextView(startTime: String) {
        findViewById<TextView>(R.id.startTimeTextView).text = startTime
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled results or other request codes leave the description unchanged.
        if (resultCode == Activity.RESULT_OK && requestCode == Extra.REQ_CODE_DESCRIPTION.ordinal) {
            onSleepingDescriptionReturned(data)
        }
    }

    override fun onDestroy() {
        // Unregisters from TimerMgr before teardown so later ticks no longer reach this activity.
        TimerMgr.deleteObserver(this)
        super.onDestroy()
    }

    fun onDoneClick(v: View) {
        // If saveAll returns false, the screen stays open and no alarm is set.
        if (presenter.saveAll()) {
            setResult(Activity.RESULT_OK)
            presenter.setAlarm(this)
            finish()
        }
    }

    private fun cancelAlarm() {
        // The alarm is identified by the tracking type's name and ordinal together with the
        // sleeping alarm string.
        AlarmMgr.cancelAlarm(this, trackingType.name, getString(R.string.alarm_sleeping), trackingType.ordinal)
    }
    private fun onSleepingDescriptionReturned(data: Intent?) {
        // With no data or no note body extra, the description becomes an empty string.
        val desc = (data?.extras?.get(Extra.KEY_NOTE_BODY.name) ?: "").toString()
        presenter.setSleepingDescription(desc)
        findViewById<TextView>(R.id.descriptionTextView).text = desc
    }

    /**
     * removeAllViews detaches the current child first, so mDateAndTimeLayout can be added again
     * after it was inside this same frame.
     */
    private fun replaceTimerView(newView: View) =
        findViewById<FrameLayout>(R.id.dateAndTimeFrameLayout).apply {
            removeAllViews()
            addView(newView)
            newView.run {
                // Starting from alpha 0, alphaBy(1f) ends fully opaque: a 500 ms fade that begins
                // after a 100 ms delay.
                alpha = 0f
                animate().alphaBy(1f).setDuration(500).setStartDelay(100).start()
            }
        }

    private fun setupDateView() {
        mDateAndTimeLayout = findViewById<RelativeLayout>(R.id.dateAndTimeLayout)
        // Observation and the timer panel are set up only for a live sleep; otherwise the form
        // layout stays as inflated.
        if (presenter.isSleepingLive()) {
            TimerMgr.addObserver(this)
            replaceTimerView(mTimerView!!)
            // The pause state is restored through the same animations the pause button uses, so
            // the panel matches the timer's current state.
            if (TimerMgr.isLiveSleepingPaused(SharedPresenter.getTempBaby())) {
                SharedPresenter.beginPauseAnimation(
                        this,
                        findViewById<ImageButton>(R.id.timerPauseButton),
                        findViewById<TextView>(R.id.timerPausedTextView),
                        findViewById<AutoResizeTextView>(R.id.timerDurationTextView))
            } else {
                SharedPresenter.beginResumeAnimation(
                        this,
                        findViewById<ImageButton>(R.id.timerPauseButton),
                        findViewById<TextView>(R.id.timerPausedTextView),
                        findViewById<AutoResizeTextView>(R.id.timerDurationTextView))
            }
            // Seeds the duration text right away instead of leaving it blank until the first
            // observer tick.
            findViewById<AutoResizeTextView>(R.id.timerDurationTextView).text =
                    TimerMgr.sleepingDurationString(SharedPresenter.getBabyId())
        }
    }

    private fun setupPresenter() {
        // The model id is read from the KEY_TRACKING_TYPE extra; the lookup may return null, and
        // the presenter receives that null.
        val model: Sleeping? = ModelMgr.modelForId(intent.getStringExtra(Extra.KEY_TRACKING_TYPE.name), Sleeping::class.java)
        presenter = SleepingDetailPresenter(model, this, this)
        // When editing, the cancel label reads "Back"; for a new record, the cancel button is
        // hidden.
        if (presenter.isEditing) {
            findViewById<TextView>(R.id.toolbarCancelTextView).text = "Back"
        } else
            findViewById<ImageButton>(R.id.toolbarCancelButton).visibility = View.INVISIBLE
    }

    private fun showDatePickerDialog(isStartTime: Boolean) {
        // The shared date-and-time presenter is primed with the start or the end time before the
        // picker opens; the chosen value returns through this activity as DateAndTimeListener.
        if (isStartTime) {
            presenter.dateAndTimePresenter.setupForStart(presenter.getSleepingStartTime())
        } else {
            presenter.dateAndTimePresenter.setupForEnd(presenter.getSleepingEndTime())
        }
        presenter.dateAndTimePresenter.getDatePicker(this).show()
    }

    private fun showTimePickerDialog(isStartTime: Boolean) {
        // Same priming as the date picker, so the time picker opens on the side that was tapped.
        if (isStartTime) {
            presenter.dateAndTimePresenter.setupForStart(presenter.getSleepingStartTime())
        } else {
            presenter.dateAndTimePresenter.setupForEnd(presenter.getSleepingEndTime())
        }
        presenter.dateAndTimePresenter.getTimePicker(this).show()
    }

}

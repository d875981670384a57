/*
 * Runs the screen for creating, viewing or editing one nursing entry, keeping the entry's state
 * and saving in a NursingDetailPresenter that calls back through the update and toggle methods to
 * fill the views. Date, time, duration, weight and position pickers send their results back into
 * the presenter, Done saves and sets an alarm, and Delete removes the model and cancels the alarm.
 * When the presenter reports a live nursing session, the date and time area is swapped for a
 * lazily inflated timer view. The activity then observes TimerMgr, shows duration messages for the
 * current baby, and stops observing in onDestroy.
 */
package com.galbetra.babynursing.nursing

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Lifecycle

import com.galbetra.babynursing.R
import com.galbetra.babynursing.alarm.AlarmMgr
import com.galbetra.babynursing.managers.Conversion
import com.galbetra.babynursing.managers.ModelMgr
import com.galbetra.babynursing.managers.TimerMgr
import com.galbetra.babynursing.model.GeneralTracking
import com.galbetra.babynursing.model.Nursing
import com.galbetra.babynursing.pickers.DurationNumberPickerDialogFragment
import com.galbetra.babynursing.pickers.WeightNumberPickerDialogFragment
import com.galbetra.babynursing.shared.AdditionalInfoActivity
import com.galbetra.babynursing.shared.AdditionalInfoPresenter
import com.galbetra.babynursing.shared.CustomTypeActivity
import com.galbetra.babynursing.shared.DateAndTimeListener
import com.galbetra.babynursing.shared.SharedPresenter
import com.galbetra.babynursing.shared.WeightPickerInterface
import com.galbetra.babynursing.types.Extra
import com.galbetra.babynursing.types.TimerType
import com.galbetra.babynursing.types.TrackingType
import com.galbetra.babynursing.types.WeightType
import com.galbetra.babynursing.utils.AutoResizeTextView

import java.util.Observable

import timber.log.Timber

/**
 * Acts as the presenter's view and as the callback target for the date, time, weight and timer
 * controls, so most members here either forward a tap to the presenter or write a string it
 * produced into one view.
 */
class NursingDetailActivity
    : AdditionalInfoActivity(),
      DateAndTimeListener,
      WeightPickerInterface,
      TimerMgr.ClickEvents,
      NursingDetailPresenter.NursingActivityListener,
      WeightNumberPickerDialogFragment.PickerListener {

    // Holds the static date and time layout found in setupDateView, so onTimerStopTapped can put
    // it back into the frame after the timer view has replaced it.
    private lateinit var mDateAndTimeLayout: View

    // Inflated on first access
    private var mTimerView: View? = null
            get() {
                // Inflates with the frame layout as parent but without attaching it, so layout
                // params resolve while replaceTimerView stays in charge of adding it; later reads
                // return the same view.
                if (field == null) {
                    field = layoutInflater.inflate(R.layout.content_timer_detail,
                                                   findViewById<FrameLayout>(R.id.dateAndTimeFrameLayout),
                                                   false)
                }
                return field
            }

    // Assigned in setupPresenter during initialize; any read before that throws because it is
    // lateinit.
    lateinit var presenter: NursingDetailPresenter

    override val trackingType: TrackingType
        get() = TrackingType.TrackingTypeNursing

    override val additionalInfoPresenter: AdditionalInfoPresenter
        get() = presenter.additionalInfoPresenter

    // Order matters: the content view must exist before any findViewById, and the presenter must
    // exist before its title is read and before setupDateView asks whether the session is live.
    override fun initialize() {
        setContentView(R.layout.activity_nursing_detail)

        setupPresenter()

        findViewById<TextView>(R.id.toolbarTitleTextView).text = presenter.title
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

        setupDateView()
    }

    private fun setupPresenter() {
        // The model is looked up by the id carried in the intent under KEY_TRACKING_TYPE, and this
        // activity is passed for each of the presenter's three callback parameters.
        presenter = NursingDetailPresenter(
            ModelMgr.modelForId(intent.getStringExtra(Extra.KEY_TRACKING_TYPE.name), Nursing::class.java),
            this,
            this,
            this
        )

        // Edited entries relabel cancel as "Back"; new entries hide the cancel button with
        // INVISIBLE, which keeps its space in the toolbar.
        if (presenter.isEditing) {
            findViewById<TextView>(R.id.toolbarCancelTextView).text = "Back"
        } else {
            findViewById<ImageButton>(R.id.toolbarCancelButton).visibility = View.INVISIBLE
        }
    }

    private fun setupDateView() {
        mDateAndTimeLayout = findViewById(R.id.dateAndTimeLayout)
        // Only a live session gets the timer view; otherwise the date and time layout already in
        // the content view stays as it is.
        if (presenter.isNursingLive) {
            // Registers before the timer view is shown so duration messages reach update;
            // onDestroy removes this observer.
            TimerMgr.addObserver(this)
            val liveTimerView = mTimerView
            // The getter inflates on first read and then keeps the view, so the non-null assertion
            // holds here.
            replaceTimerView(liveTimerView!!)
            // Starts the pause or resume animation according to the stored pause state, so a
            // reopened screen matches a timer that was paused earlier.
            if (TimerMgr.isLiveNursingPaused(SharedPresenter.getTempBaby())) {
                SharedPresenter.beginPauseAnimation(
                    this, findViewById(R.id.timerPauseButton),
                    findViewById(R.id.timerPausedTextView),
                    findViewById(R.id.timerDurationTextView)
                )
            } else {
                SharedPresenter.beginResumeAnimation(
                    this, findViewById(R.id.timerPauseButton),
                    findViewById(R.id.timerPausedTextView),
                    findViewById(R.id.timerDurationTextView)
                )
            }
            // Fills the duration at once instead of waiting for the first timer message to arrive
            // in update.
            findViewById<AutoResizeTextView>(R.id.timerDurationTextView)
                    .text = TimerMgr.nursingDurationString(SharedPresenter.getBabyId())
        }
    }

    // Used both to show the timer view and to restore the date layout; alpha starts at 0 and
    // alphaBy(1f) fades it to fully opaque over 500 ms after a 100 ms delay.
    private fun replaceTimerView(v: View) {
        findViewById<FrameLayout>(R.id.dateAndTimeFrameLayout).removeAllViews()
        findViewById<FrameLayout>(R.id.dateAndTimeFrameLayout).addView(v)
        v.alpha = 0f
        v.animate()
            .alphaBy(1f)
            .setDuration(500)
            .setStartDelay(100)
            .start()
    }

    fun setToolbarTitle(title: String) {
        findViewById<TextView>(R.id.toolbarTitleTextView).text = title
    }

    override fun setDeleteButtonVisibility(visibility: Int) {
        findViewById<Button>(R.id.detailDeleteButton).visibility = visibility
    }

    // "After" weight maps to endWeightTextView and "before" weight to startWeightTextView; the
    // weight picker callbacks below rely on this pairing.
    override fun updateAfterWeightTextView(text: String) {
        findViewById<TextView>(R.id.endWeightTextView).text = text
    }

    override fun updateAmountFedTextView(text: String) {
        findViewById<TextView>(R.id.amountFedTextView).text = text
    }

    override fun updateBeforeWeightTextView(text: String) {
        findViewById<TextView>(R.id.startWeightTextView).text = text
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

    override fun updatePositionTextView(position: String) {
        findViewById<TextView>(R.id.positionTextView).text = position
    }

    override fun showOverlappedTimesDialog(overlappedEntry: GeneralTracking) {
        SharedPresenter.buildOverlappedTimesAlertDialog(this, overlappedEntry).show()
    }

    // Writes the same view as updateAmountFedTextView, but builds the text itself from a raw ounce
    // value formatted by Conversion.singlePointFormat.
    override fun updatedAmountFedTextView(amountFedInOz: Float) {
        val text = String.format("%s ozs",
                                 Conversion.singlePointFormat.format(amountFedInOz)
        )
        findViewById<TextView>(R.id.amountFedTextView).text = text
    }

    // Only changes drawables: the chosen breast gets its normal image and the other its disabled
    // one, while the presenter keeps the actual choice.
    override fun toggleLeftBreastButton() {
        findViewById<Button>(R.id.leftBreastButton).background = getDrawable(R.drawable.left_breast)
        findViewById<Button>(R.id.rightBreastButton).background = getDrawable(R.drawable.right_breast_disabled)
    }

    override fun toggleRightBreastButton() {
        findViewById<Button>(R.id.leftBreastButton).background = getDrawable(R.drawable.left_breast_disabled)
        findViewById<Button>(R.id.rightBreastButton).background = getDrawable(R.drawable.right_breast)
    }

    // Back is treated as cancel, so the caller gets RESULT_CANCELED and nothing is saved.
    override fun onBackPressed() {
        onCancelClick(null)
    }

    fun onCancelClick(v: View?) {
        setResult(Activity.RESULT_CANCELED)
        finish()
    }

    override fun onDateTapped(v: View) {
        // Taps from any other view return early and open no picker.
        val isStartDate = when (v.id) {
            R.id.endDateTextView -> false
            R.id.startDateTextView -> true
            else -> return
        }
        showDatePickerDialog(isStartDate)
    }

    // The shared date and time presenter is set to the current start or end date before the dialog
    // is built, so the picker opens on that value and its result applies to the chosen side.
    private fun showDatePickerDialog(isStartDate: Boolean) {
        if (isStartDate) {
            presenter.dateAndTimePresenter.setupForStart(presenter.nursingStartDate)
        } else {
            presenter.dateAndTimePresenter.setupForEnd(presenter.nursingEndDate)
        }
        presenter.dateAndTimePresenter.getDatePicker(this).show()
    }

    override fun onActivityResult(requestCode: Int,
                                  resultCode: Int,
                                  data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful result from the position screen opened by onPositionTapped is handled;
        // it is matched by the REQ_CODE_CUSTOM_TYPE ordinal.
        if (resultCode == Activity.RESULT_OK
               && requestCode == Extra.REQ_CODE_CUSTOM_TYPE.ordinal) {
            val positionTapped = data?.getStringExtra(Extra.KEY_CUSTOM_TYPE.name)
            findViewById<TextView>(R.id.positionTextView).text = positionTapped
            // A missing extra is stored in the presenter as an empty string, while the text view
            // receives the null as is.
            presenter.setPosition(positionTapped ?: "")
        }
    }

    // Deletion needs confirmation; on Delete the model is removed, its alarm is cancelled and
    // RESULT_OK is returned, while Cancel only closes the dialog.
    override fun onDeleteTapped(v: View) {
        AlertDialog.Builder(this)
                .setMessage(getString(R.string.delete_dialog))
                .setPositiveButton("Delete") { _, _ ->
                    presenter.deleteModel()
                    cancelAlarm()
                    setResult(Activity.RESULT_OK)
                    finish()
                }
                .setNegativeButton("Cancel") { dialog, _ -> dialog?.dismiss() }.show()
    }

    private fun cancelAlarm() {
        AlarmMgr.cancelAlarm(this,
                             trackingType.name,
                             resources.getString(R.string.alarm_nursing),
                             trackingType.ordinal
        )
    }

    override fun onDestroy() {
        // Runs whether or not setupDateView registered, and comes before super so the timer no
        // longer points at this activity once it is destroyed.
        TimerMgr.deleteObserver(this)
        super.onDestroy()
    }

    // Only new entries animate up; edited entries open without that animation.
    override fun willAnimateUp(): Boolean {
        return !presenter.isEditing
    }

    fun onDoneClick(v: View) {
        // If saveAll returns false the screen stays open, and the alarm is set only after a
        // successful save.
        if (presenter.saveAll()) {
            presenter.setAlarm(this)
            setResult(Activity.RESULT_OK)
            finish()
        }
    }

    override fun onDurationTapped(v: View) {
        // The picker opens at the presenter's hour and minute indices, and the presenter, not this
        // activity, is passed as the listener that receives the chosen duration.
        showDialogFragment(
            DurationNumberPickerDialogFragment.newInstance(
                presenter.hourIndex,
                presenter.minuteIndex,
                presenter
            ),
            "duration_picker"
        )
    }


    // Weight picker

    override fun afterWeightTapped(v: View) {
        // This flag must be set before the dialog opens, because the onFinishedPicking callbacks
        // read it to decide whether the result is the end weight or the start weight.
        presenter.isAfterWeightPicked = true
        showWeightPickerDialog(
            presenter.endWeight1.toInt(),
            presenter.endWeight2.toInt()
        )
    }

    override fun beforeWeightTapped(v: View) {
        presenter.isAfterWeightPicked = false
        showWeightPickerDialog(
            presenter.startWeight1.toInt(),
            presenter.startWeight2.toInt()
        )
    }

    private fun showWeightPickerDialog(weight1: Int, weight2: Int) {
        val fragment: WeightNumberPickerDialogFragment
        val tag: String
        // The stored metric name picks both the picker factory and the fragment tag; an unknown
        // metric returns without showing a dialog.
        when (presenter.currentWeightMetric) {
            WeightType.LbOz.typeName -> {
                fragment = WeightNumberPickerDialogFragment.newInstanceLbOz(weight1, weight2, this)
                tag = "lb_oz"
            }
            WeightType.Lb.typeName -> {
                fragment = WeightNumberPickerDialogFragment.newInstanceLb(weight1, weight2, this)
                tag = "lb"
            }
            WeightType.Oz.typeName -> {
                fragment = WeightNumberPickerDialogFragment.newInstanceOz(weight1, weight2, this)
                tag = "oz"
            }
            WeightType.Kg.typeName -> {
                fragment = WeightNumberPickerDialogFragment.newInstanceKg(weight1, weight2, this)
                tag = "kg"
            }
            else -> return
        }
        showDialogFragment(fragment, tag)
    }

    override fun onFinishedPickingDialogForKg(
        result: String,
        kg1: Float,
        kg2: Float
    ) {
        // The presenter gets the two picker values unchanged, tagged as Kg; the Oz and Lb
        // callbacks below follow the same pattern.
        if (presenter.isAfterWeightPicked) {
            updateAfterWeightTextView(result)
            presenter.setEndWeight(kg1, kg2, WeightType.Kg)
        } else {
            updateBeforeWeightTextView(result)
            presenter.setStartWeight(kg1, kg2, WeightType.Kg)
        }
    }

    override fun onFinishedPickingDialogForOz(result: String, oz1: Float, oz2: Float) {
        if (presenter.isAfterWeightPicked) {
            updateAfterWeightTextView(result)
            presenter.setEndWeight(oz1, oz2, WeightType.Oz)
        } else {
            updateBeforeWeightTextView(result)
            presenter.setStartWeight(oz1, oz2, WeightType.Oz)
        }
    }

    override fun onFinishedPickingDialogForLb(result: String, weight1: Float, weight2: Float) {
        if (presenter.isAfterWeightPicked) {
            updateAfterWeightTextView(result)
            presenter.setEndWeight(weight1, weight2, WeightType.Lb)
        } else {
            updateBeforeWeightTextView(result)
            presenter.setStartWeight(weight1, weight2, WeightType.Lb)
        }
    }

    // The picker returns total ounces, which are split into pounds and leftover ounces: 37.5 oz
    // gives (37.5 / 16).toInt() = 2 lb and 37.5 % 16 = 5.5 oz.
    override fun onFinishedPickingDialogForLbOz(result: String, ounces: Float) {
        if (presenter.isAfterWeightPicked) {
            updateAfterWeightTextView(result)
            presenter.setEndWeight(
                (ounces / 16).toInt().toFloat(),
                ounces % 16,
                WeightType.LbOz
            )
        } else {
            updateBeforeWeightTextView(result)
            presenter.setStartWeight(
                (ounces / 16).toInt().toFloat(),
                ounces % 16,
                WeightType.LbOz
            )
        }
    }

    fun onLeftBreastTapped(v: View) {
        presenter.onLeftBreastTapped()
    }

    fun onPositionTapped(v: View) {
        // Sends the tracking type and the current position, so the chooser can show the entry's
        // present value.
        val intent = Intent(this, CustomTypeActivity::class.java)
        intent.putExtra(
            Extra.KEY_CUSTOM_TYPE.name,
            TrackingType.TrackingTypeNursing.name
        )
            .putExtra(
                Extra.KEY_DESCRIPTION.name,
                presenter.position
            )
        // The result comes back in onActivityResult under the same request code.
        startActivityForResult(intent, Extra.REQ_CODE_CUSTOM_TYPE.ordinal)
    }

    fun onRightBreastTapped(v: View) {
        presenter.onRightBreastTapped()
    }

    override fun onTimeTapped(v: View) {
        // Same dispatch as onDateTapped: views other than the start and end time return without a
        // picker.
        val isStartDate = when (v.id) {
            R.id.endTimeTextView -> false
            R.id.startTimeTextView -> true
            else -> return
        }
        showTimePickerDialog(isStartDate)
    }

    private fun showTimePickerDialog(isStartDate: Boolean) {
        if (isStartDate) {
            presenter.dateAndTimePresenter.setupForStart(presenter.nursingStartDate)
        } else {
            presenter.dateAndTimePresenter.setupForEnd(presenter.nursingEndDate)
        }
        presenter.dateAndTimePresenter.getTimePicker(this).show()
    }

    // Left empty; tapping the timer detail does nothing on this screen.
    override fun onTimerDetailTapped(v: View) {}

    override fun onTimerPauseTapped(v: View) {
        val baby = SharedPresenter.getTempBaby()
        // Toggles from the stored pause state: a paused timer resumes and a running one pauses,
        // each with its matching animation.
        if (TimerMgr.isLiveNursingPaused(baby)) {
            TimerMgr.resumeNursingTimer(baby, this)
            SharedPresenter.beginResumeAnimation(
                this, findViewById(R.id.timerPauseButton),
                findViewById(R.id.timerPausedTextView),
                findViewById(R.id.timerDurationTextView)
            )
        } else {
            TimerMgr.pauseNursingTimer(baby, this)
            SharedPresenter.beginPauseAnimation(
                this, findViewById(R.id.timerPauseButton),
                findViewById(R.id.timerPausedTextView),
                findViewById(R.id.timerDurationTextView)
            )
        }
    }

    override fun onTimerStopTapped(v: View) {
        val baby = SharedPresenter.getTempBaby()
        // After stopping, the date layout is put back and the presenter refreshes the date views
        // from TimerMgr.liveNursing for this baby's id.
        TimerMgr.stopNursingTimer(baby, applicationContext)
        replaceTimerView(mDateAndTimeLayout)
        presenter.updateDateViews(TimerMgr.liveNursing(baby.id))
    }

    override fun totalWeightTapped(v: View) {
        Toast.makeText(this,
                       resources.getString(R.string.toast_amount_fed),
                       Toast.LENGTH_SHORT
        ).show()
    }

    // Handles only map messages, and among them only Nursing timer ticks for the current baby;
    // other messages are left to the superclass call.
    override fun update(o: Observable?,
                        arg: Any?) {
        super.update(o, arg)
        if (arg is HashMap<*, *>) {
            Timber.d("received map %s", arg)
            val msgMap = arg as Map<*, *>
            val timerType = msgMap[Extra.KEY_TIMER_TYPE.name]
            val babyId = msgMap[Extra.KEY_BABY_ID.name]
            if (timerType == TimerType.Nursing.name && babyId == SharedPresenter.getBabyId()) {
                val duration = msgMap[Extra.KEY_TIMER_DURATION.name]
                // A duration that is not a String becomes null, which clears the timer text.
                val d = duration as? String
                // View changes go through runOnUiThread, which runs at once on the main thread and
                // posts the change otherwise.
                runOnUiThread {
                    // The state is checked when the runnable runs, so ticks that arrive while the
                    // screen is paused or finishing are dropped.
                    val isAtLeastResumed = lifecycle.currentState
                        .isAtLeast(Lifecycle.State.RESUMED)
                    if (isAtLeastResumed && !isFinishing) {
                        // The search is limited to the frame layout, so it finds the text view
                        // only while the timer view is attached; after a stop the lookup is null
                        // and nothing is written.
                        val liveTimerTextView = findViewById<FrameLayout>(R.id.dateAndTimeFrameLayout)
                            ?.findViewById<AutoResizeTextView>(R.id.timerDurationTextView)
                        liveTimerTextView?.text = d
                    }
                }
            }
        }
    }
}

/*
 * Shows one pumping entry for creating or editing. It loads a Pumping model by the id in the
 * intent and hands it to a PumpingDetailPresenter, which calls back into the update methods here
 * to fill the text views. When the presenter reports a live session, the activity observes
 * TimerMgr and swaps the date and time layout for a timer layout whose duration text refreshes on
 * each timer notification. Amount, date, time and duration pickers pass their picked values on to
 * the presenter. Done saves and sets an alarm, and Delete removes the model and cancels that
 * alarm.
 */
package com.galbetra.babynursing.pumping

import android.app.Activity
import android.app.AlertDialog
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
import com.galbetra.babynursing.managers.ModelMgr
import com.galbetra.babynursing.managers.TimerMgr
import com.galbetra.babynursing.model.GeneralTracking
import com.galbetra.babynursing.model.Pumping
import com.galbetra.babynursing.pickers.DurationNumberPickerDialogFragment
import com.galbetra.babynursing.pickers.PumpingNumberPickerDialogFragment
import com.galbetra.babynursing.shared.AdditionalInfoActivity
import com.galbetra.babynursing.shared.AdditionalInfoPresenter
import com.galbetra.babynursing.shared.DateAndTimeListener
import com.galbetra.babynursing.shared.SharedPresenter
import com.galbetra.babynursing.shared.ToolbarInterface
import com.galbetra.babynursing.types.Extra
import com.galbetra.babynursing.types.TimerType
import com.galbetra.babynursing.types.TrackingType
import com.galbetra.babynursing.utils.AutoResizeTextView

import java.util.Observable

class PumpingDetailActivity : AdditionalInfoActivity(), ToolbarInterface,
DateAndTimeListener, TimerMgr.ClickEvents,
PumpingNumberPickerDialogFragment.PumpingNumberPickerListener,
PumpingDetailPresenter.PumpingActivityListener {

	// Timer layout is inflated lazily on first access
	var mTimerView: View? = null
		get() {
			// Inflated with the frame layout as parent but not attached, so it only appears once
			// replaceTimerView adds it; after that the same instance is returned on every access.
			if (field == null) {
				field = this.layoutInflater.inflate(R.layout.content_timer_detail, findViewById<View>(R.id.dateAndTimeFrameLayout) as FrameLayout, false)
			}
			return field
		}
	/**
	 * Records which breast's picker was opened last, so that onPumpingFinished can route the
	 * picked amount to that side.
	 */
	var isLeftBreast: Boolean = false
	/**
	 * Assigned in setupDateView and put back into the frame by onTimerStopTapped; reading it
	 * before initialize runs throws.
	 */
	lateinit var mDateAndTimeLayout: View

	/**
	 * Assigned in setupPresenter; additionalInfoPresenter and every click handler depend on
	 * initialize having run first.
	 */
	lateinit var presenter: PumpingDetailPresenter

	override val trackingType: TrackingType get() {
		return TrackingType.TrackingTypePumping
	}

	override val additionalInfoPresenter: AdditionalInfoPresenter get() {
		return this.presenter.additionalInfoPresenter
	}

	/**
	 * Order matters: the content view must exist before setupPresenter looks up toolbar views, and
	 * the presenter must exist before the title and date view read it.
	 */
	override fun initialize() {
		setContentView(R.layout.activity_pumping_detail)

		setupPresenter()

		val myToolbar = findViewById<View>(R.id.toolbar) as Toolbar
		setSupportActionBar(myToolbar)

		setToolbarTitle(presenter.title)

		setupDateView()
	}
	/* ---------- view setup --------*/

	override fun willAnimateUp(): Boolean {
		// Only a new entry, not one being edited, animates up.
		return !presenter.isEditing
	}

	private fun setupPresenter() {
		// The model id is read from the extra keyed by KEY_TRACKING_TYPE's name; this activity is
		// passed as both of the presenter's listeners.
		val pumping = ModelMgr.modelForId(intent.getStringExtra(Extra.KEY_TRACKING_TYPE.name), Pumping::class.java)

		this.presenter = PumpingDetailPresenter(pumping, this, this)

		// When editing, the cancel label reads "Back". For a new entry the cancel button is hidden
		// with INVISIBLE, so it still keeps its layout space.
		if (this.presenter.isEditing) {
			val toolbarCancelTextView = findViewById<View>(R.id.toolbarCancelTextView) as TextView
			toolbarCancelTextView.text = "Back"
		} else {
			val toolbarCancelButton = findViewById<View>(R.id.toolbarCancelButton) as ImageButton
			toolbarCancelButton.visibility = View.INVISIBLE
		}
	}

	private fun setupDateView() {
		mDateAndTimeLayout = findViewById(R.id.dateAndTimeLayout)

		// Only a live session replaces the date view with the timer; otherwise the static date and
		// time layout stays.
		if (this.presenter.isPumpingLive) {
			// Registers for timer ticks, which arrive in update; the registration is removed in
			// onDestroy.
			TimerMgr.addObserver(this)

			val dateView = mTimerView
			replaceTimerView(dateView!!)

			// The current pause state decides which animation sets the first look of the pause
			// button and the paused label.
			if (TimerMgr.isLivePumpingPaused(SharedPresenter.getTempBaby())) {
				val pauseButton = findViewById<View>(R.id.timerPauseButton) as ImageButton
				val timerPausedTextView = findViewById<View>(R.id.timerPausedTextView) as TextView
				val durationTextView = findViewById<View>(R.id.timerDurationTextView) as AutoResizeTextView
				SharedPresenter.beginPauseAnimation(this, pauseButton, timerPausedTextView, durationTextView)
			} else {
				val pauseButton = findViewById<View>(R.id.timerPauseButton) as ImageButton
				val timerPausedTextView = findViewById<View>(R.id.timerPausedTextView) as TextView
				val durationTextView = findViewById<View>(R.id.timerDurationTextView) as AutoResizeTextView
				SharedPresenter.beginResumeAnimation(this, pauseButton, timerPausedTextView, durationTextView)
			}

			val durtionTextView = findViewById<View>(R.id.timerDurationTextView) as AutoResizeTextView
			// Fills the duration at once so it is not blank until the first timer notification
			// arrives.
			durtionTextView.text = TimerMgr.pumpingDurationString(SharedPresenter.getBabyId())
		}
	}

	override fun setToolbarTitle(title: String) {
		val toolbarTitleTextView = findViewById<View>(R.id.toolbarTitleTextView) as TextView
		toolbarTitleTextView.text = title
	}

	override fun setDeleteButtonVisibility(visibility: Int) {
		val detailDeleteButton = findViewById<View>(R.id.detailDeleteButton) as Button
		detailDeleteButton.visibility = visibility
	}

	override fun updateLeftBreastTextView(text: String) {
		val leftBreastTextView = findViewById<View>(R.id.leftBreastTextView) as TextView
		leftBreastTextView.text = text
	}

	override fun updateRightBreastTextView(text: String) {
		val rightBreastTextView = findViewById<View>(R.id.rightBreastTextView) as TextView
		rightBreastTextView.text = text
	}

	override fun updateAmountPumpedTextView(text: String) {
		val amountPumpedTextView = findViewById<View>(R.id.amountPumpedTextView) as TextView
		amountPumpedTextView.text = text
	}

	override fun updateStartDateTextView(startDate: String) {
		val startDateButton = findViewById<View>(R.id.startDateTextView) as TextView
		startDateButton.text = startDate
	}

	override fun updateEndDateTextView(endDate: String) {
		val endDateButton = findViewById<View>(R.id.endDateTextView) as TextView
		endDateButton.text = endDate
	}

	override fun updateStartTimeTextView(startTime: String) {
		val startTimeTextView = findViewById<View>(R.id.startTimeTextView) as TextView
		startTimeTextView.text = startTime
	}

	override fun updateEndTimeTextView(endTime: String) {
		val endTimeTextView = findViewById<View>(R.id.endTimeTextView) as TextView
		endTimeTextView.text = endTime
	}

	override fun updateDurationTextView(duration: String) {
		val durationTextView = findViewById<View>(R.id.durationTextView) as TextView
		durationTextView.text = duration
	}

	/* ---------- date view --------*/

	private fun replaceTimerView(view: View) {
		// Clears whatever the frame holds, either the date layout or the timer, before adding the
		// new view. The view then fades from alpha 0 to 1 over 500 ms after a 100 ms delay.
		findViewById<FrameLayout>(R.id.dateAndTimeFrameLayout).removeAllViews()
		findViewById<FrameLayout>(R.id.dateAndTimeFrameLayout).addView(view)
		view.alpha = 0f
		view.animate().alphaBy(1f).setDuration(500).setStartDelay(100).start()
	}

	/* ---------- click events --------*/

	override fun onBackPressed() {
		// Back acts exactly like cancel: RESULT_CANCELED is returned and nothing is saved.
		onCancelClick(null)
	}

	override fun onCancelClick(view: View?) {
		setResult(Activity.RESULT_CANCELED)
		finish()
	}

	fun onDoneClick(view: View) {
		// If saveAll returns false the activity stays open, and the alarm is set only after a
		// successful save.
		if (presenter.saveAll()) {
			setResult(Activity.RESULT_OK)
			presenter.setAlarm(this)
			finish()
		}
	}


	override fun onDeleteTapped(view: View) {
		// Asks for confirmation first. Confirming deletes the model, cancels the pumping alarm and
		// returns RESULT_OK.
		AlertDialog.Builder(this)
		.setMessage(getString(R.string.delete_dialog))
		.setPositiveButton("Delete") { dialog, which ->
			presenter.deleteModel()

			cancelAlarm()
			setResult(Activity.RESULT_OK)
			finish()
		}
		.setNegativeButton("Cancel") { dialog, which -> dialog?.dismiss() }
		.show()
	}

	fun onLeftBreastTapped(view: View) {
		isLeftBreast = true

		val dialog = PumpingNumberPickerDialogFragment.newInstance(presenter.currentMetric, this)

		// Prefills the picker. If the left side has any non-zero amount, its own values are used;
		// otherwise the right side's values are copied. Example: left 0/0 and right 3/5 give
		// indices 3, 5, 3. The third index repeats the first amount.
		val leftAmount1 = if (presenter.leftAmount1 != 0 || presenter.leftAmount2 != 0) presenter.leftAmount1.toInt() else presenter.rightAmount1.toInt()
		val leftAmount2 = if (presenter.leftAmount1 != 0 || presenter.leftAmount2 != 0) presenter.leftAmount2.toInt() else presenter.rightAmount2.toInt()
		val leftAmount3 = if (presenter.leftAmount1 != 0 || presenter.leftAmount2 != 0) presenter.leftAmount1.toInt() else presenter.rightAmount1.toInt()

		dialog.setIndices(leftAmount1, leftAmount2, leftAmount3)

		val fm = this.supportFragmentManager
		val transaction = fm.beginTransaction()
		transaction.add(dialog, "left_pumping_dialog").commitAllowingStateLoss()
	}

	fun onRightBreastTapped(view: View) {
		isLeftBreast = false

		val dialog = PumpingNumberPickerDialogFragment.newInstance(presenter.currentMetric, this)

		// Mirror of the left-breast prefill: the right side uses its own values if either is
		// non-zero, otherwise it borrows the left side's values.
		val rightAmount1 = if (presenter.rightAmount1 != 0 || presenter.rightAmount2 != 0) presenter.rightAmount1.toInt() else presenter.leftAmount1.toInt()
		val rightAmount2 = if (presenter.rightAmount1 != 0 || presenter.rightAmount2 != 0) presenter.rightAmount2.toInt() else presenter.leftAmount2.toInt()
		val rightAmount3 = if (presenter.rightAmount1 != 0 || presenter.rightAmount2 != 0) presenter.rightAmount1.toInt() else presenter.leftAmount1.toInt()

		dialog.setIndices(rightAmount1, rightAmount2, rightAmount3)

		val fm = this.supportFragmentManager
		val transaction = fm.beginTransaction()
		transaction.add(dialog, "right_pumping_dialog").commitAllowingStateLoss()
	}

	fun onAmountPumpedTapped(view: View) {
		Toast.makeText(this, getString(R.string.toast_amount_pumped), Toast.LENGTH_SHORT).show()
	}

	override fun onDateTapped(view: View) {
		// Only the start and end date views open a picker; taps from any other id are ignored.
		val isStartTextView: Boolean

		val id = view.id
		if (id == R.id.startDateTextView) {
			isStartTextView = true
		} else if (id == R.id.endDateTextView) {
			isStartTextView = false
		} else {
			return
		}

		showDatePickerDialog(isStartTextView)
	}

	private fun showDatePickerDialog(isStartTextView: Boolean) {
		if (isStartTextView) {
			// The shared date and time presenter is primed with the start or end date before the
			// picker is built, so the picked value applies to that end of the entry.
			presenter.dateAndTimePresenter.setupForStart(presenter.pumpingStartDate)
		} else {
			presenter.dateAndTimePresenter.setupForEnd(presenter.pumpingEndDate)
		}

		val dialog = presenter.dateAndTimePresenter.getDatePicker(this)
		dialog.show()
	}

	override fun onTimeTapped(view: View) {
		val isStartTextView: Boolean

		val id = view.id
		if (id == R.id.startTimeTextView) {
			isStartTextView = true
		} else if (id == R.id.endTimeTextView) {
			isStartTextView = false
		} else {
			return
		}

		showTimePickerDialog(isStartTextView)
	}

	private fun showTimePickerDialog(isStartTextView: Boolean) {
		if (isStartTextView) {
			presenter.dateAndTimePresenter.setupForStart(presenter.pumpingStartDate)
		} else {
			presenter.dateAndTimePresenter.setupForEnd(presenter.pumpingEndDate)
		}

		val dialog = presenter.dateAndTimePresenter.getTimePicker(this)
		dialog.show()
	}

	override fun onDurationTapped(view: View) {
		// The presenter itself is the dialog's listener, so a picked hour and minute bypass this
		// activity.
		val dialog = DurationNumberPickerDialogFragment.newInstance(presenter.hourIndex, presenter.minuteIndex, presenter)
		this.showDialogFragment(dialog, "duration_picker")
	}

	override fun onTimerDetailTapped(view: View) {
	}

	override fun onTimerPauseTapped(view: View) {
		val tempBaby = SharedPresenter.getTempBaby()
		// Toggles the timer: a paused timer resumes and a running one pauses, and the animation
		// matches the new state.
		if (TimerMgr.isLivePumpingPaused(tempBaby)) {
			TimerMgr.resumePumpingTimer(tempBaby, this)

			val pauseButton = findViewById<View>(R.id.timerPauseButton) as ImageButton
			val timerPausedTextView = findViewById<View>(R.id.timerPausedTextView) as TextView
			val durationTextView = findViewById<View>(R.id.timerDurationTextView) as AutoResizeTextView
			SharedPresenter.beginResumeAnimation(this, pauseButton, timerPausedTextView, durationTextView)
		} else {
			TimerMgr.pausePumpingTimer(tempBaby, this)

			val pauseButton = findViewById<View>(R.id.timerPauseButton) as ImageButton
			val timerPausedTextView = findViewById<View>(R.id.timerPausedTextView) as TextView
			val durationTextView = findViewById<View>(R.id.timerDurationTextView) as AutoResizeTextView
			SharedPresenter.beginPauseAnimation(this, pauseButton, timerPausedTextView, durationTextView)
		}
	}

	override fun onTimerStopTapped(view: View) {
		val baby = SharedPresenter.getTempBaby()

		// After stopping, the date layout is restored and the presenter refreshes the dates from
		// TimerMgr.livePumping, read after the stop.
		TimerMgr.stopPumpingTimerForBaby(baby, this)

		replaceTimerView(mDateAndTimeLayout)

		presenter.updateDateViews(TimerMgr.livePumping(baby.id))
	}

	override fun onPumpingFinished(val1: Int, val2: Int, metric: String, result: String) {
		// Forwards the picked amount together with the side recorded when the picker was opened.
		this.presenter.onPumpingAmountPicked(val1, val2, metric, result, this.isLeftBreast)
	}

	/* ---------- alerts --------*/

	private fun cancelAlarm() {
		// The alarm is identified by the tracking type's name and ordinal plus the pumping alarm
		// string.
		AlarmMgr.cancelAlarm(this, trackingType.name, getString(R.string.alarm_pumping), trackingType.ordinal)
	}

	override fun showDialog(title: String, msg: String) {
		SharedPresenter.buildDialogWith(this, title, msg).show()
	}

	override fun showOverlappedTimesDialog(overlappedEntry: GeneralTracking) {
		SharedPresenter.buildOverlappedTimesAlertDialog(this, overlappedEntry).show()
	}

	/* ---------- live tracking --------*/

	override fun update(observable: Observable?, `object`: Any?) {
		// Acts only while resumed, and only for a HashMap payload whose timer type is Pumping and
		// whose baby id matches the current baby. A duration that is not a String becomes null.
		super.update(observable, `object`)

		if (this.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
			if (`object` is HashMap<*, *>) {
				val hashMap = `object`

				val timerType = hashMap[Extra.KEY_TIMER_TYPE.name]
				val userData = hashMap[Extra.KEY_BABY_ID.name]
				if (timerType == TimerType.Pumping.name && userData == SharedPresenter.getBabyId()) {
					val duration = hashMap[Extra.KEY_TIMER_DURATION.name] as? String

					runOnUiThread {
						// The text is set on the UI thread and skipped while finishing. The view
						// is looked up inside the frame, so once the timer view has been swapped
						// out the lookup yields null and nothing changes.
						if (!this.isFinishing) {
							val frameLayout = findViewById<View>(R.id.dateAndTimeFrameLayout) as FrameLayout?
							val timerDurationTextView = frameLayout?.findViewById<View>(R.id.timerDurationTextView) as AutoResizeTextView?
							timerDurationTextView?.text = duration
						}
					}
				}
			}
		}
	}

	override fun onDestroy() {
		// Stops timer notifications before the activity is torn down.
		TimerMgr.deleteObserver(this)
		super.onDestroy()
	}
}

/*
 * Runs the bath entry detail screen. It builds a BathDetailActivityPresenter from the model id in
 * the launching intent and pushes the presenter's strings into the screen's text views. While a
 * bath timer is live, the date and time layout is swapped for a lazily inflated timer view in the
 * same frame. Tapping a product row opens CustomTypeActivity with that row's CustomTypes ordinal
 * as the request code, and onActivityResult sends the returned text back by that code. The
 * activity registers as a TimerMgr observer only for a live bath and unregisters in onDestroy.
 */
package com.galbetra.babynursing.bath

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
import com.galbetra.babynursing.model.BathTime
import com.galbetra.babynursing.model.GeneralTracking
import com.galbetra.babynursing.pickers.DurationNumberPickerDialogFragment
import com.galbetra.babynursing.shared.AdditionalInfoActivity
import com.galbetra.babynursing.shared.AdditionalInfoPresenter
import com.galbetra.babynursing.shared.CustomTypeActivity
import com.galbetra.babynursing.shared.DateAndTimeListener
import com.galbetra.babynursing.shared.SharedPresenter
import com.galbetra.babynursing.shared.ToolbarInterface
import com.galbetra.babynursing.types.CustomTypes
import com.galbetra.babynursing.types.Extra
import com.galbetra.babynursing.types.TimerType
import com.galbetra.babynursing.types.TrackingType
import com.galbetra.babynursing.utils.AutoResizeTextView

import java.util.Observable

import timber.log.Timber

/**
 * The activity is its own toolbar, date and time, timer click and presenter listener, so pickers,
 * TimerMgr and the presenter all call back into this one instance.
 */
class BathDetailActivity : AdditionalInfoActivity(), ToolbarInterface, DateAndTimeListener, TimerMgr.ClickEvents,
														BathDetailActivityPresenter.BathActivityListener {
	// region Variables
	lateinit var mPresenter: BathDetailActivityPresenter
	/**
	 * setupDateView assigns this during initialize. onTimerStopTapped needs it to put the date
	 * layout back after the timer view replaced it.
	 */
	lateinit var mDateAndTimeLayout: View
	// Inflated lazily on first access
	var mTimerView: View? = null
		get() {
			if (field == null) {
				// The view is inflated against the frame for layout params but not attached, so
				// replaceTimerView controls when it enters the frame. Later reads return the same
				// instance.
				field = layoutInflater.inflate(R.layout.content_timer_detail, findViewById<FrameLayout>(R.id.dateAndTimeFrameLayout), false)
			}
			return field
		}
	// endregion

	// region Lifecycle
	override val trackingType: TrackingType get() = TrackingType.TrackingTypeBath
	/**
	 * The order matters. setupPresenter finds toolbar views, so the layout must be set first. The
	 * presenter must exist before its title and isBathLive are read.
	 */
	override fun initialize() {
		setContentView(R.layout.activity_bath_detail)
		setupPresenter()
		setToolbarTitle(mPresenter.title)
		setupDateView()
	}
	override val additionalInfoPresenter: AdditionalInfoPresenter get() = mPresenter.additionalInfoPresenter
	/**
	 * Only new entries animate up; editing an existing entry does not.
	 */
	override fun willAnimateUp(): Boolean = !mPresenter.isEditing
	override fun onDestroy() {
		// Detaches from TimerMgr so timer updates stop reaching this activity. setupDateView adds
		// the observer only for a live bath.
		TimerMgr.deleteObserver(this)
		super.onDestroy()
	}
	// endregion

	// region ToolbarInterface
	override fun onCancelClick(v: View?) {
		setResult(Activity.RESULT_CANCELED)
		finish()
	}
	fun onDoneClick(v: View) {
		// If saveAll returns false, the screen stays open and no result or alarm is set.
		if (mPresenter.saveAll()) {
			setResult(Activity.RESULT_OK)
			mPresenter.setAlarm(this)
			finish()
		}
	}
	// endregion

	// region DateAndTimeListener
	override fun onTimerDetailTapped(v: View) {}
	override fun onDateTapped(v: View) {
		// Views other than the start and end date fields return early, so no picker is shown.
		val isStartDate = when (v.id) {
			R.id.startDateTextView -> true
			R.id.endDateTextView -> false
			else -> return
		}
		showDatePickerDialog(isStartDate)
	}
	override fun onTimeTapped(v: View) {
		val isStartDate = when (v.id) {
			R.id.startTimeTextView -> true
			R.id.endTimeTextView -> false
			else -> return
		}
		showTimePickerDialog(isStartDate)
	}
	override fun onDurationTapped(v: View) {
		// The picker opens at the presenter's current hour and minute indexes, reports back to the
		// presenter, and is capped at one hour.
		showDialogFragment(DurationNumberPickerDialogFragment.newInstance(mPresenter.hourIndex, mPresenter.minuteIndex, mPresenter).setMaxHours(1), "duration_picker")
	}
	// region TimerMgr.ClickEvents
	override fun onTimerPauseTapped(v: View) {
		val baby = SharedPresenter.getTempBaby()
		// The button toggles state. A paused timer resumes and plays the resume animation;
		// otherwise the timer pauses and plays the pause animation.
		if (TimerMgr.isLiveBathTimePaused(baby)) {
			TimerMgr.resumeBathTimeTimer(baby, this)
			SharedPresenter.beginResumeAnimation(this, findViewById(R.id.timerPauseButton), findViewById(R.id.timerPausedTextView), findViewById(R.id.timerDurationTextView))
		} else {
			TimerMgr.pauseBathTimeTimer(baby, this)
			SharedPresenter.beginPauseAnimation(this, findViewById(R.id.timerPauseButton), findViewById(R.id.timerPausedTextView), findViewById(R.id.timerDurationTextView))
		}
	}
	override fun onTimerStopTapped(v: View) {
		val baby = SharedPresenter.getTempBaby()
		// The timer is stopped first, then the date layout replaces the timer view. The date
		// fields are refreshed from the bath returned by liveBathTime after the stop.
		TimerMgr.stopBathTimeTimerForBaby(baby, this)
		replaceTimerView(mDateAndTimeLayout)
		val bath = TimerMgr.liveBathTime(baby.id)
		mPresenter.updateDateViews(bath)
	}
	// endregion
	// endregion

	// region BathActivityListener
	override fun updateStartDateTextView(startDate: String) { findViewById<TextView>(R.id.startDateTextView).text = startDate }
	override fun updateEndDateTextView(endDate: String) { findViewById<TextView>(R.id.endDateTextView).text = endDate }
	override fun updateStartTimeTextView(startTime: String) { findViewById<TextView>(R.id.startTimeTextView).text = startTime }
	override fun updateEndTimeTextView(endTime: String) { findViewById<TextView>(R.id.endTimeTextView).text = endTime }
	override fun updateDurationTextView(duration: String) { findViewById<TextView>(R.id.durationTextView).text = duration }
	override fun setToolbarTitle(title: String) { findViewById<TextView>(R.id.toolbarTitleTextView).text = title }
	override fun updateSoapTextView(text: String) { findViewById<TextView>(R.id.soapTextView).text = text }
	override fun updateToyTextView(text: String) { findViewById<TextView>(R.id.toysTextView).text = text }
	override fun updateShampooTextView(text: String) { findViewById<TextView>(R.id.shampooTextView).text = text }
	override fun updateConditionerTextView(text: String) { findViewById<TextView>(R.id.conditionerTextView).text = text }
	override fun updateTubTextView(text: String) { findViewById<TextView>(R.id.tubTextView).text = text }
	override fun updateLotionTextView(text: String) { findViewById<TextView>(R.id.lotionTextView).text = text }
	override fun showDialogWith(title: String, message: String) { SharedPresenter.buildDialogWith(this, title, message).show() }
	override fun showOverlappedTimesDialog(overlappedEntry: GeneralTracking) { SharedPresenter.buildOverlappedTimesAlertDialog(this, overlappedEntry).show() }
	/**
	 * The presenter passes a View visibility constant such as View.GONE here.
	 */
	override fun setDeleteButtonVisibility(visibility: Int) { findViewById<Button>(R.id.detailDeleteButton).visibility = visibility }
	// endregion

	// region OnClick Listeners
	fun onSoapTapped(v: View) { startCustomTypeActivity(CustomTypes.BathSoap.ordinal) }
	fun onToyTapped(v: View) { startCustomTypeActivity(CustomTypes.BathToy.ordinal) }
	fun onShampooTapped(v: View) { startCustomTypeActivity(CustomTypes.BathShampoo.ordinal) }
	fun onConditionerTapped(v: View) { startCustomTypeActivity(CustomTypes.BathConditioner.ordinal) }
	fun onLotionTapped(v: View) { startCustomTypeActivity(CustomTypes.BathLotion.ordinal) }
	fun onTubTapped(v: View) { startCustomTypeActivity(CustomTypes.BathTub.ordinal) }
	override fun onDeleteTapped(v: View) {
		// Only the positive button deletes. It then cancels the alarm and returns RESULT_OK, so
		// the caller gets OK after both a save and a delete.
		AlertDialog.Builder(this).setMessage(getString(R.string.delete_dialog))
				.setPositiveButton("Delete") { di, i ->
					mPresenter.deleteModel()
					cancelAlarm()
					setResult(Activity.RESULT_OK)
					finish()
				}
				.setNegativeButton("Cancel") { di, i -> di?.dismiss() }
				.show()
	}
	// endregion

	// region Private Functions
	private fun setupDateView() {
		mDateAndTimeLayout = findViewById<RelativeLayout>(R.id.dateAndTimeLayout)
		// Timer mode is set up only for a live bath; otherwise the date and time layout from the
		// content view stays in place.
		if (mPresenter.isBathLive) {
			TimerMgr.addObserver(this)
			// The getter inflates on first access, so the non-null assertion holds here.
			replaceTimerView(mTimerView!!)
			if (TimerMgr.isLiveBathTimePaused(SharedPresenter.getTempBaby()))
				SharedPresenter.beginPauseAnimation(this, findViewById(R.id.timerPauseButton), findViewById(R.id.timerPausedTextView), findViewById(R.id.timerDurationTextView))
			else
				SharedPresenter.beginResumeAnimation(this, findViewById(R.id.timerPauseButton), findViewById(R.id.timerPausedTextView), findViewById(R.id.timerDurationTextView))
			// The duration text is filled at once rather than left empty until the first observer
			// update.
			findViewById<AutoResizeTextView>(R.id.timerDurationTextView).text = TimerMgr.bathTimeDurationString(SharedPresenter.getBabyId())
		}
	}
	private fun setupPresenter() {
		// The BathTime is looked up by the string stored under Extra.KEY_TRACKING_TYPE.
		mPresenter = BathDetailActivityPresenter(ModelMgr.modelForId(intent.getStringExtra(Extra.KEY_TRACKING_TYPE.name), BathTime::class.java), this, this)
		// When editing, the cancel control reads as a back label. For a new entry, the cancel
		// image button is hidden.
		if (mPresenter.isEditing) {
			findViewById<TextView>(R.id.toolbarCancelTextView).text = getString(R.string.back)
		} else {
			findViewById<ImageButton>(R.id.toolbarCancelButton).visibility = View.INVISIBLE
		}
	}
	private fun showDatePickerDialog(isStartDate: Boolean) {
		// The shared dateAndTimePresenter is pointed at the start or end time before the dialog is
		// built, so one picker serves both fields.
		if (isStartDate)
			mPresenter.dateAndTimePresenter.setupForStart(mPresenter.startTime)
		else
			mPresenter.dateAndTimePresenter.setupForEnd(mPresenter.endTime)
		mPresenter.dateAndTimePresenter.getDatePicker(this).show()
	}
	private fun showTimePickerDialog(isStartDate: Boolean) {
		// Same setup as the date picker, then a time picker is built instead.
		if (isStartDate)
			mPresenter.dateAndTimePresenter.setupForStart(mPresenter.startTime)
		else
			mPresenter.dateAndTimePresenter.setupForEnd(mPresenter.endTime)
		mPresenter.dateAndTimePresenter.getTimePicker(this).show()
	}
	private fun replaceTimerView(view: View) {
		// Clearing the frame first keeps exactly one of the two layouts in it.
		findViewById<FrameLayout>(R.id.dateAndTimeFrameLayout).removeAllViews()
		findViewById<FrameLayout>(R.id.dateAndTimeFrameLayout).addView(view)
		view.alpha = 0f
		// The view starts at alpha 0, and alphaBy(1.0f) raises it to 1. The fade runs over 500 ms
		// after a 100 ms delay.
		view.animate().alphaBy(1.0f).setDuration(500).setStartDelay(100).start()
	}
	private fun startCustomTypeActivity(customType: Int) {
		val intent = Intent(this, CustomTypeActivity::class.java)
				.putExtra(Extra.KEY_CUSTOM_TYPE.name, TrackingType.TrackingTypeBath.name)
				.putExtra(Extra.KEY_BATH_CUSTOM_TYPE.name, customType)
				.putExtra(Extra.KEY_DESCRIPTION.name, mPresenter.getDataForCustomType(customType))
		// The CustomTypes ordinal doubles as the request code. For example, a soap tap sends
		// BathSoap.ordinal, and onActivityResult matches that same value back to onSoapResult.
		startActivityForResult(intent, customType)
	}
	/**
	 * Each result handler stores the value in the presenter first, so saveAll sees it, and then
	 * shows it.
	 */
	private fun onSoapResult(result: String) { mPresenter.updateSoap(result); findViewById<TextView>(R.id.soapTextView).text = result }
	private fun onToyResult(result: String) { mPresenter.updateToy(result); findViewById<TextView>(R.id.toysTextView).text = result }
	private fun onShampooResult(result: String) { mPresenter.updateShampoo(result); findViewById<TextView>(R.id.shampooTextView).text = result }
	private fun onConditionerResult(result: String) { mPresenter.updateConditioner(result); findViewById<TextView>(R.id.conditionerTextView).text = result }
	private fun onTubResult(result: String) { mPresenter.updateTub(result); findViewById<TextView>(R.id.tubTextView).text = result }
	private fun onLotionResult(result: String) { mPresenter.updateLotion(result); findViewById<TextView>(R.id.lotionTextView).text = result }
	private fun cancelAlarm() {
		// The alarm is identified by the tracking type's name, the bath alarm label and the
		// tracking type's ordinal.
		AlarmMgr.cancelAlarm(this, trackingType.name, getString(R.string.alarm_bath), trackingType.ordinal)
	}
	// endregion

	// region Activity Result
	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		super.onActivityResult(requestCode, resultCode, data)
		// Canceled results are ignored. A request code that matches no bath type falls through the
		// when without effect.
		if (resultCode == Activity.RESULT_OK) {
			val customType = data?.getStringExtra(Extra.KEY_CUSTOM_TYPE.name)
			if (customType != null) {
				when (requestCode) {
					CustomTypes.BathToy.ordinal -> onToyResult(customType)
					CustomTypes.BathTub.ordinal -> onTubResult(customType)
					CustomTypes.BathSoap.ordinal -> onSoapResult(customType)
					CustomTypes.BathLotion.ordinal -> onLotionResult(customType)
					CustomTypes.BathShampoo.ordinal -> onShampooResult(customType)
					CustomTypes.BathConditioner.ordinal -> onConditionerResult(customType)
				}
			} else {
				Timber.e("bath custom type is null")
			}
		}
	}
	// endregion

	override fun update(o: Observable?, arg: Any?) {
		super.update(o, arg)
		// Timer updates are dropped unless the screen is at least RESUMED.
		if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
			if (arg is HashMap<*, *>) {
				val timerType = arg.get(Extra.KEY_TIMER_TYPE.name)
				val babyId = arg.get(Extra.KEY_BABY_ID.name)
				// Only bath timer updates for the current baby reach the view.
				if (timerType == TimerType.BathTime.name && babyId == SharedPresenter.getBabyId()) {
					// A value that is not a String becomes null, which sets the text to null.
					val duration = arg.get(Extra.KEY_TIMER_DURATION.name) as? String

					// The update is posted to the UI thread before touching views, and skipped if
					// the activity is finishing.
					runOnUiThread {
						if (!isFinishing) {
							// Every lookup is null-tolerant. After a stop swaps the date layout
							// back, the duration view is not found and nothing happens.
							findViewById<FrameLayout?>(R.id.dateAndTimeFrameLayout)?.findViewById<AutoResizeTextView?>(R.id.timerDurationTextView)?.text = duration
						}
					}
				}
			}
		}
	}

}

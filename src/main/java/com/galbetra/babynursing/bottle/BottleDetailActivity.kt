/*
 * Shows and edits one bottle-feeding entry. It loads a Bottle by id from the launching intent and
 * hands it to a BottleDetailActivityPresenter, which owns the values and pushes formatted text
 * back through the update callbacks. Taps on the date, time, duration, amount and bottle-type
 * views open pickers or another activity, and each result comes back to this class or straight to
 * the presenter. One amount picker serves three fields, so mFieldIndicator remembers which field
 * opened it and the shared ml and oz callbacks know where the result belongs. Done saves through
 * the presenter and sets an alarm; delete removes the model and cancels that alarm.
 */
package com.galbetra.babynursing.bottle

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView

import androidx.appcompat.widget.Toolbar

import com.galbetra.babynursing.R
import com.galbetra.babynursing.alarm.AlarmMgr
import com.galbetra.babynursing.managers.ModelMgr
import com.galbetra.babynursing.model.Bottle
import com.galbetra.babynursing.model.GeneralTracking
import com.galbetra.babynursing.pickers.AmountConsumedNumberPicker
import com.galbetra.babynursing.pickers.DurationNumberPickerDialogFragment
import com.galbetra.babynursing.shared.AdditionalInfoActivity
import com.galbetra.babynursing.shared.AdditionalInfoPresenter
import com.galbetra.babynursing.shared.CustomTypeActivity
import com.galbetra.babynursing.shared.DateAndTimeListener
import com.galbetra.babynursing.shared.SharedPresenter
import com.galbetra.babynursing.shared.ToolbarInterface
import com.galbetra.babynursing.types.Extra
import com.galbetra.babynursing.types.TrackingType
import com.galbetra.babynursing.types.VolumeType

class BottleDetailActivity :
    AdditionalInfoActivity(), ToolbarInterface, DateAndTimeListener,
    BottleDetailActivityPresenter.BottleActivityListener, AmountConsumedNumberPicker.AmountConsumedListener {
    /**
     * Created in setupPresenter during initialize; reading it before then, including through
     * additionalInfoPresenter, throws UninitializedPropertyAccessException.
     */
    lateinit var presenter: BottleDetailActivityPresenter
    /**
     * Holds presenter.STARTED_AT, AMOUNT_FED or ENDED_AT, set by the matching tap handler just
     * before the picker opens and read back in onFinishedPickingMl and onFinishedPickingOz.
     */
    var mFieldIndicator: Int = 0

    /**
     * Called after the entry is deleted; the alarm is identified by this screen's tracking type
     * name, the bottle alarm string and the tracking type ordinal.
     */
    private fun cancelAlarm() {
        AlarmMgr.cancelAlarm(this, trackingType.name, getString(R.string.alarm_bottle), trackingType.ordinal)
    }

    override val trackingType: TrackingType get() {
        return TrackingType.TrackingTypeBottle
    }

    override val additionalInfoPresenter: AdditionalInfoPresenter get() {
        return presenter.additionalInfoPresenter
    }

    /**
     * The layout must be set first because setupPresenter looks up toolbar views, and the
     * presenter must exist before its title is read for the toolbar.
     */
    override fun initialize() {
        setContentView(R.layout.activity_bottle_detail)
        setupPresenter()
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        setToolbarTitle(presenter.title)
    }

    private fun setupPresenter() {
        // The string stored under Extra.KEY_TRACKING_TYPE is the id passed to ModelMgr.modelForId.
        val bottle = ModelMgr.modelForId(intent.getStringExtra(Extra.KEY_TRACKING_TYPE.name), Bottle::class.java)
        presenter = BottleDetailActivityPresenter(bottle, this, this)
        // An existing entry relabels the cancel text as back, while a new entry hides the cancel
        // button instead.
        if (presenter.isEditing) {
            findViewById<TextView>(R.id.toolbarCancelTextView).text = getString(R.string.back)
        } else {
            findViewById<ImageButton>(R.id.toolbarCancelButton).visibility = View.INVISIBLE
        }
    }

    /**
     * The presenter's date helper is switched to the start or end side first, so the picker it
     * then builds writes into the right field.
     */
    private fun showDatePickerDialog(isStartDate: Boolean) {
        if (isStartDate) {
            presenter.dateAndTimePresenter.setupForStart()
        } else {
            presenter.dateAndTimePresenter.setupForEnd()
        }

        val datePickerDialog = presenter.dateAndTimePresenter.getDatePicker(this)
        datePickerDialog.show()
    }

    /**
     * Millilitres need one index, and ounces need two (whole and fractional part) with
     * setZero(true). Any other metric string opens no picker.
     */
    private fun showNumberPicker(metric: String, indexOne: Int, indexTwo: Int) {
        if (metric == VolumeType.Ml.typeName) {
            showDialogFragment(AmountConsumedNumberPicker.newInstanceMl(indexOne, this), "ml_picker")
        } else if (metric == VolumeType.Oz.typeName) {
            showDialogFragment(AmountConsumedNumberPicker.newInstanceOz(indexOne, indexTwo, this).setZero(true), "oz_picker")
        } else {
            return
        }
    }

    /**
     * Unlike the date picker, the time picker is seeded with the presenter's current startTime or
     * endTime.
     */
    private fun showTimePickerDialog(isStartDate: Boolean) {
        if (isStartDate) {
            presenter.dateAndTimePresenter.setupForStart(presenter.startTime)
        } else {
            presenter.dateAndTimePresenter.setupForEnd(presenter.endTime)
        }
        val timePickerDialog = presenter.dateAndTimePresenter.getTimePicker(this)
        timePickerDialog.show()
    }

    override fun setToolbarTitle(title: String) {
        findViewById<TextView>(R.id.toolbarTitleTextView).text = title
    }

    override fun updateDurationTextView(duration: String) {
        findViewById<TextView>(R.id.durationTextView).text = duration
    }

    override fun updateStartDateTextView(startDate: String) {
        findViewById<TextView>(R.id.startDateTextView).text = startDate
    }

    override fun updateStartTimeTextView(startTime: String) {
        findViewById<TextView>(R.id.startTimeTextView).text = startTime
    }

    override fun updateEndDateTextView(endDate: String) {
        findViewById<TextView>(R.id.endDateTextView).text = endDate
    }

    override fun updateEndTimeTextView(endTime: String) {
        findViewById<TextView>(R.id.endTimeTextView).text = endTime
    }

    override fun updatedAmountFedTextView(text: String) {
        findViewById<TextView>(R.id.amountFedTextView).text = text
    }

    override fun updatedStartedAtTextView(text: String) {
        findViewById<TextView>(R.id.startedAtTextView).text = text
    }

    override fun updatedEndedAtTextView(text: String) {
        findViewById<TextView>(R.id.endedAtTextView).text = text
    }

    override fun updateBottleTypeTextView(text: String) {
        findViewById<TextView>(R.id.bottleTypeTextView).text = text
    }

    override fun setDeleteButtonVisibility(visiblity: Int) {
        findViewById<Button>(R.id.detailDeleteButton).visibility = visiblity
    }

    /**
     * If saveAll returns false the screen stays open. On success the alarm is set after the save,
     * and the result is set before finish so the caller receives it.
     */
    fun onDoneClick(view: View) {
        if (presenter.saveAll()) {
            setResult(Activity.RESULT_OK)
            presenter.setAlarm(this)
            finish()
        }
    }

    override fun showOverlappedTimesDialog(overlappedEntry: GeneralTracking) {
        val dialog = SharedPresenter.buildOverlappedTimesAlertDialog(this, overlappedEntry)
        dialog.show()
    }

    override fun showDialogWith(title: String, message: String) {
        val dialog = SharedPresenter.buildDialogWith(this, title, message)
        dialog.show()
    }

    /**
     * Leaves without saving and reports RESULT_CANCELED.
     */
    override fun onCancelClick(view: View?) {
        setResult(Activity.RESULT_CANCELED)
        finish()
    }

    override fun onDateTapped(view: View) {
        when (view.id) {
            R.id.startDateTextView -> showDatePickerDialog(true)
            R.id.endDateTextView -> showDatePickerDialog(false)
        }
    }

    override fun onTimeTapped(view: View) {
        when (view.id) {
            R.id.startTimeTextView -> showTimePickerDialog(true)
            R.id.endTimeTextView -> showTimePickerDialog(false)
        }
    }

    /**
     * Only the positive button deletes: it removes the model, cancels its alarm and returns
     * RESULT_OK. The negative button just dismisses the dialog.
     */
    override fun onDeleteTapped(view: View) {
        val dialog = AlertDialog.Builder(this)
            .setMessage(getString(R.string.delete_dialog))
            .setPositiveButton("Delete") { _, _ ->
                presenter.deleteModel()
                cancelAlarm()
                setResult(Activity.RESULT_OK)
                finish()
            }
            .setNegativeButton("Cancel") { dialogInterface, i ->
                dialogInterface?.dismiss()
            }
            .show()
    }

    /**
     * The presenter itself is passed as the picker's listener, so the chosen duration goes to it
     * directly and not to this activity.
     */
    override fun onDurationTapped(view: View) {
        val fragment = DurationNumberPickerDialogFragment.newInstance(presenter.hourIndex, presenter.minuteIndex,
            presenter)
        showDialogFragment(fragment, "duration_picker")
    }

    /**
     * Opens CustomTypeActivity for bottle types with the current bottle type. The chosen value
     * comes back in onActivityResult under REQ_CODE_CUSTOM_TYPE.
     */
    fun bottleTypeTapped(view: View) {
        val intent = Intent(this, CustomTypeActivity::class.java)
            .putExtra(Extra.KEY_CUSTOM_TYPE.name, TrackingType.TrackingTypeBottle.name)
            .putExtra(Extra.KEY_DESCRIPTION.name, presenter.bottleType)
        startActivityForResult(intent, Extra.REQ_CODE_CUSTOM_TYPE.ordinal)
    }

    /**
     * Each of the three amount handlers records its field first, then opens the picker in that
     * field's metric with that field's saved indices.
     */
    fun startedAtTapped(view: View) {
        mFieldIndicator = presenter.STARTED_AT
        showNumberPicker(presenter.getMetricForField(presenter.STARTED_AT), presenter.startWeightIndex, presenter.startWeightIndexTwo)
    }

    fun amountFedTapped(view: View) {
        mFieldIndicator = presenter.AMOUNT_FED
        showNumberPicker(presenter.getMetricForField(presenter.AMOUNT_FED), presenter.amountFedIndex, presenter.amountFedIndexTwo)
    }

    fun endedAtTapped(view: View) {
        mFieldIndicator = presenter.ENDED_AT
        showNumberPicker(presenter.getMetricForField(presenter.ENDED_AT), presenter.endWeightIndex, presenter.endWeightIndexTwo)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful result for the custom-type request is handled. If data or its extra is
        // missing, the text view is cleared and the presenter receives an empty string.
        if (resultCode == Activity.RESULT_OK && requestCode == Extra.REQ_CODE_CUSTOM_TYPE.ordinal) {
            val customType = data?.getStringExtra(Extra.KEY_CUSTOM_TYPE.name)
            findViewById<TextView>(R.id.bottleTypeTextView).text = customType
            presenter.updateBottleType(customType ?: "")
        }
    }

    /**
     * True only for a new entry, not when an existing one is being edited.
     */
    override fun willAnimateUp(): Boolean {
        return !presenter.isEditing
    }

    /**
     * The formatted result goes to whichever field mFieldIndicator names. The raw millilitre count
     * and the same indicator go to the presenter, so it can store the value against that field.
     */
    override fun onFinishedPickingMl(result: String, ml: Int, metric: VolumeType) {
        if (mFieldIndicator == presenter.AMOUNT_FED) {
            findViewById<TextView>(R.id.amountFedTextView).text = result
        } else if (mFieldIndicator == presenter.STARTED_AT) {
            findViewById<TextView>(R.id.startedAtTextView).text = result
        } else if (mFieldIndicator == presenter.ENDED_AT) {
            findViewById<TextView>(R.id.endedAtTextView).text = result
        }
        presenter.onFinishedPickingMl(ml, mFieldIndicator)
    }

    /**
     * Same routing as the millilitre callback, except that the presenter gets the whole and
     * decimal ounce parts separately.
     */
    override fun onFinishedPickingOz(result: String, ozWhole: Float, ozDecimal: Float, metric: VolumeType) {
        if (mFieldIndicator == presenter.AMOUNT_FED) {
            findViewById<TextView>(R.id.amountFedTextView).text = result
        } else if (mFieldIndicator == presenter.STARTED_AT) {
            findViewById<TextView>(R.id.startedAtTextView).text = result
        } else if (mFieldIndicator == presenter.ENDED_AT) {
            findViewById<TextView>(R.id.endedAtTextView).text = result
        }
        presenter.onFinishedPickingOz(ozWhole, ozDecimal, mFieldIndicator)
    }
}

/*
 * Lets the user edit nursing tracking settings: whether bottle feeds are included, which breast to
 * filter by, whether data is tracked by time or by amount, and the volume per minute used for
 * amounts. Each edit goes straight into a NursingTrackingSettingsPresenter that is created with
 * the activity. Volumes are stored in ounces and converted to millilitres only for display and
 * picking. The breast choice comes back from SelectBreastTypeActivity through onActivityResult,
 * and volume choices arrive through the picker listener callbacks.
 */
package com.galbetra.babynursing.nursing

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.Switch
import android.widget.TextView

import com.galbetra.babynursing.R
import com.galbetra.babynursing.managers.Conversion
import com.galbetra.babynursing.managers.SharedPreferencesMgr
import com.galbetra.babynursing.model.UserSettings
import com.galbetra.babynursing.pickers.AmountConsumedNumberPicker
import com.galbetra.babynursing.shared.SharedPresenter
import com.galbetra.babynursing.shared.TrackingSettingsActivity
import com.galbetra.babynursing.shared.TrackingSettingsPresenter
import com.galbetra.babynursing.types.BreastType
import com.galbetra.babynursing.types.DataType
import com.galbetra.babynursing.types.Extra
import com.galbetra.babynursing.types.VolumeType
import com.galbetra.babynursing.utils.ExpandingAnimator

class NursingTrackingSettingsActivity : TrackingSettingsActivity(), AmountConsumedNumberPicker.AmountConsumedListener {

    /**
     * Built during construction, so the nursing setting is already loaded when onCreate runs;
     * trackingSetting hands this same presenter to the base class.
     */
    private val presenter = NursingTrackingSettingsPresenter()
    /**
     * Assigned in setupViews; onDataTypeTapped expands it for amount and collapses it for time, so
     * those taps depend on onCreate having run.
     */
    lateinit var mDataByAmountAnimator: ExpandingAnimator
    lateinit var mVolumeNumberPicker: AmountConsumedNumberPicker

    // Preference key remembering that the amount explanation dialog was shown
    val hasShownAmountDialogKey = "amount_msg"

    override fun getColorId(): Int
        = R.color.colorPrimary

    override val trackingSetting: TrackingSettingsPresenter
        get() = presenter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_nursing_tracking_settings)

        setupViews()
    }

    private fun setupViews() {
        mDataByAmountAnimator = ExpandingAnimator(findViewById<RelativeLayout>(R.id.volumePerMinuteRelativeLayout))
        // Initial visibility is set directly rather than animated, so the volume row starts hidden
        // in time mode and shown otherwise.
        if (presenter.isTimeButtonSelected) {
            (findViewById<View>(R.id.volumePerMinuteRelativeLayout) as RelativeLayout).visibility = View.GONE
        } else {
            (findViewById<View>(R.id.volumePerMinuteRelativeLayout) as RelativeLayout).visibility = View.VISIBLE
        }

        // Prefixes the unit onto the label's layout text; the stored value is in ounces, so the ml
        // branch converts it while the oz branch prints it unchanged.
        val sb = StringBuilder((findViewById<View>(R.id.volumePerMinuteLabelTextView) as TextView).text.toString())
        if (presenter.userSettingsVolumeType == VolumeType.Ml.typeName) {
            (findViewById<View>(R.id.volumePerMinuteLabelTextView) as TextView).text = sb.insert(0, "ml ")
            (findViewById<View>(R.id.volumePerMinuteTextView) as TextView).text = String.format("%s mls", Conversion.convertToMlFromOz(presenter.ozPerMinute).toString())
        } else {
            (findViewById<View>(R.id.volumePerMinuteLabelTextView) as TextView).text = sb.insert(0, "oz ")
            (findViewById<View>(R.id.volumePerMinuteTextView) as TextView).text = String.format("%s ozs", presenter.ozPerMinute.toString())
        }

        (findViewById<View>(R.id.filterByBottleSwitch) as Switch).setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {
                (this@NursingTrackingSettingsActivity.findViewById<View>(R.id.dailyAvgButton) as Button).performClick()
                (this@NursingTrackingSettingsActivity.findViewById<View>(R.id.timeButton) as Button).performClick()
            }

            (this@NursingTrackingSettingsActivity.findViewById<View>(R.id.cumulativeButton) as Button).isClickable = !isChecked
            (this@NursingTrackingSettingsActivity.findViewById<View>(R.id.amountButton) as Button).isClickable = !isChecked

            // Turning bottle on first simulates taps on the daily-average and time buttons, then
            // locks the cumulative and amount buttons, so amount mode can't be picked while bottle
            // feeds are included. Because the switch is set from presenter.includeBottle only
            // after this listener is attached, a state change at startup runs the listener as
            // well.
            presenter.setIncludeBottle(isChecked)
        }

        (findViewById<View>(R.id.filterByBottleSwitch) as Switch).isChecked = presenter.includeBottle
        (findViewById<View>(R.id.breastTypeTextView) as TextView).text = presenter.breastString
    }

    /**
     * Request code for the breast picker; onActivityResult does not check it and acts on any
     * RESULT_OK.
     */
    val BREAST_REQ_CODE = 2
    fun filterByBreastTapped(v: View) {
        val intent = Intent(this, SelectBreastTypeActivity::class.java)
        // Passes the current breast value so the picker can mark it; presenter.breastType uses !!,
        // so a stored breast value is required here.
        intent.putExtra(Extra.KEY_NURSING_BREAST.name, presenter.breastType)
        startActivityForResult(intent, BREAST_REQ_CODE)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A picker closed with Back returns 0, which is not RESULT_OK, so the stored breast is
        // left as it was.
        if (resultCode == RESULT_OK) {
            // Falls back to 2 when the result has no breast extra; the cast relies on the extra
            // being an Int, as SelectBreastTypeActivity stores it.
            var breastType = 2
            val selected = data?.extras?.get(Extra.KEY_NURSING_BREAST.name)
            if (selected != null) {
                breastType = selected as Int
            }
            // The label here shows the enum name, while setupViews shows presenter.breastString.
            presenter.setBreastType(breastType)
            (findViewById<View>(R.id.breastTypeTextView) as TextView).text = BreastType.getBreastType(breastType).name
        }
    }

    fun onDataTypeTapped(v: View) {
        when (v.id) {
            R.id.timeButton -> {
                presenter.timeTapped()
                // Collapses the volume-per-minute row, which is only used in amount mode.
                mDataByAmountAnimator.reverse()
            }
            R.id.amountButton -> {
                // The explanation dialog appears only on the first amount tap; the flag is saved
                // right after showing it, so later taps skip it.
                if (!SharedPreferencesMgr.getPreferences(this).getBoolean(hasShownAmountDialogKey, false)) {
                    val title = getString(R.string.tracking_amount_selected_title)
                    val body = getString(R.string.tracking_amount_selected_body)
                    SharedPresenter.buildDialogWith(this, title, body).show()
                    SharedPreferencesMgr.addToSharedPreferences(this, hasShownAmountDialogKey, true)
                }
                presenter.amountTapped()
                mDataByAmountAnimator.start()
            }
        }

        // Runs after either button branch to refresh the button colours.
        updateButtonColors(DataType.Amount)
    }

    override fun onSelectionChanged(`object`: Any?) {
        // Null or a DataType means the data type may have changed, so both buttons are recoloured
        // from the presenter's stored type; other selection objects are ignored.
        if (`object` == null || `object` is DataType) {
            setButtonColor(findViewById<View>(R.id.timeButton) as Button, presenter.isTimeButtonSelected)
            setButtonColor(findViewById<View>(R.id.amountButton) as Button, presenter.isAmountButtonSelected)
        }
    }

    override fun onFinishedPickingMl(stringMl: String, ml: Int, metric: VolumeType) {
        (findViewById<View>(R.id.volumePerMinuteTextView) as TextView).text = stringMl

        // The picker's text is shown as given, but the value is stored in ounces converted from
        // the whole millilitres.
        presenter.setOzPerMinute(Conversion.convertToOzFromMl(ml.toFloat()))
    }

    override fun onFinishedPickingOz(stringOzs: String, wholeOz: Float, decimalOz: Float, metric: VolumeType) {
        (findViewById<View>(R.id.volumePerMinuteTextView) as TextView).text = stringOzs

        // decimalOz counts tenths, e.g. whole 2 and decimal 3 give 2.3 oz.
        val oz = wholeOz + decimalOz * 0.1f
        presenter.setOzPerMinute(oz)
    }

    fun onVolumePerMinuteTapped(v: View) {
        // Opens the picker at the stored value: the ml picker gets only index 0, the oz picker
        // gets whole ounces and tenths. The choice comes back through onFinishedPickingMl or
        // onFinishedPickingOz.
        val ozPerMin = presenter.ozPerMinuteIndices
        if (UserSettings.getInstance().volumeMetric == VolumeType.Ml.typeName) {
            val fragment = AmountConsumedNumberPicker.newInstanceMl(ozPerMin[0], this)
            fragment.show(fragmentManager, "ml_picker")
        } else {
            val fragment = AmountConsumedNumberPicker.newInstanceOz(ozPerMin[0], ozPerMin[1], this)
            fragment.show(fragmentManager, "oz_picker")
        }
    }
}

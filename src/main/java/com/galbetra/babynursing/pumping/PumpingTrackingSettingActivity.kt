/*
 * Screen for the pumping tracking settings. It lets the user pick whether to track time or amount,
 * turn breast milk inventory tracking on or off, and set the inventory amount with a number picker
 * in ml or oz. All state lives in the presenter's PumpingSetting. The activity reads it to draw
 * views and writes to it through presenter calls. Picker results come back through the
 * AmountConsumedListener callbacks, which store the chosen amount in the presenter.
 */
package com.galbetra.babynursing.pumping

import android.app.AlertDialog
import android.app.DialogFragment
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.Switch
import android.widget.TextView
import com.galbetra.babynursing.R
import com.galbetra.babynursing.model.CurrentBaby
import com.galbetra.babynursing.pickers.AmountConsumedNumberPicker
import com.galbetra.babynursing.shared.TrackingSettingsActivity
import com.galbetra.babynursing.shared.TrackingSettingsPresenter
import com.galbetra.babynursing.types.DataType
import com.galbetra.babynursing.types.VolumeType
import com.galbetra.babynursing.utils.ExpandingAnimator

class PumpingTrackingSettingActivity : TrackingSettingsActivity(), AmountConsumedNumberPicker.AmountConsumedListener {
    /**
     * Wraps the inventory layout. It is assigned in setupViews and used only by the switch
     * listener, so it exists before any toggle can happen.
     */
    lateinit var mPumpingInventoryAnimator: ExpandingAnimator
    /**
     * Created with the activity, so the pumping settings are loaded from TrackingSettingsMgr at
     * construction time.
     */
    val presenter = PumpingTrackingSettingPresenter()

    override fun settingsPresenter(): TrackingSettingsPresenter {
        return presenter
    }

     override fun getColorId(): Int {
        return R.color.colorPrimaryPumping
     }

    /**
     * Only a null or DataType selection repaints. Both buttons take their look from the
     * presenter's stored dataType, so a tap on one updates both.
     */
    override fun onSelectionChanged(selection: Any?) {
        if (selection == null || selection is DataType) {
            val timeButton: Button = findViewById(R.id.timeButton)
            setButtonColor(timeButton, presenter.isTimeButtonSelected)

            val amountButton: Button = findViewById(R.id.amountButton)
            setButtonColor(amountButton, presenter.isAmountButtonSelected)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pumping_tracking_setting)
        val titleTextView: TextView = findViewById(R.id.toolbarTitleTextView)
        titleTextView.text = title

        setupViews()
    }

    /**
     * The presenter's dataType is changed before the buttons are repainted, so the repaint reads
     * the new choice.
     */
    fun onDataTypeTapped(view: View) {
        when (view.id) {
            R.id.timeButton -> presenter.timeTapped()
            R.id.amountButton -> presenter.amountTapped()
        }
        updateButtonColors(DataType.Amount)
    }

    private fun setupViews() {
        mPumpingInventoryAnimator = ExpandingAnimator(findViewById<RelativeLayout>(R.id.pumpingSettingsInventoryRelativeLayout))
        // setup views
        if (presenter.isPumpingInventoryOn) {
            // INVISIBLE hides the inventory row but keeps its layout space, so the row can later
            // be expanded in place.
            findViewById<RelativeLayout>(R.id.pumpingSettingsInventoryRelativeLayout).visibility = View.VISIBLE
            // The checked state is set before the listener is attached below, so this initial
            // value does not open the delete dialog.
            findViewById<Switch>(R.id.pumpingSettingSwitch).isChecked = true
        } else {
            findViewById<RelativeLayout>(R.id.pumpingSettingsInventoryRelativeLayout).visibility = View.INVISIBLE
            findViewById<Switch>(R.id.pumpingSettingSwitch).isChecked = false
        }
        // format pumping inventory text
        val pumpingInventoryTextView: TextView = findViewById(R.id.pumpingSettingInventoryTextView)
        // The volume type name is followed by a literal "s". For example, 12.46 with a type name T
        // renders as "12.5 Ts". The decimal separator follows the default locale.
        val format = "%.1f %ss"
        val pumpingInventoryString = java.lang.String.format(format, presenter.pumpingInventory, presenter.userSettingsVolumeType)
        pumpingInventoryTextView.text = pumpingInventoryString

        // Toggle Inventory
        var wasCancelPressed = false
        // Unchecking the switch asks for confirmation before clearing the inventory. Checking it
        // recalculates the inventory and expands the row.
        findViewById<Switch>(R.id.pumpingSettingSwitch).setOnCheckedChangeListener { buttonView, isChecked ->
            if (!isChecked) {
                // The dialog cannot be dismissed by tapping outside it. The user must choose Yes
                // or Cancel, and the switch stays unchecked until then.
                AlertDialog.Builder(this)
                        .setTitle("Delete Inventory Data?")
                        .setMessage("Turning off inventory will clear all pumping inventory data. Are you sure?")
                        .setPositiveButton("Yes") { _dialog, _which ->
                            presenter.setTrackingInventory(isChecked)
                            // Collapses the inventory row and zeroes the stored ounce amount to
                            // match the cleared display.
                            mPumpingInventoryAnimator.reverse()
                            presenter.updatePumpingInventoryWithOz(0.0f)
                            findViewById<TextView>(R.id.pumpingSettingInventoryTextView).text = "0.0 oz"
                        }
                        .setNegativeButton("Cancel") { _dialog, _which  ->
                            wasCancelPressed = true;
                            // Re-checking the switch fires this listener again with isChecked
                            // true. The flag makes that pass skip the recalculation and only reset
                            // itself.
                            findViewById<Switch>(R.id.pumpingSettingSwitch).isChecked = true }
                        .setCancelable(false)
                        .show()
            } else {
                // Entered only for a real toggle, not for the re-check made by a cancelled dialog.
                if (!wasCancelPressed) {
                    presenter.setTrackingInventory(isChecked)
                    // Replaces the stored inventory with the sum of pumpings since lastTrackedDate
                    // and moves lastTrackedDate to now. The returned total is ignored because
                    // pumpingInventory reads the stored value.
                    presenter.calculateInventory(CurrentBaby.getInstance().id, presenter.mTrackingSetting.lastTrackedDate)
                    // format pumping inventory text
                    val pumpingInventoryTextView: TextView = findViewById(R.id.pumpingSettingInventoryTextView)
                    val format = "%.1f %ss"
                    val pumpingInventoryString = java.lang.String.format(format, presenter.pumpingInventory, presenter.userSettingsVolumeType)
                    pumpingInventoryTextView.text = pumpingInventoryString
                    // Expands the row after its text has been updated, so it does not open on a
                    // stale amount.
                    mPumpingInventoryAnimator.start()
                }
                // the switch was only re-checked by a cancelled dialog; handle the next toggle normally
                wasCancelPressed = false
            }
        }

    }

    /**
     * The user's volume metric chooses the picker. The ml picker starts at the inventory in whole
     * ml. The oz picker starts at the whole and tenths digits of the stored ounces.
     */
    fun onInventoryTapped(view: View) {
        val pickerDialog: DialogFragment
        val tag: String
        if (presenter.userSettingsVolumeType == VolumeType.Ml.typeName) {
            tag = "ml_picker"
            pickerDialog = AmountConsumedNumberPicker.newInstanceMl(presenter.mlIndexForPicker, this)
        } else {
            tag = "oz_picker"
            pickerDialog = AmountConsumedNumberPicker.newInstanceOz(presenter.ozIndexForPicker, presenter.ozDecimalIndexForPicker, this).setZero(true)
        }

        // The tag tells the two picker kinds apart in the fragment manager.
        pickerDialog.show(fragmentManager, tag)
    }

    /**
     * The picker's display string is shown as is. The stored amount is converted to ounces by the
     * presenter.
     */
    override fun onFinishedPickingMl(oz_ml: String, ml: Int, metric: VolumeType) {
        findViewById<TextView>(R.id.pumpingSettingInventoryTextView).text = oz_ml
        presenter.updatePumpingInventoryWithMl(ml.toFloat())
    }

    override fun onFinishedPickingOz(oz_ml: String, ozWhole: Float, ozDecimal: Float, metric: VolumeType) {
        findViewById<TextView>(R.id.pumpingSettingInventoryTextView).text = oz_ml
        // The picker's decimal is the tenths digit: ozWhole 3 and ozDecimal 5 give 3.5 oz.
        presenter.updatePumpingInventoryWithOz(ozWhole + ozDecimal * 0.1f)
    }
}

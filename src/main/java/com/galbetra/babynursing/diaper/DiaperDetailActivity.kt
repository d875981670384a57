/*
 * Shows one diaper entry for viewing or editing, backed by a DiaperDetailPresenter built from the
 * model whose id arrives in the launching intent. Taps on buttons and pickers go to presenter
 * setters. The presenter drives the screen back through the update* and show* callbacks of
 * DiaperActivityListener. Brand, size and description are edited in child activities whose results
 * return through onActivityResult, keyed by Extra ordinals. Done saves and then sets an alarm, and
 * delete removes the model and cancels that tracking type's alarm. Every handler reads mPresenter,
 * so all of them depend on initialize having run first.
 */
package com.galbetra.babynursing.diaper

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.galbetra.babynursing.R
import com.galbetra.babynursing.alarm.AlarmMgr
import com.galbetra.babynursing.managers.ModelMgr
import com.galbetra.babynursing.model.CurrentBaby
import com.galbetra.babynursing.model.Diaper
import com.galbetra.babynursing.model.DiaperInventory
import com.galbetra.babynursing.model.GeneralTracking
import com.galbetra.babynursing.shared.AdditionalInfoActivity
import com.galbetra.babynursing.shared.AdditionalInfoPresenter
import com.galbetra.babynursing.shared.CustomTypeActivity
import com.galbetra.babynursing.shared.RecentDescriptionActivity
import com.galbetra.babynursing.shared.SharedPresenter
import com.galbetra.babynursing.shared.ToolbarInterface
import com.galbetra.babynursing.types.CustomTypes
import com.galbetra.babynursing.types.Extra
import com.galbetra.babynursing.types.SoiledType
import com.galbetra.babynursing.types.TrackingType
import com.galbetra.babynursing.utils.DateUtility
import timber.log.Timber
import java.util.Calendar
import java.util.Date

class DiaperDetailActivity : AdditionalInfoActivity(),
    ToolbarInterface,
    DiaperInventoryPicker.DiaperPickerListener,
    DiaperDetailPresenter.DiaperActivityListener
{
    // The name and ordinal of this type serve as the alarm key and alarm id in cancelAlarm, and
    // the name is sent to the description screen.
    override val trackingType: TrackingType get() = TrackingType.TrackingTypeDiaper

    // Assigned only in setupPresenter, so reading it (or additionalInfoPresenter) before
    // initialize throws UninitializedPropertyAccessException.
    lateinit var mPresenter : DiaperDetailPresenter

    override val additionalInfoPresenter: AdditionalInfoPresenter get() = mPresenter.additionalInfoPresenter

    private fun cancelAlarm() {
        // Identifies the alarm by tracking type name, the diaper alarm label and the tracking type
        // ordinal, so it only matches an alarm registered with those same values.
        AlarmMgr.cancelAlarm(this,
            trackingType.name,
            getString(R.string.alarm_diaper),
            trackingType.ordinal)
    }

    // The cast needs each button's background to be a GradientDrawable, or it throws
    // ClassCastException. Selected buttons get a primary-color fill with white text, unselected
    // ones a white fill with primary text, and both get a 1-pixel primary stroke.
    private fun setButtonColor(button: Button, isOn: Boolean) {
        val selectedColor = ContextCompat.getColor(this, R.color.colorPrimaryDiaper)

        if(isOn) {
            (button.background as GradientDrawable).setColor(selectedColor)
            button.setTextColor(Color.WHITE)
        }
        else {
            (button.background as GradientDrawable).setColor(Color.WHITE)
            button.setTextColor(selectedColor)
        }

        (button.background as GradientDrawable).setStroke(1, selectedColor)
    }

    private fun setupPresenter() {
        // The model id travels under the KEY_TRACKING_TYPE key, not under a dedicated id key.
        val id = intent.getStringExtra(Extra.KEY_TRACKING_TYPE.name)

        mPresenter = DiaperDetailPresenter(ModelMgr.modelForId(id, Diaper::class.java), this)
        // When an existing entry is edited, the cancel label reads "back". For a new entry, the
        // cancel image button is hidden instead.
        if(mPresenter.isEditing) {
            findViewById<TextView>(R.id.toolbarCancelTextView).text = getString(R.string.back)
        }
        else {
            findViewById<ImageButton>(R.id.toolbarCancelButton).visibility = View.INVISIBLE
        }
    }

    private fun setupViews() {
        // The inventory row and the brand/size rows are mutually exclusive. Inventory mode shows
        // one inventory line in place of separate brand and size lines.
        if(mPresenter.isDiaperInventoryEnabled) {
            findViewById<TextView>(R.id.diaperInventoryLabelTextView).visibility = View.VISIBLE
            findViewById<TextView>(R.id.diaperInventoryTextView).visibility = View.VISIBLE
            findViewById<TextView>(R.id.diaperBrandLabelTextView).visibility = View.GONE
            findViewById<TextView>(R.id.diaperBrandTextView).visibility = View.GONE
            findViewById<TextView>(R.id.diaperSizeLabelTextView).visibility = View.GONE
            findViewById<TextView>(R.id.diaperSizeTextView).visibility = View.GONE
        }
        else {
            findViewById<TextView>(R.id.diaperInventoryLabelTextView).visibility = View.GONE
            findViewById<TextView>(R.id.diaperInventoryTextView).visibility = View.GONE
            findViewById<TextView>(R.id.diaperBrandLabelTextView).visibility = View.VISIBLE
            findViewById<TextView>(R.id.diaperBrandTextView).visibility = View.VISIBLE
            findViewById<TextView>(R.id.diaperSizeLabelTextView).visibility = View.VISIBLE
            findViewById<TextView>(R.id.diaperSizeTextView).visibility = View.VISIBLE
        }
    }

    // New entries slide up when the screen opens, while edits of existing entries do not.
    override fun willAnimateUp(): Boolean = !mPresenter.isEditing

    // The order matters: setupPresenter looks up toolbar views, which exist only after
    // setContentView, and setupViews and the title both read mPresenter.
    override fun initialize() {
        setContentView(R.layout.activity_diaper_detail)
        setupPresenter()
        setupViews()
        setToolbarTitle(mPresenter.title)
    }

    override fun setToolbarTitle(title: String) {
        findViewById<TextView>(R.id.toolbarTitleTextView).text = title
    }

    // Only RESULT_OK is handled, so a cancelled child screen leaves brand, size and description as
    // they were.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (resultCode == RESULT_OK) {
            var custom:Any? = null
            when (requestCode) {
                Extra.REQ_CODE_DIAPER_SIZE.ordinal -> {
                    // The value is read untyped. A missing or non-String value is only logged, and
                    // neither the presenter nor the label changes.
                    custom = data?.extras?.get(Extra.KEY_CUSTOM_TYPE.name)
                    if(custom is String)  {
                        mPresenter.setDiaperSize(custom)
                        findViewById<TextView>(R.id.diaperSizeTextView).text = custom
                    }
                    else{
                        Timber.e("diaperSize: null/not string")
                    }
                }

                Extra.REQ_CODE_DIAPER_BRAND.ordinal -> {
                    custom = data?.extras?.get(Extra.KEY_CUSTOM_TYPE.name)
                    if(custom is String) {
                        mPresenter.setDiaperBrand(custom)
                        findViewById<TextView>(R.id.diaperBrandTextView).text = custom
                    }
                    else {
                        Timber.e("diaperBrand: null/not string")
                    }
                }

                Extra.REQ_CODE_DESCRIPTION.ordinal -> {
                    // The description is written straight onto the model rather than through a
                    // presenter setter. Because of the safe call, a null mDiaper means only the
                    // label changes.
                    custom = data?.extras?.get(Extra.KEY_DESCRIPTION.name)
                    if(custom is String) {
                        findViewById<TextView>(R.id.descriptionTextView).text = custom
                        mPresenter.mDiaper?.diaperDescription = custom
                    }
                }
            }
        }
    }

    // The four soiled-type handlers only update the presenter; button colors change only when
    // updateSoiledType is called.
    fun onBMTapped(v: View) {
        mPresenter.setSoiledType(SoiledType.BowelMovement)
    }

    fun onBrandTapped(v: View) {
        // The current brand is sent as the starting value, and the chosen one returns under
        // REQ_CODE_DIAPER_BRAND.
        startActivityForResult(Intent(this,CustomTypeActivity::class.java).
            putExtra(Extra.KEY_CUSTOM_TYPE.name, CustomTypes.DiaperBrand.name).
            putExtra(Extra.KEY_DESCRIPTION.name, mPresenter.brand),
            Extra.REQ_CODE_DIAPER_BRAND.ordinal)
    }

    override fun onCancelClick(v: View?) {
        // Finishing here does not save, so unsaved edits are dropped.
        setResult(RESULT_CANCELED)
        finish()
    }

    fun onDateTapped(v: View) {
        DatePickerDialog(this, R.style.TimeAndDatePickerDialogTheme, onDateSetListener,
            mPresenter.year, mPresenter.month, mPresenter.day).apply {
            // The picker allows dates only from the current baby's birthday up to now.
            datePicker.minDate = CurrentBaby.getInstance().birthday.time
            datePicker.maxDate = DateUtility.nowWithNoSeconds().time
        }.show()
    }

    override fun onDeleteTapped(v: View) {
        // On confirm, the activity deletes the model, cancels the alarm and finishes with
        // RESULT_OK so the caller can refresh. Cancel only dismisses the dialog.
        AlertDialog.Builder(this).
            setMessage(getString(R.string.delete_dialog)).
            setPositiveButton("Delete") { _, _ ->
                mPresenter.deleteModel()
                cancelAlarm()
                setResult(RESULT_OK)
                finish()
            }.
            setNegativeButton("Cancel") { dialog, _ -> dialog?.dismiss() }.
            show()
    }

    fun onDescriptionTapped(v: View) {
        // The child screen receives the recent descriptions to pick from, the tracking type name
        // and the current text.
        startActivityForResult(Intent(this, RecentDescriptionActivity::class.java).
            putStringArrayListExtra(Extra.KEY_DESCRIPTION.name, mPresenter.recentsList).
            putExtra(Extra.KEY_TRACKING_TYPE.name, trackingType.name).
            putExtra(Extra.KEY_DESCRIPTION_BODY.name, mPresenter.description),
            Extra.REQ_CODE_DESCRIPTION.ordinal)
    }

    fun onDiaperSizeTapped(v: View) {
        startActivityForResult(Intent(this,CustomTypeActivity::class.java).
            putExtra(Extra.KEY_CUSTOM_TYPE.name, CustomTypes.DiaperSize.name).
            putExtra(Extra.KEY_DESCRIPTION.name, mPresenter.size),
            Extra.REQ_CODE_DIAPER_SIZE.ordinal)
    }

    fun onDoneClick(v: View) {
        // RESULT_OK is set before saving. If saveAll returns false the screen stays open and no
        // alarm is set, and the alarm is set only after a successful save.
        setResult(RESULT_OK)
        if(mPresenter.saveAll()) {
            mPresenter.setAlarm(this)
            finish()
        }
    }

    fun onDryTapped(v: View) {
        mPresenter.setSoiledType(SoiledType.Dry)
    }

    override fun onFinishedPickingDiaperInventory(diaperInventory: DiaperInventory?){
        // A null pick means no inventory: the brand and size rows are restored and the diaper is
        // flagged as not inventory tracked. A non-null pick shows its summary and becomes the
        // presenter's selected inventory.
        if(diaperInventory == null) {
            findViewById<TextView>(R.id.diaperInventoryLabelTextView).visibility = View.GONE
            findViewById<TextView>(R.id.diaperInventoryTextView).visibility = View.GONE
            findViewById<TextView>(R.id.diaperBrandLabelTextView).visibility = View.VISIBLE
            findViewById<TextView>(R.id.diaperBrandTextView).visibility = View.VISIBLE
            findViewById<TextView>(R.id.diaperSizeLabelTextView).visibility = View.VISIBLE
            findViewById<TextView>(R.id.diaperSizeTextView).visibility = View.VISIBLE
            mPresenter.mDiaper?.inventoryTracked = false
        }
        else {
            findViewById<TextView>(R.id.diaperInventoryTextView).text = diaperInventory.getDiaperInventoryStringForDetailsScreen()
            mPresenter.selectedInventory = diaperInventory
        }
    }

    fun onInventoryTapped(v: View) {
        Timber.d("inventoryTapped")
        // The picker lists the presenter's inventory and reports back to
        // onFinishedPickingDiaperInventory on this activity.
        showDialogFragment(DiaperInventoryPicker.newInstance(mPresenter.inventoryList, this), "inventory_picker")
    }

    fun onTimeTapped(v: View) {
        // The final false gives a 12-hour clock with AM/PM.
        TimePickerDialog(this, onTimeSetListener, mPresenter.hour, mPresenter.min, false).show()
    }

    fun onWetBMTapped(v: View) {
        mPresenter.setSoiledType(SoiledType.WetBowel)
    }

    fun onWetTapped(v: View) {
        mPresenter.setSoiledType(SoiledType.Wet)
    }

    private val onTimeSetListener =
        TimePickerDialog.OnTimeSetListener { _, hour, minute ->
            Calendar.getInstance().apply {
                // The listener keeps the date, seconds and milliseconds of the current start time
                // and replaces only the hour and minute.
                time = mPresenter.startTime
                set(Calendar.MINUTE, minute)
                set(Calendar.HOUR_OF_DAY, hour)
            }.also {
                // The check compares against the current moment. For example, with a start time of
                // today 08:15 and now 18:00, picking 21:40 gives a future time, so a toast is
                // shown and nothing changes. With a start time of yesterday, 21:40 yesterday is
                // accepted.
                if(it.time > Date()) {
                    Toast.makeText(this, "Cannot set an entry in the future.", Toast.LENGTH_SHORT).show()
                    return@OnTimeSetListener
                }

                // The presenter takes the combined date-time, and only the time label is refreshed
                // here.
                mPresenter.setTime(it.time)
                findViewById<TextView>(R.id.timeTextView).text = DateUtility.getTimeString(it.time)
            }
        }

    // Keeps the time of day from the current start time and replaces the year, month and day. The
    // month is 0-based for both DatePicker and Calendar, so it is passed through unchanged. The
    // picker's max date bounds only the day, so a result later than now (an earlier day's later
    // time of day moved to today) is refused with a toast, and the presenter keeps its old time.
    private val onDateSetListener =
        DatePickerDialog.OnDateSetListener {
                _, year, month, day ->
            Calendar.getInstance().apply {
                time = mPresenter.startTime
                set(Calendar.YEAR, year)
                set(Calendar.MONTH, month)
                set(Calendar.DAY_OF_MONTH, day)
            }.also {
                if(it.time > Date()) {
                    Toast.makeText(this, "Cannot set an entry in the future.", Toast.LENGTH_SHORT).show()
                    return@OnDateSetListener
                }

                mPresenter.setTime(it.time)
                findViewById<TextView>(R.id.dateTextView).text = DateUtility.getDateString(it.time)
            }
        }

    // The update* methods are the presenter's hooks for writing formatted text into the matching
    // views.
    override fun updateBrandTextView(text: String){
        findViewById<TextView>(R.id.diaperBrandTextView).text = text
    }

    override fun updateDateTextView(text: String) {
        findViewById<TextView>(R.id.dateTextView).text = text
    }

    override fun updateDescriptionTextView(text: String) {
        findViewById<TextView>(R.id.descriptionTextView).text = text
    }

    override fun updateInventoryTextView(inventoryText: String) {
        findViewById<TextView>(R.id.diaperInventoryTextView).text = inventoryText
    }

    override fun updateSizeTextView(text: String) {
        findViewById<TextView>(R.id.diaperSizeTextView).text = text
    }

    override fun updateSoiledType(soiledType: String?) {
        // All four buttons are reset first so that at most one stays highlighted. Any result of
        // soiledTypeFromString other than the four listed types, including from a null string,
        // leaves all four unselected.
        setButtonColor(findViewById(R.id.dryButton), false)
        setButtonColor(findViewById(R.id.wetButton), false)
        setButtonColor(findViewById(R.id.wetAndBowelButton), false)
        setButtonColor(findViewById(R.id.bowelMovementButton), false)

        when (SoiledType.soiledTypeFromString(soiledType)) {
            SoiledType.Dry -> setButtonColor(findViewById(R.id.dryButton), true)

            SoiledType.Wet -> setButtonColor(findViewById(R.id.wetButton), true)

            SoiledType.BowelMovement -> setButtonColor(findViewById(R.id.bowelMovementButton), true)

            SoiledType.WetBowel -> setButtonColor(findViewById(R.id.wetAndBowelButton), true)

            else -> {//do nothing
            }
        }
    }

    override fun updateTimeTextView(text: String) {
        findViewById<TextView>(R.id.timeTextView).text = text
    }

    override fun showDialog(title: String, message: String) {
        // Dialog building lives in SharedPresenter, so this method only shows the result.
        SharedPresenter.buildDialogWith(this, title, message).show()
    }

    override fun showOverlappedTimesDialog(overlappedEntry: GeneralTracking) {
        // Shows the dialog SharedPresenter builds for an entry whose times overlap this one.
        SharedPresenter.buildOverlappedTimesAlertDialog(this, overlappedEntry).show()
    }
}

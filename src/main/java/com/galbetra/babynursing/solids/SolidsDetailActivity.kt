/*
 * Screen for creating or editing a solids entry. It keeps all entry state in a
 * SolidsDetailPresenter, which setupPresenter builds during initialize. Date and time pickers,
 * along with the food and meal-type sub-activities, write their results into the presenter first
 * and then refresh the matching label. The presenter calls back through the listener methods to
 * update labels or show missing-field alerts. Done saves the entry and schedules an alarm, delete
 * removes the model, and both return RESULT_OK to the caller.
 */
package com.galbetra.babynursing.solids

import android.app.Activity
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Intent
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import com.galbetra.babynursing.R
import com.galbetra.babynursing.alarm.AlarmMgr
import com.galbetra.babynursing.managers.ModelMgr
import com.galbetra.babynursing.model.CurrentBaby
import com.galbetra.babynursing.model.Solids
import com.galbetra.babynursing.shared.AdditionalInfoActivity
import com.galbetra.babynursing.shared.AdditionalInfoPresenter
import com.galbetra.babynursing.shared.CustomTypeActivity
import com.galbetra.babynursing.shared.RecentDescriptionActivity
import com.galbetra.babynursing.shared.ToolbarInterface
import com.galbetra.babynursing.types.Extra
import com.galbetra.babynursing.types.TrackingType
import com.galbetra.babynursing.utils.DateUtility
import java.util.Calendar
import java.util.Date
import timber.log.Timber

class SolidsDetailActivity : AdditionalInfoActivity(), ToolbarInterface, SolidsDetailPresenter.SolidsActivityListener {

    override val trackingType: TrackingType
        get() = TrackingType.TrackingTypeSolids

    /**
     * Assigned in setupPresenter, which initialize calls; the picker listeners and
     * additionalInfoPresenter read it, so they must not run before then.
     */
    lateinit var presenter: SolidsDetailPresenter

    override val additionalInfoPresenter: AdditionalInfoPresenter
        get() = presenter.additionalInfoPresenter

    //listeners
    private val onDateSetListener = DatePickerDialog.OnDateSetListener { _, year, month, dayOfMonth ->
        val calendar = Calendar.getInstance()
        // Starting from the current start time keeps its hour and minute, so 14:30 on the 3rd
        // becomes 14:30 on the 5th when the 5th is picked.
        calendar.time = presenter.startTime
        calendar.set(Calendar.YEAR, year)
        calendar.set(Calendar.MONTH, month)
        calendar.set(Calendar.DATE, dayOfMonth)
        // A future result is rejected, and presenter.time and the label stay as they were.
        if (calendar.time.after(Date())) {
            Toast.makeText(this, "Cannot set an entry in the future.", Toast.LENGTH_SHORT).show()
            return@OnDateSetListener
        }
        presenter.setTime(calendar.time)
        val dateTextView = findViewById<TextView>(R.id.dateTextView)
        dateTextView.text = DateUtility.getDateString(calendar.time)
    }

    private val onTimeSetListener = TimePickerDialog.OnTimeSetListener { _, hourOfDay, minute ->
        val calendar = Calendar.getInstance()
        // Only the hour and minute change here, so the date and any seconds come from the existing
        // start time.
        calendar.time = presenter.startTime
        calendar.set(Calendar.MINUTE, minute)
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay)
        // The time dialog has no upper bound, so a later hour today is caught here and leaves the
        // stored time unchanged.
        if (calendar.time.after(Date())) {
            Toast.makeText(this, "Cannot set an entry in the future.", Toast.LENGTH_SHORT).show()
            return@OnTimeSetListener
        }
        presenter.setTime(calendar.time)
        val timeTextView: TextView = findViewById(R.id.timeTextView)
        timeTextView.text = DateUtility.getTimeString(calendar.time)
    }

    override fun initialize() {
        setContentView(R.layout.activity_solids_detail)
        setupPresenter()
        this.setToolbarTitle(this.presenter.title)
    }

    //activity result
    override fun onActivityResult (requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // A non-OK result is checked first, so a cancelled sub-activity never touches the
        // presenter whatever its request code.
        when {
            resultCode != Activity.RESULT_OK -> {
                // no action
            }
            // Request codes are enum ordinals and must match the ones passed to
            // startActivityForResult in onFoodTapped and onMealTypeTapped.
            requestCode == Extra.REQ_CODE_CUSTOM_TYPE.ordinal -> {
                val act = data
                var mealType: Any? = null
                if (act != null) {
                    val bundle = act.extras
                    if (bundle != null) {
                        mealType = bundle[Extra.KEY_CUSTOM_TYPE.name]
                    }
                }

                // The is-check also rejects null; a valid value goes to the presenter first and
                // then to the label.
                if ((mealType != null) && (mealType is String)) {
                    presenter.setMealType(mealType)
                    updateMealType(mealType)
                }
                else {
                    Timber.e("mealType: null/not string")
                }
            }
            requestCode == Extra.REQ_CODE_DESCRIPTION.ordinal -> {
                val act = data
                var mealDescription: Any? = null
                if (act != null) {
                    val bundle = act.extras
                    if (bundle != null) {
                        mealDescription = bundle[Extra.KEY_DESCRIPTION.name]
                    }
                }

                if ((mealDescription != null) && (mealDescription is String)) {
                    // The returned description is stored and shown but not added to
                    // presenter.recentsList here.
                    presenter.setMealDescription(mealDescription)
                    updateMealDescription(mealDescription)
                }
                else {
                    Timber.e("mealDescription: null/not string")
                }
            }
        }
    }

    //button actions
    override fun onCancelClick(view: View?) {
        // Nothing is saved on cancel.
        setResult(Activity.RESULT_CANCELED)
        finish()
    }

    override fun onDeleteTapped (view: View) {
        android.app.AlertDialog.Builder(this)
                .setMessage(getString(R.string.delete_dialog))
                .setPositiveButton("Delete") { _, _ ->
                    presenter.deleteModel()
                    // RESULT_OK after a delete tells the caller the stored data changed.
                    this.setResult(Activity.RESULT_OK)
                    finish()
                }
                .setNegativeButton("Cancel") { dialog, _ ->
                    dialog?.dismiss()
                }
                .show()
    }

    fun onDoneClick(view: View) {
        // The result is set before saving, so a failed save leaves the screen open with RESULT_OK
        // already set. The alarm is scheduled only when saveAll succeeds.
        this.setResult(Activity.RESULT_OK)
        val success = presenter.saveAll()
        if (success) {
            presenter.setAlarm(this)
            finish()
        }
    }

    fun onFoodTapped (view: View) {
        // The current description goes out under KEY_DESCRIPTION_BODY and the recents list under
        // KEY_DESCRIPTION, and the reply carries the chosen description back under
        // KEY_DESCRIPTION.
        this.startActivityForResult(Intent(this, RecentDescriptionActivity::class.java)
                .putExtra(Extra.KEY_TRACKING_TYPE.name, TrackingType.TrackingTypeSolids.name)
                .putExtra(Extra.KEY_DESCRIPTION_BODY.name, presenter.mealDescription)
                .putExtra(Extra.KEY_DESCRIPTION.name, presenter.recentsList), Extra.REQ_CODE_DESCRIPTION.ordinal)
    }

    fun onMealTypeTapped (view: View) {
        this.startActivityForResult(Intent(this, CustomTypeActivity::class.java)
                .putExtra(Extra.KEY_CUSTOM_TYPE.name, TrackingType.TrackingTypeSolids.name)
                .putExtra(Extra.KEY_DESCRIPTION.name, presenter.mealType), Extra.REQ_CODE_CUSTOM_TYPE.ordinal)
    }

    fun onTimeTapped (view: View) {
        // The false argument shows a 12-hour clock; the dialog starts from the presenter's stored
        // hour and minute.
        TimePickerDialog(this, onTimeSetListener, presenter.hour, presenter.min, false).show()
    }

    fun onDateTapped (view: View) {
        val datePickerDialog = DatePickerDialog(this, R.style.TimeAndDatePickerDialogTheme, onDateSetListener, presenter.year, presenter.month, presenter.day)
        // The selectable range runs from the baby's birthday to now with seconds dropped, so the
        // picker itself already blocks future dates.
        datePickerDialog.datePicker.minDate = CurrentBaby.getInstance().birthday.time
        datePickerDialog.datePicker.maxDate = DateUtility.nowWithNoSeconds().time
        datePickerDialog.show()
    }

    override fun willAnimateUp(): Boolean {
        // New entries animate in, and entries being edited do not.
        return !presenter.isEditing
    }

    //setup
    fun setupPresenter() {
        // The KEY_TRACKING_TYPE extra is used as the model id here, and the result is passed to
        // the presenter as the entry to edit.
        val solids = ModelMgr.modelForId(intent.getStringExtra(Extra.KEY_TRACKING_TYPE.name), Solids::class.java)
        val bundle = intent.extras
        // This is null when the intent has no extras or no list under that key, and the presenter
        // accepts it as nullable.
        val recentsList: ArrayList<String>? = bundle?.getStringArrayList(Extra.KEY_DESCRIPTION.name)
        presenter = SolidsDetailPresenter(solids, this, recentsList)

        val cancelTextView = findViewById<TextView>(R.id.toolbarCancelTextView)
        // Editing relabels the cancel text as "Back", while a new entry keeps the text but hides
        // the cancel image button.
        if (presenter.isEditing) {
            cancelTextView.text = "Back"
        }
        else {
            val cancelButton = findViewById<ImageButton>(R.id.toolbarCancelButton)
            cancelButton.visibility = View.INVISIBLE
        }
    }

    //update ui
    override fun updateDateTextView(text: String) {
        val textView: TextView = findViewById(R.id.dateTextView)
        textView.text = text
    }

    override fun updateMealDescription(description: String) {
        findViewById<TextView>(R.id.foodTextView).text = description
    }

    override fun updateMealType(mealType: String) {
        val textView = findViewById<TextView>(R.id.mealTypeTextView)
        textView.text = mealType
    }

    override fun updateTimeTextView(text: String) {
        val textView: TextView = findViewById(R.id.timeTextView)
        textView.text = text
    }

    //alerts
    override fun showMissingFood() {
        AlertDialog.Builder(this)
                .setMessage("Please enter meal consumed.")
                .setPositiveButton("OK") { dialog, _ ->
                    dialog.dismiss()
                }
                .show()
    }

    override fun showMissingMealType() {
        AlertDialog.Builder(this)
                .setMessage("Please enter a meal type.")
                .setPositiveButton("OK") { dialog, _ ->
                    dialog.dismiss()
                }
                .show()
    }

    private fun cancelAlarm() {
        // The tracking type name and ordinal identify which scheduled solids alarm AlarmMgr
        // cancels.
        AlarmMgr.cancelAlarm(this, trackingType.name, getString(R.string.alarm_solids), trackingType.ordinal)
    }

    override fun setToolbarTitle(title: String) {
        val titleTextView = findViewById<TextView>(R.id.toolbarTitleTextView)
        titleTextView.text = title
    }
}

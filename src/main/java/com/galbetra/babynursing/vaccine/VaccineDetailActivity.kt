/*
 * Shows one vaccination record for viewing or editing, or a blank one when no record id arrives,
 * and writes it back when Done is tapped. initialize loads the record into the fields and then
 * wires the two switches. The switches' animators grow or shrink the related rows while keeping
 * the ignored and vaccinated flags of the shared vaccine object in step. The age picker, date
 * dialog and note screen each write their result straight into that object. onDoneClick trims the
 * name, rejects a blank one, saves, hands the record to the additional-info presenter and
 * reschedules the vaccination alarm, and delete removes the record and resets the alarm.
 */
package com.galbetra.babynursing.vaccine

import android.animation.ValueAnimator
import android.app.Activity
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.app.DatePickerDialog.OnDateSetListener
import android.content.Intent
import android.text.Editable
import android.view.KeyEvent
import android.view.View
import android.widget.DatePicker
import com.galbetra.babynursing.R
import com.galbetra.babynursing.StartApp
import com.galbetra.babynursing.alarm.AlarmMgr
import com.galbetra.babynursing.managers.CouchLiteMgr
import com.galbetra.babynursing.managers.ModelMgr
import com.galbetra.babynursing.model.CurrentBaby
import com.galbetra.babynursing.model.Vaccine
import com.galbetra.babynursing.pickers.AgeNumberPicker
import com.galbetra.babynursing.shared.AdditionalInfoActivity
import com.galbetra.babynursing.shared.AdditionalInfoPresenter
import com.galbetra.babynursing.shared.NoteActivity
import com.galbetra.babynursing.types.DateIntervalType
import com.galbetra.babynursing.types.Extra
import com.galbetra.babynursing.types.TrackingType
import com.galbetra.babynursing.types.VaccineType
import kotlinx.android.synthetic.main.activity_vaccine_detail.*
import timber.log.Timber
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class VaccineDetailActivity : AdditionalInfoActivity(), AgeNumberPicker.PickerListener {

    /**
     * These are empty placeholders until the setup methods replace them with animators running a
     * fraction from 0 to 1 that scales one row's height; start expands the row and reverse
     * collapses it.
     */
    private var expandingRowAnimator1 = ValueAnimator()
    private var expandingRowAnimator2 = ValueAnimator()
    private var expandingRowAnimator3 = ValueAnimator()

    private var presenter = VaccineDetailPresenter()
    /**
     * Holds "add" for a new record; any other value is the id loaded in setupExistedDoc.
     */
    private var docId = ""
    private var vaccineType = VaccineType.Upcoming.ordinal
    /**
     * Starts as a new record for the current baby and is replaced by the stored one when an id is
     * passed; every handler edits this object directly.
     */
    private var vaccine = Vaccine(CurrentBaby.instance.id)

    /**
     * Formats with two-digit month and day and a four-digit year in US order, both for display and
     * for the date picker's result.
     */
    private val sdf = SimpleDateFormat("MM/dd/yyyy", Locale.US)

    // ====================================================
    //                      ALARM
    // ====================================================

    private fun cancelAlarm() {
        // Identifies the alarm by the vaccination tracking type's name and ordinal together with
        // the vaccination alarm string.
        AlarmMgr.cancelAlarm(this, trackingType.name, getString(R.string.alarm_vaccination), trackingType.ordinal)
    }

    private fun setAlarm() {
        AlarmMgr.scheduleNextVaccination(this)
    }

    // ====================================================
    //                      SETTING
    // ====================================================

    private fun setupIgnoredSwitchListener() {
        // Row height is minimumHeight times the animated fraction, so with a minimumHeight of 120
        // px the row is 60 px tall halfway through; requestLayout is needed for the new height to
        // take effect.
        expandingRowAnimator1 = ValueAnimator.ofFloat(0f, 1f)
        expandingRowAnimator1.addUpdateListener { animation ->
            vaccinatedLayout.layoutParams.height =
                (vaccinatedLayout.minimumHeight * animation.animatedValue as Float).toInt()
            vaccinatedLayout.requestLayout()
        }

        ignoredSwitch.setOnCheckedChangeListener { _, b ->
            if (b) {
                expandingRowAnimator1.reverse()
                vaccine.ignored = true
                vaccine.vaccinated = false
                dateLayout.visibility = View.GONE
            } else {
                expandingRowAnimator1.start()
                vaccine.ignored = false
                vaccinatedLayout.visibility = View.VISIBLE
            }
        }
    }

    private fun setupToolbar() {
        setSupportActionBar(toolbar)
        if ("add" == docId) {
            toolbarCancelButton.visibility = View.INVISIBLE
            toolbarCancelTextView.text = "Cancel"
        } else {
            toolbarCancelTextView.text = "Back"
        }
        toolbarTitleTextView.text = "Vaccination"
        toolbarDoneTextView.text = "Done"
    }

    private fun setupVaccinatedSwitchListener() {

        expandingRowAnimator2 = ValueAnimator.ofFloat(0f, 1f)
        expandingRowAnimator2.addUpdateListener { animation ->
            dateLayout.layoutParams.height = (dateLayout!!.minimumHeight * animation.animatedValue as Float).toInt()
            dateLayout.requestLayout()
        }

        // This animator drives the ignored row, so the two switches hide each other: marking
        // vaccinated collapses the ignored row and unmarking expands it back.
        expandingRowAnimator3 = ValueAnimator.ofFloat(0f, 1f)
        expandingRowAnimator3.addUpdateListener { animation ->
            ignoredLayout.layoutParams.height = (ignoredLayout.minimumHeight * animation.animatedValue as Float).toInt()
            ignoredLayout.requestLayout()
        }

        vaccinatedSwitch!!.setOnCheckedChangeListener { _, b ->
            if (b) {
                expandingRowAnimator2.start()
                expandingRowAnimator3.reverse()

                vaccine.vaccinated = true
                vaccine.ignored = false
                // Turning vaccinated on stamps today as the date, and turning it off clears the
                // date, so checking it again replaces any date picked earlier.
                vaccine.vaccinatedDate = Date()
                dateTextView.text = sdf.format(Date())
                dateLayout.visibility = View.VISIBLE
            } else {
                expandingRowAnimator2.reverse()
                expandingRowAnimator3.start()

                vaccine.vaccinated = false
                vaccine.vaccinatedDate = null
                ignoredLayout.visibility = View.VISIBLE
            }
        }
    }

    fun dialogOk(msg: String) {
        AlertDialog.Builder(this).setMessage(msg)
                .setPositiveButton("OK") { dialog, _ -> dialog.dismiss() }
                .show()
    }

    /**
     * Reads a lateinit property of the presenter, so accessing it before initialize calls
     * setupAdditionalInfoPresenter throws.
     */
    override val additionalInfoPresenter: AdditionalInfoPresenter get() {
        return presenter.additionalInfoPresenter
    }

    fun getData() {
        // A missing vaccine id falls back to the "add" sentinel, which selects the new-record path
        // below.
        docId = intent.getStringExtra(Extra.KEY_VACCINE_ID.name) ?: "add"
        vaccineType = intent.getIntExtra(Extra.KEY_VACCINE_TYPE.name, VaccineType.Upcoming.ordinal)
        if ("add" != docId) {
            setupExistedDoc()
        } else {
            setupNewDoc()
        }
    }

    override val trackingType: TrackingType get() {
        return TrackingType.TrackingTypeVaccination
    }

    override fun initialize() {
        setContentView(R.layout.activity_vaccine_detail)
        Timber.d("*** Vaccine Detail Activity ***")

        // getData runs before the switch listeners are attached, so setting isChecked while
        // loading a stored record does not start the animations or overwrite its vaccinated date
        // with today.
        getData()
        setupIgnoredSwitchListener()
        setupVaccinatedSwitchListener()
        setupToolbar()

        // Must follow getData because setupExistedDoc replaces vaccine; passing it earlier would
        // bind the presenter to the discarded blank record.
        presenter.setupAdditionalInfoPresenter(this, vaccine)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Request code 0 is the one onDescriptionClick uses for the note screen; a cancelled
        // result leaves the description unchanged.
        if (resultCode == RESULT_OK && requestCode == 0) {
            val body = data?.extras?.get(Extra.KEY_NOTE_BODY.name).toString()
            descriptionTextView.text = body
            vaccine.vaccineDescription = body
        }
    }

    //  ====================================================
    //                      CLICK
    // ====================================================

    fun onAgeClick(view: View) {
        // Opens the age picker with zero initial values; its choice comes back through
        // onPickerResult.
        val picker = AgeNumberPicker.newInstance(0, 0, this)
        showDialogFragment(picker, "time")
    }

    fun onCancelClick(v: View) {
        finish()
    }

    fun onClearClick(view: View) {
        nameEditText.setText("")
    }

    fun onDateClick(view: View) {
        val cal = Calendar.getInstance()
        // Seeds the dialog with the saved vaccination date or, if there is none, today.
        cal.time = if (vaccine.vaccinatedDate != null) vaccine.vaccinatedDate!! else Date()
        val datePickerDialog: DatePickerDialog =
                DatePickerDialog(this,
                        OnDateSetListener { _: DatePicker?, year: Int, month: Int, dayOfMonth: Int ->
                            cal.set(year, month, dayOfMonth)
                            // cal.set changes only year, month and day, so the stored date keeps
                            // the time of day of the seed value; the month stays zero-based, as
                            // the dialog reports it.
                            dateTextView.text = sdf.format(cal.time)
                            vaccine.vaccinatedDate = cal.time
                        },
                        cal[Calendar.YEAR],
                        cal[Calendar.MONTH],
                        cal[Calendar.DAY_OF_MONTH])
        // Caps the picker at the current moment so a future vaccination date cannot be chosen.
        datePickerDialog.datePicker.maxDate = Date().time
        datePickerDialog.show()
    }

    override fun onDeleteTapped(v: View) {
        Timber.d("onDeleteTapped $docId")
        AlertDialog.Builder(this)
                .setMessage(getString(R.string.delete_dialog))
                .setPositiveButton("Delete") { _, _ ->
                    ModelMgr.deleteModel(vaccine)
                    // The pending vaccination alarm is cancelled along with the deleted record, then
                    // scheduled again for the remaining vaccinations.
                    cancelAlarm()
                    setAlarm()
                    // Returns RESULT_OK to the starting screen before closing.
                    setResult(Activity.RESULT_OK)
                    finish()
                }
                .setNegativeButton("Cancel") { dialog, _ -> dialog?.dismiss() }.show()
    }

    fun onDescriptionClick(view: View) {
        val noteIntent = Intent(this, NoteActivity::class.java)
        noteIntent.putExtra(Extra.KEY_NOTE_TITLE.name, "Description")
        // Sends the current description as the note's starting text; the edited text returns in
        // onActivityResult.
        noteIntent.putExtra(Extra.KEY_NOTE_BODY.name, vaccine.vaccineDescription)
        noteIntent.putExtra(Extra.KEY_TRACKING_TYPE.name, TrackingType.TrackingTypeVaccination.name)
        startActivityForResult(noteIntent, 0)
    }

    fun onDoneClick(view: View) {
        // updateModel runs first so the check below sees the trimmed text of the name field; a
        // name of only spaces therefore counts as blank and nothing is saved.
        updateModel()

        if (vaccine.name.isBlank()) {
            dialogOk("Please enter a vaccine name")
        } else {
            val doc = ModelMgr.save(vaccine)
            // When save returns no document, the id falls back to the "add" sentinel.
            vaccine.id = doc?.id ?: "add"
            // The presenter is pointed at the saved object before it saves its own data and before
            // the alarm is rescheduled.
            additionalInfoPresenter.generalTracking = vaccine
            additionalInfoPresenter.saveAll()
            setAlarm()
            finish()
        }
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        if (nameEditText.isFocused) {
            val text: Editable = nameEditText.text
            // The clear icon appears once the trimmed text is non-empty; nothing here hides it
            // again.
            if (text.trim().isNotEmpty()) {
                clearImageView.visibility = View.VISIBLE
            }
        }
        return super.onKeyUp(keyCode, event)
    }

    fun onNameClick(view: View) {
        nameEditText.requestFocus()
    }

    override fun onPickerResult(result: String, interval: Int, intervalType: Int) {
        // An interval of 0 is shown as "At Birth" instead of the picker's text; the raw interval
        // and its type are stored either way.
        childAgeTextView.text = if (0 == interval) "At Birth" else result
        vaccine.ageValue = interval
        vaccine.ageType = intervalType
    }

    // ====================================================
    //                      SETTING UI
    // ====================================================

    fun setupExistedDoc() {
        vaccine = VaccineCouchMgr.getDoc(docId)
        nameEditText.setText(vaccine.name)
        descriptionTextView.text = vaccine.vaccineDescription
        // An age of 0 reads "At Birth"; otherwise the value is followed by the unit name, with a
        // missing ageType passed as ordinal 2.
        childAgeTextView.text = if (vaccine.ageValue?.toInt() == 0) "At Birth" else
            "${vaccine.ageValue} ${DateIntervalType.ordinalToName(vaccine.ageType ?: 2)}"
        // The listeners are not attached yet (see initialize), so only the checked state changes
        // here.
        ignoredSwitch.isChecked = vaccine.ignored
        vaccinatedSwitch.isChecked = vaccine.vaccinated
        dateTextView.text = if (vaccine.vaccinatedDate != null) sdf.format(vaccine.vaccinatedDate!!) else "none"
        notesTextView.text = vaccine.notes

        // An ignored record hides the vaccinated and date rows, a vaccinated one hides the ignored
        // row, and a record that is neither shows both switches but no date.
        if (vaccine.ignored) {
            ignoredLayout.visibility = View.VISIBLE
            vaccinatedLayout.visibility = View.GONE
            dateLayout.visibility = View.GONE
        } else {
            if (vaccine.vaccinated) {
                ignoredLayout.visibility = View.GONE
                vaccinatedLayout.visibility = View.VISIBLE
                dateLayout.visibility = View.VISIBLE
            } else {
                ignoredLayout.visibility = View.VISIBLE
                vaccinatedLayout.visibility = View.VISIBLE
                dateLayout.visibility = View.GONE
            }
        }
    }

    fun setupNewDoc() {
        // A new record has nothing stored to delete, so the delete button is hidden but keeps its
        // space in the layout.
        detailDeleteButton.visibility = View.INVISIBLE
    }

    fun updateModel() {
        // Ignored wins when both flags are set, so the record saved by onDoneClick is never both
        // ignored and vaccinated.
        if (vaccine.ignored && vaccine.vaccinated) {
            vaccine.vaccinated = false
        }
        vaccine.name = nameEditText.text.toString().trim()
        // Copies the channel ids from CouchLiteMgr onto the record before it is saved.
        vaccine.cblChannel = (CouchLiteMgr.getInstance(StartApp.context).mChannelIds)
    }

    override fun willAnimateUp(): Boolean {
        return false
    }
}

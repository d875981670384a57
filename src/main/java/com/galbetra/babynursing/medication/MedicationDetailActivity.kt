package com.galbetra.babynursing.medication

import android.animation.ValueAnimator
import android.app.Activity
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.view.View
import android.widget.NumberPicker

import com.galbetra.babynursing.R
import com.galbetra.babynursing.alarm.AlarmMgr
import com.galbetra.babynursing.managers.ModelMgr
import com.galbetra.babynursing.model.CurrentBaby
import com.galbetra.babynursing.model.Medication
import com.galbetra.babynursing.shared.AdditionalInfoActivity
import com.galbetra.babynursing.shared.AdditionalInfoPresenter
import com.galbetra.babynursing.types.Extra
import com.galbetra.babynursing.types.TrackingType
import com.galbetra.babynursing.utils.FadeAnimator

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

import kotlinx.android.synthetic.main.activity_medication_detail.*

import timber.log.Timber

/**
 * Detail screen for adding or editing one medication record. A docId of "add" means a new record;
 * any other value is loaded as an existing document.
 */
class MedicationDetailActivity : AdditionalInfoActivity() {

    // Manages the specialty logic for this detail activity
    private val presenter: MedicationDetailPresenter = MedicationDetailPresenter(this)

    // This is the main data for the record
    private lateinit var medication: Medication

    /**
     * Sentinel value: "add" marks a new record and also decides the toolbar labels and whether
     * onDoneClick inserts before saving.
     */
    private var docId = "add"

    // Date and time formatters
    private val sdf: SimpleDateFormat = SimpleDateFormat("MM/dd/yyyy", Locale.US)
    /**
     * 12-hour time with AM/PM. Locale.US keeps the "AM"/"PM" markers the same whatever the device
     * locale.
     */
    private val stf: SimpleDateFormat = SimpleDateFormat("hh:mm a", Locale.US)

    // Prevents the Done tap from being handled more than once
    private var firstTap = true

    // This animator is used to animate the row moving in or out
    private var expandingRowAnimator: ValueAnimator = ValueAnimator()

    // These animations are used to animate the reminder choices
    private lateinit var fadeAnimator: FadeAnimator

    // ********************* Logic *****************************************************

    private fun calcReminderTimes(numPerDay: Int, freq: Int) {

        Timber.d("Doses per day=$numPerDay, Frequency=$freq")

        // Each reminder is freq hours after the one before it, so the offsets add up. For example,
        // a start of 8:00 AM with freq 4 shows 08:00 AM, 12:00 PM, 04:00 PM and 08:00 PM.
        val c = Calendar.getInstance()

        // Update the reminder times

        c.time = medication.reminderStartTime

        firstReminderTimeTextView.text = stf.format(medication.reminderStartTime)

        c.add(Calendar.HOUR, freq)

        secondReminderTimeTextView.text = stf.format(c.time)
        // Rows past numPerDay are made INVISIBLE rather than GONE, so they still hold their space
        // in the layout.
        secondReminderTimeTextView.visibility = if (numPerDay > 1) View.VISIBLE else View.INVISIBLE

        c.add(Calendar.HOUR, freq)

        thirdReminderTimeTextView.text = stf.format(c.time)
        thirdReminderTimeTextView.visibility = if (numPerDay > 2) View.VISIBLE else View.INVISIBLE

        c.add(Calendar.HOUR, freq)

        fourthReminderTimeTextView.text = stf.format(c.time)
        fourthReminderTimeTextView.visibility = if (numPerDay > 3) View.VISIBLE else View.INVISIBLE
    }

    private fun cancelAlarms() {

        // Canceling the alarms if they previously exist
        if (medication.reminderIds.size > 0) {
            // Reminders are cancelled by name together with their stored ids.
            AlarmMgr.cancelMedicationReminders(this, medication.name, medication.reminderIds)
        }

        // The ids are cleared even when none existed, so the next scheduling starts from an empty
        // list.
        medication.reminderIds.clear()
    }

    private fun dialogOk(msg: String) {

        // Shows a message with an OK button

        AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton("OK") { dialog, _ ->
                    dialog.dismiss()
                }
                .show()
    }

    private fun getData() {

        // So that we can recognize an add record, we pass in this key
        docId = intent.getStringExtra(Extra.KEY_MEDICATION_ID.name) ?: "add"

        // Add record
        if (docId == "add") {

            // Create a new Medication class
            medication = Medication(CurrentBaby.getInstance().id)

            // Show the empty fields to allow the user to enter data
            setupNewDoc()
        }

        // Edit record
        else { // An id was passed so retrieve record to edit
            // The id is set from docId so that later saves and deletes target this same document.
            medication = MedicationCouchMgr.getDoc(docId)
            medication.id = docId

            // Setup the UI using the data passed in for editing
            setupExistingDoc()
        }

        // This must run after medication is assigned in either branch, because the presenter is
        // built on this record.
        presenter.setupAdditionalInfoPresenter(this, medication)
        updateNotesTextView(medication.notes)
    }

    private fun setAlarms() {

        // Set the alarms if the user checks that the set reminder switch is turned on
        if (medication.reminder ?: false) {
            AlarmMgr.scheduleMedicationReminders(this, medication)
        }
    }

    private fun setDosePerDay(dosePerDay: String) {
        dosePerDayTextView.text = dosePerDay

        // A null result falls back to 4 when times are calculated below.
        medication.reminderNumPerDays = presenter.getIntFromString(dosePerDay)

        // This uses the old reminderFreq; setHowOften below recalculates with the new spacing.
        calcReminderTimes(medication.reminderNumPerDays?.toInt() ?: 4, medication.reminderFreq?.toInt() ?: 4)

        // Update the how often text view
        setHowOften(when (medication.reminderNumPerDays) {
            1 -> ""
            2 -> "Every 12 hours"
            3 -> "Every 8 hours"
            4 -> "Every 6 hours"
            else -> {
                // Any count outside 1 to 4 leaves how often and reminderFreq at their previous
                // values.
                return
            }
        })
    }

    private fun setDuration(duration: String) {
        durationTextView.text = duration

        medication.reminderHowManyDays = presenter.getIntFromString(duration)
    }

    private fun setHowOften(howOften: String) {
        howOftenTextView.text = howOften

        // For one dose per day the text is "", and that is what gets parsed here.
        medication.reminderFreq = presenter.getIntFromString(howOften)

        calcReminderTimes(medication.reminderNumPerDays?.toInt() ?: 4, medication.reminderFreq?.toInt() ?: 4)
    }

    private fun setupExistingDoc() {

        // Setup the UI for a record being edited.  All the fields are filled in from the record.

        nameEditText.setText(medication.name)
        firstDoseDateTextView.text = sdf.format(medication.startTime)
        firstDoseTimeTextView.text = stf.format(medication.startTime)
        dosageEditText.setText(medication.dosage)

        // A null reminder flag counts as off.
        val isChecked = medication.reminder ?: false
        reminderSwitch.isChecked = isChecked

        frequencyRelativeLayout.visibility = if (!isChecked) View.GONE else View.VISIBLE

        dailyStartTextView.text = stf.format(medication.reminderStartTime)

        dosePerDayTextView.text = medication.reminderNumPerDays.toString()

        howOftenTextView.text = "Every " + medication.reminderFreq + " hours"

        calcReminderTimes(medication.reminderNumPerDays?.toInt() ?: 4, medication.reminderFreq?.toInt() ?: 4)

        durationTextView.text = medication.reminderHowManyDays.toString() + " days"

        // This runs after calcReminderTimes, so when reminders are on the rows are recalculated to
        // match the dose count.
        setupVisiblityForMedicationChecked(isChecked)
        if (isChecked) {
            calcReminderTimes(medication.reminderNumPerDays?.toInt() ?: 4, medication.reminderFreq?.toInt() ?: 4)
        }
    }

    private fun setupNewDoc() {

        // Setup the UI for a new record.  All of the fields are empty but timestamp fields are
        // set to the current time.

        detailDeleteButton.visibility = View.INVISIBLE
        medication.name = ""
        firstDoseDateTextView.text = sdf.format(Date())
        firstDoseTimeTextView.text = stf.format(Date())
        medication.dosage = ""
        medication.reminder = false
        // New records default the daily reminder start to 08:00 today, in the device time zone.
        medication.reminderStartTime = today8am()
    }

    private fun setupSwitchAnimator() {

        // This animator is used to move the reminders view in and out

        expandingRowAnimator = ValueAnimator.ofFloat(0.0f, 1.0f)

        // The row height is its minimumHeight scaled by the animated fraction from 0 to 1. For
        // example, a minimumHeight of 200 at a fraction of 0.5 gives 100 px. The layout must set
        // minimumHeight for the row to open.
        val valueUpdater = ValueAnimator.AnimatorUpdateListener { animation ->
            val layoutParams = frequencyRelativeLayout.layoutParams
            layoutParams.height = (frequencyRelativeLayout.minimumHeight
                    .toFloat() * animation.animatedValue as Float).toInt()
            frequencyRelativeLayout.requestLayout()
        }

        expandingRowAnimator.addUpdateListener(valueUpdater)

        // This animation is used to fade in and out the reminder times

        val reminderTextViews = ArrayList<View>(4)
        reminderTextViews.add(firstReminderTimeTextView)
        reminderTextViews.add(secondReminderTimeTextView)
        reminderTextViews.add(thirdReminderTimeTextView)
        reminderTextViews.add(fourthReminderTimeTextView)

        fadeAnimator = FadeAnimator(reminderTextViews)
    }

    private fun setupSwitchListener() {

        // Setup the listener for the reminders switch

        reminderSwitch.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                expandingRowAnimator.start()
                fadeAnimator.start()
                medication.reminder = true
                // When turned off, the row is not hidden; reversing the animator shrinks its
                // height back to 0.
                frequencyRelativeLayout.visibility = View.VISIBLE
            } else {
                expandingRowAnimator.reverse()
                fadeAnimator.reverse()
                medication.reminder = false
            }
        }
    }

    private fun setupToolbar() {

        setSupportActionBar(toolbar)

        // A new record hides the cancel icon and labels the button "Cancel"; an edit labels it
        // "Back".
        if (docId == "add") {
            toolbarCancelButton!!.visibility = View.INVISIBLE
            toolbarCancelTextView.text = "Cancel"
        } else {
            toolbarCancelTextView.text = "Back"
        }

        toolbarTitleTextView.text = "Medication"

        toolbarDoneTextView.text = "Done"
    }

    private fun setupVisiblityForMedicationChecked(isChecked: Boolean) {
        if (isChecked) { // Medicine Switch is on

            firstReminderTimeTextView.visibility = View.VISIBLE
            secondReminderTimeTextView.visibility = View.VISIBLE
            thirdReminderTimeTextView.visibility = View.VISIBLE
            fourthReminderTimeTextView.visibility = View.VISIBLE
        } else { // Medicine Switch is off

            firstReminderTimeTextView.visibility = View.INVISIBLE
            secondReminderTimeTextView.visibility = View.INVISIBLE
            thirdReminderTimeTextView.visibility = View.INVISIBLE
            fourthReminderTimeTextView.visibility = View.INVISIBLE
        }
    }

    private fun showNumberPicker(choices: Array<String>, initial: Int, title: String) {

        // Setup the number picker views and elements

        val dialogView = layoutInflater.inflate(
                R.layout.dialog_single_number_picker,
                null
        )
        val numberPicker = dialogView.findViewById<NumberPicker>(R.id.numberPicker)
        // The picker's value is an index into choices. maxValue = size - 1 so that every index
        // maps to exactly one displayed choice.
        numberPicker.displayedValues = choices
        numberPicker.minValue = 0
        numberPicker.maxValue = choices.size - 1
        numberPicker.value = initial

        // The OK action is chosen by matching the title string, so callers must pass one of these
        // exact titles. Any other title does nothing.
        androidx.appcompat.app.AlertDialog.Builder(this)
                .setView(dialogView)
                .setTitle(title)
                .setPositiveButton(android.R.string.ok) { _, _ ->
                    when (title) {
                        "Enter Dose Per Day" -> {
                            setDosePerDay(choices[numberPicker.value])
                        }
                        "Enter How Often" -> {
                            setHowOften(choices[numberPicker.value])
                        }
                        "Enter Duration" -> {
                            setDuration(choices[numberPicker.value])
                        }
                        else -> {
                        }
                    }
                }
                .setNegativeButton(android.R.string.cancel) { dialog, _ -> dialog.cancel() }
                .create()
                .show()
    }

    private fun today8am(): Date {
        val date = Calendar.getInstance()
        date.set(Calendar.HOUR_OF_DAY, 8)
        date.set(Calendar.MINUTE, 0)
        date.set(Calendar.SECOND, 0)

        return date.time
    }

    // **************** Interface Properties *****************************************************

    override val additionalInfoPresenter: AdditionalInfoPresenter get() {
        return presenter.additionalInfoPresenter
    }

    override val trackingType: TrackingType get() {
        return TrackingType.TrackingTypeMedication
    }

    override fun willAnimateUp(): Boolean {
        return false
    }

    // **************** Interaction *****************************************************

    override fun initialize() {

        setContentView(R.layout.activity_medication_detail)
        Timber.d("*** Medication Detail Activity ***")
        // This must run before setupToolbar, which reads docId. It also sets
        // reminderSwitch.isChecked before setupSwitchListener attaches, so loading a record does
        // not start the animations.
        getData()

        setupToolbar()
        setupSwitchAnimator()
        setupSwitchListener()
        nameEditText!!.requestFocus()
    }

    fun onCancelClick(v: View) {
        finish()
    }

    fun onDailyStartClick(view: View) {

        val time = Calendar.getInstance()
        time.time = medication.reminderStartTime
        val timePickerDialog = TimePickerDialog(this, TimePickerDialog.OnTimeSetListener { _, hourOfDay, minute ->
            time.set(Calendar.HOUR_OF_DAY, hourOfDay)
            time.set(Calendar.MINUTE, minute)
            // Seconds are zeroed so the reminder times fall on whole minutes.
            time.set(Calendar.SECOND, 0)

            dailyStartTextView.text = stf.format(time.time)
            medication.reminderStartTime = time.time

            calcReminderTimes(medication.reminderNumPerDays?.toInt() ?: 4, medication.reminderFreq?.toInt() ?: 4)

        }, time.get(Calendar.HOUR_OF_DAY),
                time.get(Calendar.MINUTE), false)
        timePickerDialog.show()
    }

    override fun onDeleteTapped(v: View) {

        Timber.d("onDeleteTapped $docId")

        AlertDialog.Builder(this)
                .setMessage(getString(R.string.delete_dialog))
                .setPositiveButton("Delete") { _, _ ->

                    cancelAlarms()

                    ModelMgr.deleteModel(medication)

                    setResult(Activity.RESULT_OK)
                    finish()
                }
                .setNegativeButton("Cancel") { dialog, _ -> dialog?.dismiss() }
                .show()
    }

    fun onDoneClick(view: View) {

        // if we've alread started the segue, don't queue up another one
        if (!firstTap) {
            return
        }
        firstTap = false

        medication.name = nameEditText!!.text.toString()
        val msg: String

        // If the user does not enter a name, display an error message.
        if (medication.name.isBlank()) {

            msg = "Enter a name for the medication"
        }

        // If the data entered is before the time of birth, display an error message
        else if (medication.startTime.compareTo(CurrentBaby.getInstance().birthday) < 0) {

            msg = "You cannot enter a time before the time of birth."
        } else {

            // If this is an add record save it to couchbase
            if (docId.lowercase() == "add") {
                // A new record is inserted first. The save below then updates it like any existing
                // record.
                MedicationCouchMgr.insertMedication(medication)
            }

            updateModel()

            // Handle the alarms if something has changed
            cancelAlarms()

            // Update the record in couchbase
            ModelMgr.save(medication)

            // Save all the data from the optional data collection views
            presenter.additionalInfoPresenter!!.saveAll()

            setAlarms()

            // Dismiss this activity
            finish()
            return
        }

        // This is reached only when validation fails; a successful save returns above.
        firstTap = true
        dialogOk(msg)
    }

    fun onDosageClick(view: View) {
        dosageEditText!!.requestFocus()
    }

    fun onDosePerDayClick(view: View) {
        showNumberPicker(presenter.dosePerDayChoices, 4, "Enter Dose Per Day")
    }

    fun onDurationClick(view: View) {
        showNumberPicker(presenter.getDurationChoices(), 0, "Enter Duration")
    }

    fun onFirstDoseDateClick(view: View) {

        // Setup a date picker for the date the medication is first dosed

        val date = Calendar.getInstance()
        date.time = medication.startTime

        val datePickerDialog = DatePickerDialog(this, DatePickerDialog.OnDateSetListener { _, year, monthOfYear, dayOfMonth ->
            date.set(year, monthOfYear, dayOfMonth)
            firstDoseDateTextView.text = sdf.format(date.time)
            medication.startTime = date.time
        }, date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH))

        // This blocks dates before the birth date. The time of day is still checked against the
        // birthday in onDoneClick.
        datePickerDialog.datePicker.minDate = CurrentBaby.getInstance().birthday.time

        datePickerDialog.show()
    }

    fun onFirstDoseTimeClick(view: View) {

        // Setup a time picker for the time the medication is first dosed

        val time = Calendar.getInstance()
        time.time = medication.startTime
        val timePickerDialog = TimePickerDialog(this, TimePickerDialog.OnTimeSetListener { _, hourOfDay, minute ->
            time.set(Calendar.HOUR_OF_DAY, hourOfDay)
            time.set(Calendar.MINUTE, minute)
            firstDoseTimeTextView.text = stf.format(time.time)
            // Only the hour and minute change; the date part of startTime is kept.
            medication.startTime = time.time
        }, time.get(Calendar.HOUR_OF_DAY),
                time.get(Calendar.MINUTE), false)
        timePickerDialog.show()
    }

    fun onHowOftenClick(view: View) {

        // show a different choices list depending on Dose per day

        when (medication.reminderNumPerDays) {
            // With one dose per day there is no interval to choose.
            1 -> {
            }  /* 1 dose per day shows nothing */
            2 -> {
                showNumberPicker(presenter.getHoursArray(2), 4, "Enter How Often")
            }
            3 -> {
                showNumberPicker(presenter.getHoursArray(3), 4, "Enter How Often")
            }
            else -> {
                // This covers 4 doses and also a count that is unset or out of range.
                showNumberPicker(presenter.getHoursArray(4), 4, "Enter How Often")
            }
        }
    }

    fun onNameClick(view: View) {
        nameEditText!!.requestFocus()
    }

    /**
     * These values are parsed back from the displayed text, so the text views must hold strings
     * that getIntFromString accepts.
     */
    fun updateModel() {

        // The reminder switch already keeps medication.reminder up to date

        medication.name = nameEditText.text.toString()
        medication.dosage = dosageEditText.text.toString()
        medication.notes = notesTextView.text.toString()
        medication.reminderNumPerDays = presenter.getIntFromString(dosePerDayTextView.text.toString())
        medication.reminderFreq = presenter.getIntFromString(howOftenTextView.text.toString())
        medication.reminderHowManyDays = presenter.getIntFromString(durationTextView.text.toString())
    }
}

/*
 * Shows one diary entry for the current baby, either a new one or a stored record, and lets the
 * user edit its date, time, text and notes. initialize lays out the screen first. getExtra then
 * picks the record by its intent id and fills the views, and setupToolbar labels the bar from that
 * same id. The views hold the working copy: on Done, updateModel rebuilds the Diary from their
 * text through DiaryDetailPresenter, checks it, saves it with ModelMgr and schedules a reminder.
 * The text and notes are edited in NoteActivity and come back as activity results.
 */
package com.galbetra.babynursing.diary

import android.app.Activity
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import com.galbetra.babynursing.R
import com.galbetra.babynursing.alarm.AlarmMgr
import com.galbetra.babynursing.managers.ModelMgr
import com.galbetra.babynursing.model.CurrentBaby
import com.galbetra.babynursing.model.Diary
import com.galbetra.babynursing.shared.AdditionalInfoActivity
import com.galbetra.babynursing.shared.AdditionalInfoPresenter
import com.galbetra.babynursing.shared.NoteActivity
import com.galbetra.babynursing.types.Extra
import com.galbetra.babynursing.types.TrackingType
import com.galbetra.babynursing.utils.DateUtility
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import timber.log.Timber

class DiaryDetailActivity : AdditionalInfoActivity() {
    /**
     * Holds the record id from the intent, or "add" for a new entry; it stays empty until getExtra
     * runs.
     */
    private var docId: String = ""
    /**
     * Set in getExtra and replaced wholesale by updateModel, so click handlers must not touch it
     * before initialize has run.
     */
    private lateinit var diary: Diary
    private var presenter: DiaryDetailPresenter = DiaryDetailPresenter()
    override val trackingType: TrackingType
        get() = TrackingType.TrackingTypeDiary
    /**
     * Reads through to the presenter's lateinit field, which exists only after getExtra calls
     * setupAdditionalInfoPresenter.
     */
    override val additionalInfoPresenter: AdditionalInfoPresenter
        get() = presenter.additionalInfoPresenter

    /**
     * Only the new-entry case animates, and the comparison ignores case.
     */
    public override fun willAnimateUp(): Boolean {
        return docId.lowercase() == "add"
    }

    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Request code 0 is the one onDiaryClick uses. The returned body goes into both the view
        // and the model, because updateModel later reads it back from the view.
        if (resultCode == Activity.RESULT_OK && requestCode == 0) {
            val diaryString =
                data?.extras?.get(Extra.KEY_NOTE_BODY.name).toString()
            val diaryTextView = findViewById<TextView>(R.id.diaryTextView)
            diaryTextView.text = diaryString
            diary.diary = diaryString
        }
    }

    public override fun initialize() {
        setContentView(R.layout.activity_diary_detail)
        Timber.d("*** Diary Detail Activity ***")
        getExtra()
        setupToolbar()
    }

    /**
     * The picked date only changes the label text. diary.startTime stays as it was until
     * updateModel parses the labels on Done.
     */
    @Suppress("UNUSED_PARAMETER")
    fun onDateClick(view: View) {
        val calendar = Calendar.getInstance()
        calendar.time = diary.startTime
        val datePickerDialog = DatePickerDialog(this, { picker, year, month, day ->
            calendar[year, month] = day
            val dateTextView = findViewById<TextView>(R.id.startDateTextView)
            dateTextView.text = SimpleDateFormat("MM/dd/yyyy", Locale.US).format(calendar.time)
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH))
        // Limits the picker to the span from the baby's birthday up to now, the same bounds that
        // onDoneClick checks.
        datePickerDialog.datePicker.minDate = CurrentBaby.instance.birthday.time
        datePickerDialog.datePicker.maxDate = System.currentTimeMillis()
        datePickerDialog.show()
    }

    /**
     * As with the date, the chosen time only reaches the label, formatted as 12-hour time with
     * AM/PM.
     */
    @Suppress("UNUSED_PARAMETER")
    fun onTimeClick(view: View) {
        val calendar = Calendar.getInstance()
        calendar.time = diary.startTime
        val listener = TimePickerDialog.OnTimeSetListener { _, hour, minute ->
            calendar[Calendar.HOUR_OF_DAY] = hour
            calendar[Calendar.MINUTE] = minute
            val TimeTextView = findViewById<TextView>(R.id.startTimeTextView)
            TimeTextView.text = SimpleDateFormat("hh:mm a", Locale.US).format(calendar.time)
        }
        // Passing false selects the 12-hour picker, matching the hh:mm a label.
        TimePickerDialog(
            this, listener, calendar[Calendar.HOUR_OF_DAY], calendar[Calendar.MINUTE], false
        ).show()
    }

    /**
     * Opens the note editor on the diary body with request code 0, which onActivityResult handles.
     */
    @Suppress("UNUSED_PARAMETER")
    fun onDiaryClick(view: View) {
        val intent = Intent(this@DiaryDetailActivity, NoteActivity::class.java)
        intent.putExtra(Extra.KEY_NOTE_TITLE.name, "Detail")
        intent.putExtra(Extra.KEY_NOTE_BODY.name, diary.diary)
            .putExtra(Extra.KEY_TRACKING_TYPE.name, TrackingType.TrackingTypeDiary.name)
        this@DiaryDetailActivity.startActivityForResult(intent, 0)
    }

    /**
     * Uses the same editor for the notes field, but under the additional-info presenter's notes
     * request code instead of 0.
     */
    public override fun onNotesTapped(v: View) {
        val intent = Intent(this, NoteActivity::class.java)
        intent.putExtra(Extra.KEY_NOTE_TITLE.name, "Notes")
        intent.putExtra(Extra.KEY_TRACKING_TYPE.name, TrackingType.TrackingTypeDiary.name)
        intent.putExtra(Extra.KEY_NOTE_BODY.name, diary.notes)
        startActivityForResult(
            intent, presenter.additionalInfoPresenter.REQ_CODE_NOTES
        )
    }

    /**
     * Validation runs on the model rebuilt from the views, in this order: empty text, then a time
     * after now, then a time before birth. The first match is shown in a dialog and nothing is
     * saved. For example, text of only spaces fails the first check even if the time is also in
     * the future.
     */
    @Suppress("UNUSED_PARAMETER")
    fun onDoneClick(view: View) {
        updateModel()
        val msg = when {
            diary.diary.isBlank() -> "Please enter some details about this entry"
            diary.startTime > Date() -> "You cannot enter a time in the future."
            diary.startTime < CurrentBaby.instance.birthday -> "You cannot enter a time before the time of birth."
            else -> {
                // If save yields no document, the id is left empty. The extra info and then the
                // reminder at startTime are stored for this diary before the screen closes.
                val doc = ModelMgr.save(diary)
                diary.id = doc?.id ?: ""
                additionalInfoPresenter.generalTracking = diary
                additionalInfoPresenter.saveAll()
                presenter.setAlarm(this, diary)
                finish()
                // Returning here skips the dialog below once the save has succeeded.
                return
            }
        }
        dialogOk(msg)
    }

    /**
     * After confirmation, removes the stored record by docId, cancels its reminder and reports
     * RESULT_OK to the caller.
     */
    public override fun onDeleteTapped(v: View) {
        AlertDialog.Builder(this)
            .setMessage(getString(R.string.delete_dialog))
            .setPositiveButton("Delete") { _, _ ->
                ModelMgr.deleteModel(docId)
                cancelAlarm()
                setResult(Activity.RESULT_OK)
                finish()
            }
            .setNegativeButton("Cancel") { dialog, _ -> dialog?.dismiss() }
            .show()
    }

    @Suppress("UNUSED_PARAMETER")
    fun onCancelClick(v: View) {
        finish()
    }

    /**
     * A missing id extra means a new entry. The Diary must exist before
     * setupAdditionalInfoPresenter receives it, so that call comes last.
     */
    private fun getExtra() {
        docId = intent.getStringExtra(Extra.KEY_DIARY_ID.name) ?: "add"
        if (docId == "add") {
            diary = Diary(CurrentBaby.instance.id)
            setupNewDoc()
        } else {
            diary = DiaryCouchMgr.getDoc(docId)
            displayDoc()
        }
        presenter.setupAdditionalInfoPresenter(this, diary)
    }

    /**
     * Starts a new entry at the current time and hides Delete, since no stored record exists yet.
     */
    private fun setupNewDoc() {
        val dateTextView = findViewById<TextView>(R.id.startDateTextView)
        dateTextView.text = DateUtility.getDateString(Date())
        val timeTextView = findViewById<TextView>(R.id.startTimeTextView)
        timeTextView.text = DateUtility.getTimeString(Date())
        diary.startTime = Date()
        val button = findViewById<Button>(R.id.detailDeleteButton)
        button.visibility = View.INVISIBLE
    }

    /**
     * Copies the loaded record into the views, which updateModel later treats as the source of
     * truth.
     */
    private fun displayDoc() {
        val dateTextView = findViewById<TextView>(R.id.startDateTextView)
        dateTextView.text = DateUtility.getDateString(diary.startTime)
        val startTimeTextView = findViewById<TextView>(R.id.startTimeTextView)
        startTimeTextView.text = DateUtility.getTimeString(diary.startTime)
        val diaryTextView = findViewById<TextView>(R.id.diaryTextView)
        diaryTextView.text = diary.diary
        val notesTextView = findViewById<TextView>(R.id.notesTextView)
        notesTextView.text = diary.notes
    }

    /**
     * Depends on docId, so it must run after getExtra. A new entry hides the cancel icon and shows
     * Cancel, while an existing one shows Back.
     */
    private fun setupToolbar() {
        setSupportActionBar(findViewById(R.id.toolbar))
        val cancelText = findViewById<TextView>(R.id.toolbarCancelTextView)
        if (docId == "add") {
            val cancelButton = findViewById<ImageButton>(R.id.toolbarCancelButton)
            cancelButton.visibility = View.INVISIBLE
            cancelText.text = "Cancel"
        } else {
            cancelText.text = "Back"
        }
        val titleTextView = findViewById<TextView>(R.id.toolbarTitleTextView)
        titleTextView.text = "Diary"
        val doneTextView = findViewById<TextView>(R.id.toolbarDoneTextView)
        doneTextView.text = "Done"
    }

    /**
     * fieldToModel returns a new Diary, so for an existing record the id is copied back onto it. A
     * new record keeps whatever id the constructor gives it.
     */
    private fun updateModel() {
        val dateTextView = findViewById<TextView>(R.id.startDateTextView)
        val startDateString = dateTextView.text.toString()
        val timeTextView = findViewById<TextView>(R.id.startTimeTextView)
        val startTimeString = timeTextView.text.toString()
        val diaryTextView = findViewById<TextView>(R.id.diaryTextView)
        val diaryString = diaryTextView.text.toString()
        val notesTextView = findViewById<TextView>(R.id.notesTextView)
        val notesString = notesTextView.text.toString()
        diary = presenter.fieldToModel(startDateString, startTimeString, diaryString, notesString)
        if (docId != "add") diary.id = docId
    }

    fun dialogOk(msg: String) {
        AlertDialog.Builder(this).setMessage(msg)
            .setPositiveButton("OK") { dialog, _ -> dialog.dismiss() }
            .show()
    }

    /**
     * Applies a View visibility constant, such as View.INVISIBLE, to the Delete button.
     */
    override fun setDeleteButtonVisibility(visibility: Int) {
        val button = findViewById<Button>(R.id.detailDeleteButton)
        button.visibility = visibility
    }

    /**
     * Identifies the reminder by the diary tracking type's name and ordinal, the same type
     * setAlarm schedules under, together with the diary alarm string.
     */
    private fun cancelAlarm() {
        AlarmMgr.cancelAlarm(
            this, trackingType.name, getString(R.string.alarm_diary), trackingType.ordinal
        )
    }

}

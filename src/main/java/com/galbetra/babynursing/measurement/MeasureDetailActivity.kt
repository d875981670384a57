/*
 * Edits one baby size record, either a new one or a stored one, for one measure: weight, height or
 * head size. The intent extras decide the record and the measure, and getData loads or builds the
 * record and picks the unit. Picker dialogs call back through the listener methods, which write
 * the chosen value and unit into the record and its text view. Done checks the value and start
 * time, then saves the record, its additional info and its alarm. Delete removes the record and
 * cancels its alarm.
 */
package com.galbetra.babynursing.measurement

import android.app.Activity
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Intent
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import com.galbetra.babynursing.R
import com.galbetra.babynursing.alarm.AlarmMgr
import com.galbetra.babynursing.managers.ModelMgr
import com.galbetra.babynursing.model.BabySize
import com.galbetra.babynursing.model.CurrentBaby
import com.galbetra.babynursing.model.UserSettings
import com.galbetra.babynursing.pickers.HeadSizeNumberPicker
import com.galbetra.babynursing.pickers.HeightNumberPicker
import com.galbetra.babynursing.pickers.WeightNumberPickerDialogFragment
import com.galbetra.babynursing.shared.AdditionalInfoActivity
import com.galbetra.babynursing.shared.AdditionalInfoPresenter
import com.galbetra.babynursing.shared.NoteActivity
import com.galbetra.babynursing.types.Extra
import com.galbetra.babynursing.types.HeadSizeType
import com.galbetra.babynursing.types.HeightType
import com.galbetra.babynursing.types.MeasureType
import com.galbetra.babynursing.types.TrackingType
import com.galbetra.babynursing.types.WeightType
import com.galbetra.babynursing.utils.DateUtility
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import timber.log.Timber

/**
 * Every click handler and picker callback reads or writes measurement, so getData must have run
 * before any of them.
 */
class MeasureDetailActivity : AdditionalInfoActivity(),
    WeightNumberPickerDialogFragment.PickerListener,
    HeightNumberPicker.PickerListener,
    HeadSizeNumberPicker.PickerListener {
    /**
     * The presenter formats values, parses date and time text, owns the additional info presenter
     * and sets the alarm after a save.
     */
    private var presenter = MeasureDetailPresenter()
    override val additionalInfoPresenter: AdditionalInfoPresenter
        get() = presenter.additionalInfoPresenter
    override val trackingType: TrackingType
        get() = TrackingType.TrackingTypeSize

    private lateinit var measurement: BabySize
    /**
     * Holds "add" for a new record or the stored document id. It stays empty only until getData
     * runs.
     */
    private var docId = ""
    /**
     * Holds a MeasureType ordinal, and every branch compares it against ordinals. Weight is the
     * default when the extra is missing.
     */
    private var measureType = MeasureType.Weight.ordinal
    /**
     * Holds the unit name that chooses the picker variant. It is null when measureType matches
     * none of the three measures, and the pickers then fall back to the user settings.
     */
    private var metric: String? = UserSettings.instance.weightMetric

    /**
     * Compares case-insensitively, so "ADD" also counts as a new record here, while getData and
     * setupToolbar's button branch need the exact "add".
     */
    override fun willAnimateUp(): Boolean {
        return docId.lowercase(Locale.getDefault()) == "add"
    }

    /**
     * The layout must be set first because getData and setupToolbar look up views. setupToolbar
     * also reads docId and measureType, which getData sets.
     */
    public override fun initialize() {
        setContentView(R.layout.activity_measurement_detail)
        Timber.d("*** Measurement Detail Activity ***")
        getData()
        setupToolbar()
    }

    private fun getData() {
        // A missing id extra is treated as a new record.
        docId = intent.getStringExtra(Extra.KEY_MEASURE_ID.name) ?: "add"
        measureType = intent.getIntExtra(Extra.KEY_MEASURE_TYPE.name, MeasureType.Weight.ordinal)

        if (docId == "add") {
            setDeleteButtonVisibility(View.INVISIBLE)
            // A new record takes its unit from the user settings for the chosen measure.
            metric = if (measureType == MeasureType.Weight.ordinal) {
                UserSettings.instance.weightMetric
            } else if (measureType == MeasureType.Height.ordinal) {
                UserSettings.instance.heightMetric
            } else if (measureType == MeasureType.HeadSize.ordinal) {
                UserSettings.instance.headsizeMetric
            } else
                null

            // setupNewModel must come before showNewDoc, which writes startTime into measurement.
            setupNewModel()
            showNewDoc()
        } else {
            // A stored record keeps the unit it was saved with. The setting is used only when the
            // record has no unit for this measure.
            measurement = MeasureCouchMgr.getDoc(docId)
            showExistingDoc()
            metric = if (measureType == MeasureType.Weight.ordinal) {
                measurement.weightType ?: UserSettings.instance.weightMetric
            } else if (measureType == MeasureType.Height.ordinal) {
                measurement.heightType ?: UserSettings.instance.heightMetric
            } else if (measureType == MeasureType.HeadSize.ordinal) {
                measurement.headSizeType ?: UserSettings.instance.headsizeMetric
            } else
                null
        }

        // measurement is set in both branches above, so the additional info presenter gets the
        // record that will be saved.
        presenter.setupAdditionalInfoPresenter(this, measurement)
        measurement.sizeType = 2
        val textView =
            findViewById<View>(R.id.measurementTextView) as TextView
        // This replaces the text showExistingDoc wrote, so the presenter's getter decides what is
        // shown. An unknown measure shows an empty value.
        textView.text = if (measureType == MeasureType.Weight.ordinal) {
            presenter.getWeight(measurement)
        } else if (measureType == MeasureType.Height.ordinal) {
            presenter.getHeight(measurement)
        } else if (measureType == MeasureType.HeadSize.ordinal) {
            presenter.getHeadSize(measurement)
        } else ""

        val notesTextView = findViewById<View>(R.id.notesTextView) as TextView
        notesTextView.text = measurement.notes
        Timber.d("Extras: docId=%s and measureType=%d", docId, measureType)
    }

    /**
     * Prefills only when the setting is on, a latest record of the same measure exists and its
     * stored unit equals the current setting. For example, with the setting in kg and the latest
     * weight saved in lb, a fresh record is built instead.
     */
    private fun setupNewModel() {
        measurement = if (UserSettings.instance.prefillWithLatest) {
            val latestMeasurement = MeasureCouchMgr.getLatestMeasureBySizeType(
                CurrentBaby.instance.id, measureType
            )
            if (latestMeasurement != null) {
                val matching = if (measureType == MeasureType.Weight.ordinal) {
                    latestMeasurement.weightType == UserSettings.instance.weightMetric
                } else if (measureType == MeasureType.Height.ordinal) {
                    latestMeasurement.heightType == UserSettings.instance.heightMetric
                } else if (measureType == MeasureType.HeadSize.ordinal) {
                    latestMeasurement.headSizeType == UserSettings.instance.headsizeMetric
                } else {
                    null
                }
                // matching is a nullable Boolean, and it is null for an unknown measure. Comparing
                // with true sends both null and false to a fresh record.
                if (matching == true)
                    BabySize(latestMeasurement)
                else
                    BabySize(CurrentBaby.instance.id)
            } else
                BabySize(CurrentBaby.instance.id)
        } else {
            BabySize(CurrentBaby.instance.id)
        }
    }

    private fun setupToolbar() {
        setSupportActionBar(findViewById<View>(R.id.toolbar) as Toolbar)

        val newOrEdit =
            if (docId.lowercase(Locale.getDefault()) == "add") "New" else "Edit"
        val titleView = findViewById<View>(R.id.toolbarTitleTextView) as TextView
        // Builds the title, such as "New Height" or "Edit Weight". An unknown measure shows
        // "Error".
        val sizeType = if (measureType == MeasureType.Weight.ordinal) {
            "$newOrEdit Weight"
        } else if (measureType == MeasureType.Height.ordinal) {
            "$newOrEdit Height"
        } else if (measureType == MeasureType.HeadSize.ordinal) {
            "$newOrEdit Head Size"
        } else "Error"
        titleView.text = sizeType

        // Only a new record hides the image cancel button and labels the text button "Cancel". A
        // stored record labels it "Back".
        if (docId == "add") {
            findViewById<ImageButton>(R.id.toolbarCancelButton).visibility = View.INVISIBLE
            val cancelTextView =
                findViewById<View>(R.id.toolbarCancelTextView) as TextView
            cancelTextView.text = "Cancel"
        } else {
            val cancelTextView =
                findViewById<View>(R.id.toolbarCancelTextView) as TextView
            cancelTextView.text = "Back"
        }

        val doneTEV = findViewById<View>(R.id.toolbarDoneTextView) as TextView
        doneTEV.text = "Done"
    }

    private fun showNewDoc() {
        // A new record starts at the current time. The date and time text below come from separate
        // Date() calls.
        measurement.startTime = Date()
        Timber.d("Initial Time is %s", measurement.startTime)

        val datetextView =
            findViewById<View>(R.id.startDateTextView) as TextView
        datetextView.text = DateUtility.getDateString(Date())
        val timeTextView =
            findViewById<View>(R.id.startTimeTextView) as TextView
        timeTextView.text = DateUtility.getTimeString(Date())

        val measurementTextView =
            findViewById<View>(R.id.measurementLabel) as TextView
        // Labels the value row by measure. An unknown measure gets "Error".
        val measurementLabel = if (measureType == MeasureType.Weight.ordinal) {
            "Weight"
        } else if (measureType == MeasureType.Height.ordinal) {
            "Height"
        } else if (measureType == MeasureType.HeadSize.ordinal) {
            "Head Size"
        } else "Error"
        measurementTextView.text = measurementLabel
    }

    private fun showExistingDoc() {
        val datetextView =
            findViewById<View>(R.id.startDateTextView) as TextView
        // Shows the stored start time, which onDateClick and onTimeClick later read back from
        // these views.
        datetextView.text = DateUtility.getDateString(measurement.startTime)
        val timeTextView =
            findViewById<View>(R.id.startTimeTextView) as TextView
        timeTextView.text = DateUtility.getTimeString(measurement.startTime)
        val measurementTextView =
            findViewById<View>(R.id.measurementTextView) as TextView
        measurementTextView.text = MeasurePresenter.getMeasureString(measureType, measurement)
    }

    /**
     * Chooses the picker variant by unit name and tags the dialog with it. A unit that matches
     * none of the four weight units opens no dialog.
     */
    private fun showWeightPicker(weight1: Int, weight2: Int) {
        Timber.d(
            "Weight Picker Dialog for %s",
            if (metric == null) UserSettings.instance.weightMetric else metric
        )
        val currentMetric = if (metric == null) UserSettings.instance.weightMetric else metric
        if (currentMetric == WeightType.LbOz.typeName) {
            val df = WeightNumberPickerDialogFragment.newInstanceLbOz(weight1, weight2, this)
            showDialogFragment(df, "lb_oz")
        } else if (currentMetric == WeightType.Lb.typeName) {
            val df = WeightNumberPickerDialogFragment.newInstanceLb(weight1, weight2, this)
            showDialogFragment(df, "lb")
        } else if (currentMetric == WeightType.Oz.typeName) {
            val df = WeightNumberPickerDialogFragment.newInstanceOz(weight1, weight2, this)
            showDialogFragment(df, "oz")
        } else if (currentMetric == WeightType.Kg.typeName) {
            val df = WeightNumberPickerDialogFragment.newInstanceKg(weight1, weight2, this)
            showDialogFragment(df, "kg")
        }
    }

    /**
     * The same scheme as the weight picker with three height units. Any other unit opens no
     * dialog.
     */
    private fun showHeightPicker(height1: Int, height2: Int) {
        Timber.d(
            "Height Picker Dialog for %s",
            if (metric == null) UserSettings.instance.heightMetric else metric
        )
        val currentMetric = if (metric == null) UserSettings.instance.heightMetric else metric
        if (currentMetric == HeightType.FtIn.typeName) {
            val df = HeightNumberPicker.newInstanceFtIn(height1, height2, this)
            showDialogFragment(df, "ft_in")
        } else if (currentMetric == HeightType.In.typeName) {
            val df = HeightNumberPicker.newInstanceIn(height1, height2, this)
            showDialogFragment(df, "in")
        } else if (currentMetric == HeightType.Cm.typeName) {
            val df = HeightNumberPicker.newInstanceCm(height1, height2, this)
            showDialogFragment(df, "cm")
        }
    }

    /**
     * Only inches and centimetres are handled. Any other unit opens no dialog.
     */
    private fun showHeadSizePicker(height1: Int, height2: Int) {
        Timber.d(
            "Head Size Picker Dialog for %s",
            if (metric == null) UserSettings.instance.headsizeMetric else metric
        )
        val currentMetric = if (metric == null) UserSettings.instance.headsizeMetric else metric
        if (currentMetric == HeadSizeType.In.typeName) {
            val df =
                HeadSizeNumberPicker.newInstanceIn(height1, height2, this)
            showDialogFragment(df, "in")
        } else if (currentMetric == HeadSizeType.Cm.typeName) {
            val df =
                HeadSizeNumberPicker.newInstanceCm(height1, height2, this)
            showDialogFragment(df, "cm")
        }
    }

    /**
     * Copies the notes text into the record. For a stored record it also sets the id to docId, so
     * the save addresses that document.
     */
    private fun updateModel() {
        val notesTextView = findViewById<View>(R.id.notesTextView) as TextView
        val notes = notesTextView.text.toString()
        measurement.notes = notes
        if (docId != "add") {
            measurement.id = docId
        }
    }

    /**
     * Returns true when the value is missing, which means invalid. For example, weight1 = 0 and
     * weight2 = 0 gives true, and so do two nulls. Any measure other than weight or height is
     * checked as head size.
     */
    private fun validateAmount(): Boolean {
        val noPrimaryValue = if (measureType == MeasureType.Weight.ordinal) {
            measurement.weight1 == null && measurement.weight2 == null
        } else if (measureType == MeasureType.Height.ordinal) {
            measurement.height1 == null && measurement.height2 == null
        } else {
            measurement.headSize1 == null && measurement.headSize2 == null
        }
        val noOldValue = if (measureType == MeasureType.Weight.ordinal) {
            measurement.weight1 == 0 && measurement.weight2 == 0
        } else if (measureType == MeasureType.Height.ordinal) {
            measurement.height1 == 0 && measurement.height2 == 0
        } else {
            measurement.headSize1 == 0 && measurement.headSize2 == 0
        }

        return noPrimaryValue || noOldValue
    }

    /**
     * Cancels by the size tracking type's name and ordinal, together with the size alarm string
     * resource.
     */
    private fun cancelAlarm() {
        val tsName = trackingType.name
        val alarmTypeName = getString(R.string.alarm_size)
        val trackingTypeOrdering = trackingType.ordinal
        AlarmMgr.cancelAlarm(this, tsName, alarmTypeName, trackingTypeOrdering)
    }

    /**
     * Uses the activity title as the dialog title. The OK button only closes the dialog.
     */
    private fun dialogOk(msg: String) {
        AlertDialog.Builder(this).setTitle(title).setMessage(msg)
            .setPositiveButton(android.R.string.ok) { dialog, _ -> dialog.cancel() }
            .create().show()
    }

    /** BUTTON HANDLERS  */

    fun onCancelClick(v: View) {
        // Closes without saving and without setting a result.
        finish()
    }

    /**
     * The date picker allows dates from the baby's birthday up to now. It opens on the record's
     * current start date.
     */
    fun onDateClick(view: View) {
        val minDate = Calendar.getInstance()
        minDate.time = CurrentBaby.instance.birthday

        val mCalendar = Calendar.getInstance()
        mCalendar.time = measurement.startTime

        val maxDate = Calendar.getInstance()

        val datePickerDialog = DatePickerDialog(this,
            { _, year, monthOfYear, dayOfMonth ->
                mCalendar.set(year, monthOfYear, dayOfMonth)
                val datetextView =
                    findViewById<View>(R.id.startDateTextView) as TextView
                datetextView.text =
                    SimpleDateFormat("MM/dd/yyyy", Locale.US).format(mCalendar.time)
                // startTime is rebuilt by parsing the new date text together with the time text on
                // screen. The time text therefore has to be in a form stringToDateWithSeconds
                // accepts.
                measurement.startTime = presenter.stringToDateWithSeconds(
                    datetextView.text.toString(),
                    (findViewById<View>(R.id.startTimeTextView) as TextView).text.toString()
                )
            },
            mCalendar[Calendar.YEAR],
            mCalendar[Calendar.MONTH],
            mCalendar[Calendar.DAY_OF_MONTH]
        )
        datePickerDialog.datePicker.minDate = minDate.timeInMillis
        datePickerDialog.datePicker.maxDate = maxDate.timeInMillis
        datePickerDialog.show()
    }

    fun onTimeClick(view: View) {
        // Seeds the picker from the current start time, so reopening it shows the last chosen
        // time.
        val mCalendar = Calendar.getInstance()
        mCalendar.time = measurement.startTime

        val mTimePicker: TimePickerDialog
        // The false argument selects a 12-hour clock, which matches the "hh:mm a" text written
        // below.
        mTimePicker = TimePickerDialog(this,
            { _, selectedHour, selectedMinute ->
                mCalendar[Calendar.HOUR_OF_DAY] = selectedHour
                mCalendar[Calendar.MINUTE] = selectedMinute
                val timeTextView =
                    findViewById<View>(R.id.startTimeTextView) as TextView
                timeTextView.text =
                    SimpleDateFormat("hh:mm a", Locale.US).format(mCalendar.time)
                measurement.startTime = presenter.stringToDateWithSeconds(
                    (findViewById<View>(R.id.startDateTextView) as TextView).text.toString(),
                    timeTextView.text.toString()
                )
            },
            mCalendar[Calendar.HOUR_OF_DAY],
            mCalendar[Calendar.MINUTE],
            false
        )
        mTimePicker.show()
    }

    /**
     * updateModel runs first so the notes and id are in place before checking and saving. The
     * checks run in order and only the first failing one is reported.
     */
    fun onDoneClick(view: View) {
        updateModel()
        val message: String
        if (validateAmount()) {
            val mt = MeasureType.ordinalToName(measureType)
            message = "Please enter a " + mt.lowercase(Locale.getDefault()) +
                    " value greater than 0"
        } else if (measurement.startTime.compareTo(Date()) > 0) {
            message = "You cannot enter a time in the future."
        } else if (measurement.startTime.compareTo(CurrentBaby.instance.birthday) < 0) {
            message = "You cannot enter a time before the time of birth."
        } else {
            MeasureCouchMgr.save(measurement)
            // The tracking id is read after the save, so the additional info gets whatever id the
            // record has once saved.
            val gt = presenter.additionalInfoPresenter.generalTracking
            gt.id = measurement.id
            presenter.additionalInfoPresenter.saveAll()
            presenter.setAlarm(this, measurement)
            finish()
            // Returning here skips the error dialog below.
            return
        }
        dialogOk(message)
    }

    /**
     * Asks for confirmation first. Only the Delete button removes the model, cancels the size
     * alarm and reports RESULT_OK.
     */
    override fun onDeleteTapped(v: View) {
        android.app.AlertDialog.Builder(this)
            .setMessage(getString(R.string.delete_dialog))
            .setPositiveButton(
                "Delete"
            ) { _, _ ->
                ModelMgr.deleteModel(measurement)
                cancelAlarm()
                setResult(Activity.RESULT_OK)
                finish()
            }
            .setNegativeButton(
                "Cancel"
            ) { dialog, _ ->
                dialog?.dismiss()
            }
            .show()
    }

    override fun onNotesTapped(v: View) {
        val intent = Intent(this, NoteActivity::class.java)
        intent.putExtra(Extra.KEY_NOTE_TITLE.name, "Notes")
        intent.putExtra(Extra.KEY_TRACKING_TYPE.name, TrackingType.TrackingTypeSize.name)
        intent.putExtra(Extra.KEY_NOTE_BODY.name, measurement.notes)
        // Sends the current notes as the note body and starts NoteActivity with the additional
        // info presenter's notes request code.
        startActivityForResult(intent, presenter.additionalInfoPresenter.REQ_CODE_NOTES)
    }

    fun onMeasureClick(view: View) {
        // A picker opens at 1 and 0 when the record holds no value. Stored floats are truncated,
        // so 6.9 opens as 6.
        var w1 = 1
        var w2 = 0
        if (measureType == MeasureType.Weight.ordinal) {
            w1 = if (measurement.weight1 != null) measurement.weight1!!.toInt() else w1
            w2 = if (measurement.weight2 != null) measurement.weight2!!.toInt() else w2
            showWeightPicker(w1, w2)
        } else if (measureType == MeasureType.Height.ordinal) {
            w1 = if (measurement.height1 != null) measurement.height1!!.toInt() else w1
            w2 = if (measurement.height2 != null) measurement.height2!!.toInt() else w2
            showHeightPicker(w1, w2)
        } else if (measureType == MeasureType.HeadSize.ordinal) {
            w1 = if (measurement.headSize1 != null) measurement.headSize1!!.toInt() else w1
            w2 = if (measurement.headSize2 != null) measurement.headSize2!!.toInt() else w2
            showHeadSizePicker(w1, w2)
        } else {
            // Unknown measure types fall back to the weight picker
            showWeightPicker(w1, w2)
        }
    }

    /**
     * Each weight callback shows the picker's formatted text and stores both parts together with
     * the unit that matches the callback.
     */
    override fun onFinishedPickingDialogForKg(result: String, kg1: Float, kg2: Float) {
        val textView = findViewById<View>(R.id.measurementTextView) as TextView
        textView.text = result
        measurement.weight1 = kg1
        measurement.weight2 = kg2
        measurement.weightType = WeightType.Kg.typeName
    }

    override fun onFinishedPickingDialogForLb(result: String, weight1: Float, weight2: Float) {
        val textView = findViewById<View>(R.id.measurementTextView) as TextView
        textView.text = result
        measurement.weight1 = weight1
        measurement.weight2 = weight2
        measurement.weightType = WeightType.Lb.typeName
    }

    /**
     * This is the only weight callback that receives a single total rather than two parts.
     */
    override fun onFinishedPickingDialogForLbOz(result: String, ounces: Float) {
        val textView = findViewById<View>(R.id.measurementTextView) as TextView
        textView.text = result
        // The ounce total is split into whole pounds and remaining ounces. For example,
        // 100 oz gives weight1 = 6.0 and weight2 = 4.0.
        measurement.weight1 = (ounces - ounces % 16) / 16
        measurement.weight2 = ounces % 16
        measurement.weightType = WeightType.LbOz.typeName
    }

    override fun onFinishedPickingDialogForOz(result: String, oz1: Float, oz2: Float) {
        val textView = findViewById<View>(R.id.measurementTextView) as TextView
        textView.text = result
        measurement.weight1 = oz1
        measurement.weight2 = oz2
        measurement.weightType = WeightType.Oz.typeName
    }

    /**
     * The two height parts are stored as the picker returns them.
     */
    override fun onHeightPickerResult(result: String, height1: Float, height2: Float) {
        val textView = findViewById<View>(R.id.measurementTextView) as TextView
        textView.text = result
        measurement.height1 = height1
        measurement.height2 = height2
        // The unit recorded is the one the picker was opened in, falling back to the height setting.
        measurement.heightType = metric ?: UserSettings.instance.heightMetric
        Timber.d(
            "Height set at height1=" + measurement.height1 +
                    " height2=" + measurement.height2 +
                    " heightType=" + measurement.heightType
        )
    }

    /**
     * The two head size parts are stored as the picker returns them.
     */
    override fun onHeadSizePickerResult(result: String, headSize1: Float, headSize2: Float) {
        val textView = findViewById<View>(R.id.measurementTextView) as TextView
        textView.text = result
        measurement.headSize1 = headSize1
        measurement.headSize2 = headSize2
        // The unit recorded is the one the picker was opened in, falling back to the head-size setting.
        measurement.headSizeType = metric ?: UserSettings.instance.headsizeMetric
    }
}

/*
 * Shows and edits one doctor visit for the current baby. With no visit id extra it starts a new
 * visit; otherwise it loads a stored visit together with its linked weight, height and head-size
 * records. Pickers, the note and type screens, contact lookup and camera, gallery and audio
 * capture write their results into the in-memory DrVisit and BabySize objects and the text views,
 * mostly through onActivityResult request codes and picker listener callbacks. The visit is
 * written only on Done: updateModel reads the screen back into the visit, the checks run, and
 * saveRecords stores the visit, then the size records that point to it, then the visit again with
 * their ids, then extra info and media. Save and delete both end by rescheduling the next visit
 * alarm.
 */
package com.galbetra.babynursing.doctor

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Intent
import android.net.Uri
import android.os.StrictMode
import android.provider.ContactsContract
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.galbetra.babynursing.R
import com.galbetra.babynursing.StartApp
import com.galbetra.babynursing.alarm.AlarmMgr
import com.galbetra.babynursing.managers.CouchLiteMgr
import com.galbetra.babynursing.managers.MediaMgr
import com.galbetra.babynursing.managers.ModelMgr
import com.galbetra.babynursing.managers.PermissionManager
import com.galbetra.babynursing.model.BabyPhoto
import com.galbetra.babynursing.model.BabyRecording
import com.galbetra.babynursing.model.BabySize
import com.galbetra.babynursing.model.CurrentBaby
import com.galbetra.babynursing.model.Doctor
import com.galbetra.babynursing.model.DrVisit
import com.galbetra.babynursing.model.UserSettings
import com.galbetra.babynursing.pickers.HeadSizeNumberPicker
import com.galbetra.babynursing.pickers.HeightNumberPicker
import com.galbetra.babynursing.pickers.TemperatureNumberPicker
import com.galbetra.babynursing.pickers.WeightNumberPickerDialogFragment
import com.galbetra.babynursing.shared.AdditionalInfoActivity
import com.galbetra.babynursing.shared.AdditionalInfoPresenter
import com.galbetra.babynursing.shared.AudioRecordingDialog
import com.galbetra.babynursing.shared.CustomTypeActivity
import com.galbetra.babynursing.shared.LoadVideoTask
import com.galbetra.babynursing.shared.NoteActivity
import com.galbetra.babynursing.types.Extra.KEY_CUSTOM_TYPE
import com.galbetra.babynursing.types.Extra.KEY_DESCRIPTION
import com.galbetra.babynursing.types.Extra.KEY_DOCTOR_ID
import com.galbetra.babynursing.types.Extra.KEY_DRVISIT_ID
import com.galbetra.babynursing.types.Extra.KEY_NOTE_BODY
import com.galbetra.babynursing.types.Extra.KEY_NOTE_TITLE
import com.galbetra.babynursing.types.Extra.KEY_TRACKING_TYPE
import com.galbetra.babynursing.types.HeadSizeType
import com.galbetra.babynursing.types.HeightType
import com.galbetra.babynursing.types.PhotoType
import com.galbetra.babynursing.types.TemperatureType
import com.galbetra.babynursing.types.TrackingType.TrackingTypeDoctor
import com.galbetra.babynursing.types.TrackingType.TrackingTypeDrVisit
import com.galbetra.babynursing.types.WeightType
import com.galbetra.babynursing.utils.DateUtility
import com.galbetra.babynursing.utils.FittedBottomSheetAdapter
import com.galbetra.babynursing.utils.FittedBottomSheetDialog
import com.galbetra.babynursing.utils.SwipeHelper

import kotlinx.android.synthetic.main.activity_visit_detail.*

import timber.log.Timber

import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class VisitDetailActivity: AdditionalInfoActivity(), WeightNumberPickerDialogFragment.PickerListener, HeightNumberPicker.PickerListener, HeadSizeNumberPicker.PickerListener, TemperatureNumberPicker.PickerListener {

    /**
     * Size records shown and edited here. A new visit gets empty ones tied to the current baby; a
     * stored visit loads them through the ids it holds. saveRecords writes each one only once its
     * type field is set, either by a picker callback or by a stored record.
     */
    private var babyHeadSize = BabySize()
    private var babyHeight = BabySize()
    private var babyWeight = BabySize()
    /**
     * Kept so the media bottom sheet can be dismissed after the user makes a choice.
     */
    private var bottomSheet: FittedBottomSheetDialog? = null
    /**
     * Filled on each doctor-select tap and used only to decide between the doctor list and the
     * create-or-contacts choice.
     */
    private var doctors = ArrayList<Doctor>()
    private lateinit var diagnosisAdapter: AdditionalInfoPresenter.AdditionalInfoRecyclerAdapter
    private var drVisit = DrVisit()
    /**
     * Holds one of three values: "" means this visit has no such record, "add" means a value was
     * picked and a record must be created, and any other value is the stored record id that
     * saveRecords updates.
     */
    private var headSizeId = ""
    private var heightId = ""
    /**
     * Chooses which list new media goes to: true for diagnosis media, false for visit-notes media.
     * It is set by the photo button tapped last and read when the capture result comes back.
     */
    private var isDiagnosisMedia = false
    /**
     * Set only when a video is loaded from this screen, so that onVideoTaskCompleted sends the
     * finished video to this visit's lists instead of the parent class.
     */
    private var isDoctorMedia = false
    private var presenter = VisitDetailPresenter()
    private lateinit var visitNotesAdapter: AdditionalInfoPresenter.AdditionalInfoRecyclerAdapter
    /**
     * Holds "add" while the visit is new. saveRecords replaces it with the stored id, and getData,
     * setupToolbar, setupRecyclers and willAnimateUp compare against that marker.
     */
    private var visitId = ""
    private var weightId = ""

    val audioListener = object : AudioRecordingDialog.AudioCompletedListener {
        override fun onAudioCompleted(audioFilePath: String, wasCanceled: Boolean) {
            // A cancelled recording is only logged, and nothing is added.
            if (!wasCanceled) {
                Timber.d("audio completed")
                try {
                    val builder = StrictMode.VmPolicy.Builder()
                    StrictMode.setVmPolicy(builder.build())
                    val audio = BabyRecording(visitId, Uri.fromFile(File(audioFilePath)))
                    // The recording is tied to visitId. For a new visit this is still "add" until
                    // saveRecords runs.
                    presenter.addAudioItem(audio, isDiagnosisMedia)
                    refreshMediaItems()
                } catch (e: Exception) {
                    e.printStackTrace()
                    Timber.e(e.message)
                    Toast.makeText(this@VisitDetailActivity, "Error adding recording", Toast.LENGTH_SHORT).show()
                }
            } else {
                Timber.d("audio canceled")
            }
        }
    }

    val bottomSheetListener = object : FittedBottomSheetAdapter.ItemClickListener {
        override fun onItemClicked(position: Int) {
            // Bottom-sheet rows in order: 0 takes a photo, 1 records a video, 2 picks from the
            // gallery, 3 records audio. When the needed permission is missing, this listener only
            // requests it and does not start the capture.
            when (position) {
                0 -> {
                    if (PermissionManager.checkCameraPermission(this@VisitDetailActivity)) {
                        MediaMgr.takePictureWithCamera(this@VisitDetailActivity, presenter.reqCodeDoctorPhoto)
                    } else {
                        PermissionManager.requestCameraPermission(this@VisitDetailActivity, PermissionManager.PERMISSION_REQUEST_CODE_CAMERA)
                    }
                }
                1 -> if (PermissionManager.checkCameraPermission(this@VisitDetailActivity)) {
                    MediaMgr.takeVideoWithCamera(this@VisitDetailActivity, presenter.reqCodeDoctorVideo)
                } else {
                    PermissionManager.requestCameraPermission(this@VisitDetailActivity, PermissionManager.PERMISSION_REQUEST_CODE_CAMERA)
                }
                2 -> if (!PermissionManager.checkReadDataPermission(applicationContext)) {
                    PermissionManager.requestReadDataPermission(this@VisitDetailActivity, PermissionManager.PERMISSION_REQUEST_CODE_READ_GALLERY)
                } else {
                    MediaMgr.selectPhotoFromGallery(this@VisitDetailActivity, presenter.reqCodeDoctorGallery)
                }
                3 -> if (!PermissionManager.checkAudioPermission(applicationContext)) {
                    PermissionManager.requestAudioPermission(this@VisitDetailActivity, PermissionManager.PERMISSION_REQUEST_CODE_AUDIO)
                } else {
                    MediaMgr.showAudioRecorder(this@VisitDetailActivity, audioListener)
                }
            }
            // Runs for every row, including the permission-request paths, so the sheet always
            // closes after a tap.
            bottomSheet?.dismiss()
        }
    }

    override val additionalInfoPresenter get() = presenter.additionalInfoPresenter
    override val trackingType get() = TrackingTypeDrVisit

    /**
     * setContentView must come first because the later steps use the layout's views. getData must
     * run before setupToolbar and setupRecyclers, because both read the visitId it sets.
     */
    override fun initialize() {
        setContentView(R.layout.activity_visit_detail)
        Timber.d(" *** Doctor Detail Activity ***")
        getData()
        setupToolbar()
        setupRecyclers()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        Timber.d("onActivityResult")
        // Only RESULT_OK results are handled, so a cancelled screen leaves the visit unchanged.
        // Text screens return through KEY_CUSTOM_TYPE and note screens through KEY_NOTE_BODY,
        // which is why both are read before routing.
        super.onActivityResult(requestCode, resultCode, intent)
        if (resultCode == RESULT_OK) {
            val returnString = (intent?.getStringExtra(KEY_CUSTOM_TYPE.name)) ?: ""
            val results = intent?.extras?.get(KEY_NOTE_BODY.name)
            val notes = results.toString()

            Timber.d("RequestCode=$requestCode, Result=$returnString, Notes=$notes")

            // Codes 0 to 4 are the ones this class passes to startActivityForResult. The others
            // are the presenter's media request codes. Code 0 comes back from both
            // SelectDoctorActivity and NewDoctorActivity, and its string is used as a doctor id.
            when (requestCode) {
                0 -> updateDoctor(returnString)
                1 -> {
                    visitTextView.text = returnString
                    drVisit.visitType = returnString
                }
                2 -> {
                    visitNotesTextView.text = notes
                    drVisit.notesForDr = notes
                }
                3 -> {
                    diagnosisTextView.text = notes
                    drVisit.diagnosisNotes = notes
                }
                // contact picked from the phone's contacts
                4 -> getDataFromContacts(intent)
                presenter.reqCodeDoctorGallery -> onActivityResultGallery(intent)
                presenter.reqCodeDoctorPhoto -> onActivityResultPhoto(intent)
                presenter.reqCodeDoctorVideo -> onActivityResultVideo(intent)
            }
        }
    }

    /**
     * Gallery picks arrive as the intent's data Uri and are added as a photo with the third
     * argument false. The camera path below passes true.
     */
    fun onActivityResultGallery(intent: Intent?) {
        Timber.d("onActivityResultGallery")
        val imageUri = intent?.data
        if (imageUri !== null) {
            presenter.addMediaItem(imageUri, PhotoType.Photo, false, isDiagnosisMedia)
            refreshMediaItems()
        } else {
            Toast.makeText(this, getString(R.string.detail_error_photo), Toast.LENGTH_LONG).show()
        }
    }

    fun onActivityResultPhoto(intent: Intent?) {
        Timber.d("onActivityResultPhoto")
        // A camera photo is read from the temp file MediaMgr keeps, not from the returned intent,
        // so the intent is not used here.
        val imageUri = MediaMgr.retrieveTempPhotoFile()
        if (imageUri !== null) {
            presenter.addMediaItem(imageUri, PhotoType.Photo, true, isDiagnosisMedia)
            refreshMediaItems()
        } else {
            Toast.makeText(this, getString(R.string.detail_error_photo), Toast.LENGTH_LONG).show()
        }
    }

    fun onActivityResultVideo(data: Intent?) {
        Timber.d("onActivityResultVideo")
        if (data == null) {
            Toast.makeText(this, getString(R.string.detail_error_video), Toast.LENGTH_LONG).show()
        } else {
            val videoUri = data.data
            // Must be set before the task starts, so that onVideoTaskCompleted knows the video
            // belongs to this visit.
            isDoctorMedia = true
            LoadVideoTask(this, this).execute(videoUri)
        }
    }

    fun onCancelClick(v: View) = finish()

    fun onDateClick(view: View) {
        // Starts from the visit's current time so that changing the date keeps the hour and minute
        // already chosen.
        val c = Calendar.getInstance().apply { time = drVisit.startTime }

        val dateListener = DatePickerDialog.OnDateSetListener { _, i, i1, i2 ->
            c.set(i, i1, i2)
            dateTextView.text = SimpleDateFormat("MM/dd/yyyy", Locale.US).format(c.time)
            drVisit.startTime = c.time
        }

        DatePickerDialog(
            this,
            dateListener,
            c.get(Calendar.YEAR),
            c.get(Calendar.MONTH),
            c.get(Calendar.DAY_OF_MONTH)
        ).apply {
            // Dates before the baby's birthday cannot be picked. onDoneClick checks the full
            // timestamp again, because the time of day can still fall before birth.
            datePicker.minDate = CurrentBaby.instance.birthday.time
            show()
        }
    }

    /**
     * Linked size records are deleted before the visit itself, and the alarm is cancelled after,
     * then scheduled again for the remaining visits.
     */
    override fun onDeleteTapped(v: View) {
        android.app.AlertDialog.Builder(this)
            .setMessage(getString(R.string.delete_dialog))
            .setPositiveButton("Delete") { _, _ ->
                if (drVisit.drVisitWeight != null) VisitCouchMgr.delete(drVisit.drVisitWeight!!)
                if (drVisit.drVisitHeight != null) VisitCouchMgr.delete(drVisit.drVisitHeight!!)
                if (drVisit.drVisitHeadSize != null) VisitCouchMgr.delete(drVisit.drVisitHeadSize!!)
                presenter.deleteModel(drVisit.id)
                cancelAlarm()
                setAlarm()
                finish()
            }
            .setNegativeButton("Cancel") { dialog, _ -> dialog?.dismiss() }.show()
    }

    fun onDiagnosisClick(view: View) {
        startActivityForResult(
            Intent(this, NoteActivity::class.java)
                .putExtra(KEY_NOTE_TITLE.name, "Diagnosis Notes")
                .putExtra(KEY_NOTE_BODY.name, drVisit.diagnosisNotes)
                .putExtra(KEY_TRACKING_TYPE.name, TrackingTypeDrVisit.name), 3
        )
    }

    /**
     * Marks the media that follows as diagnosis media before the sheet opens, so the capture
     * result goes to the diagnosis list.
     */
    fun onDiagnosisPhotoTapped(v: View) {
        isDiagnosisMedia = true
        bottomSheet = MediaMgr.showCameraBottomSheet(this, bottomSheetListener)
    }

    fun onDoneClick(view: View) {
        // Runs before the checks so they see the doctor name, date, time and notes currently shown
        // on screen.
        updateModel()
        // Checks run in order and only the first failure is shown. For example, a visit with
        // neither a doctor name nor a visit type only reports the missing doctor name.
        val msg = when {
            drVisit.drName.isNullOrBlank() -> "Please enter a doctor name"
            drVisit.visitType.isNullOrBlank() -> "Please enter a visit type"
            drVisit.startTime < CurrentBaby.instance.birthday -> "You cannot enter a time before the time of birth."
            else -> ""
        }
        if (msg.isNotBlank()) dialogOk(msg) else {
            Timber.d("onDoneClick $visitId")
            // Saving comes before setAlarm so that the new or changed visit is in the store when
            // the next visit alarm is scheduled.
            saveRecords()
            setAlarm()
            finish()
        }
    }

    override fun onFinishedPickingDialogForKg(result: String, kg: Float, gr: Float) {
        weightTextView.text = result
        babyWeight.weight1 = kg
        babyWeight.weight2 = gr
        babyWeight.weightType = WeightType.Kg.typeName
        // An existing record id is kept, so a changed value updates that record instead of
        // creating a second one. The same rule holds in the other weight, height and head-size
        // callbacks.
        if (weightId == "") weightId = "add"
    }

    override fun onFinishedPickingDialogForLb(result: String, lb: Float, oz: Float) {
        weightTextView.text = result
        babyWeight.weight1 = lb
        babyWeight.weight2 = oz
        babyWeight.weightType = WeightType.Lb.typeName
        if (weightId == "") weightId = "add"
    }

    override fun onFinishedPickingDialogForLbOz(result: String, oz: Float) {
        weightTextView.text = result
        // split the total ounces into pounds and the remaining ounces
        babyWeight.weight1 = (oz / 16).toInt().toFloat()
        babyWeight.weight2 = oz % 16
        babyWeight.weightType = WeightType.LbOz.typeName
        if (weightId == "") weightId = "add"
    }

    override fun onFinishedPickingDialogForOz(result: String, oz1: Float, oz2: Float) {
        weightTextView.text = result
        babyWeight.weight1 = oz1
        babyWeight.weight2 = oz2
        babyWeight.weightType = WeightType.Oz.typeName
        if (weightId == "") weightId = "add"
    }

    fun onHeadSizeClick(view: View) {
        // Starts the picker at the stored whole values, or at 1 and 0 when none is set. Fractional
        // parts are dropped, so 35.7 starts at 35.
        val v1 = babyHeadSize.headSize1?.toInt() ?: 1
        val v2 = babyHeadSize.headSize2?.toInt() ?: 0
        showHeadSizePicker(v1, v2)
    }

    override fun onHeadSizePickerResult(result: String, headSize1: Float, headSize2: Float) {
        headSizeTextView.text = result
        babyHeadSize.headSize1 = headSize1
        babyHeadSize.headSize2 = headSize2
        // The unit comes from the current user settings, not from the picker, so it follows the
        // unit the picker was opened for in showHeadSizePicker.
        babyHeadSize.headSizeType = UserSettings.instance.headsizeMetric
        if (headSizeId == "") headSizeId = "add"
    }

    fun onHeightClick(view: View) {
        val v1 = babyHeight.height1?.toInt() ?: 1
        val v2 = babyHeight.height2?.toInt() ?: 0
        showHeightPicker(v1, v2)
    }

    override fun onHeightPickerResult(result: String, height1: Float, height2: Float) {
        heightTextView.text = result
        babyHeight.height1 = height1
        babyHeight.height2 = height2
        babyHeight.heightType = UserSettings.instance.heightMetric
        if (heightId == "") heightId = "add"
    }

    fun onSelectDoctorClick(view: View) {
        doctors = presenter.getDoctors()
        Timber.d("onSelectDoctorClick found ${doctors.size} doctors")
        // When no doctors exist yet, the user is offered a choice between creating one and picking
        // a contact.
        if (doctors.size > 0) {
            startActivityForResult(
                Intent(this, SelectDoctorActivity::class.java)
                    .putExtra(KEY_CUSTOM_TYPE.name, TrackingTypeDoctor.name), 0
            )
        } else showEntryChoiceDialog()
    }

    fun onShowDoctorClick(view: View) {
        startActivityForResult(
            Intent(this, SelectDoctorActivity::class.java)
                .putExtra(KEY_CUSTOM_TYPE.name, TrackingTypeDoctor.name)
                .putExtra(KEY_DOCTOR_ID.name, drVisit.drName), 0
        )
    }

    fun onTemperatureClick(view: View) {
        // The Fahrenheit picker opens at 98 and 6, that is 98.6. The Celsius branch in
        // showTemperaturePicker uses its own starting values.
        showTemperaturePicker(98, 6)
    }

    override fun onTemperaturePickerResult(result: String, temperature1: Float, temperature2: Float) {
        temperatureTextView.text = result
        // The second picker value is tenths. For example, 98 and 6 give 98.6, and 37 and 5 give
        // 37.5.
        drVisit.temperature = temperature1 + (temperature2 / 10)
        Timber.d("Temperature recorded is = ${drVisit.temperature}")
        drVisit.temperatureType = UserSettings.instance.temperatureMetric
    }

    fun onTimeClick(view: View) {
        val c = Calendar.getInstance().apply { time = drVisit.startTime }
        val timeListener = TimePickerDialog.OnTimeSetListener { _, i, i1 ->
            c.set(Calendar.HOUR_OF_DAY, i)
            c.set(Calendar.MINUTE, i1)
            timeTextView.text = SimpleDateFormat("hh:mm a", Locale.US).format(c.time)
            drVisit.startTime = c.time
        }
        TimePickerDialog(this, timeListener, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), false).show()
    }

    override fun onVideoTaskCompleted(video: BabyPhoto) {
        // Videos not started from this screen are left to the parent class. After this screen's
        // video is added, the flag is cleared so the next video is routed again by its origin.
        if (!isDoctorMedia) super.onVideoTaskCompleted(video) else {
            presenter.addMediaItem(video, isDiagnosisMedia)
            isDoctorMedia = false
            refreshMediaItems()
        }
    }

    fun onVisitClick(view: View) {
        startActivityForResult(
            Intent(this, CustomTypeActivity::class.java)
                .putExtra(KEY_CUSTOM_TYPE.name, TrackingTypeDrVisit.name)
                .putExtra(KEY_DESCRIPTION.name, drVisit.visitType), 1
        )
    }

    fun onVisitNotesClick(view: View) {
        startActivityForResult(
            Intent(this, NoteActivity::class.java)
                .putExtra(KEY_NOTE_TITLE.name, "Visit Notes")
                .putExtra(KEY_NOTE_BODY.name, drVisit.notesForDr)
                .putExtra(KEY_TRACKING_TYPE.name, TrackingTypeDrVisit.name), 2
        )
    }

    fun onVisitPhotoTapped(v: View) {
        // Marks the media that follows as visit-notes media, the opposite of
        // onDiagnosisPhotoTapped.
        isDiagnosisMedia = false
        bottomSheet = MediaMgr.showCameraBottomSheet(this, bottomSheetListener)
    }

    fun onWeightClick(view: View) {
        // Same starting rule as the other size pickers: stored whole values, or 1 and 0.
        val v1 = babyWeight.weight1?.toInt() ?: 1
        val v2 = babyWeight.weight2?.toInt() ?: 0
        showWeightPicker(v1, v2)
    }

    override fun setDeleteButtonVisibility(visibility: Int) {
        detailDeleteButton.visibility = visibility
    }

    override fun willAnimateUp(): Boolean {
        // True only for a new visit, which is still marked "add". The check ignores case.
        return visitId.lowercase() == "add"
    }

    private fun cancelAlarm() {
        // The alarm is identified by the tracking type's name, a string resource and the tracking
        // type's ordinal. The same values must be used when the alarm is scheduled for it to be
        // found.
        AlarmMgr.cancelAlarm(this, trackingType.name, getString(R.string.alarm_drvisit), trackingType.ordinal)
    }

    /**
     * Used only for a stored visit. It fills every field from the loaded visit and size records
     * and shows the delete button.
     */
    private fun displayDoc() {
        selectDoctorLayout.visibility = View.GONE
        showDoctorTextView.text = drVisit.drName
        showSpecialtyTextView.text = drVisit.drSpecialty
        showPhoneTextView.text = drVisit.drPhone
        dateTextView.text = DateUtility.getDateString(drVisit.startTime)
        timeTextView.text = DateUtility.getTimeString(drVisit.startTime)
        visitTextView.text = drVisit.visitType
        visitNotesTextView.text = drVisit.notesForDr
        diagnosisTextView.text = drVisit.diagnosisNotes
        // Presenter helpers format values for display. Size records that were not loaded stay
        // empty BabySize objects.
        temperatureTextView.text = presenter.getTemperature(drVisit.temperature, drVisit.temperatureType)
        weightTextView.text = presenter.getWeight(babyWeight)
        heightTextView.text = presenter.getHeight(babyHeight)
        headSizeTextView.text = presenter.getHeadSize(babyHeadSize)
        notesTextView.text = drVisit.notes
        setDeleteButtonVisibility(View.VISIBLE)
    }

    fun dialogOk(msg: String) {
        android.app.AlertDialog.Builder(this).setMessage(msg).setPositiveButton("OK") { dialogInterface, _ ->
            dialogInterface.dismiss() }.show()
    }

    private fun getData() {
        // A missing extra means a new visit. The "add" marker is used from here on instead of
        // null.
        visitId = intent.getStringExtra(KEY_DRVISIT_ID.name) ?: "add"
        Timber.d("loadModels $visitId")
        if (visitId == "add") {
            drVisit = DrVisit(CurrentBaby.instance.id)
            babyWeight = BabySize(CurrentBaby.instance.id)
            babyHeight = BabySize(CurrentBaby.instance.id)
            babyHeadSize = BabySize(CurrentBaby.instance.id)
            setupNewDoc()
        } else {
            // Each linked size record is loaded only when the visit holds its id. The id is copied
            // into the matching field so a later save updates that record instead of creating one.
            drVisit = VisitCouchMgr.getVisit(visitId)
            if (drVisit.drVisitWeight != null) {
                weightId = drVisit.drVisitWeight!!
                babyWeight = VisitCouchMgr.getBabySize(drVisit.drVisitWeight!!)
            }
            if (drVisit.drVisitHeight != null) {
                heightId = drVisit.drVisitHeight!!
                babyHeight = VisitCouchMgr.getBabySize(drVisit.drVisitHeight!!)
            }
            if (drVisit.drVisitHeadSize != null) {
                headSizeId = drVisit.drVisitHeadSize!!
                babyHeadSize = VisitCouchMgr.getBabySize(drVisit.drVisitHeadSize!!)
            }
            displayDoc()
        }
        // Runs after drVisit has been either created or loaded, so the extra-info presenter is set
        // up for the visit this screen will show.
        presenter.setupAdditionalInfoPresenter(this, drVisit)
    }

    private fun getDataFromContacts(data: Intent?) {
        val contactData = data?.data
        // With no returned Uri there is no cursor, and the new doctor gets a null name and phone.
        val cr = if (contactData != null) contentResolver.query(contactData, null, null, null, null) else null
        cr?.moveToFirst()
        val newDoc = Doctor().apply {
            // Reads the first row of the returned contact. getColumnIndexOrThrow throws if the row
            // lacks the display name or phone number column.
            name = cr?.getString(cr.getColumnIndexOrThrow(ContactsContract.Data.DISPLAY_NAME))
            specialty = ""
            phone = cr?.getString(cr.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER))
        }
        Timber.d("Received name=${newDoc.name}, phone=${newDoc.phone}")
        // The doctor is inserted first because updateDoctor looks it up again by the returned id
        // to fill the visit's doctor fields.
        val docId = VisitCouchMgr.insertDoctor(newDoc)
        newDoc.id = docId
        updateDoctor(docId)
        ModelMgr.save(newDoc)
    }

    /**
     * Only the list chosen by isDiagnosisMedia is refreshed, so that flag must still match the
     * capture that just finished.
     */
    private fun refreshMediaItems() {
        if (isDiagnosisMedia) diagnosisAdapter.mMediaItems = presenter.diagnosisMediaItems
        else visitNotesAdapter.mMediaItems = presenter.notesMediaItems
    }

    private fun saveRecords() {
        // A new visit is stored first so its id exists before the size records link to it.
        if (visitId == "add") visitId = VisitCouchMgr.saveVisit(drVisit)
        // A size record is written only when its type is set. It is created when its id field is
        // "add" and updated otherwise, and the resulting id is stored on the visit.
        if (babyWeight.weightType != null) {
            babyWeight.weightDrVisit = visitId
            weightId = if (weightId == "add") presenter.addWeightRecord(babyWeight, drVisit.startTime)
            else presenter.updateBabySize(babyWeight, drVisit.startTime)
            drVisit.drVisitWeight = weightId
        }
        if (babyHeight.heightType != null) {
            babyHeight.heightDrVisit = visitId
            heightId = if (heightId == "add") presenter.addHeightRecord(babyHeight, drVisit.startTime)
            else presenter.updateBabySize(babyHeight, drVisit.startTime)
            drVisit.drVisitHeight = heightId
        }
        if (babyHeadSize.headSizeType != null) {
            babyHeadSize.headsizeDrVisit = visitId
            headSizeId = if (headSizeId == "add") presenter.addHeadSizeRecord(babyHeadSize, drVisit.startTime)
            else presenter.updateBabySize(babyHeadSize, drVisit.startTime)
            drVisit.drVisitHeadSize = headSizeId
        }
        // Reads the screen into the visit again, then sets its id. The visit is saved once more so
        // the stored copy holds the size record ids set above.
        updateModel()
        drVisit.id = visitId
        ModelMgr.save(drVisit)
        // The extra-info tracking takes the visit's id before saving, so that data is linked to
        // this visit. For a new visit this is the id from saveVisit, not "add".
        additionalInfoPresenter.generalTracking.id = drVisit.id
        additionalInfoPresenter.saveAll()
        presenter.saveMediaItems(this, drVisit)
    }

    private fun setAlarm() {
        // Scheduling is left to AlarmMgr, which works out the next doctor visit itself.
        AlarmMgr.scheduleNextDrVisit(this)
    }

    private fun setupNewDoc() {
        // The doctor details layout stays hidden until updateDoctor shows it. A new visit starts
        // at the current date and time.
        showDoctorLayout.visibility = View.GONE
        detailDeleteButton.visibility = View.GONE
        selectDoctorTextView.text = ""
        dateTextView.text = DateUtility.getDateString(Date())
        timeTextView.text = DateUtility.getTimeString(Date())
        drVisit.startTime = Date()
        setDeleteButtonVisibility(View.INVISIBLE)
    }

    private fun setupRecyclers() {
        // Media for the visit is loaded into the presenter before the adapters take its two lists.
        presenter.setupMediaItems(visitId)
        diagnosisRecyclerView.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        diagnosisAdapter = AdditionalInfoPresenter.AdditionalInfoRecyclerAdapter(this, this,
            diagnosisRecyclerView)
        diagnosisAdapter.mMediaItems = presenter.diagnosisMediaItems
        diagnosisRecyclerView.adapter = diagnosisAdapter
        visitNotesRecyclerView.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        visitNotesAdapter = AdditionalInfoPresenter.AdditionalInfoRecyclerAdapter(this, this,
            visitNotesRecyclerView)
        visitNotesAdapter.mMediaItems = presenter.notesMediaItems
        visitNotesRecyclerView.adapter = visitNotesAdapter

        // Each list gets its own swipe helper. Its red underlay button removes the swiped item
        // from that list's adapter only.
        val diagnosisSwipeHelper = object : SwipeHelper(this, diagnosisRecyclerView, diagnosisAdapter, false) {
            override fun instantiateUnderlayButton(viewHolder: RecyclerView.ViewHolder,
                                                   underlayButtons: ArrayList<SwipeHelper.UnderlayButton>) {
                underlayButtons.add(SwipeHelper.UnderlayButton(this@VisitDetailActivity,
                    ContextCompat.getColor(this@VisitDetailActivity, android.R.color.holo_red_light),
                    object : SwipeHelper.UnderlayButtonClickListener {
                        override fun onClick(pos: Int) { diagnosisAdapter.onItemDismiss(pos) }
                    }))
            }
        }

        val noteSwipeHelper = object : SwipeHelper(this, visitNotesRecyclerView, visitNotesAdapter, false) {
            override fun instantiateUnderlayButton(viewHolder: RecyclerView.ViewHolder,
                                                   underlayButtons: ArrayList<SwipeHelper.UnderlayButton>) {
                underlayButtons.add(SwipeHelper.UnderlayButton(this@VisitDetailActivity,
                    ContextCompat.getColor(this@VisitDetailActivity, android.R.color.holo_red_light),
                    object : SwipeHelper.UnderlayButtonClickListener {
                        override fun onClick(pos: Int) { visitNotesAdapter.onItemDismiss(pos) }
                    }))
            }
        }
    }

    private fun setupToolbar() {
        setSupportActionBar(toolbar)
        // A new visit hides the cancel button but still sets its label. A stored visit labels it
        // "Back".
        if (visitId == "add") {
            toolbarCancelButton.visibility = View.INVISIBLE
            toolbarCancelTextView.text = "Cancel"
        } else toolbarCancelTextView.text = "Back"
        toolbarTitleTextView.text = "Doctor Visit Detail"
        toolbarDoneTextView.text = "Done"
    }

    private fun showEntryChoiceDialog() {
        val dialogOptions = arrayOf<CharSequence>("Create my own", "Select from Contacts")
        AlertDialog.Builder(this).apply {
            setItems(dialogOptions) { dialog, i ->
                if (dialogOptions[0] == dialogOptions[i]) {
                    Timber.d( "Launching NewDoctorActivity")
                    // Uses request code 0, so a newly created doctor comes back through the same
                    // updateDoctor path as a selected one.
                    startActivityForResult(Intent(this@VisitDetailActivity, NewDoctorActivity::class.java), 0)
                } else {
                    val intent = Intent(Intent.ACTION_GET_CONTENT)
                    // Asks for a phone-number row, so the returned contact has the phone number
                    // column that getDataFromContacts reads.
                    intent.type = ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE
                    startActivityForResult(intent, 4)
                }
                dialog.dismiss()
            }
            show()
        }
    }

    private fun showHeadSizePicker(value1: Int, value2: Int) {
        Timber.d("Head Size Picker Dialog for ${UserSettings.instance.headsizeMetric}")
        // When the setting matches no branch, no picker is shown. The same holds for the height,
        // temperature and weight pickers below.
        when (UserSettings.instance.headsizeMetric) {
            HeadSizeType.In.typeName -> showDialogFragment(HeadSizeNumberPicker.newInstanceIn(value1, value2, this), "in")
            HeadSizeType.Cm.typeName -> showDialogFragment(HeadSizeNumberPicker.newInstanceCm(value1, value2, this), "cm")
        }
    }

    private fun showHeightPicker(value1: Int, value2: Int) {
        Timber.d("Height Picker Dialog for ${UserSettings.instance.heightMetric}")
        when (UserSettings.instance.heightMetric) {
            HeightType.FtIn.typeName -> showDialogFragment(HeightNumberPicker.newInstanceFtIn(value1, value2, this), "ft_in")
            HeightType.In.typeName -> showDialogFragment(HeightNumberPicker.newInstanceIn(value1, value2, this), "in")
            HeightType.Cm.typeName -> showDialogFragment(HeightNumberPicker.newInstanceCm(value1, value2, this), "cm")
        }
    }

    private fun showTemperaturePicker(value1: Int, value2: Int) {
        Timber.d("Temperature Picker for ${UserSettings.instance.temperatureMetric}")
        when (UserSettings.instance.temperatureMetric) {
            TemperatureType.F.typeName -> showDialogFragment(TemperatureNumberPicker.newInstanceF(value1, value2, this), "F")
            TemperatureType.C.typeName -> showDialogFragment(TemperatureNumberPicker.newInstanceC(37, 0, this), "C")
        }
    }

    private fun showWeightPicker(value1: Int, value2: Int) {
        Timber.d("Weight Picker Dialog for ${UserSettings.instance.weightMetric}")
        when (UserSettings.instance.weightMetric) {
            WeightType.LbOz.typeName -> showDialogFragment(WeightNumberPickerDialogFragment.newInstanceLbOz(value1, value2, this), "lb_oz")
            WeightType.Lb.typeName -> showDialogFragment(WeightNumberPickerDialogFragment.newInstanceLb(value1, value2, this), "lb")
            WeightType.Oz.typeName -> showDialogFragment(WeightNumberPickerDialogFragment.newInstanceOz(value1, value2, this), "oz")
            WeightType.Kg.typeName -> showDialogFragment(WeightNumberPickerDialogFragment.newInstanceKg(value1, value2, this), "kg")
        }
    }

    /**
     * Copies the doctor's name, specialty and phone into the visit instead of storing the doctor's
     * id. It also switches the screen from the select layout to the details layout.
     */
    private fun updateDoctor(docId: String) {
        selectDoctorLayout.visibility = View.GONE
        showDoctorLayout.visibility = View.VISIBLE
        val doctor = VisitCouchMgr.getDoctor(docId)
        showDoctorTextView.text = doctor.name
        showSpecialtyTextView.text = doctor.specialty
        showPhoneTextView.text = doctor.phone
        drVisit.drName = doctor.name
        drVisit.drSpecialty = doctor.specialty
        drVisit.drPhone = doctor.phone
    }

    private fun updateModel() {
        // Rebuilds the visit from the text now on screen, so the text views decide the stored
        // doctor name, date, time and notes. The sync channel ids are then set again on each call.
        drVisit = presenter.fieldToDrVisit(drVisit, showDoctorTextView.text.toString(),
            dateTextView.text.toString(), timeTextView.text.toString(), notesTextView.text.toString())
        drVisit.cblChannel = CouchLiteMgr.getInstance(StartApp.context).mChannelIds
    }
}

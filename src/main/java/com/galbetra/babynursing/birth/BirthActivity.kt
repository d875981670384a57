/*
 * Shows and edits the birth record of the current baby, or of a new one, on one screen: name, sex,
 * birth date and time, blood type, weight, length, head size, birthplace and a cover photo. In
 * onCreate, getData loads the Baby and its birth-size record, and updateUI then fills the views,
 * so getData must run first. Picker callbacks write into the views and into babySize, and
 * onDoneClick copies the views back into both models before the presenter saves them. The photo
 * path runs from a bottom sheet through a permission check, then the camera or gallery, then the
 * crop screen, and ends in the presenter.
 */
package com.galbetra.babynursing.birth

import android.app.Activity
import android.app.DatePickerDialog
import android.app.Fragment
import android.app.TimePickerDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.NumberPicker
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.galbetra.babynursing.R
import com.galbetra.babynursing.StartApp
import com.galbetra.babynursing.diary.DiaryPresenter
import com.galbetra.babynursing.managers.BillingMgr
import com.galbetra.babynursing.managers.CouchLiteMgr
import com.galbetra.babynursing.managers.LocationListManager
import com.galbetra.babynursing.managers.MediaMgr
import com.galbetra.babynursing.managers.ModelMgr
import com.galbetra.babynursing.managers.PermissionManager
import com.galbetra.babynursing.managers.SharedPreferencesMgr
import com.galbetra.babynursing.model.Baby
import com.galbetra.babynursing.model.BabySize
import com.galbetra.babynursing.model.CurrentBaby
import com.galbetra.babynursing.model.Diary
import com.galbetra.babynursing.model.UserSettings
import com.galbetra.babynursing.pickers.HeadSizeNumberPicker
import com.galbetra.babynursing.pickers.HeightNumberPicker
import com.galbetra.babynursing.pickers.WeightNumberPickerDialogFragment
import com.galbetra.babynursing.shared.LocationActivity
import com.galbetra.babynursing.types.Extra
import com.galbetra.babynursing.types.HeadSizeType
import com.galbetra.babynursing.types.HeightType
import com.galbetra.babynursing.types.TrackingType
import com.galbetra.babynursing.types.WeightType
import com.galbetra.babynursing.utils.DateUtility
import com.galbetra.babynursing.utils.FittedBottomSheetAdapter
import com.galbetra.babynursing.utils.FittedBottomSheetDialog
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageView

import io.github.inflationx.viewpump.ViewPumpContextWrapper

import kotlinx.android.synthetic.main.activity_birth.*

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

import timber.log.Timber

/**
 * Implements the three picker listener interfaces so the weight, height and head-size dialogs
 * report their choices back through the callbacks near the end of the class.
 */
class BirthActivity : AppCompatActivity(), WeightNumberPickerDialogFragment.PickerListener,
    HeightNumberPicker.PickerListener, HeadSizeNumberPicker.PickerListener {

    /**
     * Set in getData for an existing baby, or replaced by a blank Baby in updateModelsForNewBaby.
     * The click handlers that read it need one of these to have run first.
     */
    private lateinit var baby: Baby
    /**
     * Birth-size record; the picker callbacks change it in place, and it is saved with the baby in
     * onDoneClick.
     */
    private lateinit var babySize: BabySize
    /**
     * Set only by addNewBaby; it makes onDoneClick call saveNewBaby instead of save.
     */
    private var newBaby: Boolean = false
    /**
     * Baby count read in getData; updateUI uses it only to gray the delete button when it is 1.
     */
    private var numBabies: Int = 0
    private val presenter = BirthPresenter()
    /**
     * Assigned in addPhotoClick. The listener dismisses it, so the listener only works after that
     * method has run.
     */
    private lateinit var bottomSheet: FittedBottomSheetDialog

    // ClickListener for Show PhotoPicker
    val listener = object : FittedBottomSheetAdapter.ItemClickListener {
        // Maps the tapped row to an action. The sheet lists "Recrop Photo" only when a cover photo
        // exists, so the offset shifts the numbering. With no photo the offset is 1: position 0
        // equals 1 - 1 and means Take Photo, position 1 means Choose from Library, and the Recrop
        // branch would need position -1, which never occurs. Any other position, such as Cancel,
        // only dismisses the sheet.
        override fun onItemClicked(position: Int) {
            val isCoverPhoto = presenter.hasCoverPhoto()
            val offset = if (!isCoverPhoto) 1 else 0

            if (position == 0 - offset) {
                // Recrop photo
                val coverPhoto = presenter.getCoverPhoto(baby)
                // Null values are handled in startCropImageActivity, which shows an error toast
                // instead of cropping.
                startCropImageActivity(coverPhoto?.uri, coverPhoto?.fromCamera)
            } else if (position == 1 - offset) {
                // Take photo
                val pm = PermissionManager
                // Without the camera permission this only requests it. onRequestPermissionsResult
                // starts the camera once the request is granted.
                if (!pm.checkCameraPermission(this@BirthActivity)) {
                    pm.requestCameraPermission(
                        this@BirthActivity, pm.PERMISSION_REQUEST_CODE_CAMERA
                    )
                } else {
                    MediaMgr.takePictureWithCamera(this@BirthActivity, pm.REQUEST_CODE_FOR_CAMERA)
                }
            } else if (position == 2 - offset) {
                // Choose from Library
                val pm = PermissionManager
                // Same pattern as the camera branch. The gallery is opened from
                // onRequestPermissionsResult once read access is granted.
                if (!pm.checkReadDataPermission(this@BirthActivity)) {
                    pm.requestReadDataPermission(
                        this@BirthActivity, pm.PERMISSION_REQUEST_CODE_READ_GALLERY
                    )
                } else {
                    MediaMgr.selectPhotoFromGallery(
                        this@BirthActivity, pm.REQUEST_CODE_FOR_GALLERY
                    )
                }
            }
            // The sheet is dismissed for every position, Cancel included.
            bottomSheet.dismiss()
        }
    }

    //region Override Methods
    override fun attachBaseContext(newBase: Context) {
        // Wrapping the base context lets ViewPump interceptors act on every view this activity
        // inflates.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase))
    }

    override fun finish() {
        // The result is always RESULT_OK, even when the user cancels, because Cancel also goes
        // through finish().
        setResult(Activity.RESULT_OK)
        super.finish()
        // Plays the slide-down exit animation, the counterpart of the slide-up animation set in
        // onCreate.
        overridePendingTransition(R.animator.animator_hold, R.animator.animator_slide_down)
    }
    //endregion Override Methods

    //region Private Methods
    private fun addNewBaby() {
        // Switches the screen to new-baby mode. It clears the form, seeds the date and time with
        // now, and builds blank models from the cleared views.
        Timber.d("New Baby Mode Started!")

        newBaby = true

        // Set the toolbar title
        toolbarTitleTextView.text = "New Baby"

        // Clear the current UI
        nameEditText.setText("")

        val c = Calendar.getInstance()

        // Uses the same "MM/dd/yyyy" pattern as onDateClick, so updateModels and onDoneClick can
        // join the date and time text and parse them with stringToDate2.
        val birthDate = SimpleDateFormat("MM/dd/yyyy", Locale.US).format(c.time)
        findViewById<TextView>(R.id.birthdayDate).text = birthDate

        // Uses the "hh:mm a" 12-hour pattern, matching onTimeClick.
        val birthTime = SimpleDateFormat("hh:mm a", Locale.US).format(c.time)
        findViewById<TextView>(R.id.birthdayTime).text = birthTime

        val bloodType = "Unknown"
        findViewById<TextView>(R.id.bloodTextView).text = bloodType

        findViewById<TextView>(R.id.weightTextView).text = ""
        findViewById<TextView>(R.id.lengthTextView).text = ""
        findViewById<TextView>(R.id.headSizeTextView).text = ""
        findViewById<TextView>(R.id.birthplaceTextView).text = ""

        // Clears the presenter's cover photo, so hasCoverPhoto and the bottom-sheet numbering
        // follow the new baby.
        presenter.clearCoverPhoto()

        coverPhotoImageView.setImageDrawable(getDrawable(R.drawable.default_cover_photo_1))

        // Must come last. It reads the name, date, time and blood views that were just reset.
        updateModelsForNewBaby()
    }

    /**
     * Only the Yes button changes anything; it switches to new-baby mode. No only closes the
     * dialog.
     */
    private fun dialogYesCancel(title: String, msg: String) {
        AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(msg)
            .setPositiveButton("Yes") { dialog, _ ->
                addNewBaby()
                dialog.dismiss()
            }
            .setNegativeButton("No") { dialog, _ ->
                dialog.dismiss()
            }
            .show()
    }

    /**
     * Converts density-independent pixels to pixels. For example, 120 dp at density 2.0 gives
     * 240f.
     */
    private fun dpToPixel(dp: Int): Float {
        val density = resources.displayMetrics.density
        return dp.toFloat() * density
    }

    /**
     * Falls back to a Baby built from the CurrentBaby id, name and birthday when ModelMgr has no
     * stored model for that id.
     */
    private fun getData() {
        // Get the current baby
        baby = ModelMgr.modelForId(CurrentBaby.instance.id, Baby::class.java)
            ?: Baby(CurrentBaby.instance.id, CurrentBaby.instance.name, CurrentBaby.instance.birthday)

        // The presenter supplies the birth-size record; the weight, length and head-size text and
        // the picker starting values all come from it.
        babySize = presenter.getBirthRecord()

        // store away how many shown
        numBabies = CouchLiteMgr.getInstance(StartApp.context).getBabyCount()

        // Get the cover photo
        presenter.getCoverPhoto(baby)
    }

    /**
     * Fills the chosen sex button with the primary color and white text.
     */
    private fun setSelected(button: Button) {
        button.backgroundTintList = ContextCompat.getColorStateList(this, R.color.colorPrimary)
        button.setTextColor(Color.WHITE)
    }

    /**
     * Clears the tint so the left-rounded outline drawable shows, with primary-colored text.
     * onBoyClick applies it to the girl button.
     */
    private fun setUnselectedLeft(button: Button) {
        button.apply {
            backgroundTintList = null
            background = getDrawable(R.drawable.pink_text_white_background_left)
            setTextColor(ContextCompat.getColor(this@BirthActivity, R.color.colorPrimary))
        }
    }

    /**
     * Right-rounded twin of setUnselectedLeft; onGirlClick applies it to the boy button.
     */
    private fun setUnselectedRight(button: Button) {
        button.apply {
            backgroundTintList = null
            background = getDrawable(R.drawable.pink_text_white_background_right)
            setTextColor(ContextCompat.getColor(this@BirthActivity, R.color.colorPrimary))
        }
    }

    /**
     * The toolbar starts with the current baby's name as its title; addNewBaby changes it to "New
     * Baby".
     */
    private fun setupToolbar() {
        setSupportActionBar(toolbar)
        toolbarCancelButton.visibility = View.INVISIBLE
        toolbarTitleTextView.text = CurrentBaby.instance.name
        toolbarCancelTextView.text = "Cancel"
        toolbarDoneTextView.text = "Done"
    }

    private fun showDialogFragment(dialog: Fragment, tag: String) {
        // commitAllowingStateLoss lets the dialog be added even after the activity state is saved,
        // instead of throwing; the dialog can then be lost if the state is restored.
        fragmentManager.beginTransaction().add(dialog, tag).commitAllowingStateLoss()
    }

    /**
     * Picks the inch or centimeter head-size dialog from the user setting. Any other setting value
     * shows nothing.
     */
    private fun showHeadSizePicker(headSize1: Int, headSize2: Int) {
        Timber.d("Head Size Picker Dialog for " + UserSettings.instance.headsizeMetric)
        when (UserSettings.instance.headsizeMetric) {
            HeadSizeType.In.typeName -> {
                val newFragment = HeadSizeNumberPicker.newInstanceIn(headSize1, headSize2, this)
                newFragment.show(fragmentManager, "in")
            }

            HeadSizeType.Cm.typeName -> {
                val newFragment = HeadSizeNumberPicker.newInstanceCm(headSize1, headSize2, this)
                newFragment.show(fragmentManager, "cm")
            }
        }
    }

    /**
     * Offers three unit variants, ft/in, in and cm, chosen by the height setting. The two ints are
     * the starting values passed to the dialog factory.
     */
    private fun showHeightPicker(height1: Int, height2: Int) {
        Timber.d("Height Picker Dialog for " + UserSettings.instance.heightMetric)
        when (UserSettings.instance.heightMetric) {
            HeightType.FtIn.typeName -> {
                val newFragment = HeightNumberPicker.newInstanceFtIn(height1, height2, this)
                newFragment.show(fragmentManager, "ft_in")
            }
            HeightType.In.typeName -> {
                val newFragment = HeightNumberPicker.newInstanceIn(height1, height2, this)
                newFragment.show(fragmentManager, "in")
            }
            HeightType.Cm.typeName -> {
                val newFragment = HeightNumberPicker.newInstanceCm(height1, height2, this)
                newFragment.show(fragmentManager, "cm")
            }
        }
    }

    /**
     * Builds a one-column picker over the choice labels. Its index range is 0 through size - 1 and
     * it starts at initial. OK writes the chosen label, Clear empties the field, and Cancel leaves
     * it alone. The field is only written to the baby when updateModels reads bloodTextView.
     */
    private fun showNumberPicker(choices: Array<String>, initial: Int, title: String) {
        val layout = layoutInflater.inflate(R.layout.dialog_single_number_picker, null)
        val picker = layout.findViewById<NumberPicker>(R.id.numberPicker).also {
            it.displayedValues = choices
            it.minValue = 0
            it.maxValue = choices.size - 1
            it.value = initial
        }

        val alertDlg = AlertDialog.Builder(this@BirthActivity).apply {
            setView(layout)
            setTitle(title)
            setPositiveButton(android.R.string.ok) { _, _ ->
                bloodTextView.text = choices[picker.value]
            }
            setNegativeButton("Clear") { _, _ ->
                bloodTextView.text = ""
            }
            setNeutralButton(android.R.string.cancel) { dialog, _ ->
                dialog.cancel()
            }
        }.create()

        alertDlg.show()
    }

    /**
     * Chooses the weight dialog and its fragment tag from the weight setting. An unknown setting
     * returns before any dialog is shown.
     */
    private fun showWeightPicker(weight1: Int, weight2: Int) {
        Timber.d("Weight Picker Dialog for " + UserSettings.instance.weightMetric)
        val dialog: WeightNumberPickerDialogFragment
        val tag: String
        when (UserSettings.instance.weightMetric) {
            WeightType.LbOz.typeName -> {
                dialog = WeightNumberPickerDialogFragment.newInstanceLbOz(
                    weight1, weight2, this@BirthActivity
                )
                tag = "lb_oz"
            }
            WeightType.Lb.typeName -> {
                dialog = WeightNumberPickerDialogFragment.newInstanceLb(
                    weight1, weight2, this@BirthActivity
                )
                tag = "lb"
            }
            WeightType.Oz.typeName -> {
                dialog = WeightNumberPickerDialogFragment.newInstanceOz(
                    weight1, weight2, this@BirthActivity
                )
                tag = "oz"
            }
            WeightType.Kg.typeName -> {
                dialog = WeightNumberPickerDialogFragment.newInstanceKg(
                    weight1, weight2, this@BirthActivity
                )
                tag = "kg"
            }
            else -> return
        }
        showDialogFragment(dialog, tag)
    }

    /**
     * Uses the crop library with a fixed aspect ratio equal to screen width to 120 dp. On a
     * 1080-pixel-wide screen at density 3 that is 1080:360, which is 3:1. Rotation and flipping
     * are disabled. Its result comes back to onActivityResult under
     * CROP_IMAGE_ACTIVITY_REQUEST_CODE.
     */
    private fun startCropImageActivity(uri: Uri?, fromCamera: Boolean?) {

        // Check for corrupt data
        if ((uri == null) || (fromCamera == null)) {
            Toast.makeText(this, "Error: Data is corrupt. Please retake photo", Toast.LENGTH_LONG)
                .show()
            return
        }

        CropImage.activity(uri)
            .setAllowRotation(false)
            .setAllowFlipping(false)
            .setFixAspectRatio(true)
            .setAspectRatio(
                resources.displayMetrics.widthPixels,
                dpToPixel(120).toInt()
            )
            .setInitialCropWindowRectangle(
                Rect(
                    0,
                    0,
                    5000,
                    5000
                )
            )
            .setCropShape(CropImageView.CropShape.RECTANGLE)
            .start(this)
    }

    /**
     * Keeps one "is born" diary entry in step with the baby. An existing entry is reused;
     * otherwise a new one is made with the baby's id and sync channel. Its text and start time
     * then follow the baby's current name and birthday.
     */
    private fun updateDiaryRecord() {
        var diary = DiaryPresenter.getIsBornRecord()
        if (diary == null) {
            diary = Diary(baby.id)
            diary.cblChannel = baby.cblChannel
        }
        // For a baby named Ava the entry reads "Ava was born!".
        diary.diary = "%s was born!".format(baby.name)
        diary.startTime = baby.birthday
        ModelMgr.save(diary)
    }

    /**
     * Copies the form into the existing models just before saving. The date and time text are
     * joined with a space and parsed together, and the birth-size record is tied to the baby's id.
     */
    private fun updateModels() {
        baby.name = findViewById<EditText>(R.id.nameEditText).text.toString()

        val stringDate = findViewById<TextView>(R.id.birthdayDate).text.toString()
        val stringTime = findViewById<TextView>(R.id.birthdayTime).text
        val birthday = DateUtility.stringToDate2("$stringDate $stringTime")
        baby.birthday = birthday
        baby.bloodType = bloodTextView.text.toString()

        // make sure the activity type didn't change
        baby.selectedActivityType = CurrentBaby.instance.selectedActivityType
        baby.importVaccination = CurrentBaby.instance.importVaccination

        // The size record shares the birthday, so a changed birth date moves the birth measurement
        // with it.
        babySize.startTime = birthday
        babySize.trackingBabyModel = baby.id

        babySize.sizeBabyModel = baby.id
        babySize.sizeBaby = baby.id
    }

    private fun updateModelsForNewBaby() {
        // A fresh Baby is filled from the views addNewBaby just reset. Activity type and
        // vaccination import are carried over from the current baby.
        baby = Baby().also {
            it.name = findViewById<EditText>(R.id.nameEditText).text.toString()

            val stringDate = birthdayDate.text.toString()
            val stringTime = birthdayTime.text
            val birthday = DateUtility.stringToDate2("$stringDate $stringTime")
            it.birthday = birthday
            it.bloodType = bloodTextView.text.toString()

            // make sure the activity type didn't change
            it.selectedActivityType = CurrentBaby.instance.selectedActivityType
            it.importVaccination = CurrentBaby.instance.importVaccination
        }

        // The new birth record starts with no units and zero measurements. It keeps those values
        // until a picker callback fills them.
        babySize = BabySize().also {
            it.startTime = baby.birthday
            it.sizeType = 1 // Birth Size Record
            it.weightType = null
            it.heightType = null
            it.headSizeType = null
            it.weight1 = 0
            it.weight2 = 0
            it.height1 = 0
            it.height2 = 0
            it.headSize1 = 0
            it.headSize2 = 0
        }
    }

    /**
     * The name, date, time, sex and blood type come from CurrentBaby. The measurements come from
     * babySize through the presenter. The birthplace comes from the baby's locationKey, used as an
     * index into the location list.
     */
    private fun updateUI() {
        // Update the name EditText
        nameEditText.setText(CurrentBaby.instance.name)

        // Populate the Date TextView
        birthdayDate.text = DateUtility.getDateString(CurrentBaby.instance.birthday)

        // Populate the Time TextView
        birthdayTime.text = DateUtility.getTimeString(CurrentBaby.instance.birthday)

        // Update the isBoy Button
        val button = if (CurrentBaby.instance.isBoy == true) {
            // isBoy must be exactly true for boy; false or null both select girl.
            boyButton
        } else {
            girlButton
        }
        setSelected(button)

        // Update the Blood Type
        bloodTextView.text = CurrentBaby.instance.bloodType

        // Update Weight, Height, and Head Size
        weightTextView.text = presenter.getWeight(babySize)
        lengthTextView.text = presenter.getHeight(babySize)
        headSizeTextView.text = presenter.getHeadSize(babySize)

        // Update Birth Place
        birthplaceTextView.text = LocationListManager.getInstance()
            .getLocationNameAtIndex(baby.locationKey.toInt())

        // Show the cover photo if it exists
        if (presenter.hasCoverPhoto()) {
            // The cover image is replaced only when the presenter reports a photo. Otherwise the
            // layout's own image stays.
            coverPhotoImageView.setImageURI(presenter.getCoverPhotoUri(this, baby.id))
        }

        Timber.d("Number of Babies = $numBabies")

        // Gray out the delete button if there is only 1 Baby
        if (numBabies == 1) {
            // With a single baby only the tint changes. The button stays clickable, and
            // onDeleteClick does nothing in that case.
            deleteButton.backgroundTintList =
                ContextCompat.getColorStateList(this@BirthActivity, R.color.lightGray)
        }
    }
    //endregion Private Methods

    //region Click Methods
    fun addPhotoClick(view: View) {
        // The item list must keep this order. The listener's offset arithmetic expects "Recrop
        // Photo" at 0 when a photo exists and "Take Photo" at 0 when none does.
        bottomSheet = if (presenter.hasCoverPhoto()) {
            MediaMgr.showBottomSheet(
                this@BirthActivity,
                arrayOf("Recrop Photo", "Take Photo", "Choose from Library", "Cancel"),
                listener
            )
        } else {
            MediaMgr.showBottomSheet(
                this@BirthActivity,
                arrayOf("Take Photo", "Choose from Library", "Cancel"),
                listener
            )
        }
    }

    /**
     * Adding another baby requires the premium flag in shared preferences. Without it the dialog
     * offers the premium purchase flow instead.
     */
    fun onAddClick(view: View) {
        val prefs = SharedPreferencesMgr.getPreferences(this@BirthActivity)
        if (prefs.getBoolean("IS_APP_PREM", false)) {
            dialogYesCancel(
                "New Baby?", "Would you like to create a new baby?"
            )
        } else {
            AlertDialog.Builder(this@BirthActivity).apply {
                setTitle(getString(R.string.mult_baby_title))
                setMessage(R.string.mult_baby_body)
                setNegativeButton("Cancel") { dialog, _ -> dialog.dismiss() }
                setPositiveButton("Get Premium") { _, _ ->
                    BillingMgr.initiatePurchaseFlowForPremium(this@BirthActivity)
                }
            }.show()
        }
    }

    /**
     * Opens the location chooser tagged with the Birth tracking type. The chosen name and index
     * come back in onActivityResult under REQ_CODE_LOCATION.
     */
    fun onBirthPlaceClick(view: View) {
        startActivityForResult(
            Intent(
                this@BirthActivity,
                LocationActivity::class.java
            ).apply {
                putExtra(Extra.KEY_TRACKING_TYPE.name, TrackingType.Birth.name)
            }, Extra.REQ_CODE_LOCATION.ordinal
        )
    }

    /**
     * The picker always opens on the first choice, not on the blood type already shown.
     */
    fun onBloodClick(view: View) {
        val choices = presenter.getBloodChoices()
        showNumberPicker(choices, 0, "Blood Type")
    }

    /**
     * Updates only the in-memory baby. The sex is persisted when onDoneClick saves.
     */
    fun onBoyClick(view: View) {
        val button = boyButton
        setSelected(button)
        val otherButton = girlButton
        setUnselectedLeft(otherButton)
        baby.isBoy = true
    }

    @Suppress("UNUSED_PARAMETER")
    fun onCancelClick(view: View) {
        finish()
    }

    /**
     * The dialog starts on the stored CurrentBaby birthday, not on the date now in the form. Its
     * maximum is now, so only today or earlier can be picked.
     */
    fun onDateClick(view: View) {

        // Create the Calendar picker
        val c = Calendar.getInstance().also {
            it.time = CurrentBaby.instance.birthday
        }
        val dlg = DatePickerDialog(
            this@BirthActivity,
            DatePickerDialog.OnDateSetListener { _, year, monthOfYear, dayOfMonth ->
                c.set(year, monthOfYear, dayOfMonth)
                birthdayDate.text = SimpleDateFormat(
                    "MM/dd/yyyy", Locale.US
                ).format(c.time)
            }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE)
        )
        dlg.datePicker.minDate
        // Only the date can be capped here. A later time on today's date is still caught by the
        // past-time check in onDoneClick.
        dlg.datePicker.maxDate = Calendar.getInstance().timeInMillis
        dlg.show()
    }

    /**
     * Acts only when more than one baby is listed. After confirmation it deletes the stored model
     * for the current id, reloads CurrentBaby, and closes the screen.
     */
    fun onDeleteClick(view: View) {
        if (CurrentBaby.instance.mBabyList.size > 1) {
            android.app.AlertDialog.Builder(this@BirthActivity).apply {
                setMessage(
                    "Are you sure you wish to delete %s?".format(baby.name)
                )
                setPositiveButton("Delete") { _, _ ->
                    with(ModelMgr) {
                        val baby = modelForId(CurrentBaby.instance.id, Baby::class.java)
                        deleteModel(baby)
                    }
                    CurrentBaby.instance.load()
                    finish()
                }
                setNegativeButton("Cancel") { dialog, _ ->
                    dialog?.dismiss()
                }
            }.show()
        }
    }

    /**
     * Saves the edited or new Baby
     */
    fun onDoneClick(view: View) {
        Timber.d("onDoneClick")

        val msg: String

        val name = nameEditText.text.toString()

        // Validation runs in order: first a non-blank name, then a birth moment strictly before
        // now. For example, the text "03/05/2021 10:15 PM" passes only if that moment is already
        // past. A failed check shows a single message and saves nothing.
        if (name.isNotBlank()) {

            // The birthday must be in the past
            if (0 > DateUtility.stringToDate2("${birthdayDate.text} ${birthdayTime.text}").compareTo(Date())) {

                // Must run before saving, because the presenter saves the models, not the views.
                updateModels()

                if (newBaby) {
                    // The returned Baby replaces the field, so updateDiaryRecord uses the saved
                    // baby's id and channel.
                    baby = presenter.saveNewBaby(this@BirthActivity, baby, babySize)
                } else {
                    presenter.save(this@BirthActivity, baby, babySize)
                }

                // Update the diary's birth entry
                updateDiaryRecord()

                // Refresh the baby list
                CurrentBaby.instance.refreshList()

                finish()
                return
            } else {
                msg = "You cannot enter a time in the future."
            }
        } else {
            msg = "Please enter your baby's name"
        }

        // Reached only when validation fails; the screen stays open.
        dialogOk(msg)
    }

    fun onGirlClick(view: View) {
        val button = girlButton
        setSelected(button)

        val otherButton = boyButton
        setUnselectedRight(otherButton)
        // Mirror of onBoyClick.
        baby.isBoy = false
    }

    /**
     * A missing head size starts the picker at 1 and 0.
     */
    fun onHeadSizeClick(view: View) {
        val headSize1 = babySize.headSize1?.toInt() ?: 1
        val headSize2 = babySize.headSize2?.toInt() ?: 0
        showHeadSizePicker(headSize1, headSize2)
    }

    /**
     * A missing length starts the picker at 1 and 0.
     */
    fun onLengthClick(view: View) {
        val height1 = babySize.height1?.toInt() ?: 1
        val height2 = babySize.height2?.toInt() ?: 0
        showHeightPicker(height1, height2)
    }

    /**
     * A missing weight starts the picker at 1 and 0.
     */
    fun onWeightClick(view: View) {
        val weight1 = babySize.weight1?.toInt() ?: 1
        val weight2 = babySize.weight2?.toInt() ?: 0
        showWeightPicker(weight1, weight2)
    }

    /**
     * Starts from the stored birthday's hour and minute. The false flag asks for a 12-hour clock,
     * and the result is written in the same "hh:mm a" form that parsing expects.
     */
    fun onTimeClick(view: View) {

        // Create the Calendar picker
        val c = Calendar.getInstance().also {
            it.time = CurrentBaby.instance.birthday
        }
        val timePickerListener = TimePickerDialog.OnTimeSetListener { _, hour, minutes ->
            c[Calendar.HOUR_OF_DAY] = hour
            c.set(Calendar.MINUTE, minutes)

            birthdayTime.text = SimpleDateFormat("hh:mm a", Locale.US).format(c.time)
        }
        TimePickerDialog(
            this@BirthActivity,
            timePickerListener,
            c[Calendar.HOUR_OF_DAY],
            c.get(Calendar.MINUTE),
            false
        ).show()
    }
    //endregion Click Methods

    //region Override Methods
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Results other than RESULT_OK are ignored.
        if (resultCode == Activity.RESULT_OK) {
            // A gallery result goes straight to cropping with the picked URI. With no data intent,
            // control falls through to the error toast below.
            if (requestCode == MediaMgr.REQ_CODE_GALLERY) {
                // From Gallery
                presenter.fromCamera = false
                if (data != null) {
                    startCropImageActivity(data.data, false)
                    return
                }
            } else if (requestCode == MediaMgr.REQ_CODE_CAMERA) {
                // Camera
                presenter.fromCamera = true
                // The camera writes to a temp file, which is fetched here. If there is none,
                // control falls through to the error toast.
                MediaMgr.retrieveTempPhotoFile()?.also {
                    startCropImageActivity(it, false)
                    return
                }
            } else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
                // The crop screen returns both URIs. The original goes to the presenter as the
                // cover photo, and the cropped one is shown and kept as croppedUri.
                val cropImageResult = CropImage.getActivityResult(data)
                if (cropImageResult != null) {
                    coverPhotoImageView?.setImageURI(cropImageResult.uri)
                    val originalUri = cropImageResult.originalUri
                    presenter.setCoverPhoto(originalUri)
                    presenter.croppedUri = cropImageResult.uri
                }
                return
            } else {
                if (requestCode == Extra.REQ_CODE_LOCATION.ordinal && data != null) {
                    val name = data.extras?.get(Extra.KEY_LOCATION_NAME.name)
                    val index = data.extras?.get(Extra.KEY_LOCATION_INDEX.name)
                    birthplaceTextView.text = name?.toString() ?: ""
                    // An index that is missing or not an Int is stored as -1.
                    baby.locationKey = (index as? Int) ?: -1
                }
                return
            }
            // Reached only when a gallery or camera result gave nothing to crop.
            Toast.makeText(
                this@BirthActivity, getString(R.string.detail_error_photo), Toast.LENGTH_LONG
            ).show()
        }
    }

    /**
     * Callback with the result to the [PermissionManager.requestCameraPermission] or
     * [PermissionManager.requestReadDataPermission] call.
     * If the result is granted start Camera or open Gallery
     */
    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>, grantResults: IntArray
    ) {
        val pm = PermissionManager
        if (requestCode == pm.PERMISSION_REQUEST_CODE_CAMERA) {
            // The camera is launched only if at least three results arrived and the first three
            // are all granted. Any other outcome does nothing.
            if (grantResults.size > 2) {

                // Make sure the permission has been granted for the camera
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                        if (grantResults[2] == PackageManager.PERMISSION_GRANTED) {
                            // SUCCESS => Launch Camera
                            MediaMgr.takePictureWithCamera(
                                this@BirthActivity, MediaMgr.REQ_CODE_CAMERA
                            )
                        }
                    }
                }
            }
        } else if (requestCode == pm.PERMISSION_REQUEST_CODE_READ_GALLERY) {
            // Received permission result for read data
            // Note: If request is cancelled, the result arrays are empty.
            //      OR: Permission was granted to read data => Open Gallery
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // SUCCESS => Launch Gallery
                MediaMgr.selectPhotoFromGallery(this@BirthActivity, MediaMgr.REQ_CODE_GALLERY)
            }
        }
    }

    /**
     * Order matters here: the layout and toolbar must exist before getData and updateUI touch
     * views, and updateUI needs the models that getData loads.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_birth)
        Timber.d(" *** Birth Activity ***")

        setupToolbar()

        getData()

        updateUI()

        // slide upward
        overridePendingTransition(R.animator.animator_slide_up, R.animator.animator_hold)
    }

    /**
     * Like the other weight callbacks, it stores the two values as given, records the unit, and
     * marks the record as the birth size (type 1).
     */
    override fun onFinishedPickingDialogForKg(result: String, kg1: Float, kg2: Float) {
        weightTextView.text = result
        babySize.weight1 = kg1
        babySize.weight2 = kg2
        babySize.weightType = WeightType.Kg.typeName
        babySize.sizeType = 1 // Birth Size Record
    }

    override fun onFinishedPickingDialogForLb(result: String, weight1: Float, weight2: Float) {
        weightTextView.text = result
        babySize.weight1 = weight1
        babySize.weight2 = weight2
        babySize.weightType = WeightType.Lb.typeName
        babySize.sizeType = 1 // Birth Size Record
    }

    /**
     * The total in ounces is split into pounds and ounces. For example, 120 oz gives weight1 = 7
     * (120 / 16 truncated) and weight2 = 8 (120 % 16).
     */
    override fun onFinishedPickingDialogForLbOz(result: String, ounces: Float) {
        weightTextView.text = result
        babySize.weight1 = (ounces / 16).toInt().toFloat()
        babySize.weight2 = ounces % 16
        babySize.weightType = WeightType.LbOz.typeName
        babySize.sizeType = 1 // Birth Size Record
    }

    override fun onFinishedPickingDialogForOz(result: String, oz1: Float, oz2: Float) {
        weightTextView.text = result
        babySize.weight1 = oz1
        babySize.weight2 = oz2
        babySize.weightType = WeightType.Oz.typeName
        babySize.sizeType = 1 // Birth Size Record
    }

    override fun onHeadSizePickerResult(result: String, headSize1: Float, headSize2: Float) {
        headSizeTextView.text = result
        babySize.headSize1 = headSize1
        babySize.headSize2 = headSize2

        // The unit is taken from the setting as it is when the result arrives, the same setting
        // that chose the dialog.
        babySize.headSizeType = UserSettings.instance.headsizeMetric
        babySize.sizeType = 1 // Birth Size Record
    }

    override fun onHeightPickerResult(result: String, height1: Float, height2: Float) {
        lengthTextView.text = result
        babySize.height1 = height1
        babySize.height2 = height2

        // As with head size, the unit comes from the current height setting.
        babySize.heightType = UserSettings.instance.heightMetric
        babySize.sizeType = 1 // Birth Size Record
    }

    override fun onStop() {
        super.onStop()
        // Temp media files are cleared each time the activity stops.
        MediaMgr.clearTempFiles()
    }
    //endregion Override Methods

    //region Public Methods
    fun dialogOk(msg: String) {
        // Plain message dialog used for validation errors; OK only dismisses it.
        android.app.AlertDialog.Builder(this@BirthActivity)
            .setMessage(msg)
            .setPositiveButton("OK") { dialog, _ -> dialog.dismiss() }
            .show()
    }
    //endregion Public Methods
}

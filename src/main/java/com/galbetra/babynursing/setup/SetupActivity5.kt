/*
 * Lets the user pick units for weight, height, head size, volume and temperature during setup,
 * then saves the choices and opens the main screen. Each click handler restyles its button group
 * so that exactly one button looks selected, and writes the chosen type name into `userSettings`.
 * `onContinueClick` hands that object to `SetupPresenter`, persists it with `ModelMgr`, publishes
 * it as `UserSettings.instance`, loads the current baby and starts `MainActivity`. On creation the
 * screen stores its own name under the checkpoint key in shared preferences.
 */
package com.galbetra.babynursing.setup

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.galbetra.babynursing.R
import com.galbetra.babynursing.main.MainActivity
import com.galbetra.babynursing.managers.ModelMgr
import com.galbetra.babynursing.managers.SharedPreferencesMgr
import com.galbetra.babynursing.model.CurrentBaby
import com.galbetra.babynursing.model.UserSettings
import com.galbetra.babynursing.types.Checkpoint
import com.galbetra.babynursing.types.HeadSizeType
import com.galbetra.babynursing.types.HeightType
import com.galbetra.babynursing.types.TemperatureType
import com.galbetra.babynursing.types.VolumeType
import com.galbetra.babynursing.types.WeightType
import io.github.inflationx.viewpump.ViewPumpContextWrapper
import kotlinx.android.synthetic.main.activity_setup5.*
import timber.log.Timber

class SetupActivity5 : AppCompatActivity() {

    //region Overrides

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setup5)
        Timber.d(" *** Setup Activity 5 - Metrics ***")

        // Runs before the layout is styled so the slide-in transition applies as this screen
        // appears.
        slide()
        setupButtons()
        // Written on every creation, including recreation after rotation, so the stored checkpoint
        // always names this step while the screen is open.
        SharedPreferencesMgr.addToSharedPreferences(this, Checkpoint.CheckPointKey.name, Checkpoint.SetupActivity5.name)
    }

    override fun attachBaseContext(newBase: Context) {

        // The wrapped context goes to super, so every view this activity inflates passes through
        // ViewPump.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase))
    }

    /**
     * Back is swallowed, so the continue button is the only way to leave this screen.
     */
    override fun onBackPressed() {
        // disable backPress
    }

    //endregion

    //region Properties

    var userSettings = UserSettings()

    //endregion

    //region Click Events

    fun onAmountConsumedMilliliterClick(view: View) {
        // In two-button groups the clicked button is tinted and the other gets the outlined
        // drawable for its edge of the group, so no reset helper is needed.
        Timber.d("onAmountConsumedMilliliterClick")
        setSelected(amountConsumedMilliliterButton)
        setUnselectedLeft(amountConsumedOunceButton)
        userSettings.volumeMetric = VolumeType.Ml.typeName
    }

    fun onAmountConsumedOunceClick(view: View) {
        Timber.d("onAmountConsumedOunceClick")
        setUnselectedRight(amountConsumedMilliliterButton)
        setSelected(amountConsumedOunceButton)
        userSettings.volumeMetric = VolumeType.Oz.typeName
    }

    fun onContinueClick(view: View) {

        // Blocks a second tap, which would run saveSettings again and insert another full set of
        // tracking and alarm settings.
        continueButton.setClickable(false)

        // Must run before MainActivity starts so that UserSettings.instance already holds the
        // saved choices.
        saveSettings()

        //Load current baby
        CurrentBaby.instance.load()

        val intent = Intent(this, MainActivity::class.java)
        // Marks that MainActivity was opened from setup.
        intent.putExtra("fromSetup", true)
        startActivity(intent)

        overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out)
        // Finishing removes this screen from the back stack, so back from MainActivity cannot
        // return here.
        finish()
    }

    fun onHeadSizeCentimeterClick(view: View) {
        Timber.d("onHeadSizeCentimeterClick")
        setSelected(headSizeCentimeterButton)
        setUnselectedLeft(headSizeInchButton)
        userSettings.headsizeMetric = HeadSizeType.Cm.typeName
    }

    fun onHeadSizeInchClick(view: View) {
        Timber.d("onHeadSizeInchClick")
        setUnselectedRight(headSizeCentimeterButton)
        setSelected(headSizeInchButton)
        userSettings.headsizeMetric = HeadSizeType.In.typeName
    }

    fun onHeightCentimeterClick(view: View) {
        Timber.d("onHeightCentimeterClick")
        // Three or more buttons cannot be toggled pairwise, so all of them are reset first and
        // then the clicked one is tinted; reversing the order would wipe the selection.
        initHeight()
        setSelected(heightCentimeterButton)
        userSettings.heightMetric = HeightType.Cm.typeName
    }

    fun onHeightFeetInchClick(view: View) {
        Timber.d("onHeightFeetInchClick")
        initHeight()
        setSelected(heightFeetInchButton)
        userSettings.heightMetric = HeightType.FtIn.typeName
    }

    fun onHeightInchClick(view: View) {
        Timber.d("onHeightInchClick")
        initHeight()
        setSelected(heightInchButton)
        userSettings.heightMetric = HeightType.In.typeName
    }

    fun onTemperatureCelsiusClick(view: View) {
        Timber.d("onTemperatureCelsiusClick")
        setSelected(temperatureCelsiusButton)
        setUnselectedLeft(temperatureFahrenheitButton)
        userSettings.temperatureMetric = TemperatureType.C.typeName
    }

    fun onTemperatureFahrenheitClick(view: View) {
        Timber.d("onTemperatureFahrenheitClick")
        setUnselectedRight(temperatureCelsiusButton)
        setSelected(temperatureFahrenheitButton)
        userSettings.temperatureMetric = TemperatureType.F.typeName
    }

    fun onWeightKilogramClick(view: View) {
        Timber.d("onMapOnLandscapeClick")
        initWeight()
        setSelected(weightKilogramButton)
        userSettings.weightMetric = WeightType.Kg.typeName
    }

    fun onWeightOunceClick(view: View) {
        Timber.d("onWeightOunceClick")
        initWeight()
        setSelected(weightOunceButton)
        userSettings.weightMetric = WeightType.Oz.typeName
    }

    fun onWeightPoundClick(view: View) {
        Timber.d("onWeightPoundClick")
        initWeight()
        setSelected(weightPoundButton)
        userSettings.weightMetric = WeightType.Lb.typeName
    }

    fun onWeightPoundOunceClick(view: View) {
        Timber.d("onWeightPoundOunceClick")
        initWeight()
        setSelected(weightPoundOunceButton)
        userSettings.weightMetric = WeightType.LbOz.typeName
    }

    //endregion

    //region Methods

    /** init height button **/
    fun initHeight() {
        // Restores the outlined look of all three height buttons, with centimeter taking the
        // right-edge shape.
        setUnselectedMiddle(heightFeetInchButton)
        setUnselectedMiddle(heightInchButton)
        setUnselectedRight(heightCentimeterButton)
    }

    /** init weight button **/
    fun initWeight() {
        // Restores all four weight buttons, from pound-ounce on the left edge to ounce on the
        // right edge.
        setUnselectedLeft(weightPoundOunceButton)
        setUnselectedMiddle(weightPoundButton)
        setUnselectedMiddle(weightKilogramButton)
        setUnselectedRight(weightOunceButton)
    }

    /** save settings **/
    private fun saveSettings(){
        // The presenter adds tracking and alarm setting ids to the object before it is saved and
        // shared.
        userSettings = SetupPresenter.setupSettings(userSettings)
        ModelMgr.save(userSettings)
        UserSettings.instance = userSettings
    }

    private fun setSelected(button: Button) {
        // Only the tint and text change, so the button keeps whatever edge-shaped drawable it last
        // had, now filled with the primary color.
        button.backgroundTintList = ContextCompat.getColorStateList(this, R.color.colorPrimary)
        button.setTextColor(Color.WHITE)
    }

    private fun setUnselectedLeft(button: Button) {
        // The tint is cleared first, otherwise it would keep coloring the white outline drawable.
        button.backgroundTintList = null
        button.setBackground(getDrawable(R.drawable.pink_text_white_background_left))
        button.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary))
    }

    private fun setUnselectedMiddle(button: Button) {
        button.backgroundTintList = null
        button.setBackground(getDrawable(R.drawable.pink_text_white_background_middle))
        button.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary))
    }

    private fun setUnselectedRight(button: Button) {
        button.backgroundTintList = null
        button.setBackground(getDrawable(R.drawable.pink_text_white_background_right))
        button.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary))
    }

    /** setup buttons **/
    private fun setupButtons(){

        // Styling only: userSettings is not touched here, so a group the user never clicks is
        // saved with whatever the UserSettings constructor set.
        setSelected(weightPoundOunceButton)
        setSelected(heightInchButton)
        setSelected(headSizeInchButton)
        setSelected(amountConsumedOunceButton)
        setSelected(temperatureFahrenheitButton)
    }

    fun slide(){
        // Enter and exit animations for this screen's arrival; it must be called right after the
        // activity starts to take effect.
        overridePendingTransition(R.animator.animator_slide_left, R.animator.animator_slide_left_half)
    }
    //endregion
}

/*
 * Shows and edits the app's user preferences: summary style, measurement units, three on/off
 * switches, premium purchase and the build version. onCreate inflates the layout and then runs the
 * setup steps, which read the shared UserSettings singleton to mark the current choices. Click
 * handlers restyle their segmented button group and write the new value straight into that
 * singleton. The bottom navigation listener saves the singleton through ModelMgr and switches to
 * another screen, finishing this one.
 */
package com.galbetra.babynursing.settings

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.MotionEvent
import android.view.MenuItem
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.OvershootInterpolator
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.galbetra.babynursing.R
import com.galbetra.babynursing.export.ExportActivity
import com.galbetra.babynursing.main.MainActivity
import com.galbetra.babynursing.managers.BillingMgr
import com.galbetra.babynursing.managers.ModelMgr
import com.galbetra.babynursing.managers.SharedPreferencesMgr
import com.galbetra.babynursing.model.UserSettings
import com.galbetra.babynursing.more.MoreActivity
import com.galbetra.babynursing.sync.SyncActivity
import com.galbetra.babynursing.types.HeadSizeType
import com.galbetra.babynursing.types.HeightType
import com.galbetra.babynursing.types.SummaryType
import com.galbetra.babynursing.types.TemperatureType
import com.galbetra.babynursing.types.VolumeType
import com.galbetra.babynursing.types.WeightType

import io.github.inflationx.viewpump.ViewPumpContextWrapper

import timber.log.Timber

/**
 * Each segmented group shows one selected button (tinted primary, white text) and the rest
 * unselected (shaped outline drawable, primary text); the handlers below keep that rule by
 * restyling the whole group on each click.
 */
class SettingsActivity : AppCompatActivity() {

    /**
     * Starts at 0 for each new activity instance and grows by one on every onEasterEggClick call.
     */
    private var click = 0
    private var easterEgg = false

    /**
     * Hides the in-app purchase section only when the stored flag is true; a missing key counts as
     * false, so the section stays visible. It is never shown again here once hidden.
     */
    private fun checkPremium() {
        val isPremium = SharedPreferencesMgr.getPreferences (this).getBoolean("IS_APP_PREM", false)

        if (isPremium) {
            findViewById<LinearLayout>(R.id.IAPLinearLayout).visibility = View.GONE
        }
    }

    /**
     * The tint list recolours whatever background the button has, so the unselected styles below
     * must clear it for their own drawable to show.
     */
    private fun setSelected(button: Button) {
        button.backgroundTintList = ContextCompat.getColorStateList(this, R.color.colorPrimary)
        button.setTextColor(Color.WHITE)
    }

    /**
     * Clearing the tint first matters: a leftover primary tint from setSelected would colour over
     * the outline drawable. The Left, Middle and Right variants differ only in which edge-shaped
     * drawable they set.
     */
    private fun setUnselectedLeft(button: Button) {
        button.backgroundTintList = null
        button.background = getDrawable(R.drawable.pink_text_white_background_left)
        button.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary))
    }

    /**
     * Same as setUnselectedLeft but with the drawable for an inner button of a group.
     */
    private fun setUnselectedMiddle(button: Button) {
        button.backgroundTintList = null
        button.background = getDrawable(R.drawable.pink_text_white_background_middle)
        button.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary))
    }

    /**
     * Same as setUnselectedLeft but with the drawable for the last button of a group.
     */
    private fun setUnselectedRight(button: Button) {
        button.backgroundTintList = null
        button.background = getDrawable(R.drawable.pink_text_white_background_right)
        button.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary))
    }

    /**
     * Turns off the window transition so tab switches look instant.
     */
    private fun setupBottomBar() {
        overridePendingTransition(0, 0)
        // Every selection, including settings itself, first saves the UserSettings singleton, so
        // choices made on this screen are written before another screen opens. Within this class
        // this listener is the only place that saves.
        findViewById<BottomNavigationView>(R.id.bottomNavigationView).setOnNavigationItemSelectedListener { it: MenuItem ->
            ModelMgr.save(UserSettings.getInstance())

            // Leaving for another tab finishes this activity, so it does not stay on the back
            // stack behind the new screen. Choosing settings keeps it open.
            if (it.itemId != R.id.nav_settings) {
                finish()
                overridePendingTransition(0, 0)
            }
            when (it.itemId) {
                R.id.nav_home -> {
                    val intent = Intent(this, MainActivity::class.java)
                    startActivity(intent)
                }
                R.id.nav_more -> {
                    val intent = Intent(this, MoreActivity::class.java)
                    startActivity(intent)
                }
                R.id.nav_export -> {
                    val intent = Intent(this, ExportActivity::class.java)
                    startActivity(intent)
                }
                R.id.nav_sync -> {
                    val intent = Intent(this, SyncActivity::class.java)
                    startActivity(intent)
                }
            }
            // Returning true lets the bar show the tapped item as selected.
            true
        }
        // Set after the listener is attached, so the bar highlights settings; with nav_settings
        // the listener does not finish the activity.
        findViewById<BottomNavigationView>(R.id.bottomNavigationView).selectedItemId = R.id.nav_settings
    }

    /**
     * Only selects; every other button keeps its layout styling. A stored value that matches no
     * case leaves that group with nothing highlighted.
     */
    private fun setupButtons() {
        val summaryType = UserSettings.getInstance().summaryType
        // The summary type is stored as an enum ordinal, so reordering SummaryType would change
        // what stored values mean, while the unit groups compare typeName strings.
        if (summaryType == SummaryType.MostRecent.ordinal) {
            setSelected(findViewById(R.id.latestTimeButton))
        } else if (summaryType == SummaryType.TodaysAvg.ordinal) {
            setSelected(findViewById(R.id.todaysAvgButton))
        } else if (summaryType == SummaryType.TodaysTotal.ordinal) {
            setSelected(findViewById(R.id.todaysTotalButton))
        } else if (summaryType == SummaryType.TimeSince.ordinal) {
            setSelected(findViewById(R.id.timeSinceButton))
        }

        val weight = UserSettings.getInstance().weightMetric
        if (weight == WeightType.LbOz.typeName) {
            setSelected(findViewById(R.id.weightPoundOunceButton))
        } else if (weight == WeightType.Lb.typeName) {
            setSelected(findViewById(R.id.weightPoundButton))
        } else if (weight == WeightType.Kg.typeName) {
            setSelected(findViewById(R.id.weightKilogramButton))
        } else if (weight == WeightType.Oz.typeName) {
            setSelected(findViewById(R.id.weightOunceButton))
        }

        val height = UserSettings.getInstance().heightMetric
        if (height == HeightType.FtIn.typeName) {
            setSelected(findViewById(R.id.heightFeetInchButton))
        } else if (height == HeightType.In.typeName) {
            setSelected(findViewById(R.id.heightInchButton))
        } else if (height == HeightType.Cm.typeName) {
            setSelected(findViewById(R.id.heightCentimeterButton))
        }

        val headSize = UserSettings.getInstance().headsizeMetric
        if (headSize == HeadSizeType.In.typeName) {
            setSelected(findViewById(R.id.headSizeInchButton))
        } else if (headSize == HeadSizeType.Cm.typeName) {
            setSelected(findViewById(R.id.headSizeCentimeterButton))
        }

        val volume = UserSettings.getInstance().volumeMetric
        if (volume == VolumeType.Oz.typeName) {
            setSelected(findViewById(R.id.amountConsumedOunceButton))
        } else if (volume == VolumeType.Ml.typeName) {
            setSelected(findViewById(R.id.amountConsumedMilliliterButton))
        }

        val temperature = UserSettings.getInstance().temperatureMetric
        if (temperature == TemperatureType.F.typeName) {
            setSelected(findViewById(R.id.temperatureFahrenheitButton))
        } else if (temperature == TemperatureType.C.typeName) {
            setSelected(findViewById(R.id.temperatureCelsiusButton))
        }

        // Each switch gets its state before its listener is attached, so setting the initial state
        // does not write back into the settings. Later toggles update the singleton at once.
        findViewById<Switch>(R.id.prefillSwitch).isChecked = UserSettings.getInstance().prefillWithLatest
        findViewById<Switch>(R.id.prefillSwitch).setOnCheckedChangeListener { _, isChecked -> UserSettings.getInstance().prefillWithLatest = isChecked }
        // Comparing with true makes a null value show as off.
        findViewById<Switch>(R.id.locationSwitchButton).isChecked = UserSettings.getInstance().obtainLocationOnNewTracking == true
        findViewById<Switch>(R.id.locationSwitchButton).setOnCheckedChangeListener { _, isChecked -> UserSettings.getInstance().obtainLocationOnNewTracking = isChecked }
        findViewById<Switch>(R.id.mapOnLandscapeSwitchButton).isChecked = UserSettings.getInstance().mapOnRotation == true
        findViewById<Switch>(R.id.mapOnLandscapeSwitchButton).setOnCheckedChangeListener { _, isChecked -> UserSettings.getInstance().mapOnRotation = isChecked }
    }

    private fun setupToolbar() {
        // Shows the activity title in the custom toolbar.
        findViewById<TextView>(R.id.toolbarTitleTextView).setText(title)

        // INVISIBLE rather than GONE keeps the cancel and done slots taking space, so the title
        // stays in the same place.
        findViewById<TextView>(R.id.toolbarCancelTextView).visibility = View.INVISIBLE
        findViewById<ImageButton>(R.id.toolbarCancelButton).visibility = View.INVISIBLE
        findViewById<TextView>(R.id.toolbarDoneTextView).visibility = View.INVISIBLE
    }

    private fun setupVersion() {
        // Build number: first 8 digits are the date, the rest the build level
        val build = "2021766857"
        // Everything from index 8 on is parsed as an Int, so leading zeros are dropped: a tail of
        // "07" shows as 7. A non-digit tail would make toInt throw.
        val buildLevel = build.substring(8).toInt()
        val dateString = build.substring(0, 8)
        val version = "1.3.21.20240910.1"

        val textView = findViewById<TextView>(R.id.versionTextView)
        // Joins the three parts with dots after the version string, giving version, then the
        // eight-character prefix, then the parsed build level.
        val versionString = String.format("%s.%s.%s", version, dateString, buildLevel)

        textView.text = versionString
    }

    override fun attachBaseContext(newBase: Context) {
        // Wrapping the base context lets ViewPump intercept view inflation for this activity; it
        // must happen here, before setContentView inflates the layout.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase))
    }

    /**
     * Shows the image and fades it in over 2000 ms; when that fade ends, fadeOutVincent runs with
     * the same touch listener, so both images answer touches the same way.
     */
    fun fadeInVincent() {
        val onTouchListener = object : View.OnTouchListener {
            // Kept per listener object, so one drag state is shared by every view this listener is
            // attached to.
            private var isDragging = false

            override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
                Timber.d("onTouchVincent")
                when {
                    // Starting the drag on ACTION_DOWN and returning true below consumes the down
                    // event, which Android requires before it delivers the following move and up
                    // events to this listener.
                    motionEvent.action == MotionEvent.ACTION_DOWN -> isDragging = true
                    motionEvent.action == MotionEvent.ACTION_UP -> {
                        isDragging = false
                        // On release the view springs back to x = 0, overshooting slightly before
                        // it settles.
                        view.animate().x(0f).setInterpolator(OvershootInterpolator()).start()
                    }
                }

                // Events are consumed only while a drag is in progress; after ACTION_UP this
                // returns false.
                if (isDragging) {
                    view.x = motionEvent.x - view.x
                    return true
                }

                return false
            }
        }

        findViewById<ImageView>(R.id.vincentImageView).visibility = View.VISIBLE
        val anim: Animation = AlphaAnimation(0.0f, 1.0f)
        anim.duration = 2000

        anim.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) { }

            // Chains the second stage so it starts only after the fade-in has fully played.
            override fun onAnimationEnd(animation: Animation) {
                fadeOutVincent(onTouchListener)
            }

            override fun onAnimationRepeat(animation: Animation) { }
        })

        findViewById<ImageView>(R.id.vincentImageView).startAnimation(anim)
        findViewById<ImageView>(R.id.vincentImageView).setOnTouchListener(onTouchListener)
    }

    /**
     * Makes the second image visible and fades the first one out over 3000 ms, then hands the drag
     * behaviour to the second image.
     */
    fun fadeOutVincent(onTouchListener: View.OnTouchListener) {
        findViewById<ImageView>(R.id.neoImageView).visibility = View.VISIBLE
        val anim: Animation = AlphaAnimation(1.0f, 0.0f)
        anim.duration = 3000

        anim.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) { }

            override fun onAnimationEnd(animation: Animation) { }

            override fun onAnimationRepeat(animation: Animation) { }
        })

        // Visibility is set before the animation starts; the running alpha animation still draws
        // the view while it fades.
        findViewById<ImageView>(R.id.vincentImageView).visibility = View.INVISIBLE
        findViewById<ImageView>(R.id.vincentImageView).startAnimation(anim)
        findViewById<ImageView>(R.id.neoImageView).setOnTouchListener(onTouchListener)
    }

    /**
     * Resets every height button to unselected; the click handlers call this first and then select
     * one, since the reverse order would wipe the new selection.
     */
    fun initHeight() {
        setUnselectedMiddle(findViewById(R.id.heightFeetInchButton))
        setUnselectedMiddle(findViewById(R.id.heightInchButton))
        setUnselectedRight(findViewById(R.id.heightCentimeterButton))
    }

    /**
     * Resets the four summary buttons, the first and last with edge-shaped drawables.
     */
    fun initSummaryType() {
        setUnselectedLeft(findViewById(R.id.latestTimeButton))
        setUnselectedMiddle(findViewById(R.id.todaysAvgButton))
        setUnselectedMiddle(findViewById(R.id.todaysTotalButton))
        setUnselectedRight(findViewById(R.id.timeSinceButton))
    }

    /**
     * Resets the four weight buttons so exactly one can be selected afterwards.
     */
    fun initWeight() {
        setUnselectedLeft(findViewById(R.id.weightPoundOunceButton))
        setUnselectedMiddle(findViewById(R.id.weightPoundButton))
        setUnselectedMiddle(findViewById(R.id.weightKilogramButton))
        setUnselectedRight(findViewById(R.id.weightOunceButton))
    }

    /**
     * Two-button groups skip the reset helper and restyle both buttons directly: milliliter is the
     * right edge, ounce the left.
     */
    fun onAmountConsumedMilliliterClick(view: View) {
        Timber.d("onAmountConsumedMilliliterClick")
        setSelected(findViewById(R.id.amountConsumedMilliliterButton))
        setUnselectedLeft(findViewById(R.id.amountConsumedOunceButton))
        UserSettings.getInstance().volumeMetric = VolumeType.Ml.typeName
    }

    fun onAmountConsumedOunceClick(view: View) {
        Timber.d("onAmountConsumedOunceClick")
        setUnselectedRight(findViewById(R.id.amountConsumedMilliliterButton))
        setSelected(findViewById(R.id.amountConsumedOunceButton))
        UserSettings.getInstance().volumeMetric = VolumeType.Oz.typeName
    }

    /**
     * setContentView has to run before the setup calls, because each looks views up with
     * findViewById, which finds nothing before the layout is inflated.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        Timber.d("*** Settings Activity ***")
        setupBottomBar()
        setupButtons()
        setupToolbar()
        checkPremium()
        setupVersion()

        // Clears the enter transition set by the screen that launched this one.
        overridePendingTransition(0, 0)
    }

    fun onEasterEggClick(view: View) {
        click++
    }

    fun onHeadSizeCentimeterClick(view: View) {
        Timber.d("onHeadSizeCentimeterClick")
        setSelected(findViewById(R.id.headSizeCentimeterButton))
        setUnselectedLeft(findViewById(R.id.headSizeInchButton))
        UserSettings.getInstance().headsizeMetric = HeadSizeType.Cm.typeName
    }

    fun onHeadSizeInchClick(view: View) {
        Timber.d("onHeadSizeInchClick")
        setUnselectedRight(findViewById(R.id.headSizeCentimeterButton))
        setSelected(findViewById(R.id.headSizeInchButton))
        UserSettings.getInstance().headsizeMetric = HeadSizeType.In.typeName
    }

    /**
     * Each three- or four-button handler resets the group, selects the tapped button and then
     * stores the matching value in the singleton; the value is saved only when the bottom bar is
     * used.
     */
    fun onHeightCentimeterClick(view: View) {
        Timber.d("onHeightCentimeterClick")
        initHeight()
        setSelected(findViewById(R.id.heightCentimeterButton))
        UserSettings.getInstance().heightMetric = HeightType.Cm.typeName
    }

    fun onHeightFeetInchClick(view: View) {
        Timber.d("onHeightFeetInchClick")
        initHeight()
        setSelected(findViewById(R.id.heightFeetInchButton))
        UserSettings.getInstance().heightMetric = HeightType.FtIn.typeName
    }

    fun onHeightInchClick(view: View) {
        Timber.d("onHeightInchClick")
        initHeight()
        setSelected(findViewById(R.id.heightInchButton))
        UserSettings.getInstance().heightMetric = HeightType.In.typeName
    }

    fun onLatestTimeClick(view: View) {
        Timber.d("onLatestTimeClick")
        initSummaryType()
        setSelected(findViewById(R.id.latestTimeButton))
        UserSettings.getInstance().summaryType = SummaryType.MostRecent.ordinal
    }

    fun onLocationClick(view: View) {
        Timber.d("onLocationClick")
    }

    fun onMapOnLandscapeClick(view: View) {
        Timber.d("onMapOnLandscapeClick")
    }

    override fun onPause() {
        super.onPause()
        // Keeps the transition off when this activity leaves the foreground.
        overridePendingTransition(0, 0)
    }

    fun onPrefillClick(view: View) {
        Timber.d("onPrefillClick")
    }

    fun onPremiumClick(view: View) {
        // Starts the premium purchase with this activity as the host; the purchase section is
        // hidden only on a later onCreate, through checkPremium.
        BillingMgr.initiatePurchaseFlowForPremium(this)
    }

    fun onRearrangeSectionsClick(view: View) {
        // Opens the section-ordering screen on top of this one; this activity is not finished.
        val intent = Intent(this, ArrangeTrackingActivity::class.java)
        startActivity(intent)
    }

    fun onRestorePurchaseClick(view: View) {
        Timber.d("onRestorePurchaseClick")
    }

    override fun onResume() {
        // Re-marks settings in the bar on return, since another tab may have been highlighted when
        // it was tapped.
        findViewById<BottomNavigationView>(R.id.bottomNavigationView).selectedItemId = R.id.nav_settings
        super.onResume()
    }

    fun onTemperatureCelsiusClick(view: View) {
        Timber.d("onTemperatureCelsiusClick")
        setSelected(findViewById(R.id.temperatureCelsiusButton))
        setUnselectedLeft(findViewById(R.id.temperatureFahrenheitButton))
        UserSettings.getInstance().temperatureMetric = TemperatureType.C.typeName
    }

    fun onTemperatureFahrenheitClick(view: View) {
        Timber.d("onTemperatureFahrenheitClick")
        setUnselectedRight(findViewById(R.id.temperatureCelsiusButton))
        setSelected(findViewById(R.id.temperatureFahrenheitButton))
        UserSettings.getInstance().temperatureMetric = TemperatureType.F.typeName
    }

    fun onTimeSinceClick(view: View) {
        Timber.d("onTimeSinceClick")
        initSummaryType()
        setSelected(findViewById(R.id.timeSinceButton))
        UserSettings.getInstance().summaryType = SummaryType.TimeSince.ordinal
    }

    fun onTodaysAvgClick(view: View) {
        Timber.d("onTodaysAvgClick")
        initSummaryType()
        setSelected(findViewById(R.id.todaysAvgButton))
        UserSettings.getInstance().summaryType = SummaryType.TodaysAvg.ordinal
    }

    fun onTodaysTotalClick(view: View) {
        Timber.d("onTodaysTotalClick")
        initSummaryType()
        setSelected(findViewById(R.id.todaysTotalButton))
        UserSettings.getInstance().summaryType = SummaryType.TodaysTotal.ordinal
    }

    fun onWeatherClick(view: View) {
        // Opens weather settings on top of this activity without saving the UserSettings singleton
        // first.
        val intent = Intent(this, WeatherSettingsActivity::class.java)
        startActivity(intent)
    }

    /**
     * Same reset, select and store steps as the other weight handlers, with kilograms as the
     * value.
     */
    fun onWeightKilogramClick(view: View) {
        Timber.d("onMapOnLandscapeClick")
        initWeight()
        setSelected(findViewById(R.id.weightKilogramButton))
        UserSettings.getInstance().weightMetric = WeightType.Kg.typeName
    }

    fun onWeightOunceClick(view: View) {
        Timber.d("onWeightOunceClick")
        initWeight()
        setSelected(findViewById(R.id.weightOunceButton))
        UserSettings.getInstance().weightMetric = WeightType.Oz.typeName
    }

    fun onWeightPoundClick(view: View) {
        Timber.d("onWeightPoundClick")
        initWeight()
        setSelected(findViewById(R.id.weightPoundButton))
        UserSettings.getInstance().weightMetric = WeightType.Lb.typeName
    }

    fun onWeightPoundOunceClick(view: View) {
        Timber.d("onWeightPoundOunceClick")
        initWeight()
        setSelected(findViewById(R.id.weightPoundOunceButton))
        UserSettings.getInstance().weightMetric = WeightType.LbOz.typeName
    }
}

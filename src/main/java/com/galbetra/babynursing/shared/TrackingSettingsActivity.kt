/*
 * Abstract settings screen where taps on date-range and summary buttons are forwarded to a
 * TrackingSettingsPresenter. After each tap the matching button row is recoloured from the
 * presenter's selection flags, and onSelectionChanged is called. Every way out (back, cancel,
 * done) goes through finish, which saves the presenter and returns RESULT_OK with a slide-down
 * animation. Subclasses supply the colour and the presenter.
 */
package com.galbetra.babynursing.shared

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.galbetra.babynursing.R
import com.galbetra.babynursing.types.SummaryType

import io.github.inflationx.viewpump.ViewPumpContextWrapper

import java.util.Observable
import java.util.Observer

abstract class TrackingSettingsActivity : AppCompatActivity(), ToolbarInterface,
    TrackingSettingInterface, Observer {

    // Subclasses hand over their presenter under one of these names; each default asks the next,
    // so the one a subclass overrides ends the chain.
    @get:JvmName("settingsPresenterOf") private val presenter: TrackingSettingsPresenter get() = settingsPresenter()
    protected open fun settingsPresenter(): TrackingSettingsPresenter = getSettingsPresenter()
    protected open fun getSettingsPresenter(): TrackingSettingsPresenter = trackingSetting
    protected open val trackingSetting: TrackingSettingsPresenter get() = getPresenter()
    protected open fun getPresenter(): TrackingSettingsPresenter = getPresenter2()
    protected open fun getPresenter2(): TrackingSettingsPresenter = settingsPresenter()

    protected abstract fun getColorId(): Int

    /**
     * Observer callback, left empty here.
     */
    override fun update(o: Observable?, arg: Any?) {}

    /**
     * The argument picks which row to recolour: null recolours both, a String only the date row,
     * and a SummaryType only the summary row. onSelectionChanged receives the same argument in
     * every case.
     */
    protected fun updateButtonColors(any: Any?) {
        if (any == null || any is String) {
            setButtonColor(
                findViewById<View>(R.id.thisMonthButton) as Button,
                presenter.isMonthButtonSelected
            )
            setButtonColor(
                findViewById<View>(R.id.thisWeekButton) as Button,
                presenter.isWeekButtonSelected
            )
            setButtonColor(
                findViewById<View>(R.id.todayButton) as Button,
                presenter.isTodayButtonSelected
            )
        }

        if (any == null || any is SummaryType) {
            setButtonColor(
                findViewById<View>(R.id.dailyAvgButton) as Button,
                presenter.isDailyButtonSelected
            )
            setButtonColor(
                findViewById<View>(R.id.cumulativeButton) as Button,
                presenter.isCumulativeButtonSelected
            )
        }

        onSelectionChanged(any)
    }

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase))
    }

    /**
     * setResult must come before super.finish for the result to reach the caller, and the
     * transition call after it replaces the exit animation.
     */
    override fun finish() {
        setResult(Activity.RESULT_OK)
        presenter.saveAll()
        super.finish()
        overridePendingTransition(R.animator.animator_hold, R.animator.animator_slide_down)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        overridePendingTransition(R.animator.animator_slide_up, R.animator.animator_hold)
    }

    protected abstract fun onSelectionChanged(observedType: Any?)

    /**
     * Recolours the buttons and hides the cancel controls right after inflation, so a subclass
     * only needs to call setContentView.
     */
    override fun setContentView(layoutResID: Int) {
        super.setContentView(layoutResID)
        setToolbarTitle(title.toString())
        updateButtonColors(null)
        findViewById<ImageButton>(R.id.toolbarCancelButton).visibility = View.GONE
        findViewById<TextView>(R.id.toolbarCancelTextView).visibility = View.GONE
    }

    override fun setToolbarTitle(title: String) {
        val tv = findViewById<TextView>(R.id.toolbarTitleTextView)
        // The safe call tolerates a layout without a title view.
        tv?.text = title
    }

    public override fun onBackPressed() {
        finish()
    }

    override fun onCancelClick(v: View?) {
        finish()
    }

    fun onDoneClick(v: View) {
        finish()
    }

    /**
     * An unknown id changes nothing in the presenter, but the date row is still recoloured. The
     * "dates" string is only a marker selecting that row.
     */
    override fun onDateSelectionTapped(v: View) {

        when (v.id) {
            R.id.thisMonthButton -> presenter.monthTapped()
            R.id.thisWeekButton -> presenter.weekTapped()
            R.id.todayButton -> presenter.todayTapped()
        }
        updateButtonColors("dates")
    }

    override fun onSummaryTapped(v: View) {
        when (v.id) {
            R.id.dailyAvgButton -> presenter.dailyTapped()
            R.id.cumulativeButton -> presenter.cumulativeTapped()
        }

        // TodaysTotal is passed only as a SummaryType marker so the summary row is recoloured.
        updateButtonColors(SummaryType.TodaysTotal)
    }

    /**
     * Resolves the colour on each call; the stroke is set to it whether or not the button is
     * selected.
     */
    protected fun setButtonColor(button: Button, selected: Boolean) {
        val colorId = ContextCompat.getColor(this, getColorId())
        if (selected) {
            (button.background as GradientDrawable).setColor(colorId)
            button.setTextColor(Color.WHITE)
        } else {
            (button.background as GradientDrawable).setColor(Color.WHITE)
            button.setTextColor(colorId)
        }

        (button.background as GradientDrawable).setStroke(1, colorId)
    }
}

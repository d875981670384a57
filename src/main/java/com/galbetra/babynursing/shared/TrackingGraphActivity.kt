/*
 * Abstract base activity that shows a TrackingGraphFragment chart with two rows of toggle buttons:
 * date grouping (monthly, weekly, daily) and summary (average, total, tracking type). onCreate
 * labels and colours the buttons, reads the starting date choice from trackingSetting, and loads
 * the chart data on a background executor. Button taps update the two selection fields, recolour
 * every button from those fields, and pass the new axis choice to the fragment. Subclasses supply
 * the theme, tracking type, settings, colour, title and summary labels.
 */
package com.galbetra.babynursing.shared

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.galbetra.babynursing.R
import com.galbetra.babynursing.executor.DefaultExecutorSupplier
import com.galbetra.babynursing.model.TrackingSetting
import com.galbetra.babynursing.types.TrackingType
import com.rentavan.charts.ShinobiChart

import io.github.inflationx.viewpump.ViewPumpContextWrapper

abstract class TrackingGraphActivity : AppCompatActivity(), ToolbarInterface,
    TrackingGraphFragment.GraphProgressListener {
    /**
     * Holds 0 until onCreate resolves colorId, so any button colouring before that point would use
     * 0 as its colour.
     */
    var primaryColor: Int = 0
    /**
     * Set first by setupButtonColors; refreshButtonColors reads it, so a tap handler must not run
     * before onCreate has finished.
     */
    private lateinit var dateButtonSelection: ButtonSelectedType
    protected lateinit var summaryButtonsSelection: ButtonSelectedType
        private set

    abstract val currentTheme: Int

    abstract val trackingType: TrackingType

    abstract val trackingSetting: TrackingSetting

    abstract val colorId: Int

    abstract val toolbarTitle: String

    lateinit var shinobiChart: ShinobiChart

    /**
     * Holds both button groups in one enum: summaryButtonsSelection only takes Avg, Total or
     * TrackingType, and dateButtonSelection only takes Monthly, Weekly or Daily.
     */
    enum class ButtonSelectedType {
        Avg,
        Total,
        TrackingType,

        Monthly,
        Weekly,
        Daily
    }

    lateinit var graphFragment: TrackingGraphFragment

    /**
     * Recolours all six buttons from the two selection fields, so exactly one button per row shows
     * as selected.
     */
    private fun refreshButtonColors() {
        setButtonColor(
            findViewById<View>(R.id.monthlyButton) as Button,
            dateButtonSelection == ButtonSelectedType.Monthly
        )
        setButtonColor(
            findViewById<View>(R.id.weeklyButton) as Button,
            dateButtonSelection == ButtonSelectedType.Weekly
        )
        setButtonColor(
            findViewById<View>(R.id.dailyButton) as Button,
            dateButtonSelection == ButtonSelectedType.Daily
        )

        setButtonColor(
            findViewById<View>(R.id.avgButton) as Button,
            summaryButtonsSelection == ButtonSelectedType.Avg
        )
        setButtonColor(
            findViewById<View>(R.id.totalButton) as Button,
            summaryButtonsSelection == ButtonSelectedType.Total
        )
        setButtonColor(
            findViewById<View>(R.id.trackingTypeButton) as Button,
            summaryButtonsSelection == ButtonSelectedType.TrackingType
        )

    }

    /**
     * Requires each button background to be a GradientDrawable, or the cast throws. The stroke is
     * always primaryColor; selected fills with primaryColor and white text, unselected is the
     * reverse.
     */
    private fun setButtonColor(button: Button, selected: Boolean) {
        val shape = button.background as GradientDrawable
        if (selected) {
            shape.setColor(primaryColor)
            shape.setStroke(1, primaryColor)
            button.setTextColor(Color.WHITE)
        } else {
            shape.setColor(Color.WHITE)
            shape.setStroke(1, primaryColor)
            button.setTextColor(primaryColor)
        }

    }

    /**
     * Sets the first colours from the saved date choice rather than from dateButtonSelection, then
     * records that choice in dateButtonSelection. The summary row starts on TrackingType, matching
     * the value set in onCreate.
     */
    private fun setupButtonColors() {
        setButtonColor(
            findViewById<View>(R.id.monthlyButton) as Button,
            trackingSetting!!.dateSelectionData == TrackingSetting.DATE_SELECTION_THIS_MONTH
        )
        setButtonColor(
            findViewById<View>(R.id.weeklyButton) as Button,
            trackingSetting!!.dateSelectionData == TrackingSetting.DATE_SELECTION_THIS_WEEK
        )
        setButtonColor(
            findViewById<View>(R.id.dailyButton) as Button,
            trackingSetting!!.dateSelectionData == TrackingSetting.DATE_SELECTION_TODAY
        )

        setButtonColor(findViewById<View>(R.id.avgButton) as Button, false)
        setButtonColor(findViewById<View>(R.id.totalButton) as Button, false)
        setButtonColor(findViewById<View>(R.id.trackingTypeButton) as Button, true)

        // Any other saved value leaves all three date buttons unselected but still records
        // Monthly.
        when (trackingSetting!!.dateSelectionData) {
            TrackingSetting.DATE_SELECTION_THIS_MONTH -> dateButtonSelection =
                ButtonSelectedType.Monthly
            TrackingSetting.DATE_SELECTION_THIS_WEEK -> dateButtonSelection =
                ButtonSelectedType.Weekly
            TrackingSetting.DATE_SELECTION_TODAY -> dateButtonSelection =
                ButtonSelectedType.Daily
            else -> dateButtonSelection = ButtonSelectedType.Monthly
        }


    }

    /**
     * Maps an ordinal back to a TrackingType; null or an ordinal matching none of the four cases
     * falls back to nursing. For example, TrackingTypePumping.ordinal selects pumping.
     */
    private fun setupDataWithBaby(trackingTypeIntValue: Int?) {
        var selectedTrackingType = TrackingType.TrackingTypeNursing
        when (trackingTypeIntValue) {
            TrackingType.TrackingTypeNursing.ordinal -> selectedTrackingType =
                TrackingType.TrackingTypeNursing
            TrackingType.TrackingTypePumping.ordinal -> selectedTrackingType =
                TrackingType.TrackingTypePumping
            TrackingType.TrackingTypeSleeping.ordinal -> selectedTrackingType =
                TrackingType.TrackingTypeSleeping
            TrackingType.TrackingTypeBath.ordinal -> selectedTrackingType =
                TrackingType.TrackingTypeBath
        }
        val finalSelectedTrackingType = selectedTrackingType

        // The fragment loads its data on the background thread; only the view changes are posted
        // back to the UI thread.
        DefaultExecutorSupplier.getInstance().forBackgroundTasks().execute(Runnable {
            runOnUiThread { graphFragment.addLoadingFlags() }
            graphFragment.setupDataWithBaby(finalSelectedTrackingType)
            runOnUiThread {
                findViewById<ProgressBar>(R.id.graphProgressBar).visibility = View.INVISIBLE
                // A null graphData after loading means nothing to chart, so the message is shown
                // and the buttons and chart are hidden.
                if (graphFragment.graphData == null) {
                    findViewById<TextView>(R.id.noDataTextView).visibility = View.VISIBLE
                    findViewById<LinearLayout>(R.id.trackingGraphButtonHolderLinearLayout).visibility =
                        View.INVISIBLE
                    if (graphFragment.view != null) {
                        graphFragment.view!!.visibility = View.GONE
                    }
                }
                graphFragment.clearLoadingFlags()
            }
        })


    }

    /**
     * Wraps the context so layout inflation in this activity passes through ViewPump's
     * interceptors.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setTheme(currentTheme)
        setContentView(R.layout.activity_tracking_graph)

        // Uses the platform fragmentManager, so the fragment must be declared in the layout set
        // just above.
        graphFragment =
            fragmentManager.findFragmentById(R.id.trackingChartFragment) as TrackingGraphFragment
        // Registers for the show/hide progress callbacks before any loading starts.
        graphFragment.setProgressListener(this)


        summaryButtonsSelection = ButtonSelectedType.TrackingType

        findViewById<TextView>(R.id.toolbarTitleTextView).text = toolbarTitle

        findViewById<Button>(R.id.trackingTypeButton).text =
            getSummaryTypeStringFor(ButtonSelectedType.TrackingType)

        (findViewById<View>(R.id.avgButton) as Button).text =
            getSummaryTypeStringFor(ButtonSelectedType.Avg)
                .replace("[aA]verage".toRegex(), "Avg")
                .replace("[mM]inute".toRegex(), "min")
                .replace("[aA]mount".toRegex(), "amt")
        (findViewById<View>(R.id.totalButton) as Button).text =
            getSummaryTypeStringFor(ButtonSelectedType.Total)
                .replace("[mM]inute".toRegex(), "min")
                .replace("[aA]mount".toRegex(), "amt")
        // primaryColor must be resolved before setupButtonColors runs below, since setButtonColor
        // paints with it.
        primaryColor = ContextCompat.getColor(this, colorId)
        graphFragment.chartColorId = primaryColor

        // Only the cancel text stays visible as a "Close" label, and tapping it ends the activity
        // through onCancelClick.
        findViewById<ImageButton>(R.id.toolbarCancelButton).visibility = View.GONE
        findViewById<TextView>(R.id.toolbarCancelTextView).text = "Close"
        findViewById<TextView>(R.id.toolbarDoneTextView).visibility = View.GONE

        this.shinobiChart = graphFragment.shinobiChart

        findViewById<ProgressBar>(R.id.graphProgressBar).visibility = View.VISIBLE

        // Must come before any tap handler, as it initialises dateButtonSelection.
        this.setupButtonColors()


        this.setupDataWithBaby(trackingType.ordinal)
    }

    /**
     * Returns the label for a summary button. onCreate shortens it by regex: for example, "Daily
     * average minutes" becomes "Daily Avg mins" on the avg button.
     */
    abstract fun getSummaryTypeStringFor(buttonSelectedType: ButtonSelectedType): String
    override fun onCancelClick(v: View?) {
        finish()
    }

    /**
     * Called by the fragment through GraphProgressListener.
     */
    override fun showProgressBar() {
        findViewById<ProgressBar>(R.id.graphProgressBar).visibility = View.VISIBLE
    }

    /**
     * INVISIBLE keeps the bar's layout space, so the buttons don't shift.
     */
    override fun hideProgressBar() {
        findViewById<ProgressBar>(R.id.graphProgressBar).visibility = View.INVISIBLE
    }

    /**
     * Date buttons change only the chart's x-axis grouping; the y-axis choice stays as it was.
     */
    fun onDailyTapped(v: View) {
        dateButtonSelection = ButtonSelectedType.Daily
        refreshButtonColors()
        graphFragment.xAxisChanged(GraphData.XAxisGroupingType.Daily)
    }

    fun onWeeklyTapped(v: View) {
        dateButtonSelection = ButtonSelectedType.Weekly
        refreshButtonColors()
        graphFragment.xAxisChanged(GraphData.XAxisGroupingType.Weekly)
    }

    fun onMonthlyTapped(v: View) {
        dateButtonSelection = ButtonSelectedType.Monthly
        refreshButtonColors()
        graphFragment.xAxisChanged(GraphData.XAxisGroupingType.Monthly)
    }

    /**
     * Summary buttons change only the y-axis; the toolbar title is reset to toolbarTitle each
     * time.
     */
    fun onAvgTapped(v: View) {
        summaryButtonsSelection = ButtonSelectedType.Avg
        refreshButtonColors()
        findViewById<TextView>(R.id.toolbarTitleTextView).text = toolbarTitle
        graphFragment.yAxisChanged(GraphData.YAxisType.Avg)
    }

    fun onTotalTapped(v: View) {
        summaryButtonsSelection = ButtonSelectedType.Total
        refreshButtonColors()
        findViewById<TextView>(R.id.toolbarTitleTextView).text = toolbarTitle
        graphFragment.yAxisChanged(GraphData.YAxisType.Total)
    }

    fun onTrackingTypeTapped(v: View) {
        summaryButtonsSelection = ButtonSelectedType.TrackingType
        refreshButtonColors()
        findViewById<TextView>(R.id.toolbarTitleTextView).text = toolbarTitle
        graphFragment.yAxisChanged(GraphData.YAxisType.TrackingType)
    }

    override fun setToolbarTitle(title: String) {
        // Not needed/implemented in this type of view
    }
}

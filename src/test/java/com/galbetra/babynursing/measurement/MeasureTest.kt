/*
 * Robolectric tests for the measurement screens: the list with month headers and growth
 * percentages, the graph against percentile curves, the detail form and its pickers, and
 * swipe-to-delete with undo. Records are seeded through saveWeight as lb/oz BabySize records, or
 * entered through the screens. Assertions read row texts through rows(...), chart series from the
 * ChartFragment, and stored records counted through MeasureCouchMgr. The pool override gives the
 * ListScreenTest base the executor the app uses for light background tasks.
 */
package com.galbetra.babynursing.measurement

import android.app.Application
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.galbetra.babynursing.ListScreenTest
import com.galbetra.babynursing.R
import com.galbetra.babynursing.executor.DefaultExecutorSupplier
import com.galbetra.babynursing.model.BabySize
import com.galbetra.babynursing.model.CurrentBaby
import com.galbetra.babynursing.model.UserSettings
import com.galbetra.babynursing.types.MeasureType
import com.galbetra.babynursing.types.WeightType
import java.util.Calendar
import java.util.Date
import java.util.concurrent.ThreadPoolExecutor
import com.rentavan.charts.ChartFragment
import com.rentavan.charts.Data
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MeasureTest : ListScreenTest() {
    /**
     * Starts every test with a baby dated daysAgo(90), which leaves room for the graph points one
     * and two months after the birthday.
     */
    @Before
    fun setUp() = startWithBaby(daysAgo(90))

    /**
     * Overrides the base class's pool with the executor supplier's light-weight background pool.
     */
    override val pool: ThreadPoolExecutor get() = DefaultExecutorSupplier.getInstance().forLightWeightBackgroundTasks()

    /**
     * Stores one weight in lb/oz: weight1 holds the pounds and weight2 the ounces, e.g. (8, 8) is
     * 8 lb 8 oz.
     */
    private fun saveWeight(time: Date, pounds: Int, ounces: Int) {
        val size = BabySize(CurrentBaby.instance.id)
        size.startTime = time
        size.weight1 = pounds
        size.weight2 = ounces
        size.weightType = WeightType.LbOz.typeName
        size.sizeType = 2
        MeasureCouchMgr.save(size)
    }

    @Test
    fun twoWeightsAMonthApartShowTheirGrowth() {
        val monthAgo = Calendar.getInstance().apply { add(Calendar.MONTH, -1) }.time
        saveWeight(monthAgo, 8, 0)
        // One hour ago keeps the newer weight in the current month, under the first header.
        saveWeight(Date(System.currentTimeMillis() - 3_600_000), 10, 0)

        val rows = rows(openList(MeasureActivity::class.java), R.id.recyclerView)
        // Headers are compared with the same "MMM, yyyy" pattern in the US locale, so the month
        // names match.
        val month = java.text.SimpleDateFormat("MMM, yyyy", java.util.Locale.US)
        // newest month first; 128 oz to 160 oz is +25 %, the oldest row shows no growth
        assertEquals(month.format(Date()), rows[0])
        assertTrue(rows[1], rows[1].endsWith("10 lbs 0 oz +25.0 %"))
        assertEquals(month.format(monthAgo), rows[2])
        assertTrue(rows[3], rows[3].endsWith("8 lbs 0 oz"))
    }

    @Test
    fun aZeroWeightIsRefused() {
        val list = openList(MeasureActivity::class.java)
        tap(list, R.id.toolbarAddImageView)
        val detail = follow(list, MeasureDetailActivity::class.java)
        // no value picked (the picker itself never reports 0 lbs 0 oz): Done refuses it
        detail.findViewById<View>(R.id.toolbarDoneTextView).performClick()
        // Runs the main looper so the refusal dialog is shown before it is read.
        shadowOf(Looper.getMainLooper()).idle()

        // The refused weight is not stored: there are no Weight measurements.
        assertEquals(0, MeasureCouchMgr.getMeasureBySizeType(CurrentBaby.instance.id, MeasureType.Weight.ordinal).size)
        val refusal = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        assertEquals("Please enter a weight value greater than 0",
            refusal.findViewById<TextView>(android.R.id.message)!!.text.toString())
    }

    @Test
    fun theGraphShowsTheBabysWeightsAgainstTheGirlsPercentileCurves() {
        val birthday = CurrentBaby.instance.birthday
        // 8 lb 8 oz is 8.5 lb, and 11 lb 4 oz is 11 + 4/16 = 11.25 lb, the y values expected
        // below.
        saveWeight(Calendar.getInstance().apply { time = birthday; add(Calendar.MONTH, 1) }.time, 8, 8)
        saveWeight(Calendar.getInstance().apply { time = birthday; add(Calendar.MONTH, 2) }.time, 11, 4)
        val list = openList(MeasureActivity::class.java)
        list.findViewById<View>(R.id.graphButton).performClick()
        settle()

        // The chart is taken from the fragment the graph button shows.
        val chart = (list.fragmentManager.findFragmentById(R.id.measurementChartFragment) as ChartFragment).shinobiChart
        // Each visible series is keyed by its title, with untitled ones keyed "data", and mapped
        // to its (x, y) points as floats.
        val points = chart.series.filter { !it.isHidden }.associate { series ->
            (series.title ?: "data") to series.dataAdapter.dataPointsForDisplay.map { (it as Data).x as Float to it.y as Float } }
        // the baby's points: month 1 at 8 lb 8 oz, month 2 at 11 lb 4 oz, in the user's lb units
        assertEquals(listOf(1 to 8.5f, 2 to 11.25f), points.getValue("data").map { Math.round(it.first) to it.second })
        // Titles sort by number, and "data" gets 100 so it sorts last: nine percentile curves plus
        // the baby's own series.
        assertEquals(listOf("3", "5", "10", "25", "50", "75", "90", "95", "97", "data"), points.keys.sortedBy { it.toIntOrNull() ?: 100 })
        // WHO girls' weight-for-age at birth: 3rd percentile 2.4 kg (5.3 lb), 97th 4.17 kg (9.2 lb)
        assertEquals(5.3f, points.getValue("3")[0].second, 0.1f)
        assertEquals(9.2f, points.getValue("97")[0].second, 0.1f)
        // The 50th-percentile curve ends at x = 24.
        assertEquals(24f, points.getValue("50").last().first, 0f)
    }

    @Test
    fun aHeightInFeetAndInchesIsPlottedInInchesLikeTheCurves() {
        // The user's height unit is set to feet and inches, matching the stored record.
        com.galbetra.babynursing.model.UserSettings.instance.heightMetric = com.galbetra.babynursing.types.HeightType.FtIn.typeName
        MeasureCouchMgr.save(BabySize(CurrentBaby.instance.id).apply {
            startTime = Calendar.getInstance().apply { time = CurrentBaby.instance.birthday; add(Calendar.MONTH, 1) }.time
            // 1 ft 9 in is 12 + 9 = 21 inches, the y value expected on the graph.
            height1 = 1; height2 = 9; heightType = com.galbetra.babynursing.types.HeightType.FtIn.typeName; sizeType = 2 })
        val list = openList(MeasureActivity::class.java)
        list.findViewById<View>(R.id.heightButton).performClick()
        // Switches the list to heights before the graph is opened.
        settle()
        list.findViewById<View>(R.id.graphButton).performClick()
        settle()
        val chart = (list.fragmentManager.findFragmentById(R.id.measurementChartFragment) as ChartFragment).shinobiChart
        val data = chart.series.first { !it.isHidden && (it.title ?: "data") == "data" }.dataAdapter.dataPointsForDisplay
        assertEquals(21f, (data.single() as Data).y as Float, 0.01f)
    }

    @Test
    fun swipedWeightComesBackWithUndoElseIsDeletedOnLeaving() {
        saveWeight(Date(System.currentTimeMillis() - 3_600_000), 10, 0)
        val list = openList(MeasureActivity::class.java)
        // The adapter is cast to ItemTouchHelperAdapter so that onItemDismiss can act out a swipe
        // without a touch gesture.
        val adapter = list.findViewById<RecyclerView>(R.id.recyclerView).adapter as com.galbetra.babynursing.utils.SwipeHelper.ItemTouchHelperAdapter
        // Swipes the row that ends in "10 lbs 0 oz". Idling the main looper for one second lets
        // delayed work queued by the dismissal run.
        val swipe = {
            adapter.onItemDismiss(rows(list, R.id.recyclerView).indexOfFirst { it.endsWith("10 lbs 0 oz") })
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
            settle()
        }
        // Counts the stored Weight records.
        fun weights() = MeasureCouchMgr.getMeasureBySizeType(CurrentBaby.instance.id, MeasureType.Weight.ordinal).size

        swipe()
        assertTrue(rows(list, R.id.recyclerView).none { it.endsWith("10 lbs 0 oz") })
        // Undo puts the row back, and the record was never removed from storage.
        tapText(list, "Undo")
        assertTrue(rows(list, R.id.recyclerView).any { it.endsWith("10 lbs 0 oz") })
        assertEquals(1, weights())

        swipe()
        // After the second swipe, tapping the control labelled R.string.auto_cancel leaves no
        // stored weight.
        tapText(list, list.getString(R.string.auto_cancel))
        assertEquals(0, weights())
    }

    @Test
    fun weightPickedOnTheDetailScreenIsListed() {
        val list = openList(MeasureActivity::class.java)
        tap(list, R.id.toolbarAddImageView)
        val detail = follow(list, MeasureDetailActivity::class.java)
        // pickInDialog sets the measurement picker to 8 and 8, which is 8 lb 8 oz here.
        pickInDialog(detail, R.id.measurementTextView, 8, 8)
        detail.findViewById<View>(R.id.toolbarDoneTextView).performClick()
        assertTrue(detail.isFinishing)

        // Pausing and resuming the list makes it load the new record.
        screen!!.pause().resume()
        settle()
        assertTrue(rows(list, R.id.recyclerView).toString(), rows(list, R.id.recyclerView).any { it.endsWith("8 lbs 8 oz") })
    }

    /** A weight, height or head size picker open while the screen rotates still hands its value to the rebuilt screen. */
    @Test
    fun pickersOpenWhileTheScreenRotatesReportToTheRebuiltScreen() {
        // Default settings, so the expected texts use lbs and inches.
        UserSettings.instance = UserSettings()
        val list = openList(MeasureActivity::class.java)
        // Each case gives a kind of measurement, the picker wheel values, and the text the rebuilt
        // screen must show.
        for ((button, values, shown) in listOf(Triple(R.id.weightButton, listOf(8, 8), "8 lbs, 8 oz"),
                Triple(R.id.heightButton, listOf(20, 4), "20 1/2 inches"), Triple(R.id.headSizeButton, listOf(14, 0), "14 inches"))) {
            // The button picks the kind of measurement before the add button opens the detail
            // screen.
            tap(list, button)
            tap(list, R.id.toolbarAddImageView)
            val detail = Robolectric.buildActivity(MeasureDetailActivity::class.java, shadowOf(list).nextStartedActivityForResult.intent).setup()
            detail.get().findViewById<View>(R.id.measurementTextView).performClick()
            // The picker's dialog fragment is committed before recreate(), so it survives the
            // rebuild, as in the visit-screen temperature test.
            detail.get().fragmentManager.executePendingTransactions()
            detail.recreate()
            val dialog = ShadowDialog.getLatestDialog() as android.app.AlertDialog
            pickers(dialog.window!!.decorView).zip(values).forEach { (wheel, value) -> wheel.value = value }
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            idle()
            assertEquals(shown, detail.get().findViewById<TextView>(R.id.measurementTextView).text.toString())
        }
    }
}

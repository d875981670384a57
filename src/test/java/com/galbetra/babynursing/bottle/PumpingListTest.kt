/*
 * Tests the pumping list and its effect on the ten-ounce breast milk stock. In the first test, a
 * pumping of 3 oz left and 2 oz right, entered through the detail screen's two side pickers, shows
 * as one row of 5.0 and raises the stock to 15; deleting it brings the stock back to 10. The
 * second test starts the list's timer and stops it, which opens the detail screen with the timer
 * request code. It then checks that saving ends the live pumping and lists the entry with the
 * amount text the presenter formats. pickSide drives a side's picker dialog, and totals reads only
 * the pumping rows' total views.
 */
package com.galbetra.babynursing.bottle

import android.app.AlertDialog
import android.app.Application
import android.content.DialogInterface
import android.view.View
import android.widget.NumberPicker
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.galbetra.babynursing.R
import com.galbetra.babynursing.managers.TimerMgr
import com.galbetra.babynursing.model.CurrentBaby
import com.galbetra.babynursing.model.Pumping
import com.galbetra.babynursing.pumping.PumpingActivity
import com.galbetra.babynursing.pumping.PumpingCouchMgr
import com.galbetra.babynursing.pumping.PumpingDetailActivity
import com.galbetra.babynursing.types.Extra
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PumpingListTest : BottleScreenTest() {
    @Before
    fun setUp() {
        startWithBottles(stock = 10f)
    }

    /** Taps one side, turns the picker to whole and tenths of an ounce and confirms. */
    private fun pickSide(d: PumpingDetailActivity, side: Int, tag: String, oz: Int, tenths: Int) {
        d.findViewById<View>(side).performClick()
        // Runs the pending fragment transaction so the picker dialog can be found by its tag.
        d.supportFragmentManager.executePendingTransactions()
        val picker = d.supportFragmentManager.findFragmentByTag(tag) as DialogFragment
        picker.requireView().findViewById<NumberPicker>(R.id.leftNumberPicker).value = oz
        // The left wheel holds whole ounces and the right holds tenths, so 1 and 5 give 1.5 oz.
        picker.requireView().findViewById<NumberPicker>(R.id.rightNumberPicker).value = tenths
        picker.requireView().findViewById<View>(R.id.dialogPositiveButton).performClick()
        // Lets the detail screen apply the picked amount before the next step reads it.
        idle()
    }

    /** The totals shown on the pumping rows (not the summary rows). */
    private fun totals(list: PumpingActivity) =
        viewsWithId(recycler(list, R.id.pumpingRecyclerView), R.id.recyclerPumpingTotalTextView).map { it as TextView }

    @Test
    fun threeLeftAndTwoRightShowFiveOuncesAndAddThemToTheInventoryUntilDeleted() {
        val list = openList(PumpingActivity::class.java)
        list.findViewById<View>(R.id.toolbarAddImageView).performClick()
        detail(list, PumpingDetailActivity::class.java) { d ->
            pickSide(d, R.id.leftBreastTextView, "left_pumping_dialog", 3, 0)
            pickSide(d, R.id.rightBreastTextView, "right_pumping_dialog", 2, 0)
            // 3.0 + 2.0 = 5.0, shown with the plural "ozs".
            assertEquals("5.0 ozs", d.findViewById<TextView>(R.id.amountPumpedTextView).text.toString())
            d.findViewById<View>(R.id.toolbarDoneTextView).performClick()
        }
        assertEquals(listOf("5.0"), totals(list).map { it.text.toString() })
        // 10 oz stock plus the 5 oz pumped is 15.
        assertEquals(15f, inventory, 0.001f)

        recycler(list, R.id.pumpingRecyclerView).findContainingItemView(totals(list).single())!!.performClick()
        detail(list, PumpingDetailActivity::class.java) { d ->
            d.findViewById<View>(R.id.detailDeleteButton).performClick()
            (ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            idle()
        }
        assertEquals(emptyList<TextView>(), totals(list))
        // Deleting takes the 5 oz back out: 15 − 5 = 10.
        assertEquals(10f, inventory, 0.001f)
    }

    @Test
    fun timerStoppedOpensTheLivePumpingAndSavingListsIt() {
        val list = openList(PumpingActivity::class.java)
        textViews(list.window.decorView, app.getString(R.string.pumping_start_timer)).single().performClick()
        assertTrue(TimerMgr.hasLivePumping(CurrentBaby.instance.id))
        list.findViewById<View>(R.id.timerStopButton).performClick()
        // peek leaves the request queued, so detail can still pop the same one after the request
        // code is checked.
        val started = shadowOf(list).peekNextStartedActivityForResult()
        assertEquals(Extra.REQ_CODE_TIMER.ordinal, started.requestCode)
        detail(list, PumpingDetailActivity::class.java) { d ->
            pickSide(d, R.id.leftBreastTextView, "left_pumping_dialog", 1, 5)
            d.findViewById<View>(R.id.toolbarDoneTextView).performClick()
        }
        assertFalse(TimerMgr.hasLivePumping(CurrentBaby.instance.id))
        // The timer area is shown again after the live pumping is saved.
        assertTrue(list.findViewById<View>(R.id.timerLinearLayout).isShown)
        // The query runs from the birthday to a day past now, so the new pumping falls inside the
        // range.
        val saved = PumpingCouchMgr.pumpings(CurrentBaby.instance.id, CurrentBaby.instance.birthday, Date(System.currentTimeMillis() + 86_400_000))
        assertEquals(1, saved.size)
        // The expected text comes from the presenter, so this check follows its format rather than
        // restating it.
        assertEquals(listOf(list.presenter.getAmountPumpedString(saved[0] as Pumping)), totals(list).map { it.text.toString() })
    }
}

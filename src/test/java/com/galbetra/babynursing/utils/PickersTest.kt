/*
 * Robolectric checks that each number-picker dialog, with its wheels turned as a user would and
 * Done tapped, hands its listener a label and values in the unit it was opened with. pick shows a
 * picker through the activity's platform fragment manager, collects the dialog's NumberPickers in
 * layout order, sets them, clicks the positive button and drains the main looper. Every listener
 * copies its arguments into the shared result field, which pick returns and each test compares
 * against a list in callback-parameter order. The pumping picker is driven by view ids through the
 * support fragment manager instead, since its buttons are part of its own layout.
 */
package com.galbetra.babynursing.utils

import android.app.AlertDialog
import android.app.Application
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.NumberPicker
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.galbetra.babynursing.R
import com.galbetra.babynursing.pickers.*
import com.galbetra.babynursing.types.VolumeType
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Each picker, set the way a user would, reports its value in the unit it was opened in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class) // the pickers need none of StartApp's services
class PickersTest {
    private val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
    /**
     * Only a listener fills this, so if no callback fires it stays empty and the comparison fails
     * instead of passing on stale data; JUnit builds a new test instance per test, so nothing
     * carries over between tests.
     */
    private var result: List<Any> = emptyList()

    /**
     * The NumberPicker case must come before ViewGroup, because NumberPicker is itself a ViewGroup
     * and would otherwise be searched for its inner views instead of being listed; the walk is
     * depth-first in child order, so wheels come out left to right as laid out.
     */
    private fun pickers(v: View): List<NumberPicker> = when (v) {
        is NumberPicker -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { pickers(v.getChildAt(it)) }
        else -> emptyList()
    }

    /** Shows the picker, turns its wheels to values and taps Done. */
    private fun pick(f: NumberPickerDialogFragment, vararg values: Int): List<Any> {
        f.show(activity.fragmentManager, "picker")
        // show only commits a transaction; running it now creates the dialog so f.dialog is not
        // null on the next line.
        activity.fragmentManager.executePendingTransactions()
        val dialog = f.dialog as AlertDialog
        // zip stops at the shorter list, so wheels beyond the given values are left as the picker
        // opened them, as in the one-value head-size test.
        pickers(dialog.window!!.decorView).zip(values.toList()).forEach { (p, v) -> p.value = v }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Runs anything the click posted to the main looper before result is read.
        shadowOf(Looper.getMainLooper()).idle()
        return result
    }

    private val weight = object : WeightNumberPickerDialogFragment.PickerListener {
        override fun onFinishedPickingDialogForOz(result: String, oz1: Float, oz2: Float) { this@PickersTest.result = listOf(result, oz1, oz2) }
        override fun onFinishedPickingDialogForLbOz(result: String, ounces: Float) { this@PickersTest.result = listOf(result, ounces) }
        override fun onFinishedPickingDialogForLb(result: String, weight1: Float, weight2: Float) { this@PickersTest.result = listOf(result, weight1, weight2) }
        override fun onFinishedPickingDialogForKg(result: String, kg1: Float, kg2: Float) { this@PickersTest.result = listOf(result, kg1, kg2) }
    }

    /**
     * 7 lb and 8 oz come back as one total in ounces: 7 × 16 + 8 = 120.
     */
    @Test fun weightInPoundsAndOuncesIsReportedAsOunces() =
        assertEquals(listOf("7 lbs, 8 oz", 120f), pick(WeightNumberPickerDialogFragment.newInstanceLbOz(0, 0, weight), 7, 8))

    /**
     * The second wheel counts hundredths: 3 and 5 read as 3.05 kg in the label but come back as 3
     * and 5.
     */
    @Test fun weightInKilogramsReportsWholeKilogramsAndHundredths() =
        assertEquals(listOf("3.05 kg", 3f, 5f), pick(WeightNumberPickerDialogFragment.newInstanceKg(0, 0, weight), 3, 5))

    /**
     * The second wheel counts eighths: position 4 is 4/8 = 1/2 in the label and 4 × 125 = 500
     * thousandths in height2.
     */
    @Test fun heightInInchesReportsEighthsAsThousandths() {
        val listener = object : HeightNumberPicker.PickerListener {
            override fun onHeightPickerResult(result: String, height1: Float, height2: Float) { this@PickersTest.result = listOf(result, height1, height2) }
        }
        assertEquals(listOf("20 1/2 inches", 20f, 500f), pick(HeightNumberPicker.newInstanceIn(0, 0, listener), 20, 4))
    }

    @Test fun headSizeInCentimetres() =
        assertEquals(listOf("35 cm", 35f, 0f), pick(HeadSizeNumberPicker.newInstanceCm(0, 0) { r, a, b -> result = listOf(r, a, b) }, 35))

    @Test fun temperatureInCelsius() {
        val listener = object : TemperatureNumberPicker.PickerListener {
            override fun onTemperaturePickerResult(result: String, temp1: Float, temp2: Float) { this@PickersTest.result = listOf(result, temp1, temp2) }
        }
        assertEquals(listOf("37.5 °C", 37f, 5f), pick(TemperatureNumberPicker.newInstanceC(0, 0, listener), 37, 5))
    }

    @Test fun amountInOuncesNeverReportsZero() {
        val listener = object : AmountConsumedNumberPicker.AmountConsumedListener {
            override fun onFinishedPickingMl(result: String, ml: Int, metric: VolumeType) { this@PickersTest.result = listOf(result, ml, metric) }
            override fun onFinishedPickingOz(result: String, ozWhole: Float, ozDecimal: Float, metric: VolumeType) { this@PickersTest.result = listOf(result, ozWhole, ozDecimal, metric) }
        }
        // With both wheels at 0 the expected result is 0.1 oz, ozDecimal 1, so a zero amount is
        // raised to the smallest step.
        assertEquals(listOf("0.1 ozs", 0f, 1f, VolumeType.Oz), pick(AmountConsumedNumberPicker.newInstanceOz(0, 0, listener), 0, 0))
    }

    @Test fun reminderReportsTheTimeUnitIndex() {
        val listener = object : ReminderNumberPicker.PickerListener {
            override fun onPickerResult(result: String, amount: Int, timeUnit: Int) { this@PickersTest.result = listOf(result, amount, timeUnit) }
        }
        assertEquals(listOf("3 days", 3, 2), pick(ReminderNumberPicker.newInstance(0, 0, listener), 3, 2))
    }

    @Test fun ageReportsWeeksAsTheirIntervalType() {
        val listener = object : AgeNumberPicker.PickerListener {
            override fun onPickerResult(result: String, amount: Int, timeUnit: Int) { this@PickersTest.result = listOf(result, amount, timeUnit) }
        }
        // Position 1 on the unit wheel comes back as timeUnit 3, an interval-type code, while the
        // reminder picker above passes its wheel position 2 through unchanged.
        assertEquals(listOf("6 Weeks", 6, 3), pick(AgeNumberPicker.newInstance(0, 0, listener), 6, 1))
    }

    @Test fun ageRangeReportsTheChosenLabel() {
        val listener = object : AgeRangePickerDialog.AgeListener {
            override fun onFinishedPickingAge(ageString: String) { result = listOf(ageString) }
        }
        assertEquals(listOf("24 - 35"), pick(AgeRangePickerDialog.newInstance(listener), 2))
    }

    @Test fun pumpingInMillilitres() {
        val listener = PumpingNumberPickerDialogFragment.PumpingNumberPickerListener { l, r, m, s -> result = listOf(l, r, m, s) }
        // This picker is not shown as an AlertDialog, so pick cannot drive it; the test finds the
        // wheel by id and taps the layout's own positive button.
        val f = PumpingNumberPickerDialogFragment.newInstance(VolumeType.Ml.typeName, listener)
        f.show(activity.supportFragmentManager, "pumping")
        activity.supportFragmentManager.executePendingTransactions()
        // Only the middle wheel is set; the expected result pairs 120 with -1 as the second amount
        // and the unit's type name.
        f.requireView().findViewById<NumberPicker>(R.id.middleNumberPicker).value = 120
        f.requireView().findViewById<TextView>(R.id.dialogPositiveButton).performClick()
        assertEquals(listOf(120, -1, "ml", "120 ml"), result)
    }
}

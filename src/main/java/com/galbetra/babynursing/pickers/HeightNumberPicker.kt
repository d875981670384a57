/*
 * Shows a height picker dialog in one of three layouts, chosen by metric: whole inches plus
 * eighth-inch fractions, feet plus inches, or whole centimetres. A companion factory sets the
 * ranges, start indexes, listener and metric on a new instance before it is shown. onCreateDialog
 * then calls the matching build method, which adds labelled columns to the layout and builder
 * prepared by NumberPickerDialogFragment.onCreate. "Done" replaces an all-zero choice and reports
 * a text label plus one or two numbers to onHeightPickerResult. The metric survives recreation
 * through the saved-state bundle, and the listener is then taken from the host activity.
 */
package com.galbetra.babynursing.pickers

import android.app.Dialog
import android.os.Bundle
import com.galbetra.babynursing.types.HeightType

class HeightNumberPicker : NumberPickerDialogFragment() {
    lateinit var listener: PickerListener
    lateinit var metric: HeightType

    /**
     * Labels are "start unit" for 1 and get "es" added above 1, so ("inch", 1, 121) gives "1
     * inch", "2 inches" up to "121 inches"; the array has end entries, not end - start.
     */
    @Suppress("SameParameterValue")
    private fun buildArrayWithPluralUnits(unitName: String, start: Int, end: Int): Array<String> {
        val result = Array(end) { "" }

        val getUnitName = { n: Int ->
            val sb = StringBuilder("${start + n} $unitName")
            if (start + n > 1) sb.append("es")
            sb.toString()
        }

        for (i in result.indices) result[i] = getUnitName(i)

        return result
    }

    /**
     * Same labelling with no plural suffix, so ("feet", 0, 10) gives "0 feet" through "9 feet".
     */
    @Suppress("SameParameterValue")
    private fun buildArrayWithSingularUnits(unitName: String, start: Int, end: Int)
            : Array<String> {
        val result = Array(end) { "" }

        val newArray = { n: Int -> ("${start + n} $unitName") }

        for (i in result.indices) result[i] = newArray(i)

        return result
    }

    /**
     * Index i stands for i/8 of an inch, which the Done handler reports as i * 125 thousandths.
     */
    private fun buildArrayWithFractions() =
            arrayOf("0", "1/8", "1/4", "3/8", "1/2", "5/8", "3/4", "7/8")

    private fun buildInDialog(): Dialog {
        // The whole-inch column is built with min to max - 1, start index and plural inch labels,
        // while the fraction column covers 0 to 7.
        val wholeNumberPicker = EasyNumberPicker(activity, min, max - 1, index,
                buildArrayWithPluralUnits("inch", min, max))
        val fractionNumberPicker = EasyNumberPicker(activity, 0, 7, 0,
                buildArrayWithFractions())

        mNumberPickerLayout.addView(wholeNumberPicker, mLayoutParamsLeft)
        mNumberPickerLayout.addView(fractionNumberPicker, mLayoutParamsRight)

        builder.setView(mNumberPickerLayout)

        builder.setPositiveButton("Done") { _, _ ->
            if (wholeNumberPicker.value == 0 && fractionNumberPicker.value == 0) {
                // A height of 0 inches is not allowed
                wholeNumberPicker.value = 0
                // An all-zero pick becomes 0 inches and 1/8, reported as "0 1/8 inches", 0f, 125f.
                fractionNumberPicker.value = 1
            }
            // A "0" fraction is left out of the text, so whole 12 with fraction 4 gives "12 1/2
            // inches", 12f and 500f.
            val fractionAmount = fractionNumberPicker.displayedValues[
                    fractionNumberPicker.value]
            listener.onHeightPickerResult("${wholeNumberPicker.value}" +
                    (if (fractionAmount == "0") "" else " $fractionAmount") + " inches",
                    wholeNumberPicker.value.toFloat(), fractionNumberPicker.value * 125f)
        }

        builder.setNegativeButton("Cancel") { _, _ -> dismiss() }

        return builder.create()
    }

    private fun buildFtInDialog(): Dialog {
        // Feet run min to max - 1 and inches minTwo to maxTwo - 1, both with singular labels.
        val feetNumberPicker = EasyNumberPicker(activity, min, max - 1, index,
                buildArrayWithSingularUnits("feet", min, max))
        val inchNumberPicker = EasyNumberPicker(activity, minTwo, maxTwo - 1, indexTwo,
                buildArrayWithSingularUnits("inch", minTwo, maxTwo))

        mNumberPickerLayout.addView(feetNumberPicker, mLayoutParamsLeft)
        mNumberPickerLayout.addView(inchNumberPicker, mLayoutParamsRight)

        builder.setView(mNumberPickerLayout)

        builder.setPositiveButton("Done") { _, _ ->
            if (feetNumberPicker.value == 0 && inchNumberPicker.value == 0) {
                // An height of 0 ft 0 in is not allowed
                feetNumberPicker.value = 0
                // 0 ft 0 in becomes 0 ft 1 in, reported as "0 feet, 1 inch", 0f, 1f.
                inchNumberPicker.value = 1
            }

            // Feet labels start at min, so they are indexed by value - min; feet 3 and inches 7
            // give "3 feet, 7 inch" with 3f and 7f.
            listener.onHeightPickerResult("${
            feetNumberPicker.displayedValues[feetNumberPicker.value - min]}, " +
                    inchNumberPicker.displayedValues[inchNumberPicker.value],
                    feetNumberPicker.value.toFloat(), inchNumberPicker.value.toFloat())
        }

        builder.setNegativeButton("Cancel") { _, _ -> dismiss() }

        return builder.create()
    }

    private fun buildCmDialog(): Dialog {
        val wholeNumberPicker = EasyNumberPicker(activity, min, max - 1, index,
                buildArrayWithSingularUnits("cm", min, max))

        mNumberPickerLayout.addView(wholeNumberPicker, mLayoutParamsLeft)

        builder.setView(mNumberPickerLayout)

        // With one column, height2 takes the interface default of 0f, so value 50 reports "50 cm",
        // 50f, 0f.
        builder.setPositiveButton("Done") { _, _ ->
            listener.onHeightPickerResult("${wholeNumberPicker.value} cm",
                    wholeNumberPicker.value.toFloat())
        }

        builder.setNegativeButton("Cancel") { _, _ -> dismiss() }

        return builder.create()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Recreated by the system: the metric comes from the saved state, and the listener is the
        // host activity, which every caller passes.
        if (savedInstanceState != null) {
            // The string is forced non-null, so a bundle without "metric" throws here.
            metric = HeightType.valueOf(savedInstanceState.getString("metric")!!)
            listener = activity as PickerListener
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The enum name is what onCreate turns back into a HeightType with valueOf.
        outState.putString("metric", metric.name)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        super.onCreateDialog(savedInstanceState)

        // metric is lateinit and has to be set before the dialog is built, by a factory method or,
        // when the system recreates the dialog, by onCreate.
        return when (metric) {
            HeightType.Cm ->    buildCmDialog()
            HeightType.In ->    buildInDialog()
            HeightType.FtIn ->  buildFtInDialog()
        }
    }

    interface PickerListener {
        /**
         * height1 carries inches, feet or centimetres, and height2 carries thousandths of an inch,
         * inches or 0, depending on metric.
         */
        fun onHeightPickerResult(result: String, height1: Float, height2: Float = 0f)
    }

    companion object {
        fun newInstanceIn(index: Int, indexTwo: Int, listener: PickerListener):
                HeightNumberPicker {
            val nPickerIn = HeightNumberPicker()
            nPickerIn.setTitle2("Enter Height")
            nPickerIn.min = 1
            nPickerIn.max = 121
            // An index of 0 is replaced by 1, so the first column does not open on 0.
            nPickerIn.index = if (index == 0) 1 else index
            nPickerIn.minTwo = 0
            nPickerIn.maxTwo = 8 // array of 8 values [0-7]
            nPickerIn.indexTwo = indexTwo
            nPickerIn.listener = listener
            nPickerIn.metric = HeightType.In
            return nPickerIn
        }

        fun newInstanceFtIn(index: Int, indexTwo: Int, listener: PickerListener):
                HeightNumberPicker {
            val nPickerFtIn = HeightNumberPicker()
            nPickerFtIn.setTitle2("Enter Height")
            nPickerFtIn.min = 0
            // Feet column covers 0 to 9 and inch column 0 to 11.
            nPickerFtIn.max = 10 // array of 0-9 ft
            nPickerFtIn.index = if (index == 0) 1 else index
            nPickerFtIn.minTwo = 0
            nPickerFtIn.maxTwo = 12 // array of 0-11 in
            nPickerFtIn.indexTwo = indexTwo
            nPickerFtIn.metric = HeightType.FtIn
            nPickerFtIn.listener = listener
            return nPickerFtIn
        }

        fun newInstanceCm(index: Int, indexTwo: Int, listener: PickerListener):
                HeightNumberPicker {
            val nPickerCm = HeightNumberPicker()
            nPickerCm.setTitle2("Enter Height")
            nPickerCm.min = 1
            // Only the first column is built for centimetres, covering 1 to 99.
            nPickerCm.max = 100 // array of 100 values starting at 1
            nPickerCm.index = if (index == 0) 1 else index
            nPickerCm.minTwo = 0
            nPickerCm.maxTwo = 8 // array of 8 values [0-7]
            nPickerCm.indexTwo = indexTwo
            nPickerCm.listener = listener
            nPickerCm.metric = HeightType.Cm
            return nPickerCm
        }
    }
}

/*
 * Shows a head-size dialog in one of two modes chosen by metric. In inches it has a whole-inch
 * wheel and an eighths wheel; in centimeters it has a single wheel. The factories set the range,
 * starting index, listener and metric, and onCreateDialog branches on metric to build the matching
 * wheels. Done reports a label string plus two numbers. When the system recreates the dialog, the
 * metric is carried through the saved state and the listener is taken from the host activity.
 */
package com.galbetra.babynursing.pickers

import android.app.Dialog
import android.os.Bundle
import com.galbetra.babynursing.types.HeadSizeType

/**
 * Enter head size. Inherits from [NumberPickerDialogFragment]. Has
 * two data lists; one in inches and one in centimeters.
 */
class HeadSizeNumberPicker: NumberPickerDialogFragment() {

    /**
     * headSize1 is the whole count of inches or centimeters. headSize2 is the number of eighths
     * times 125, so 3/8 gives 375, and it is 0 for centimeters. As a fun interface, it can be
     * passed as a lambda.
     */
    fun interface PickerListener {
        fun onHeadSizePickerResult(result: String, headSize1: Float, headSize2: Float)
    }

    lateinit var listener: PickerListener
    lateinit var metric: HeadSizeType

    /**
     * Builds max labels counting up from min and adds es above 1. For example, min 1 and max 121
     * give "1 inch" through "121 inches", one more label than the wheel's 1..120 range uses.
     */
    private fun buildArrayWithPluralUnits(stringSuffix: String, min: Int, max: Int): Array<String> {
        val newArray = Array(max) {""}
        val myFunction = { i: Int ->
            val n = min + i
            buildString {
                append("$n $stringSuffix")
                if (n > 1) {
                    append("es")
                }
            }
        }
        for (i in 0..<max) {
            newArray[i] = myFunction(i)
        }
        return newArray
    }

    /**
     * Same counting without plurals: min 0 and max 100 give "0 cm" through "99 cm".
     */
    private fun buildArrayWithSingularUnits(stringSuffix: String, min: Int, max: Int): Array<String> {
        val newArray = Array(max) {""}
        val myFunction = { i: Int ->
            val n = min + i
            buildString {
                append("$n $stringSuffix")
            }
        }
        for (i in 0..<max) {
            newArray[i] = myFunction(i)
        }
        return newArray
    }

    /**
     * Index i stands for i eighths, and the Done handler multiplies that index by 125.
     */
    private fun buildArrayWithFractions(): Array<String> {
        return arrayOf(
            "0",
            "1/8",
            "1/4",
            "3/8",
            "1/2",
            "5/8",
            "3/4",
            "7/8"
        )
    }

    private fun buildInDialog(): Dialog {
        // Inches
        val leftPicker = EasyNumberPicker(activity, min, max - 1, index, buildArrayWithPluralUnits("inch", min, max))
        // Its fixed 0..7 range matches the eight fraction labels, and it opens at 0.
        val rightPicker = EasyNumberPicker(activity, 0, 7, 0, buildArrayWithFractions())
        numberPickerLayout.addView(leftPicker, layoutParamsLeft)
        numberPickerLayout.addView(rightPicker, layoutParamsRight)
        with (builder) {
            setView(numberPickerLayout)
            setPositiveButton("Done") { _, _ ->
                if (leftPicker.value == 0 && rightPicker.value == 0) {
                    leftPicker.value = 0
                    rightPicker.value = 1
                }
                // The "0" label is dropped, so 12 and 0 give "12 inches", while 12 and 3 give "12
                // 3/8 inches".
                val fractionAsStr = rightPicker.displayedValues[rightPicker.value].let { if (it == "0") "" else " $it" }
                listener.onHeadSizePickerResult(
                    "${leftPicker.value}${fractionAsStr} inches",
                    leftPicker.value.toFloat(),
                    rightPicker.value * 125f
                )
            }
            setNegativeButton("Cancel") { _, _ -> dismiss() }
        }
        return builder.create()
    }

    private fun buildCmDialog(): Dialog {
        // Centimeters
        val leftPicker = EasyNumberPicker(activity, min, max - 1, index, buildArrayWithSingularUnits("cm", min, max))
        numberPickerLayout.addView(leftPicker, layoutParamsLeft)
        with (builder) {
            setView(numberPickerLayout)
            // Centimeters have no fraction wheel, so headSize2 is always 0 here.
            setPositiveButton("Done") { _, _ -> listener.onHeadSizePickerResult("${leftPicker.value} cm", leftPicker.value.toFloat(), 0f) }
            setNegativeButton("Cancel") { _, _ -> dismiss() }
        }
        return builder.create()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Recreated by the system: the metric comes from the saved state, and the listener is the
        // host activity, which every caller passes.
        if (savedInstanceState != null) {
            metric = HeadSizeType.valueOf(savedInstanceState.getString("metric")!!)
            listener = activity as PickerListener
        }
    }

    /**
     * Stores the enum name, which onCreate reads back with valueOf after recreation.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("metric", metric.name)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        super.onCreateDialog(savedInstanceState)
        // metric must be set before this point; both factories set it, and onCreate restores it
        // when the system recreates the dialog.
        return when (metric) {
            HeadSizeType.In -> buildInDialog()
            HeadSizeType.Cm -> buildCmDialog()
        }
    }

    companion object {

        /**
         * Range 0..99 cm; an index of 0 is raised to 1, so the wheel opens at 1 cm.
         */
        fun newInstanceCm(
            index: Int,
            indexTwo: Int,
            listener: PickerListener
        ): HeadSizeNumberPicker {
            return HeadSizeNumberPicker()
                .apply {
                    title = "Enter Head Size"
                    min = 0
                    max = 100
                    this.index = if (index == 0) 1 else index
                    minTwo = 0
                    maxTwo = 10
                    this.indexTwo = indexTwo
                    this.listener = listener
                    metric = HeadSizeType.Cm
                }
        }

        /**
         * Range 1..120 inches; an index of 0 is raised to 1, the first inch.
         */
        fun newInstanceIn(
            index: Int,
            indexTwo: Int,
            listener: PickerListener
        ): HeadSizeNumberPicker {
            val frag = HeadSizeNumberPicker()
            with(frag) {
                title = "Enter Head Size"
                min = 1
                max = 121
                this.index = if (index == 0) 1 else index
                minTwo = 0
                maxTwo = 8
                this.indexTwo = indexTwo
                this.listener = listener
                metric = HeadSizeType.In
            }
            return frag
        }
    }
}

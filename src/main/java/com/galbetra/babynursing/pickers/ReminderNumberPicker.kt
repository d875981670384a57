/*
 * Shows a two-column dialog for choosing a count and a time unit, then reports the text and both
 * values to PickerListener.onPickerResult. newInstance sets the ranges, start indexes, title and
 * listener. onCreateDialog builds the columns on the layout and builder that
 * NumberPickerDialogFragment.onCreate prepares. The count column shows plain numbers, and the unit
 * column shows minutes through months.
 */
package com.galbetra.babynursing.pickers

import android.app.Dialog
import android.os.Bundle
import com.galbetra.babynursing.types.HeightType

/**
 * Number picker for choosing various time frames with implied plurality. (I.e. minute, day, month).
 */
class ReminderNumberPicker : NumberPickerDialogFragment() {
    lateinit var listener: PickerListener
    lateinit var metric: HeightType

    interface PickerListener {
        fun onPickerResult(result: String, amount: Int, timeUnit: Int)
    }

    /**
     * Plain number labels with end entries starting at start, so (1, 99) gives "1" to "99".
     */
    private fun buildNumberArray(start: Int, end: Int): Array<String> =
        Array(end) { "${start + it}" }

    /**
     * The unit column's value is an index into this array: 0 is minutes and 4 is months.
     */
    private fun buildArrayWithTimeUnits() = arrayOf("minutes", "hours", "days", "weeks",
        "months")

    private fun buildDialog(): Dialog {
        val wholeNumberPicker = EasyNumberPicker(activity, min, max - 1, index,
            buildNumberArray(min, max))
        val timeUnitNumberPicker = EasyNumberPicker(activity, 0, 4, indexTwo,
            buildArrayWithTimeUnits())

        mNumberPickerLayout.addView(wholeNumberPicker, mLayoutParamsLeft)
        mNumberPickerLayout.addView(timeUnitNumberPicker, mLayoutParamsRight)

        builder.setView(mNumberPickerLayout)

        builder.setPositiveButton("Done") { _, _ ->
            if (wholeNumberPicker.value == 0 && timeUnitNumberPicker.value == 0) {
                // An amount of zero is not allowed
                wholeNumberPicker.value = 0
                timeUnitNumberPicker.value = 1
            }
            val timeUnitName = timeUnitNumberPicker.displayedValues[timeUnitNumberPicker.value]
            // Count 5 with unit 2 reports "5 days", 5, 2; timeUnit is the index, not a label.
            listener.onPickerResult("${wholeNumberPicker.value} $timeUnitName",
                wholeNumberPicker.value, timeUnitNumberPicker.value)
        }

        builder.setNegativeButton("Cancel") { _, _ -> dismiss() }

        return builder.create()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        super.onCreateDialog(savedInstanceState)
        return buildDialog()
    }

    companion object {
        fun newInstance(index: Int, indexTwo: Int, listener: PickerListener): ReminderNumberPicker {
            val nPicker = ReminderNumberPicker()
            nPicker.setTitle2("Enter Frequency")
            nPicker.min = 1
            nPicker.max = 99
            // An index of 0 is replaced by 1, so the count column opens at 1.
            nPicker.index = if (index == 0) 1 else index
            nPicker.minTwo = 0
            nPicker.maxTwo = 4
            nPicker.indexTwo = indexTwo
            nPicker.listener = listener
            return nPicker
        }
    }
}

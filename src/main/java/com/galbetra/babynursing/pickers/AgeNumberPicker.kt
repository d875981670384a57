/*
 * Builds a two-column age dialog, with a count beside a time unit, and passes the pick to
 * PickerListener when Done is pressed. newInstance sets the range, start index, title and listener
 * that buildDialog reads when onCreateDialog runs, so the listener must be set before the dialog
 * is shown.
 */
package com.galbetra.babynursing.pickers

import android.app.Dialog
import android.os.Bundle
import com.galbetra.babynursing.types.DateIntervalType
import com.galbetra.babynursing.types.HeightType

class AgeNumberPicker : NumberPickerDialogFragment() {

    lateinit var listener: PickerListener
    lateinit var metric: HeightType

    interface PickerListener {
        fun onPickerResult(result: String, amount: Int, timeUnit: Int)
    }

    private fun buildArrayWithTimeUnits(): Array<String?> {
        return arrayOf(
            DateIntervalType.Days.name,
            DateIntervalType.Weeks.name,
            DateIntervalType.Months.name
        )
    }

    private fun buildDialog(): Dialog {
        // The range stops at max - 1 so that every value has a label from buildNumberArray; with
        // min 0 and max 99 the count runs from 0 to 98.
        val wholePicker = EasyNumberPicker(
            activity,
            min,
            max - 1,
            index,
            buildNumberArray(min, max)
        )

        // Three fixed positions, one for each unit label, and it always opens on Days.
        val timeUnitPicker = EasyNumberPicker(
            activity,
            0,
            2,
            0,
            buildArrayWithTimeUnits()
        )


        numberPickerLayout.addView(wholePicker, layoutParamsLeft)
        numberPickerLayout.addView(timeUnitPicker, layoutParamsRight)

        builder.setView(numberPickerLayout)
        builder.setPositiveButton("Done") { dialogInterface, which ->
            if (wholePicker.value == 0 && timeUnitPicker.value == 0) {
                // A pick of 0 Days is reported as 0 Weeks.
                wholePicker.value = 0
                timeUnitPicker.value = 1
            }

            // The unit code is the picker position plus 2, so Days gives 2, Weeks 3 and Months 4.
            // The label is looked up by position, which works because this picker starts at 0.
            listener.onPickerResult(
                wholePicker.value.toString() + " " + timeUnitPicker.displayedValues
                    .get(timeUnitPicker.value),
                wholePicker.value,
                timeUnitPicker.value + 2
            )
        }
            .setNegativeButton("Cancel") { dialogInterface, i -> dismiss() }


        val dialog = builder.create()
        return dialog
    }


    private fun buildNumberArray(min: Int, max: Int): Array<String?> {
        return Array(max) { (it + min).toString() }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        super.onCreateDialog(savedInstanceState)
        return buildDialog()
    }


    companion object {
        fun newInstance(
            index: Int,
            indexTwo: Int,
            listener: PickerListener
        ): AgeNumberPicker {
            val f = AgeNumberPicker()
            f.title2 = "Enter Child's Age"

            f.min = 0
            f.max = 99
            // A start index of 0 is raised to 1, so the count column opens on 1.
            f.index = if (index == 0) 1 else index
            f.minTwo = 0
            f.maxTwo = 2
            f.indexTwo = indexTwo

            f.listener = listener

            return f
        }
    }


}

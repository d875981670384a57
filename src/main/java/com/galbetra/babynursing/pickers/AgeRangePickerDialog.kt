/*
 * Shows one column of four fixed age-range labels and passes the text of the chosen label to
 * AgeListener when Done is pressed. newInstance supplies the range, title and listener.
 */
package com.galbetra.babynursing.pickers

import android.app.Dialog
import android.os.Bundle
import android.view.ViewGroup
import android.widget.LinearLayout

class AgeRangePickerDialog : NumberPickerDialogFragment() {
    lateinit var mListener: AgeListener

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val displayedValues: Array<String?> = arrayOf(
            "18 and under",
            "19 - 24",
            "24 - 35",
            "36+"
        )

        // Here max is the inclusive top, so positions 0 to 3 cover all four labels.
        val picker = EasyNumberPicker(
            activity,
            min,
            max,
            index,
            displayedValues
        )

        numberPickerLayout.addView(
            picker,
            LinearLayout
                .LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 17F)
        )
        builder.setView(numberPickerLayout)

        builder.setPositiveButton("Done") { dialogInterface, i ->
            val ageString = picker.displayedValues[picker.value]
            mListener.onFinishedPickingAge(ageString)
            dismiss()
        }
            .setNegativeButton("Cancel") { dialogInterface, i -> dialogInterface.dismiss() }


        val dialog = builder.create()
        return dialog
    }

    interface AgeListener {
        fun onFinishedPickingAge(ageString: String)
    }

    companion object {
        /**
         * mListener is lateinit and is set only here, so a dialog created without this factory
         * fails when Done is pressed.
         */
        fun newInstance(listener: AgeListener): AgeRangePickerDialog {
            val f = AgeRangePickerDialog()
            f.min = 0
            f.max = 3
            f.index = 0
            f.minTwo = 0
            f.maxTwo = 3
            f.indexTwo = 0
            f.mListener = listener
            f.title2 = "Pick an Age Range"

            return f
        }
    }

}

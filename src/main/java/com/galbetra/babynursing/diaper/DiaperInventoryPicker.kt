/*
 * Shows a number-picker dialog whose rows are labels of the given diaper inventories plus a
 * trailing "Other" row, then reports the choice to a listener. newInstance sets the list, range
 * and listener before the dialog is built. onCreateDialog builds one label per row and maps the
 * chosen row back to a list element, or to null for the last row. For example, with 3 inventories
 * max is 4: rows 0 to 2 are inventories and row 3 is "Other".
 */
package com.galbetra.babynursing.diaper

import android.app.Dialog
import android.os.Bundle
import android.view.Gravity
import android.widget.LinearLayout

import com.galbetra.babynursing.model.DiaperInventory
import com.galbetra.babynursing.pickers.EasyNumberPicker
import com.galbetra.babynursing.pickers.NumberPickerDialogFragment

import java.util.ArrayList

class DiaperInventoryPicker : NumberPickerDialogFragment() {

    /**
     * Set by newInstance. Reading it before then throws, because it is lateinit.
     */
    lateinit var diaperList : ArrayList<DiaperInventory>

    lateinit var listener : DiaperPickerListener

    companion object {
        fun newInstance(inventoryList : ArrayList<DiaperInventory>,
                        listener : DiaperPickerListener) : DiaperInventoryPicker {
            val picker = DiaperInventoryPicker()
            picker.diaperList = inventoryList
            picker.min = 0
            // One extra row at the end for "Other"
            picker.max = inventoryList.size + 1
            picker.index = 0
            picker.listener = listener
            picker.title2 = ""
            return picker
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Any position past the last list element is labelled "Other". With max equal to size + 1,
        // that is exactly the final row.
        val labeler = { pos: Int ->
            if (pos > diaperList.size - 1) {
                "Other"
            } else {
                diaperList[pos].getDiaperInventoryString()
            }
        }

        displayedValues = Array(max, labeler)

        // The upper bound is max - 1 because max counts rows, so picker values run from 0 to the
        // list size.
        val picker = EasyNumberPicker(activity, min, max - 1, index, displayedValues)

        val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        numberPickerLayout.addView(picker, params)
        numberPickerLayout.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL

        builder.setView(numberPickerLayout)
        builder.setPositiveButton("Done") { dialogInterface, i ->
            if (picker.value == displayedValues.size - 1)
                listener.onFinishedPickingDiaperInventory(null)
            else
                listener.onFinishedPickingDiaperInventory(diaperList[picker.value])
            dialogInterface.dismiss()
        }
        builder.setNegativeButton("Cancel") { dialogInterface,
                                              i -> dialogInterface.dismiss()
        }

        return builder.create()
    }

    interface DiaperPickerListener  {
        fun onFinishedPickingDiaperInventory(diaperInventory: DiaperInventory?)
    }

}

/*
 * Wraps NumberPicker with constructors that set the range, start value and optional labels in one
 * call. They turn off overscroll and wrapping, and they print rather than rethrow exceptions from
 * label assignment and layout.
 */
package com.galbetra.babynursing.pickers

import android.content.Context
import android.widget.NumberPicker

class EasyNumberPicker: NumberPicker {

    constructor(context: Context, minVal: Int, maxVal: Int, currVal: Int): super(context) {
        this.minValue = minVal
        this.maxValue = maxVal
        this.value = currVal
        overScrollMode = OVER_SCROLL_NEVER
        wrapSelectorWheel = false
    }

    constructor(context: Context, minVal: Int, maxVal: Int, currVal: Int, displayedValues: Array<out String?>): super(context) {
        this.minValue = minVal
        // An out-of-range end falls back to the last label index, so maxVal 200 with 100 labels
        // gives 99.
        this.maxValue = if (maxVal < displayedValues.size && maxVal >= 0) maxVal else displayedValues.size - 1
        this.value = if (currVal < displayedValues.size && currVal >= 0) currVal else 0
        try {
            // The range is set first because NumberPicker rejects a label array shorter than its
            // range.
            this.displayedValues = displayedValues
        } catch (e: Exception) {
            e.printStackTrace()
        }
        overScrollMode = OVER_SCROLL_NEVER
        wrapSelectorWheel = false
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        try {
            super.onLayout(changed, left, top, right, bottom)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}

/*
 * Declares what the host of a weight picker must provide: handlers for taps on its weight views
 * and setters that refresh their displayed text.
 */
package com.galbetra.babynursing.shared

import android.view.View

interface WeightPickerInterface {
    fun beforeWeightTapped(v: View)
    fun totalWeightTapped(v: View)
    fun afterWeightTapped(v: View)
    fun updateBeforeWeightTextView(text: String)
    fun updateAfterWeightTextView(text: String)
    fun updateAmountFedTextView(text: String)
}

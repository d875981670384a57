/*
 * Click callbacks a settings screen receives from its date and summary buttons.
 */
package com.galbetra.babynursing.shared

import android.view.View

interface TrackingSettingInterface {
    fun onDateSelectionTapped(v: View)

    fun onSummaryTapped(v: View)
}

/*
 * Bath-specific graph screen: it supplies TrackingGraphActivity with the bath color, theme,
 * summary labels, settings and tracking type. The base class drives the graph itself.
 */
package com.galbetra.babynursing.bath

import com.galbetra.babynursing.R
import com.galbetra.babynursing.model.TrackingSetting
import com.galbetra.babynursing.settings.TrackingSettingsMgr
import com.galbetra.babynursing.shared.TrackingGraphActivity
import com.galbetra.babynursing.types.TrackingType

class BathGraphActivity : TrackingGraphActivity() {
    // ----------------------------------------------------------------------------
    // Properties
    // ----------------------------------------------------------------------------
    private val mSettings = TrackingSettingsMgr.bathTrackingSettings()


    // ----------------------------------------------------------------------------
    // TrackingGraphActivity Methods
    // ----------------------------------------------------------------------------
    override val colorId: Int
        get() =  R.color.colorPrimaryBathTime


    override val currentTheme: Int
        get() =  R.style.BathTimeTheme_NoActionBar

    /**
     * Total and Avg each get their own minutes label; every other selection falls back to the
     * count-of-baths label.
     */
    override fun getSummaryTypeStringFor(buttonSelectedType: ButtonSelectedType): String {
        return when (buttonSelectedType) {
            ButtonSelectedType.Total -> getString(R.string.bath_time_total_min)
            ButtonSelectedType.Avg -> getString(R.string.bath_time_avg_min)
            else -> getString(R.string.bath_time_graph_baths)
        }
    }


    /**
     * Recomputed on each read, so the title follows whatever summary button is currently selected.
     */
    override val toolbarTitle: String get() {
        return getSummaryTypeStringFor(summaryButtonsSelection)
    }


    override val trackingSetting: TrackingSetting
        get() = mSettings


    override val trackingType: TrackingType
        get() =  TrackingType.TrackingTypeBath
}

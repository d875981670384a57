/*
 * Graph screen for pumping entries. It supplies TrackingGraphActivity with the pumping settings,
 * tracking type, color and theme, and maps the selected summary button to a label that also serves
 * as the toolbar title.
 */
package com.galbetra.babynursing.pumping

import com.galbetra.babynursing.R
import com.galbetra.babynursing.model.PumpingSetting
import com.galbetra.babynursing.model.TrackingSetting
import com.galbetra.babynursing.settings.TrackingSettingsMgr
import com.galbetra.babynursing.shared.TrackingGraphActivity
import com.galbetra.babynursing.types.TrackingType

class PumpingGraphActivity : TrackingGraphActivity() {

    /**
     * Fetched when the activity is constructed; the !! throws if no pumping settings are returned.
     */
    var mSettings: PumpingSetting = TrackingSettingsMgr.pumpingTrackingSettings()!!

    override val trackingSetting: TrackingSetting
        get() = mSettings

    override val trackingType: TrackingType
        get() = TrackingType.TrackingTypePumping

    override val colorId: Int
        get() = R.color.colorPrimaryPumping

    override val currentTheme: Int
        get() = R.style.PumpingTheme_NoActionBar

    /**
     * Avg and Total get their own labels, and any other selection falls back to the pumps label.
     */
    override fun getSummaryTypeStringFor(buttonSelectedType: ButtonSelectedType): String {
        when (buttonSelectedType) {
            TrackingGraphActivity.ButtonSelectedType.Avg -> return getString(R.string.tracking_pumping_avg)
            TrackingGraphActivity.ButtonSelectedType.Total -> return getString(R.string.tracking_pumping_total)
            else -> return getString(R.string.tracking_pumping_pumps)
        }
    }

    override val toolbarTitle: String get() {
        // The title follows whichever summary button is currently selected.
        return getSummaryTypeStringFor(summaryButtonsSelection)
    }

}

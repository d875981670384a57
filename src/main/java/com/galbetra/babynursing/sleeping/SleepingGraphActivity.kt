/*
 * A graph screen for sleepings: it fills in the sleeping-specific hooks of TrackingGraphActivity,
 * namely its settings, colour, tracking type, theme and toolbar title.
 */
package com.galbetra.babynursing.sleeping

import com.galbetra.babynursing.R
import com.galbetra.babynursing.model.TrackingSetting
import com.galbetra.babynursing.settings.TrackingSettingsMgr
import com.galbetra.babynursing.shared.TrackingGraphActivity
import com.galbetra.babynursing.types.TrackingType

class SleepingGraphActivity : TrackingGraphActivity() {

    /**
     * These settings are loaded once, when the activity is created, and the same object is
     * returned from trackingSetting.
     */
    var mSettings = TrackingSettingsMgr.sleepingTrackingSettings()
    override fun getSummaryTypeStringFor(buttonSelectedType: ButtonSelectedType): String {
        // Any selection other than Avg or Total gets the label for the number of sleeps.
        return when(buttonSelectedType) {
                ButtonSelectedType.Avg -> getString(R.string.sleeping_graph_avg_hr)
                ButtonSelectedType.Total -> getString(R.string.sleeping_graph_total_hr)
                else -> getString(R.string.sleeping_graph_sleeps)
        }
    }

    override val trackingSetting: TrackingSetting get() {
        return mSettings
    }

    override val colorId: Int get() {
        return R.color.colorPrimarySleeping
    }
    override val trackingType: TrackingType get() {
        return TrackingType.TrackingTypeSleeping
    }
    override val currentTheme: Int get() {
        return R.style.SleepingTheme_NoActionBar
    }

    /**
     * This is computed on each read, so the title follows whatever summaryButtonsSelection holds
     * at that moment.
     */
    override val toolbarTitle: String get() {
        return getSummaryTypeStringFor(summaryButtonsSelection)
    }
}

/*
 * Configures the shared tracking graph screen for nursing. It supplies a fixed theme and primary
 * color, the nursing tracking type, nursing settings fetched once at construction, and a toolbar
 * title chosen from the current summary button selection.
 */
package com.galbetra.babynursing.nursing

import com.galbetra.babynursing.R
import com.galbetra.babynursing.model.TrackingSetting
import com.galbetra.babynursing.settings.TrackingSettingsMgr
import com.galbetra.babynursing.shared.TrackingGraphActivity
import com.galbetra.babynursing.types.TrackingType

class NursingGraphActivity : TrackingGraphActivity() {
    var mSettings: TrackingSetting

    override val currentTheme: Int
        get() = R.style.AppTheme_NoActionBar

    override val trackingType: TrackingType
        get() = TrackingType.TrackingTypeNursing

    override val trackingSetting: TrackingSetting
        get() = mSettings

    override val toolbarTitle: String
        get() = getSummaryTypeStringFor(summaryButtonsSelection)

    override val colorId: Int
        get() = R.color.colorPrimary

    init {
        mSettings = TrackingSettingsMgr.nursingTrackingSettings()
    }

    override fun getSummaryTypeStringFor(buttonSelectedType: ButtonSelectedType): String {
        return when (buttonSelectedType) {
            ButtonSelectedType.Avg -> return getString(R.string.tracking_nursing_avg)
            ButtonSelectedType.Total -> return getString(R.string.tracking_nursing_total)
            else -> return getString(R.string.tracking_nursing_feeding)
        }
    }
}

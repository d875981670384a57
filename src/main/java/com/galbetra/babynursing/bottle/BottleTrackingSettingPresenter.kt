/*
 * Stores the bottle filter in the bottle TrackingSetting's stringData1 list: a null or empty list
 * means "All", and otherwise the first entry is the filter. saveAll flags the bottle settings as
 * changed in UserSettings and persists the setting.
 */
package com.galbetra.babynursing.bottle

import com.galbetra.babynursing.managers.ModelMgr
import com.galbetra.babynursing.model.TrackingSetting
import com.galbetra.babynursing.model.UserSettings
import com.galbetra.babynursing.settings.TrackingSettingsMgr
import com.galbetra.babynursing.shared.TrackingSettingsPresenter

class BottleTrackingSettingPresenter: TrackingSettingsPresenter() {

    val BOTTLE_FILTER_REQ_CODE = 123
    val mTrackingSetting = TrackingSettingsMgr.bottleTrackingSettings()

    fun getBottleFilter(): String {
        var filter = "All"
        if (mTrackingSetting.stringData1?.isNotEmpty() == true) {
            filter = mTrackingSetting.stringData1[0]
        }
        return filter
    }

    fun setBottleFilter(bottleFilter: String) {
        if (null == mTrackingSetting.stringData1) {
            mTrackingSetting.stringData1 = java.util.ArrayList()
        }
        val stringData = mTrackingSetting.stringData1
        stringData.clear()
        // Any value whose lowercase form contains "all" leaves the list empty, so getBottleFilter
        // then returns "All"; any other value becomes the only entry.
        if (!bottleFilter.lowercase().contains("all")) {
            mTrackingSetting.stringData1.add(0, bottleFilter)
        }
    }
    override fun saveAll() {
        UserSettings.getInstance().hasBottleSettingsChanged = true
        ModelMgr.save(mTrackingSetting)
    }

    override val trackingSetting: TrackingSetting get() {
        return mTrackingSetting
    }

}

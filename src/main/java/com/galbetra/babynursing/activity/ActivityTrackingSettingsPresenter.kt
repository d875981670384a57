/*
 * Presents the activity tracking settings loaded once at construction; saveAll marks the activity
 * settings as changed in UserSettings, then saves that same settings object through ModelMgr.
 */
package com.galbetra.babynursing.activity

import com.galbetra.babynursing.managers.ModelMgr
import com.galbetra.babynursing.model.UserSettings
import com.galbetra.babynursing.settings.TrackingSettingsMgr
import com.galbetra.babynursing.shared.TrackingSettingsPresenter

class ActivityTrackingSettingsPresenter : TrackingSettingsPresenter() {
    override val trackingSetting = TrackingSettingsMgr.activityTrackingSettings()

    override fun saveAll() {
        UserSettings.getInstance().hasActivitySettingsChanged = true
        ModelMgr.save(trackingSetting)
    }
}

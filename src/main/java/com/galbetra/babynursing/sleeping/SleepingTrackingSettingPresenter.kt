/*
 * Edits and stores the sleeping tracking settings, and marks them as changed in the user settings.
 */
package com.galbetra.babynursing.sleeping

import com.galbetra.babynursing.managers.ModelMgr
import com.galbetra.babynursing.model.TrackingSetting
import com.galbetra.babynursing.model.UserSettings
import com.galbetra.babynursing.settings.TrackingSettingsMgr
import com.galbetra.babynursing.shared.TrackingSettingsPresenter

class SleepingTrackingSettingPresenter : TrackingSettingsPresenter() {

    /**
     * trackingSetting hands out this same instance, so the edits made through it are what saveAll
     * stores.
     */
    val mSettings: TrackingSetting = TrackingSettingsMgr.sleepingTrackingSettings()
    override val trackingSetting: TrackingSetting get() {
        return mSettings;
    }
    override fun saveAll() {
        // The change flag on the shared UserSettings instance is set before the settings are
        // saved.
        UserSettings.getInstance().hasSleepingSettingsChanged = true;
        ModelMgr.save(mSettings);
    }
}

/*
 * Bath version of TrackingSettingsPresenter. It exposes the bath tracking settings for editing
 * and, on save, persists them and flags that they changed.
 */
package com.galbetra.babynursing.bath

import com.galbetra.babynursing.managers.ModelMgr
import com.galbetra.babynursing.model.TrackingSetting
import com.galbetra.babynursing.model.UserSettings
import com.galbetra.babynursing.settings.TrackingSettingsMgr
import com.galbetra.babynursing.shared.TrackingSettingsPresenter

class BathTrackingSettingsPresenter : TrackingSettingsPresenter() {
    // ----------------------------------------------------------------------------
    // Properties
    // ----------------------------------------------------------------------------
    val mSettings = TrackingSettingsMgr.bathTrackingSettings()


    // ----------------------------------------------------------------------------
    // Methods
    // ----------------------------------------------------------------------------
    override val trackingSetting: TrackingSetting
        get() = mSettings

    /**
     * Flags the bath settings as changed and saves the bath tracking settings
     */
    override fun saveAll() {
        // The flag is set on UserSettings.instance before the settings model is saved.
        UserSettings.instance.hasBathSettingsChanged = true
        ModelMgr.save(mSettings)
    }
}

/*
 * Gives the shared settings presenter the solids tracking settings to edit, and on save marks
 * solids activity as changed in user settings before storing them.
 */
package com.galbetra.babynursing.solids

import com.galbetra.babynursing.managers.ModelMgr
import com.galbetra.babynursing.model.TrackingSetting
import com.galbetra.babynursing.model.UserSettings
import com.galbetra.babynursing.settings.TrackingSettingsMgr
import com.galbetra.babynursing.shared.TrackingSettingsPresenter

class SolidsTrackingSettingsPresenter: TrackingSettingsPresenter() {

    override val trackingSetting: TrackingSetting
    get() = mSettings

    /**
     * Loaded once when the presenter is built; trackingSetting returns this same object, so edits
     * made through it are what saveAll stores.
     */
    private val mSettings = TrackingSettingsMgr.solidsTrackingSettings()

    override fun saveAll() {
        UserSettings.instance.hasSolidsActivityChanged = true
        ModelMgr.save(mSettings)
    }

}

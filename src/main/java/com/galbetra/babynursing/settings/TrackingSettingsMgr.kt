/*
 * Serves each activity's tracking settings from a cache kept on the shared UserSettings instance,
 * reloading from the model store only when needed. Every accessor follows one path. If the cached
 * object passes isSettingsValid and its change flag is clear, it is returned as is. Otherwise the
 * flag is cleared, the model is loaded by its stored id through ModelMgr.modelForId, that id is
 * written onto it, and it is cached. If the load yields null, a fresh default for that type is
 * returned without being cached. The pumping accessor also copies an inventory flag from the raw
 * document.
 */
package com.galbetra.babynursing.settings

import com.galbetra.babynursing.StartApp
import com.galbetra.babynursing.managers.CouchLiteMgr
import com.galbetra.babynursing.managers.ModelMgr
import com.galbetra.babynursing.model.PumpingSetting
import com.galbetra.babynursing.model.TrackingSetting
import com.galbetra.babynursing.model.UserSettings
import com.galbetra.babynursing.types.TrackingType

class TrackingSettingsMgr {

    companion object {

        /**
         * This is a getter, so every use of us calls UserSettings.getInstance() again rather than
         * keeping one reference.
         */
        private val us: UserSettings
            get() = UserSettings.getInstance()

        /**
         * Returns false for null or an empty id, and true otherwise; a non-empty id is the only
         * check made.
         */
        private fun isSettingsValid(trackingSettings: TrackingSetting?): Boolean {

            // Early out if we certainly do not have a valid object
            if (trackingSettings == null || trackingSettings.id.isEmpty()) {
                return false
            }

            // TODO - We could do more to verify these settings.
            return true
        }

        fun activityTrackingSettings(): TrackingSetting {
            val settings: TrackingSetting

            // A cache hit needs both a valid cached object and a clear change flag. Setting
            // hasActivitySettingsChanged elsewhere forces the next call to reload even when the
            // cache looks valid.
            if (isSettingsValid(us.activityTrackingSetting) && !us.hasActivitySettingsChanged) {
                // The property is read again here rather than smart-cast, which is why a fallback
                // default is still supplied.
                settings = us.activityTrackingSetting ?: TrackingSetting(TrackingType.TrackingTypeActivity)
            } else {
                // Cache our settings.
                us.hasActivitySettingsChanged = false
                // The flag was cleared before this load, so a null result does not set it again.
                // The next call reloads anyway, because the cache is then null and fails
                // validation.
                us.activityTrackingSetting = ModelMgr.modelForId(us.activitySetting, TrackingSetting::class.java)
                // The cached object gets the stored id so that later calls pass isSettingsValid.
                // If activitySetting is empty, the id stays empty and every call reloads.
                us.activityTrackingSetting?.id = us.activitySetting
                // A default built here is returned but not stored, so a missing model is looked up
                // again on each call.
                settings = us.activityTrackingSetting ?: TrackingSetting(TrackingType.TrackingTypeActivity)
            }

            return settings
        }

        fun bathTrackingSettings(): TrackingSetting {
            val settings: TrackingSetting

            if (isSettingsValid(us.bathTimeTrackingSetting) && !us.hasBathSettingsChanged) {
                settings = us.bathTimeTrackingSetting ?: TrackingSetting(TrackingType.TrackingTypeBath)
            } else {
                // Cache our settings.
                us.hasBathSettingsChanged = false
                us.bathTimeTrackingSetting = ModelMgr.modelForId(us.bathTimeSetting, TrackingSetting::class.java)
                us.bathTimeTrackingSetting?.id = us.bathTimeSetting
                settings = us.bathTimeTrackingSetting ?: TrackingSetting(TrackingType.TrackingTypeBath)
            }

            return settings
        }

        fun bottleTrackingSettings(): TrackingSetting {
            val settings: TrackingSetting

            if (isSettingsValid(us.bottleTrackingSetting) && !us.hasBottleSettingsChanged) {
                settings = us.bottleTrackingSetting?:TrackingSetting(TrackingType.TrackingTypeBottle)
            } else {
                // Cache our settings.
                us.hasBottleSettingsChanged = false
                us.bottleTrackingSetting = ModelMgr.modelForId(us.bottleSetting, TrackingSetting::class.java)
                us.bottleTrackingSetting?.id = us.bottleSetting
                settings = us.bottleTrackingSetting?:TrackingSetting(TrackingType.TrackingTypeBottle)
            }


            return settings
        }

        fun diaperTrackingSettings(): TrackingSetting {
            val settings: TrackingSetting

            if (isSettingsValid(us.diaperTrackingSetting) && !us.hasDiaperSettingsChanged) {
                settings = us.diaperTrackingSetting?:TrackingSetting(TrackingType.TrackingTypeDiaper)
            } else {
                // Cache our settings.
                us.hasDiaperSettingsChanged = false
                us.diaperTrackingSetting = ModelMgr.modelForId(us.diaperSetting, TrackingSetting::class.java)
                us.diaperTrackingSetting?.id = us.diaperSetting
                settings = us.diaperTrackingSetting?:TrackingSetting(TrackingType.TrackingTypeDiaper)
            }

            return settings
        }

        fun nursingTrackingSettings(): TrackingSetting {
            val settings: TrackingSetting

            if (isSettingsValid(us.nursingTrackingSetting) && !us.hasNursingSettingsChanged) {
                settings = us.nursingTrackingSetting?:TrackingSetting(TrackingType.TrackingTypeNursing)
            } else {
                // Cache our settings.
                us.hasNursingSettingsChanged = false
                us.nursingTrackingSetting = ModelMgr.modelForId(us.nursingSetting, TrackingSetting::class.java)
                us.nursingTrackingSetting?.id = us.nursingSetting
                settings = us.nursingTrackingSetting?:TrackingSetting(TrackingType.TrackingTypeNursing)
            }

            return settings
        }

        /**
         * Follows the same cache-or-reload path, but works with PumpingSetting and falls back to
         * PumpingSetting() with no tracking-type argument.
         */
        fun pumpingTrackingSettings(): PumpingSetting {
            val settings: PumpingSetting

            if (isSettingsValid(us.pumpingTrackingSetting) && !us.hasPumpingSettingsChanged) {
                settings = us.pumpingTrackingSetting?:PumpingSetting()
            } else {
                // Cache our settings.
                us.hasPumpingSettingsChanged = false
                // Loads the model as a PumpingSetting. The inventory flag below is read from the
                // document separately.
                us.pumpingTrackingSetting = ModelMgr.modelForId(us.pumpingSetting, PumpingSetting::class.java)

                // We also need to store if we are doing inventory tracking
                val doc = CouchLiteMgr.getInstance(StartApp.context).getDocument(us.pumpingSetting)
                // Because as? binds tighter than ==, this reads as (value as? Boolean) == true. A
                // missing document, a missing key or a non-Boolean value all give false.
                us.pumpingTrackingSetting?.isTrackingInventory = doc?.properties?.get("isTrackingInventory") as? Boolean == true

                // The id is written after the inventory flag. Both are skipped if the load
                // returned null.
                us.pumpingTrackingSetting?.id = us.pumpingSetting
                settings = us.pumpingTrackingSetting?:PumpingSetting()
            }


            return settings
        }

        fun sleepingTrackingSettings(): TrackingSetting {
            val settings: TrackingSetting

            if (isSettingsValid(us.sleepingTrackingSetting) && !us.hasSleepingSettingsChanged) {
                settings = us.sleepingTrackingSetting?:TrackingSetting(TrackingType.TrackingTypeSleeping)
            } else {
                // Cache our settings.
                us.hasSleepingSettingsChanged = false
                us.sleepingTrackingSetting = ModelMgr.modelForId(us.sleepingSetting, TrackingSetting::class.java)
                us.sleepingTrackingSetting?.id = us.sleepingSetting
                settings = us.sleepingTrackingSetting?:TrackingSetting(TrackingType.TrackingTypeSleeping)
            }

            return settings
        }

        fun solidsTrackingSettings(): TrackingSetting {
            val settings: TrackingSetting

            // This accessor's change flag is hasSolidsActivityChanged, and it is cleared below as
            // well.
            if (isSettingsValid(us.solidsTrackingSetting) && !us.hasSolidsActivityChanged) {
                settings = us.solidsTrackingSetting?:TrackingSetting(TrackingType.TrackingTypeSolids)
            } else {
                // Cache our settings.
                us.hasSolidsActivityChanged = false
                us.solidsTrackingSetting = ModelMgr.modelForId(us.solidsSetting, TrackingSetting::class.java)
                // Writes the stored solids id onto the loaded object, so a non-empty id lets the
                // next call use the cache.
                us.solidsTrackingSetting?.id = us.solidsSetting
                settings = us.solidsTrackingSetting?:TrackingSetting(TrackingType.TrackingTypeSolids)
            }


            return settings
        }
    }
}

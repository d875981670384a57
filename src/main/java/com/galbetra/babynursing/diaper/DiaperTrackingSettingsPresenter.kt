/*
 * Holds the state behind the diaper tracking settings screen: the tracking setting from
 * TrackingSettingsMgr, the inventory-tracking flag kept directly on UserSettings, and a list of
 * DiaperInventory models loaded from the ids in UserSettings. The list overrides add, contains and
 * remove so that entries are matched with equals and an equal entry is replaced, not duplicated.
 * saveAll marks the settings as changed and saves both models.
 */
package com.galbetra.babynursing.diaper

import com.galbetra.babynursing.managers.ModelMgr
import com.galbetra.babynursing.model.DiaperInventory
import com.galbetra.babynursing.model.TrackingSetting
import com.galbetra.babynursing.model.UserSettings
import com.galbetra.babynursing.settings.TrackingSettingsMgr
import com.galbetra.babynursing.shared.TrackingSettingsPresenter

import timber.log.Timber

class DiaperTrackingSettingsPresenter : TrackingSettingsPresenter() {
    val mTrackingSetting: TrackingSetting = TrackingSettingsMgr.diaperTrackingSettings()
    /**
     * Matching uses ==, meaning DiaperInventory.equals, not identity.
     */
    val diaperInventoryList: ArrayList<DiaperInventory> = object : ArrayList<DiaperInventory>() {
        // An equal inventory already in the list is replaced rather than duplicated
        override fun add(myModel: DiaperInventory): Boolean {
            return if (!contains(myModel)) {
                super.add(myModel)
            } else {
                remove(myModel)
                super.add(myModel)
                Timber.d("replaced inventory")
                true
            }
        }

        override operator fun contains(myModel: DiaperInventory): Boolean {
            for (d in this) {
                if (d == myModel) {
                    return true
                }
            }
            return false
        }

        // Finds the last equal element and removes that instance. Precondition: an equal element
        // must exist, otherwise the !! throws NullPointerException.
        override fun remove(myModel: DiaperInventory): Boolean {
            var retVal: DiaperInventory? = null
            for (d in this) {
                if (d == myModel) {
                    retVal = d
                }
            }
            return super.remove(retVal!!)
        }
    }

    fun getDiaperBrandAndSize(diaperInventory: DiaperInventory): String {
        return String.format("%s - %s", diaperInventory.brand, diaperInventory.size)
    }

    fun getDiaperAmount(diaperInventory: DiaperInventory): String {
        val amount = diaperInventory.amount
        // Plural only above one, with null counted as 0: amount 1 gives "1 diaper", amount 3 gives
        // "3 diapers".
        return String.format("%d diaper%s", amount, if ((amount ?: 0) > 1) "s" else "")
    }

    override val trackingSetting: TrackingSetting get() {
        return mTrackingSetting
    }

    /**
     * Only changes the in-memory UserSettings. It is persisted when saveAll or clearAllInventories
     * saves them.
     */
    var isInventoryTracked: Boolean
        get() = UserSettings.instance.hasDiaperInventory
        set(value) {
            UserSettings.instance.hasDiaperInventory = value
        }

    override fun saveAll() {
        UserSettings.instance.hasDiaperSettingsChanged = true
        ModelMgr.save(UserSettings.instance)
        ModelMgr.save(mTrackingSetting)
    }

    /**
     * Runs after diaperInventoryList is initialized, because Kotlin runs initializers and init
     * blocks in source order.
     */
    init {
        var hasErrors = false
        // Iterates over a copy, so removing failed ids inside the loop doesn't disturb the
        // iteration. A missing model is only logged and its id kept. A thrown exception drops the
        // id and triggers a single save after the loop.
        for (id in UserSettings.instance.diaperInventory.toList()) {
            try {
                val obj = ModelMgr.modelForId(id, DiaperInventory::class.java)
                if (obj != null) {
                    diaperInventoryList.add(obj)
                } else {
                    Timber.e("diaper inventory not found for id $id")
                }
            } catch (e: Exception) {
                UserSettings.instance.diaperInventory.remove(id)
                hasErrors = true
            }
        }
        if (hasErrors) {
            ModelMgr.save(UserSettings.instance)
        }
    }
}

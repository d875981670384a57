/*
 * Holds the pumping settings object for the settings screen and exposes it through simple queries
 * and setters. The breast milk inventory is always stored in ounces. It is converted to ml for
 * display and for the picker only when the user's volume metric is ml. calculateInventory rebuilds
 * the inventory from recorded pumpings. saveAll marks the pumping settings as changed and persists
 * the object.
 */
package com.galbetra.babynursing.pumping

import com.galbetra.babynursing.managers.Conversion
import com.galbetra.babynursing.managers.ModelMgr
import com.galbetra.babynursing.model.PumpingSetting
import com.galbetra.babynursing.model.TrackingSetting
import com.galbetra.babynursing.model.UserSettings
import com.galbetra.babynursing.settings.TrackingSettingsMgr
import com.galbetra.babynursing.shared.TrackingSettingsPresenter
import com.galbetra.babynursing.types.DataType
import com.galbetra.babynursing.types.VolumeType
import java.util.Date
import timber.log.Timber

class PumpingTrackingSettingPresenter : TrackingSettingsPresenter() {
    /**
     * Loaded once per presenter. Every setter edits this instance in memory until saveAll persists
     * it.
     */
    val mTrackingSetting: PumpingSetting = TrackingSettingsMgr.pumpingTrackingSettings()
    override val trackingSetting: TrackingSetting get() {
        return mTrackingSetting
    }

    fun timeTapped() {
        // The ordinal is stored, so reordering the DataType enum would change what saved values
        // mean.
        mTrackingSetting.dataType = DataType.Time.ordinal
    }

    fun amountTapped() {
        mTrackingSetting.dataType = DataType.Amount.ordinal
    }

    val isTimeButtonSelected: Boolean
        get() = mTrackingSetting.dataType == DataType.Time.ordinal

    val isAmountButtonSelected: Boolean
        get() = mTrackingSetting.dataType == DataType.Amount.ordinal

    val isPumpingInventoryOn: Boolean
        get() = mTrackingSetting.isTrackingInventory

    fun setTrackingInventory(isTracking: Boolean) {
        mTrackingSetting.isTrackingInventory = isTracking
    }


    /**
     * The inventory is replaced, not added to. Pumpings from startDate to now are summed, and a
     * null amount counts as 0. For example, pumpings of 2.5 oz and 3 oz set the inventory to 5.5
     * oz and move lastTrackedDate to now.
     */
    fun calculateInventory(babyId: String, startDate: Date): Float {
        val trackings = PumpingCouchMgr.pumpings(babyId, startDate, Date())
        var totalOz = 0.0f
        for (tracking in trackings) {
            totalOz += tracking.amountFedInOz?.toFloat() ?: 0.0f
        }
        mTrackingSetting.breastMilkInventoryAmountInOzData = totalOz
        mTrackingSetting.lastTrackedDate = Date()
        Timber.d("total Oz is $totalOz")
        return totalOz
    }

    val pumpingInventory: Float
        get() {
            // The user's metric string is compared with the Ml type name. Any other value shows
            // the raw ounces.
            return if (userSettingsVolumeType == VolumeType.Ml.typeName) {
                Conversion.convertToMlFromOz(mTrackingSetting.breastMilkInventoryAmountInOzData)
            } else mTrackingSetting.breastMilkInventoryAmountInOzData
        }
    val userSettingsVolumeType: String
        get() = UserSettings.getInstance().volumeMetric

    /**
     * Takes ounces as given, which is why the activity passes 0.0f here when clearing the
     * inventory.
     */
    fun updatePumpingInventoryWithOz(oz: Float) {
        mTrackingSetting.breastMilkInventoryAmountInOzData = oz
        mTrackingSetting.breastMilkInventoryAmountInOzData = oz
    }

    /**
     * Converts ml to ounces before storing, so the stored unit stays ounces.
     */
    fun updatePumpingInventoryWithMl(ml: Float) {
        mTrackingSetting.breastMilkInventoryAmountInOzData = Conversion.convertToOzFromMl(ml)
        mTrackingSetting.breastMilkInventoryAmountInOzData = Conversion.convertToOzFromMl(ml)
    }

    // Picker View
    val ozIndexForPicker: Int
        get() = Math.round(mTrackingSetting.breastMilkInventoryAmountInOzData * 10) / 10

    /**
     * Tenths digit of the ounce amount, rounded: 3.47 oz gives 5.
     */
    val ozDecimalIndexForPicker: Int
        get() = Math.round(mTrackingSetting.breastMilkInventoryAmountInOzData * 10) % 10


    /**
     * The converted ml value is truncated toward zero, so a fraction of a ml is dropped for the
     * picker's start position.
     */
    val mlIndexForPicker: Int
        get() = Conversion.convertToMlFromOz(mTrackingSetting.breastMilkInventoryAmountInOzData).toInt()


    override fun saveAll() {
        // The change flag is set on the user settings before the pumping setting itself is saved.
        UserSettings.getInstance().hasPumpingSettingsChanged = true
        ModelMgr.save(mTrackingSetting)
    }
}

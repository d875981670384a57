/*
 * Holds the settings for pumping on top of TrackingSetting: a breast-milk inventory amount,
 * whether inventory is tracked, and the last tracked date. assignDefaults fills in the pumping
 * values and then calls the parent's version.
 */
package com.galbetra.babynursing.model

import com.galbetra.babynursing.types.BreastType
import com.galbetra.babynursing.types.DataType
import com.galbetra.babynursing.types.SummaryType
import com.galbetra.babynursing.types.TrackingType
import java.util.Date

class PumpingSetting : TrackingSetting {
    var breastMilkInventoryAmountInOzData: Float = 0f
    set(value) {
        // keep the previous value before storing the new one
        breastMilkInventoryAmountInOz = field
        field = value
    }
    /**
     * Reads always return breastMilkInventoryAmountInOzData, so this backing field only holds the
     * value from before the latest write. For example, writing 3 then 5 leaves this field at 3
     * while reads return 5.
     */
    var breastMilkInventoryAmountInOz: Float = 0f
    get() = breastMilkInventoryAmountInOzData
    set(value) {
        field = value
    }
    var isTrackingInventory: Boolean = false
    /**
     * This is read from the CurrentBaby singleton when the object is built, so that baby's
     * birthday must be available whenever a setting is created.
     */
    var lastTrackedDate: Date = CurrentBaby.instance.birthday

    constructor() {}

    constructor(trackingType : TrackingType) :super () {
        this.trackingType = trackingType
    }

    override fun assignDefaults() {
        dataType = DataType.Amount.ordinal
        summaryType = SummaryType.TodaysTotal.ordinal
        ozPerMinute = 0.5f
        breastSelected = BreastType.Both.value
        showEmptySlots = true
        groupingInterval = 30
        // The parent call runs last, so any field it also assigns overrides the pumping value set
        // above.
        super.assignDefaults()
    }

    fun getIsTrackingInventory(): Boolean {
        return isTrackingInventory
    }

    fun setIsTrackingInventory(trackingInventory: Boolean) {
        isTrackingInventory = trackingInventory
    }
}

/*
 * A diaper-change record linked to a baby by id. Each constructor that takes arguments sets
 * startTime to the current time and inventoryTracked to false or a given value, so a new or copied
 * record always describes a fresh change.
 */
package com.galbetra.babynursing.model

import com.galbetra.babynursing.types.DocType
import java.util.Date

class Diaper : GeneralTracking {
    var startTimeString: String? = null
    internal var TAG: String = "Diaper"
    var diaperDescription: String = ""
    var brand: String = ""
    var soiledType: String = ""
    var diaperSize: String = ""
    var diaperBaby: String = ""
    var inventoryTracked: Boolean? = null

    constructor() : super()

    /**
     * The copy keeps brand, soiled type, size and baby, but drops the description and resets
     * inventory tracking, so repeating a change does not reuse its tracking state.
     */
    constructor(diaper: Diaper) : super(diaper.diaperBaby) {
        this.brand = diaper.brand
        this.soiledType = diaper.soiledType
        this.diaperSize = diaper.diaperSize
        this.diaperBaby = diaper.diaperBaby
        this.inventoryTracked = false
        this.startTime = Date()

    }

    /**
     * The baby id is stored twice, in diaperBaby and in the inherited trackingBabyModel.
     */
    constructor(babyId: String) : super(babyId) {
        this.diaperBaby = babyId
        this.trackingBabyModel = babyId

        this.diaperDescription = ""
        this.brand = ""
        this.diaperSize = ""
        this.inventoryTracked = false
        this.startTime = Date()
    }

    /**
     * This constructor uses the parent's no-argument constructor and never sets trackingBabyModel,
     * unlike the baby-id constructor.
     */
    constructor(diaperDescription: String, brand: String, soiledType: String, diaperSize: String,
                diaperBaby: String, inventoryTracked: Boolean?) {
        this.diaperDescription = diaperDescription
        this.brand = brand
        this.soiledType = soiledType
        this.diaperSize = diaperSize
        this.diaperBaby = diaperBaby
        this.inventoryTracked = inventoryTracked
        this.startTime = Date()
    }

    override fun docType(): String {
        return DocType.DOC_TYPE_DIAPER.name
    }

}

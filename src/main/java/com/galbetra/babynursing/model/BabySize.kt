/*
 * Records a baby's size: weight, height and head size, each stored as two numbers with a unit type
 * and an optional doctor-visit id. It builds on GeneralTracking, linking the baby id into
 * trackingBabyModel and stamping startTime with the current time.
 */
package com.galbetra.babynursing.model

import com.fasterxml.jackson.annotation.JsonIgnore
import com.galbetra.babynursing.types.DocType
import java.util.Date

class BabySize : GeneralTracking {
    var sizeBabyModel: String = ""
    var sizeBaby: String? = null
    var weight1: Number? = null
    var weight2: Number? = null
    var weightDrVisit: String? = null
    var weightType: String? = null
    var height1: Number? = null
    var height2: Number? = null
    var heightDrVisit: String? = null
    var heightType: String? = null
    var headSize1: Number? = null
    var headSize2: Number? = null
    var headsizeDrVisit: String? = null
    var headSizeType: String? = null
    var isPaused: Boolean = false
    var isLive: Boolean = false
    /**
     * Excluded from JSON, so growth is never persisted.
     */
    @JsonIgnore
    var growth: Number? = null
    var measureType: Number? = null
    var sizeType: Number? = null


    constructor(): super() {
        this.sizeBabyModel = ""
    }

    /**
     * Copies measurements, their types and sizeType, but not doctor-visit ids, flags, growth or
     * measureType. sizeBaby, sizeBabyModel and trackingBabyModel all come from the source's
     * sizeBabyModel, while the superclass gets the source's sizeBaby, or an empty string when that
     * is null.
     */
    constructor(babySize: BabySize) : super(babySize.sizeBaby ?: "") {
        this.sizeBabyModel = ""
        this.sizeBaby = babySize.sizeBabyModel
        this.sizeBabyModel = babySize.sizeBabyModel ?: ""
        this.trackingBabyModel = babySize.sizeBabyModel ?: ""
        this.weight1 = babySize.weight1
        this.weight2 = babySize.weight2
        this.weightType = babySize.weightType
        this.height1 = babySize.height1
        this.height2 = babySize.height2
        this.heightType = babySize.heightType
        this.headSize1 = babySize.headSize1
        this.headSize2 = babySize.headSize2
        this.headSizeType = babySize.headSizeType
        this.sizeType = babySize.sizeType
        this.startTime = Date()
    }

    /**
     * Calls the no-argument superclass constructor and then sets all three baby links to the given
     * id.
     */
    constructor(sizeBaby: String) : super() {
        this.sizeBaby = sizeBaby
        this.sizeBabyModel = sizeBaby
        this.trackingBabyModel = sizeBaby
        this.startTime = Date()
    }

    override fun docType(): String {
        return DocType.DOC_TYPE_BABY_SIZE.name
    }

}

/*
 * Models a solid-food meal on GeneralTracking with a description, a meal type and the baby id.
 * Both constructors that take arguments set the start time to now.
 */
package com.galbetra.babynursing.model

import com.galbetra.babynursing.types.DocType
import java.util.Date

class Solids : GeneralTracking {
    var solidDescription : String = ""
    var mealType : String = ""
    var solidsBaby : String = ""

    constructor() {}

    /**
     * Copies only the baby and the meal type. The description stays empty and the start time is
     * reset to now.
     */
    constructor(solid: Solids) : super(solid.solidsBaby) {
        trackingBabyModel = solid.solidsBaby
        solidsBaby = solid.solidsBaby
        mealType = solid.mealType
        startTime = Date()
    }

    constructor(babyId: String) : super(babyId) {
        trackingBabyModel = babyId
        solidsBaby = babyId
        solidDescription = ""
        mealType = ""
        startTime = Date()
    }

    override fun docType(): String {
        return DocType.DOC_TYPE_SOLIDS.name
    }
}

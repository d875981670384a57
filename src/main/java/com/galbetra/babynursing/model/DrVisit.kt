/*
 * Records one doctor visit for a baby. Height, weight and head size are kept as text, and
 * temperature is a Number with its unit in a separate field. The doctor's name, phone and
 * specialty are held directly on the visit. The baby-id constructor also sets trackingBabyModel
 * and stamps the start time.
 */
package com.galbetra.babynursing.model

import com.galbetra.babynursing.types.DocType
import java.util.Date

class DrVisit : GeneralTracking {
    var drVisitBaby: String
    var drVisitHeight: String? = null
    var drVisitWeight: String? = null
    var drVisitHeadSize: String? = null
    var visitType: String? = null
    var diagnosisNotes: String? = null
    var notesForDr: String? = null
    var temperature: Number? = null
    var temperatureType: String? = null
    var drName: String? = null
    var drPhone: String? = null
    var drSpecialty: String? = null


    constructor() {
        this.drVisitBaby = ""
    }

    constructor(BabyId: String) : super() {
        this.drVisitBaby = BabyId
        this.trackingBabyModel = BabyId
        this.startTime = Date()
    }

    override fun docType(): String {
        return DocType.DOC_TYPE_DR_VISIT.name
    }
}

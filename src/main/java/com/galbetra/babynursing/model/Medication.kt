/*
 * Medication record for one baby, adding name, dosage, amount and reminder settings to the general
 * tracking fields.
 */
package com.galbetra.babynursing.model

import com.galbetra.babynursing.types.DocType
import java.util.Date

class Medication : GeneralTracking {

    var name = ""
    var dosage = ""
    var reminder: Boolean? = false
    var reminderNumPerDays: Number? = 4
    /**
     * Copied once from reminderNumPerDays when the object is built, so it starts at 4 and does not
     * follow later changes to that field.
     */
    var reminderFreq: Number? = reminderNumPerDays
    var reminderHowManyDays: Number? = 5
    var reminderStartTime: Date? = null
    var medicationBaby = ""
    var reminderIds = ArrayList<Int>()
    var reminderStartDate: String = ""
    var amount = ""
    var medicationId: Number = 0

    override fun docType(): String {
        return DocType.DOC_TYPE_MEDICATION.name
    }

    constructor() : super() {

    }

    /**
     * Stores the baby id in both medicationBaby and the inherited trackingBabyModel.
     */
    constructor(medicationBaby: String) : super() {
        this.medicationBaby = medicationBaby
        this.trackingBabyModel = medicationBaby
        this.startTime = Date()
    }
}

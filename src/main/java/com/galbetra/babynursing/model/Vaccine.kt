/*
 * Records one vaccine entry for a baby: its name, description and age values, and whether and when
 * it was given or whether it was ignored.
 */
package com.galbetra.babynursing.model

import com.galbetra.babynursing.types.DocType
import java.util.Date

class Vaccine : GeneralTracking {

    var ignored: Boolean = false
    var vaccinated: Boolean = false
    var vaccinatedDate: Date? = null
    var name = ""
    var vaccineDescription = ""
    var ageValue: Int? = 0
    var ageType: Int? = 0
    var vaccineBaby = ""

    constructor()

    /**
     * Passes babyId to the superclass, then also copies it into trackingBabyModel and vaccineBaby.
     */
    constructor(babyId: String) : super(babyId) {
        trackingBabyModel = babyId
        vaccineBaby = babyId
    }

    override fun docType(): String {
        return DocType.DOC_TYPE_VACCINE.name
    }
}

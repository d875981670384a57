/*
 * A doctor's contact entry linked to a baby through doctorBaby and saved under the doctor document
 * type.
 */
package com.galbetra.babynursing.model

import com.galbetra.babynursing.types.DocType

class Doctor : BaseEntity() {
    var name: String? = null
    var phone: String? = null
    var specialty: String? = null
    var doctorBaby: String = ""


    override fun docType(): String {
        return DocType.DOC_TYPE_DOCTOR.name
    }
}

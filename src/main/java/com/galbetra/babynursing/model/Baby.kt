/*
 * Holds one baby's stored profile: name, sex, birthday, blood type and related settings, typed as
 * DOC_TYPE_BABY.
 */
package com.galbetra.babynursing.model

import com.fasterxml.jackson.annotation.JsonProperty
import com.galbetra.babynursing.types.DocType
import com.galbetra.babynursing.utils.DateUtility
import java.util.Date

/**
 * A baby the app tracks. The sex is stored under "isBoy", the key CouchLiteMgr reads back.
 */
class Baby : BaseModel {
    var name: String = ""
    @get:JsonProperty("isBoy") @set:JsonProperty("isBoy")
    var isBoy: Boolean = false
    /**
     * Stays DateUtility.epoch until a birthday is assigned.
     */
    var birthday: Date = DateUtility.epoch
    var bloodType: String = "Unknown"
    /**
     * Taken when the object is built, so a new baby gets the current time.
     */
    var createdTS: Date = Date()
    var selectedActivityType: String? = null
    var importVaccination: String = ""
    // Index of the birthplace in the saved location list; -1 when none is set.
    var locationKey: Number = -1

    constructor() : super()

    /**
     * Sets only the id, name and birthday; the other fields keep their defaults.
     */
    constructor(id: String, name: String, birthday: Date) : super() {
        this.id = id
        this.name = name
        this.birthday = birthday
    }

    override fun docType(): String {
        return DocType.DOC_TYPE_BABY.name
    }
}

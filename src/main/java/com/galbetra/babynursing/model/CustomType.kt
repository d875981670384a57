/*
 * A user-defined category saved under the custom-type document type. Both constructors stamp
 * createdTS with the current time and mark the type as not a system type. Sorting puts lower
 * orderValue first and falls back to name.
 */
package com.galbetra.babynursing.model

import com.galbetra.babynursing.types.DocType
import java.util.Date

class CustomType : BaseModel, Comparable<CustomType> {

    lateinit var name: String
    lateinit var customType: Number
    var createdTS: Date
    var orderValue: Double = 1.0
    var isSystemType: Boolean


    constructor():super()
    {
        this.createdTS = Date()
        this.isSystemType = false
    }

    constructor(name: String ):super() {
        this.name = name
        this.createdTS = Date()
        this.isSystemType = false
    }

    override fun compareTo(other: CustomType): Int {
        // For example, 1.0 against 2.0 gives -1 whatever the names are. Equal values compare names
        // case-sensitively, and a name that was never set throws on access.
        return if (this.orderValue == other.orderValue) {
            this.name.compareTo(other.name)
        } else if (this.orderValue < other.orderValue) -1 else 1
    }

    override fun docType(): String {
        return DocType.DOC_TYPE_CUSTOM_TYPE.name
    }

    override fun toString(): String {
        return name
    }
}

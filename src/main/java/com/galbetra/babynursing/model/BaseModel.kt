/*
 * Root of every stored document model, where each subclass names its document type.
 */
package com.galbetra.babynursing.model

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import java.util.Date

@JsonIgnoreProperties
abstract class BaseModel {
    lateinit var type: String
    /**
     * Runs during base construction, before subclass fields exist, so docType must not read them.
     */
    init {
        type = docType()
    }

    var cblChannel: ArrayList<String> = ArrayList()
    var markDocDeletedDate: Date? = null

    @JsonIgnore
    var id: String = ""

    abstract fun docType(): String
}

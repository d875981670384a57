/*
 * Adds notes, a creation timestamp and a location key (default -1).
 */
package com.galbetra.babynursing.model

import java.util.Date

abstract class BaseEntity : BaseModel() {
    var notes: String = ""
    var createdTS: Date = Date()
    var locationKey: Number = -1
}

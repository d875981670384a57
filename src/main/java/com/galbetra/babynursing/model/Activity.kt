/*
 * Activity tracking record linked to a baby id. The baby-id constructor defaults it to a one-hour
 * window that ends now.
 */
package com.galbetra.babynursing.model

import com.galbetra.babynursing.types.DocType
import com.galbetra.babynursing.utils.DateUtility
import java.util.Date

class Activity : GeneralTracking {
    var activityType: String = "Tummy Time"

    lateinit var activityBaby: String // A baby id

    var activityDescription: String? = null

    var isPaused: Boolean = false

    var liveActivity: Boolean = false

    constructor(): super() {
    }

    constructor(babyId: String): super(babyId) {
        this.activityBaby = babyId

        // default tracking duration to an hour
        endTime = Date()
        // startTime is computed from endTime, so endTime must be set first. The duration of 3600
        // is that one hour in seconds.
        startTime = DateUtility.addHoursToDate(endTime, -1)
        duration = 3600
    }

    override fun docType(): String {
        return DocType.DOC_TYPE_ACTIVITY.name
    }
}

/*
 * Models a sleep record on GeneralTracking with a description, the baby id and live and pause
 * flags. The baby-id constructor sets up a finished two-hour sleep that ends now.
 */
package com.galbetra.babynursing.model

import com.galbetra.babynursing.types.DocType
import com.galbetra.babynursing.utils.DateUtility
import java.util.Date

class Sleeping : GeneralTracking {
    var sleepingDescription : String = ""
    var sleepingBaby : String = ""

    // Live Sleeping
    var liveSleeping : Boolean = false
    var isPaused : Boolean = false

    constructor()

    constructor(babyId : String) : super(babyId) {
        sleepingBaby = babyId

        liveSleeping = false
        isPaused = false
        sleepingDescription = ""

        endTime = Date()
        startTime = DateUtility.addHoursToDate(endTime, (-2))
        // The value is in seconds and equals 7200, which matches the two-hour gap set between
        // startTime and endTime.
        duration = 60 * 60 * 2 // two hours
    }

    override fun docType(): String {
        return DocType.DOC_TYPE_SLEEPING.name
    }
}

/*
 * Nursing session for one baby, adding the breast side, position, and live or paused state to the
 * general tracking fields. Every constructor except the empty one sets both nursingBaby and
 * trackingBabyModel.
 */
package com.galbetra.babynursing.model

import com.galbetra.babynursing.types.DocType
import com.galbetra.babynursing.utils.DateUtility
import java.util.Date

class Nursing : GeneralTracking {

    var isPaused = false
    var liveNursing = false
    var leftBreast = true
    var position: String = ""
    var nursingBaby: String = "someId"

    override fun docType(): String {
        return DocType.DOC_TYPE_NURSING.name
    }

    constructor() : super() {

    }
    constructor(baby: Baby) : super() {
        this.trackingBabyModel = baby.id
        this.nursingBaby = baby.id
        this.endTime = Date()
        this.duration = 20 * 60
        // 20 * 60 seconds gives a start time 20 minutes before now.
        this.startTime = DateUtility.addMinutesToDate(endTime, -1 * duration.toInt()/60)
    }
    constructor(babyId: String) : super() {
        trackingBabyModel = babyId
        nursingBaby = babyId
        endTime = Date()
        duration = 1200
        startTime = DateUtility.addMinutesToDate(endTime, -20)
    }

    /**
     * The parent copy keeps the duration and ends the session now; this constructor also copies
     * the breast side and position.
     */
    constructor(nursing: Nursing) : super(nursing) {
        trackingBabyModel = nursing.trackingBabyModel
        nursingBaby = nursing.nursingBaby
        leftBreast = nursing.leftBreast
        position = nursing.position
    }

    fun durationInMinutes(): Float {
        // Converts seconds to minutes as a fraction, so 90 gives 1.5.
        return (duration.toFloat()/60F)
    }
}

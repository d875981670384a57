/*
 * Records a bath session for a baby: tub type, products used, and live and paused flags. Both
 * filled constructors default to a 30-minute session ending now, with duration 1800 seconds and
 * startTime 30 minutes before endTime.
 */
package com.galbetra.babynursing.model

import com.galbetra.babynursing.types.DocType
import com.galbetra.babynursing.utils.DateUtility
import java.util.Date

class BathTime : GeneralTracking {
    lateinit var bathTimeBaby: String
    var tubType = ""
    var soap: String = ""
    var shampoo: String = ""
    var conditioner: String = ""
    var toy: String = ""
    var lotion: String = ""
    var liveBathTime: Boolean = false
    var isPaused: Boolean = false

    constructor() : super() {

    }

    /**
     * Copies the baby id and products but not the flags. The duration and times are reset to the
     * 30-minute default.
     */
    constructor(bath: BathTime) : super(bath.bathTimeBaby) {
        this.bathTimeBaby = bath.bathTimeBaby
        this.tubType = bath.tubType
        this.soap = bath.soap
        this.shampoo = bath.shampoo
        this.conditioner = bath.conditioner
        this.toy = bath.toy
        this.lotion = bath.lotion
        this.duration = 1800
        this.endTime = Date()
        this.startTime = DateUtility.addMinutesToDate(endTime, -30)
    }

    constructor(babyId: String) : super(babyId) {
        this.bathTimeBaby = babyId
        this.duration = 1800
        this.endTime = Date()
        this.startTime = DateUtility.addMinutesToDate(endTime, -30)
    }

    override fun docType(): String {
        return DocType.DOC_TYPE_BATH_TIME.name
    }
}

/*
 * Models one pumping session as a GeneralTracking record, adding the baby id, left and right
 * amounts with their unit names, and live and pause flags. The copy constructor passes the source
 * to the parent, then copies the per-side fields and amountFedInOz. The baby-id constructor sets
 * up a finished 20-minute session that ends now and uses LbOz units. docType tags the record as a
 * pumping document.
 */
package com.galbetra.babynursing.model

import com.galbetra.babynursing.types.DocType
import com.galbetra.babynursing.types.WeightType
import com.galbetra.babynursing.utils.DateUtility
import java.util.Date

class Pumping : GeneralTracking {
    var pumpingBaby : String = ""
    var leftAmountType : String = ""
    var rightAmountType : String = ""
    var leftAmount1 : Number = 0
    var leftAmount2 : Number = 0
    var rightAmount1 : Number = 0
    var rightAmount2 : Number = 0

    // Live Pumping
    var livePumping : Boolean = false
    var isPaused : Boolean = false

    constructor() {
        leftAmount1 = 0
        leftAmount2 = 0
        rightAmount1 = 0
        rightAmount2 = 0
    }

    /**
     * livePumping and isPaused are not copied, so a copy always starts with both flags false.
     */
    constructor(pumping: Pumping) : super(pumping) {
        leftAmount1 = 0
        leftAmount2 = 0
        rightAmount1 = 0
        rightAmount2 = 0
        pumpingBaby = pumping.pumpingBaby
        leftAmountType = pumping.leftAmountType
        rightAmountType = pumping.rightAmountType
        leftAmount1 = pumping.leftAmount1
        leftAmount2 = pumping.leftAmount2
        rightAmount1 = pumping.rightAmount1
        rightAmount2 = pumping.rightAmount2
        amountFedInOz = pumping.amountFedInOz
    }

    constructor(babyId : String) : super() {
        leftAmount1 = 0
        leftAmount2 = 0
        rightAmount1 = 0
        rightAmount2 = 0
        leftAmountType = WeightType.LbOz.typeName
        rightAmountType = WeightType.LbOz.typeName
        leftAmount1 = 0
        leftAmount2 = 0
        rightAmount1 = 0
        rightAmount2 = 0
        livePumping = false
        isPaused = false

        pumpingBaby = babyId
        trackingBabyModel = babyId
        duration = 20 * 60 // 20 minutes
        endTime = Date()
        // The start time is taken from the same end time, so the interval matches duration: a
        // session created at 10:30 spans 10:10 to 10:30.
        startTime = DateUtility.addMinutesToDate(endTime, (-20))
    }

    override fun docType(): String {
        return DocType.DOC_TYPE_PUMPING.name
    }
}

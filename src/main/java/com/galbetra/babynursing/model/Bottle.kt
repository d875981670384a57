/*
 * Records a bottle feeding for a baby, with a bottle type. Each constructor sets a session ending
 * now, and the two filled ones take start and end weight units from the user's volume setting.
 */
package com.galbetra.babynursing.model

import com.galbetra.babynursing.types.DocType
import com.galbetra.babynursing.utils.DateUtility
import java.util.Date

class Bottle : GeneralTracking {
    override fun docType(): String {
        return DocType.DOC_TYPE_BOTTLE.name
    }

    var bottleBaby: String
    var bottleType: String = ""

    constructor() : super() {
        // Baby id is the literal noId. A duration of 1200 seconds matches the start 20 minutes
        // before now.
        this.bottleBaby = "noId"
        this.duration = 1200
        this.endTime = Date()
        this.startTime = DateUtility.addMinutesToDate(endTime, -20)
    }

    constructor(bottle: Bottle) : super(bottle.bottleBaby) {
        this.bottleBaby = "noId"
        this.bottleBaby = bottle.bottleBaby
        this.bottleType = bottle.bottleType
        this.duration = bottle.duration
        this.endTime = Date()
        // Sets the start back by the copied duration in whole minutes. For example, 1200 seconds
        // gives 20 minutes, and 1250 also gives 20 because integer division drops the leftover
        // seconds.
        this.startTime = DateUtility.addMinutesToDate(endTime, -this.duration.toInt() / 60)
        this.startWeightType = UserSettings.instance.volumeMetric
        this.endWeightType = UserSettings.instance.volumeMetric
    }

    /**
     * Passes no id to the superclass, sets trackingBabyModel directly and zeroes all four weights.
     */
    constructor(babyId: String) : super() {
        this.bottleBaby = babyId
        this.trackingBabyModel = babyId
        this.duration = 1200
        this.endTime = Date()
        this.startTime = DateUtility.addMinutesToDate(endTime, -20)
        this.startWeightType = UserSettings.instance.volumeMetric
        this.endWeightType = UserSettings.instance.volumeMetric

        this.startWeight1 = 0
        this.startWeight2 = 0
        this.endWeight1 = 0
        this.endWeight2 = 0
    }
}

/*
 * Base record for a timed session tied to one baby, holding start and end times, a duration in
 * seconds and weights taken before and after. Subclasses override docType to name their document
 * kind; here it returns an empty string. The expand and collapse flags back the TableViewItem
 * methods and, like latestMedia, Jackson leaves them out of JSON.
 */
package com.galbetra.babynursing.model

import com.fasterxml.jackson.annotation.JsonIgnore
import com.galbetra.babynursing.managers.ModelMgr
import com.galbetra.babynursing.shared.TableViewItem
import com.galbetra.babynursing.utils.DateUtility
import java.util.Date

open class GeneralTracking() : BaseEntity(), TableViewItem {

    var startTime = Date()
    var endTime = Date()
    var duration: Number = 0
    var trackingBabyModel = ""
    var displayGrouping: Number = 0
    var startWeight1: Number = 0
    var startWeight2: Number = 0
    var startWeightType: String = ""
    var endWeight1: Number = 0
    var endWeight2: Number = 0
    var endWeightType: String = ""
    @field:JsonIgnore
    var latestMedia: Any? = null

    override fun willExpand(): Boolean {
        return willExpand
    }

    @JsonIgnore
    override fun setExpand(expand: Boolean) {
        willExpand = expand
    }

    @JsonIgnore
    override fun willCollapse(): Boolean {
        return willCollapse
    }

    @JsonIgnore
    override fun setCollapse(collapse: Boolean) {
        willCollapse = collapse
    }

    @field:JsonIgnore
    var willCollapse = false


    @field:JsonIgnore
    var willExpand = false

    var filterNotDisplay: Boolean = false

    override fun docType(): String {
        return ""
    }
    var amountFedInOz: Number? = null

    /**
     * Resolves trackingBabyModel to a Baby through ModelMgr; the result is nullable.
     */
    fun trackingBabyObject() : Baby?
    {
        return ModelMgr.modelForId(trackingBabyModel, Baby::class.java)
    }

    // Copies the duration and baby, with the session ending now.
    constructor(generalTracking: GeneralTracking) : this() {
        duration = generalTracking.duration
        endTime = Date()
        // Duration is in seconds, so 1200 puts the start 20 minutes before the end; integer
        // division drops leftover seconds, so 90 gives only 1 minute.
        startTime = DateUtility.addMinutesToDate(endTime, -1 * duration.toInt()/60)
        trackingBabyModel = generalTracking.trackingBabyModel
    }

    constructor(babyId: String) : this() {
        trackingBabyModel = babyId
        endTime = Date()
        // Default session of 1200 seconds, which matches the 20 minutes subtracted on the next
        // line.
        duration = 1200
        startTime = DateUtility.addMinutesToDate(endTime, -20)
    }
}

/*
 * Holds alarm settings for one tracking type: a manual and an automatic interval, each with an
 * interval type code, a blockout window in seconds from midnight, and scheduled notification ids.
 * assignDefaults derives its values from trackingType, so trackingType must be set before it is
 * called.
 */
package com.galbetra.babynursing.model

import com.galbetra.babynursing.types.DocType
import com.galbetra.babynursing.types.TrackingType

class AlarmSetting : BaseModel {
    var alarmType: Int = 0      // AlarmWorkerType enumeration: Automatic, Manual, AlarmWorkerNotSet
    var manualInterval: Float = 0f
    var autoInterval: Float = 4f
    var manualIntervalType: Int = 0 // AlarmIntervalType enumeraton: Hours, MinutesAtHour, TimesAtDay
    var autoIntervalType: Int = 1

    /**
     * This is in seconds from midnight, like the end value below, and 0 is midnight itself.
     */
    var blockoutStartTimeFromMidnight: Float = 0f

    // default blockout time to 4:00 am (4 * 60 * 60)
    var blockoutEndTimeFromMidnight: Float = 14400f

    var trackingType: Number = 0
    var scheduledNotifications: ArrayList<String> = ArrayList()

    constructor() : super() {
    }

    constructor(newTrackingType: Int) : super() {
        this.trackingType = newTrackingType
    }

    // assign proper defaults based on tracking type
    fun assignDefaults() {

        if (trackingType == TrackingType.TrackingTypeDiary.ordinal) {
            autoInterval = 1f
            autoIntervalType = 2
            blockoutEndTimeFromMidnight = 21600f
        }
        else if (trackingType == TrackingType.TrackingTypeSize.ordinal) {
            autoInterval = 1f
            autoIntervalType = 3
            blockoutEndTimeFromMidnight = 21600f
        }
        else if (trackingType == TrackingType.TrackingTypeDiaper.ordinal) {
            autoInterval = 3f
            autoIntervalType = 1
            blockoutEndTimeFromMidnight = 28800f
        }
        else if  (trackingType == TrackingType.TrackingTypeSleeping.ordinal ||
                trackingType == TrackingType.TrackingTypeBath.ordinal ||
                trackingType == TrackingType.TrackingTypeActivity.ordinal) {
            autoInterval = 4f
            autoIntervalType = 1
            blockoutEndTimeFromMidnight = 28800f
        }
        else {
            autoInterval = 4f
            autoIntervalType = 1
            blockoutEndTimeFromMidnight = 21600f
        }
    }

    override fun docType(): String {
        return DocType.DOC_TYPE_ALARM_SETTING.name
    }
}

/*
 * Entry pairing a title, icon, tracking type and alarm text, sorted by its ordering number.
 */
package com.galbetra.babynursing.model

import com.galbetra.babynursing.types.TrackingType

class MainModel : Comparable<MainModel> {
    var title: String = ""
    var icon: String = ""
    lateinit var module: TrackingType
    var alarmDate = ""
    var ordering = 0
    constructor (title: String, icon: String, module: TrackingType, alarmDate: String, ordering: Int)
    {
        this.title = title
        this.icon = icon
        this.module = module
        this.alarmDate = alarmDate
        this.ordering = ordering
    }

    /**
     * Sorts ascending by ordering: 1 against 3 gives -1, and equal values give 0.
     */
    override operator fun compareTo(other: MainModel): Int {
        return if (this.ordering == other.ordering) 0
            else if (this.ordering < other.ordering) -1
            else 1
    }
}

/*
 * Saved place with a name, an address and coordinates that can be serialized and is shown by its
 * name.
 */
package com.galbetra.babynursing.model

import java.io.Serializable
import java.util.Date

class Locations : Serializable, Comparable<String> {
    override fun compareTo(o: String): Int {
        return o.compareTo(name)
    }

    var name: String = ""
    var address: String = ""
    var key = 0
    var lasySelectedTimeStamp: Date? = null

    var latitude = 0.0
    var longitude = 0.0

    constructor(name: String, address: String, latitude: Double, longitude:Double) {
        this.name = name
        this.address = address
        this.latitude = latitude
        this.longitude = longitude
    }

    /**
     * Two locations of the same class match when their names agree after trimming and lowercasing,
     * so "Home " equals "home"; if the names differ, their addresses are compared the same way.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false

        if (other is Locations) {

            if (name.trim().lowercase() == other.name.trim().lowercase()) {
                return true
            }

            return address.trim().lowercase() == other.address.trim().lowercase()
        }

        return false
    }

    override fun toString(): String {
        return name
    }
}

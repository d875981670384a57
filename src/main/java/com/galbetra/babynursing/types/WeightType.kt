/*
 * Parses stored weight-unit strings exactly: "kg" gives Kg, but "KG" matches nothing. An unmatched
 * string resolves to whatever the user's weightMetric setting parses to.
 */
package com.galbetra.babynursing.types

import com.galbetra.babynursing.model.UserSettings

enum class WeightType(var typeName: String) {
    LbOz("lb.oz"),
    Lb("lb"),
    Oz("oz"),
    Kg("kg");

    companion object {
        /**
         * Matching is exact against typeName; unrecognised values fall back to the user's
         * preferred weight unit.
         */
        fun weightTypeFromString(weightType: String): WeightType {
            return values().firstOrNull { it.typeName == weightType }
                ?: weightTypeFromString(UserSettings.getInstance().weightMetric)
        }
    }
}

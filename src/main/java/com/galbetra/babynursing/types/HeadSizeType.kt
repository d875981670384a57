/*
 * Parses a head-size unit string by exact, case-sensitive match on typeName, "in" or "cm". Any
 * other string, such as "CM", is replaced by the unit stored in UserSettings, which is then parsed
 * again.
 */
package com.galbetra.babynursing.types

import com.galbetra.babynursing.model.UserSettings

enum class HeadSizeType(var typeName: String) {
    In("in"),
    Cm("cm");

    companion object {
        fun heightTypeFromString(weightType: String): HeadSizeType {
            var type = In
            when (weightType) {
                In.typeName -> type =
                    In
                Cm.typeName -> type =
                    Cm
                // Unrecognised values fall back to the user's preferred unit
                else -> {
                    type = heightTypeFromString(UserSettings.getInstance().headsizeMetric)
                }
            }
            return type
        }
    }
}

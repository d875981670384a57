/*
 * Parses a height unit string by exact, case-sensitive match on typeName, "ft.in", "in" or "cm".
 * Any other string, such as "ft", is replaced by the unit stored in UserSettings, and that unit
 * goes through the same method again.
 */
package com.galbetra.babynursing.types

import com.galbetra.babynursing.model.UserSettings

enum class HeightType(var typeName: String) {
    FtIn("ft.in"),
    In("in"),
    Cm("cm");

    companion object {
        fun heightTypeFromString(weightType: String): HeightType {
            var type = FtIn
            when (weightType) {
                FtIn.typeName -> type =
                    FtIn
                In.typeName -> type =
                    In
                Cm.typeName -> type =
                    Cm
                // Unrecognised values fall back to the user's preferred unit
                else -> {
                    type = heightTypeFromString(UserSettings.getInstance().heightMetric)
                }
            }
            return type
        }
    }
}

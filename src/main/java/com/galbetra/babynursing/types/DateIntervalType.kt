/*
 * Turns an interval ordinal back into its constant's name, and returns the plain string "Unknown"
 * for any index outside 0 to 5, because there is no Unknown constant.
 */
package com.galbetra.babynursing.types

enum class DateIntervalType {
    Minutes,
    Hours,
    Days,
    Weeks,
    Months,
    STD;

    companion object {
        fun ordinalToName(num: Int): String {
            // Example: 2 gives "Days" and 6 gives "Unknown".
            var name = "Unknown"
            when (num) {
                Minutes.ordinal ->
                    name = Minutes.name
                Hours.ordinal ->
                    name = Hours.name
                Days.ordinal ->
                    name = Days.name
                Weeks.ordinal ->
                    name = Weeks.name
                Months.ordinal ->
                    name = Months.name
                STD.ordinal ->
                name = STD.name
            }
            return name

        }
    }
}

/*
 * Six interval unit constants, Minutes through Months plus STD, with no logic.
 */
package com.galbetra.babynursing.types

enum class IntervalType {
    Minutes,
    Hours,
    Days,
    Weeks,
    Months,
    STD;
}

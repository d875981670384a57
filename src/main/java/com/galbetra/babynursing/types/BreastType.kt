/*
 * Turns stored integers back into a breast: 1 gives Right, while 7 or -1 gives Both.
 */
package com.galbetra.babynursing.types

/**
 * The breast a nursing session or setting refers to. value is what settings store; it equals the
 * ordinal, so Both (2) is also the fallback the settings screen uses.
 */
enum class BreastType(val value: Int) {
    Left(0),
    Right(1),
    Both(2);

    companion object {
        /**
         * An unknown value falls back to Both, as the settings screen shows it.
         */
        fun getBreastType(value: Int): BreastType {
            // A linear search over the three entries; values() returns a new array on each call.
            return values().firstOrNull { it.value == value } ?: Both
        }
    }
}

/*
 * Gives each soiled state a short label that toString returns. Labels are parsed back by comparing
 * the input with those same toString results.
 */
package com.galbetra.babynursing.types

enum class SoiledType(var typeName: String) {
    Dry("Dry"),
    Wet("Wet"),
    BowelMovement("BM"),
    WetBowel("W+BM");

    override fun toString(): String {
        return typeName
    }

    companion object {
        fun soiledTypeFromString(soiledType: String?): SoiledType? {
            // Only exact labels match. "BM" gives BowelMovement, but "BowelMovement", any other
            // string and null all return null.
            var type: SoiledType? = null
            when (soiledType) {
                Dry.toString() ->
                    type = Dry
                Wet.toString() ->
                    type = Wet
                BowelMovement.toString() ->
                    type = BowelMovement
                WetBowel.toString() ->
                    type = WetBowel
            }
            return type
        }
    }
}

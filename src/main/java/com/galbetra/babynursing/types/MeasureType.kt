/*
 * Turns a measure index into a constant name using the literal indices 0 to 3, which match
 * declaration order. Every other index, whether negative or too large, yields "Temperature".
 */
package com.galbetra.babynursing.types

enum class MeasureType {
    Birth,
    Weight,
    Height,
    HeadSize,
    Temperature;
    companion object {
        fun ordinalToName(index: Int): String {
            var type = Birth
            when (index) {
                0 ->
                    type = Birth
                1 ->
                    type = Weight
                2 ->
                    type = Height
                3 ->
                    type = HeadSize
                else ->
                    type = Temperature
            }
            return type.name
        }
    }
}

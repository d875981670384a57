/*
 * Two temperature unit constants, F and C, each carrying its label.
 */
package com.galbetra.babynursing.types

enum class TemperatureType(var typeName: String){
    F("F"),
    C("C");
}

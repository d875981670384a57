/*
 * Two volume unit constants, Ml and Oz, labelled "ml" and "oz".
 */
package com.galbetra.babynursing.types

enum class VolumeType(var typeName: String) {
    Ml("ml"),
    Oz("oz");
}

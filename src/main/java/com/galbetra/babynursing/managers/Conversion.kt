/*
 * Converts body and volume measurements between metric and imperial units, using ounces and inches
 * as the base units that the other conversions go through. It also formats durations and volumes
 * as display strings. Every unit conversion returns 0 for zero or negative input instead of a
 * signed result. getVolumeString reads the user's volume setting to decide whether to show a
 * stored ounce amount as ounces or as millilitres.
 */
package com.galbetra.babynursing.managers

import com.galbetra.babynursing.model.UserSettings
import com.galbetra.babynursing.types.VolumeType

import java.text.DecimalFormat

import timber.log.Timber

object Conversion {

    /**
     * Millilitres become ounces by multiplying by this factor and ounces become millilitres by
     * dividing by it, so 100 ml gives about 3.38 oz and 4 oz gives about 118.29 ml.
     */
    private const val ML_TO_OZ = 0.0338140227
    private const val KG_TO_OZ = 35.27396f
    private const val LB_TO_OZ = 16f
    private const val CM_TO_INCH = 0.39370078f
    private const val FT_TO_INCH = 12f

    val singlePointFormat = DecimalFormat("0.0")
    val wholeNumberFormat = DecimalFormat("0")
    val kgFormat = DecimalFormat("00")


    fun convertToCmFromInch(i: Float): Float {
        var height = 0f

        if (i > 0) {
            height = i / CM_TO_INCH
        }
        return height
    }

    fun convertToFtFromInch(i: Float): Float {
        var height = 0f

        if (i > 0) {
            height = i / FT_TO_INCH
        }
        return height
    }

    fun convertToInchFromCm(cm: Float): Float {
        var weight = 0f

        if (cm > 0) {
            weight = cm * CM_TO_INCH
        }
        return weight
    }

    fun convertToInchFromFt(ft: Float): Float {
        var length = 0f

        if (ft > 0) {
            length = ft * FT_TO_INCH
        }
        return length
    }

    fun convertToKgFromOz(oz: Float): Float {
        var kg = 0f
        if (oz > 0) {
            kg = oz / KG_TO_OZ
        }
        return kg
    }

    fun convertToLbFromOz(oz: Float): Float {
        var weight = 0f
        if (oz > 0) {
            weight = oz / LB_TO_OZ
        }
        return weight
    }

    fun convertToMlFromOz(oz: Float): Float {
        return convertToMlFromOz(oz, true)
    }

    /**
     * Divides in double precision and then narrows the result back to Float.
     */
    fun convertToMlFromOz(oz: Float, noDecimals: Boolean?): Float {
        var ret = 0f
        if (oz > 0) {
            val d = oz.toDouble()
            val mlPre = d / ML_TO_OZ
            ret = mlPre.toFloat()
        }
        return ret
    }

    fun convertToOzFromKg(kg: Float): Float {
        var oz = 0f
        if (kg > 0) {
            oz = kg * KG_TO_OZ
        }
        return oz
    }

    fun convertToOzFromLb(lb: Float): Float {
        var oz = 0f
        if (lb > 0) {
            oz = lb * LB_TO_OZ
        }
        return oz
    }

    fun convertToOzFromMl(ml: Float): Float {
        var oz = 0f
        if (ml > 0) {
            oz = ml * ML_TO_OZ.toFloat()
        }
        return oz
    }

    fun convertoFahToCel(fahrenheit: Float?): Float {
        // Null gives 0; otherwise the code subtracts 32 and scales by five ninths, so 98.6 gives
        // 37.0.
        return if (fahrenheit != null) (fahrenheit - 32) * 0.5555555556f else 0f
    }

    fun formatWithPattern(pattern: String, number: Number): String {
        val formatter = DecimalFormat(pattern)
        return formatter.format(number)
    }

    /**
     * Treats duration as seconds, so 90 gives 1.5 minutes, formatted as "1.5 mins" with the
     * default locale's decimal separator.
     */
    fun getMinString(duration: Number): String {
        val seconds = duration.toFloat()
        val minutes = seconds / 60f
        return String.format("%.1f mins", minutes)
    }

    /**
     * The amount is taken to be in ounces. With the ounce setting it keeps one decimal; otherwise
     * it is converted to millilitres and rounded to a whole number, so 4 gives "118" followed by
     * the unit name.
     */
    fun getVolumeString(amount: Number?): String {
        var ret: String
        val volumeUnit = UserSettings.getInstance().volumeMetric
        if (amount == null) {
            ret = "0.0 $volumeUnit"

        } else {

            val amt = amount.toFloat()
            if (volumeUnit == VolumeType.Oz.typeName) {
                ret = String.format("%.1f", amt)
            } else {
                val ml = convertToMlFromOz(amt)
                Timber.d("in Ml = $ml")
                ret = String.format("%.0f", ml)
            }
            ret = "$ret $volumeUnit"
        }

        return ret
    }
}

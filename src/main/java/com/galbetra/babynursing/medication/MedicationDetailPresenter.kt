/*
 * Supplies the choice lists and text parsing used by the medication detail screen, and holds the
 * AdditionalInfoPresenter for a tracked item once setupAdditionalInfoPresenter has built it.
 */
package com.galbetra.babynursing.medication

import android.content.Context
import com.galbetra.babynursing.model.GeneralTracking
import com.galbetra.babynursing.shared.AdditionalInfoPresenter

class MedicationDetailPresenter(context: Context) {
    var context: Context = context

    /**
     * A fresh array is built on every read.
     */
    val dosePerDayChoices: Array<String>
        get() = arrayOf("1", "2", "3", "4")

    /**
     * An empty string maps to 0; any other non-numeric text makes toInt throw
     * NumberFormatException.
     */
    fun getLocation(location: String): Int {
        return if (location == "") {
            0
        } else {
            location.toInt()
        }
    }

    /**
     * Index 2 yields twelve entries (1 to 12 hours), index 3 yields eight (1 to 8 hours), and
     * index 1 or any other value keeps the base six.
     */
    fun getHoursArray(index: Int): Array<String> {
        var results = arrayOf("Every 1 hour", "Every 2 hours", "Every 3 hours", "Every 4 hours", "Every 5 hours", "Every 6 hours")

        // to handle the 7 and 8 hour special cases
        val sevenAndEight = arrayOf("Every 7 hours", "Every 8 hours")
        val ninetoTwelve = arrayOf(
            "Every 9 hours",
            "Every 10 hours",
            "Every 11 hours",
            "Every 12 hours"
        )


        when(index) {
            1 -> {

            }
            2 -> {
                val combinedArray = sevenAndEight.plus(ninetoTwelve)
                results = results.plus(combinedArray)
            }
            3 -> {
                results = results.plus(sevenAndEight)
            }
        }

        return results
    }

    fun getDurationChoices(): Array<String> {
        // The initializer text is only a placeholder; every slot is overwritten below, giving 90
        // entries from "1 day" to "90 days".
        var results = Array<String>(90, { i -> "it = $i" })
        // label every entry with its day count, starting at one
        results[0] = "1 day"
        for (i in 1..89) {
            results[i] = "${i+1} days"
        }
        return results
    }

    val regex = Regex("[^0-9]")
    /**
     * Drops every non-digit, so "Every 8 hours" gives 8 and "2.5" gives 25; no digits gives 0, and
     * a digit run past Int range throws NumberFormatException.
     */
    fun getIntFromString(string: String): Int {
        val cleanString = regex.replace(string, "")
        return if (cleanString == "") {
            0
        } else {
            cleanString.toInt()
        }
    }

    /**
     * Must be set through setupAdditionalInfoPresenter before any read, or Kotlin throws
     * UninitializedPropertyAccessException.
     */
    lateinit var additionalInfoPresenter: AdditionalInfoPresenter
    fun setupAdditionalInfoPresenter(
        listener: AdditionalInfoPresenter.AdditionalInfoActivityListener,
        medication: GeneralTracking
    ) {
        additionalInfoPresenter = AdditionalInfoPresenter(listener, medication)
    }

}

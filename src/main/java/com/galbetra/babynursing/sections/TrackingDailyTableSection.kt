/*
 * Groups one day's records of a single tracking kind and reduces them to a count, an average and a
 * total for display. The factory sets the label, date, kind and an Amount data type. Callers add
 * rows to sectionData and then call calculateDailySummary, which resets the figures, runs one pass
 * for the kind and divides total by count. The string getters read those figures and dataType, so
 * they only reflect the most recent calculation. date and trackingType are lateinit and must be
 * set before the summary runs.
 */
package com.galbetra.babynursing.sections

import com.galbetra.babynursing.managers.BorderManager
import com.galbetra.babynursing.managers.Conversion
import com.galbetra.babynursing.model.Activity
import com.galbetra.babynursing.model.BathTime
import com.galbetra.babynursing.model.Bottle
import com.galbetra.babynursing.model.Diaper
import com.galbetra.babynursing.model.EmptySlotData
import com.galbetra.babynursing.model.GeneralTracking
import com.galbetra.babynursing.model.Pumping
import com.galbetra.babynursing.model.Sleeping
import com.galbetra.babynursing.model.UserSettings
import com.galbetra.babynursing.settings.TrackingSettingsMgr
import com.galbetra.babynursing.types.DataType
import com.galbetra.babynursing.types.SoiledType
import com.galbetra.babynursing.types.TrackingType
import com.galbetra.babynursing.types.VolumeType
import java.util.Date

class TrackingDailyTableSection : TrackingBaseTableSection() {
    lateinit var date: Date
    lateinit var trackingType: TrackingType

    /**
     * Every Bottle row adds to the total, but countAmount rises only for rows that
     * BorderManager.isRecordAnItem accepts, so the later division can use fewer rows than the
     * total covers.
     */
    private fun calculateSummaryForBottle() {
        for (data in sectionData) {
            if (data is Bottle) {
                val generalTracking = data as GeneralTracking
                // A missing amount is written back to the record as 0, so running the summary
                // changes the record itself.
                if (generalTracking.amountFedInOz == null) {
                    generalTracking.amountFedInOz = 0
                }
                val amountFedInOz = generalTracking.amountFedInOz!!.toFloat()
                totalAmount += amountFedInOz
                if (BorderManager.isRecordAnItem(generalTracking, TrackingType.TrackingTypeBottle)) countAmount++
            }
        }
    }

    /**
     * The three shared figures are reused here: countAmount holds wet diapers, averageAmount holds
     * bowel movements and totalAmount holds the counted diapers. For example, Wet, WetBowel,
     * BowelMovement plus one row of another type gives 2, 2 and 3.
     */
    private fun calculateSummaryForDiaper() {
        var wetDiaper = 0.0f
        var bowelDuration = 0.0f
        var diaperCount = 0.0f

        for (data in sectionData) {
            if (data is Diaper) {
                if (data.soiledType == SoiledType.Wet.toString()) {
                    wetDiaper++
                } else if (data.soiledType == SoiledType.BowelMovement.toString()) {
                    bowelDuration++
                } else if (data.soiledType == SoiledType.WetBowel.toString()) {
                    wetDiaper++
                    bowelDuration++
                } else {
                    // other soiled types are not counted
                    continue
                }
                diaperCount++
            }
        }

        countAmount = wetDiaper
        averageAmount = bowelDuration
        totalAmount = diaperCount
    }

    private fun calculateSummaryForSleeping() {
        dataType = DataType.Time.ordinal

        for (data in sectionData) {
            if (data is Sleeping) {

                // Each duration is divided by 3600 before it is added, so a duration of 5400 adds
                // 1.5.
                val duration = data.duration.toFloat()
                totalAmount += duration / 3600
                countAmount++
            }
        }
    }

    private fun calculateSummaryForBathtime() {
        dataType = DataType.Time.ordinal

        for (data in sectionData) {
            if (data is BathTime) {

                // Each duration is divided by 60, so a duration of 900 adds 15.
                val duration = data.duration.toFloat()
                totalAmount += duration / 60
                countAmount++
            }

        }
    }

    private fun calculateSummaryForActivity() {
        dataType = DataType.Time.ordinal

        for (data in sectionData) {
            if (data is Activity) {

                val duration = data.duration.toFloat()
                totalAmount += duration / 60
                countAmount++
            }
        }
    }

    private fun calculateSummaryForPumping() {
        val pumpingSettings = TrackingSettingsMgr.pumpingTrackingSettings()
        // The displayed data type comes from the pumping settings, which replaces the Amount
        // default set by the factory.
        dataType = pumpingSettings.dataType

        for (data in sectionData) {
            if (data is Pumping) {
                val pumping = data as GeneralTracking
                val duration = pumping.duration.toFloat()
                if (pumpingSettings.dataType == DataType.Amount.ordinal) {

                    // A recorded amount is preferred. Without one, the amount is estimated from
                    // the rate; for example, ozPerMinute 0.5 and duration 600 give 0.5 × 10 = 5.
                    val amount = if ((pumping.amountFedInOz != null)) {
                        pumping.amountFedInOz!!.toFloat()
                    } else {
                        pumpingSettings.ozPerMinute * (duration / 60)
                    }

                    totalAmount += amount
                } else if (pumpingSettings.dataType == DataType.Time.ordinal) {
                    totalAmount += duration / 60
                }

                // Rows still count here when dataType is neither Amount nor Time, even though they
                // add nothing to the total.
                if (BorderManager.isRecordAnItem(pumping, TrackingType.TrackingTypePumping)) {
                    countAmount++
                }
            }
        }

    }

    /**
     * The placeholder row makes sectionData non-empty, so the next summary enters the per-kind
     * pass.
     */
    fun addEmptySlotRecord(date: Date) {
        sectionData.add(EmptySlotData.emptySlotData(date))
    }

    override fun calculateDailySummary() {
        // The figures are reset first because every per-kind pass accumulates with += and would
        // otherwise build on the previous call.
        countAmount = 0.0f
        averageAmount = 0.0f
        totalAmount = 0.0f
        if (sectionData.isEmpty()) {
            //cannot calculate when no object
        } else {
            // Any kind without a case leaves all three figures at 0.
            when (trackingType) {
                TrackingType.TrackingTypePumping -> {
                    calculateSummaryForPumping()
                }

                TrackingType.TrackingTypeBottle -> {
                    calculateSummaryForBottle()
                }

                TrackingType.TrackingTypeSleeping -> {
                    calculateSummaryForSleeping()
                }

                TrackingType.TrackingTypeBath -> {
                    calculateSummaryForBathtime()
                }

                TrackingType.TrackingTypeActivity -> {
                    calculateSummaryForActivity()
                }

                TrackingType.TrackingTypeDiaper -> {
                    calculateSummaryForDiaper()
                }

                else -> {

                }
            }
        }

        // The average is total divided by count; for example, a total of 12 over 4 items gives 3.
        // Diapers are excluded because averageAmount already holds their bowel count. With a count
        // of 0 the average stays 0.
        if (countAmount > 0 && trackingType !== TrackingType.TrackingTypeDiaper) {
            averageAmount = totalAmount / countAmount
        }
    }

    val avgAmountString: String
        get() {
            // Amounts are treated as ounces: they print with singlePointFormat in the oz setting,
            // and are converted to ml and rounded to whole numbers otherwise. Other data types
            // print with one decimal.
            return if (dataType == DataType.Amount.ordinal) {
                if (UserSettings.getInstance().volumeMetric == VolumeType.Oz.typeName) {
                    Conversion.singlePointFormat.format(averageAmount)
                } else {
                    String.format("%.0f", Conversion.convertToMlFromOz(averageAmount))
                }
            } else {
                String.format("%.1f", averageAmount)
            }
        }

    val countString: String
        get() {
            // The count is formatted by the volume setting as well, and the ml setting shows it
            // with no decimals.
            return if (UserSettings.getInstance().volumeMetric == VolumeType.Oz.typeName) {
                Conversion.singlePointFormat.format(countAmount)
            } else {
                String.format("%.0f", countAmount)
            }
        }

    val totalAmountString: String
        get() {
            return if (dataType == DataType.Amount.ordinal) {
                if (UserSettings.getInstance().volumeMetric == VolumeType.Oz.typeName) {
                    Conversion.singlePointFormat.format(totalAmount)
                } else {
                    String.format("%.0f", Conversion.convertToMlFromOz(totalAmount))
                }
            } else {
                String.format("%.1f", totalAmount)
            }
        }

    fun lockExpanded() {
        // This sets the same stored value that isExpanded reads.
        expanded = true
    }

    companion object {
        fun dailyTableSections(date: Date, trackingType: TrackingType): TrackingDailyTableSection {
            val section = TrackingDailyTableSection()
            // The title depends on the current day, so a section built before midnight keeps
            // "Today" after the date changes.
            section.title = section.formatDateLabel(date)
            section.date = date
            section.trackingType = trackingType
            section.dataType = DataType.Amount.ordinal
            return section
        }
    }
}

/*
 * Accumulates nursing and bottle figures from a section's rows and formats them for its header. A
 * subclass calls resetFigures, then addRecord for each row in time order, then calculateAverages.
 * The figures are public vars, and NursingSectionSummary also adds to them directly from its daily
 * sections. The tracking setting is read once, when the instance is built, so dataType and
 * ozPerMinute stay fixed for that section.
 */
package com.galbetra.babynursing.nursing

import com.galbetra.babynursing.managers.BorderManager
import com.galbetra.babynursing.managers.Conversion
import com.galbetra.babynursing.model.Bottle
import com.galbetra.babynursing.model.Nursing
import com.galbetra.babynursing.model.TrackingSetting
import com.galbetra.babynursing.model.UserSettings
import com.galbetra.babynursing.sections.TableViewSection
import com.galbetra.babynursing.settings.TrackingSettingsMgr
import com.galbetra.babynursing.types.DataType
import com.galbetra.babynursing.types.TrackingType
import com.galbetra.babynursing.types.VolumeType

/**
 * Figures shared by the nursing list's daily and summary headers. Both breasts are counted
 * together. Amounts are minutes of nursing when the nursing setting's data type is Time, else
 * ounces (the amount fed, or the duration times the setting's ounces per minute); the String forms
 * show ounces as millilitres for ml users. Bottles merged into the list are summed apart in ounces.
 */
abstract class NursingSectionBase : TableViewSection() {
    /**
     * This counts feedings, not rows: it rises only when a run of rows closes with a nursing in
     * it. It is a Float so that the summary's per-day division keeps fractions; for example, 7
     * feedings over 2 days give 3.5.
     */
    var bothBreastCount: Float = 0f
    var bothBreastAvgAmount: Float = 0f
    var bothBreastTotalAmount: Float = 0f
    var bothBreastAvgInSeconds: Float = 0f
    var bothBreastTotalInSeconds: Float = 0f
    var bottleCount: Float = 0f
    var bottleTotalAmount: Float = 0f
    var bottleAvgAmount: Float = 0f

    protected val settings: TrackingSetting = TrackingSettingsMgr.nursingTrackingSettings()

    protected fun resetFigures() {
        bothBreastCount = 0f
        bothBreastAvgAmount = 0f
        bothBreastTotalAmount = 0f
        bothBreastAvgInSeconds = 0f
        bothBreastTotalInSeconds = 0f
        bottleCount = 0f
        bottleTotalAmount = 0f
        bottleAvgAmount = 0f
        // The run flag is cleared too, so a run left open at the end of one pass does not add a
        // feeding in the next pass.
        runHasNursing = false
    }

    /**
     * Set by a nursing row and cleared by the row that closes its run. Bottles never set it, so a
     * run of bottles alone adds no feeding.
     */
    private var runHasNursing = false

    /**
     * Adds one row (rows come in time order): a run of rows less than half an hour apart is one
     * feeding, counted at the row closing the run when the run holds a nursing.
     */
    protected fun addRecord(data: Any) {
        if (data is Nursing) {
            runHasNursing = true
            val seconds = data.duration.toFloat()
            bothBreastTotalInSeconds += seconds
            // With the Time type, a 600-second nursing adds 600 / 60 = 10 minutes. With the Amount
            // type, a nursing without amountFedInOz adds durationInMinutes() times ozPerMinute
            // instead.
            bothBreastTotalAmount += if (settings.dataType == DataType.Time.ordinal) seconds / 60f
                else data.amountFedInOz?.toFloat() ?: (data.durationInMinutes() * settings.ozPerMinute)
        } else if (data is Bottle) {
            // Every bottle adds to the count whether or not it closes a run. A bottle without an
            // amount adds 0 oz, which lowers the bottle average.
            bottleCount++
            bottleTotalAmount += data.amountFedInOz?.toFloat() ?: 0f
        } else {
            // Hour slots and other row types change no figure and never close a run.
            return
        }
        // A bottle can be the row that closes a run. A nursing followed by a bottle in the same
        // run then counts as one feeding, added at the bottle.
        if (runHasNursing && BorderManager.isRecordAnItem(data, TrackingType.TrackingTypeNursing)) {
            bothBreastCount++
            runHasNursing = false
        }
    }

    /** Averages per feeding (and per bottle) from the totals. */
    protected fun calculateAverages() {
        // With no feedings the averages are 0, not the NaN that 0 / 0 would give.
        bothBreastAvgAmount = if (bothBreastCount > 0) bothBreastTotalAmount / bothBreastCount else 0f
        bothBreastAvgInSeconds = if (bothBreastCount > 0) bothBreastTotalInSeconds / bothBreastCount else 0f
        bottleAvgAmount = if (bottleCount > 0) bottleTotalAmount / bottleCount else 0f
    }

    private fun amountString(amount: Float): String {
        // Only Amount figures are converted to ml; Time figures are minutes and print unchanged.
        val shown = if (settings.dataType == DataType.Amount.ordinal &&
                UserSettings.getInstance().volumeMetric == VolumeType.Ml.typeName) Conversion.convertToMlFromOz(amount) else amount
        // One decimal in the default locale, so 12.34 shows as 12.3, or 12,3 where the comma is
        // the decimal sign.
        return String.format("%.1f", shown)
    }

    /**
     * One decimal because the summary may hold a per-day fraction such as 3.5.
     */
    val bothBreastCountString: String
        get() = String.format("%.1f", bothBreastCount)

    val bothBreastAvgAmountString: String
        get() = amountString(bothBreastAvgAmount)

    val bothBreastTotalAmountString: String
        get() = amountString(bothBreastTotalAmount)
}

/*
 * Combines the per-day table sections into one summary row. Each calculate call first zeroes this
 * section's totals, recomputes every daily section, and adds up their total, count and average.
 * For TodaysAvg the sums are then divided by the number of days. The string getters format the
 * resulting figures and convert amounts from ounces to millilitres when the volume setting is not
 * ounces. The factory must be used, or the dates set, before either lateinit date is read.
 */
package com.galbetra.babynursing.sections

import com.galbetra.babynursing.managers.Conversion
import com.galbetra.babynursing.model.UserSettings
import com.galbetra.babynursing.types.DataType
import com.galbetra.babynursing.types.SummaryType
import com.galbetra.babynursing.types.VolumeType
import org.joda.time.Days
import org.joda.time.LocalDate
import java.util.ArrayList
import java.util.Date

class TrackingSummaryTableSection : TrackingBaseTableSection() {
  /**
   * the start date for the summary
   */
  lateinit var startDate: Date
  /**
   * the end date for the summary
   */
  lateinit var endDate: Date
  /**
   * the number of days between the start and end dates
   */
  var dayRange: Int = 0

  fun calculateDiaperSummary(dailyTableSections: ArrayList<TrackingDailyTableSection>, summaryType: SummaryType) {
    this.summaryType = summaryType

    // Clears the accumulators so that a repeated call starts from zero instead of adding onto the
    // previous result.
    calculateDailySummary()

    dailyTableSections.forEach {
      it.calculateDailySummary()
      totalAmount += it.totalAmount
      countAmount += it.countAmount
      averageAmount += it.averageAmount
      // The last daily section's data type wins, and an empty list leaves the current value
      // unchanged.
      dataType = it.dataType
    }

    if (summaryType == SummaryType.TodaysAvg) {
      val size = if (dailyTableSections.size == 0) 1 else dailyTableSections.size
      averageAmount = averageAmount / size
      totalAmount = totalAmount / size
      countAmount = countAmount / size
    } else {
      averageAmount = averageAmount
    }
  }

  fun calculateSummary(dailyTableSections: ArrayList<TrackingDailyTableSection>, summaryType: SummaryType) {
    this.summaryType = summaryType

    // Clears the accumulators so that a repeated call starts from zero instead of adding onto the
    // previous result.
    calculateDailySummary()

    dailyTableSections.forEach {
      it.calculateDailySummary()
      totalAmount += it.totalAmount
      countAmount += it.countAmount
      averageAmount += it.averageAmount
      dataType = it.dataType
    }

    if (summaryType == SummaryType.TodaysAvg) {
      // Example: three days with totals 6, 9 and 3 give a total of 18 / 3 = 6 per day. An empty
      // list divides by 1 and leaves all the zeros.
      val size = if (dailyTableSections.size == 0) 1 else dailyTableSections.size
      averageAmount = averageAmount / size
      totalAmount = totalAmount / size
      countAmount = countAmount / size
    } else {
      // Gives the mean per entry: a total of 12 over a count of 4 gives 3. Any count below 1
      // divides by 1, so the average equals the total.
      averageAmount = totalAmount / if (countAmount < 1) 1f else countAmount
    }
  }

  override fun calculateDailySummary() {
    totalAmount = 0f
    countAmount = 0f
    averageAmount = 0f
  }

  companion object {
    /**
     * main factory method
     */
    fun trackingSummaryTableSection(title: String, startDate: Date, endDate: Date): TrackingSummaryTableSection {
      val tracktionSummaryTableSection = TrackingSummaryTableSection()
      tracktionSummaryTableSection.title = title
      tracktionSummaryTableSection.startDate = startDate
      tracktionSummaryTableSection.endDate = endDate
      tracktionSummaryTableSection.expanded = true

      // Converts both dates to local calendar dates, so only whole days between them are counted.
      tracktionSummaryTableSection.dayRange = Days.daysBetween(LocalDate(startDate), LocalDate(endDate)).days
      // Same-day ranges become 1, and any other range becomes 31.
      tracktionSummaryTableSection.dayRange = if (tracktionSummaryTableSection.dayRange == 0) 1 else 31

      return tracktionSummaryTableSection
    }
  }

  // Property forms, which most list screens read.
  val avgAmountString: String @JvmName("avgAmountStringOf") get() = getAvgAmountString()
  val totalAmountString: String @JvmName("totalAmountStringOf") get() = getTotalAmountString()
  val countString: String @JvmName("countStringOf") get() = getCountString()

  /**
   * Only the Amount data type is unit-converted. Every other type prints its raw average with one
   * decimal place.
   */
  fun getAvgAmountString(): String {
    if (dataType == DataType.Amount.ordinal) {
      return if (UserSettings.instance.volumeMetric == VolumeType.Oz.typeName) {
        Conversion.singlePointFormat.format(averageAmount)
      } else {
        "%.1f".format(Conversion.convertToMlFromOz(averageAmount))
      }
    }
    return "%.1f".format(averageAmount)
  }

  fun getTotalAmountString(): String {
    if (dataType == DataType.Amount.ordinal) {
      return if (UserSettings.instance.volumeMetric == VolumeType.Oz.typeName) {
        Conversion.singlePointFormat.format(totalAmount)
      } else {
        "%.1f".format(Conversion.convertToMlFromOz(totalAmount))
      }
    }
    return "%.1f".format(totalAmount)
  }

  /**
   * The count is formatted according to the volume setting, whatever the data type.
   */
  fun getCountString(): String {
    return if (UserSettings.instance.volumeMetric == VolumeType.Oz.typeName) {
      Conversion.singlePointFormat.format(countAmount)
    } else {
      "%.1f".format(countAmount)
    }
  }
}

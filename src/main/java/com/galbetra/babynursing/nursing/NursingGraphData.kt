/*
 * Turns the current baby's daily nursing sections into three chart series: count, average minutes
 * and total minutes, one point per day, week or month depending on xAxisGroupingType.
 * buildDataPoints queries the nursing list only to check that records exist. It then loads daily
 * sections for both breasts, sorts them by date and walks periods from a padded start until the
 * records are used up and today is reached. The new lists replace the inherited seriesKeys and
 * seriesData, and then updateDisplayKey runs.
 */
package com.galbetra.babynursing.nursing

import android.content.Context

import androidx.core.content.ContextCompat

import com.galbetra.babynursing.R
import com.galbetra.babynursing.model.CurrentBaby
import com.galbetra.babynursing.model.GeneralTracking
import com.galbetra.babynursing.model.TrackingSetting
import com.galbetra.babynursing.settings.TrackingSettingsMgr
import com.galbetra.babynursing.shared.GraphData
import com.galbetra.babynursing.types.BreastType
import com.galbetra.babynursing.types.SummaryType
import com.galbetra.babynursing.types.TrackingType
import com.galbetra.babynursing.utils.DateUtility
import com.rentavan.charts.DataPoint

import java.util.ArrayList
import java.util.Date

class NursingGraphData(context: Context) : GraphData(context) {

    override fun getTrackingSettings(): TrackingSetting
        = mTrackingSettings

    override fun getTrackingType(): TrackingType
        = TrackingType.TrackingTypeNursing

    override fun getTrackingString(): String
        = "Feeding"

    override fun getAvgString(): String
        = "Avg min"

    override fun getTotalString(): String
        = "Total min"

    /**
     * Runs the same nursing query as buildDataPoints, for the current baby from its birthday to
     * the present.
     */
    override fun getTrackingList(): ArrayList<GeneralTracking>
        = NursingCouchMgr.nursings(
            CurrentBaby.getInstance().id, CurrentBaby.getInstance().birthday,
            DateUtility.nowWithNoSeconds()
        )


    /**
     * Loaded once in init; buildDataPoints reads its dateTitle and summaryType on every rebuild.
     */
    val mTrackingSettings: TrackingSetting

    init {
        mTrackingSettings = TrackingSettingsMgr.nursingTrackingSettings()
    }

    override fun annotationColor(): Int {
        // With no context available the color is 0.
        return context?.let { ContextCompat.getColor(it, R.color.colorPrimary) } ?: 0
    }

    override fun rebuildDataPointsInBackground() {
        // The flag is set here and cleared at the end of buildDataPoints, which runs on the
        // calling thread.
        isLoadingData = true
        buildDataPoints()
    }


    public override fun buildDataPoints() {
        // Reset on every rebuild; because updateDisplayKey is called only when data is loaded, it
        // stays -1 when there is nothing to plot.
        yAxisDisplayKeyIndex = -1

        //setting up bar graph data
        val trackingData = ArrayList<NursingSectionDaily>()
        val trackingList = NursingCouchMgr.nursings(
            CurrentBaby.getInstance().id, CurrentBaby.getInstance().birthday,
            DateUtility.nowWithNoSeconds()
        )

        // An empty nursing list or an empty set of daily sections clears both series and skips the
        // period walk, which leaves an empty chart.
        var shouldLoadData = true
        if (trackingList.size > 0) {
            val ds = NursingTableSectionManager.nursingDailyTableSection(
                CurrentBaby.getInstance().id, CurrentBaby.getInstance().birthday,
                DateUtility.nowWithNoSeconds(), BreastType.Both, false
            )
            trackingData.addAll(ds)
            if (ds.size == 0) {
                seriesData.clear()
                seriesKeys.clear()
                shouldLoadData = false
            }
        } else {
            seriesData.clear()
            seriesKeys.clear()
            shouldLoadData = false
        }

        if (shouldLoadData) {
            // Sorts ascending by date; the period walk relies on this order because it consumes
            // records from the front by advancing index.
            trackingData.sortWith { obj1, obj2 ->
                val a = obj1
                val b = obj2
                a.date.compareTo(b.date)
            }

            val dataPointsCount = ArrayList<DataPoint<String, Number>>()
            val avgDatapoints = ArrayList<DataPoint<String, Number>>()
            val totalDataPoints = ArrayList<DataPoint<String, Number>>()

            // After sorting, the first and last sections bound the data; earliestDate may then be
            // moved back.
            earliestDate = trackingData[0].date
            latestDate = trackingData[trackingData.size - 1].date
            var index = 0
            var startDate: Date
            var endDate: Date

            // with fewer than five periods of data, the range starts five periods earlier
            if (xAxisGroupingType == GraphData.XAxisGroupingType.Weekly) {
                // If the helper reports fewer than five weeks between the bounds, for example 2,
                // the start moves back five weeks so earlier empty weeks appear; at 5 or more it
                // is unchanged. startDate and endDate then bracket the week containing that start.
                val weeksBetween = DateUtility.getNumWeeksBetweenTwoDates(latestDate ?: Date(), earliestDate ?: Date())
                earliestDate = DateUtility.addWeeksToDate(earliestDate ?: Date(), if (weeksBetween >= 5) 0 else -5)
                startDate = DateUtility.getFirstDateOfWeekFrom(earliestDate ?: Date())
                endDate = DateUtility.getFirstDateOfNextWeekFrom(earliestDate ?: Date())
            } else if (xAxisGroupingType == GraphData.XAxisGroupingType.Monthly) {
                val monthsBetween = DateUtility.getNumMonthsBetweenTwoDates(
                    latestDate ?: Date(),
                    earliestDate ?: Date()
                ).toLong()
                earliestDate = DateUtility.addMonthsToDate(earliestDate ?: Date(), if (monthsBetween >= 5) 0 else -5)
                // Applies the same padding by months; the first period runs from the first day of
                // that month to the first day of the next.
                startDate = DateUtility.getFirstDateOfMonthFrom(earliestDate ?: Date())
                endDate = DateUtility.getFirstDateOfNextMonthFrom(earliestDate ?: Date())
            } else {
                val daysBetween = DateUtility.getNumDaysBetweenTwoDates(
                    latestDate ?: Date(),
                    earliestDate ?: Date()
                )
                // With daily grouping, the start is padded by five days when the span is under
                // five, and the first period is the midnight-to-midnight day holding it.
                earliestDate = DateUtility.addDaysToDate(earliestDate ?: Date(), if (daysBetween >= 5) 0 else -5)
                startDate = DateUtility.midnight(earliestDate ?: Date())
                endDate = DateUtility.midnight(DateUtility.addDaysToDate(earliestDate ?: Date(), 1))
            }
            // Runs while records remain or the current period starts before today, so empty
            // periods between the last record and today still get zero points.
            while (index < trackingData.size || startDate.before(DateUtility.getTodayDate())) {
                var dateDesc = mTrackingSettings.dateTitle
                // A null dateTitle falls back to this month's selection for the summary.
                if (dateDesc == null) {
                    dateDesc = TrackingSetting.DATE_SELECTION_THIS_MONTH
                }
                // A new summary object is built for every period.
                val summary = NursingSectionSummary.nursingSummaryTableSection(dateDesc, startDate, endDate)

                var endDateReached = false

                val summaryData = ArrayList<NursingSectionDaily>()
                while (!endDateReached && index < trackingData.size) {
                    var last: NursingSectionDaily? = null
                    // Scans every remaining record without stopping at the first miss. A record
                    // belongs to the period when its date lies in [startDate, endDate), with the
                    // start included and the end excluded, and each match advances index.
                    for (i in index until trackingData.size) {
                        last = trackingData[i]
                        if (last.date.before(endDate) && last.date.after(startDate)
                            || last.date == startDate
                        ) {
                            summaryData.add(last)
                            ++index
                        }
                    }

                    val dataPointxVal = dataPointXValueWithStartDate(startDate)
                    val dataPointAvg: DataPoint<String, Number>
                    val dataPointTotal: DataPoint<String, Number>
                    val dataPointCount: DataPoint<String, Number>

                    // After the scan, last is the final element of trackingData, so this compares
                    // the latest record against startDate. When that record is later, or all
                    // records are placed, the period gets its summary point and endDateReached
                    // ends the inner loop.
                    if (last!!.date.after(startDate) || index >= trackingData.size) {
                        if (summaryData.size > 0) {
                            summary.calculateSummary(
                                summaryData,
                                SummaryType.summaryTypeFromInt(mTrackingSettings.summaryType)
                            )
                            dataPointCount = DataPoint(
                                dataPointxVal,
                                summary.bothBreastCount
                            )
                            // Seconds become minutes as a float, so an average of 450 seconds
                            // plots as 7.5.
                            dataPointAvg = DataPoint(
                                dataPointxVal,
                                summary.bothBreastAvgInSeconds / 60f
                            )
                            dataPointTotal = DataPoint(
                                dataPointxVal,
                                summary.bothBreastTotalInSeconds / 60f
                            )
                        } else {
                            // A period with no matching records still gets zero points, which
                            // keeps the x axis continuous.
                            dataPointAvg = DataPoint(dataPointxVal, 0)
                            dataPointTotal = DataPoint(dataPointxVal, 0)
                            dataPointCount = DataPoint(dataPointxVal, 0)
                        }
                        dataPointsCount.add(dataPointCount)
                        avgDatapoints.add(dataPointAvg)
                        totalDataPoints.add(dataPointTotal)
                        endDateReached = true
                    } else {
                        // Otherwise zero points are added and the inner loop repeats while records
                        // remain.
                        dataPointCount = DataPoint(dataPointxVal, 0)
                        dataPointAvg = DataPoint(dataPointxVal, 0)
                        dataPointTotal = DataPoint(dataPointxVal, 0)
                        dataPointsCount.add(dataPointCount)
                        avgDatapoints.add(dataPointAvg)
                        totalDataPoints.add(dataPointTotal)
                        endDateReached = false
                    }
                }

                // Covers periods where the inner loop added nothing, for example when every record
                // was placed before this period began.
                if (!endDateReached) {
                    val emptyxVal = dataPointXValueWithStartDate(startDate)
                    dataPointsCount.add(DataPoint(emptyxVal, 0))
                    avgDatapoints.add(DataPoint(emptyxVal, 0))
                    totalDataPoints.add(DataPoint(emptyxVal, 0))
                }
                if (XAxisGroupingType.Weekly == xAxisGroupingType) {
                    // The end is recomputed from the new start, so with daily grouping a
                    // day-3-to-day-4 period becomes day 4 to day 5.
                    startDate = DateUtility.addWeeksToDate(startDate, 1)
                    endDate = DateUtility.addWeeksToDate(startDate, 1)
                } else if (XAxisGroupingType.Monthly == xAxisGroupingType) {

                    startDate = DateUtility.addMonthsToDate(startDate, 1)
                    endDate = DateUtility.addMonthsToDate(startDate, 1)
                } else {
                    startDate = DateUtility.addDaysToDate(startDate, 1)
                    endDate = DateUtility.addDaysToDate(startDate, 1)
                }
                // Once every record is placed and the next period starts today, a zero point is appended for it.
                if (index >= trackingData.size && startDate.compareTo(DateUtility.getTodayDate()) == 0) {
                    dataPointsCount.add(DataPoint(dataPointXValueWithStartDate(startDate), 0))
                    avgDatapoints.add(DataPoint(dataPointXValueWithStartDate(startDate), 0))
                    totalDataPoints.add(DataPoint(dataPointXValueWithStartDate(startDate), 0))
                }
            }
            // Only non-empty series are kept, always in count, average, total order, so each key's
            // index matches its data list.
            val keys = ArrayList<String>(3)
            val data = ArrayList<ArrayList<DataPoint<String, Number>>>(3)
            if (dataPointsCount.size > 0) {
                keys.add(SERIES_KEY_TRACKING)
                data.add(dataPointsCount)
            }
            if (avgDatapoints.size > 0) {
                keys.add(SERIES_KEY_AVG)
                data.add(avgDatapoints)
            }
            if (totalDataPoints.size > 0) {
                keys.add(SERIES_KEY_TOTAL)
                data.add(totalDataPoints)
            }
            // Replaces the inherited lists rather than filling them in place.
            seriesKeys = keys
            seriesData = data

            updateDisplayKey()
        }
        // Cleared on both the empty path and the loaded path.
        isLoadingData = false
    }
}

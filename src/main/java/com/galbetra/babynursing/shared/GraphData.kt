package com.galbetra.babynursing.shared

import android.content.Context

import androidx.core.content.ContextCompat

import com.galbetra.babynursing.R
import com.galbetra.babynursing.managers.GeneralTableSectionManager
import com.galbetra.babynursing.model.GeneralTracking
import com.galbetra.babynursing.model.TrackingSetting
import com.galbetra.babynursing.sections.TrackingDailyTableSection
import com.galbetra.babynursing.sections.TrackingSummaryTableSection
import com.galbetra.babynursing.settings.TrackingSettingsMgr
import com.galbetra.babynursing.types.SummaryType
import com.galbetra.babynursing.types.TrackingType
import com.galbetra.babynursing.utils.DateUtility
import com.rentavan.charts.Axis
import com.rentavan.charts.CategoryAxis
import com.rentavan.charts.DataPoint
import com.rentavan.charts.LineSeries
import com.rentavan.charts.NumberRange
import com.rentavan.charts.Series
import com.rentavan.charts.TickMark

import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar

import org.joda.time.DateTime
import org.joda.time.base.BaseDateTime

import timber.log.Timber

/**
 * Helper for generating graphs with Shinobi Charts
 */
abstract class GraphData(context: Context) {
    /**
     * Context for this graph
     */
    protected var context: Context? = context

    /**
     * Earliest date included in this dataset
     *
     * @return Date object representing the earliest date included in this dataset
     */
    var earliestDate: Date? = null

    /**
     * Latest date included in this dataset
     *
     * @return Date object representing the latest date included in this dataset
     */
    var latestDate: Date? = null

    /**
     * Whether this graph shows a legend
     *
     * @return True if a legend is shown
     */
    open fun hasLegend(): Boolean {
        return true
    }

    /**
     * Has enough recorded data to build a graph?
     *
     * @return True if this dataset has enough recorded data to build a graph
     */
    fun hasEnoughData(): Boolean {
        // seriesData is emptied whenever there are no tracking entries or no sections.
        return seriesData.size > 0
    }

    /**
     * Available grouping types for x-axis
     */
    enum class XAxisGroupingType {
        Daily,
        Weekly,
        Monthly
    }

    /**
     * Currently selected grouping type for x-axis, initially taken from the saved date selection
     */
    var xAxisGroupingType: XAxisGroupingType =
        when (TrackingSettingsMgr.pumpingTrackingSettings().dateSelectionData) {
            TrackingSetting.DATE_SELECTION_THIS_WEEK -> XAxisGroupingType.Weekly
            TrackingSetting.DATE_SELECTION_THIS_MONTH -> XAxisGroupingType.Monthly
            else -> XAxisGroupingType.Daily
        }

    /**
     * Available grouping types for y-axis
     */
    enum class YAxisType {
        TrackingType,
        Avg,
        Total
    }

    /**
     * Currently selected grouping type for y-axis
     */
    var yAxisType: YAxisType = YAxisType.TrackingType

    /**
     * Title for graph
     *
     * @return Title for graph
     */
    val title: String
        get() = when (yAxisType) {
            YAxisType.TrackingType -> getTrackingString()
            YAxisType.Avg -> getAvgString()
            YAxisType.Total -> getTotalString()
        }

    /**
     * Tracking setting for this dataset
     *
     * @return The tracking setting for this dataset
     */
    abstract fun getTrackingSettings(): TrackingSetting

    /**
     * String to include in graph title for tracking type
     *
     * @return String to include in graph title for tracking type
     */
    abstract fun getTrackingString(): String

    /**
     * String to include in graph title for averages
     *
     * @return String to include in graph title for averages
     */
    abstract fun getAvgString(): String

    /**
     * String to include in graph title for totals
     *
     * @return String to include in graph title for totals
     */
    abstract fun getTotalString(): String

    /**
     * List of tracking entries for this dataset
     *
     * @return The list of tracking entries for this dataset
     */
    abstract fun getTrackingList(): ArrayList<GeneralTracking>

    /**
     * TrackingType for this dataset
     *
     * @return The TrackingType for this dataset
     */
    abstract fun getTrackingType(): TrackingType

    /**
     * Index of series to use as the y-axis value
     */
    var yAxisDisplayKeyIndex = 0

    /**
     * Minimum x-axis value
     */
    lateinit var minXValue: Number

    /**
     * Maximum x-axis value
     */
    lateinit var maxXValue: Number

    /**
     * Minimum y-axis value
     */
    lateinit var minYValue: Number

    /**
     * Maximum y-axis value
     */
    lateinit var maxYValue: Number

    /**
     * Keys for all series available in this dataset
     *
     * @return Keys for all series available in this dataset
     */
    var seriesKeys = ArrayList<String>()

    /**
     * Data points from all series available in this dataset (seriesKeys and seriesData must have same count)
     *
     * @return Data points from all series available in this dataset
     */
    var seriesData = ArrayList<ArrayList<DataPoint<String, Number>>>()

    /**
     * Texts for the tick labels
     *
     * @return Texts for the tick labels
     */
    var tickLabelTexts: ArrayList<String>? = null

    /**
     * Index of the selected x-axis grouping type
     */
    var xAxisDisplayKeyIndex = 2

    init {
        // Overwrites the default of 2. This works because xAxisGroupingType is declared and
        // initialised earlier, so it is already set.
        xAxisDisplayKeyIndex = xAxisGroupingType.ordinal
    }

    /**
     * Visual property that will be used to set the annotations
     *
     * @return Color of annotation
     */
    abstract fun annotationColor(): Int

    /**
     * Font size in which to provide annotations
     *
     * @return Font size of annotation
     */
    internal var annotationFontSize: Float? = null

    /**
     * Comparator used to sort a set of data points
     *
     */
    internal var dataPointComparator: Comparator<DataPoint<*, *>>? = null

    /**
     * Creates a line series titled with the series key at the given index
     *
     * @param index Series index to be created
     * @return LineSeries object
     */
    fun seriesAtIndex(index: Int): Series<*> {
        val series = LineSeries()
        series.style.pointStyle.setPointsShown(true)
        // The title is the raw key string, e.g. SERIES_KEY_AVG.
        series.setTitle(seriesKeys[index])
        return series
    }

    /**
     * Set up data source for this dataset
     *
     */
    fun setupDataSourceWithBaby() {
        rebuildDataPointsInBackground()
    }

    fun updateDisplayKey() {
        yAxisDisplayKeyIndex = when (yAxisType) {
            // indexOf gives -1 when the key is absent. findMinMaxValues then needs this to be a
            // real index, so seriesKeys must already hold the key.
            YAxisType.TrackingType -> seriesKeys.indexOf(SERIES_KEY_TRACKING)
            YAxisType.Avg -> seriesKeys.indexOf(SERIES_KEY_AVG)
            YAxisType.Total -> seriesKeys.indexOf(SERIES_KEY_TOTAL)
        }
        findMinMaxValues()
    }

    /**
     * Build x axis for the current grouping type
     *
     * @param context Context used to resolve the label color
     * @return Axis object for use along the x-axis
     */
    fun xAxisFromGroupingType(context: Context?): Axis<Double, Double> {
        val calendar = Calendar.getInstance()
        calendar.time = Date()

        var xAxis: Axis<Double, Double>

        // Without data, the axis ends at the current time.
        val endDateBackup = latestDate ?: Date()

        val util = DateUtility
        val zeroXValue: BaseDateTime

        if (xAxisGroupingType.ordinal == XAxisGroupingType.Weekly.ordinal) {
            if (earliestDate != null) {
                zeroXValue = DateTime(earliestDate)
            } else {
                calendar.set(Calendar.DAY_OF_WEEK, 0)
                val futureDate = calendar.time
                zeroXValue = DateTime(util.addDaysToDate(futureDate, -6))
            }
            val secsPerWeek: Long = 60 * 60 * 24 * 7
            // 604800 seconds times 1000 is one week in milliseconds. Integer division truncates,
            // so whole weeks only: 20 days gives 2.
            val maxXRange = (DateTime(endDateBackup).millis - zeroXValue.millis) / (secsPerWeek * 1000)

            xAxis =
                CategoryAxis(NumberRange(0.0, if (maxXRange < 1) 1.0 else maxXRange.toDouble()))
            // Initially shows the last 6 categories plus 2 spare, e.g. maxXRange 10 shows 4 to 12.
            xAxis.defaultRange =
                NumberRange((maxXRange - 6).toDouble(), (maxXRange + 2).toDouble())
        } else if (xAxisGroupingType.ordinal == XAxisGroupingType.Monthly.ordinal) {
            if (earliestDate != null) {
                zeroXValue = DateTime(earliestDate)
            } else {
                // A lenient Calendar resolves day 0 to the last day of the previous month.
                calendar[Calendar.DAY_OF_MONTH] = 0
                val futureDate = calendar.time
                zeroXValue = DateTime(util.addDaysToDate(futureDate, -6))
            }
            val endDate = DateTime(endDateBackup).toDate()
            val startDate = zeroXValue.toDate()
            // End date goes first, matching the argument order used in buildDataPoints.
            val maxXRange = DateUtility.getNumMonthsBetweenTwoDates(endDate, startDate)

            val startingRange = -6.0

            // The monthly range starts at -6 and no default range is set, unlike the weekly and
            // daily axes.
            xAxis =
                CategoryAxis(NumberRange(startingRange, maxXRange.toDouble()))
        } else {
            if (earliestDate != null) {
                zeroXValue = DateTime(earliestDate)
            } else {
                var futureDate = calendar.time

                futureDate = util.addDaysToDate(futureDate, -6)
                zeroXValue = DateTime(futureDate)
            }
            val secsPerDay: Long = 60 * 60 * 24
            // Whole days between earliest and latest, truncated. A span under one day is widened
            // to 1 below.
            val maxXRange = (DateTime(endDateBackup).millis - zeroXValue.millis) / (secsPerDay * 1000)
            xAxis =
                CategoryAxis(NumberRange(0.0, if (maxXRange <= 0) 1.0 else maxXRange.toDouble()))
            xAxis.setDefaultRange(
                NumberRange(
                    (maxXRange - 6).toDouble(),
                    (maxXRange + 2).toDouble()
                )
            )
        }
        xAxis.majorTickFrequency = 1.0f.toDouble()
        val gridlineStyle = xAxis.style.gridlineStyle
        val tickStyle = xAxis.style.tickStyle

        // Without a context, the label keeps the library's default color.
        if (context != null) {
            tickStyle.labelColor =
                ContextCompat.getColor(context, R.color.chartGray)
        }
        tickStyle.labelTextSize = 10.0f
        // The grouping name is only a size hint for label layout, not an actual label.
        xAxis.expectedLongestLabel = xAxisGroupingType.toString()
        xAxis.style.titleStyle.margin = 0.0f
        xAxis.style.titleStyle.padding = 0.0f

        xAxis.enableAnimation(true)
        xAxis.enableGesturePanning(true)
        xAxis.enableGestureZooming(true)
        xAxis.enableBouncingAtLimits(false)
        xAxis.setTickMarkClippingModeHigh(TickMark.ClippingMode.TICKS_AND_LABELS_PERSIST)
        xAxis.setTickMarkClippingModeLow(TickMark.ClippingMode.TICKS_AND_LABELS_PERSIST)
        gridlineStyle.setGridlinesShown(false)

        return xAxis
    }

    /**
     * Set the value of the x-axis grouping (rebuild dataset if willRebuildDataPoints == true)
     *
     * @param xAxisGroupingType The value to set the x-axis grouping to
     * @param willRebuildDataPoints True to rebuild the dataset and recalculate ranges
     */
    open fun xAxisValueChanged(xAxisGroupingType: XAxisGroupingType, willRebuildDataPoints: Boolean) {
        // With willRebuildDataPoints false, the existing series still reflect the previous
        // grouping until a rebuild.
        this.xAxisGroupingType = xAxisGroupingType
        xAxisDisplayKeyIndex = xAxisGroupingType.ordinal
        if (willRebuildDataPoints) {
            rebuildDataPointsInBackground()
        }
    }

    /**
     * Set the value of the y-axis
     *
     * @param yAxisType The value of the y-axis (tracking, avg, or total)
     */
    fun yAxisValueChanged(yAxisType: YAxisType) {
        // All three series are built together, so switching the y-axis only reselects a series and
        // recomputes ranges without rebuilding.
        this.yAxisType = yAxisType
        updateDisplayKey()
    }

    internal var isLoadingData = false

    /**
     * Rebuild the graph dataset in the background
     */
    abstract fun rebuildDataPointsInBackground()

    open fun buildDataPoints() {
        // Stays -1 when there is nothing to show, because updateDisplayKey is only reached when
        // data was built.
        yAxisDisplayKeyIndex = -1
        val tableSectionsToUse = ArrayList<TrackingDailyTableSection>()
        var canShowData = false
        val trackingList = getTrackingList()
        val trackingListLength = trackingList.size
        if (trackingListLength > 0) {
            val sections = GeneralTableSectionManager.dailyTableSectionsWithEmptySlots(
                trackingList,
                getTrackingType()
            )
            tableSectionsToUse.addAll(sections)
            if (sections.size == 0) {
                //                no need to show graph if there's no data
                seriesData.clear()
                seriesKeys.clear()
            } else {
                canShowData = true
            }
        } else {
            seriesData.clear()
            seriesKeys.clear()
        }

        if (canShowData) {
            // The ascending sort makes [0] the earliest section and the last index the latest one.
            // The matching loop below depends on this order.
            tableSectionsToUse.sortBy { it.date }

            val cal = GregorianCalendar()
            val trackingCountDps: ArrayList<DataPoint<String, Number>> = ArrayList()
            val trackingAvgDps: ArrayList<DataPoint<String, Number>> = ArrayList()
            val trackingTotalDps: ArrayList<DataPoint<String, Number>> = ArrayList()

            earliestDate = tableSectionsToUse[0].date
            latestDate = tableSectionsToUse[tableSectionsToUse.size - 1].date
            val endDate = latestDate!!
            // dateTitle must be non-null for the summary sections below.
            val baby = getTrackingSettings()

            var currentTableStartDate: Date
            var currentEndTableDate: Date
            if (xAxisGroupingType == XAxisGroupingType.Weekly) {
                // When the data spans under 5 weeks, the first bucket starts 5 weeks before the
                // earliest entry, so a short history still shows several buckets. The monthly and
                // daily branches below apply the same rule.
                val futureDate =
                    DateUtility.addWeeksToDate(
                        cal,
                        earliestDate!!,
                        if (DateUtility.getNumWeeksBetweenTwoDates(
                                endDate,
                                earliestDate!!
                            ) < 5.0f
                        ) -5 else 0
                    )
                // A weekly bucket runs from the first day of the week up to the first day of the
                // next week.
                currentTableStartDate =
                    DateUtility.getFirstDateOfWeekFrom(cal, futureDate)
                currentEndTableDate = DateUtility.getFirstDateOfNextWeekFrom(
                    cal,
                    futureDate
                )
            } else if (xAxisGroupingType == XAxisGroupingType.Monthly) {
                val futureDate =
                    DateUtility.addMonthsToDate(
                        cal,
                        earliestDate!!,
                        if (DateUtility.getNumMonthsBetweenTwoDates(
                                endDate,
                                earliestDate!!
                            ) < 5.0f
                        ) -5 else 0
                    )
                currentTableStartDate =
                    DateUtility.getFirstDateOfMonthFrom(cal, futureDate)
                currentEndTableDate = DateUtility.getFirstDateOfNextMonthFrom(
                    cal,
                    futureDate
                )
            } else {
                var futureDate =
                    DateUtility.addDaysToDate(
                        cal,
                        earliestDate!!,
                        if (DateUtility.getNumDaysBetweenTwoDates(
                                endDate,
                                earliestDate!!
                            ) < 5.0f
                        ) -5 else 0
                    )
                // A daily bucket runs from midnight up to the next midnight.
                currentTableStartDate =
                    DateUtility.midnight(cal, futureDate)
                futureDate =
                    DateUtility.addDaysToDate(futureDate, 1)
                currentEndTableDate =
                    DateUtility.midnight(cal, futureDate)
            }

            val todayDate = DateUtility.todayDate
            var tableDate: TrackingDailyTableSection? = null
            var tableIndex = 0

            // Buckets keep coming until every section is consumed and the bucket start reaches
            // today. This means days, weeks or months with no entries up to today still produce
            // points.
            while (tableIndex < tableSectionsToUse.size || currentTableStartDate.before(todayDate)) {
                val tableSection: TrackingSummaryTableSection =
                    TrackingSummaryTableSection.trackingSummaryTableSection(
                        baby.dateTitle!!,
                        currentTableStartDate,
                        currentEndTableDate
                    )
                Timber.d("Startdate is $currentTableStartDate \nEndDate is $currentEndTableDate")

                val trackingForDay = ArrayList<TrackingDailyTableSection>()
                var willContinueBuildSections = true
                while (willContinueBuildSections && tableIndex < tableSectionsToUse.size) {

                    // Matches sections in [start, end): the start is inclusive through the
                    // equality test and the end is exclusive. tableIndex advances once per match,
                    // so it counts the sections consumed so far. This relies on the ascending
                    // sort.
                    for (i in tableIndex until tableSectionsToUse.size) {
                        tableDate = tableSectionsToUse[i]
                        if (((tableDate!!.date!!.before(currentEndTableDate)) && (tableDate!!.date!!.after(
                                currentTableStartDate
                            ))) || tableDate!!.date == currentTableStartDate
                        ) {
                            trackingForDay.add(tableDate!!)
                            tableIndex++
                            Timber.d("added tablesection")
                        }
                    }

                    val dataPointXValue = dataPointXValueWithStartDate(currentTableStartDate)

                    // tableDate is the last element the for loop scanned, which is always the
                    // final section in the list, not the last one matched. The inner while
                    // guarantees at least one iteration, so it is non-null here.
                    val willBuildDataPnt = tableDate!!.date!!.after(currentTableStartDate)
                    // keep collecting while the last section is not past the period start
                    if (!willBuildDataPnt && tableIndex < tableSectionsToUse.size) {
                        continue
                    }

                    // Empty buckets get zero in all three series. That keeps the three lists the
                    // same length and aligned with the same x categories.
                    if (trackingForDay.size > 0) {
                        tableSection.calculateSummary(
                            trackingForDay,
                            SummaryType.summaryTypeFromInt(baby.summaryType)
                        )
                            Timber.d("feeding count amount ${tableSection.countAmount}")
                            val trackingCount =
                                DataPoint<String, Number>(dataPointXValue, tableSection.countAmount)
                            val trackingAvg =
                                DataPoint<String, Number>(dataPointXValue, tableSection.averageAmount)
                            val trackingTotal =
                                DataPoint<String, Number>(dataPointXValue, tableSection.totalAmount)
                            trackingCountDps.add(trackingCount)
                            trackingAvgDps.add(trackingAvg)
                            trackingTotalDps.add(trackingTotal)
                    }
                    else {
                            val trackingCount = DataPoint<String, Number>(dataPointXValue, 0)
                            val trackingAvg = DataPoint<String, Number>(dataPointXValue, 0)
                            val trackingTotal = DataPoint<String, Number>(dataPointXValue, 0)
                            trackingCountDps.add(trackingCount)
                            trackingAvgDps.add(trackingAvg)
                            trackingTotalDps.add(trackingTotal)

                        }

                    willContinueBuildSections = false

                }
                if (willContinueBuildSections) {
                    val emptyXValue = dataPointXValueWithStartDate(currentTableStartDate)
                    trackingCountDps.add(DataPoint(emptyXValue, 0))
                    trackingAvgDps.add(DataPoint(emptyXValue, 0))
                    trackingTotalDps.add(DataPoint(emptyXValue, 0))
                }

                // Both bounds move by one unit, so every bucket keeps the same width.
                when(xAxisGroupingType) {
                    XAxisGroupingType.Weekly -> {
                        currentTableStartDate = DateUtility.addWeeksToDate(
                            cal, currentTableStartDate!!, 1
                        )
                        currentEndTableDate = DateUtility.addWeeksToDate(
                            cal, currentEndTableDate!!, 1
                        )
                    }
                    XAxisGroupingType.Monthly -> {
                        currentTableStartDate = DateUtility.addMonthsToDate(
                            cal, currentTableStartDate!!, 1
                        )
                        currentEndTableDate = DateUtility.addMonthsToDate(
                            cal, currentEndTableDate!!, 1
                        )
                    }
                    else -> {
                        currentTableStartDate = DateUtility.addDaysToDate(
                            cal, currentTableStartDate!!, 1
                        )
                        currentEndTableDate = DateUtility.addDaysToDate(
                            cal, currentEndTableDate!!, 1
                        )
                    }
                }



                // After advancing, once every section is consumed and the next bucket starts today,
                // a zero point is appended for it, labelled with the advanced start date.
                if (tableIndex >= tableSectionsToUse.size && currentTableStartDate.compareTo(todayDate) == 0) {
                    val trackingCount = DataPoint<String, Number>(dataPointXValueWithStartDate(currentTableStartDate), 0)
                    val trackingAvg = DataPoint<String, Number>(dataPointXValueWithStartDate(currentTableStartDate), 0)
                    val trackingTotal = DataPoint<String, Number>(dataPointXValueWithStartDate(currentTableStartDate), 0)
                    trackingCountDps.add(trackingCount)
                    trackingAvgDps.add(trackingAvg)
                    trackingTotalDps.add(trackingTotal)
                }
            }

            // The three lists are always appended together, so either all three keys are added or
            // none. Keys go in the fixed order tracking, avg, total, which keeps seriesKeys and
            // seriesData index-aligned.
            val newKeys = ArrayList<String>(3)
            val data = ArrayList<ArrayList<DataPoint<String, Number>>>(3)
            if (trackingCountDps.size > 0) {
                newKeys.add(SERIES_KEY_TRACKING)
                data.add(trackingCountDps)
            }
            if (trackingAvgDps.size > 0) {
                newKeys.add(SERIES_KEY_AVG)
                data.add(trackingAvgDps)
            }
            if (trackingTotalDps.size > 0) {
                newKeys.add(SERIES_KEY_TOTAL)
                data.add(trackingTotalDps)
            }
            // Whole new lists are assigned rather than the old ones being cleared and refilled.
            // Anything still holding the previous lists keeps the old data.
            seriesKeys = newKeys
            seriesData = data
            updateDisplayKey()
        }
        // Cleared on every path, including when there is nothing to show.
        isLoadingData = false

    }

    /**
     * The returned text is the x category key for the bucket. Weekly shows start through start
     * plus 6 days, e.g. a week starting on the 3rd ends on the 9th. Monthly uses "MMM, yyyy". A
     * current period gets a second line.
     */
    fun dataPointXValueWithStartDate(startDate: Date): String {
        val cal = Calendar.getInstance()
        cal.time = Date()
        var displayDate: String
        val util = DateUtility

        when (xAxisGroupingType) {
            XAxisGroupingType.Weekly -> {
                val endDate = util.addDaysToDate(
                    util.addWeeksToDate(startDate, 1),
                    -1
                )
                displayDate = "${DateUtility.dateString(startDate, "MMM d")} - ${DateUtility.dateString(
                    endDate,
                    "MMM d"
                )}"
                displayDate =
                    if (util.isThisWeek(startDate)) "${displayDate}\n(This Week)" else "${displayDate}"
            }
            XAxisGroupingType.Monthly -> {
                displayDate =
                    if (util.isThisMonth(startDate)) "${DateUtility.dateString(
                        startDate,
                        "MMM, yyyy"
                    )}\n(This Month)" else "${DateUtility.dateString(
                        startDate,
                        "MMM, yyyy"
                    )}"
            }
            else -> {
                displayDate =
                    if (util.isToday(startDate)) "${DateUtility.dateString(
                        startDate,
                        "MMM d"
                    )}\n(Today)" else "${DateUtility.dateString(startDate, "MMM d")}"
            }
        }
        return displayDate
    }

    /**
     * Find the min and max values for the graph dataset
     */
    fun findMinMaxValues() {
        minXValue = 0.0f
        // Two extra categories of room past the points, e.g. 7 points gives 9. Without a series at
        // yAxisDisplayKeyIndex, this counts as zero points.
        maxXValue = (seriesData.getOrNull(yAxisDisplayKeyIndex)?.size ?: 0) + 2
        minYValue = 0.0f
        // Y range of 0 to 50 when there is no series data.
        maxYValue = 50.0f
        val sectionsWereEmpty = seriesData.size == 0
        if (!sectionsWereEmpty) {
            //            start with a maximum of at least 1
            var curMaxYValue = 1.0f
            seriesData[yAxisDisplayKeyIndex].forEach {
                // Only a value at or above the running max moves it, and the new max is always
                // above that value. The result is the largest value padded: 8 gives 9, 40 gives
                // 46, and all zeros leave 1.
                if (it.y.toFloat() >= curMaxYValue) {
                    if (it.y.toFloat() <= 10) {
                        //          small values get a padding of 1
                        curMaxYValue = it.y.toFloat() + 1
                    } else {
                        //          or multiply 1.15f times the max value, for comfortable padding
                        curMaxYValue = it.y.toFloat() * 1.15f
                    }
                }
            }
            maxYValue = curMaxYValue
        }
    }

    /**
     * These serve as both series keys and series titles. Their order in seriesKeys follows the
     * order they are added in buildDataPoints.
     */
    val SERIES_KEY_TRACKING = "SERIES_KEY_TRACKING"
    val SERIES_KEY_AVG = "SERIES_KEY_AVG"
    val SERIES_KEY_TOTAL = "SERIES_KEY_TOTAL"
}

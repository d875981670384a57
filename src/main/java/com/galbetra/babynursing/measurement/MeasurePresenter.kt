/*
 * Turns stored baby measurement documents (weight, height, head size) into chart points,
 * percentile growth curves, month-sectioned list rows with growth ratios, and display strings.
 * getMeasureData loads a baby's records through MeasureCouchMgr, optionally putting the birth
 * record first. buildDataPoints maps each record to (months since birthday, value in the user's
 * preferred unit). buildGrowthDataSeries loads percentile curves from GrowthChartManager, styles
 * them through titleForSeriesIndex and seriesAtIndex, and posts labels and lines to the chart on
 * the UI thread. Both build methods overwrite the shared maxX/maxY fields, so whichever ran last
 * decides their values. The companion object formats the raw stored fields as text without any
 * unit conversion.
 */
package com.galbetra.babynursing.measurement

import android.content.Context
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.couchbase.lite.Document
import com.galbetra.babynursing.R
import com.galbetra.babynursing.managers.Conversion
import com.galbetra.babynursing.managers.GrowthChartManager
import com.galbetra.babynursing.managers.ModelMgr
import com.galbetra.babynursing.model.BabySize
import com.galbetra.babynursing.model.CurrentBaby
import com.galbetra.babynursing.model.UserSettings
import com.galbetra.babynursing.types.HeadSizeType
import com.galbetra.babynursing.types.HeightType
import com.galbetra.babynursing.types.MeasureType
import com.galbetra.babynursing.types.WeightType
import com.galbetra.babynursing.utils.DateUtility
import com.rentavan.charts.Annotation
import com.rentavan.charts.Axis
import com.rentavan.charts.DataPoint
import com.rentavan.charts.LineSeries
import com.rentavan.charts.LineSeriesStyle
import com.rentavan.charts.NumberAxis
import com.rentavan.charts.NumberRange
import com.rentavan.charts.Series
import com.rentavan.charts.ShinobiChart
import com.rentavan.charts.SimpleDataAdapter
import java.text.SimpleDateFormat
import java.util.Locale
import kotlin.jvm.internal.Ref
import timber.log.Timber

class MeasurePresenter {

    /**
     * Largest month and value seen by the last build call; buildDataPoints resets both to 1.0, so
     * neither drops below 1 there, while buildGrowthDataSeries resets maxY to 0 and raises it from
     * the curve points.
     */
    var maxX = 1.0f
    var maxY = 1.0f
    /**
     * Keyed by an Int; clearCaches empties each stored list before emptying the map itself.
     */
    var lineSeriesCache: HashMap<Int, List<Series<*>>>
    /**
     * Maps a measure type to the percentile-title-to-label map that buildGrowthDataSeries builds
     * for that type.
     */
    var annotationsHashMapHolder: HashMap<Int, HashMap<String, Annotation>>
    /**
     * SimpleDateFormat keeps mutable state, so these shared formatters should be used from one
     * thread at a time; Locale.US fixes the English day and month names.
     */
    val stf = SimpleDateFormat("EEE dd, h:mm a", Locale.US)
    /**
     * Month abbreviation plus four-digit year; getSectionList uses this text as the grouping key,
     * so two records fall in one section only if this string matches.
     */
    val sdf2 = SimpleDateFormat("MMM, yyyy", Locale.US)

    init {
        lineSeriesCache = HashMap(3)
        annotationsHashMapHolder = HashMap(3)
    }

    fun buildChart(context: Context, measureType: Int) {
        val seriesList = ArrayList<Series<*>>(9)
    }


    //HeadSize
    private fun calcHeadSizeInches(value1: Number, value2: Number, unitType: String) : Float {
        //convert
        var result = 0.0f
        // For inches, value2 holds thousandths: 15 and 250 give 15 + 0.25 = 15.25. Both inputs are
        // truncated with toInt, and a unit that matches neither branch returns 0.
        if(unitType == HeadSizeType.In.typeName) {
                result = value1.toInt() + (value2.toInt() * .001f)
        }
        else if(unitType == HeadSizeType.Cm.typeName) {
            //make sure no fractions.
            result = (value1.toInt() + (value2.toInt() * .1f))
            // For centimeters, value2 is tenths, so 38 and 5 become 38.5 cm before the conversion
            // to inches.
            result = Conversion.convertToInchFromCm(result)
        }
        return result
    }

    /**
     * Goes through inches, so a centimeter entry is converted cm to inches and back;
     * buildDataPoints also uses it for head size shown in centimeters.
     */
    private fun calcHeightCm(value1: Number, value2: Number, unitType: String) : Float {
        val inValue = calcHeightInches(value1,value2,unitType)
        return Conversion.convertToCmFromInch(inValue)
    }

    //convert to inches *check imperial
    private fun calcHeightInches(value1: Number, value2: Number, unitType: String) : Float {
        //convert
        var result = 0.0f
        // value2 is whole inches here: 2 ft and 3 give 2 * 12 + 3 = 27 inches.
        if(unitType == HeightType.FtIn.typeName) {
            result = (value1.toInt() * 12.0f) + (value2.toInt()).toFloat()
        }
        else if(unitType == HeightType.In.typeName) {
            // Same thousandths rule as head size: 20 and 500 give 20.5 inches.
            result = value1.toInt() + (value2.toInt() * .001f)
        }
        else if(unitType == HeightType.Cm.typeName) {
            //make sure no fractions.
            result = (value1.toInt() + (value2.toInt() * .1f))
            result = Conversion.convertToInchFromCm(result)
        }
        return result
    }

    /**
     * Every unit except kilograms is first normalized to ounces and then converted; inputs keep
     * their fractions because toFloat is used instead of toInt.
     */
    private fun calcWeightKg(value1: Number, value2: Number, unitType: String) : Float {
        //convert to ounces
        var result = 0.0f
        // 7 lb 8 oz gives 7 * 16 + 8 = 120 ounces.
        if(unitType == WeightType.LbOz.typeName) {
            result = (value1.toFloat() * 16.0f) + value2.toFloat()
        } else if(unitType == WeightType.Oz.typeName) {
            // value2 is tenths of an ounce: 120 and 5 give 120.5.
            result = value1.toFloat() + (value2.toFloat() * .1f)
        } else if(unitType == WeightType.Lb.typeName) {
            // value2 is tenths of a pound: 7 and 5 give 7.5 lb, which is 120 ounces.
            result = ((value1.toFloat()) + (value2.toFloat() * .1f)) * 16f
        } else { //kg
            // Any unit not matched above is read as kilograms with value2 in hundredths, so 3 and
            // 40 give 3.40 and return without conversion.
            return value1.toFloat() + (value2.toFloat() * .01f)
        }
        //now convert oz to kg
        result = Conversion.convertToKgFromOz(result)
        return result
    }


    private fun calcWeightLb(value1: Number, value2: Number, unitType: String) : Float {
        //convert to ounces
        var result = 0.0f
        // Pounds and ounces go straight to decimal pounds: 7 lb 8 oz gives 7 + 8 / 16 = 7.5.
        if(unitType == WeightType.LbOz.typeName) {
            result = (value1.toFloat()) + (value2.toFloat() / 16f)
            return result
        } else if(unitType == WeightType.Oz.typeName) {
            result = value1.toFloat() + (value2.toFloat() * .1f)
        } else if(unitType == WeightType.Kg.typeName) {
            // Kilograms use hundredths in value2 and are turned into ounces, which the division
            // below brings to pounds.
            result = (value1.toFloat() + (value2.toFloat() * .01f))
            result = Conversion.convertToOzFromKg(result)
        } else { //lb
            // Any other unit is read as pounds with value2 in tenths and returned unchanged: 7 and
            // 5 give 7.5.
            result = value1.toFloat() + (value2.toFloat() * .1f)
            return result
        }
        //now convert oz to lb
        result /= 16f
        return result
    }

    /**
     * Gives the weight in ounces; inputs are truncated with toInt, so a stored 7.9 counts as 7,
     * and an unmatched unit gives 0.
     */
    private fun calcWeightOz(value1: Number, value2: Number, unitType: String) : Float {
        //convert to ounces
        var result = 0.0f
        if(unitType == WeightType.LbOz.typeName) {
            result = (value1.toInt() * 16.0f) + (value2.toInt()).toFloat()
        }
        else if(unitType == WeightType.Lb.typeName) {
            result = ((value1.toInt()) + (value2.toInt() * .1f)) * 16f
        }
        else if(unitType == WeightType.Oz.typeName) {
            result = value1.toInt() + (value2.toInt() * .1f)
        }
        else if(unitType == WeightType.Kg.typeName) {
            // Kilograms with value2 in hundredths are converted and returned at once, skipping the
            // shared return below.
            result = value1.toInt() + (value2.toInt() * .01f)
            return Conversion.convertToOzFromKg(result)
        }

        return result
    }

    /**
     * Builds the list shown with month headers. records must not be empty because records[0] is
     * read unconditionally; getMeasureData checks the size first.
     */
    private fun getSectionList(records: ArrayList<Document>, measureType: Int) : ArrayList<Any> {
        val results = ArrayList<Any>()
        val first = ModelMgr.docToModel(records[0], BabySize::class.java)
        var sectionTitle = sdf2.format(first.startTime)

        // Seeded from the first record, so that record is compared with itself and gets a growth
        // of 0 (or 0 when its measure is not positive).
        var lastAmt = calcMeasure(first, measureType)

        for(record in records) {
            val me = ModelMgr.docToModel(record, BabySize::class.java)
            val sectionTitle2 = sdf2.format(me.startTime)
            // A header is added after the records of the month it names; reversing the list later
            // puts it in front of them.
            if(sectionTitle2 != sectionTitle) {
                results.add(MeasureHeader(sectionTitle))
                sectionTitle = sectionTitle2
            }
            // Growth is relative to the record just before this one in input order, measured in
            // ounces or inches whatever the user's unit.
            me.growth = calcGrowth(lastAmt, me, measureType)
            lastAmt = calcMeasure(me, measureType)
            results.add(me)
        }
        results.add(MeasureHeader(sectionTitle))
        // Example: input A and B from one month and C from the next gives A, B, H1, C, H2, which
        // reverses to H2, C, H1, B, A, so each header leads its group and the input order is
        // flipped.
        results.reverse()
        return results
    }

    /**
     * x is whole or fractional months since CurrentBaby's birthday as returned by DateUtility, y
     * is the value in the unit chosen in UserSettings; maxX and maxY end as the largest x and y,
     * but never below 1.
     */
    fun buildDataPoints(measureType: Int): ArrayList<DataPoint<Float,Float>> {
        maxX = 1.0f
        maxY = 1.0f
        // Without headers the list holds the raw documents, birth record included, which the
        // filterIsInstance calls below rely on.
        val records = getMeasureData(measureType, false)

        val dataPoints = ArrayList<DataPoint<Float,Float>>(records.size)
        if(measureType == MeasureType.HeadSize.ordinal) {

            records
                 .filterIsInstance<Document>()
                 .map { ModelMgr.docToModel(it, BabySize::class.java) }
                 .forEach { record ->
                     val numMonths = DateUtility.getNumMonthsBetweenTwoDates(record.startTime, CurrentBaby.instance.birthday)
                     var yVal = 0.0f
                     // The user's setting picks the output unit, while each record's own type
                     // picks how its two stored numbers are parsed; if the setting matches neither
                     // branch, y stays 0.
                     val sizeType = UserSettings.instance.headsizeMetric
                     if(sizeType == HeadSizeType.Cm.typeName) {
                         // Head size in centimeters reuses the height helper, which parses the
                         // stored numbers with the same per-unit rules.
                         yVal = calcHeightCm(record.headSize1 ?: 0.0f, record.headSize2 ?: 0.0f, record.headSizeType ?: "cm")
                     }
                     else if(sizeType == HeadSizeType.In.typeName) {
                         yVal = calcHeadSizeInches(record.headSize1 ?: 0, record.headSize2 ?: 0, record.headSizeType ?: "in")
                     }

                     // Both maxima start at 1.0, so months and values under 1 never change them.
                     if(numMonths > maxX) {
                         maxX = numMonths
                     }
                     if(yVal > maxY) {
                         maxY = yVal
                     }
                     dataPoints.add(DataPoint(numMonths, yVal))
                 }
        }
        else if(measureType == MeasureType.Height.ordinal) {

            records
                .filterIsInstance<Document>()
                .map { ModelMgr.docToModel(it, BabySize::class.java) }
                .forEach {
                    val numMonths = DateUtility.getNumMonthsBetweenTwoDates(it.startTime, CurrentBaby.instance.birthday)
                    var yVal = 0.0f

                    val heightSizeType = UserSettings.instance.heightMetric

                    // The when has no else branch, so an unrecognized height setting plots the
                    // point at y = 0.
                    when (heightSizeType) {
                        HeightType.Cm.typeName -> {
                            yVal = calcHeightCm(it.height1 ?: 0.0f, it.height2 ?:0.0f, it.heightType ?: "cm")
                        }
                        HeightType.In.typeName -> {
                            yVal = calcHeightInches(it.height1 ?: 0, it.height2 ?:0, it.heightType ?: "in")
                        }
                        HeightType.FtIn.typeName -> {
                            // The percentile curves are in inches, so the point is too.
                            yVal = calcHeightInches(it.height1 ?: 0, it.height2 ?:0, it.heightType ?: "ft.in")
                        }
                    }

                    if(numMonths > maxX) {
                        maxX = numMonths
                    }
                    if(yVal > maxY) {
                        maxY = yVal
                    }
                    dataPoints.add(DataPoint(numMonths, yVal))
                }

        }
        else if(measureType == MeasureType.Weight.ordinal) {
            records
                .filterIsInstance<Document>()
                .map { ModelMgr.docToModel(it, BabySize::class.java) }
                .forEach {
                    val numMonths = DateUtility.getNumMonthsBetweenTwoDates(it.startTime, CurrentBaby.instance.birthday)
                    var yVal = 0.0f

                    val weightSizeType = UserSettings.instance.weightMetric

                    when (weightSizeType) {
                        WeightType.Oz.typeName -> {
                            yVal = calcWeightOz(it.weight1 ?: 0.0f, it.weight2 ?: 0.0f, it.weightType ?: "oz")
                        }
                        WeightType.Kg.typeName -> {
                            yVal = calcWeightKg(it.weight1 ?: 0, it.weight2 ?:0, it.weightType ?: "kg")
                        }
                        // Gives decimal pounds rather than pounds with ounces appended: 120.5 oz
                        // gives 7 lb and 8.5 oz, and 8.5 / 16 = 0.53125, so y = 7.53125.
                        WeightType.LbOz.typeName -> {
                            val ounces = calcWeightOz(it.weight1 ?: 0, it.weight2 ?: 0, it.weightType ?: "lb.oz")
                            val pounds = (ounces / 16f).toInt()
                            val ouncesRemaining = (ounces % 16f)
                            val decimalOunces = ouncesRemaining / 16f
                            yVal = pounds + decimalOunces
                        }
                        WeightType.Lb.typeName -> {
                            yVal = calcWeightLb(it.weight1 ?: 0, it.weight2 ?:0, it.weightType ?: "lb")
                        }
                    }

                    if(numMonths > maxX) {
                        maxX = numMonths
                    }
                    if(yVal > maxY) {
                        maxY = yVal
                    }
                    dataPoints.add(DataPoint(numMonths, yVal))
                }
        }

        return dataPoints
    }

    /**
     * Adds one percentile line per curve that GrowthChartManager supplies, labels each with its
     * percentage, and stores the labels under measureType. The returned list is filled right away,
     * but the labels and chart.addSeries run in the posted blocks.
     */
    fun buildGrowthDataSeries(context: Context, measureType: Int, shinobiChart: ShinobiChart): ArrayList<LineSeries> {
        //get the growth data dictionary
        val growthDict = getGrowthDict(context, measureType)
        val annotations = HashMap<String, Annotation>(9)
        val series = ArrayList<LineSeries>(9)
        val xAxis = shinobiChart.xAxis
        val yAxis = shinobiChart.yAxis
        // Reset to 0 so maxY becomes the highest curve value, replacing whatever buildDataPoints
        // left there.
        maxY = 0.0f
        // Indices 0 through 9 inclusive; titleForSeriesIndex maps 9 to "data", so that index only
        // gets a line if the dictionary holds a "data" key.
        for (i in 0..9) {
            // Mutable holders so the posted lambda can read the label position. Each pass makes
            // new ones, so labels from different lines never share a position.
            val minY = Ref.FloatRef()
            minY.element = 35.0f
            val minX = Ref.FloatRef()

            val growthSeries = SimpleDataAdapter<Float, Float>()
            val coordinates = growthDict[titleForSeriesIndex(i)]
            val percentTitle: String = titleForSeriesIndex(i)
            if (coordinates != null) {
                for (coordinate in coordinates) {
                    // !! throws if a curve point lacks an "x" or "y" entry.
                    val coordinateXDouble = coordinate["x"]!!
                    val coordinateYDouble = coordinate["y"]!!
                    growthSeries.add(DataPoint(coordinateXDouble, coordinateYDouble))
                    // The label goes at the lowest point past month 2 that lies below 35. For
                    // points (1, 20), (3, 18), (6, 22) it lands at (3, 18); if no such point
                    // exists it stays at (0, 35).
                    if (coordinateXDouble > 2.0f) {
                        if (coordinateYDouble < minY.element) {
                            minY.element = coordinateYDouble
                            minX.element = coordinateXDouble
                        }
                    }
                    if (coordinateYDouble > maxY) {
                        maxY = coordinateYDouble
                    }
                }
                val lineSeries = seriesAtIndex(context, i)
                // Replaces the "%"-suffixed title that seriesAtIndex set with the bare percentile
                // text.
                lineSeries.title = percentTitle
                lineSeries.dataAdapter = growthSeries
                series.add(lineSeries)
                // label the percentile line at its lowest point past month 2, then add the line
                (context as AppCompatActivity).runOnUiThread {
                    val textView = TextView(context)
                    val annotation = shinobiChart.annotationsManager.addViewAnnotation(textView, minX.element, minY.element, xAxis, yAxis)
                    textView.textSize = 10.0f
                    // "%%" is a literal percent sign, so "50" shows as "50%".
                    textView.text = String.format("%s%%", percentTitle)
                    annotations[percentTitle] = annotation
                    annotation.yValue = minY.element
                    annotation.xValue = minX.element
                    shinobiChart.addSeries(lineSeries)
                }
            } else {
                Timber.e("coordinates is null")
            }
        }
        // Replaces any earlier label map for this measure type with this new map, which the queued
        // blocks may still be filling.
        annotationsHashMapHolder[measureType] = annotations
        return series
    }

    /**
     * Fractional change from lastAmt: 100 then 110 gives 0.10, and 100 then 90 gives -0.10. A
     * lastAmt of zero or less returns 0, which avoids dividing by zero.
     */
    fun calcGrowth(lastAmt: Float, entry: BabySize, measureType: Int) : Float{
        var result:Float
        if(lastAmt > 0) {
            val measure = calcMeasure(entry, measureType)
            if(measure >= lastAmt) {
                result = (measure - lastAmt) / lastAmt
            } else {
                result = (lastAmt - measure) / lastAmt
                result *= -1
            }
        } else {
            result = 0.0f
        }
        return result
    }

    /**
     * Always in ounces or inches, independent of the user's display setting, so growth ratios stay
     * comparable across records entered in different units.
     */
    fun calcMeasure(entry: BabySize, measureType:Int) : Float{
            var result:Float = 0.0f
            if(measureType == MeasureType.Weight.ordinal) {
                result = calcWeightOz(entry.weight1 ?: 0, entry.weight2 ?: 0, entry.weightType ?: "")
            } else if(measureType == MeasureType.Height.ordinal) {
                result = calcHeightInches(entry.height1 ?: 0, entry.height2 ?: 0, entry.heightType ?: "")
            } else if(measureType == MeasureType.HeadSize.ordinal) {
                result = calcHeadSizeInches(entry.headSize1 ?: 0, entry.headSize2 ?: 0, entry.headSizeType ?: "")
            }
            return result
    }

    /**
     * Inner collections are cleared before the maps, so any code still holding one of those lists
     * or label maps sees it emptied too; the cast assumes every cached list is an ArrayList.
     */
    fun clearCaches() {
        for (key in lineSeriesCache.keys) {
            (lineSeriesCache[key] as ArrayList<Series<*>>).clear()
        }
        lineSeriesCache.clear()
        for (key in annotationsHashMapHolder.keys) {
            annotationsHashMapHolder[key]?.clear()
        }
        annotationsHashMapHolder.clear()
    }

    /**
     * Changes the given axis in place and returns that same object. Double-tap resets it to the 0
     * to 35 default range, and bouncing at the limits is off.
     */
    fun getAxisStyle(context: Context, axis: NumberAxis): NumberAxis {

            val gridlineStyle = axis.style.gridlineStyle
            val tickStyle = axis.style.tickStyle
            gridlineStyle.setGridlinesShown(true)
            tickStyle.labelColor = ContextCompat.getColor(context, R.color.darkerLightGray)
            tickStyle.labelTextSize = 10f
            axis.style.titleStyle.margin = 0f
            axis.enableAnimation(true)
            axis.enableGesturePanning(true)
            axis.enableGestureZooming(true)
            axis.enableBouncingAtLimits(false)
            axis.setDoubleTapBehavior(Axis.DoubleTapBehavior.RESET_TO_DEFAULT_RANGE)
            val defaultRange = NumberRange(0.0, 35.0)
            axis.setDefaultRange(defaultRange)
            return axis
        }

        /**
         * An unknown sex is treated as false, meaning the non-boy curves are used, and an
         * unrecognized measure type falls back to head size.
         */
        fun getGrowthDict(context: Context, measureType: Int): HashMap<String, ArrayList<Map<String, Float>>> {
            if(measureType == MeasureType.Weight.ordinal) {
                return GrowthChartManager.getInstance().weightDataForIsBoy(CurrentBaby.instance.isBoy ?: false, context)
            }
            else if(measureType == MeasureType.Height.ordinal) {
                return GrowthChartManager.getInstance().heightDataForIsBoy(CurrentBaby.instance.isBoy ?: false, context)
            }
            else if(measureType == MeasureType.HeadSize.ordinal) {
                return GrowthChartManager.getInstance().headSizeDataForIsBoy(CurrentBaby.instance.isBoy ?: false, context)
            } else {
                return GrowthChartManager.getInstance().headSizeDataForIsBoy(CurrentBaby.instance.isBoy ?: false, context)
            }
        }

        /**
         * Records come from MeasureCouchMgr for the current baby. With withHeaders the result is
         * the reversed, sectioned list from getSectionList; otherwise it holds the raw documents.
         */
        fun getMeasureData(measureType: Int, withHeaders: Boolean): ArrayList<Any> {
            val start = System.currentTimeMillis()
            val records = MeasureCouchMgr.getMeasureBySizeType(CurrentBaby.instance.id, measureType)
            //check to see if have birth-record in db
            val birthRecord = MeasureCouchMgr.getBirthRecord(CurrentBaby.instance.id)
            if (birthRecord != null) {
                // The birth record is added only if it holds a unit for this measure, and it goes
                // at index 0 so it comes first.
                if (measureType == MeasureType.Weight.ordinal && birthRecord.getProperty("weightType") != null
                    || measureType == MeasureType.Height.ordinal && birthRecord.getProperty("heightType") != null
                    || measureType == MeasureType.HeadSize.ordinal && birthRecord.getProperty("headSizeType") != null
                    )  {
                    records.add(0, birthRecord)
                }
            }
            var result = ArrayList<Any>(records.size)
            if (withHeaders) {
                // Empty results skip getSectionList, which would otherwise read records[0].
                result = if(records.size > 0) getSectionList(records, measureType) else ArrayList<Any>()
            } else {
                result.addAll(records)
            }

            val stop = System.currentTimeMillis()
            Timber.d("Query for $measureType returns ${records.size} records in ${stop - start} ms")
            return result
        }

        fun getMeasureTimeString(babySize: BabySize): String {
            // size type 1 marks the birth record, a missing size type counts as 2
            return if((babySize.sizeType?.toInt() ?: 2) == 1) {
                "At Birth"
            } else {
                val timeString: String = stf.format(babySize.startTime)
                // The "Doctor Visit - " prefix is added when isFromDrVisit finds any visit field
                // set.
                String.format("%s%s", if(isFromDrVisit(babySize)) "Doctor Visit - " else "", timeString)
            }
        }

        /**
         * Builds text such as "Height (" + heightMetric + ")"; an unrecognized type falls back to
         * the weight title.
         */
        fun getYTitle(measureType: Int): String {
            val title: String = if (measureType == MeasureType.Weight.ordinal) {
                String.format("%s (%s)", "Weight", UserSettings.instance.weightMetric)
            }
            else if (measureType == MeasureType.Height.ordinal) {
                String.format("%s (%s)", "Height", UserSettings.instance.heightMetric)
            }
            else if (measureType == MeasureType.HeadSize.ordinal) {
                String.format("%s (%s)", "HeadSize", UserSettings.instance.headsizeMetric)
            } else {
                String.format("%s (%s)", "Weight", UserSettings.instance.weightMetric)
            }
            return title
        }

    fun isFromDrVisit(babySize: BabySize?) : Boolean {
        if(babySize == null) return false
        // True when any one of the three visit fields is present; a null entry counts as false.
        return babySize.weightDrVisit != null || babySize.heightDrVisit != null || babySize.headsizeDrVisit != null
    }

    fun seriesAtIndex(context: Context, index: Int): LineSeries {
        val percentTitle = titleForSeriesIndex(index)
        val newSeries = LineSeries()
        val style: LineSeriesStyle = newSeries.style as LineSeriesStyle
        // The 3rd, 50th and 97th percentiles get the highlight color, other percentiles get the
        // faint color, and "data" gets visible points, a wider line, single-point selection and a
        // crosshair.
        when (percentTitle) {
            "3", "97", "50"
            -> {
                style.lineWidth = 1f
                style.lineColor = ContextCompat.getColor(context, if (percentTitle == "3" || percentTitle == "97" || percentTitle == "50") R.color.lineSeriesColorFor97_3_50 else R.color.seventyWhite)

            }
            "data" -> {
                style.pointStyle.setPointsShown(true)
                style.pointStyle.color = ContextCompat.getColor(context, R.color.dataLineSeriesColor)
                style.pointStyle.innerColor = ContextCompat.getColor(context, R.color.dataLineSeriesInnerColor)
                style.lineColor = ContextCompat.getColor(context, R.color.dataLineSeriesColor)
                style.lineWidth = 3f
                newSeries.gestureSelectionMode = Series.GestureSelectionMode.POINT_SINGLE
                newSeries.isCrosshairEnabled = true
            }
            else -> {
                style.lineWidth = 1f
                style.lineColor = ContextCompat.getColor(context, R.color.seventyWhite)
            }
        }
        // Only percentile lines get the "%" suffix, for example "25%".
        if (percentTitle != "data") {
            newSeries.title = percentTitle + "%"
        }

        newSeries.style = style
        return newSeries

    }

    /**
     * Maps indices 0 through 8 to the percentiles 3, 5, 10, 25, 50, 75, 90, 95, 97; any other
     * index gives "data".
     */
    fun titleForSeriesIndex(index: Int): String {
        var result = "data"
        when (index) {
            0 ->
                result = "3"
            1 ->
                result = "5"
            2 ->
                result = "10"
            3 ->
                result = "25"
            4 ->
                result = "50"
            5 ->
                result = "75"
            6 ->
                result = "90"
            7 ->
                result = "95"
            8 ->
                result = "97"
        }
        return result
    }

    companion object {
        /**
         * Eighths of an inch, indexed by thousandths / 125.
         */
        private val fractions = arrayOf("0", "1/8", "1/4", "3/8", "1/2", "5/8", "3/4", "7/8")

        private fun getFraction(h: Int) : String {
            var result = ""
            // h is thousandths of an inch and is rounded down to an eighth: 375 and 400 both give
            // index 3, " 3/8". Values under 125 or over 875 give an empty string, so index 0 is
            // never used.
            if(h in 125..875) {
                val index = h / 125
                result = " " + fractions[index]
            }
            return result
        }



        private fun getHeadSize(measure: BabySize) : String {
            var result = ""
            if(measure.headSizeType == HeadSizeType.In.typeName) {
                // Inches show whole plus fraction: 15 and 500 give "15 1/2 inches". Centimeters
                // show only the whole number, so 38 and 5 give "38 centimeters", and a value of 0
                // gives "0 centimeter".
                result = (measure.headSize1?.toInt() ?: 0).toString() + getFraction(measure.headSize2?.toInt() ?: 0) + " inches"
            } else if (measure.headSizeType == HeadSizeType.Cm.typeName) {
                result = (measure.headSize1?.toInt() ?: 0).toString() + " centimeter" + (if ((measure.headSize1?.toInt() ?: 0) > 0) "s" else "")
            } else {
                result = "error"
            }
            return result
        }

        private fun getHeight(measure: BabySize) : String {
            var result = ""
            if(measure.heightType == HeightType.FtIn.typeName) {
                // Feet and inches print both numbers as stored: 2 and 3 give "2 feet 3 inches".
                result = (measure.height1?.toInt() ?: 0).toString() + " feet " + (measure.height2?.toInt() ?: 0) + " inches"
            }
            else if(measure.heightType == HeightType.In.typeName) {
                result = (measure.height1?.toInt() ?: 0).toString() + getFraction(measure.height2?.toInt() ?: 0) + " inches"
            } else if(measure.heightType == HeightType.Cm.typeName) {
                result = (measure.height1?.toInt() ?: 0).toString() + " centimeter" + (if ((measure.height1?.toInt() ?: 0) > 0) "s" else "")
            } else {
                result = "error"
            }
            return result
        }

        private fun getWeight(measure: BabySize) : String {
            var result = ""
            if(measure.weightType == WeightType.LbOz.typeName) {
                result = (measure.weight1?.toInt() ?: 0).toString() + " lbs " + (measure.weight2?.toInt() ?: 0) + " oz"
            }
            else if(measure.weightType == WeightType.Lb.typeName) {
                // The two stored numbers are joined with a dot as text, so 7 and 5 give "7.5 lbs".
                result = (measure.weight1?.toInt() ?: 0).toString() + "." + (measure.weight2?.toInt() ?: 0) + " lbs"
            }
            else if(measure.weightType == WeightType.Kg.typeName) {
                // Computed as a Float before printing, so 3 and 40 give "3.4 kg".
                result = ((measure.weight1?.toInt() ?: 0) + ((measure.weight2?.toInt() ?: 0) * .01f)).toString() + " kg"
            }
            else if(measure.weightType == WeightType.Oz.typeName) {
                result = (measure.weight1?.toInt() ?: 0).toString() + "." + (measure.weight2?.toInt() ?: 0) + " oz"
            } else {
                // A null or unmatched unit type yields the literal "error".
                result = "error"
            }
            return result
        }

        /**
         * Checks the unit fields in a fixed order, weight then height then head size, and labels
         * the first one that is set.
         */
        fun getDiaryNoMeasureType(babySize: BabySize): String {
            if (babySize.weightType != null) {
                return "Weight: " + getWeight(babySize)
            }
            else if (babySize.heightType != null) {
                return "Height: " + getHeight(babySize)
            }
            else if (babySize.headSizeType != null) {
                return "Head Size: " + getHeadSize(babySize)
            }
            return "error"
        }

        /**
         * A null or unmatched measureType falls back to whichever unit field the entry has.
         */
        fun getDiaryString(measureType: Int?, entry: BabySize): String {
            if(measureType == MeasureType.Weight.ordinal) {
                return "Weight: " + getWeight(entry)
            }
            else if(measureType == MeasureType.Height.ordinal) {
                return "Height: " + getHeight(entry)
            }
            else if(measureType == MeasureType.HeadSize.ordinal) {
                return "Head Size: " + getHeadSize(entry)
            }
            else  {
                return getDiaryNoMeasureType(entry)
            }
        }

        /**
         * Same lookup order as getDiaryNoMeasureType, but without the label prefix.
         */
        fun getMeasureNoMeasureType(babySize: BabySize): String {
            if (babySize.weightType != null) {
                return getWeight(babySize)
            }
            else if (babySize.heightType != null) {
                return getHeight(babySize)
            }
            else if (babySize.headSizeType != null) {
                return getHeadSize(babySize)
            }
            return "error"
        }

        /**
         * Unlabeled form of getDiaryString; any other measure type falls back on the entry's own
         * unit fields.
         */
        fun getMeasureString(measureType: Int, entry: BabySize): String {
            if(measureType == MeasureType.Weight.ordinal) {
                return getWeight(entry)
            }
            else if(measureType == MeasureType.Height.ordinal) {
                return getHeight(entry)
            }
            else if(measureType == MeasureType.HeadSize.ordinal) {
                return getHeadSize(entry)
            }
            else {
                return getMeasureNoMeasureType(entry)
            }

        }


    }

}

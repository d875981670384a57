/*
 * Turns a BabySize's stored number pairs into display text for head size, height and weight. When
 * a measure has no unit of its own, the user's unit setting is used instead. The presenter also
 * schedules a size reminder at the measurement's start time and parses date and time text into a
 * Date. additionalInfoPresenter is lateinit, so setupAdditionalInfoPresenter must run before it is
 * read.
 */
package com.galbetra.babynursing.measurement

import android.content.Context
import com.galbetra.babynursing.R
import com.galbetra.babynursing.alarm.AlarmMgr
import com.galbetra.babynursing.model.BabySize
import com.galbetra.babynursing.model.CurrentBaby
import com.galbetra.babynursing.model.GeneralTracking
import com.galbetra.babynursing.model.UserSettings
import com.galbetra.babynursing.shared.AdditionalInfoPresenter
import com.galbetra.babynursing.types.HeadSizeType
import com.galbetra.babynursing.types.HeightType
import com.galbetra.babynursing.types.TrackingType
import com.galbetra.babynursing.types.WeightType
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

open class MeasureDetailPresenter {

    /**
     * The entries are eighths of an inch, picked by dividing the second part of a measure by 125.
     */
    private val fractions = arrayOf("0", "1/8", "1/4", "3/8", "1/2", "5/8", "3/4", "7/8")

    /**
     * Integer division truncates: 375 gives index 3, " 3/8", and 200 gives index 1, " 1/8". Values
     * outside 125..875, including 0, give an empty string.
     */
    private fun getFraction(value: Int) =  if (value in 125..875) " ${fractions[value / 125]}" else ""

    lateinit var additionalInfoPresenter: AdditionalInfoPresenter

    fun getHeadSize(measure: BabySize): String {
        // The result is empty when both parts are null or zero, so an unset measure shows nothing.
        if ((measure.headSize1 ?: 0) == 0 && (measure.headSize2 ?: 0) == 0) return ""

        val headSizeType = measure.headSizeType ?: UserSettings.getInstance().headsizeMetric
        return when (headSizeType) {
            // Inches put the whole number first and then the fraction: 15 and 500 give "15 1/2
            // inches". An unknown unit name yields "error".
            HeadSizeType.In.typeName -> "${measure.headSize1?.toInt() ?: 0}${getFraction(measure.headSize2?.toInt() ?: 0)} inches"
            HeadSizeType.Cm.typeName -> "${measure.headSize1?.toInt() ?: 0} centimeter${if ((measure.headSize1?.toInt() ?: 0) > 0) "s" else ""}"
            else -> "error"
        }
    }

    fun getHeight(measure: BabySize): String {
        if (((measure.height1 ?: 0) == 0) && ((measure.height2 ?: 0) == 0)) return ""

        val heightType = measure.heightType ?: UserSettings.getInstance().heightMetric
        return when (heightType) {
            // Feet and inches are printed whole: 2 and 3 give "2 feet 3 inches". The centimeter
            // form uses only height1.
            HeightType.FtIn.typeName -> "${measure.height1?.toInt() ?: 0} feet ${measure.height2?.toInt() ?: 0} inches"
            HeightType.In.typeName -> "${measure.height1?.toInt() ?: 0}${getFraction(measure.height2?.toInt() ?: 0)} inches"
            HeightType.Cm.typeName -> "${measure.height1?.toInt() ?: 0} centimeter${if ((measure.height1?.toInt() ?: 0) > 0) "s" else ""}"
            else -> "error"
        }
    }

    fun getWeight(measure: BabySize): String {
        if (((measure.weight1 ?: 0) == 0) && ((measure.weight2 ?: 0) == 0)) return ""

        val weightType = measure.weightType ?: UserSettings.getInstance().weightMetric
        return when (weightType) {
            WeightType.LbOz.typeName -> "${measure.weight1?.toInt() ?: 0} lbs ${measure.weight2?.toInt() ?: 0} oz"
            // Lb and Oz join the two parts with a dot as written, so 7 and 5 give "7.5 lbs". Kg
            // scales the second part by 0.01 as a float, so 3 and 25 give 3.25 kg.
            WeightType.Lb.typeName -> "${measure.weight1?.toInt() ?: 0}.${measure.weight2?.toInt() ?: 0} lbs"
            WeightType.Kg.typeName -> "${(measure.weight1?.toInt() ?: 0) + (measure.weight2?.toFloat() ?: 0.0f) * 0.01f} kg"
            WeightType.Oz.typeName -> "${measure.weight1?.toInt() ?: 0}.${measure.weight2?.toInt() ?: 0} oz"
            else -> "error"
        }
    }

    fun setAlarm(context: Context, babySize: BabySize) {
        val alarmCal = Calendar.getInstance()
        // The reminder fires at the measurement's start time. Its message is the size alarm text
        // followed by the current baby's name.
        alarmCal.time = babySize.startTime
        AlarmMgr.scheduleReminder(
            context,
            alarmCal,
            TrackingType.TrackingTypeSize,
            context.getString(R.string.alarm_size) + " " + CurrentBaby.getInstance().name + "?"
        )
    }

    fun setupAdditionalInfoPresenter(listener: AdditionalInfoPresenter.AdditionalInfoActivityListener, generalTracking: GeneralTracking) {
        additionalInfoPresenter = AdditionalInfoPresenter(listener, generalTracking)
    }

    /**
     * The pattern is month/day/two-digit year, hour:minute with AM/PM, then seconds. Since the
     * inputs have no seconds, the current clock seconds are appended so the pattern's ss field can
     * parse. Any parse failure returns the current time instead.
     */
    fun stringToDateWithSeconds(dateString: String, timeString: String): Date {
        val format = SimpleDateFormat("MM/dd/yy h:mm a ss", Locale.US)
        val dateTime = dateString + " " + timeString + " " + SimpleDateFormat("ss", Locale.US).format(Date())
        return try {
            format.parse(dateTime)
        } catch (e: Exception) {
            Date()
        }
    }
}

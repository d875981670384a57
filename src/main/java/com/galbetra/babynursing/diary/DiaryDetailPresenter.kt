/*
 * Turns the detail screen's field text into a Diary for the current baby and schedules its
 * reminder. The activity calls setupAdditionalInfoPresenter first, which creates the lateinit
 * additionalInfoPresenter. It then calls fieldToModel and setAlarm when the user taps Done.
 */
package com.galbetra.babynursing.diary

import android.content.Context
import com.galbetra.babynursing.R
import com.galbetra.babynursing.StartApp
import com.galbetra.babynursing.alarm.AlarmMgr
import com.galbetra.babynursing.managers.CouchLiteMgr
import com.galbetra.babynursing.model.CurrentBaby
import com.galbetra.babynursing.model.Diary
import com.galbetra.babynursing.model.GeneralTracking
import com.galbetra.babynursing.shared.AdditionalInfoPresenter
import com.galbetra.babynursing.types.DocType
import com.galbetra.babynursing.types.TrackingType
import com.galbetra.babynursing.utils.DateUtility
import java.util.Calendar
import java.util.Date

class DiaryDetailPresenter {
    lateinit var additionalInfoPresenter: AdditionalInfoPresenter

    fun fieldToModel(
        startDate: String,
        startTime: String,
        description: String,
        notes: String
    ): Diary {
        val diary = Diary(CurrentBaby.instance.id)
        // The date and time labels are joined with one space and parsed together by
        // DateUtility.stringToDate2.
        val datetime = "$startDate $startTime"
        diary.startTime = DateUtility.stringToDate2(datetime)
        diary.diary = description
        diary.notes = notes
        // Both baby links and the tracking link point at the current baby, and createdTS is reset
        // to now on every call.
        diary.diaryBaby = CurrentBaby.instance.id
        diary.trackingBabyModel = CurrentBaby.instance.id
        diary.createdTS = Date()
        diary.cblChannel = CouchLiteMgr.getInstance(StartApp.context).mChannelIds
        diary.type = DocType.DOC_TYPE_DIARY_RECORD.name
        return diary
    }

    fun setAlarm(context: Context, diary: Diary) {
        val calendar = Calendar.getInstance()
        calendar.time = diary.startTime
        // The reminder text is the diary alarm string, a space, the baby's name and a question
        // mark.
        AlarmMgr.scheduleReminder(
            context, calendar, TrackingType.TrackingTypeDiary,
            context.getString(R.string.alarm_diary) + " " + CurrentBaby.instance.name + "?"
        )
    }

    fun setupAdditionalInfoPresenter(
        listener: AdditionalInfoPresenter.AdditionalInfoActivityListener,
        diary: GeneralTracking
    ) {
        additionalInfoPresenter = AdditionalInfoPresenter(listener, diary)
    }

}

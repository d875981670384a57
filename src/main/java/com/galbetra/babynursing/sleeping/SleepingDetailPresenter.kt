/*
 * Backs the screen that creates or edits one Sleeping record. The constructor takes an existing
 * record or, when given null, builds a new one for the current baby. It then pushes the record's
 * times, duration, description and notes to the two listeners. Date, time and duration picks come
 * back through the DateAndTimePresenter and picker callbacks, and each is forwarded to
 * SharedPresenter with the same record and date listener. saveAll stores the record and its
 * additional info, and it refuses when a different sleeping overlaps it.
 */
package com.galbetra.babynursing.sleeping

import android.content.Context
import android.view.View

import com.galbetra.babynursing.R
import com.galbetra.babynursing.alarm.AlarmMgr
import com.galbetra.babynursing.managers.ModelMgr
import com.galbetra.babynursing.managers.TimerMgr
import com.galbetra.babynursing.model.CurrentBaby
import com.galbetra.babynursing.model.GeneralTracking
import com.galbetra.babynursing.model.Sleeping
import com.galbetra.babynursing.pickers.DurationNumberPickerDialogFragment
import com.galbetra.babynursing.shared.AdditionalInfoPresenter
import com.galbetra.babynursing.shared.DateAndTimeListener
import com.galbetra.babynursing.shared.DateAndTimePresenter
import com.galbetra.babynursing.shared.SharedPresenter
import com.galbetra.babynursing.types.TrackingType
import com.galbetra.babynursing.utils.DateUtility

import java.util.Calendar
import java.util.Date

/**
 * When mSleeping is passed as null, the init block replaces it with a new record, so every later
 * !! on it relies on that step.
 */
class SleepingDetailPresenter(
    var mSleeping: Sleeping?,
    var mDateListener: DateAndTimeListener,
    var mListener: SleepingActivityListener
) : DateAndTimePresenter.Listener, DurationNumberPickerDialogFragment.DurationNumberPickerDialogListener {

    override fun onFinishedPickingDuration(
        result: String,
        hours: Int,
        minutes: Int
    ) {
        // Unlike the other callbacks, this one also hands over dateAndTimePresenter, along with
        // the picker's text and its hours and minutes.
        SharedPresenter.onFinishedPickingDuration(dateAndTimePresenter, mDateListener,
            mSleeping, result, hours, minutes)
    }
    override fun onDurationAdjusted(newDuration: Int, hours: Int, mins: Int) {
        // For example, 20 h 5 min shows the warning, but 20 h 0 min does not, because the minutes
        // must be above zero. The dialog does not stop the call; the values still reach
        // SharedPresenter below.
        if (hours > 19 && mins > 0) {
            mListener.showDialogWith("Sleeping Max Exceeded", "The maximum sleeping duration is 1200 minutes")
        }
        SharedPresenter.onDurationAdjusted(mDateListener, mSleeping, newDuration, hours, mins)

    }
    override fun onStartTimeChosen(newStartTime: Date) {
        SharedPresenter.onStartTimeChosen(mDateListener, mSleeping, newStartTime)

    }
    override fun onEndTimeChosen(newEndTime: Date) {
        SharedPresenter.onEndTimeChosen(mDateListener, mSleeping, newEndTime)
    }

    override fun onEndDateChosen(newEndDate: Date) {
        SharedPresenter.onEndDateChosen(mDateListener, mSleeping, newEndDate)
    }
    override fun onStartDateChosen(newStartDate: Date) {
        SharedPresenter.onStartDateChosen(mDateListener, mSleeping, newStartDate)
    }

    /**
     * setDeleteButtonVisibility and updateNotesTextView are called on mListener but are not
     * declared here, so they come from AdditionalInfoActivityListener.
     */
    interface SleepingActivityListener : AdditionalInfoPresenter.AdditionalInfoActivityListener {
        fun updateSleepingDescription(description: String)
        fun showOverlappedTimesDialog(generalTracking: GeneralTracking)
        fun showDialogWith(title: String, message: String)
    }

    var additionalInfoPresenter: AdditionalInfoPresenter
    /**
     * This is declared before init, so it already exists when the init block calls its setters.
     * title and isEditing also get their defaults first, so the overrides in init take effect.
     */
    var dateAndTimePresenter = DateAndTimePresenter(this)
    var title = "Edit Sleeping"
    var isEditing = true
    init {
        // A null record means create mode: the title changes, isEditing is false, and the delete
        // button is hidden.
        if (mSleeping == null) {
            title = "New Sleeping"
            isEditing = false
            mListener.setDeleteButtonVisibility(View.GONE)
            mSleeping = Sleeping(CurrentBaby.getInstance().id)
        }
        dateAndTimePresenter.setStartDate(mSleeping!!.startTime)
        dateAndTimePresenter.setEndDate(mSleeping!!.endTime)
        dateAndTimePresenter.setDurationInSeconds(mSleeping!!.duration.toInt())
        // This caps duration picking at 20 hours, which matches the 1200-minute message in
        // onDurationAdjusted.
        dateAndTimePresenter.setMaxHours(20)
        mDateListener.updateStartDateTextView(DateUtility.getDateString(mSleeping!!.startTime))
        mDateListener.updateStartTimeTextView(DateUtility.getTimeString(mSleeping!!.startTime))
        mDateListener.updateEndDateTextView(DateUtility.getDateString(mSleeping!!.endTime))
        mDateListener.updateEndTimeTextView(DateUtility.getTimeString(mSleeping!!.endTime))
        mDateListener.updateDurationTextView(DateUtility.getDurationString(mSleeping!!.duration.toInt()))
        mListener.updateSleepingDescription(mSleeping!!.sleepingDescription)
        mListener.updateNotesTextView(mSleeping!!.notes)
        // A live sleeping also hides the delete button, even in edit mode.
        if (mSleeping!!.liveSleeping) {
            mListener.setDeleteButtonVisibility(View.GONE)
        }
        // This is built last, once mSleeping is certain to be non-null.
        additionalInfoPresenter = AdditionalInfoPresenter(mListener, mSleeping!!)
    }
    fun getSleepingDescription(): String {
        return mSleeping?.sleepingDescription ?: ""
    }

    fun getSleepingStartTime(): Date {
        return mSleeping?.startTime ?: Date()
    }

    fun getSleepingEndTime(): Date {
        return mSleeping?.endTime ?: Date()
    }

    /**
     * Duration is in seconds and this gives the minutes left after whole hours. For 5400 s this
     * returns 30 while getHourIndex returns 1.
     */
    fun getMinuteIndex(): Int {
        return ((mSleeping?.duration?.toInt() ?: 0) % 3600) / 60
    }

    /**
     * Gives the whole hours of the duration in seconds; a null record counts as zero.
     */
    fun getHourIndex(): Int {
        return (mSleeping?.duration?.toInt() ?: 0) / 3600
    }

    fun isSleepingLive(): Boolean {
        return mSleeping?.liveSleeping ?: false
    }

    fun saveAll(): Boolean {
        // A record with an empty id first goes through insertSleeping, and mSleeping is replaced
        // by the returned object. The overlap check and the save below then use that object.
        if (mSleeping!!.id.isEmpty()) {
            mSleeping = SleepingCouchMgr.insertSleeping(mSleeping)
        }
        val overlappedSleeping =
            SharedPresenter.hasOverlappedTimes(mSleeping!!, TrackingType.TrackingTypeSleeping)

        // A match with the record's own id is not a conflict. Any other match shows the dialog and
        // returns false before ModelMgr.save runs.
        if (overlappedSleeping != null && overlappedSleeping.id != mSleeping?.id) {
            mListener.showOverlappedTimesDialog(overlappedSleeping)
            return false
        }

        ModelMgr.save(mSleeping)
        // A live sleeping also refreshes the timer state kept for the current baby.
        if (mSleeping?.liveSleeping == true) {
            val babyId = CurrentBaby.getInstance().id
            TimerMgr.updateLiveSleeping(babyId, mSleeping!!)
        }
        additionalInfoPresenter.saveAll()
        return true
    }
    fun deleteModel() {
        // The additional info is removed before the sleeping record itself.
        additionalInfoPresenter.deleteAll()
        ModelMgr.deleteModel(mSleeping)
    }

    fun setAlarm(context: Context) {
        val calendar = Calendar.getInstance()
        // The reminder fires at the sleeping's start time. Its message is built from the baby's
        // name and the alarm_sleeping string.
        calendar.time = mSleeping?.startTime
        AlarmMgr.scheduleReminder(
            context, calendar, TrackingType.TrackingTypeSleeping,
            ("Did " + CurrentBaby.getInstance().name + " "
                    + context.getString(R.string.alarm_sleeping) + "?")
        )
    }

    fun setSleepingDescription(description: String) {
        mSleeping?.sleepingDescription = description
    }
    fun updateDateViews(sleeping: Sleeping?) {
        // A null argument leaves both the record and the views unchanged. Otherwise only the date,
        // time and duration views are refreshed, not the description or notes.
        if (sleeping != null) {
            mSleeping = sleeping
            mDateListener.updateStartDateTextView(DateUtility.getDateString(sleeping.startTime))
            mDateListener.updateStartTimeTextView(DateUtility.getTimeString(sleeping.startTime))
            mDateListener.updateEndDateTextView(DateUtility.getDateString(sleeping.endTime))
            mDateListener.updateEndTimeTextView(DateUtility.getTimeString(sleeping.endTime))
            mDateListener.updateDurationTextView(DateUtility.getDurationString(sleeping.duration.toInt()))
        }
    }
}

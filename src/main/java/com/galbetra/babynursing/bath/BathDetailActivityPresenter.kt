/*
 * Backs the screen for creating or editing one bath entry. The constructor picks or builds the
 * BathTime, then pushes every field into the two listeners' views. Callbacks from
 * DateAndTimePresenter and the duration picker are forwarded to SharedPresenter with the current
 * bath, while the update* setters write product choices straight onto it. saveAll is the commit
 * step: it rejects overlapping entries, inserts new ones, saves the bath and its additional info,
 * and then refreshes the live bath timer. mBath is shared mutable state that updateDateViews and
 * saveAll may replace, and many members use !! on it after construction.
 */
package com.galbetra.babynursing.bath

import android.content.Context
import android.view.View

import com.galbetra.babynursing.R
import com.galbetra.babynursing.alarm.AlarmMgr
import com.galbetra.babynursing.managers.ModelMgr
import com.galbetra.babynursing.managers.TimerMgr
import com.galbetra.babynursing.model.BathTime
import com.galbetra.babynursing.model.CurrentBaby
import com.galbetra.babynursing.model.GeneralTracking
import com.galbetra.babynursing.model.UserSettings
import com.galbetra.babynursing.pickers.DurationNumberPickerDialogFragment
import com.galbetra.babynursing.shared.AdditionalInfoPresenter
import com.galbetra.babynursing.shared.DateAndTimeListener
import com.galbetra.babynursing.shared.DateAndTimePresenter
import com.galbetra.babynursing.shared.SharedPresenter
import com.galbetra.babynursing.types.CustomTypes
import com.galbetra.babynursing.types.TrackingType
import com.galbetra.babynursing.utils.DateUtility

import java.util.Calendar
import java.util.Date

/**
 * A null mBath means a new entry; the constructor then replaces it, so it is non-null for the rest
 * of the presenter's life unless a caller assigns null.
 */
public class BathDetailActivityPresenter(var mBath: BathTime?, var mActivityListener: BathActivityListener, var mDateListener: DateAndTimeListener)
    : DateAndTimePresenter.Listener, DurationNumberPickerDialogFragment.DurationNumberPickerDialogListener {


    // ----------------------------------------------------------------------------
    // Interfaces
    // ----------------------------------------------------------------------------
    interface BathActivityListener : AdditionalInfoPresenter.AdditionalInfoActivityListener {

        fun updateToyTextView(text: String)

        fun updateSoapTextView(text: String)

        fun updateTubTextView(text: String)

        fun updateLotionTextView(text: String)

        fun updateShampooTextView(text: String)

        fun updateConditionerTextView(text: String)

        fun showOverlappedTimesDialog(overlappedEntry: GeneralTracking)

        fun showDialogWith(title: String, message: String)
    }


    // ----------------------------------------------------------------------------
    // Properties
    // ----------------------------------------------------------------------------
    var dateAndTimePresenter = DateAndTimePresenter(this)
    /**
     * The defaults describe editing an existing bath; init switches both title and isEditing when
     * it has to create a new one.
     */
    var title = "Editing Bath Time"
    var isEditing = true
    var additionalInfoPresenter : AdditionalInfoPresenter


    // ----------------------------------------------------------------------------
    // Constructor
    // ----------------------------------------------------------------------------
    init {
        if (mBath == null) {
            title = "New Bath Time"
            // With prefillWithLatest on, the newest bath up to now is copied through the
            // BathTime(it) constructor, so the form starts with its values. If there is no earlier
            // bath, or the setting is off, a blank bath for the current baby is used.
            mBath =
                if (UserSettings.instance.prefillWithLatest)
                    BathCouchMgr.latestBath(CurrentBaby.instance.id, CurrentBaby.instance.birthday, Date())?.let{BathTime(it)} ?: BathTime(CurrentBaby.instance.id)
                else
                    BathTime(CurrentBaby.instance.id)

            isEditing = false
            // The delete button is hidden because a bath that was never saved has nothing to
            // delete.
            mActivityListener?.setDeleteButtonVisibility(View.INVISIBLE)
        }

        // A live bath also hides the delete button, even when it is being edited.
        if (mBath!!.liveBathTime) {
            mActivityListener?.setDeleteButtonVisibility(View.INVISIBLE)
        }

        dateAndTimePresenter.setupWithGeneralTracking(mBath!!)
        // The date and time pickers are limited to one hour, which matches the 60 minute bath
        // maximum warned about in onFinishedPickingDuration.
        dateAndTimePresenter.setMaxHours(1)

        // Every view is filled from the bath chosen above. This must follow the null check,
        // because each line dereferences mBath with !!.
        mActivityListener?.updateToyTextView(mBath!!.toy)
        mActivityListener?.updateSoapTextView(mBath!!.soap)
        mActivityListener?.updateTubTextView(mBath!!.tubType)
        mActivityListener?.updateLotionTextView(mBath!!.lotion)
        mActivityListener?.updateShampooTextView(mBath!!.shampoo)
        mActivityListener?.updateConditionerTextView(mBath!!.conditioner)
        mActivityListener?.updateNotesTextView(mBath!!.notes)

        mDateListener.updateStartDateTextView(DateUtility.getDateString(mBath!!.startTime))
        mDateListener.updateStartTimeTextView(DateUtility.getTimeString(mBath!!.startTime))
        mDateListener.updateEndDateTextView(DateUtility.getDateString(mBath!!.endTime))
        mDateListener.updateEndTimeTextView(DateUtility.getTimeString(mBath!!.endTime))
        // The duration is stored in seconds and converted to Int for formatting, e.g. 1800 is
        // passed as 1800.
        mDateListener.updateDurationTextView(DateUtility.getDurationString(mBath!!.duration.toInt()))

        // This is built last and holds the bath object as it stands now. saveAll and deleteModel
        // then work through this same presenter.
        additionalInfoPresenter = AdditionalInfoPresenter(mActivityListener, mBath!!)
    }


    // ----------------------------------------------------------------------------
    // Methods
    // ----------------------------------------------------------------------------
    fun deleteModel() {
        // Delete all additional info, then delete the bath
        additionalInfoPresenter.deleteAll()
        ModelMgr.deleteModel(mBath!!)
    }

    /**
     * Maps a CustomTypes ordinal to the matching bath field. An unknown type, or a missing bath,
     * gives an empty string.
     */
    fun getDataForCustomType(type: Int) : String {
        if (type == CustomTypes.BathToy.ordinal) {
            return mBath?.toy ?: ""
        }
        else if (type == CustomTypes.BathTub.ordinal) {
            return mBath?.tubType ?: ""
        }
        else if (type == CustomTypes.BathSoap.ordinal) {
            return mBath?.soap ?: ""
        }
        else if (type == CustomTypes.BathLotion.ordinal) {
            return mBath?.lotion ?: ""
        }
        else if (type == CustomTypes.BathShampoo.ordinal) {
            return mBath?.shampoo ?: ""
        }
        else if (type == CustomTypes.BathConditioner.ordinal) {
            return mBath?.conditioner ?: ""
        }

        return ""
    }

    /**
     * When there is no bath this falls back to the current moment, and so does startTime.
     */
    val endTime : Date
        get() = mBath?.endTime ?: Date()

    /**
     * Whole hours of the duration in seconds, e.g. 5400 / 3600 gives 1; a missing bath gives 0.
     */
    val hourIndex : Int
        get() = (mBath?.duration?.toInt() ?: 0) / 3600

    /**
     * Minutes left after whole hours of the duration in seconds, e.g. 5400 gives 30.
     */
    val minuteIndex : Int
        get() = ((mBath?.duration?.toInt() ?: 0) % 3600) / 60

    val startTime : Date
        get() = mBath?.startTime ?: Date()

    /**
     * Gives false instead of failing when there is no bath.
     */
    val isBathLive : Boolean
        get() = (mBath != null) && mBath!!.liveBathTime

    /**
     * This and the other date callbacks hand the current bath and mDateListener to
     * SharedPresenter, which both changes the bath and refreshes the date views.
     */
    override fun onDurationAdjusted(newDuration: Int, hours: Int, mins: Int) {
        SharedPresenter.onDurationAdjusted(mDateListener, mBath, newDuration, hours, mins)
    }

    override fun onEndDateChosen(newEndDate: Date) {
        SharedPresenter.onEndDateChosen(mDateListener, mBath, newEndDate)
    }

    override fun onEndTimeChosen(newEndTime: Date) {
        SharedPresenter.onEndTimeChosen(mDateListener, mBath, newEndTime)
    }

    /**
     * Example: hours 1 and minutes 5 shows the dialog, but the picked values are still passed on
     * to SharedPresenter either way.
     */
    override fun onFinishedPickingDuration(result: String, hours: Int, minutes: Int) {
        // Warn when the picked duration goes past the 60 minute maximum.
        if (hours > 0 && minutes > 0) {
            mActivityListener.showDialogWith("Bath Time Max Exceeded",
                "The maximum bath time duration is 60 minutes.")
        }

        SharedPresenter.onFinishedPickingDuration(dateAndTimePresenter, mDateListener, mBath,
            result, hours, minutes)
    }

    override fun onStartDateChosen(newStartDate: Date) {
        SharedPresenter.onStartDateChosen(mDateListener, mBath, newStartDate)
    }

    override fun onStartTimeChosen(newStartTime: Date) {
        SharedPresenter.onStartTimeChosen(mDateListener, mBath, newStartTime)
    }

    fun saveAll() : Boolean {
        // An overlap with the entry's own id is the bath being edited, so only a different entry
        // blocks the save and returns false.
        val overlappingBathTime = SharedPresenter.hasOverlappedTimes(mBath!!, TrackingType.TrackingTypeBath)
        if (overlappingBathTime != null && overlappingBathTime.id != mBath?.id) {
            mActivityListener?.showOverlappedTimesDialog(overlappingBathTime)
            return false
        }

        // An empty id marks a bath never stored. insertBath returns the stored copy, and that copy
        // replaces mBath before the normal save.
        if (mBath!!.id.isEmpty()) {
            // The mBath was just created, since it will be saved to CouchBase for the first time, we must call insertBath
            mBath = BathCouchMgr.insertBath(mBath!!)
        }

        // The bath is saved before its additional info, and the live timer is updated last, using
        // the saved bath.
        ModelMgr.save(mBath)

        // Save any additional info rows from the view
        additionalInfoPresenter.saveAll()

        // Update the live bath time with the saved mBath
        TimerMgr.updateLiveBath(CurrentBaby.instance.id, mBath!!)

        return true
    }

    /**
     * The reminder fires at the bath's start time, with the alarm_bath text followed by the
     * current baby's name and an exclamation mark.
     */
    fun setAlarm(context: Context) {
        val cal = Calendar.getInstance()
        cal.time = mBath?.startTime

        AlarmMgr.scheduleReminder(context, cal, TrackingType.TrackingTypeBath, context.getString(R.string.alarm_bath) + " " + CurrentBaby.instance.name + "!")
    }

    /**
     * Each of the update* setters does nothing when there is no bath, so a value picked too early
     * is dropped.
     */
    fun updateConditioner(conditioner: String) {
        if (null != mBath) {
            mBath?.conditioner = conditioner
        }
    }

    /**
     * Adopts the given bath as mBath and refreshes the five date and duration views. A null
     * argument leaves both untouched.
     */
    fun updateDateViews(bathTime: BathTime?) {
        if (null != bathTime) {
            mBath = bathTime
            mDateListener.updateStartDateTextView(DateUtility.getDateString(bathTime.startTime))
            mDateListener.updateStartTimeTextView(DateUtility.getTimeString(bathTime.startTime))
            mDateListener.updateEndDateTextView(DateUtility.getDateString(bathTime.endTime))
            mDateListener.updateEndTimeTextView(DateUtility.getTimeString(bathTime.endTime))
            mDateListener.updateDurationTextView(DateUtility.getDurationString(bathTime.duration.toInt()))
        }
    }

    fun updateLotion(lotion: String) {
        if (null != mBath) {
            mBath?.lotion = lotion
        }
    }

    fun updateShampoo(shampoo: String) {
        if (null != mBath) {
            mBath?.shampoo = shampoo
        }
    }

    fun updateSoap(soap: String) {
        if (null != mBath) {
            mBath?.soap = soap
        }
    }

    fun updateToy(toy: String) {
        if (null != mBath) {
            mBath?.toy = toy
        }
    }

    fun updateTub(tub: String) {
        if (null != mBath) {
            mBath?.tubType = tub
        }
    }


}

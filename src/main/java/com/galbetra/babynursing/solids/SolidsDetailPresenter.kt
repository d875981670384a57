/*
 * Backs the screen for creating or editing one solids feeding entry, holding that entry in mSolids
 * and pushing its values to the listener's views. The init block settles whether this is a new
 * entry, fills the views and builds an AdditionalInfoPresenter from the entry it has at that
 * moment. Later, the setters change the entry in place and saveAll validates it, stores it and
 * saves the additional info. The date getters use !! and rely on init having left mSolids
 * non-null.
 */
package com.galbetra.babynursing.solids

import android.content.Context
import android.view.View

import com.galbetra.babynursing.R
import com.galbetra.babynursing.alarm.AlarmMgr
import com.galbetra.babynursing.managers.ModelMgr
import com.galbetra.babynursing.model.CurrentBaby
import com.galbetra.babynursing.model.Solids
import com.galbetra.babynursing.model.UserSettings
import com.galbetra.babynursing.shared.AdditionalInfoPresenter
import com.galbetra.babynursing.shared.SharedPresenter
import com.galbetra.babynursing.types.TrackingType
import com.galbetra.babynursing.utils.DateUtility

import java.util.Calendar
import java.util.Date

class SolidsDetailPresenter(
    var mSolids: Solids?,
    var mActivityListener: SolidsActivityListener,
    var recentsList: ArrayList<String>?
) {
    interface SolidsActivityListener : AdditionalInfoPresenter.AdditionalInfoActivityListener {
        fun showMissingMealType()
        fun showMissingFood()
        fun updateTimeTextView(text: String)
        fun updateDateTextView(text: String)
        fun updateMealDescription(description: String)
        fun updateMealType(mealType: String)
    }

    var title: String
    var isEditing: Boolean
    var additionalInfoPresenter: AdditionalInfoPresenter

    init {
        title = "Editing Solids"
        isEditing = true
        // A null entry means a new record, so the title and isEditing flip and the delete button
        // is hidden.
        if (mSolids == null) {
            title = "New Solids"
            isEditing = false
            // Optionally start from a copy of the most recent entry
            mSolids = if (UserSettings.instance.prefillWithLatest) {
                val oldSolids = SolidsCouchMgr.latestSolids(CurrentBaby.instance.id,
                        CurrentBaby.instance.birthday, Date())
                // When no earlier entry exists, a blank entry for the current baby is passed to
                // the same constructor instead.
                Solids(oldSolids ?: Solids(CurrentBaby.instance.id))
            } else {
                Solids(CurrentBaby.instance.id)
            }
            mActivityListener.setDeleteButtonVisibility(View.INVISIBLE)
        }
        // From here on mSolids is non-null, and the month, day, year, hour and min getters depend
        // on that.
        val solids = mSolids!!
        mActivityListener.updateMealDescription(solids.solidDescription)
        mActivityListener.updateMealType(solids.mealType)

        mActivityListener.updateTimeTextView(DateUtility.getTimeString(solids.startTime))
        mActivityListener.updateDateTextView(DateUtility.getDateString(solids.startTime))

        mActivityListener.updateNotesTextView(solids.notes)
        additionalInfoPresenter = AdditionalInfoPresenter(mActivityListener, solids)
    }

    val startTime: Date
        get() {
            // With no entry, the current moment is returned rather than throwing.
            return mSolids?.startTime ?: Date()
        }

    val month: Int
    get() {
        return DateUtility.getMonth(mSolids!!.startTime)
    }

    val day: Int
    get() {
        return DateUtility.getDay(mSolids!!.startTime)
    }

    val year: Int
    get() {
        return DateUtility.getYear(mSolids!!.startTime)
    }

    val hour: Int
    get() {
        return DateUtility.getHour(mSolids!!.startTime)
    }

    val min: Int
    get() {
        return DateUtility.getMinute(mSolids!!.startTime)
    }

    val mealType: String?
    get() {
        return mSolids?.mealType
    }

    val mealDescription: String
    get() {
        return mSolids?.solidDescription ?: ""
    }

    fun setTime(date: Date) {
        mSolids?.startTime = date
    }

    fun setMealDescription(description: String) {
        mSolids?.solidDescription = description
    }

    fun setMealType(mealType: String) {
        mSolids?.mealType = mealType
    }

    fun saveAll(): Boolean {
        // Meal type is checked before food, so when both are empty only the missing meal type is
        // reported; a null value does not count as empty because it compares to null, not true.
        if (mSolids?.mealType?.isEmpty() == true) {
            mActivityListener.showMissingMealType()
        } else if (mSolids?.solidDescription?.isEmpty() == true) {
            mActivityListener.showMissingFood()
        } else {
            // An empty id marks an entry never stored; insertSolids returns the record that
            // replaces mSolids before the generic save.
            if (mSolids!!.id.isEmpty()) {
                mSolids = SolidsCouchMgr.insertSolids(mSolids!!)
            }

            ModelMgr.save(mSolids)
            // Additional info is saved only after the entry itself passed validation and was
            // saved.
            additionalInfoPresenter.saveAll()
            return true
        }
        // Reached only after the listener was told which field is missing.
        return false
    }

    fun deleteModel() {
        // Media items are removed before the model is deleted.
        SharedPresenter.deleteMediaItemsFor(mSolids)
        ModelMgr.deleteModel(mSolids)
    }

    fun setAlarm(context: Context) {
        val calendar = Calendar.getInstance()
        // The reminder is set for the entry's start time, and its text is the alarm_solids string,
        // a space, the baby's name and a question mark.
        calendar.time = mSolids?.startTime
        val alarmMessage = context.getString(R.string.alarm_solids) + " " +
                CurrentBaby.instance.name + "?"
        AlarmMgr.scheduleReminder(context, calendar,
                TrackingType.TrackingTypeSolids, alarmMessage)
    }

}

/*
 * Drives the detail screen for one baby activity by keeping an Activity model and pushing its
 * fields to two view listeners. The constructor block either adopts the given activity or builds a
 * new one for the current baby, then fills every view and creates the helper presenters. Date,
 * time and duration picker callbacks are handed to SharedPresenter with the same activity, so all
 * edits land on one shared mActivity. saveAll validates type and overlap before storing, and
 * deleteModel removes the extra info before the activity itself.
 */
package com.galbetra.babynursing.activity

import android.content.Context
import android.view.View
import com.galbetra.babynursing.R
import com.galbetra.babynursing.alarm.AlarmMgr
import com.galbetra.babynursing.managers.ModelMgr
import com.galbetra.babynursing.managers.TimerMgr
import com.galbetra.babynursing.model.Activity
import com.galbetra.babynursing.model.CurrentBaby
import com.galbetra.babynursing.model.GeneralTracking
import com.galbetra.babynursing.model.UserSettings
import com.galbetra.babynursing.pickers.DurationNumberPickerDialogFragment
import com.galbetra.babynursing.shared.AdditionalInfoPresenter
import com.galbetra.babynursing.shared.DateAndTimeListener
import com.galbetra.babynursing.shared.DateAndTimePresenter
import com.galbetra.babynursing.shared.SharedPresenter
import com.galbetra.babynursing.types.TrackingType
import com.galbetra.babynursing.utils.DateUtility
import java.util.Calendar
import java.util.Date

class ActivityDetailPresenter
constructor(private var mActivity: Activity?, private val mActivityListener: ActivityDetailListener,
                     private val mDateListener: DateAndTimeListener) : DateAndTimePresenter.Listener, DurationNumberPickerDialogFragment.DurationNumberPickerDialogListener {
    // Defaults describe edit mode; init switches both to new-entry values when no activity was
    // passed in.
    var title = "Editing Activity"
    var isEditing = true
    lateinit var dateAndTimePresenter: DateAndTimePresenter
    lateinit var additionalInfoPresenter: AdditionalInfoPresenter

    val activityType: String?
        get() = mActivity?.activityType

    // A null description reads as "", and the setter writes straight into the model with no view
    // refresh.
    var description: String
        get() = if(mActivity?.activityDescription == null) "" else mActivity?.activityDescription.toString()
        set(text) {
            mActivity?.activityDescription = text
        }

    // Falls back to the current time only while mActivity is null; after init it always reads the
    // model.
    val endTime: Date
        get() = mActivity?.endTime ?: Date()

    // Duration is counted in seconds and integer division drops the rest, so 5400 gives 1 and 3599
    // gives 0.
    val hourIndex: Int
        get() = (mActivity?.duration?.toInt() ?: 0) / 3600

    // This divides the remainder after hours, so 5400 gives 30.
    val minuteIndex: Int
        get() = ((mActivity?.duration?.toInt() ?: 0) % 3600) / 60

    val startTime: Date
        get() = mActivity?.startTime ?: Date()

    // A null model counts as not live because only an exact true passes.
    val isActivityLive: Boolean
        get() = mActivity?.liveActivity == true

    // dateAndTimePresenter must exist before this block runs, and additionalInfoPresenter is built
    // last from the final activity.
    init {
        dateAndTimePresenter = DateAndTimePresenter(this)

        // With no activity given, the type comes from the currently selected type first, then from
        // the latest stored activity if the prefill setting is on, and otherwise stays unset.
        if (mActivity == null) {
            title = "New Activity"
            mActivity = Activity(CurrentBaby.instance.id)
            isEditing = false
            val currentSelectedActivityType = CurrentBaby.instance.selectedActivityType
            if (currentSelectedActivityType != null) {
                mActivity!!.activityType = currentSelectedActivityType
            } else if (UserSettings.instance.prefillWithLatest) {
                // Prepopulate the info with the values from the previous activity
                val latestActivity = ActivityCouchMgr.latestActivity(CurrentBaby.instance.id, CurrentBaby.instance.birthday, Date())
                // With no earlier activity the type becomes "", which saveAll later refuses with a
                // prompt.
                val latestAct = latestActivity?.activityType ?: ""
                mActivity!!.activityType = latestAct
            }

            // A new entry has nothing stored yet, so delete is hidden.
            mActivityListener.setDeleteButtonVisibility(View.INVISIBLE)
        }

        // From here on mActivity is non-null, so the forced unwraps below rely on the branch
        // above.
        dateAndTimePresenter.setupWithGeneralTracking(mActivity!!)

        mDateListener.updateStartDateTextView(DateUtility.getDateString(mActivity!!.startTime))
        mDateListener.updateStartTimeTextView(DateUtility.getTimeString(mActivity!!.startTime))
        mDateListener.updateEndDateTextView(DateUtility.getDateString(mActivity!!.endTime))
        mDateListener.updateEndTimeTextView(DateUtility.getTimeString(mActivity!!.endTime))
        mDateListener.updateDurationTextView(DateUtility.getDurationString(mActivity!!.duration.toInt()))

        mActivityListener.updateActivityTypeText(mActivity!!.activityType)
        mActivityListener.updateActivityDescription(if(mActivity!!.activityDescription == null) "" else mActivity!!.activityDescription.toString())
        mActivityListener.updateNotesTextView(mActivity!!.notes)

        // Live activities also hide delete, even when editing an existing one.
        if (mActivity!!.liveActivity) {
            mActivityListener.setDeleteButtonVisibility(View.INVISIBLE)
        }

        // Receives the same Activity object that the views were filled from, so its saveAll and
        // deleteAll work on this entry.
        additionalInfoPresenter = AdditionalInfoPresenter(mActivityListener, mActivity!!)
    }

    // Each picker callback delegates to SharedPresenter with mDateListener and the current
    // activity, which updates the model and the matching text views.
    override fun onDurationAdjusted(newDuration: Int, hours: Int, mins: Int) {
        SharedPresenter.onDurationAdjusted(mDateListener, mActivity, newDuration, hours, mins)
    }

    override fun onEndDateChosen(newEndDate: Date) {
        SharedPresenter.onEndDateChosen(mDateListener, mActivity, newEndDate)
    }

    override fun onEndTimeChosen(newEndTime: Date) {
        SharedPresenter.onEndTimeChosen(mDateListener, mActivity, newEndTime)
    }

    // Unlike the other callbacks, this one also passes dateAndTimePresenter along.
    override fun onFinishedPickingDuration(result: String, hours: Int, minutes: Int) {
        SharedPresenter.onFinishedPickingDuration(dateAndTimePresenter, mDateListener, mActivity, result, hours, minutes)
    }

    override fun onStartDateChosen(newStartDate: Date) {
        SharedPresenter.onStartDateChosen(mDateListener, mActivity, newStartDate)
    }

    override fun onStartTimeChosen(newStartTime: Date) {
        SharedPresenter.onStartTimeChosen(mDateListener, mActivity, newStartTime)
    }

    // Returns the first stored activity that collides with newEntry, or null when none does.
    private fun hasOverlappedTimes(newEntry: GeneralTracking, trackingType: TrackingType): GeneralTracking? {
        val activities = SharedPresenter.getListForOverlappedTimes(newEntry, trackingType)
        for (act in activities) {
            if (act is Activity) {
                // An existing activity overlaps only when it starts at or before the new entry's
                // start and ends strictly after it. One ending at 10:00 does not block a new one
                // starting at 10:00. Only the start is tested, and only against activities of the
                // same activityType.
                if (act.endTime.compareTo(newEntry.startTime) > 0 && act.startTime.compareTo(newEntry.startTime) <= 0) {
                    // The stored copy of the entry being edited matches its own times, so it is
                    // skipped rather than reported as a clash.
                    if (newEntry.id == act.id) {
                        // skip it
                    } else if (act.activityType == mActivity?.activityType) {
                        return act
                    }
                }
            }
        }
        return null
    }

    // Returns false and shows a dialog on a missing type or on an overlap; true means the
    // activity, its extra info and the live timer were all updated.
    fun saveAll(): Boolean {
        if (activityType == null || activityType == "") {
            mActivityListener.showDialog("", "Please select an activity type.")
            return false
        }

        val overlappedTimesTracking = hasOverlappedTimes(mActivity!!, TrackingType.TrackingTypeActivity)
        if (overlappedTimesTracking != null && overlappedTimesTracking.id != mActivity?.id) {
            mActivityListener.showOverlappedTimesDialog(overlappedTimesTracking)
            return false
        } else {
            // An empty id marks an unsaved entry; insertActivity's result replaces mActivity so
            // the save and timer update use the inserted record.
            val isNew = mActivity!!.id.isEmpty()
            if (isNew) {
                mActivity = ActivityCouchMgr.insertActivity(mActivity!!)
            }

            ModelMgr.save(mActivity)
            additionalInfoPresenter.saveAll()
            TimerMgr.updateLiveActivity(CurrentBaby.instance.id, mActivity!!)
            return true
        }
    }

    // Extra info goes first, then the activity itself is deleted.
    fun deleteModel() {
        additionalInfoPresenter.deleteAll()
        ModelMgr.deleteModel(mActivity!!)
    }

    // The reminder is set for the activity's start time, and its text is the resource string, a
    // space, the baby's name and a question mark.
    fun setAlarm(context: Context) {
        val calendar = Calendar.getInstance()
        calendar.time = mActivity?.startTime

        AlarmMgr.scheduleReminder(context, calendar, TrackingType.TrackingTypeActivity,
                context.getString(R.string.alarm_activity) + " " + CurrentBaby.instance.name + "?")
    }

    // Only the model changes here; the type text view is not refreshed.
    fun updateActivityType(type: String) {
        mActivity?.activityType = type
    }

    // A null argument is ignored; otherwise it becomes the presenter's activity and only the five
    // date, time and duration views are redrawn.
    fun updateDateViews(activity: Activity?) {
        if (activity != null) {
            mActivity = activity
            // Update text views
            mDateListener.updateStartDateTextView(DateUtility.getDateString(activity.startTime))
            mDateListener.updateStartTimeTextView(DateUtility.getTimeString(activity.startTime))
            mDateListener.updateEndDateTextView(DateUtility.getDateString(activity.endTime))
            mDateListener.updateEndTimeTextView(DateUtility.getTimeString(activity.endTime))
            mDateListener.updateDurationTextView(DateUtility.getDurationString(activity.duration.toInt()))
        }
    }

    // Callbacks the screen implements for messages and type or description text, on top of the
    // inherited extra-info callbacks.
    interface ActivityDetailListener : AdditionalInfoPresenter.AdditionalInfoActivityListener {
        fun showDialog(title: String, message: String)
        fun showOverlappedTimesDialog(generalTracking: GeneralTracking)
        fun updateActivityTypeText(text: String)
        fun updateActivityDescription(text: String)
    }
}

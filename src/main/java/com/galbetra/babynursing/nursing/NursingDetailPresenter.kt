/*
 * Backs the nursing-session detail screen by keeping one Nursing entry, mNursing, that every
 * method reads and changes. The constructor uses the entry it is given or creates a new one,
 * possibly copied from the latest session, then pushes its dates, weights, breast side, notes and
 * position to the listeners. Date, time and duration picker callbacks hand that same entry to
 * SharedPresenter. The weight setters turn the gap between start and end weight into ounces fed
 * and refresh both weight labels. saveAll rejects sessions that overlap another entry, inserts new
 * entries, saves them, and refreshes the live-nursing timer when needed.
 */
package com.galbetra.babynursing.nursing

import android.content.Context
import android.view.View

import com.galbetra.babynursing.R
import com.galbetra.babynursing.alarm.AlarmMgr
import com.galbetra.babynursing.managers.Conversion
import com.galbetra.babynursing.managers.ModelMgr
import com.galbetra.babynursing.managers.TimerMgr
import com.galbetra.babynursing.model.CurrentBaby
import com.galbetra.babynursing.model.GeneralTracking
import com.galbetra.babynursing.model.Nursing
import com.galbetra.babynursing.model.UserSettings
import com.galbetra.babynursing.pickers.DurationNumberPickerDialogFragment
import com.galbetra.babynursing.shared.AdditionalInfoPresenter
import com.galbetra.babynursing.shared.DateAndTimeListener
import com.galbetra.babynursing.shared.DateAndTimePresenter
import com.galbetra.babynursing.shared.SharedPresenter
import com.galbetra.babynursing.shared.WeightPickerInterface
import com.galbetra.babynursing.types.TrackingType
import com.galbetra.babynursing.types.WeightType
import com.galbetra.babynursing.utils.DateUtility

import java.util.Calendar
import java.util.Date

/**
 * mWeightListener is a plain constructor parameter, not a property, so it is only reachable inside
 * init.
 */
class NursingDetailPresenter(private var mNursing: Nursing?, private val mDateListener: DateAndTimeListener, private val mActivityListener: NursingActivityListener, mWeightListener: WeightPickerInterface) : DateAndTimePresenter.Listener, DurationNumberPickerDialogFragment.DurationNumberPickerDialogListener {

    /**
     * Changed to "New Nursing" in init when no entry is passed in.
     */
    var title = "Nursing Details"
    /**
     * Stays true for an existing entry and becomes false when init has to create one.
     */
    var isEditing = true
    lateinit var dateAndTimePresenter: DateAndTimePresenter
    lateinit var additionalInfoPresenter: AdditionalInfoPresenter
    var isAfterWeightPicked: Boolean = false

    val currentWeightMetric: String
        get() = UserSettings.getInstance().weightMetric

    /**
     * Yields 0 when there is no entry or the stored value is null; the other weight getters follow
     * the same rule.
     */
    val endWeight1: Number
        get() = if (mNursing != null) {
            val num = mNursing!!.endWeight1
            num ?: 0
        } else {
            0
        }

    val endWeight2: Number
        get() = if (mNursing != null) {
            val num = mNursing!!.endWeight2
            num ?: 0
        } else {
            0
        }

    // whole hours of the duration
    val hourIndex: Int
        get() {
            val duration = if (mNursing == null) 0 else mNursing!!.duration.toInt()
            // Integer division drops the remainder, so 5400 seconds gives 1 and anything under
            // 3600 gives 0.
            return duration / 3600
        }

    // whole minutes of the duration
    val minuteIndex: Int
        get() {
            // These are the minutes left after whole hours: 5400 seconds gives 30.
            val duration = if (mNursing == null) 0 else mNursing!!.duration.toInt()
            return (duration % 3600) / 60
        }

    /**
     * Force-unwraps mNursing and relies on init having filled it in.
     */
    val nursingEndDate: Date
        get() = mNursing!!.endTime

    val nursingStartDate: Date
        get() = mNursing!!.startTime

    /**
     * Returns an empty string both when there is no entry and when the entry has no position.
     */
    val position: String
        get() {
            var pos: String? = ""
            if (mNursing != null) {
                pos = mNursing!!.position
                if (pos == null) {
                    pos = ""
                }
            }
            return pos ?: ""
        }

    val startWeight1: Number
        get() = if (mNursing != null) {
            val num = mNursing!!.startWeight1
            num ?: 0
        } else {
            0
        }

    val startWeight2: Number
        get() = if (mNursing != null) {
            val num = mNursing!!.startWeight2
            num ?: 0
        } else {
            0
        }

    val isNursingLive: Boolean
        get() = mNursing!!.liveNursing

    /**
     * NursingActivityListener extends AdditionalInfoActivityListener, which supplies
     * setDeleteButtonVisibility and updateNotesTextView as called in init.
     */
    interface NursingActivityListener : AdditionalInfoPresenter.AdditionalInfoActivityListener {
        fun showOverlappedTimesDialog(overlappedEntry: GeneralTracking)

        fun updateBeforeWeightTextView(text: String)

        fun updateAfterWeightTextView(text: String)

        fun updatedAmountFedTextView(amountFedInOz: Float)

        fun updatePositionTextView(position: String)

        fun toggleLeftBreastButton()

        fun toggleRightBreastButton()
    }

    init {
        dateAndTimePresenter = DateAndTimePresenter(this)
        isEditing = true
        // With no entry this is a new session, so the delete button is hidden and an entry for the
        // current baby is built.
        if (mNursing == null) {
            title = "New Nursing"
            mActivityListener.setDeleteButtonVisibility(View.GONE)
            isEditing = false

            // optionally start from a copy of the latest nursing session
            if (UserSettings.getInstance().prefillWithLatest) {
                // Looks up the latest session for the current baby, using its id and birthday and
                // the current time.
                val latestNursing = NursingCouchMgr.latestNursing(CurrentBaby.getInstance().id, CurrentBaby.getInstance().birthday, Date())
                if (latestNursing == null) {
                    mNursing = Nursing(CurrentBaby.getInstance().id)
                } else {
                    // copy some things from the last nursing
                    mNursing = Nursing(latestNursing)
                }
            } else {
                mNursing = Nursing(CurrentBaby.getInstance().id)
            }
        }

        // Every branch above leaves mNursing set, and this local non-null copy is used for the
        // rest of setup.
        val nursing = mNursing ?: Nursing() // Ensure non-null

        // A live session also hides the delete button, even when an existing entry is being
        // edited.
        if (nursing.liveNursing) {
            mActivityListener.setDeleteButtonVisibility(View.GONE)
        }

        // Seeding the date presenter with the stored values makes the pickers open on them.
        dateAndTimePresenter.startDate = nursing.startTime
        dateAndTimePresenter.endDate = nursing.endTime
        dateAndTimePresenter.durationInSeconds = nursing.duration.toInt()

        // update the date and time views
        mDateListener.updateStartDateTextView(DateUtility.getDateString(nursing.startTime))
        mDateListener.updateStartTimeTextView(DateUtility.getTimeString(nursing.startTime))
        mDateListener.updateEndDateTextView(DateUtility.getDateString(nursing.endTime))
        mDateListener.updateEndTimeTextView(DateUtility.getTimeString(nursing.endTime))
        mDateListener.updateDurationTextView(DateUtility.getDurationString(nursing.duration.toInt()))

        // update the weight views
        val afterWeightStr = buildWeightTextWithMetric(nursing.endWeight1!!.toFloat(), nursing.endWeight2!!.toFloat(),
                WeightType.weightTypeFromString(nursing.endWeightType!!))
        mWeightListener.updateAfterWeightTextView(afterWeightStr)
        val beforeWeightStr = buildWeightTextWithMetric(nursing.startWeight1!!.toFloat(), nursing.startWeight2!!.toFloat(),
                WeightType.weightTypeFromString(nursing.startWeightType!!))
        mWeightListener.updateBeforeWeightTextView(beforeWeightStr)

        // The amount fed is only shown when it has been set, and it is always formatted as ounces.
        if (nursing.amountFedInOz != null) {
            val fed = buildWeightTextWithMetric(nursing.amountFedInOz!!.toFloat(), 0f, WeightType.Oz)
            mWeightListener.updateAmountFedTextView(fed)
        }

        // Exactly one breast button is toggled, chosen by the leftBreast flag.
        if (nursing.leftBreast) {
            mActivityListener.toggleLeftBreastButton()
        } else {
            mActivityListener.toggleRightBreastButton()
        }

        // set up the notes and position labels
        mActivityListener.updateNotesTextView(nursing.notes)
        mActivityListener.updatePositionTextView(nursing.position)

        // Created last and given the same nursing object; deleteModel and saveAll depend on it
        // existing.
        additionalInfoPresenter = AdditionalInfoPresenter(mActivityListener, nursing)
    }

    /**
     * Returns "" when both parts are zero. For Kg the second part is hundredths, so 3 and 25 give
     * 3.25 kgs. For Lb and Oz it is tenths and the sum is truncated, so 7 and 5 give 7.5 and then
     * 7.
     */
    private fun buildWeightTextWithMetric(weight1: Float, weight2: Float, metric: WeightType): String {
        if (weight1 == 0f && weight2 == 0f) return ""
        return when (metric) {
            WeightType.Kg -> (weight1 + weight2 * 0.01f).toString() + " kgs"
            WeightType.LbOz -> weight1.toInt().toString() + " lbs, " + weight2.toInt() + " ozs"
            WeightType.Lb -> (weight1 + weight2 * 0.1f).toInt().toString() + " " + if (metric == WeightType.Lb) " lbs" else " ozs"
            WeightType.Oz -> (weight1 + weight2 * 0.1f).toInt().toString() + " " + if (metric == WeightType.Lb) " lbs" else " ozs"
        }
    }

    /**
     * Negative input returns -1 and the setters treat any result below zero as a weight drop. LbOz
     * goes through the pound conversion because the setters have already folded ounces into
     * fractional pounds, for example 1 lb 8 oz becomes 1.5.
     */
    private fun convertToOz(wt: WeightType, weight: Float): Float {
        if (weight < 0) return -1f
        return when (wt) {
            WeightType.Kg -> Conversion.convertToOzFromKg(weight)
            WeightType.LbOz, WeightType.Lb -> Conversion.convertToOzFromLb(weight)
            WeightType.Oz -> weight
        }
    }

    /**
     * Matches endWeightType against each typeName. Kg gives two decimals, so 3 and 25 give "3.25
     * kgs". Lb gives "7.5 lbs" and Oz gives "12.3 ozs". A null or unknown type falls through to
     * the "lbs, ozs" layout.
     */
    private fun getEndWeightString(nursing: Nursing): String {
        val wgtType = nursing.endWeightType
        if (wgtType.equals(WeightType.Kg.typeName)) {
            return String.format("%.2f kgs", nursing.endWeight1!!.toInt() + nursing.endWeight2!!.toFloat() * 0.01f)
        } else {
            val buf = StringBuilder()
            if (wgtType.equals(WeightType.LbOz.typeName)) {
                buf.append(nursing.endWeight1!!.toInt())
                buf.append(" lbs, ")
                buf.append(nursing.endWeight2!!.toInt())
                buf.append(" ozs")
            } else if (wgtType.equals(WeightType.Lb.typeName)) {
                buf.append(nursing.endWeight1!!.toInt())
                buf.append(".")
                buf.append(nursing.endWeight2!!.toInt())
                buf.append(" lbs")
            } else {
                if (wgtType.equals(WeightType.Oz.typeName)) {
                    buf.append(nursing.endWeight1!!.toInt())
                    buf.append(".")
                } else {
                    buf.append(nursing.endWeight1!!.toInt())
                    buf.append(" lbs, ")
                }
                buf.append(nursing.endWeight2!!.toInt())
                buf.append(" ozs")
            }
            return buf.toString()
        }
    }

    /**
     * Builds the same layouts as getEndWeightString, but from the start weight fields and
     * startWeightType.
     */
    private fun getStartWeightString(nursing: Nursing): String {
        val wgtType = nursing.startWeightType
        if (wgtType.equals(WeightType.Kg.typeName)) {
            return String.format("%.2f kgs", nursing.startWeight1!!.toInt() + nursing.startWeight2!!.toFloat() * 0.01f)
        } else {
            val buf = StringBuilder()
            if (wgtType.equals(WeightType.LbOz.typeName)) {
                buf.append(nursing.startWeight1!!.toInt())
                buf.append(" lbs, ")
                buf.append(nursing.startWeight2!!.toInt())
                buf.append(" ozs")
            } else if (wgtType.equals(WeightType.Lb.typeName)) {
                buf.append(nursing.startWeight1!!.toInt())
                buf.append(".")
                buf.append(nursing.startWeight2!!.toInt())
                buf.append(" lbs")
            } else {
                if (wgtType.equals(WeightType.Oz.typeName)) {
                    buf.append(nursing.startWeight1!!.toInt())
                    buf.append(".")
                } else {
                    buf.append(nursing.startWeight1!!.toInt())
                    buf.append(" lbs, ")
                }
                buf.append(nursing.startWeight2!!.toInt())
                buf.append(" ozs")
            }
            return buf.toString()
        }
    }

    /**
     * The additional info is deleted before the nursing model itself.
     */
    fun deleteModel() {
        additionalInfoPresenter.deleteAll()
        ModelMgr.deleteModel(mNursing!!)
    }

    /**
     * The picker callbacks all pass mNursing to SharedPresenter, so each edit lands on the object
     * that saveAll writes.
     */
    override fun onDurationAdjusted(newDuration: Int, hours: Int, mins: Int) {
        SharedPresenter.onDurationAdjusted(mDateListener, mNursing, newDuration, hours, mins)
    }

    override fun onEndDateChosen(newEndDate: Date) {
        SharedPresenter.onEndDateChosen(mDateListener, mNursing, newEndDate)
    }

    override fun onEndTimeChosen(newEndTime: Date) {
        SharedPresenter.onEndTimeChosen(mDateListener, mNursing, newEndTime)
    }

    /**
     * This is the only callback that also hands over dateAndTimePresenter along with the picked
     * values.
     */
    override fun onFinishedPickingDuration(result: String, hours: Int, minutes: Int) {
        SharedPresenter.onFinishedPickingDuration(dateAndTimePresenter,
                mDateListener, mNursing, result, hours, minutes)
    }

    /**
     * Stores the side on the entry and then updates the button, as onRightBreastTapped does for
     * the right side.
     */
    fun onLeftBreastTapped() {
        mNursing?.leftBreast = true
        mActivityListener.toggleLeftBreastButton()
    }

    fun onRightBreastTapped() {
        mNursing?.leftBreast = false
        mActivityListener.toggleRightBreastButton()
    }

    override fun onStartDateChosen(newStartDate: Date) {
        SharedPresenter.onStartDateChosen(mDateListener, mNursing, newStartDate)
    }

    override fun onStartTimeChosen(newStartTime: Date) {
        SharedPresenter.onStartTimeChosen(mDateListener, mNursing, newStartTime)
    }

    /**
     * Returns false and shows a dialog when the times collide with a different entry. A match with
     * the entry's own id is ignored so that edits can be saved.
     */
    fun saveAll(): Boolean {
        val overlappedEntry = SharedPresenter.hasOverlappedTimes(mNursing!!, TrackingType.TrackingTypeNursing)
        if (overlappedEntry != null && overlappedEntry.id != mNursing?.id) {
            mActivityListener.showOverlappedTimesDialog(overlappedEntry)
            return false
        }

        // An empty id marks an entry not yet stored, and the insert's result replaces mNursing so
        // the save and timer below use it.
        if (mNursing!!.id.isEmpty()) {
            mNursing = NursingCouchMgr.insertNursing(mNursing!!)
        }

        ModelMgr.save(mNursing)
        // Additional info is saved after the model.
        additionalInfoPresenter.saveAll()

        // Only live sessions refresh the running timer, keyed by the current baby's id.
        if (mNursing?.liveNursing == true) {
            TimerMgr.updateLiveNursing(CurrentBaby.getInstance().id, mNursing)
        }

        return true
    }

    /**
     * Schedules a nursing reminder at the session's start time. The message is the alarm_nursing
     * string followed by the baby's name and a question mark.
     */
    fun setAlarm(context: Context) {
        val c = Calendar.getInstance()
        c.time = mNursing?.startTime

        val alarmMsg = "${context.getString(R.string.alarm_nursing)} ${CurrentBaby.getInstance().name}?"
        AlarmMgr.scheduleReminder(context, c, TrackingType.TrackingTypeNursing, alarmMsg)
    }

    /**
     * Both weights are brought to one number in the chosen unit before they are subtracted. For
     * LbOz, an end of 8 lb 4 oz gives 8.25 and a start of 8 lb 0 oz gives 8.0, so 0.25 lb goes to
     * the ounce conversion.
     */
    fun setEndWeight(wt1: Float, wt2: Float, wgtType: WeightType) {
        var endWeight = 0f
        var startWeight = 0f
        when (wgtType) {
            WeightType.Kg -> {
                endWeight = wt1 + wt2 * 0.01f
                // The stored start parts are combined with the same unit rule as the new end
                // weight.
                startWeight = mNursing!!.startWeight1.toFloat() + mNursing!!.startWeight2.toFloat() * 0.01f
            }
            WeightType.LbOz -> {
                endWeight = wt1 + wt2 / 16f
                startWeight = mNursing!!.startWeight1.toFloat() + mNursing!!.startWeight2.toFloat() / 16f
            }
            WeightType.Lb -> {
                endWeight = wt1 + wt2 * 0.1f
                startWeight = mNursing!!.startWeight1.toFloat() + mNursing!!.startWeight2.toFloat() * 0.1f
            }
            WeightType.Oz -> {
                endWeight = wt1 + wt2 * 0.1f
                startWeight = mNursing!!.startWeight1.toFloat() + mNursing!!.startWeight2.toFloat() * 0.1f
            }
        }

        val ozDifference = convertToOz(wgtType, endWeight - startWeight)

        mNursing?.endWeightType = wgtType.typeName
        mNursing?.endWeight1 = wt1
        mNursing?.endWeight2 = wt2

        // When the end weight is below the start, for example a start of 8.5 and an end of 8.25,
        // the start is set to the end and the amount fed becomes 0.
        if (ozDifference < 0) {
            // if we go negative, just change start amounts to the new end weights
            mNursing?.startWeight1 = wt1
            mNursing?.startWeight2 = wt2
            mNursing?.amountFedInOz = 0f
        } else {
            mNursing?.amountFedInOz = ozDifference
        }

        // Both weight types are set to the unit just picked.
        mNursing?.startWeightType = wgtType.typeName

        // The labels are rebuilt from the stored fields, and the amount fed is sent as a float in
        // ounces.
        mActivityListener.updateBeforeWeightTextView(getStartWeightString(mNursing!!))
        mActivityListener.updateAfterWeightTextView(getEndWeightString(mNursing!!))
        mActivityListener.updatedAmountFedTextView((mNursing?.amountFedInOz)!!.toFloat())
    }

    /**
     * Only stores the value and does not update the position label.
     */
    fun setPosition(position: String) {
        mNursing?.position = position
    }

    /**
     * Mirrors setEndWeight. When the new start is above the stored end, the end is set to the
     * start and the amount fed becomes 0.
     */
    fun setStartWeight(wt1: Float, wt2: Float, wgtType: WeightType) {
        // the difference between end and start weight is stored as the amount fed in ounces
        var startWeight = 0f
        var endWeight = 0f
        when (wgtType) {
            WeightType.Kg -> {
                startWeight = wt1 + wt2 * 0.01f
                endWeight = mNursing!!.endWeight1.toFloat() + mNursing!!.endWeight2.toFloat() * 0.01f
            }
            WeightType.LbOz -> {
                startWeight = wt1 + wt2 / 16f
                endWeight = mNursing!!.endWeight1.toFloat() + mNursing!!.endWeight2.toFloat() / 16f
            }
            // Lb and Oz share the tenths rule, so 7 and 5 give 7.5.
            WeightType.Lb, WeightType.Oz -> {
                startWeight = wt1 + wt2 * 0.1f
                endWeight = mNursing!!.endWeight1.toFloat() + mNursing!!.endWeight2.toFloat() * 0.1f
            }
        }

        val ozDifference = convertToOz(wgtType, endWeight - startWeight)

        mNursing?.startWeightType = wgtType.typeName
        mNursing?.startWeight1 = wt1
        mNursing?.startWeight2 = wt2

        if (ozDifference < 0) {
            mNursing?.endWeight1 = wt1
            mNursing?.endWeight2 = wt2
            mNursing?.amountFedInOz = 0f
        } else {
            mNursing?.amountFedInOz = ozDifference
        }

        mNursing?.endWeightType = wgtType.typeName

        mActivityListener.updateAfterWeightTextView(getEndWeightString(mNursing!!))
        mActivityListener.updateBeforeWeightTextView(getStartWeightString(mNursing!!))
        mActivityListener.updatedAmountFedTextView((mNursing?.amountFedInOz)!!.toFloat())
    }

    /**
     * A null entry is ignored. Otherwise the entry replaces mNursing and only the five date, time
     * and duration labels are refreshed, while the weights stay as they are.
     */
    fun updateDateViews(nursing: Nursing?) {
        if (nursing != null) {
            mNursing = nursing
            mDateListener.updateStartDateTextView(DateUtility.getDateString(nursing.startTime))
            mDateListener.updateStartTimeTextView(DateUtility.getTimeString(nursing.startTime))
            mDateListener.updateEndDateTextView(DateUtility.getDateString(nursing.endTime))
            mDateListener.updateEndTimeTextView(DateUtility.getTimeString(nursing.endTime))
            mDateListener.updateDurationTextView(DateUtility.getDurationString(nursing.duration.toInt()))
        }
    }

}

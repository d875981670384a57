/*
 * Backs the pumping detail screen by holding one Pumping record, either an existing one being
 * edited or a new one built in init, and pushing its dates, amounts and notes out to two listener
 * interfaces. Picker callbacks from DateAndTimePresenter and the duration dialog are handed to
 * SharedPresenter along with mPumping, while onPumpingAmountPicked rewrites one breast's fields
 * and recomputes the combined ounce total. saveAll then checks that an amount exists and that no
 * other entry overlaps, inserts new records, adds new amounts to the milk inventory, refreshes a
 * live timer and saves. deleteModel reverses the inventory change before removing the record.
 */
package com.galbetra.babynursing.pumping

import android.content.Context
import android.view.View

import com.galbetra.babynursing.R
import com.galbetra.babynursing.alarm.AlarmMgr
import com.galbetra.babynursing.managers.Conversion
import com.galbetra.babynursing.managers.ModelMgr
import com.galbetra.babynursing.managers.TimerMgr
import com.galbetra.babynursing.model.CurrentBaby
import com.galbetra.babynursing.model.GeneralTracking
import com.galbetra.babynursing.model.Pumping
import com.galbetra.babynursing.model.PumpingSetting
import com.galbetra.babynursing.model.UserSettings
import com.galbetra.babynursing.pickers.DurationNumberPickerDialogFragment
import com.galbetra.babynursing.settings.TrackingSettingsMgr
import com.galbetra.babynursing.shared.AdditionalInfoPresenter
import com.galbetra.babynursing.shared.DateAndTimeListener
import com.galbetra.babynursing.shared.DateAndTimePresenter
import com.galbetra.babynursing.shared.SharedPresenter
import com.galbetra.babynursing.types.TrackingType
import com.galbetra.babynursing.types.VolumeType
import com.galbetra.babynursing.types.WeightType
import com.galbetra.babynursing.utils.DateUtility

import java.util.Calendar
import java.util.Date

import timber.log.Timber

/**
 * Acts as the date/time and duration picker listener itself, so each pick comes back through the
 * overrides below and is applied to mPumping.
 */
class PumpingDetailPresenter(pumping: Pumping?, var mDateListener: DateAndTimeListener, var mListener: PumpingActivityListener) : DateAndTimePresenter.Listener, DurationNumberPickerDialogFragment.DurationNumberPickerDialogListener {
    /**
     * Callbacks into the activity; setDeleteButtonVisibility and updateNotesTextView, used below,
     * come from the inherited AdditionalInfoActivityListener.
     */
    interface PumpingActivityListener : AdditionalInfoPresenter.AdditionalInfoActivityListener {
        fun showOverlappedTimesDialog(overlappedEntry: GeneralTracking)
        fun updateAmountPumpedTextView(amountPumped: String)
        fun updateLeftBreastTextView(leftBreastAmt: String)
        fun updateRightBreastTextView(rightBreastAmt: String)
        fun showDialog(title: String, msg: String)
    }

    /**
     * Assigned in init on both branches and replaced by saveAll after an insert or by
     * updateDateViews; most methods dereference it with !! and assume it is set.
     */
    var mPumping: Pumping?
    var isAfterWeightPicked = false
    lateinit var mOverlappedPumping : GeneralTracking
    /**
     * Created before init runs, with this presenter as its listener; init then seeds it with the
     * record's start, end and duration.
     */
    var dateAndTimePresenter = DateAndTimePresenter(this)
    /**
     * Stays "Edit Pumping" unless init finds no record passed in.
     */
    var title = "Edit Pumping"
    var NOTES_REQ_CODE = 2
    /**
     * Set false only for new records; saveAll adds to the inventory only when this is false, so
     * edits never change the inventory total.
     */
    var isEditing = true
    var additionalInfoPresenter: AdditionalInfoPresenter

    val id: String
        get() = mPumping?.id?:""
    val pumpingStartDate: Date
        get() = mPumping?.startTime?: Date()
    val pumpingEndDate: Date
        get() = mPumping?.endTime?: Date()
    /**
     * Whole hours of the duration in seconds, so 5400 gives 1; a missing record gives 0.
     */
    val hourIndex: Int
        get() = ((mPumping?.duration?.toInt() ?: 0) / 3600)
    /**
     * Minutes past the hour, so 5400 seconds gives 30.
     */
    val minuteIndex: Int
        get() = ((mPumping?.duration?.toInt() ?: 0) % 3600) / 60
    /**
     * False when there is no record or its live flag is null.
     */
    val isPumpingLive: Boolean
        get() = mPumping != null && (mPumping?.livePumping ?: false)
    val leftAmount1: Number
        get() = mPumping?.leftAmount1?:0
    val leftAmount2: Number
        get() = mPumping?.leftAmount2?:0
    val rightAmount1: Number
        get() = mPumping?.rightAmount1?:0
    val rightAmount2: Number
        get() = mPumping?.rightAmount2?:0
    val notes: String?
        get() = mPumping?.notes
    /**
     * Read from the user settings, not from the record, so it can differ from either breast's
     * stored amount type.
     */
    val currentMetric: String?
        get() = UserSettings.getInstance().volumeMetric

    /**
     * Does nothing when there is no record.
     */
    fun setNotes(note: String) {
        if (mPumping != null) {
            mPumping?.notes = note
        }
    }

    /**
     * Additional info is deleted first; with inventory tracking on, updatePumpingSetting(true)
     * subtracts this entry's ounces before the record itself is removed, so the two deletes and
     * the inventory save happen as three separate calls.
     */
    fun deleteModel() {
        additionalInfoPresenter.deleteAll()
        if (TrackingSettingsMgr.pumpingTrackingSettings().isTrackingInventory) {
            ModelMgr.save(updatePumpingSetting(true))
        }
        ModelMgr.deleteModel(mPumping!!)
    }

    /**
     * Schedules the reminder at the pumping's start time, with the alarm text followed by the
     * current baby's name and a question mark.
     */
    fun setAlarm(context: Context) {
        val nursingReminderDate = Calendar.getInstance()
        nursingReminderDate.time = mPumping?.startTime
        AlarmMgr.scheduleReminder(context, nursingReminderDate, TrackingType.TrackingTypePumping, context.getString(R.string.alarm_pumping) + " " + CurrentBaby.getInstance().name + "?")
    }

    override fun onDurationAdjusted(newDuration: Int, hours: Int, mins: Int) {
        SharedPresenter.onDurationAdjusted(mDateListener, mPumping, newDuration, hours, mins)
    }

    override fun onEndDateChosen(newEndDate: Date) {
        SharedPresenter.onEndDateChosen(mDateListener, mPumping, newEndDate)
    }

    override fun onEndTimeChosen(newEndTime: Date) {
        SharedPresenter.onEndTimeChosen(mDateListener, mPumping, newEndTime)
    }

    /**
     * Unlike the other picker callbacks, this one also passes dateAndTimePresenter so the shared
     * code can update it.
     */
    override fun onFinishedPickingDuration(result: String, hours: Int, minutes: Int) {
        SharedPresenter.onFinishedPickingDuration(dateAndTimePresenter, mDateListener, mPumping, result, hours, minutes)
    }

    override fun onStartDateChosen(newStartDate: Date) {
        SharedPresenter.onStartDateChosen(mDateListener, mPumping, newStartDate)
    }

    override fun onStartTimeChosen(newStartTime: Date) {
        SharedPresenter.onStartTimeChosen(mDateListener, mPumping, newStartTime)
    }

    /**
     * val1 and val2 are the whole and tenth parts in ounce mode (val1 + 0.1 * val2); in the other
     * mode only val1 is used, as millilitres. The picked breast is combined with the other
     * breast's stored values to form amountFedInOz, the one total that saveAll and the inventory
     * rely on.
     */
    fun onPumpingAmountPicked(val1: Int, val2: Int, metric: String, result: String, isLeftBreast: Boolean) {
        // Throws if there is no record, and the other breast's stored amounts must be non-null for
        // the !! below.
        val pumping = mPumping!!
        val amountPumpedString = StringBuilder()
        Timber.d("val1: $val1 \nval2: $val2\nisLeftBreast: $isLeftBreast\nresult:$result")
        val amountFedInOz: Float
        if (WeightType.Oz.typeName == metric) {
            if (isLeftBreast) {
                // Example: left picked as 2 and 5 gives 2.5 oz; with right stored as 1 and 0 of
                // the lowercase Oz type the total is 3.5 and the text reads "3.5 ozs".
                amountFedInOz = calculateTotalForOzSettings(val1, val2, pumping?.rightAmount1!!.toFloat(), pumping.rightAmount2!!.toFloat(), pumping.rightAmountType, amountPumpedString)
                mListener.updateLeftBreastTextView(result)
                mListener.updateAmountPumpedTextView(amountPumpedString.toString())
                pumping.amountFedInOz = amountFedInOz
                pumping.leftAmount1 = val1
                pumping.leftAmount2 = val2
                pumping.leftAmountType = VolumeType.Oz.typeName
            } else {
                amountFedInOz = calculateTotalForOzSettings(val1, val2, pumping?.leftAmount1!!.toFloat(), pumping.leftAmount2!!.toFloat(), pumping.leftAmountType, amountPumpedString)
                mListener.updateRightBreastTextView(result)
                mListener.updateAmountPumpedTextView(amountPumpedString.toString())
                pumping.amountFedInOz = amountFedInOz
                pumping.rightAmount1 = val1
                pumping.rightAmount2 = val2
                pumping.rightAmountType = VolumeType.Oz.typeName
            }
        } else {
            if (isLeftBreast) {
                // The other breast counts directly when its type matches the lowercase Ml enum
                // name; otherwise its ounces (amount1 + amount2 * 0.1) are converted to ml before
                // adding.
                val pumpedInMl = val1 +
                        if (pumping?.rightAmountType == VolumeType.Ml.name.lowercase()) pumping.rightAmount1!!.toFloat() else Conversion.convertToMlFromOz(pumping?.rightAmount1!!.toFloat() +
                                pumping.rightAmount2!!.toFloat() * 0.1f)
                // Truncated to whole millilitres for display, while the stored total is converted
                // back to ounces from the untruncated float.
                mListener.updateAmountPumpedTextView(String.format("%d mls", pumpedInMl.toInt()))
                mListener.updateLeftBreastTextView(result)
                pumping?.amountFedInOz = Conversion.convertToOzFromMl(pumpedInMl)
                // Only amount1 and the type are written here, so any earlier tenths value in
                // leftAmount2 is left as it was.
                pumping.leftAmount1 = val1
                pumping.leftAmountType = VolumeType.Ml.name.lowercase()
            } else {
                val pumpedInMl = val1 +
                        if (pumping?.leftAmountType == VolumeType.Ml.name.lowercase()) pumping.leftAmount1!!.toFloat() else Conversion.convertToMlFromOz(pumping?.leftAmount1!!.toFloat() +
                                pumping.leftAmount2!!.toFloat() * 0.1f)
                mListener.updateAmountPumpedTextView(String.format("%d mls", pumpedInMl.toInt()))
                mListener.updateRightBreastTextView(result)
                pumping?.amountFedInOz = Conversion.convertToOzFromMl(pumpedInMl)
                pumping?.rightAmount1 = val1
                pumping?.rightAmountType = VolumeType.Ml.name.lowercase()
            }
        }
    }

    /**
     * Returns true only when the record was saved. A missing total shows a dialog instead, and an
     * overlap shows the overlap dialog; both return false without saving.
     */
    fun saveAll() : Boolean {
        if (mPumping!!.amountFedInOz != null) {
            // check overlapped
            val overlappedPumping = SharedPresenter.hasOverlappedTimes(mPumping!!, TrackingType.TrackingTypePumping)
            // An overlap with this same record is ignored, so edits do not block on themselves; a
            // new record has an empty id, so any overlap it has stops the save.
            if (overlappedPumping != null && overlappedPumping.id != mPumping?.id) {
                mListener.showOverlappedTimesDialog(overlappedPumping)
                return false
            }
            // An empty id marks an unsaved record; the inserted record returned by insertPumping
            // replaces mPumping before the saves below.
            if (mPumping!!.id.isEmpty()) {
                mPumping = PumpingCouchMgr.insertPumping(mPumping!!)
            }
            if (TrackingSettingsMgr.pumpingTrackingSettings().isTrackingInventory
                    && !isEditing) {
                // update inventory
                ModelMgr.save(updatePumpingSetting(false))
            }
            // A live session's timer state is refreshed with the saved record before the model
            // save.
            if (mPumping?.livePumping ?: false) {
                TimerMgr.updateLivePumping(CurrentBaby.getInstance().id, mPumping!!)
            }
            ModelMgr.save(mPumping)
            additionalInfoPresenter.saveAll()
            return true
        } else {
            mListener.showDialog("Please enter the amount pumped.", "You can enter the amount for either left or right breast")
        }
        return false
    }

    /**
     * Replaces mPumping with the given record and refreshes the five date, time and duration
     * views; a null argument is ignored, and the amount and notes views are left untouched.
     */
    fun updateDateViews(pumping: Pumping?) {
        if (pumping != null) {
            mPumping = pumping
            mDateListener.updateStartDateTextView(DateUtility.getDateString(pumping.startTime))
            mDateListener.updateStartTimeTextView(DateUtility.getTimeString(pumping.startTime))
            mDateListener.updateEndDateTextView(DateUtility.getDateString(pumping.endTime))
            mDateListener.updateEndTimeTextView(DateUtility.getTimeString(pumping.endTime))
            mDateListener.updateDurationTextView(DateUtility.getDurationString(pumping.duration.toInt()))
        }
    }

    /**
     * Changes the shared settings object in place and returns it for the caller to save. Deleting
     * subtracts the entry's ounces, saving adds them, and a null total counts as 0. Example:
     * inventory 2.0 with a 3.5 oz entry being deleted gives -1.5, which is clamped to 0.
     */
    fun updatePumpingSetting(isDeleting: Boolean): PumpingSetting {
        val multiplier = if (isDeleting) -1 else 1
        val pumpingSetting = TrackingSettingsMgr.pumpingTrackingSettings()
        val amountInInventory = pumpingSetting.breastMilkInventoryAmountInOzData +  multiplier * if (mPumping?.amountFedInOz != null) mPumping?.amountFedInOz!!.toFloat() else 0f
        pumpingSetting.breastMilkInventoryAmountInOzData = amountInInventory
        if (pumpingSetting.breastMilkInventoryAmountInOzData < 0f) {
            pumpingSetting.breastMilkInventoryAmountInOzData = 0f
        }
        return pumpingSetting
    }

    /**
     * Formats one breast for the user's current metric, whatever unit it was stored in. Example:
     * stored Oz type, val1 4, val2 5, user metric ounces gives "4.5 ozs"; the same values under ml
     * are converted from 4.5 oz and truncated. Both parts zero gives an empty string.
     */
    private fun buildBreastString(amountType: String?, val1: Float, val2: Float): String {
        if(val1 == 0f && val2 == 0f)
            return ""

        val amountPumpedString = StringBuilder()
        val metric = UserSettings.getInstance().volumeMetric
        if(metric == VolumeType.Ml.typeName) {
            val amountFedInMl: Int
            if(amountType == VolumeType.Ml.typeName) {
                amountFedInMl = val1.toInt()
            } else {
                val ozAmount = val1 + val2 * 0.1f
                amountFedInMl = Conversion.convertToMlFromOz(ozAmount).toInt()
            }
            amountPumpedString.append(amountFedInMl).append(" mls")
        } else {
            val amountFedInOz: Float
            if(amountType == VolumeType.Ml.typeName) {
                amountFedInOz = Conversion.convertToOzFromMl(val1)
                amountPumpedString.append(String.format("%.1f",amountFedInOz)).append(" ozs")
            } else {
                amountFedInOz = val1 + val2 * 0.1f
                amountPumpedString.append(String.format("%.1f",amountFedInOz)).append(" ozs")
            }
        }
        return amountPumpedString.toString()
    }

    /**
     * Formats the ounce total in the user's metric; a null total gives 0 followed by the metric
     * name plus "s".
     */
    private fun buildAmountPumpedString(pumping: Pumping): String {
        val metric = UserSettings.getInstance().volumeMetric
        val amountPumpedString = StringBuilder()
        val pumpedInMl: Float
        val amountInOz: String
        if(pumping.amountFedInOz == null) {
            amountPumpedString.append(0).append(" " + metric  + "s")
        } else {
            if(metric == VolumeType.Ml.typeName) {
                pumpedInMl = Conversion.convertToMlFromOz(pumping.amountFedInOz!!.toFloat())
                amountPumpedString.append(pumpedInMl.toInt()).append(" mls")
            } else {
                amountInOz = String.format("%.1f",pumping.amountFedInOz!!.toFloat())
                amountPumpedString.append(amountInOz).append(" ozs")
            }
        }
        return amountPumpedString.toString()
    }

    /**
     * val1 and val2 are the newly picked whole and tenth ounces; val3 and val4 with amountType
     * describe the other breast. If that type is not the lowercase Oz name, val3 is read as
     * millilitres and val4 is ignored. The result is always in ounces; the appended text is in ml
     * only in that ml case.
     */
    private fun calculateTotalForOzSettings(val1: Int, val2: Int, val3: Float, val4: Float, amountType: String?,
                                            amountPumpedString: StringBuilder): Float {
        val oz1 : Float
        val oz2 : Float
        oz1 = val3 + 0.1f * val4
        oz2 = val1 + 0.1f * val2
        Timber.d("amount1Total: $oz2 amount2Total: $oz1")
        val breastTotal: Float
        if(amountType == VolumeType.Oz.name.lowercase()) {
            Timber.d("type is Oz")
            breastTotal = oz2 + oz1
            amountPumpedString.append(Conversion.singlePointFormat.format(breastTotal)).append(" ozs")
        } else {
            Timber.d("type is Ml")
            // Example: picked 3 and 0 with the other breast holding 60 ml gives 3 plus the ounce
            // value of 60 ml, and the text shows that total converted back to ml.
            breastTotal = oz2 + Conversion.convertToOzFromMl(val3)
            amountPumpedString.append(Conversion.singlePointFormat.format(Conversion.convertToMlFromOz(breastTotal))).append(" mls")
        }
        Timber.d("breast total")
        return breastTotal
    }

    private fun getLeftBreastString(pumping: Pumping ): String {
        return buildBreastString(pumping.leftAmountType, pumping.leftAmount1!!.toFloat(), pumping.leftAmount2!!.toFloat())
    }

    private fun getRightBreastString(pumping: Pumping): String {
        return buildBreastString(pumping.rightAmountType, pumping.rightAmount1!!.toFloat(), pumping.rightAmount2!!.toFloat())
    }

    /**
     * Runs after the property initializers above it, so dateAndTimePresenter already exists;
     * additionalInfoPresenter is built last, only once mPumping is settled.
     */
    init {
        if (pumping == null) {
            this.title = "New Pumping"
            isEditing = false
            mListener.setDeleteButtonVisibility(View.GONE)
            // With prefill on, a copy of the baby's latest pumping, looked up with the baby's id,
            // birthday and the current time, seeds the new record; if none is found, or prefill is
            // off, a blank record for the current baby is made.
            mPumping = if(UserSettings.getInstance().prefillWithLatest) {
                val latestPumping = PumpingCouchMgr.latestPumping(
                        CurrentBaby.getInstance().id, CurrentBaby.getInstance().birthday,
                        Date())
                if (latestPumping == null) Pumping(CurrentBaby.getInstance().id) else Pumping(latestPumping)
            } else
                Pumping(CurrentBaby.getInstance().id)

            // Both sides' amount types are set to the current volume metric even when the record
            // was copied from an earlier pumping.
            mPumping?.leftAmountType = UserSettings.getInstance().volumeMetric
            mPumping?.rightAmountType = UserSettings.getInstance().volumeMetric
        } else {
            mPumping = pumping
        }
        // Live sessions also hide the delete button, for existing records as well as new ones.
        if (mPumping?.livePumping ?: false) {
            mListener.setDeleteButtonVisibility(View.GONE)
        }
        dateAndTimePresenter.setStartDate(mPumping!!.startTime)
        dateAndTimePresenter.setEndDate(mPumping!!.endTime)
        dateAndTimePresenter.setDurationInSeconds(mPumping!!.duration.toInt())
        mDateListener.updateStartDateTextView(DateUtility.getDateString(mPumping!!.startTime))
        mDateListener.updateStartTimeTextView(DateUtility.getTimeString(mPumping!!.startTime))
        mDateListener.updateEndDateTextView(DateUtility.getDateString(mPumping!!.endTime))
        mDateListener.updateEndTimeTextView(DateUtility.getTimeString(mPumping!!.endTime))
        mDateListener.updateDurationTextView(DateUtility.getDurationString(mPumping!!.duration.toInt()))
        mListener.updateAmountPumpedTextView(buildAmountPumpedString(mPumping!!))
        mListener.updateLeftBreastTextView(getLeftBreastString(mPumping!!))
        mListener.updateRightBreastTextView(getRightBreastString(mPumping!!))
        mListener.updateNotesTextView(mPumping!!.notes)
        additionalInfoPresenter = AdditionalInfoPresenter(mListener, mPumping!!)
    }
}

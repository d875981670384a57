/*
 * Backs a bottle-feeding detail screen. On construction it resolves the bottle to show, fills in a
 * missing amount and missing units, and pushes every field's text to the two listeners. Picker
 * callbacks then change the shared mBottle and redraw the affected texts; date, time and duration
 * callbacks are handed to SharedPresenter together with the same bottle. The amount fed is always
 * stored in ounces, while start and end weights are stored either as a whole part plus a tenths
 * digit (oz) or as whole millilitres in the first field (ml). saveAll validates, stores and
 * adjusts breast milk inventory; deleteModel reverses that inventory change.
 */
package com.galbetra.babynursing.bottle

import android.content.Context
import android.view.View
import com.galbetra.babynursing.R
import com.galbetra.babynursing.alarm.AlarmMgr
import com.galbetra.babynursing.managers.Conversion
import com.galbetra.babynursing.managers.ModelMgr
import com.galbetra.babynursing.model.Bottle
import com.galbetra.babynursing.model.CurrentBaby
import com.galbetra.babynursing.model.GeneralTracking
import com.galbetra.babynursing.model.UserSettings
import com.galbetra.babynursing.pickers.DurationNumberPickerDialogFragment
import com.galbetra.babynursing.settings.TrackingSettingsMgr
import com.galbetra.babynursing.shared.AdditionalInfoPresenter
import com.galbetra.babynursing.shared.DateAndTimeListener
import com.galbetra.babynursing.shared.DateAndTimePresenter
import com.galbetra.babynursing.shared.SharedPresenter
import com.galbetra.babynursing.types.TrackingType
import com.galbetra.babynursing.types.VolumeType
import com.galbetra.babynursing.utils.DateUtility
import java.util.Calendar
import java.util.Date
import timber.log.Timber

/**
 * A null mBottle means a new entry; init replaces it with a real bottle, and the rest of the class
 * relies on that through !!.
 */
class BottleDetailActivityPresenter(var mBottle: Bottle?, var mDateListener: DateAndTimeListener, var mListener: BottleActivityListener) :
    DateAndTimePresenter.Listener,
    DurationNumberPickerDialogFragment.DurationNumberPickerDialogListener {

    interface BottleActivityListener : AdditionalInfoPresenter.AdditionalInfoActivityListener {
        fun updateBottleTypeTextView(text: String)
        fun updatedEndedAtTextView(text: String)
        fun updatedAmountFedTextView(text: String)
        fun updatedStartedAtTextView(text: String)
        fun showDialogWith(title: String, message: String)
        fun showOverlappedTimesDialog(overlappedEntry: GeneralTracking)
    }

    var additionalInfoPresenter: AdditionalInfoPresenter

    /**
     * AMOUNT_FED, STARTED_AT and ENDED_AT are the indicator values that getMetricForField and both
     * picker callbacks compare against.
     */
    var AMOUNT_FED = 0
        private set
    val STARTED_AT = 1
    val ENDED_AT = 2
    val REQ_CODE_BOTTLE_TYPE = 2
    val REQ_CODE_NOTES = 3
    /**
     * Property initializers run in declaration order before the init block, so this presenter
     * already exists when init seeds it.
     */
    var dateAndTimePresenter: DateAndTimePresenter = DateAndTimePresenter(this)
    /**
     * Title and isEditing describe an edit by default; init switches both when it has to build a
     * new bottle, and saveAll reads isEditing to decide on the inventory update.
     */
    var title: String = "Edit Bottle"
    var isEditing = true
    lateinit var mOverlappedBottle: GeneralTracking

    init {
        if (mBottle == null) {
            // With prefill on, the new bottle is built from the latest bottle found for the
            // current baby's id and birthday at the current time; if none is found, or prefill is
            // off, an empty bottle for the current baby is built.
            mBottle = if(UserSettings.instance.prefillWithLatest) {
                val latestBottle = BottleCouchMgr.latestBottle(CurrentBaby.instance.id, CurrentBaby.instance.birthday, Date())
                if (latestBottle != null) {
                    Bottle(latestBottle)
                } else {
                    Bottle(CurrentBaby.instance.id)
                }
            } else {
                Bottle(CurrentBaby.instance.id)
            }
            title = "New Bottle"
            // A bottle built here has not been stored yet, so there is nothing to delete.
            mListener.setDeleteButtonVisibility(View.INVISIBLE)
            isEditing = false
        }
        dateAndTimePresenter.setStartDate(mBottle!!.startTime)
        dateAndTimePresenter.setEndDate(mBottle!!.endTime)
        dateAndTimePresenter.setDurationInSeconds(mBottle!!.duration.toInt())
        mDateListener.updateStartDateTextView(DateUtility.getDateString(mBottle!!.startTime))
        mDateListener.updateStartTimeTextView(DateUtility.getTimeString(mBottle!!.startTime))
        mDateListener.updateEndDateTextView(DateUtility.getDateString(mBottle!!.endTime))
        mDateListener.updateEndTimeTextView(DateUtility.getTimeString(mBottle!!.endTime))
        mDateListener.updateDurationTextView(DateUtility.getDurationString(mBottle!!.duration.toInt()))

        // Defaults must be in place before the weight views render, because those views branch on
        // the unit strings and the oz branch of updateAmountFedView uses amountFedInOz!!.
        errorHandler()

        updateStartWeightView(mBottle!!)
        updateAmountFedView(mBottle!!)
        updateEndWeightView(mBottle!!)

        mListener.updateBottleTypeTextView(mBottle!!.bottleType)
        mListener.updateNotesTextView(mBottle!!.notes)

        // Created last, so it receives the bottle resolved above.
        additionalInfoPresenter = AdditionalInfoPresenter(mListener, mBottle!!)
    }

    //Get defaults here
    private fun errorHandler() {
        // A null amount becomes 0, and an empty unit takes the user's volume setting; units that
        // are already set are kept.
        if (mBottle!!.amountFedInOz == null) {
            mBottle!!.amountFedInOz = 0f
        }

        if (mBottle!!.startWeightType.length == 0) {
            mBottle!!.startWeightType = UserSettings.instance.volumeMetric
        }

        if (mBottle!!.endWeightType.length == 0) {
            mBottle!!.endWeightType = UserSettings.instance.volumeMetric
        }
    }

    /**
     * The amount is displayed in the end weight's unit. In oz it is formatted from the stored
     * ounces; otherwise it is converted to ml and rounded to a whole number by %.0f.
     */
    private fun updateAmountFedView(bottle: Bottle) {
        if (bottle.endWeightType == VolumeType.Oz.typeName) {
            mListener.updatedAmountFedTextView(
                "${Conversion.singlePointFormat.format(bottle.amountFedInOz!!)} ${bottle.endWeightType}"
            )
        } else {
            mListener.updatedAmountFedTextView(
                "%.0f %s".format(Conversion.convertToMlFromOz(bottle.amountFedInOz?.toFloat() ?: 0f), bottle.endWeightType)
            )
        }
    }

    /**
     * In oz the text is whole part dot tenths, so 4 and 5 show as "4.5 oz"; in ml only endWeight1
     * is shown, rounded to a whole number, and endWeight2 is ignored.
     */
    private fun updateEndWeightView(bottle: Bottle) {
        if (bottle.endWeightType == VolumeType.Oz.typeName) {
            mListener.updatedEndedAtTextView(
                "${bottle.endWeight1.toInt()}.${bottle.endWeight2.toInt()} ${bottle.endWeightType}"
            )
        } else {
            mListener.updatedEndedAtTextView(
                "%.0f %s".format(bottle.endWeight1.toFloat(), bottle.endWeightType)
            )
        }
    }

    /**
     * The inventory only changes when pumping inventory tracking is on and the type matches
     * "breast milk" in any letter case. Saving subtracts the amount and deleting adds it back.
     * Example: 10 oz of stock minus a 4 oz feed leaves 6, while 3 minus 4 is clamped to 0.
     */
    private fun updatePumpingSetting(isDeleting: Boolean) {
        if (TrackingSettingsMgr.pumpingTrackingSettings().isTrackingInventory) {
            if (mBottle?.bottleType.orEmpty().lowercase() == "breast milk") {
                val sign = if (isDeleting) 1 else -1

                val pumpingSetting = TrackingSettingsMgr.pumpingTrackingSettings()
                pumpingSetting.breastMilkInventoryAmountInOzData += ((if (mBottle?.amountFedInOz != null) mBottle?.amountFedInOz!!.toFloat() else 0f) * sign)
                if (pumpingSetting.breastMilkInventoryAmountInOzData < 0) {
                    pumpingSetting.breastMilkInventoryAmountInOzData = 0.toFloat()
                }

                ModelMgr.save(pumpingSetting)
            }
        }
    }

    /**
     * Same layout as the end weight text: whole.tenths for oz, and a rounded startWeight1 for ml.
     */
    private fun updateStartWeightView(bottle: Bottle) {
        if (bottle.startWeightType == VolumeType.Oz.typeName) {
            mListener.updatedStartedAtTextView(
                "${bottle.startWeight1.toInt()}.${bottle.startWeight2.toInt()} ${bottle.startWeightType}"
            )
        } else {
            mListener.updatedStartedAtTextView(
                "%.0f %s".format(bottle.startWeight1.toFloat(), bottle.startWeightType)
            )
        }
    }

    /**
     * The inventory is restored before the bottle is deleted, while mBottle still carries its type
     * and amount.
     */
    fun deleteModel() {
        additionalInfoPresenter.deleteAll()
        updatePumpingSetting(true)
        ModelMgr.deleteModel(mBottle)
    }

    /**
     * In ml, returns the amount converted to whole ml. Otherwise it rounds to tenths and
     * integer-divides, so 2.56 oz gives round(25.6) = 26, then 26 / 10 = 2. The unit is taken from
     * startWeightType.
     */
    val amountFedIndex: Int
        get() {
            if (mBottle?.startWeightType == VolumeType.Ml.typeName) {
                return Conversion.convertToMlFromOz(mBottle?.amountFedInOz?.toFloat() ?: 0f).toInt()
            } else {
                return Math.round((mBottle?.amountFedInOz ?: 0).toFloat() * 10) / 10
            }
        }

    /**
     * Tenths digit of the same rounding: 2.56 oz gives 26 % 10 = 6.
     */
    val amountFedIndexTwo: Int
        get() = Math.round((mBottle?.amountFedInOz ?: 0).toFloat() * 10) % 10

    val bottleType: String
        get() = mBottle?.bottleType.orEmpty()

    /**
     * Falls back to the current time when there is no bottle.
     */
    val endTime: Date
        get() = mBottle?.endTime ?: Date()

    /**
     * Whole part of the end weight; in oz mode endWeightIndexTwo holds the tenths digit.
     */
    val endWeightIndex: Int
        get() = mBottle?.endWeight1?.toInt() ?: 0

    val endWeightIndexTwo: Int
        get() = mBottle?.endWeight2?.toInt() ?: 0

    /**
     * Whole hours of the duration in seconds, e.g. 7260 s gives 2.
     */
    val hourIndex: Int
        get() = (mBottle?.duration?.toInt() ?: 0) / 3600

    /**
     * Minutes past the hour. 5400 s gives hourIndex 1 and minuteIndex 30.
     */
    val minuteIndex: Int
        get() = ((mBottle?.duration?.toInt() ?: 0) % 3600) / 60

    /**
     * Both AMOUNT_FED and STARTED_AT report the start weight's unit; any other indicator falls
     * back to the user's volume setting.
     */
    fun getMetricForField(indicator: Int): String {
        if (indicator == AMOUNT_FED) {
            return mBottle!!.startWeightType
        } else if (indicator == STARTED_AT) {
            return mBottle!!.startWeightType
        } else if (indicator == ENDED_AT) {
            return mBottle!!.endWeightType
        }
        return UserSettings.instance.volumeMetric
    }

    val startTime: Date
        get() = mBottle?.startTime?: Date()

    val startWeightIndex: Int
        get() = mBottle?.startWeight1?.toInt() ?: 0

    val startWeightIndexTwo: Int
        get() = mBottle?.startWeight2?.toInt() ?: 0

    /**
     * Each date, time and duration callback passes this same mBottle, so SharedPresenter's changes
     * land on the bottle that saveAll stores.
     */
    override fun onDurationAdjusted(newDuration: Int, hours: Int, mins: Int) {
        SharedPresenter.onDurationAdjusted(mDateListener, mBottle, newDuration, hours, mins)
    }

    override fun onEndDateChosen(newEndDate: Date) {
        SharedPresenter.onEndDateChosen(mDateListener, mBottle, newEndDate)
    }

    override fun onEndTimeChosen(newEndTime: Date) {
        SharedPresenter.onEndTimeChosen(mDateListener, mBottle, newEndTime)
    }

    override fun onFinishedPickingDuration(result: String, hours: Int, minutes: Int) {
        // Duration picking also receives dateAndTimePresenter, unlike the other delegated
        // callbacks.
        SharedPresenter.onFinishedPickingDuration(dateAndTimePresenter, mDateListener, mBottle, result, hours, minutes)
    }

    /**
     * In ml, only startWeight1 and endWeight1 are used. Picking the amount sets start = end + ml.
     * Picking a start of 120 over an end of 30 gives a difference of 90 ml. Picking a start of 20
     * under an end of 30 pulls the end down to 20 and leaves the difference at 0. Picking the end
     * works the same way in the other direction.
     */
    fun onFinishedPickingMl(ml: Int, indicator: Int) {
        var diffInMl: Int = 0
        if (indicator == AMOUNT_FED) {
            mBottle?.startWeight1 = mBottle!!.endWeight1.toInt() + ml
            diffInMl = ml
        } else if (indicator == STARTED_AT) {
            val endWeight = mBottle!!.endWeight1.toInt()
            mBottle?.startWeight1 = ml
            if (ml >= endWeight) {
                diffInMl = mBottle!!.startWeight1.toInt() - endWeight
            } else {
                mBottle?.endWeight1 = mBottle!!.startWeight1
                mBottle?.amountFedInOz = 0
            }
        } else if (indicator == ENDED_AT) {
            val startWeight = mBottle!!.startWeight1.toInt()
            mBottle?.endWeight1 = ml
            if (ml <= startWeight) {
                diffInMl = startWeight - mBottle!!.endWeight1.toInt()
            } else {
                mBottle?.startWeight1 = mBottle!!.endWeight1
                mBottle?.amountFedInOz = 0
            }
        }
        // The amount is always recomputed here from diffInMl, so the zero branches and any unknown
        // indicator end with an amount of 0 oz.
        mBottle?.amountFedInOz = (Conversion.convertToOzFromMl(diffInMl.toFloat()))

        updateAmountFedView(mBottle!!)
        updateStartWeightView(mBottle!!)
        updateEndWeightView(mBottle!!)
    }

    /**
     * The two picker columns combine as whole + tenths × 0.1, so 3 and 5 give 3.5. For the amount,
     * start = end + amount: with an end of 1.2, the start becomes 4.7 and is split into 4 and
     * round(0.7 × 10) = 7, where round absorbs float error. The end is unchanged, so its view is
     * not refreshed.
     */
    fun onFinishedPickingOz(oz: Float, ozDecimal: Float, indicator: Int) {
        var selected = (oz + (ozDecimal * 0.1f))
        if (indicator == AMOUNT_FED) {
            val startWeight = mBottle!!.endWeight1.toFloat() + mBottle!!.endWeight2.toFloat() * 0.1f + selected
            mBottle?.amountFedInOz = selected
            mBottle?.startWeight1 = (startWeight.toInt())
            mBottle?.startWeight2 = (Math.round((startWeight - startWeight.toInt()) *10.0))
            Timber.d("new startweight " + mBottle?.startWeight1 + "." + mBottle?.startWeight2)
            updateAmountFedView(mBottle!!)
            updateStartWeightView(mBottle!!)
        } else if (indicator == STARTED_AT) {
            val endWeight = mBottle!!.endWeight1.toFloat() + mBottle!!.endWeight2.toFloat() * 0.1f
            // A start below the current end pulls the end down to the picked value and zeroes the
            // amount; otherwise the amount is start minus end.
            if (selected < endWeight) {
                mBottle?.amountFedInOz = 0
                mBottle?.endWeight1 = oz
                mBottle?.endWeight2 = ozDecimal
            } else {
                mBottle?.amountFedInOz = selected.toDouble() - endWeight
            }

            mBottle?.startWeight1 = oz
            mBottle?.startWeight2 = ozDecimal

            updateStartWeightView(mBottle!!)
            updateAmountFedView(mBottle!!)
            updateEndWeightView(mBottle!!)
        } else if (indicator == ENDED_AT) {
            val startWeight = mBottle!!.startWeight1.toFloat() + mBottle!!.startWeight2.toFloat() * 0.1f
            // An end above the current start raises the start to the picked value and zeroes the
            // amount; otherwise the amount is start minus end. An unknown indicator changes
            // nothing and redraws nothing.
            if (selected > startWeight) {
                mBottle?.amountFedInOz = 0
                mBottle?.startWeight1 = oz
                mBottle?.startWeight2 = ozDecimal
            } else {
                mBottle?.amountFedInOz = startWeight.toDouble() - selected
            }

            mBottle?.endWeight1 = oz
            mBottle?.endWeight2 = ozDecimal

            updateStartWeightView(mBottle!!)
            updateAmountFedView(mBottle!!)
            updateEndWeightView(mBottle!!)
        }

    }

    override fun onStartDateChosen(newStartDate: Date) {
        SharedPresenter.onStartDateChosen(mDateListener, mBottle, newStartDate)
    }

    override fun onStartTimeChosen(newStartTime: Date) {
        SharedPresenter.onStartTimeChosen(mDateListener, mBottle, newStartTime)
    }

    /**
     * The checks run in a fixed order: bottle type, then amount, then overlap. Returning false
     * shows a dialog and stores nothing.
     */
    fun saveAll(): Boolean {
        if (mBottle == null || mBottle?.bottleType?.isEmpty() ?: true) {
            mListener.showDialogWith("", "Please select a bottle type")
            return false
        } else if (mBottle?.amountFedInOz == null || mBottle?.amountFedInOz?.toDouble() == 0.0) {
            mListener.showDialogWith("Please enter the amount fed", "You can enter how much the bottle started off with and how much was left. We will then calculate the amount for you.")
            return false
        }

        val overlappedEntry = SharedPresenter.hasOverlappedTimes(mBottle!!, TrackingType.TrackingTypeBottle)

        // An overlap with the entry's own id is ignored, so an edited bottle does not collide with
        // its stored copy.
        if (overlappedEntry != null && overlappedEntry.id != mBottle?.id) {
            mListener.showOverlappedTimesDialog(overlappedEntry)
            return false
        }

        // An empty id marks a bottle that was never stored. It is inserted first, and the returned
        // bottle replaces mBottle before the save.
        if (mBottle!!.id.isEmpty()) {
            mBottle = BottleCouchMgr.insertBottle(mBottle)
        }
        ModelMgr.save(mBottle)
        additionalInfoPresenter.saveAll()

        // Inventory is only adjusted for new entries, so changing the amount while editing leaves
        // the stock unchanged.
        if (!isEditing) {
            //Update the pumping setting as it is a new entry
            updatePumpingSetting(false)
        }

        return true
    }

    /**
     * The reminder is scheduled from the bottle's start time, with a message built from the string
     * resource followed by the baby's name and "?".
     */
    fun setAlarm(context: Context) {
        val cal = Calendar.getInstance()
        cal.time = (mBottle?.startTime)
        AlarmMgr.scheduleReminder(context, cal, TrackingType.TrackingTypeBottle, context.getString(R.string.alarm_bottle) + " " + CurrentBaby.instance.name + "?")
    }

    fun updateBottleType(type: String) {
        // The type is stored without validation; saveAll rejects an empty one.
        mBottle!!.bottleType = (type)
    }

    /**
     * Holds the side passed to the last willShowMlPicker call, so the caller can tell which weight
     * the picker result belongs to.
     */
    var isStartWeight = false
    /**
     * We need some logic to tell the user to open the mL picker or the oz picker.
     * @param isStartWeight bool if the weight type is the start weight, else select the end weight
     * @return true if the mL picker should be shown, false for the oz picker
     */
    fun willShowMlPicker(isStartWeight: Boolean): Boolean {
        this.isStartWeight = isStartWeight
        if (isStartWeight) {
            if (mBottle!!.startWeightType == VolumeType.Ml.typeName) {
                return true
            } else if (mBottle!!.startWeightType == VolumeType.Oz.typeName) {
                return false
            }

        } else {
            if (mBottle!!.endWeightType == VolumeType.Ml.typeName) {
                return true
            } else if (mBottle!!.endWeightType == VolumeType.Oz.typeName) {
                return false
            }
        }

        // A unit string that is neither ml nor oz falls back to the user's volume setting.
        return UserSettings.instance.volumeMetric == VolumeType.Ml.typeName
    }
}

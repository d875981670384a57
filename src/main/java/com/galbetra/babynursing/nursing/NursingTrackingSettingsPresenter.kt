/*
 * Holds the nursing tracking setting, loaded once at construction, and turns it into values the
 * settings screen can show. The tap and setter methods write straight into the same object.
 * Nothing reaches storage until saveAll, which flags the nursing settings as changed and saves the
 * whole setting. Volume is kept in ounces per minute, and ozPerMinuteIndices splits it into picker
 * positions for the user's unit.
 */
package com.galbetra.babynursing.nursing

import com.galbetra.babynursing.managers.Conversion
import com.galbetra.babynursing.managers.ModelMgr
import com.galbetra.babynursing.model.TrackingSetting
import com.galbetra.babynursing.model.UserSettings
import com.galbetra.babynursing.settings.TrackingSettingsMgr
import com.galbetra.babynursing.shared.TrackingSettingsPresenter
import com.galbetra.babynursing.types.BreastType
import com.galbetra.babynursing.types.DataType
import com.galbetra.babynursing.types.VolumeType

class NursingTrackingSettingsPresenter : TrackingSettingsPresenter() {

    /**
     * Assigned in init and shared by every getter and setter; edits change this object in place.
     */
    val mTrackingSetting: TrackingSetting

    val userSettingsVolumeType: String
        get() = UserSettings.getInstance().volumeMetric

    /**
     * Bottle counts as included only when the list exists and has entries; setIncludeBottle(false)
     * empties the list instead of removing it.
     */
    val includeBottle: Boolean
        get() = (mTrackingSetting.stringData1 != null && mTrackingSetting.stringData1!!.size > 0)

    val isTimeButtonSelected: Boolean
        get() = mTrackingSetting.dataType == DataType.Time.ordinal

    val isAmountButtonSelected: Boolean
        get() = mTrackingSetting.dataType == DataType.Amount.ordinal

    // Index 0 holds whole ounces (or millilitres), index 1 the tenths of an ounce
    val ozPerMinuteIndices: Array<Int>
        get() {
            // Starts as [0, 1]; the millilitre branch sets only index 0, so index 1 keeps its 1
            // there.
            val result = Array(2) { it }

            val ozPerMin = mTrackingSetting.ozPerMinute
            if (UserSettings.getInstance().volumeMetric == VolumeType.Oz.typeName) {
                // E.g. 2.46 oz gives 24.6, which rounds to 25 tenths.
                val tenths = Math.round(ozPerMin * 10)
                result[0] = tenths / 10
                // The tenths are rounded, e.g. 2.5 oz gives [2, 5].
                result[1] = tenths % 10
            } else {
                // Millilitres are truncated to a whole number, with no tenths part.
                result[0] = Conversion.convertToMlFromOz(ozPerMin).toInt()
            }

            return result
        }


    val ozPerMinute: Float
        get() = mTrackingSetting.ozPerMinute

    /**
     * The !! throws when no breast value is stored.
     */
    val breastType: Int
        get() = mTrackingSetting.breastSelected!!

    val breastString: String
        get() {
            // Null, or any value other than the three known ones, reads as "Both".
            var returnValue = "Both"
            val breast = mTrackingSetting.breastSelected
            if (breast != null && breast == BreastType.Both.value) {
                returnValue = "Both"
            } else if (breast != null && breast == BreastType.Left.value) {
                returnValue = "Left"
            } else if (breast != null && breast == BreastType.Right.value) {
                returnValue = "Right"
            }

            return returnValue
        }

    override //always nursing
    val trackingSetting: TrackingSetting
        get() = mTrackingSetting

    init {
        mTrackingSetting = TrackingSettingsMgr.nursingTrackingSettings()
    }

    fun timeTapped() {
        mTrackingSetting.dataType = DataType.Time.ordinal
    }

    fun amountTapped() {
        mTrackingSetting.dataType = DataType.Amount.ordinal
    }

    override fun saveAll() {
        // Sets the change flag on the shared UserSettings instance before saving the setting.
        UserSettings.getInstance().hasNursingSettingsChanged = true
        ModelMgr.save(mTrackingSetting)
    }

    /*
        Set Properties
     */

    fun setOzPerMinute(ozPerMin: Float) {
        mTrackingSetting.ozPerMinute = ozPerMin
    }

    fun setIncludeBottle(includeBottle: Boolean) {
        if (includeBottle) {
            var data = mTrackingSetting.stringData1
            if (data == null) {
                data = ArrayList<String>()
            }
            // Clearing before adding keeps exactly these two entries, however often bottle is
            // turned on.
            data.clear()
            data.add("Breast Milk")
            data.add("Formula")
            mTrackingSetting.stringData1 = data
        } else {
            val data = mTrackingSetting.stringData1
            // Empties the list in place; a null list stays null, and either way includeBottle
            // reads false.
            data?.clear()
        }
    }

    fun setBreastType(breastType: Int) {
        mTrackingSetting.breastSelected = breastType
    }
}

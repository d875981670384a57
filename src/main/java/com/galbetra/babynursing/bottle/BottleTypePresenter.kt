/*
 * Supplies the bottle custom types to a type-picker screen and creates new types typed into its
 * edit field. The list is loaded and sorted once at construction, after breast milk and formula
 * are given negative order values. A new type from the editor listener is saved and then reported
 * to the activity listener through onCustomTypeEntered, the same way a tapped entry is.
 * getBottleAmountString adds the remaining breast milk inventory from the pumping settings to the
 * breast milk row.
 */
package com.galbetra.babynursing.bottle

import android.view.KeyEvent
import android.widget.TextView
import com.galbetra.babynursing.managers.CustomTypesCouchMgr
import com.galbetra.babynursing.managers.ModelMgr
import com.galbetra.babynursing.model.CustomType
import com.galbetra.babynursing.settings.TrackingSettingsMgr
import com.galbetra.babynursing.shared.CustomTypeActivityListener
import com.galbetra.babynursing.shared.CustomTypePresenterInterface
import com.galbetra.babynursing.types.CustomTypes
import timber.log.Timber

class BottleTypePresenter() : CustomTypePresenterInterface {

    val mEditTextListener: TextView.OnEditorActionListener
    private val mPositionList: ArrayList<CustomType> = CustomTypesCouchMgr.customTypes(CustomTypes.BottleType.ordinal)
    lateinit var mListener: CustomTypeActivityListener
    var mTitle = "Bottle Types"

    fun getBottleAmountString(pos: Int): String {
        val setting = TrackingSettingsMgr.pumpingTrackingSettings()
        val customType: CustomType = mPositionList[pos]
        // The name match ignores case. Other rows get an empty label, and so does breast milk when
        // inventory tracking is off. With 12.6 oz left, the %.0f format gives "(13 oz left)".
        if (setting.isTrackingInventory && "breast milk" == customType.name.lowercase()) {
            return String.format("(%.0f oz left)", setting.breastMilkInventoryAmountInOzData)
        }
        return ""
    }

    init {
        // breast milk and formula are always sorted to the top
        for (type in mPositionList) {
            if ("breast milk" == type.name.lowercase()) {
                // Breast milk gets the lower of the two values, so it sorts before formula.
                type.orderValue = -2.0
            } else if ("formula" == type.name.lowercase()) {
                type.orderValue = -1.0
            }
        }
        mPositionList.sort()
        // An editor action with non-blank text, for hardware keys only the key down, saves a new
        // bottle type from it and passes it on as if it had been tapped. Returning true consumes the action. setListener must have been called
        // first, or the lateinit mListener throws.
        mEditTextListener = TextView.OnEditorActionListener { v, actionId, event ->
            if (event != null && event.action != KeyEvent.ACTION_DOWN) return@OnEditorActionListener true
            if (v?.text.isNullOrBlank()) return@OnEditorActionListener true
            // New types are stored under the BottleType ordinal with an order value of 0.0.
            val customType = CustomTypesCouchMgr.insertNewCustomType(
                v?.text.toString(),
                CustomTypes.BottleType.ordinal,
                0.0
            )
            ModelMgr.save(customType)
            onCustomTypeEntered(customType)
            Timber.d("new custom type: " + v?.text)
            true
        }
    }

    override val customType: Int get() {
        return CustomTypes.BottleType.ordinal
    }

    override val customTypeList: ArrayList<CustomType> get() {
        return mPositionList
    }

    override val editTextListener: TextView.OnEditorActionListener get() {
        return mEditTextListener
    }

    override val title: String get() {
        return mTitle
    }

    override fun onCustomTypeEntered(customType: CustomType) {
        mListener.onPositionTapped(customType)
    }

    override fun removeAt(position: Int) {
        // Only the stored model is deleted; the entry stays in mPositionList.
        val customType = mPositionList[position]
        ModelMgr.deleteModel(customType)
    }

    override fun setListener(listener: CustomTypeActivityListener) {
        mListener = listener
    }
}

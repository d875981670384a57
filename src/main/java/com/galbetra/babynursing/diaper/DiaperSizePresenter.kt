/*
 * Supplies the custom-type screen with diaper-size entries: the stored list loaded at
 * construction, a title, the type code and an editor listener for adding a new size. A typed entry
 * is inserted, saved and passed to the listener given through setListener. removeAt deletes the
 * stored model at a list position. setListener must be called before any entry is made, since
 * mListener is lateinit.
 */
package com.galbetra.babynursing.diaper

import android.view.KeyEvent
import android.widget.TextView

import com.galbetra.babynursing.managers.CustomTypesCouchMgr
import com.galbetra.babynursing.managers.ModelMgr
import com.galbetra.babynursing.model.CustomType
import com.galbetra.babynursing.shared.CustomTypeActivityListener
import com.galbetra.babynursing.shared.CustomTypePresenterInterface
import com.galbetra.babynursing.types.CustomTypes

import java.util.ArrayList

import timber.log.Timber

class DiaperSizePresenter : CustomTypePresenterInterface {

    lateinit var mListener: CustomTypeActivityListener

    /**
     * Loaded once, when the presenter is constructed, from the diaper-size custom types.
     */
    private val mPositionList = CustomTypesCouchMgr.customTypes(CustomTypes.DiaperSize.ordinal)

    /**
     * An editor action with non-blank text creates and saves a diaper size from it, then reports it;
     * for hardware keys only the key down does this.
     * Returning true marks the action as handled.
     */
    val mEditTextListener: TextView.OnEditorActionListener = TextView.OnEditorActionListener { v, actionId, event ->
        if (event != null && event.action != KeyEvent.ACTION_DOWN) return@OnEditorActionListener true
        // Blank text is consumed without creating anything.
        if (v?.text.isNullOrBlank()) return@OnEditorActionListener true
        val customType = CustomTypesCouchMgr.insertNewCustomType(v?.text.toString(),
            CustomTypes.DiaperSize.ordinal, 0.0)
        ModelMgr.save(customType)
        onCustomTypeEntered(customType)
        Timber.d("new custom type: ${v?.text}")
        true
    }
    
    var mTitle = "Diaper Sizes"
    

    /**
     * Uses the enum ordinal, the same code used to load the list and to tag new entries.
     */
    override val customType: Int get() {
        return CustomTypes.DiaperSize.ordinal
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

    /**
     * Forwards the entry to the activity listener. This throws if setListener has not been called
     * yet.
     */
    override fun onCustomTypeEntered(customType: CustomType) {
        mListener.onPositionTapped(customType)
    }

    /**
     * Deletes the stored model at that position in the list loaded at construction. The index must
     * be within that list.
     */
    override fun removeAt(index: Int) {
        ModelMgr.deleteModel(mPositionList.get(index))
    }

    override fun setListener(customTypeActivityListener: CustomTypeActivityListener) {
        mListener = customTypeActivityListener
    }

}

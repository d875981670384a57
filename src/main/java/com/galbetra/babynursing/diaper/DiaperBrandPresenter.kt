/*
 * Backs the custom-type screen for diaper brands, all keyed by the DiaperBrand ordinal. The brand
 * list is read once when the presenter is built and is served unchanged as customTypeList. The
 * editor listener adds new brands and removeAt deletes stored ones. Each added brand goes to the
 * listener given to setListener, so setListener has to run before the first accepted editor
 * action.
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
import timber.log.Timber

class DiaperBrandPresenter : CustomTypePresenterInterface {

    /**
     * Filled once at construction; nothing in this class adds to or removes from it afterwards.
     */
    private val mPositionList: ArrayList<CustomType> =
        CustomTypesCouchMgr.customTypes(CustomTypes.DiaperBrand.ordinal)

    override val customTypeList: ArrayList<CustomType>
        get() = mPositionList

    override val customType: Int
        get() = CustomTypes.DiaperBrand.ordinal

    var mTitle: String = "Diaper Brands"

    /**
     * Read in onCustomTypeEntered, so an accepted editor action before setListener throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mListener: CustomTypeActivityListener

    override val title: String
        get() = mTitle

    /**
     * Returns true on every editor action, so the action is consumed. Each one with non-blank text,
     * for hardware keys only the key down, inserts and saves a new brand with value 0.0.
     */
    val mEditTextListener  = TextView.OnEditorActionListener { v, _, event ->
        if (event != null && event.action != KeyEvent.ACTION_DOWN) return@OnEditorActionListener true
        if (v?.text.isNullOrBlank()) return@OnEditorActionListener true
        // The model from insertNewCustomType is saved through ModelMgr before the listener hears
        // of it.
        val customType: CustomType = CustomTypesCouchMgr.insertNewCustomType(
            v?.text.toString(),
            CustomTypes.DiaperBrand.ordinal,
            0.0
        )
        ModelMgr.save(customType)
        onCustomTypeEntered(customType)
        Timber.d("new custom type: " + v?.text)
        true
    }

    override val editTextListener: TextView.OnEditorActionListener
        get() = mEditTextListener

    override fun removeAt(index: Int) {
        // Deletes the stored model at index; an index outside the list throws
        // IndexOutOfBoundsException.
        ModelMgr.deleteModel(mPositionList[index])
    }

    override fun onCustomTypeEntered(customType: CustomType) {
        mListener.onPositionTapped(customType)
    }

    override fun setListener(customTypeActivityListener: CustomTypeActivityListener) {
        mListener = customTypeActivityListener
    }
}

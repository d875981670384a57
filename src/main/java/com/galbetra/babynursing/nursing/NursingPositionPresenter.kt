/*
 * Backs the custom-type list screen for nursing positions. Stored NursingPosition types are loaded
 * once when the presenter is built. Typed text becomes a new saved position through the editor
 * listener, and each new entry is passed to the activity listener's onPositionTapped.
 */
package com.galbetra.babynursing.nursing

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

class NursingPositionPresenter : CustomTypePresenterInterface {
    /**
     * Fetched once at construction and returned as customTypeList.
     */
    private val positionList: ArrayList<CustomType> = CustomTypesCouchMgr.customTypes(CustomTypes.NursingPosition.ordinal)
    override val customType: Int
        get() = CustomTypes.NursingPosition.ordinal
    var mTitle: String = "Position/Hold"
    override val title: String
        get() = mTitle

    override val customTypeList: ArrayList<CustomType>
        get() = positionList

    /**
     * Must be set through setListener before any entry arrives; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mListener: CustomTypeActivityListener

    /**
     * An editor action with non-blank text, for hardware keys only the key down, creates and saves
     * a new position from it, then reports it as tapped. Returning true consumes the action.
     */
    val mEditTextListener = TextView.OnEditorActionListener { view, i, key ->
        if (key != null && key.action != KeyEvent.ACTION_DOWN) return@OnEditorActionListener true
        // Blank text is consumed without saving anything.
        if (view?.text.isNullOrBlank()) return@OnEditorActionListener true
        val customType = CustomTypesCouchMgr.insertNewCustomType(view?.text.toString(), CustomTypes.NursingPosition.ordinal, 0.0)
        // The position is saved before it is reported, so the listener receives a stored position.
        ModelMgr.save(customType)
        onCustomTypeEntered(customType)
        Timber.d("new custom type: ${view?.text}")
        true
    }

    override val editTextListener: TextView.OnEditorActionListener
        get() = mEditTextListener

    override fun setListener(customTypeActivityListener: CustomTypeActivityListener) {
        mListener = customTypeActivityListener
    }

    override fun removeAt(index: Int) {
        // Deletes the stored model at that index; this method does not change positionList itself.
        ModelMgr.deleteModel(positionList[index])
    }

    override fun onCustomTypeEntered(customType: CustomType) {
        mListener.onPositionTapped(customType)
    }

    interface NursingPositionActivityListener {
        fun onPositionTapped(customType: CustomType)
    }
}

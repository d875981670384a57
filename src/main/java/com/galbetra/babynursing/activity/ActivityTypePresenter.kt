/*
 * Manages the list of custom activity types. The list is loaded once, when the presenter is built.
 * Typed text creates and saves a new type, removeAt deletes a stored type by its index in that
 * list, and each new entry is passed to the CustomTypeActivityListener, which setListener must
 * supply before any entry is made.
 */
package com.galbetra.babynursing.activity

import android.view.KeyEvent
import android.widget.TextView
import com.galbetra.babynursing.managers.CustomTypesCouchMgr
import com.galbetra.babynursing.managers.ModelMgr
import com.galbetra.babynursing.model.CustomType
import com.galbetra.babynursing.shared.CustomTypeActivityListener
import com.galbetra.babynursing.shared.CustomTypePresenterInterface
import com.galbetra.babynursing.types.CustomTypes
import timber.log.Timber

class ActivityTypePresenter : CustomTypePresenterInterface {
    override val customType: Int = CustomTypes.ActivityType.ordinal
    override val title = "Activity Types"
    lateinit var mListener: CustomTypeActivityListener

    override val customTypeList = CustomTypesCouchMgr.customTypes(customType)

    private val mEditTextListener = TextView.OnEditorActionListener { v, _, event ->
        if (event != null && event.action != KeyEvent.ACTION_DOWN) return@OnEditorActionListener true
        // Blank text is consumed without creating a type.
        if (v?.text.isNullOrBlank()) return@OnEditorActionListener true
        // A new type starts with a value of 0.0.
        val newCustomType = CustomTypesCouchMgr.insertNewCustomType(v?.text.toString(), customType, 0.0)
        ModelMgr.save(newCustomType)

        onCustomTypeEntered(newCustomType)

        Timber.d("new custom type: ${v?.text}")
        true
    }

    override val editTextListener: TextView.OnEditorActionListener
        get() = mEditTextListener

    override fun removeAt(index: Int) {
        ModelMgr.deleteModel(customTypeList[index])
    }

    override fun setListener(customTypeActivityListener: CustomTypeActivityListener) {
        mListener = customTypeActivityListener
    }

    override fun onCustomTypeEntered(customType: CustomType) {
        mListener.onPositionTapped(customType)
    }

}

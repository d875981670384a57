/*
 * Supplies the doctor-visit custom types to a shared custom-type screen through
 * CustomTypePresenterInterface. The list is loaded once when the presenter is built. Typing a name
 * into the screen's editor inserts and saves a new type, then passes it to the listener.
 * setListener must be called before any entry is made, because mListener is lateinit.
 */
package com.galbetra.babynursing.doctor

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

class VisitTypePresenter: CustomTypePresenterInterface {
    override val customType: Int
        get() = CustomTypes.DrVisit.ordinal

    lateinit var mListener: CustomTypeActivityListener
    private val mPositionList: ArrayList<CustomType> = CustomTypesCouchMgr.customTypes(CustomTypes.DrVisit.ordinal)
    var mTitle = "Doctors"

    override val customTypeList: ArrayList<CustomType>
        get() {
            val size = mPositionList.size
            // Logs every entry's name each time the list is read.
            for (i in 0 until size) Timber.d("Custom Type " + i + " = " + mPositionList[i].name)

            return mPositionList
        }

    override val title: String get() {
        return mTitle
    }

    override val editTextListener: TextView.OnEditorActionListener
        get() = mEditTextListener

    override fun onCustomTypeEntered(customType: CustomType) {
        mListener.onPositionTapped(customType)
    }

    override fun removeAt(index: Int) {
        // The index refers to the list loaded at construction.
        ModelMgr.deleteModel(mPositionList[index])
    }

    override fun setListener(customTypeActivityListener: CustomTypeActivityListener) {
        mListener = customTypeActivityListener
    }

    val mEditTextListener = TextView.OnEditorActionListener { v: TextView?, actionId: Int, event: KeyEvent? ->
        if (event != null && event.action != KeyEvent.ACTION_DOWN) return@OnEditorActionListener true
        // Blank or missing text creates nothing, but the action is still consumed.
        if (v?.text.isNullOrBlank()) return@OnEditorActionListener true
        val newCustomType = CustomTypesCouchMgr.insertNewCustomType(v?.text.toString(), CustomTypes.DrVisit.ordinal, 0.0)
        ModelMgr.save(newCustomType)
        onCustomTypeEntered(newCustomType)
        Timber.d("new custom type: ${v?.text}")
        true }
}

/*
 * Presents one bath-related custom type category, chosen by the ordinal passed in, to a list
 * screen. It supplies a title, the stored entries of that category and an editor listener for
 * adding new entries. The list is read once from CustomTypesCouchMgr when the presenter is built.
 * New entries are inserted, saved and handed to the activity listener, so setListener must be
 * called before any text is entered.
 */
package com.galbetra.babynursing.bath

import android.view.KeyEvent
import android.widget.TextView

import com.galbetra.babynursing.managers.CustomTypesCouchMgr
import com.galbetra.babynursing.managers.ModelMgr
import com.galbetra.babynursing.model.CustomType
import com.galbetra.babynursing.shared.CustomTypeActivityListener
import com.galbetra.babynursing.shared.CustomTypePresenterInterface
import com.galbetra.babynursing.types.CustomTypes

import timber.log.Timber

class BathTypePresenter(var mCustomType:Int) : CustomTypePresenterInterface {

    /**
     * Ordinals outside the six bath categories fall back to the title Tub.
     */
    var mTitle:String = when(mCustomType) {
        CustomTypes.BathToy.ordinal -> "Toys"
        CustomTypes.BathShampoo.ordinal -> "Shampoo"
        CustomTypes.BathConditioner.ordinal -> "Conditioner"
        CustomTypes.BathTub.ordinal -> "Tub Type"
        CustomTypes.BathLotion.ordinal -> "Lotion"
        CustomTypes.BathSoap.ordinal -> "Soap"
        else ->  "Tub"
    }

    override val customType: Int get() {
        return mCustomType
    }

    /**
     * Loaded once at construction, so entries added later are not re-read here; the !! throws if
     * the manager returns null for this category.
     */
    val mPositionList = CustomTypesCouchMgr.customTypes(mCustomType)!!

    override val customTypeList: ArrayList<CustomType> get() {
        return mPositionList
    }

    /**
     * Deletes the stored model at that list position, so index must be within mPositionList.
     */
    override fun removeAt(index:Int) {
        ModelMgr.deleteModel(mPositionList[index])
    }

    override fun onCustomTypeEntered(customType: CustomType) {
        mListener.onPositionTapped(customType)
    }

    /**
     * Set through setListener; reading it earlier throws because it is lateinit.
     */
    lateinit var mListener : CustomTypeActivityListener;

    override fun setListener(customTypeActivityListener: CustomTypeActivityListener) {
        mListener = customTypeActivityListener
    }


    override val editTextListener: TextView.OnEditorActionListener get() {
        return mEditTextListener
    }

    override val title: String get() {
        return mTitle
    }

    val mEditTextListener = object: TextView.OnEditorActionListener {
        override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {

            // This acts once per editor action or key press, on non-blank text, and returning
            // true consumes it. The type is saved before the listener receives it.
            if ((event != null && event.action != KeyEvent.ACTION_DOWN) || v?.text.isNullOrBlank()) {
                return true
            }
            var type = CustomTypesCouchMgr.insertNewCustomType(v?.text.toString(), mCustomType, 0.0)
            ModelMgr.save(type)

            onCustomTypeEntered(type)

            Timber.d("new custom type: "+v?.text)
            return true
        }
    }
}

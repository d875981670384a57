/*
 * Per-category source for the custom type screen, which reads customType, title, editTextListener
 * and customTypeList during setup and then registers its listener.
 */
package com.galbetra.babynursing.shared

import android.widget.TextView

import com.galbetra.babynursing.model.CustomType

interface CustomTypePresenterInterface {
    val customType: Int
    val title: String
    val editTextListener: TextView.OnEditorActionListener

    val customTypeList: ArrayList<CustomType>

    fun setListener(customTypeActivityListener: CustomTypeActivityListener)

    fun onCustomTypeEntered(customType: CustomType)

    /**
     * Called with an adapter position just before the adapter removes that row from the shared
     * list.
     */
    fun removeAt(position: Int)
}

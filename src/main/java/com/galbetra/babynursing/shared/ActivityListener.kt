package com.galbetra.babynursing.shared

import androidx.recyclerview.widget.RecyclerView
import com.galbetra.babynursing.model.GeneralTracking

/**
 * Callbacks a presenter uses to drive its tracking list screen: list scrolling, progress dialog,
 * empty-list text, detail navigation and button labels.
 */
interface ActivityListener : MapActivityListener{

    // recycler view methods/vars
    fun getRecyclerView(): RecyclerView
    fun smoothScrollYBy(position: Int)

    // Progress Dialog
    fun setProgressDialogVisibility(visibility: Int)

    // No Records recyclerview visibility
    fun setNoRecordsText (visibility: Int, text: String)

    // choice tapped from popup
    fun startDetailActivity(generalTracking: GeneralTracking)

    // changing the next and prev button text
    fun updateNextAndPrevButtonText()
}

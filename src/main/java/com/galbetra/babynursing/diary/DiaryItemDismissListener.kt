package com.galbetra.babynursing.diary

import com.galbetra.babynursing.utils.SwipeHelper

/**
 * Handles clicks on the underlay button shown when a diary row is swiped.
 */
class DiaryItemDismissListener(private val activity: DiaryActivity) : SwipeHelper.UnderlayButtonClickListener {

    /**
     * Swipe has been clicked, get position of row and delete.
     */
    override fun onClick(pos: Int) {
        // Removal is left to the adapter; this only forwards the clicked position.
        activity.recyclerAdapter.onItemDismiss(pos)
    }
}

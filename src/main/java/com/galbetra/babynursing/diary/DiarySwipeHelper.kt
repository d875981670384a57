/*
 * Adds swipe-to-delete to the diary list. Each swiped row gets one red underlay button, and a
 * click on it passes the row position to the adapter's onItemDismiss.
 */
package com.galbetra.babynursing.diary

import android.view.View
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.galbetra.babynursing.utils.SwipeHelper

class DiarySwipeHelper(private val activity: DiaryActivity, view: View, adapter: DiaryActivity.RecyclerAdapter)
    : SwipeHelper(activity, view as RecyclerView, adapter, false) {

    override fun instantiateUnderlayButton(viewHolder: RecyclerView.ViewHolder, underlayButtons: java.util.ArrayList<SwipeHelper.UnderlayButton>) {
        // Each call creates a new listener that refers back to the activity.
        underlayButtons.add(SwipeHelper.UnderlayButton(activity, ContextCompat.getColor(activity, android.R.color.holo_red_light), DiaryItemDismissListener(activity)))
    }

}

/*
 * A linear layout manager that centres smooth-scroll targets and can freeze vertical scrolling
 * while a flag is set.
 */
package com.galbetra.babynursing.utils

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView

/**
 * Smooth scrolls bring the target row to the middle of the list. While isAnimating (a section
 * collapsing) the list does not scroll.
 */
class CenteredLinearLayoutManager(context: Context, orientation: Int, reverseLayout: Boolean)
    : LinearLayoutManager(context, orientation, reverseLayout) {
    var isAnimating = false

    /**
     * Only vertical scrolling is frozen. While isAnimating is false, LinearLayoutManager decides
     * as usual.
     */
    override fun canScrollVertically() = !isAnimating && super.canScrollVertically()

    override fun smoothScrollToPosition(recyclerView: RecyclerView, state: RecyclerView.State?, position: Int) {
        val scroller = object : LinearSmoothScroller(recyclerView.context) {
            // Moves the view's centre onto the box's centre, ignoring snapPreference. A box of
            // 0–1000 and a view of 100–200 give 500 − 150 = 350.
            override fun calculateDtToFit(viewStart: Int, viewEnd: Int, boxStart: Int, boxEnd: Int, snapPreference: Int) =
                    (boxStart + boxEnd) / 2 - (viewStart + viewEnd) / 2
        }
        scroller.targetPosition = position
        startSmoothScroll(scroller)
    }
}

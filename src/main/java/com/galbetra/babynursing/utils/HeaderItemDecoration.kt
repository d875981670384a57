/*
 * Keeps one inflated header view per header layout and rebinds it to the section of the topmost
 * visible item on every draw. It measures that header to the list width, then paints it at the
 * top, or shifts it up when the next section's header reaches its bottom edge. The measured height
 * is kept in mStickyHeaderHeight, which the touch listener uses to decide whether a press lands on
 * the header. Until the first draw, that height is 0.
 */
package com.galbetra.babynursing.utils

import android.graphics.Canvas
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import timber.log.Timber

/**
 * Draws a sticky header over the list and reports taps on it to the StickyHeaderInterface.
 */
class HeaderItemDecoration(recyclerView: RecyclerView, private val mListener: StickyHeaderInterface) : RecyclerView.ItemDecoration() {
    /**
     * Cache of inflated headers keyed by layout resource id, so each layout is inflated once and
     * reused for every section that uses it.
     */
    private var mViewMap: HashMap<Number, View> = HashMap(2)
    private var mStickyHeaderHeight: Int = 0

    private fun drawHeader(c: Canvas, header: View) {
        c.save()
        c.translate(0F, 0F)
        header.draw(c)
        c.restore()
    }

    private fun fixLayoutSize(parent: ViewGroup, view: View) {
        // Specs for parent (RecyclerView)
        val widthSpec = View.MeasureSpec.makeMeasureSpec(parent.width, View.MeasureSpec.EXACTLY)
        // UNSPECIFIED height lets the header take its own content height instead of being held to
        // the list height.
        val heightSpec = View.MeasureSpec.makeMeasureSpec(parent.height, View.MeasureSpec.UNSPECIFIED)

        // Specs for children (headers)
        val childWidthSpec = ViewGroup.getChildMeasureSpec(widthSpec, parent.paddingLeft + parent.paddingRight, view.layoutParams.width)
        val childHeightSpec = ViewGroup.getChildMeasureSpec(heightSpec, parent.paddingTop + parent.paddingBottom, view.layoutParams.height)

        view.measure(childWidthSpec, childHeightSpec)
        // Layout with measured dimensions
        mStickyHeaderHeight = view.measuredHeight
        view.layout(0, 0, view.measuredWidth, mStickyHeaderHeight)
    }

    /**
     * Returns the first child whose span covers contactPoint, with top inclusive and bottom
     * exclusive: a child from 40 to 100 matches 40 and 60 but not 100. Returns null when no child
     * covers it.
     */
    private fun getChildInContact(parent: RecyclerView, contactPoint: Int): View? {
        (0 until parent.childCount).forEach {
            val child = parent.getChildAt(it)
            if (child.bottom > contactPoint) {
                if (child.top <= contactPoint) {
                    // This child overlaps the contactPoint
                    return child
                }
            }
        }
        return null
    }

    open class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    private fun getHeaderViewForItem(itemPosition: Int, parent: RecyclerView): View {
        val headerPosition = mListener.getHeaderPositionForItem(itemPosition)
        val layoutResId = mListener.getHeaderLayout(headerPosition)

        var header = mViewMap[layoutResId]

        if (header == null) {
            header = LayoutInflater.from(parent.context).inflate(layoutResId, parent, false)
            mViewMap.put(layoutResId, header)
            Timber.d("made new header, mapCount: " + mViewMap.size)
            header.isClickable = true
        }
        /**
         * Binding runs on every call because one cached view is shared by all sections that use
         * the same layout.
         */
        mListener.bindHeaderData(header!!, headerPosition)
        return header
    }

    private fun moveHeader(c: Canvas, currentHeader: View, nextHeader: View) {
        c.save()
        // Places the header's bottom on the next header's top: with nextHeader.top 30 and a height
        // of 50, it is drawn at -20, so 20px are scrolled off.
        c.translate(0F, (nextHeader.top - currentHeader.height).toFloat())
        currentHeader.draw(c)
        c.restore()
    }

    override fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        super.onDrawOver(c, parent, state)

        val topChildPosition: Int
        val topChild = parent.getChildAt(0) ?: return

        topChildPosition = parent.getChildAdapterPosition(topChild)
        if (topChildPosition == RecyclerView.NO_POSITION) {
            return
        }

        val currentHeader = getHeaderViewForItem(topChildPosition, parent)
        fixLayoutSize(parent, currentHeader)
        // Checks the item just under the header's bottom edge; if that item is itself a header,
        // the current header is pushed up so the two don't overlap.
        val childInContact = getChildInContact(parent, currentHeader.bottom) ?: return
        if (mListener.isHeader(parent.getChildAdapterPosition(childInContact))) {
            moveHeader(c, currentHeader, childInContact)
            return
        }

        drawHeader(c, currentHeader)

    }

    init {
        recyclerView.addOnItemTouchListener(object : RecyclerView.OnItemTouchListener {
            override fun onTouchEvent(recyclerView: RecyclerView, motionEvent: MotionEvent) {
                if (motionEvent.action == MotionEvent.ACTION_UP) {
                    mListener.headerTapped()
                }
            }

            override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {
            }

            override fun onInterceptTouchEvent(recyclerView: RecyclerView, motionEvent: MotionEvent): Boolean {
                // Only presses within the measured header height from the top are taken, and only
                // while the list is idle or settling, so a drag in progress keeps scrolling. Once
                // a press is intercepted, the rest of the gesture goes to onTouchEvent.
                if (motionEvent.y <= mStickyHeaderHeight) {
                    return (recyclerView.scrollState == RecyclerView.SCROLL_STATE_IDLE
                            || recyclerView.scrollState == RecyclerView.SCROLL_STATE_SETTLING)
                }
                return false
            }
        })
    }

    interface StickyHeaderInterface {
        fun headerTapped()
        fun getHeaderPositionForItem(itemPosition: Int): Int
        fun getHeaderLayout(headerPosition: Int): Int
        fun bindHeaderData(header: View, headerPosition: Int)
        fun isHeader(itemPosition: Int): Boolean
    }
}

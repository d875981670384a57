/*
 * Drives swipe-to-reveal buttons and drag reordering on a RecyclerView through ItemTouchHelper.
 * onSwiped records the open row in swipedPos and fills buttons for it. onChildDraw paints buttons
 * under the moving row and limits its travel to their width. The touch listener consumes the next
 * tap, sending it to a button or closing the row. Only one row is open at a time, because swiping
 * another row redraws the previous one.
 */
package com.galbetra.babynursing.utils

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.MotionEvent
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.galbetra.babynursing.R

/**
 * Swiping a row left uncovers the buttons that instantiateUnderlayButton gives it; tapping one
 * passes the row position to its listener, tapping elsewhere closes the row. With dragEnabled a
 * long press drags the row and the adapter's onItemMove reorders it.
 * The helper attaches itself to the recycler view, so callers need not keep it.
 */
abstract class SwipeHelper(context: Context, private val recyclerView: RecyclerView,
                           private val adapter: ItemTouchHelperAdapter, private val dragEnabled: Boolean = true)
    : ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP or ItemTouchHelper.DOWN, ItemTouchHelper.LEFT) {

    /**
     * isItemSwipeable decides per position whether a row may swipe, and onItemMove receives each
     * drag step.
     */
    interface ItemTouchHelperAdapter {
        fun getItem(pos: Int): Any
        fun isItemSwipeable(position: Int): Boolean
        fun onItemDismiss(position: Int)
        fun onItemMove(fromPosition: Int, toPosition: Int)
    }

    fun interface UnderlayButtonClickListener {
        fun onClick(pos: Int)
    }

    /**
     * Every button shows the swipe_delete text; only the colour and the listener differ.
     */
    class UnderlayButton(val context: Context, val color: Int, val listener: UnderlayButtonClickListener) {
        val text: String = context.getString(R.string.swipe_delete)
    }

    /**
     * 80 dp in pixels, for example 240 px at density 3.
     */
    private val buttonWidth = 80 * context.resources.displayMetrics.density
    /**
     * -1 means no row is open.
     */
    private var swipedPos = -1
    private var buttons = ArrayList<UnderlayButton>()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    open fun instantiateUnderlayButton(viewHolder: RecyclerView.ViewHolder, underlayButtons: ArrayList<UnderlayButton>) {}

    init {
        // Added before the ItemTouchHelper, so a tap on an uncovered button reaches this first.
        recyclerView.addOnItemTouchListener(object : RecyclerView.SimpleOnItemTouchListener() {
            override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
                // The open row may have scrolled off screen; it then has no view holder, and taps
                // pass through.
                val row = if (swipedPos < 0) null else recyclerView.findViewHolderForAdapterPosition(swipedPos)?.itemView
                // Only ACTION_DOWN is handled; the rest of a gesture is left to the list.
                if (row == null || e.action != MotionEvent.ACTION_DOWN) return false
                val left = row.right - buttonWidth * buttons.size
                val pos = swipedPos
                // Every tap clears the open row, whether or not it hits a button.
                swipedPos = -1
                if (e.y >= row.top && e.y <= row.bottom && e.x >= left) {
                    // Buttons are indexed from the right edge. With 240-pixel buttons, a tap 300
                    // px from the right picks index 1, the second button.
                    buttons.getOrNull(((row.right - e.x) / buttonWidth).toInt())?.listener?.onClick(pos)
                    // Returning true consumes the gesture, so the row beneath does not also get
                    // the tap.
                    return true
                }
                // A tap elsewhere redraws the row, which puts it back in place.
                recyclerView.adapter?.notifyItemChanged(pos)
                // Returning false lets the same tap also reach the list and its rows.
                return false
            }
        })
        ItemTouchHelper(this).attachToRecyclerView(recyclerView)
    }

    override fun isLongPressDragEnabled() = dragEnabled

    override fun getSwipeDirs(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
        // adapterPosition is negative while the adapter is changing. Such rows, and rows the
        // adapter marks unswipeable, get no swipe direction.
        val pos = viewHolder.adapterPosition
        return if (pos < 0 || !adapter.isItemSwipeable(pos)) 0 else super.getSwipeDirs(recyclerView, viewHolder)
    }

    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
        // Returning true tells ItemTouchHelper the move happened, so onItemMove must move the item
        // and notify the adapter.
        adapter.onItemMove(viewHolder.adapterPosition, target.adapterPosition)
        return true
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        val pos = viewHolder.adapterPosition
        // Redrawing the previously open row closes it, so only one row shows buttons at a time.
        if (swipedPos >= 0 && swipedPos != pos) recyclerView.adapter?.notifyItemChanged(swipedPos)
        swipedPos = pos
        // The buttons are rebuilt for the newly swiped row, replacing the previous row's buttons.
        buttons = ArrayList()
        instantiateUnderlayButton(viewHolder, buttons)
    }

    /** The row counts as swiped once half the buttons' width is uncovered. */
    override fun getSwipeThreshold(viewHolder: RecyclerView.ViewHolder) = 0.5f * buttonWidth / viewHolder.itemView.width.coerceAtLeast(1)

    override fun onChildDraw(c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder,
                             dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {
        var x = dX
        // Only leftward swipes paint buttons; drags and other states draw normally.
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE && dX < 0) {
            val row = viewHolder.itemView
            // The open row reuses its stored buttons. Any other row in mid-swipe builds a
            // temporary list, so its buttons show before it counts as swiped.
            val list = if (viewHolder.adapterPosition == swipedPos) buttons
                       else ArrayList<UnderlayButton>().also { instantiateUnderlayButton(viewHolder, it) }
            // Travel stops at the buttons' width: with two 240-pixel buttons, a −700 px drag is
            // held at −480.
            x = maxOf(dX, -buttonWidth * list.size)
            var right = row.right.toFloat()
            // Buttons are laid out right to left, so the first one in the list sits at the right
            // edge, matching the index picked on a tap.
            for (button in list) {
                val rect = RectF(right - buttonWidth, row.top.toFloat(), right, row.bottom.toFloat())
                paint.color = button.color
                c.drawRect(rect, paint)
                paint.color = android.graphics.Color.WHITE
                // The text is a quarter of the row height. drawText takes a baseline, so shifting
                // it down by a third of the size roughly centres it vertically.
                paint.textSize = row.height / 4f
                paint.textAlign = Paint.Align.CENTER
                c.drawText(button.text, rect.centerX(), rect.centerY() + paint.textSize / 3, paint)
                right -= buttonWidth
            }
        }
        // The clamped offset is passed on, so the row itself stops where the buttons end.
        super.onChildDraw(c, recyclerView, viewHolder, x, dY, actionState, isCurrentlyActive)
    }
}

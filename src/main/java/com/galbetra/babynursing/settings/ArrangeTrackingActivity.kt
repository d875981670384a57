/*
 * Lets the user reorder tracking types by dragging rows in a vertical list. onCreate builds the
 * toolbar and the RecyclerView, whose adapter holds presenter.trackingList and is driven by an
 * ItemTouchHelper. The helper's callback passes each drag step to adapter.onItemMove, which
 * rearranges trackingList in place. A drag starts from a long press or from a touch on a row's
 * handle. Swiping is turned off. Tapping the toolbar's cancel button passes the adapter's current
 * list to presenter.updateUserSettings and then closes the screen.
 */
package com.galbetra.babynursing.settings

import android.os.Bundle
import android.content.Context
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.galbetra.babynursing.R
import com.galbetra.babynursing.shared.ToolbarInterface
import com.galbetra.babynursing.types.TrackingType
import com.galbetra.babynursing.utils.SwipeHelper

import io.github.inflationx.viewpump.ViewPumpContextWrapper

import java.util.Collections

import timber.log.Timber

class ArrangeTrackingActivity : AppCompatActivity(),
  ToolbarInterface {

  /**
   * Supplies the starting list and receives the reordered list when the screen closes.
   */
  var presenter = ArrangeActivityPresenter()
  lateinit var adapter: ArrangeRecyclerAdapter
  /**
   * Is set in setupRecycler and read by each view holder's handle listener, so no handle touch may
   * happen before setupRecycler runs.
   */
  lateinit var itemTouchHelper: ItemTouchHelper


  /**
   * Wraps the base context with ViewPump so that every view this activity inflates passes through
   * its interceptors.
   */
  override fun attachBaseContext(newBase: Context) {
    super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase))
  }

  /**
   * The exit slide is set after super.finish so it replaces the default close transition and
   * mirrors the entry slide set in onCreate.
   */
  override fun finish() {
    super.finish()
    overridePendingTransition(
      R.animator.animator_slide_right_half, R.animator.animator_slide_right)
  }

  /**
   * Cancel works as back-and-save: drags have already changed adapter.trackingList in place, so
   * the saved list is the order on screen.
   */
  override fun onCancelClick(v: View?) {
    presenter.updateUserSettings(adapter.trackingList)
    finish()
  }

  /**
   * The toolbar and recycler setup must follow setContentView, because both look up views in that
   * layout.
   */
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_arrange_tracking)
    setupToolbar()
    setupRecycler()
    overridePendingTransition(
      R.animator.animator_slide_left, R.animator.animator_slide_left_half)
  }

  override fun setToolbarTitle(title: String) {
    findViewById<TextView>(R.id.toolbarTitleTextView).text = title
  }

  private fun setupToolbar() {
    setToolbarTitle(title.toString())
    // Done is hidden because saving happens through the cancel button.
    findViewById<TextView>(R.id.toolbarDoneTextView).visibility = View.INVISIBLE
    // Relabels the cancel button as a back link to Settings.
    findViewById<TextView>(R.id.toolbarCancelTextView).text = "Settings"
  }

  fun setupRecycler() {

    val arrangeActivityRecyclerView = findViewById<RecyclerView>(R.id.arrangeActivityRecyclerView)
    arrangeActivityRecyclerView.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
    // The adapter must exist before the callback is built, because the callback forwards moves to
    // it.
    adapter = ArrangeRecyclerAdapter(presenter.trackingList)
    arrangeActivityRecyclerView.adapter = adapter
    // Reordering never changes the item count, so the list's size stays fixed.
    arrangeActivityRecyclerView.setHasFixedSize(true)
    val callback = SimpleItemTouchHelperCallback(adapter)
    itemTouchHelper = ItemTouchHelper(callback)
    itemTouchHelper.attachToRecyclerView(arrangeActivityRecyclerView)


  }

  /**
   * Arrange Item
   */
  class ArrangeItem(
    var trackingType : TrackingType,
    var position: Int ) : Comparable<ArrangeItem> {

    /**
     * Orders items by ascending position, e.g. positions 2 and 5 give -1 and equal positions give
     * 0.
     */
    override fun compareTo(other: ArrangeItem): Int {
      return if (this.position == other.position) {
        0
      } else if (this.position < other.position) {
        -1
      } else {
        1
      }
    }
  }

  /**
   * Recycler Adapter
   */
  inner class ArrangeRecyclerAdapter(

    // objects
    var trackingList: ArrayList<ArrangeItem>

  ) : RecyclerView.Adapter<ArrangeRecyclerAdapter.ArrangeViewHolder>(),
    SwipeHelper.ItemTouchHelperAdapter {

    //==============================================================================================
    // lifecycle
    //==============================================================================================

    override fun getItemCount(): Int {
      return trackingList.size
    }

    override fun onBindViewHolder(holder: ArrangeViewHolder, position: Int) {

      // logic
      val arrangeItem = trackingList[position]
      // Builds the visible label from the enum constant's name.
      val name = parseName(arrangeItem.trackingType)

      Timber.d("parsed name $name")

      // layout
      holder.name.text = name.trim()
      // TrackingTypeDrVisit has its own drawable. Every other icon is found by resource name,
      // using the label with spaces removed and in lowercase, e.g. "Bath Time" becomes "bathtime".
      holder.icon.setImageDrawable(this@ArrangeTrackingActivity.getDrawable(
        if (arrangeItem.trackingType == TrackingType.TrackingTypeDrVisit) {
          R.drawable.drvisit
        }
         else {
          resources.getIdentifier(name.replace(" ","").lowercase(),
            "drawable", packageName)
        }
      ))

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ArrangeViewHolder {
      return ArrangeViewHolder(
        layoutInflater.inflate(
        R.layout.recycler_arrange,
        parent,
        false)
      )
    }

    //==============================================================================================
    // swipe helper
    //==============================================================================================

    override fun isItemSwipeable(index: Int): Boolean {
      // No row can be swiped, whatever the index.
      return false
    }

    override fun getItem(index: Int): Any {
      return trackingList[index]
    }

    /**
     * Left empty because swipes are disabled.
     */
    override fun onItemDismiss(position: Int) {
    }

    /**
     * Moves the item one adjacent swap at a time, so the rows in between keep their order. From 1
     * to 3, [A,B,C,D] becomes [A,C,B,D] and then [A,C,D,B]. From 3 to 1, it becomes [A,B,D,C] and
     * then [A,D,B,C].
     */
    override fun onItemMove(fromPosition: Int, toPosition: Int) {
      if (fromPosition < toPosition) {
        for (i in fromPosition until toPosition) {
          Collections.swap(trackingList, i, i + 1)
        }
      } else {
        for (i in fromPosition downTo (toPosition + 1)) {
          Collections.swap(trackingList, i, i - 1)
        }
      }
      // Notifies only after the list has changed, so the animated move matches the data.
      notifyItemMoved(fromPosition, toPosition)
    }

    //==============================================================================================
    // logic
    //==============================================================================================

    private fun parseName(type:TrackingType): String {
      // Strips the prefix first, e.g. TrackingTypeBath becomes "Bath" and then "Bath Time". The
      // first matching branch wins, and Size becomes "Measurement".
      val parsed = type.name.replace("TrackingType","")
      return  when {
        parsed.contains("DrVisit") -> {
          parsed.replace("DrVisit", "Doctor Visit")
        }
        parsed.contains("Size")-> {
          parsed.replace("Size", "Measurement")
        }
        parsed.contains("Bath") -> {
          String.format("%s Time", parsed)
        }
        parsed.contains("Vaccination") -> {
          "Vaccine"
        }
        else -> {
          parsed
        }
      }
    }

    //==============================================================================================
    // ViewHolder
    //==============================================================================================

    inner class ArrangeViewHolder (
      itemView: View
    ) : RecyclerView.ViewHolder(itemView) {

      //==============================================================================================
      // Views
      //==============================================================================================

      val icon: ImageView
      val name: TextView
      val handle:ImageView

      //==============================================================================================
      // Setup
      //==============================================================================================

      init {
        // The views are looked up once per holder and reused on every bind.
        icon = itemView.findViewById<ImageView>(R.id.arrangeImageView)
        name = itemView.findViewById<TextView>(R.id.arrangeTextView)
        handle = itemView.findViewById<ImageView>(R.id.handleImageView)


        // Touching the handle starts a drag at once, with no long press. Consuming ACTION_DOWN
        // keeps the gesture with this view, and other events return false.
        handle.setOnTouchListener { v, event ->
          if (event.action == MotionEvent.ACTION_DOWN) {
            itemTouchHelper.startDrag(this@ArrangeViewHolder)
            return@setOnTouchListener true
          }
          false
        }
      }
    }
  }

  /**
   * Callback - let this do the work for drag functions on the recycler view
   * @param adapter - adapter
   */
  inner class SimpleItemTouchHelperCallback(
    var adapter: SwipeHelper.ItemTouchHelperAdapter) : ItemTouchHelper.Callback() {

    /**
     * Allows vertical drags. The START swipe flag has no effect while isItemViewSwipeEnabled
     * returns false.
     */
    override fun getMovementFlags(recyclerView: RecyclerView,
                                  viewHolder: RecyclerView.ViewHolder): Int {
      return makeMovementFlags(ItemTouchHelper.UP or ItemTouchHelper.DOWN,
        ItemTouchHelper.START)
    }

    override fun isItemViewSwipeEnabled(): Boolean {
      return false
    }

    override fun onMove(
      recyclerView: RecyclerView,
      source: RecyclerView.ViewHolder,
      target: RecyclerView.ViewHolder
    ): Boolean {
      // adapterPosition is -1 when a holder has no current position, so such moves are skipped to
      // avoid an invalid list index. The method still returns true.
      if (source.adapterPosition > -1 && target.adapterPosition > -1) {
        adapter.onItemMove(source.adapterPosition, target.adapterPosition)
      }
      return true
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
    }

    /**
     * A long press anywhere on a row also starts a drag, besides the handle touch.
     */
    override fun isLongPressDragEnabled(): Boolean {
      return true
    }

  }
}

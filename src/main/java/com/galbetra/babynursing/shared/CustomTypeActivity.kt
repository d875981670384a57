/*
 * Shows a screen for choosing, adding, deleting and reordering named custom types for one
 * category, picked by a string extra that also sets the theme and the presenter. The presenter
 * supplies the title, the text-entry listener and the list, and that same list instance backs the
 * nested adapter, so adapter edits change it too. A typed name and onPositionTapped both go
 * through save, which puts the entry first, renumbers orderValue across the list, persists every
 * entry through ModelMgr and returns the name in the result intent. Swipe buttons and drag moves
 * edit the list in place.
 */
package com.galbetra.babynursing.shared

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.galbetra.babynursing.R
import com.galbetra.babynursing.activity.ActivityTypePresenter
import com.galbetra.babynursing.bath.BathTypePresenter
import com.galbetra.babynursing.bottle.BottleTypePresenter
import com.galbetra.babynursing.diaper.DiaperBrandPresenter
import com.galbetra.babynursing.diaper.DiaperSizePresenter
import com.galbetra.babynursing.doctor.VisitTypePresenter
import com.galbetra.babynursing.managers.CustomTypesCouchMgr
import com.galbetra.babynursing.managers.ModelMgr
import com.galbetra.babynursing.model.CustomType
import com.galbetra.babynursing.nursing.NursingPositionPresenter
import com.galbetra.babynursing.solids.MealTypePresenter
import com.galbetra.babynursing.types.CustomTypes
import com.galbetra.babynursing.types.Extra
import com.galbetra.babynursing.types.TrackingType
import com.galbetra.babynursing.utils.ExpandingAnimator
import com.galbetra.babynursing.utils.SwipeHelper

import io.github.inflationx.viewpump.ViewPumpContextWrapper

import java.util.Collections

import timber.log.Timber

class CustomTypeActivity:AppCompatActivity(), CustomTypeActivityListener, ToolbarInterface {

    /**
     * Assigned in setupPresenter, which must run before setupRecycler and before any click or key
     * handler reads it.
     */
    lateinit var mPresenter: CustomTypePresenterInterface
    /**
     * Kept as a field so save and the swipe button callback can reach the live list.
     */
    lateinit var adapter: CustomTypeActivity.CustomTypesRecyclerAdapter
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase))
    }

    /**
     * Adds a slide-right exit animation to every close path, since each one ends in finish.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(R.animator.animator_slide_right_half, R.animator.animator_slide_right)
    }


    override fun onBackPressed() {
        super.onBackPressed()
        // Marks the close as cancelled so the caller receives no selected name.
        setResult(Activity.RESULT_CANCELED)
        finish()
    }

    override fun onCancelClick(v: View?) {
        setResult(Activity.RESULT_CANCELED)
        finish()
    }

    //////////
    //ON CREATE
    //////////
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When this extra is absent, none of the setup below runs and no layout is set.
        val ctString = intent.getStringExtra(Extra.KEY_CUSTOM_TYPE.name)

        if (ctString != null) {
            // The theme has to be applied before setContentView, or the layout would inflate with
            // the default theme.
            setTheme(getTheme(ctString))

            setContentView(R.layout.activity_custom_types)

            // Runs after setContentView because it looks up the EditText in the inflated layout.
            setupPresenter(ctString)
            val title = mPresenter.title
            setToolbarTitle(title)

            // The cancel button is relabelled as a back button and the done label is blanked, so
            // adding a name happens through the keyboard action or Enter.
            findViewById<TextView>(R.id.toolbarCancelTextView).text = "Back"
            findViewById<TextView>(R.id.toolbarDoneTextView).text =""

            setupRecycler()
            // Focus moves to the list only when it has entries; with an empty list the default
            // focus is left unchanged.
            if(mPresenter.customTypeList.isNotEmpty()) {
                findViewById<RecyclerView>(R.id.customTypesRecyclerView).requestFocus()
            }
            overridePendingTransition(R.animator.animator_slide_left, R.animator.animator_slide_left_half)
        }
    }
    /**
     * Picks a style for the category string; nursing, and any string that matches no branch, get
     * AppTheme_NoActionBar, and both diaper types share one style.
     */
    private fun getTheme(ctString: String):Int {

        var theme = R.style.AppTheme_NoActionBar

        if (ctString == TrackingType.TrackingTypeNursing.name) {
            theme = R.style.AppTheme_NoActionBar
        } else if (ctString == TrackingType.TrackingTypeBottle.name) {
            theme = R.style.BottleTheme_NoActionBar
        } else if (ctString == TrackingType.TrackingTypeBath.name) {
            theme = R.style.BathTimeTheme_NoActionBar
        } else if (ctString == TrackingType.TrackingTypeActivity.name) {
            theme = R.style.ActivityTheme_NoActionBar
        } else if (ctString == TrackingType.TrackingTypeDrVisit.name) {
            theme = R.style.DrVisitTheme_NoActionBar
        } else if (ctString == TrackingType.TrackingTypeSolids.name) {
            theme = R.style.SolidsTheme_NoActionBar
        } else if (ctString == CustomTypes.DiaperSize.name || ctString == CustomTypes.DiaperBrand.name)
        {
            theme = R.style.DiaperTheme_NoActionBar
        }
        return theme
    }

    //////////
    //ON CLICK
    //////////
    fun onDoneClick(v: View) {
        onNewCustomTypeEntered()
    }

    /**
     * Returns true whatever super returns, so the key-up event is always reported as handled.
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        super.onKeyUp(keyCode, event)
        //66 is the Enter key
        if (keyCode == 66)
        {
            onNewCustomTypeEntered()
        }
        return true
    }

    ////////////
    //ON DONE
    //////////
    private fun onNewCustomTypeEntered()
    {
        // Nothing is saved for an empty field, but the screen still closes.
        if(findViewById<EditText>(R.id.customTypeEditText).text.isNotEmpty()) {
            val t = findViewById<EditText>(R.id.customTypeEditText).text.toString().trim()

            // The presenter's customType number tags the new record, and 0.0 is a starting
            // orderValue that save overwrites right away.
            val ct = CustomTypesCouchMgr.insertNewCustomType(t, mPresenter.customType, 0.0)

            save(ct)
        }
        finish()
    }

    /**
     * Reached through the listener this activity registers with the presenter in setupPresenter.
     */
    override fun onPositionTapped(customType: CustomType) {
        save(customType)

        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    /**
     * Puts ct at index 0 and then numbers the list from 0.0 upward, saving each entry. For
     * example, [A, B] plus new C becomes [C, A, B] with orderValues 0, 1 and 2.
     */
    private fun save(ct: CustomType)
    {
        var orderValue = 0.0
        // This writes straight to the list, so the setter's sort and redraw do not run.
        adapter.mPositionList.add(0,ct)
        for(c in adapter.mPositionList)
        {
            c.orderValue = orderValue
            ModelMgr.save(c)
            orderValue++
        }
        // The chosen name goes back to the caller under the same key that carried the category in.
        intent.putExtra(Extra.KEY_CUSTOM_TYPE.name, ct.name)
        setResult(Activity.RESULT_OK, intent)
    }

    private fun setupPresenter(ctString: String)
    {
        // Each category string maps to one presenter class; only the bath presenter takes an extra
        // argument.
        when {
            ctString == TrackingType.TrackingTypeNursing.name -> {
                mPresenter = NursingPositionPresenter()
            }
            ctString == TrackingType.TrackingTypeBottle.name -> {
                mPresenter = BottleTypePresenter()
            }
            ctString == TrackingType.TrackingTypeActivity.name -> {
                mPresenter = ActivityTypePresenter()
            }
            ctString == TrackingType.TrackingTypeDrVisit.name -> {
                mPresenter = VisitTypePresenter()
            }
            ctString == TrackingType.TrackingTypeSolids.name -> {
                mPresenter = MealTypePresenter()
            }

            ctString == CustomTypes.DiaperSize.name -> {
                mPresenter = DiaperSizePresenter()
            }
            ctString == CustomTypes.DiaperBrand.name -> {
                mPresenter = DiaperBrandPresenter()
            }
            ctString == TrackingType.TrackingTypeBath.name -> {
                val bType = intent.extras?.get(Extra.KEY_BATH_CUSTOM_TYPE.name)
                // If the bath extra is missing or not an Int, 7 is passed instead.
                mPresenter = BathTypePresenter(bType as? Int ?: 7)
                Timber.d("bathType is $bType")
            }
            else -> {
            }
        }
        // Code after the when reads mPresenter, which is lateinit, so one branch above has to have
        // assigned it.
        val et = findViewById<EditText>(R.id.customTypeEditText)
        et.setOnEditorActionListener(mPresenter.editTextListener)
        mPresenter.setListener(this)
    }

    private fun setupRecycler() {

        // The description extra names the currently selected entry, and the adapter shows a check
        // mark on the row with that name.
        val description = intent.extras?.getString(Extra.KEY_DESCRIPTION.name)
        // The adapter gets the presenter's own list object, not a copy, so inserts, moves and
        // removals here also show up in the presenter's list.
        adapter = CustomTypesRecyclerAdapter(mPresenter.customTypeList,
            this,
            mPresenter,
                findViewById(R.id.customTypesRecyclerView),
                description)

        findViewById<RecyclerView>(R.id.customTypesRecyclerView).adapter = adapter
        findViewById<RecyclerView>(R.id.customTypesRecyclerView).layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)

        val activity = this

        // The helper object is not kept in any field.
        object: SwipeHelper(activity, findViewById(R.id.customTypesRecyclerView), adapter){
            override fun instantiateUnderlayButton(viewHolder: RecyclerView.ViewHolder, underlayButtons: ArrayList<SwipeHelper.UnderlayButton>) {
                // Each swiped row shows one red button, and tapping it starts the animated removal
                // of that row.
                underlayButtons.add(SwipeHelper.UnderlayButton(activity, ContextCompat.getColor(activity, android.R.color.holo_red_light),
                    object : SwipeHelper.UnderlayButtonClickListener {

                    override fun onClick(pos: Int) {
                        activity.adapter.onItemDismiss(pos)
                    }
                }))
            }
        }
    }
    override fun setToolbarTitle(title: String)
    {
        findViewById<TextView>(R.id.toolbarTitleTextView).text = title
    }
    /**
     * Binds each CustomType to a row, sends taps to the presenter and carries out moves and
     * removals that SwipeHelper asks for.
     */
    class CustomTypesRecyclerAdapter(positionList: ArrayList<CustomType>,
                                     var mContext: Context,
                                     var mPresenter: CustomTypePresenterInterface,
                                     var recycler: RecyclerView,
                                     var selectedData: String?)
        : RecyclerView.Adapter<CustomTypesRecyclerAdapter.CustomTypesViewHolder>(), SwipeHelper.ItemTouchHelperAdapter {


        val mInflater: LayoutInflater = LayoutInflater.from(mContext)
        /**
         * The setter sorts and redraws only when the list is assigned later; the value given at
         * construction keeps its original order.
         */
        var mPositionList: ArrayList<CustomType> = positionList
        set(value) {
            field = value
            field.sort()
            notifyDataSetChanged()
        }
        class CustomTypesViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            var customTypeTextView: TextView = itemView.findViewById(R.id.tagTextView)
            var bottleAmountTextView: TextView = itemView.findViewById(R.id.bottleInventoryTextView)
            var checkMarkImageView: ImageView = itemView.findViewById(R.id.checkMarkImageView)

        }
        /////////////
        ///ADAPTER///
        /////////////
        override fun getItemCount(): Int {
            return mPositionList.size
        }

        override fun getItem(pos: Int): Any {
            return mPositionList[pos]
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CustomTypesViewHolder {
            // create a new view
            val view = mInflater.inflate(R.layout.recycler_custom_types, parent, false)
            return CustomTypesViewHolder(view)
        }

        override fun onBindViewHolder(holder: com.galbetra.babynursing.shared.CustomTypeActivity.CustomTypesRecyclerAdapter.CustomTypesViewHolder, position: Int) {
                // Resets the row height so a recycled view does not keep a height that was set on
                // it earlier.
                holder.itemView.layoutParams.height = holder.itemView.minimumHeight
                holder.customTypeTextView?.text = mPositionList[position].name
                // The Elvis operator binds tighter than ==, so a null selectedData is compared as
                // an empty name, and the mark hides rather than collapses so row widths stay the
                // same.
                holder.checkMarkImageView.visibility = if (selectedData ?: "" == mPositionList[position].name) View.VISIBLE else View.INVISIBLE
                // Only bottle rows fill the amount text; for other presenters it keeps whatever
                // the layout sets.
                if (mPresenter is BottleTypePresenter){
                    holder.bottleAmountTextView.text = (mPresenter as BottleTypePresenter).getBottleAmountString(position)
                }

            holder.itemView?.setOnClickListener{
                    // The position is read at click time because moves and removals can shift it
                    // after binding; NO_POSITION, seen while a row is being removed, is ignored.
                    val pos = holder.adapterPosition
                    if (pos != RecyclerView.NO_POSITION) mPresenter.onCustomTypeEntered(mPositionList[pos])
                }

        }

        private fun remove(position: Int) {
            // The presenter is told first, then the row is removed here and the change is
            // animated.
            mPresenter.removeAt(position)
            mPositionList.removeAt(position)
            notifyItemRemoved(position)
        }


        ///////////////
        ///TOUCH///
        ///////////////
        override fun isItemSwipeable(position: Int) = true

        /**
         * Each adjacent swap moves the item one step, so it ends at toPosition and the rows
         * between shift by one. For example, moving index 1 to 3 in [A, B, C, D] gives [A, C, D,
         * B].
         */
        override fun onItemMove(fromPosition: Int, toPosition: Int){
            if (fromPosition < toPosition) {
                for (i in fromPosition until toPosition) {
                    Collections.swap(mPositionList, i, i + 1)
                }
            } else {
                for (i in fromPosition downTo toPosition + 1) {
                    Collections.swap(mPositionList, i, i - 1)
                }
            }

            notifyItemMoved(fromPosition, toPosition)
            // Rebinding both ends refreshes their row contents.
            notifyItemChanged(fromPosition)
            notifyItemChanged(toPosition)
        }

        override fun onItemDismiss(position: Int) {
            // The item is captured by reference, because its index can change while the animation
            // runs.
            val item = mPositionList.getOrNull(position)
            // When the row has no view holder on screen, the callback never runs and nothing is
            // removed.
            recycler.findViewHolderForAdapterPosition(position)?.itemView?.let {expandView->
                ExpandingAnimator(expandView) {
                    // The index is looked up again by identity after the animation, and nothing is
                    // removed if the item has already gone.
                    val current = mPositionList.indexOfFirst { it === item }
                    if (current >= 0) remove(current)
                }.reverse()
            }

        }
    }
}

/*
 * Runs the settings screen for diaper inventory tracking: a switch turns tracking on or off, and a
 * list shows the presenter's inventories, each row opening DiaperInventoryActivity. The adapter
 * holds the very same list object as the presenter, so changes made through either one show up in
 * the other. Results from the inventory screen either add or replace an entry (RESULT_OK) or
 * remove the entry whose id came back (any other result code). The list is then reassigned to the
 * adapter to redraw. Unchecking the switch asks whether to clear every stored inventory.
 */
package com.galbetra.babynursing.diaper

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.galbetra.babynursing.R
import com.galbetra.babynursing.managers.ModelMgr
import com.galbetra.babynursing.model.DiaperInventory
import com.galbetra.babynursing.model.UserSettings
import com.galbetra.babynursing.shared.TrackingSettingsActivity
import com.galbetra.babynursing.shared.TrackingSettingsPresenter
import com.galbetra.babynursing.types.Extra
import com.galbetra.babynursing.utils.ExpandingAnimator

import kotlinx.android.synthetic.main.activity_diaper_tracking_setting.*
import kotlinx.android.synthetic.main.recycler_add_diaper.view.*

import timber.log.Timber

class DiaperTrackingSettingsActivity : TrackingSettingsActivity() {

    lateinit var adapter: DiaperInventoryRecyclerAdapter
    /**
     * Built on the first toggle only, then reused, so later toggles run the same animator forwards
     * or backwards over the three add-diaper views.
     */
    var expandingAnimator: ExpandingAnimator? = null
    private val presenter = DiaperTrackingSettingsPresenter()

    override fun getPresenter2(): TrackingSettingsPresenter =
        presenter
    override fun getColorId(): Int =
        R.color.colorPrimaryDiaper

    override fun onSelectionChanged(data: Any?) {}

    private fun animateViews(isChecked: Boolean) {
        if (expandingAnimator == null) {
            val views = arrayOf(
                addDiaperTextView, addDiaperImageView, addDiaperDivider
            )

            expandingAnimator = ExpandingAnimator(views).apply {
                willHide = true
            }
        }

        if (isChecked) {
            expandingAnimator?.start()
        } else {
            expandingAnimator?.reverse()
        }
    }

    /**
     * The ids in UserSettings are saved as empty. Clearing the adapter's list also empties the
     * presenter's list, because both refer to the same object.
     */
    private fun clearAllInventories() {
        UserSettings.instance.diaperInventory.clear()
        ModelMgr.save(UserSettings.instance)

        adapter.inventoryList?.clear()
        adapter.notifyDataSetChanged()
    }

    /**
     * Unlike a row tap, this passes no inventory id extra. The reply arrives in onActivityResult
     * under the same request code.
     */
    fun addDiaperTapped(v: View) {
        val intent = Intent(this, DiaperInventoryActivity::class.java)

        startActivityForResult(intent, Extra.REQ_CODE_DIAPER_INVENTORY.ordinal)
    }

    /**
     * Every close that goes through finish reports RESULT_OK to the caller, whatever happened on
     * this screen.
     */
    override fun finish() {
        setResult(Activity.RESULT_OK)
        super.finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Any code other than RESULT_OK, such as RESULT_CANCELED, is read as a deletion of the id
        // in the extras.
        when (resultCode) {
            Activity.RESULT_OK -> {
                if (requestCode != Extra.REQ_CODE_DIAPER_INVENTORY.ordinal) return

                val invIdAdded = data?.extras?.get(Extra.KEY_DIAPER_INVENTORY.name)
                if (invIdAdded !is String || invIdAdded.isEmpty()) {
                    Timber.e("diaper inventory is null")
                    return
                }

                val invAdded =
                    ModelMgr.modelForId(invIdAdded, DiaperInventory::class.java) ?: return

                // The presenter list's add replaces an equal entry instead of adding a second one,
                // so a returned edit updates the existing row.
                if (!presenter.diaperInventoryList.add(invAdded)) {
                    return
                }
            }
            else -> {
                if (requestCode != Extra.REQ_CODE_DIAPER_INVENTORY.ordinal) return

                val invIdDeleted = data?.extras?.get(Extra.KEY_DIAPER_INVENTORY.name)

                if (invIdDeleted !is String || invIdDeleted.isEmpty()) {
                    return
                }

                // Linear scan by id. If ids repeated, the last match would win, though add keeps
                // equal entries unique.
                var invDeleted: DiaperInventory? = null
                for (inv in presenter.diaperInventoryList) {
                    if (inv.id == invIdDeleted) {
                        invDeleted = inv
                    }
                }

                invDeleted?.let {
                    // The custom remove looks up an equal element, and it is present here because
                    // it was just found.
                    presenter.diaperInventoryList.remove(it)
                }
            }
        }

        // The list is the same object, but assigning it runs the setter's notifyDataSetChanged,
        // which redraws after an add or a removal.
        adapter.inventoryList = presenter.diaperInventoryList
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_diaper_tracking_setting)
        setup()
    }

    fun setup() {
        // The starting visibility matches the stored flag. INVISIBLE keeps the views' layout space
        // for the expanding animation.
        if (presenter.isInventoryTracked) {
            addDiaperTextView.visibility = View.VISIBLE
            addDiaperImageView.visibility = View.VISIBLE
            addDiaperDivider.visibility = View.VISIBLE
        } else {
            addDiaperTextView.visibility = View.INVISIBLE
            addDiaperImageView.visibility = View.INVISIBLE
            addDiaperDivider.visibility = View.INVISIBLE
        }

        diaperInventorySwitch.isChecked = presenter.isInventoryTracked
        // On uncheck, the flag is set to false and the views animate away at once, while the
        // dialog is still open. Cancel re-checks the switch, which runs this listener again with
        // true and restores both.
        diaperInventorySwitch.setOnCheckedChangeListener { _, isChecked ->
            if (!isChecked) {
                AlertDialog.Builder(this)
                    .setTitle(getString(R.string.diaper_inventory_on_title))
                    .setMessage(getString(R.string.diaper_inventory_on_msg))
                    .setPositiveButton("Yes") { _, _ ->
                        clearAllInventories()
                    }
                    .setNegativeButton("Cancel") { _, _ ->
                        diaperInventorySwitch.isChecked = true
                    }
                    .show()
            }

            presenter.isInventoryTracked = isChecked

            animateViews(isChecked)
        }

        diaperInventoryRecyclerView.layoutManager =
            LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        adapter = DiaperInventoryRecyclerAdapter()
        adapter.inventoryList = presenter.diaperInventoryList
        diaperInventoryRecyclerView.adapter = adapter
    }

    inner class DiaperInventoryRecyclerAdapter :
        RecyclerView.Adapter<DiaperInventoryRecyclerAdapter.DiaperInventoryViewHolder>() {

        /**
         * Every assignment triggers a full refresh. Null counts as an empty list.
         */
        var inventoryList: ArrayList<DiaperInventory>? = null
            set(value) {
                field = value
                notifyDataSetChanged()
            }

        override fun getItemCount() = inventoryList?.size ?: 0

        override fun onBindViewHolder(holder: DiaperInventoryViewHolder, position: Int) {
            // Only reached when getItemCount is above zero, which needs a non-null list.
            val di = inventoryList!![position]

            holder.diaperBrandAndSizeTextView.text =
                presenter.getDiaperBrandAndSize(di)
            holder.diaperAmountTextView.text =
                presenter.getDiaperAmount(di)

            // The listener is set again on every bind, so a recycled holder always opens the
            // inventory it currently shows.
            holder.itemView.setOnClickListener {
                val intent = Intent(
                    this@DiaperTrackingSettingsActivity,
                    DiaperInventoryActivity::class.java
                )
                // The row's id goes under the same key that onActivityResult reads back.
                intent.putExtra(Extra.KEY_DIAPER_INVENTORY.name, di.id)

                startActivityForResult(intent, Extra.REQ_CODE_DIAPER_INVENTORY.ordinal)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DiaperInventoryViewHolder {
            val holder =
                layoutInflater.inflate(R.layout.recycler_add_diaper, parent, false)
            return DiaperInventoryViewHolder(holder)
        }

        inner class DiaperInventoryViewHolder(itemView: View) :
            RecyclerView.ViewHolder(itemView) {

            /**
             * Looked up once per holder, so binds don't search the view tree again.
             */
            val diaperBrandAndSizeTextView = itemView.diaperBrandAndSizeTextView
            val diaperAmountTextView = itemView.diaperAmountTextView
        }
    }
}

/*
 * Shows one baby's vaccines in three tabs (upcoming, vaccinated, ignored) as a RecyclerView with
 * sticky section headers and swipe-to-delete. A tab click sets vaccineType and calls updateData,
 * which asks VaccinePresenter for rows; vaccineDataListener passes them to setEntries, which swaps
 * the adapter's list on the UI thread. Between onStart and onStop the activity observes
 * CouchLiteMgr and reloads when a Replication is reported. A swiped row collapses, is handed to
 * SnackMan and dropped from the list, and only in onSnackbarDismiss is its record removed and the
 * vaccination alarm rescheduled. Ads are created in onCreate, loaded in onResume and placed in
 * onAdLoaded.
 */
package com.galbetra.babynursing.vaccine

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.couchbase.lite.replicator.Replication
import com.google.android.gms.ads.AdView
import com.galbetra.babynursing.R
import com.galbetra.babynursing.StartApp
import com.galbetra.babynursing.alarm.AlarmMgr
import com.galbetra.babynursing.alarm.ReminderVaccineActivity
import com.galbetra.babynursing.managers.AdmobMgr
import com.galbetra.babynursing.managers.CouchLiteMgr
import com.galbetra.babynursing.managers.TimerMgr
import com.galbetra.babynursing.model.BaseModel
import com.galbetra.babynursing.model.CurrentBaby
import com.galbetra.babynursing.model.GeneralTracking
import com.galbetra.babynursing.model.Vaccine
import com.galbetra.babynursing.shared.RateApp
import com.galbetra.babynursing.shared.SharedPresenter
import com.galbetra.babynursing.shared.SnackMan
import com.galbetra.babynursing.types.Extra
import com.galbetra.babynursing.types.TrackingType
import com.galbetra.babynursing.types.VaccineType
import com.galbetra.babynursing.utils.ExpandingAnimator
import com.galbetra.babynursing.utils.HeaderItemDecoration
import com.galbetra.babynursing.utils.SwipeHelper

import io.github.inflationx.viewpump.ViewPumpContextWrapper

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.Observable
import java.util.Observer

import timber.log.Timber

/**
 * Implements Observer to receive CouchLiteMgr change notifications and AdmobMgr.Listener to
 * receive loaded ads.
 */
class VaccineActivity : AppCompatActivity(), Observer, AdmobMgr.Listener {

    /**
     * Supplies the list data through vaccineDataListener, the age and date strings for each row,
     * and the write-back when a checkbox is toggled.
     */
    private var presenter: VaccinePresenter = VaccinePresenter()

    lateinit var adView: AdView
    /**
     * Rows from the last load, mixing VaccineHeader and Vaccine objects. setEntries replaces the
     * whole list, refreshRecycler hands the same reference to the adapter, and
     * RecyclerHolderVaccine.onClick reads it by adapter position.
     */
    private var entries: ArrayList<Any> = ArrayList()
    /**
     * The current tab. It picks the query in updateData, the label, date and checkbox shown in
     * onBindViewHolder, and its ordinal is passed to VaccineDetailActivity.
     */
    @Suppress("unused", "MemberVisibilityCanBePrivate")
    var vaccineType: VaccineType = VaccineType.Upcoming
    /**
     * Set in setupRecycler and needed by SnackMan.initializeThreads in onCreate, so setupRecycler
     * must run first.
     */
    internal lateinit var recyclerAdapter: RecyclerAdapter

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase))
    }

    override fun finish() {
        SnackMan.kill()

        super.finish()
        // Exit slides right, mirroring the slide-left entry set in onCreate.
        overridePendingTransition(R.animator.animator_slide_right_half, R.animator.animator_slide_right)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // The request code is not checked, so an OK result from either import launch
        // (onGenerateClick or the dialog in dialogYesNo) shows the same warning.
        if (resultCode == RESULT_OK) {
            AlertDialog.Builder(this)
                    .setMessage(getString(R.string.vaccine_warning_msg))
                    .setPositiveButton("OK") { dialog, _ -> dialog.dismiss() }
                    .show()
        }
    }

    override fun onAdLoaded(adView: AdView) {
        // An ad can arrive after the activity has begun finishing; in that case it is not added to
        // the layout.
        val isDead = !lifecycle.currentState.isAtLeast(Lifecycle.State.INITIALIZED) || isFinishing
        if (isDead) return

        val admobMgr = AdmobMgr.getInstance(applicationContext)
        val adLayout = findViewById<RelativeLayout>(R.id.adLayout)
        admobMgr.showAdmob(adLayout, adView)
    }

    fun onAddClick(@Suppress("UNUSED_PARAMETER") view : View) {
        val intent = Intent(this, VaccineDetailActivity::class.java)
        intent.putExtra(Extra.KEY_VACCINE_TYPE.name, vaccineType.ordinal)
        // The literal id "add" is passed in place of a real vaccine id, together with the current
        // tab's ordinal.
        intent.putExtra(Extra.KEY_VACCINE_ID.name, "add")
        startActivity(intent)
    }

    fun onCancelClick(@Suppress("UNUSED_PARAMETER") view : View) {
        setResult(RESULT_OK)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_vaccine)
        Timber.d("*** Vaccine Activity ***")

        setupToolbar()

        // The Upcoming button is styled as selected to match the default vaccineType before the
        // list is first loaded.
        val button = this.findViewById<Button>(R.id.upcomingButton)
        setSelected(button)
        setupRecycler()

        // Offers the import dialog only when the current baby has no vaccines stored.
        displayGenerateMessage()

        overridePendingTransition(R.animator.animator_slide_left, R.animator.animator_slide_left_half)

        val admobMgr = AdmobMgr.getInstance(applicationContext)
        // The view created here is loaded on every onResume and placed in adLayout by onAdLoaded.
        adView = admobMgr.getNewAdView(this)

        SnackMan.initializeThreads(recyclerAdapter)
        RateApp.showDialog(this, "VACCINATION")
    }

    override fun onDestroy() {
        super.onDestroy()
        val admobMgr = AdmobMgr.getInstance(applicationContext)
        admobMgr.clearListener()
    }

    fun onGenerateClick(@Suppress("UNUSED_PARAMETER") view: View) {
        val intent = Intent(this, VaccineImportActivity::class.java)
        startActivityForResult(intent, 0)
    }

    fun onIgnoredClick(@Suppress("UNUSED_PARAMETER") view: View) {
        Timber.d("Ignored View Selected")
        // Each tab handler restyles all three buttons: the chosen one is filled, and the others
        // get the left, middle or right outline shape for their place in the row. The list is then
        // reloaded for the new type.
        val ignoredButton = this.findViewById<Button>(R.id.ignoredButton)
        setSelected(ignoredButton)
        val upcomingButton = this.findViewById<Button>(R.id.upcomingButton)
        setUnselectedLeft(upcomingButton)
        val vaccinatedButton = this.findViewById<Button>(R.id.vaccinatedButton)
        setUnselectedMiddle(vaccinatedButton)
        vaccineType = VaccineType.Ignore
        updateData()
    }

    fun onReminderClick(@Suppress("UNUSED_PARAMETER") view: View) {
        val intent = Intent(this, ReminderVaccineActivity::class.java)
                .putExtra(Extra.KEY_ALARM_TYPE.name, TrackingType.TrackingTypeVaccination.ordinal)
        startActivity(intent)
    }

    override fun onResume() {
        super.onResume()
        Timber.d("onResume")
        // Reloading on every resume makes changes made in VaccineDetailActivity or the import
        // screen appear on return.
        updateData()
        val admobMgr = AdmobMgr.getInstance(applicationContext)
        val adLayout = findViewById<RelativeLayout>(R.id.adLayout)
        admobMgr.loadNewAd(adLayout, adView)
    }

    override fun onStart() {
        super.onStart()
        // Registered only while started; onStop removes it so that a stopped activity gets no
        // reload requests.
        CouchLiteMgr.getInstance(StartApp.context).addObserver(this)
    }

    override fun onStop() {
        super.onStop()
        TimerMgr.saveLiveRecords(this)
        CouchLiteMgr.getInstance(StartApp.context).deleteObserver(this)
    }

    fun onUpcomingClick(@Suppress("UNUSED_PARAMETER") view: View) {
        Timber.d("Upcoming View Selected")
        val upcomingButton = this.findViewById<Button>(R.id.upcomingButton)
        setSelected(upcomingButton)
        val vaccinatedButton = this.findViewById<Button>(R.id.vaccinatedButton)
        setUnselectedMiddle(vaccinatedButton)
        val ignoredButton = this.findViewById<Button>(R.id.ignoredButton)
        setUnselectedRight(ignoredButton)
        vaccineType = VaccineType.Upcoming
        updateData()
    }

    fun onVaccinatedClick(@Suppress("UNUSED_PARAMETER") view: View) {
        Timber.d("Vaccinated View Selected")
        val vaccinatedButton = this.findViewById<Button>(R.id.vaccinatedButton)
        setSelected(vaccinatedButton)
        val upcomingButton = this.findViewById<Button>(R.id.upcomingButton)
        setUnselectedLeft(upcomingButton)
        val ignoredButton = this.findViewById<Button>(R.id.ignoredButton)
        setUnselectedRight(ignoredButton)
        vaccineType = VaccineType.Completed
        updateData()
    }

    fun setupToolbar() {
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

        // The cancel slot shows the current baby's name, Done is hidden and the add icon is shown.
        findViewById<TextView>(R.id.toolbarTitleTextView).text = "Vaccination"

        findViewById<TextView>(R.id.toolbarCancelTextView).text = CurrentBaby.getInstance().name

        findViewById<TextView>(R.id.toolbarDoneTextView).visibility = View.GONE

        findViewById<ImageView>(R.id.toolbarAddImageView).visibility = View.VISIBLE
    }

    override fun update(o: Observable?, arg: Any?) {
        // Only Replication notifications cause a reload; any other argument is ignored.
        if (arg is Replication) {
            updateData()
        }
    }

    fun updateData() {
        // Nothing is returned here; the rows come back through
        // vaccineDataListener.onVaccineDataLoaded.
        presenter.getData(vaccineDataListener, vaccineType)
    }

    private fun dialogYesNo(msg: String) {
        AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton("Yes") { dialog, _ ->
                    val intent = Intent(this, VaccineImportActivity::class.java)
                    startActivityForResult(intent, 0)
                    dialog.dismiss()
                }
                .setNegativeButton("No") { dialog, _ -> dialog.dismiss() }
                .show()
    }

    private fun displayGenerateMessage() {
        val hasNoVaccines = VaccineCouchMgr.isVaccineEmpty(CurrentBaby.getInstance().id)
        if (hasNoVaccines) {
            dialogYesNo("Would you like to generate a list of your country's recommended vaccines?")
        }
    }

    private fun refreshRecycler() {
        recyclerAdapter.itemList = entries
        recyclerAdapter.notifyDataSetChanged()
    }

    private fun setEntries(value: ArrayList<Any>) {
        // entries is updated on the caller's thread at once, while the adapter refresh is posted
        // to the UI thread. The refresh is skipped unless the activity is at least STARTED and not
        // finishing.
        entries = value
        runOnUiThread {
            val isAlive = lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED) && !isFinishing
            if (isAlive) refreshRecycler()
        }
    }

    private fun setSelected(button: Button) {
        button.backgroundTintList = ContextCompat.getColorStateList(this, R.color.colorPrimaryVaccine)
        button.setTextColor(Color.WHITE)
    }

    private fun setUnselectedLeft(button: Button) {
        // The tint is cleared first so the outline drawable keeps its own colours instead of being
        // filled by a tint left by setSelected.
        button.backgroundTintList = null
        button.background = getDrawable(R.drawable.green_text_white_background_left)
        button.setTextColor(ContextCompat.getColor(this,R.color.colorPrimaryVaccine))
    }

    private fun setUnselectedMiddle(button: Button) {
        button.backgroundTintList = null
        button.background = getDrawable(R.drawable.green_text_white_background_middle)
        button.setTextColor(ContextCompat.getColor(this,R.color.colorPrimaryVaccine))
    }

    private fun setUnselectedRight(button: Button) {
        button.backgroundTintList = null
        button.background = getDrawable(R.drawable.green_text_white_background_right)
        button.setTextColor(ContextCompat.getColor(this,R.color.colorPrimaryVaccine))
    }

    private fun setupRecycler() {
        val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
        recyclerAdapter = RecyclerAdapter(entries)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = recyclerAdapter
        // The decoration asks the adapter, through StickyHeaderInterface, which row is the header
        // for each position and how to bind it.
        recyclerView.addItemDecoration(HeaderItemDecoration(recyclerView, recyclerAdapter))
        setupSwipeDelete()
    }

    private fun setupSwipeDelete() {
        // Each swiped row shows a single red underlay button, and tapping it runs the same
        // onItemDismiss path as a dismissal.
        object: SwipeHelper(this, findViewById<RecyclerView>(R.id.recyclerView), recyclerAdapter, false) {
            override fun instantiateUnderlayButton(viewHolder: RecyclerView.ViewHolder, underlayButtons: ArrayList<UnderlayButton>) {
                underlayButtons.add(SwipeHelper.UnderlayButton(this@VaccineActivity, ContextCompat.getColor(this@VaccineActivity, android.R.color.holo_red_light), object : SwipeHelper.UnderlayButtonClickListener {
                    override fun onClick(pos: Int) {
                       //handle delete
                       recyclerAdapter.onItemDismiss(pos)
                    }
                }))
            }
        }
    }

    /**
     * Rows of type 1 are VaccineHeader section titles and rows of type 0 are Vaccine entries.
     * Dismissed rows leave this list at once, but their database records are removed only in
     * onSnackbarDismiss.
     */
    inner class RecyclerAdapter(var itemList: ArrayList<Any>) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), HeaderItemDecoration.StickyHeaderInterface, SwipeHelper.ItemTouchHelperAdapter, SnackMan.SnackbarListener {

        private fun remove(position: Int) {
            // SnackMan gets the vaccine before it is removed locally; here it only disappears from
            // the list and the view.
            val vaccine = itemList[position] as Vaccine

            val coordinatorLayout = findViewById<CoordinatorLayout>(R.id.vaccineCoordinatorLayout)
            SnackMan.deleteItem(coordinatorLayout, vaccine)
            itemList.remove(vaccine)
            notifyItemRemoved(position)
        }

        override fun bindHeaderData(header: View, headerPosition: Int) {
            val holder = RecyclerHolderHeader(header)
            // The safe cast means that a position holding anything other than a header is shown as
            // "Error" rather than throwing.
            val vaccineHeader = itemList[headerPosition] as? VaccineHeader
            holder.simpleHeaderTextView.text = vaccineHeader?.title ?: "Error"
        }

        override fun getHeaderLayout(headerPosition: Int): Int {
            return R.layout.recycler_simple_section_header
        }

        override fun getHeaderPositionForItem(itemPosition: Int): Int {
            // Walks back from the item to the nearest header. For example, with [H, V, V, H, V]
            // item 2 gives 0 and item 4 gives 3; if no header is found, 0 is returned.
            var itemPos = itemPosition
            var headerPosition = 0
            do {
                if (this.isHeader(itemPos)) {
                    headerPosition = itemPos
                    break
                }
                itemPos -= 1
            } while (itemPos >= 0)
            return headerPosition
        }

        override fun getItem(pos: Int): Any = itemList[pos]

        override fun getItemCount(): Int = itemList.size

        // 1 marks a section header, 0 a vaccine entry
        override fun getItemViewType(position: Int): Int {
            if (itemList[position] !is VaccineHeader) {
                return 0
            } else {
                return 1
            }
        }

        override fun headerTapped() {
        }

        override fun isHeader(itemPosition: Int): Boolean {
            return getItemViewType(itemPosition) == 1
        }

        override fun isItemSwipeable(position: Int): Boolean {
            // Only BaseModel instances can be swiped.
            return itemList[position] is BaseModel
        }

        override fun onBindViewHolder(recyclerholder: RecyclerView.ViewHolder, position: Int) {
            // Height is reset on every bind, so a recycled view comes back at its minimum height
            // whatever height it was left at.
            recyclerholder.itemView.layoutParams.height = recyclerholder.itemView.minimumHeight

            val dateFormatter = SimpleDateFormat("MMM dd, yyyy", Locale.US)

            if (itemList[position].javaClass == VaccineHeader::class.java) {
                val holderHeader = recyclerholder as RecyclerHolderHeader
                val headerItem = itemList[position] as VaccineHeader
                holderHeader.simpleHeaderTextView.text = headerItem.title
            } else {

                val holderVaccine = recyclerholder as RecyclerHolderVaccine
                val entry = itemList[position] as Vaccine

                // The old listener is removed before isChecked is set. Otherwise setting the state
                // of a recycled checkbox would call updateChecked for the entry it showed before.
                holderVaccine.checkBox.setOnCheckedChangeListener(null)
                holderVaccine.nameTextView.text = entry.name
                // A missing age value or type is treated as 0.
                holderVaccine.ageTextView.text = presenter.getAgeString(entry.ageValue ?: 0, entry.ageType ?: 0)
                // The Vaccinated tab shows the date the shot was given; the other tabs show the
                // recommended date worked out from the age.
                holderVaccine.recommendedLabel.text = when (vaccineType) {
                    VaccineType.Completed -> "Vaccinated: "
                    else -> "Recommended: "
                }
                holderVaccine.recommendedTextView.text =  when (vaccineType) {
                    VaccineType.Completed -> dateFormatter.format(entry.vaccinatedDate)
                    else -> presenter.getAgeDateString(entry.ageValue ?: 0, entry.ageType ?: 0)
                }
                holderVaccine.checkBox.visibility = when (vaccineType) {
                    // INVISIBLE hides the checkbox on the Ignored tab but keeps its space, so the
                    // row layout does not shift.
                    VaccineType.Ignore -> View.INVISIBLE
                    else -> View.VISIBLE
                }
                holderVaccine.checkBox.isChecked = entry.vaccinated
                holderVaccine.checkBox.setOnCheckedChangeListener { _, isChecked ->
                    presenter.updateChecked(vaccineType, entry, isChecked)
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return when (viewType) {
                1 -> {
                    val view = LayoutInflater.from(this@VaccineActivity).inflate(R.layout.recycler_simple_section_header, parent, false)
                    RecyclerHolderHeader(view)
                }
                else -> {
                    val view = LayoutInflater.from(this@VaccineActivity).inflate(R.layout.recycler_vaccine, parent, false)
                    RecyclerHolderVaccine(view)
                }
            }
        }

        override fun onItemDismiss(position: Int) {
            // The holder is found only while the row is on screen; without it, nothing is animated
            // or removed.
            val holder = findViewById<RecyclerView>(R.id.recyclerView).findViewHolderForAdapterPosition(position)
            val layout = holder?.itemView
            // The item is captured before the animation, so the callback can find it again by
            // identity even if rows have moved meanwhile.
            val item = itemList.getOrNull(position)

            if (layout != null) {
                val collapseAnimator = ExpandingAnimator(layout) {
                    // Removal waits until the collapse animation ends, and uses the item's current position.
                    val current = itemList.indexOfFirst { it === item }
                    if (current >= 0 && itemList[current] is Vaccine) remove(current)
                }
                collapseAnimator.reverse()
            }
        }

        override fun onItemMove(fromPosition: Int, toPosition: Int) {
            //nothing
        }

        override fun onSnackbarDismiss(item: Any?, willRefresh: Boolean) {
            if (item == null) {
                // A null item only triggers a reload.
                updateData()
            } else if (item is Vaccine) {
                // Cancels the vaccination alarm, removes the record, then schedules the next
                // vaccination alarm from what remains; the list is reloaded only when willRefresh
                // is set.
                val cancelType = this@VaccineActivity.getString(R.string.alarm_vaccination)
                SharedPresenter.cancelAlarm(this@VaccineActivity, TrackingType.TrackingTypeVaccination, cancelType)
                // The alarm is cancelled and the record removed only now, when the snackbar is
                // dismissed; the alarm is then scheduled again for the remaining vaccinations.
                SharedPresenter.removeRecord(item as GeneralTracking)
                AlarmMgr.scheduleNextVaccination(this@VaccineActivity)
                if (willRefresh) updateData()
                // Points the adapter back at the activity's current entries list.
                itemList = entries
            }
        }
    }

    private inner class RecyclerHolderVaccine(holder: View) : RecyclerView.ViewHolder(holder), View.OnClickListener {

        val nameTextView: TextView = itemView.findViewById(R.id.nameTextView)
        val ageTextView: TextView = itemView.findViewById(R.id.ageTextView)
        val recommendedLabel: TextView = itemView.findViewById(R.id.recommendedLabel)
        val recommendedTextView: TextView = itemView.findViewById(R.id.recommendedTextView)
        @Suppress("MemberVisibilityCanBePrivate")
        val checkBox: CheckBox = itemView.findViewById(R.id.checkBox)

        init {
            holder.setOnClickListener(this)
        }

        override fun onClick(v: View) {
            // adapterPosition is -1 when the holder is not bound to a row, and such taps are
            // ignored. Note that the row is read from entries, not from the adapter's itemList.
            val position = adapterPosition
            if (position > -1) {
                val model = entries[position] as Vaccine

                val intent = Intent(this@VaccineActivity, VaccineDetailActivity::class.java)
                        .putExtra(Extra.KEY_VACCINE_ID.name, model.id)
                        .putExtra(Extra.KEY_VACCINE_TYPE.name, vaccineType.ordinal)
                startActivity(intent)
            }
        }
    }

    private inner class RecyclerHolderHeader(holder: View) : RecyclerView.ViewHolder(holder), View.OnClickListener {
        val simpleHeaderTextView: TextView = itemView.findViewById(R.id.simpleHeaderTextView)

        init {
            holder.setOnClickListener(this)
        }

        /**
         * Header rows take clicks but do nothing with them.
         */
        override fun onClick(v: View) {
        }
    }

    /**
     * Receives the presenter's rows, stores them through setEntries, then shows the "no records"
     * label on the UI thread when the list is empty.
     */
    private val vaccineDataListener = object : VaccinePresenter.VaccineDataCallBack {
        override fun onVaccineDataLoaded(vaccines: ArrayList<Any>) {
            setEntries(vaccines)
            runOnUiThread {
                // This check only needs INITIALIZED plus not finishing, unlike the STARTED check
                // in setEntries.
                val isAlive = lifecycle.currentState.isAtLeast(Lifecycle.State.INITIALIZED) && !isFinishing
                if (isAlive) {
                    findViewById<TextView>(R.id.noRecordsTextView).visibility = if (entries.size == 0) View.VISIBLE else View.INVISIBLE
                }
            }
        }
    }
}

/*
 * Shows diaper records for a selected date range as a RecyclerView of summary headers, daily
 * headers and diaper rows, with ads, reminders and settings screens a tap away.
 * DiaperActivityPresenter holds the table sections and is asked to rebuild them;
 * updateRecyclerView hands finished sections to DiaperRecyclerAdapter on the UI thread. Deleting
 * runs swipe button, onItemDismiss, collapse animation, remove and SnackMan, and SnackMan later
 * reports back through onSnackbarDismiss. The activity observes CouchLiteMgr only between onStart
 * and onStop, and a Replication notification refreshes settings and forces a rebuild.
 */
package com.galbetra.babynursing.diaper

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.couchbase.lite.replicator.Replication
import com.google.android.gms.ads.AdView
import com.galbetra.babynursing.R
import com.galbetra.babynursing.StartApp
import com.galbetra.babynursing.alarm.ReminderActivity
import com.galbetra.babynursing.managers.AdmobMgr
import com.galbetra.babynursing.managers.Conversion
import com.galbetra.babynursing.managers.CouchLiteMgr
import com.galbetra.babynursing.managers.TimerMgr
import com.galbetra.babynursing.model.BabyPhoto
import com.galbetra.babynursing.model.BabyRecording
import com.galbetra.babynursing.model.CurrentBaby
import com.galbetra.babynursing.model.Diaper
import com.galbetra.babynursing.model.EmptySlotData
import com.galbetra.babynursing.model.GeneralTracking
import com.galbetra.babynursing.sections.TableViewSection
import com.galbetra.babynursing.sections.TrackingDailyTableSection
import com.galbetra.babynursing.sections.TrackingSummaryTableSection
import com.galbetra.babynursing.settings.SettingsCouchMgr
import com.galbetra.babynursing.shared.ActivityListener
import com.galbetra.babynursing.shared.BottomDateNavBar
import com.galbetra.babynursing.shared.MapActivity
import com.galbetra.babynursing.shared.RateApp
import com.galbetra.babynursing.shared.SharedPresenter
import com.galbetra.babynursing.shared.SnackMan
import com.galbetra.babynursing.types.Extra
import com.galbetra.babynursing.types.PhotoType
import com.galbetra.babynursing.types.TrackingType
import com.galbetra.babynursing.utils.ExpandingAnimator
import com.galbetra.babynursing.utils.HeaderItemDecoration
import com.galbetra.babynursing.utils.SwipeHelper
import com.galbetra.babynursing.utils.TwoDimRecyclerAdapter
import io.github.inflationx.viewpump.ViewPumpContextWrapper
import java.util.ArrayList
import java.util.Locale
import java.util.Observable
import java.util.Observer
import timber.log.Timber

@Suppress("SpellCheckingInspection")
class DiaperActivity: MapActivity(), AdmobMgr.Listener, BottomDateNavBar.ActivityInterface, Observer {

    /**
     * Sent back to the caller on back or cancel. It starts at 0, which is RESULT_CANCELED, and
     * becomes RESULT_OK once a detail screen returns RESULT_OK.
     */
    var resultCode = 0
    lateinit var adView: AdView
    /**
     * Created while the activity object is constructed, before onCreate has set the content view.
     */
    val presenter = DiaperActivityPresenter(this)

    /**
     * Assigned in setupRecycler during onCreate; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var adapter : DiaperRecyclerAdapter

    override fun nextDateTapped(v: View) {
        presenter.onNextDateTapped()
    }

    override fun prevDateTapped(v: View) {
        presenter.onPrevDateTapped()
    }

    override fun onAdLoaded(adView: AdView) {
        // isAtLeast(INITIALIZED) is false only in the DESTROYED state, so together with
        // isFinishing this skips showing an ad on a screen that is closing or gone.
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.INITIALIZED) && !isFinishing) {
            val mgr = AdmobMgr.getInstance(applicationContext)
            val layout = findViewById<RelativeLayout>(R.id.adLayout)
            mgr.showAdmob(layout, adView)
        }
    }

    override fun attachBaseContext(newBase: Context) {
        // Wraps the base context with ViewPump so its inflation interceptors apply to every view
        // this activity inflates.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase))
    }

    override fun setProgressDialogVisibility(visibility: Int) {
        // Posted to the UI thread so callers on any thread can use it; the lifecycle check runs
        // when the posted block runs, not when it was posted.
        runOnUiThread {
            if (lifecycle.currentState.isAtLeast(Lifecycle.State.INITIALIZED) && !isFinishing) {
                findViewById<ProgressBar>(R.id.progressBar).visibility = visibility
            }
        }
    }

    override fun chartTapped(v: View) {

    }

    override fun getRecyclerView(): RecyclerView {
        return findViewById(R.id.diaperRecyclerView)
    }

    override fun getTableSections(): ArrayList<TableViewSection> {
        return presenter.diaperTableSections
    }

    override fun getSubtitleString(): String {
        return "diaper"
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only RESULT_OK results act. A detail result marks this screen's own result as OK and
        // forces a rebuild. A settings result reloads settings, then relabels the date buttons,
        // which also asks for a non-forced rebuild.
        if (resultCode == RESULT_OK) {
            if (requestCode == Extra.REQ_CODE_DETAIL.ordinal) {
                this.resultCode = RESULT_OK
                presenter.buildTableSections(true)
            } else if (requestCode == Extra.REQ_CODE_SETTINGS.ordinal) {
                presenter.refreshDiaperSettings()
                updateNextAndPrevButtonText()
            }
        }
    }

    fun onAddClick(v: View) {
        // Opens the detail screen with no record id, unlike startDetailActivity, which passes the
        // tapped record's id.
        startActivityForResult(Intent(this, DiaperDetailActivity::class.java), Extra.REQ_CODE_DETAIL.ordinal)
    }

    override fun onBackPressed() {
        // Back and cancel run the same four steps: return resultCode, kill SnackMan, finish, and
        // play the slide-right exit transition.
        setResult(resultCode)
        SnackMan.kill()
        finish()
        overridePendingTransition(R.animator.animator_slide_right_half, R.animator.animator_slide_right)
    }

    fun onCancelClick(v: View?) {
        setResult(resultCode)
        SnackMan.kill()
        finish()
        overridePendingTransition(R.animator.animator_slide_right_half, R.animator.animator_slide_right)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Order matters: the content view must exist before the toolbar and recycler lookups, and
        // the adapter is created in setupRecycler before SnackMan.initializeThreads receives it.
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_diaper)
        setSupportActionBar(findViewById(R.id.toolbar))
        setupToolbar()
        setupRecycler()
        updateNextAndPrevButtonText()
        overridePendingTransition(R.animator.animator_slide_left, R.animator.animator_slide_left_half)
        // Created once here; onResume asks the manager to load a new ad into it each time the
        // screen resumes.
        adView = AdmobMgr.getInstance(applicationContext).getNewAdView(this)
        SnackMan.initializeThreads(adapter)
        RateApp.showDialog(this, "DIAPER")
    }

    override fun onDestroy() {
        super.onDestroy()
        // AdmobMgr is obtained through getInstance, so its listener is cleared here.
        AdmobMgr.getInstance(applicationContext).clearListener()
    }

    override fun onResume() {
        super.onResume()
        val admob = AdmobMgr.getInstance(applicationContext)
        admob.loadNewAd(findViewById(R.id.adLayout), adView)
    }

    override fun onStart() {
        super.onStart()
        // Registration here and removal in onStop mean update is only received while the activity
        // is started.
        val couchLiteMgr = CouchLiteMgr.getInstance(StartApp.context)
        couchLiteMgr.addObserver(this)
    }

    override fun onStop() {
        // Live timer records are saved before the observer is removed and before super.onStop.
        TimerMgr.saveLiveRecords(this)
        CouchLiteMgr.getInstance(StartApp.context).deleteObserver(this)
        super.onStop()
    }

    override fun remindersTapped(v: View) {
        // Passes the diaper tracking type's ordinal under KEY_ALARM_TYPE.
        startActivity(Intent(this, ReminderActivity::class.java)
                .putExtra(Extra.KEY_ALARM_TYPE.name, TrackingType.TrackingTypeDiaper.ordinal))
    }

    override fun setNoRecordsText(visibility: Int, text: String) {
        // Both the text and the visibility change inside the same posted block, so they take
        // effect together on the UI thread.
        runOnUiThread{
            findViewById<TextView>(R.id.noRecordsTextView).text = text
            findViewById<TextView>(R.id.noRecordsTextView).visibility = visibility
        }
    }

    fun setToolbarTitle(title: String) {
        val tv = findViewById<TextView>(R.id.toolbarTitleTextView)
        tv.text = title
    }

    override fun settingsTapped(v: View) {
        startActivityForResult(Intent(this, DiaperTrackingSettingsActivity::class.java), Extra.REQ_CODE_SETTINGS.ordinal)
    }

    override fun smoothScrollYBy(position: Int) {

    }

    override fun startDetailActivity(generalTracking: GeneralTracking) {
        // The record's id travels under the KEY_TRACKING_TYPE key, and the request code matches
        // the one onActivityResult checks.
        startActivityForResult(Intent(this, DiaperDetailActivity::class.java)
                .putExtra(Extra.KEY_TRACKING_TYPE.name, generalTracking.id),
                Extra.REQ_CODE_DETAIL.ordinal)
    }

    override fun update(o: Observable?, arg: Any?) {
        // Any other notification argument is ignored. Settings are refreshed before the forced
        // rebuild so the new sections use them.
        if (arg is Replication) {
            Timber.d("inside update diaper activity")
            SettingsCouchMgr.refreshSettings()
            presenter.buildTableSections(true)
        }
    }

    private fun setupRecycler() {
        adapter = DiaperRecyclerAdapter()
        // The decoration gets the same recycler and adapter so it can draw the current section
        // header pinned at the top.
        val headerItemDecoration = HeaderItemDecoration(findViewById(R.id.diaperRecyclerView), adapter)
        findViewById<RecyclerView>(R.id.diaperRecyclerView).addItemDecoration(headerItemDecoration)
        findViewById<RecyclerView>(R.id.diaperRecyclerView).layoutManager = LinearLayoutManager(this,
                LinearLayoutManager.VERTICAL, false)
        findViewById<RecyclerView>(R.id.diaperRecyclerView).adapter = adapter

        // Swipe a row to reveal a red delete button
        object : SwipeHelper(this, findViewById(R.id.diaperRecyclerView), adapter, false) {
            /**
             * The SwipeHelper is built only for its constructor's effect and no reference is kept.
             * Each swiped row gets one red button, and its click calls onItemDismiss with the
             * row's position.
             */
            override fun instantiateUnderlayButton(viewHolder: RecyclerView.ViewHolder, underlayButtons: ArrayList<UnderlayButton>) {
                underlayButtons.add(UnderlayButton(this@DiaperActivity, ContextCompat.getColor(this@DiaperActivity, android.R.color.holo_red_light),
                        object: UnderlayButtonClickListener {
                            override fun onClick(pos: Int) {
                                adapter.onItemDismiss(pos)
                            }
                        }
                ))
            }
        }
    }

    private fun setupToolbar() {
        // The title comes from the activity title and the cancel slot shows the current baby's
        // name. Add is shown, done is removed, and chart is hidden but keeps its space.
        setToolbarTitle(title.toString())
        findViewById<TextView>(R.id.toolbarCancelTextView).text = CurrentBaby.getInstance().name
        findViewById<ImageView>(R.id.toolbarAddImageView).visibility = View.VISIBLE
        findViewById<TextView>(R.id.toolbarDoneTextView).visibility = View.GONE
        findViewById<ImageView>(R.id.chartImageView).visibility = View.INVISIBLE
    }

    override fun updateNextAndPrevButtonText() {
        // Changing the date labels also asks the presenter for a non-forced rebuild, so every call
        // both relabels and reloads.
        findViewById<TextView>(R.id.nextDateTextView).text = presenter.nextDateString()
        findViewById<TextView>(R.id.prevDateTextView).text = presenter.prevDateString()
        presenter.buildTableSections(false)
    }

    override fun updateRecyclerView(tableSections: ArrayList<TableViewSection>) {
        // Runs on the UI thread. The base class sees the sections first, then the adapter takes
        // them and refreshes every row.
        runOnUiThread {
            super.updateRecyclerView(tableSections)
            adapter.setMDiaperList(tableSections)
        }
    }

    /**
     * Rows come from mDiaperList through the base class's getItem and getRowItem. The view type,
     * header, sticky-header, swipe and undo hooks are all answered here against that list.
     */
    inner class DiaperRecyclerAdapter: TwoDimRecyclerAdapter<DiaperRecyclerAdapter.DiaperViewHolder>() {

        /**
         * Null until setMDiaperList is first called.
         */
        private var mDiaperList: ArrayList<TableViewSection>? = null

        override fun getList(): ArrayList<TableViewSection>? =
            mDiaperList

        override fun getActivityListener(): ActivityListener {
            return this@DiaperActivity
        }

        override fun getItemViewType(position: Int): Int {
            // Compares the item's exact runtime class, so a subclass of one of these types does
            // not match and falls to the else branch. That branch logs and renders the row as an
            // empty slot.
            return when (getItem(position)::class) {
                TrackingSummaryTableSection::class -> {
                    TrackingItemTypes.SummarySection
                }
                TrackingDailyTableSection::class -> {
                    TrackingItemTypes.DailySection
                }
                Diaper::class -> {
                    TrackingItemTypes.Tracking
                }
                EmptySlotData::class -> {
                    TrackingItemTypes.EmptySlot;
                }
                else -> {
                    Timber.e("ELSE HIT, SHOULDNT HAPPEN")
                    TrackingItemTypes.EmptySlot
                }
            }.ordinal
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DiaperViewHolder {
            // Chooses the layout by view type, and every type goes into the same DiaperViewHolder
            // class. Any unknown type gets the empty time slot layout.
            return when (viewType) {
                TrackingItemTypes.Tracking.ordinal -> {
                    DiaperViewHolder(layoutInflater.inflate(R.layout.recycler_diaper, parent, false))
                }
                TrackingItemTypes.SummarySection.ordinal -> {
                    DiaperViewHolder(layoutInflater.inflate(R.layout.recycler_summary, parent, false))
                }
                TrackingItemTypes.DailySection.ordinal -> {
                    DiaperViewHolder(layoutInflater.inflate(R.layout.recycler_summary_daily, parent, false))
                }
                else -> {
                    DiaperViewHolder(layoutInflater.inflate(R.layout.recycler_empty_time_slot, parent, false))
                }
            }
        }

        fun getMDiaperList(): ArrayList<TableViewSection>? {
            // Returns the adapter's own list reference, not a copy.
            return mDiaperList
        }

        private fun remove(position: Int) {
            // SnackMan receives the item before it leaves the sections. Removing a header
            // refreshes everything, because more than one row's position shifts; removing a single
            // record animates only that row out.
            val item = getRowItem(position)
            val layout = findViewById<CoordinatorLayout>(R.id.diaperCoordinatorLayout)
            SnackMan.deleteItem(layout, item)
            removeItemFromSections(mDiaperList, item)
            resetSectionState()
            if (item is TableViewSection) {
                notifyDataSetChanged()
            } else {
                notifyItemRemoved(position)
            }
        }

        override fun isHeader(itemPosition: Int): Boolean {
            // Only summary and daily section rows count as headers, and the sticky-header lookup
            // walks back to them.
            val item = getItemViewType(itemPosition)
            return item == TrackingItemTypes.SummarySection.ordinal ||
                    item == TrackingItemTypes.DailySection.ordinal
        }

        override fun onBindViewHolder(holder: DiaperViewHolder, position: Int) {
            val rowItem = getItem(position)
            // Each bind starts from the view's minimum height, so a height left by another row's
            // expand or collapse animation does not carry over. Empty slot rows reach the else
            // branch and bind nothing.
            holder.itemView.layoutParams.height = holder.itemView.minimumHeight
            when (rowItem) {
                is TrackingDailyTableSection -> {
                    onBindDailySummaryViewHolder(holder, rowItem, position)
                }
                is TrackingSummaryTableSection -> {
                    onBindOverallSummaryViewHolder(holder, rowItem, position)
                }
                is Diaper -> {
                    onBindDiaperViewHolder(holder, rowItem, position)
                }
                else -> {
                    Timber.e("error: else hit.")
                }
            }
        }

        private fun onBindDailySummaryViewHolder(holder: DiaperViewHolder, dailyTableSection: TrackingDailyTableSection, position: Int) {
            holder.dailyHeaderTextView.text = dailyTableSection.title
            holder.dailyAmountCountTextView.text = Conversion.wholeNumberFormat.format(dailyTableSection.countAmount)
            holder.dailyAverageAmountTextView.text = Conversion.wholeNumberFormat.format(dailyTableSection.averageAmount)
            holder.dailyTotalAmountCountTextView.text = Conversion.wholeNumberFormat.format(dailyTableSection.totalAmount)
            // The comparison with false treats a null expanded value as expanded: false gives 0
            // degrees, while true or null gives 180.
            holder.downwardArrowImageView.rotation = if (dailyTableSection.expanded == false)
                0F else 180F
            holder.dailyDataTypeAvgTextView.text = "BM"
            holder.dailyDataTypeTotalTextView.text = "Total"
            holder.dailySummaryTypeTextView.text = "Wet"
            // The listener captures this bind's position, so a tap toggles the section found at
            // that position.
            holder.itemView.setOnClickListener {
                toggleSection(dailyTableSection, position)
            }
        }

        private fun onBindOverallSummaryViewHolder(holder: DiaperViewHolder, overallSummaryTableSection: TrackingSummaryTableSection, position: Int) {
            // Summary rows are tinted with the diaper colour and get no click listener, so tapping
            // them does nothing here.
            holder.summaryRelativeLayout.background.setTint(ContextCompat.getColor(this@DiaperActivity,
                        R.color.colorPrimaryDiaper));
            holder.summaryHeaderTextView.text = overallSummaryTableSection.title
            holder.summaryTotalTextView.text = presenter.getSummaryString(overallSummaryTableSection.totalAmount)
            holder.summaryAmountCountTextView.text = presenter.getSummaryString(overallSummaryTableSection.countAmount)
            holder.summaryAmountAverageTextView.text = presenter.getSummaryString(overallSummaryTableSection.averageAmount)
            holder.summaryTypeTextView.text = SharedPresenter.getSummaryTypeString(presenter.getSummaryType())
            holder.trackingTypeTextView.text = "Wet"
            holder.summaryDataTypeAvgTextView.text = "BM"
            holder.summaryDataTypeTotalTextView.text = "Total"
        }

        private fun onBindDiaperViewHolder(holder: DiaperViewHolder, diaper: Diaper, position: Int) {
            animateRowToggle(holder.itemView, diaper, findTableSectionForCollapsingModel(diaper), position)
            // All three media icons are hidden first, and the background lookup below shows at
            // most one of them.
            holder.audioImageView.visibility = View.INVISIBLE
            holder.photoImageView.visibility = View.INVISIBLE
            holder.videoImageView.visibility = View.INVISIBLE
            holder.timeTextView.text = SharedPresenter.getTimeString(singleHourFormat, diaper.startTime).lowercase(Locale.getDefault())
            holder.notesImageView.visibility = SharedPresenter.getNotesVisibility(diaper)
            holder.diaperDescriptionTextView.text = diaper.diaperDescription
            // Example: with an empty brand and size "M" this gives "Diaper size - M". With brand
            // "X" and an empty size it gives just "X".
            holder.diaperBrandTextView.text = String.format("%s%s", if (diaper.brand.isEmpty())
                "Diaper size" else diaper.brand, if (diaper.diaperSize.length > 0)  " - ${diaper.diaperSize}" else "");
            holder.diaperSoiledTypeTextView.text = diaper.soiledType
            // Set before the lookup is posted, so the UI block can tell whether this holder has
            // since been rebound to another diaper.
            holder.boundItem = diaper
            // Posted to the front of the handler's queue, so the newest bind is looked up ahead of
            // older pending lookups. The result is cached on the diaper, but a null result is
            // looked up again on every bind.
            mediaHandler.postAtFrontOfQueue{
                if (diaper.latestMedia == null) {
                    diaper.latestMedia = SharedPresenter.getLatestMediaItemFor(diaper)
                }
                val latestMedia = diaper.latestMedia
                runOnUiThread{
                    // This runs later than the bind, so the view is only touched if the activity
                    // is still at least STARTED and not finishing, and the row still shows this
                    // diaper.
                    if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED) && !isFinishing && holder.boundItem === diaper) {
                        // A recording shows the audio icon. A BabyPhoto of the Photo type shows
                        // the photo icon, and any other BabyPhoto shows the video icon. Null or
                        // any other type leaves every icon hidden.
                        when {
                            latestMedia is BabyRecording -> {
                                onBindViewHolderForRecording(holder.audioImageView, latestMedia);
                            }
                            latestMedia is BabyPhoto && latestMedia.photoType == PhotoType.Photo.ordinal -> {
                                onBindViewHolderForPhoto(holder.photoImageView, latestMedia);
                            }
                            latestMedia is BabyPhoto -> {
                                onBindViewHolderForVideo(holder.videoImageView, latestMedia);
                            }
                        }
                    }
                }
            }
            holder.notesImageView.setOnClickListener {
                val builder = SharedPresenter.buildNotesAlertDialog(this@DiaperActivity,
                        diaper.notes)
                builder.show()
            }
            holder.itemView.setOnClickListener{
                startDetailActivity(diaper)
            }
        }

        override fun getHeaderLayout(headerPosition: Int): Int {
            // Called for header positions; any header that is not the overall summary uses the
            // daily layout.
            return if (getItemViewType(headerPosition) == TrackingItemTypes.SummarySection.ordinal) {
                R.layout.recycler_summary
            } else {
                R.layout.recycler_summary_daily
            }
        }

        override fun getHeaderPositionForItem(itemPosition: Int): Int {
            // Walks back to the nearest header at or before the position. Example: summary at 0,
            // daily at 1, diapers at 2 and 3; item 3 steps to 2, then 1, and returns 1. With no
            // header it stops at 0 and returns 0.
            var position = itemPosition
            while (!isHeader(position)) {
                position -= 1
                if (position < 0) {
                    position = 0
                    break
                }
            }
            return position
        }

        override fun headerTapped() {
            // Forwards a tap on the floating header to its view's click listener, which for daily
            // headers toggles that section.
            currentFloatingHeader?.itemView?.performClick()
        }

        override fun bindHeaderData(header: View, headerPosition: Int) {
            // A new holder wraps the floating header view and is kept as currentFloatingHeader for
            // headerTapped. Items of other types leave the header unbound.
            val holder = DiaperViewHolder(header)
            currentFloatingHeader = holder
            val headerItem = getItem(headerPosition)

            when (headerItem) {
                is TrackingDailyTableSection -> {
                    onBindDailySummaryViewHolder(holder, headerItem, headerPosition)
                }
                is TrackingSummaryTableSection -> {
                    onBindOverallSummaryViewHolder(holder, headerItem, headerPosition)
                }
            }
        }

        override fun onItemDismiss(position: Int) {
            // If the row has no attached view holder, nothing happens and the item stays in the
            // list. Otherwise the row animates closed and its item is removed, at its current
            // position, only when the animation ends.
            val itemViewHolder = findViewById<RecyclerView>(R.id.diaperRecyclerView).findViewHolderForAdapterPosition(position)
            itemViewHolder?.itemView?.let {
                val item = getRowItem(position)
                val expandingCaret = ExpandingAnimator(it) {
                    // If the list was replaced during the animation and no longer holds the item,
                    // positionOf gives null and nothing is removed.
                    val current = positionOf(item)
                    if (current != null) remove(current)
                }
                expandingCaret.reverse()
            }
        }

        override fun onItemMove(fromPosition: Int, toPosition: Int) {
            // Row moves are not supported; this only shows a toast.
            Toast.makeText(this@DiaperActivity, "onItemMove not implemented", Toast.LENGTH_SHORT).show()
        }

        override fun onSnackbarDismiss(item: Any?, willRefresh: Boolean) {
            // A null item asks for a forced rebuild. Otherwise the diaper alarm is cancelled and
            // the presenter removes the record, then the adapter reloads the presenter's current
            // sections.
            if (item == null) {
                presenter.buildTableSections(true)
            } else {
                SharedPresenter.cancelAlarm(this@DiaperActivity, TrackingType.TrackingTypeDiaper,
                        getString(R.string.alarm_diaper))
                presenter.removeRecord(item, willRefresh)
                setMDiaperList(presenter.diaperTableSections)
                resetSectionState()
            }
        }

        fun setMDiaperList(mDiaperList: ArrayList<TableViewSection>?) {
            // The list is swapped and section state reset before notifyDataSetChanged, so every
            // rebind sees the new list and fresh state.
            this.mDiaperList = mDiaperList
            resetSectionState()
            notifyDataSetChanged()
        }

        /**
         * One holder class serves all four layouts and looks up every field when it is built.
         * boundItem is set only for diaper rows and lets late media results spot a rebound row.
         */
        inner class DiaperViewHolder(itemView: View) : HeaderItemDecoration.HeaderViewHolder(itemView) {
            var boundItem: Diaper? = null
            val summaryHeaderTextView: TextView = itemView.findViewById(R.id.listItemSummaryHeaderTextView)
            val summaryAmountCountTextView: TextView = itemView.findViewById(R.id.summaryAmountCountTextView)
            val summaryAmountAverageTextView: TextView = itemView.findViewById(R.id.summaryAmountAverageTextView)
            val summaryTotalTextView: TextView = itemView.findViewById(R.id.summaryTotalAmountTextView)
            val summaryRelativeLayout: RelativeLayout = itemView.findViewById(R.id.summaryRelativeLayout)
            val summaryDataTypeAvgTextView: TextView = itemView.findViewById(R.id.summaryDataTypeAvgTextView)
            val summaryDataTypeTotalTextView: TextView = itemView.findViewById(R.id.summaryDataTypeTotalTextView)
            val summaryTypeTextView: TextView = itemView.findViewById(R.id.summaryTypeTextView)
            val trackingTypeTextView: TextView = itemView.findViewById(R.id.summaryTypeLabelTextView)
            val dailyHeaderTextView: TextView = itemView.findViewById(R.id.listItemSummaryDailyHeaderTextView)
            val dailyAmountCountTextView: TextView = itemView.findViewById(R.id.dailySummaryAmountCountTextView)
            val dailyAverageAmountTextView: TextView = itemView.findViewById(R.id.dailySummaryAmountAverageTextView)
            val dailyTotalAmountCountTextView: TextView = itemView.findViewById(R.id.dailySummaryTotalAmountTextView)
            val dailyDataTypeAvgTextView: TextView = itemView.findViewById(R.id.dailySummaryDataTypeAvgTextView)
            val dailyDataTypeTotalTextView: TextView = itemView.findViewById(R.id.dailySummaryDataTypeTotalTextView)
            val dailySummaryTypeTextView: TextView = itemView.findViewById(R.id.dailySummaryTypeLabelTextView)
            val downwardArrowImageView: ImageView = itemView.findViewById(R.id.downwardUpwardArrowImageView)
            val timeTextView: TextView = itemView.findViewById(R.id.listItemTimeTextView)
            val diaperDescriptionTextView: TextView = itemView.findViewById(R.id.diaperDescriptionTextView)
            val diaperSoiledTypeTextView: TextView = itemView.findViewById(R.id.diaperSoiledTypeTextView)
            val diaperBrandTextView: TextView = itemView.findViewById(R.id.diaperBrandTextView)
            val audioImageView: ImageView = itemView.findViewById(R.id.diaperAudioImageView)
            val videoImageView: ImageView = itemView.findViewById(R.id.diaperVideoImageView)
            val photoImageView: ImageView = itemView.findViewById(R.id.diaperPhotoImageView)
            val notesImageView: ImageView = itemView.findViewById(R.id.listItemDiaperNoteImageView)
        }
    }
}

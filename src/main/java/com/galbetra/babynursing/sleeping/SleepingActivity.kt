/*
 * Shows a sleep-tracking screen with a sectioned list of sleep records under overall and daily
 * summary headers, a live timer panel, date navigation and an ad banner. The presenter builds the
 * table sections and hands them back through updateRecyclerView, which assigns them to the inner
 * adapter. The adapter maps each item's class to a view type, a layout and a binder, and pins the
 * nearest header through HeaderItemDecoration. Timer and database observers are registered in
 * onStart and removed in onStop; their update callbacks either rewrite the timer text or rebuild
 * the sections. Detail, timer and settings screens are started for result, and an OK reply
 * triggers a rebuild before finish returns this screen's own resultCode.
 */
package com.galbetra.babynursing.sleeping

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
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
import com.galbetra.babynursing.managers.CouchLiteMgr
import com.galbetra.babynursing.managers.TimerMgr
import com.galbetra.babynursing.model.BabyPhoto
import com.galbetra.babynursing.model.BabyRecording
import com.galbetra.babynursing.model.GeneralTracking
import com.galbetra.babynursing.model.Sleeping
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
import com.galbetra.babynursing.types.TimerType
import com.galbetra.babynursing.types.TrackingType
import com.galbetra.babynursing.utils.AutoResizeTextView
import com.galbetra.babynursing.utils.CenteredLinearLayoutManager
import com.galbetra.babynursing.utils.ExpandingAnimator
import com.galbetra.babynursing.utils.HeaderItemDecoration
import com.galbetra.babynursing.utils.SwipeHelper
import com.galbetra.babynursing.utils.TwoDimRecyclerAdapter
import io.github.inflationx.viewpump.ViewPumpContextWrapper
import java.util.ArrayList
import java.util.Observable
import timber.log.Timber

class SleepingActivity : MapActivity(), AdmobMgr.Listener, BottomDateNavBar.ActivityInterface, TimerMgr.ClickEvents {

    lateinit var adView: AdView
    /**
     * Starts as RESULT_CANCELED and becomes RESULT_OK after a detail or timer screen reports OK.
     * finish passes it to setResult, so the caller only sees OK when a record may have changed.
     */
    var resultCode = Activity.RESULT_CANCELED
    /**
     * Idle timer layout found in onCreate. It is put back into the timer frame when no live sleep
     * exists or the timer is stopped, so it must be assigned before setupTimerView first runs.
     */
    private lateinit var mTimerLinearLayout: View
    private var timerView: View? = null
    /**
     * The timer panel is inflated once, on first access, and then reused. It is inflated against
     * the frame with attachToRoot false, so it only appears when replaceTimerView adds it.
     */
    private val timerViewChild: View
        get() {
            if (timerView == null) {
                val inflater = this.layoutInflater
                val parent = findViewById<FrameLayout>(R.id.timerFrameLayout)
                timerView = inflater.inflate(R.layout.content_timer, parent, false)
            }
            return timerView!!
        }
    lateinit var sleepingAdapter: SleepingRecyclerAdapter
    val presenter = SleepingActivityPresenter(this)

    /**
     * Adapter over a flat view of the presenter's table sections. Summary rows, daily rows and
     * sleep rows share one position space, and the header methods below find each row's section
     * header by scanning those positions.
     */
    inner class SleepingRecyclerAdapter : TwoDimRecyclerAdapter<SleepingRecyclerAdapter.SleepingViewHolder>() {

        var sleepingList: ArrayList<TableViewSection>? = null //a list with the sleeping ordered
            set(value) {
                field = value
                super.resetSectionState()
                notifyDataSetChanged()
            }

        override fun getList(): ArrayList<TableViewSection>? {
            return sleepingList
        }

        override fun getActivityListener(): ActivityListener {
            return this@SleepingActivity
        }

        // Chooses the layout for the pinned floating header. A daily header gets the daily layout,
        // and any other type falls back to the overall summary layout.
        override fun getHeaderLayout(headerPosition: Int): Int {
            val type = getItemViewType(headerPosition)
            if (type == TrackingItemTypes.SummarySection.ordinal) {
                return R.layout.recycler_summary
            } else if (type == TrackingItemTypes.DailySection.ordinal) {
                return R.layout.recycler_summary_daily
            }
            return R.layout.recycler_summary
        }

        override fun bindHeaderData(header: View, headerPosition: Int) {
            // A new holder is built over the decoration's header view on each bind and kept as
            // currentFloatingHeader, so headerTapped can forward a tap to it. For a daily section,
            // the setup also attaches the expand/collapse click listener.
            val holder = SleepingViewHolder(header)
            this.currentFloatingHeader = holder
            val item = this.getItem(headerPosition)
            if (item is TrackingDailyTableSection) {
                this.setupDailySummaryViewHolder(holder, item, headerPosition)
            } else if (item is TrackingSummaryTableSection) {
                setupOverallSummaryViewHolder(holder, item, headerPosition)
            }
        }

        // Walks backwards from the item to the closest header row. For example, with headers at 0
        // and 4, item 6 checks 6, 5, then 4 and returns 4. If no header is found, it returns 0.
        override fun getHeaderPositionForItem(itemPosition: Int): Int {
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

        override fun isHeader(itemPosition: Int): Boolean {
            val type = getItemViewType(itemPosition)
            return type == TrackingItemTypes.SummarySection.ordinal || type == TrackingItemTypes.DailySection.ordinal
        }

        // The view type comes from the item's class: Sleeping maps to Tracking, a daily section to
        // DailySection and an overall summary to SummarySection. Any other object is logged and
        // drawn as a Tracking row.
        override fun getItemViewType(position: Int): Int {
            val obj = this.getItem(position)
            val type: TrackingItemTypes = if (obj is Sleeping) {
                TrackingItemTypes.Tracking
            } else {
                if (obj is TrackingDailyTableSection) {
                    TrackingItemTypes.DailySection
                } else if (obj is TrackingSummaryTableSection) {
                    TrackingItemTypes.SummarySection
                } else {
                    Timber.e("ELSE HIT SHOULDNT HAPPEN")
                    TrackingItemTypes.Tracking
                }
            }
            return type.ordinal
        }

        // Taps on the pinned header are replayed as a click on its view, so a daily header toggles
        // its section just as the list row does.
        override fun headerTapped() {
            this.currentFloatingHeader?.itemView?.performClick()
        }

        // All three layouts share one holder class. Views that a layout lacks are simply null
        // fields in that holder.
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SleepingViewHolder {
            val inflater = LayoutInflater.from(this@SleepingActivity)
            val holder: SleepingViewHolder
            val view: View
            if (viewType == TrackingItemTypes.Tracking.ordinal) {
                view = inflater.inflate(R.layout.recycler_sleeping, parent, false)
                holder = SleepingViewHolder(view)
            } else if (viewType == TrackingItemTypes.DailySection.ordinal) {
                view = inflater.inflate(R.layout.recycler_summary_daily, parent, false)
                holder = SleepingViewHolder(view)
            } else if (viewType == TrackingItemTypes.SummarySection.ordinal) {
                view = inflater.inflate(R.layout.recycler_summary, parent, false)
                holder = SleepingViewHolder(view)
            } else {
                view = inflater.inflate(R.layout.recycler_sleeping, parent, false)
                holder = SleepingViewHolder(view)
            }
            return holder
        }

        override fun onBindViewHolder(holder: SleepingViewHolder, position: Int) {
            // Holders are recycled, so the click listener and row height are reset before binding.
            // Without the reset, a summary row could keep a daily row's toggle listener, or a size
            // set while a row was toggled.
            holder.itemView.setOnClickListener(null)
            val lp = holder.itemView.layoutParams
            lp.height = holder.itemView.minimumHeight
            val item = this.getItem(position)
            if (item is TrackingDailyTableSection) {
                this.setupDailySummaryViewHolder(holder, item, position)
            } else if (item is TrackingSummaryTableSection) {
                setupOverallSummaryViewHolder(holder, item, position)
            } else if (item is Sleeping) {
                setupSleepingViewHolder(holder, item, position)
            }
        }

        // Works only when the row is on screen. The item is captured first and the collapse
        // animation runs in reverse. When the animation ends, the item's position is looked up
        // again, because rows may have shifted meanwhile. The item is only removed if it is still
        // in the list.
        override fun onItemDismiss(position: Int) {
            val itemView = this@SleepingActivity.findViewById<RecyclerView>(R.id.sleepingRecyclerView).findViewHolderForAdapterPosition(position)?.itemView
            itemView?.let {
                val item = getRowItem(position)
                ExpandingAnimator(itemView) {
                    val current = positionOf(item)
                    if (current != null) remove(current)
                }.reverse()
            }
        }

        // Rows cannot be reordered; move events are ignored.
        override fun onItemMove(fromPosition: Int, toPosition: Int) = Unit

        // Hands the removed item to SnackMan along with the coordinator layout, then drops it from
        // the sections. Removing a whole section shifts many rows, so the full list is refreshed.
        // A single sleep row uses notifyItemRemoved.
        private fun remove(position: Int) {
            val removed = getRowItem(position)
            SnackMan.deleteItem(this@SleepingActivity.findViewById<CoordinatorLayout>(R.id.sleepingCoordinatorLayout), removed)
            removeItemFromSections(this.sleepingList, removed)
            super.resetSectionState()
            if (removed is TableViewSection) {
                this.notifyDataSetChanged()
            } else {
                this.notifyItemRemoved(position)
            }
        }

        // The card is tinted with the sleeping accent colour. The unit labels are fixed strings,
        // and the summary type label comes from the presenter's current summaryType.
        private fun setupOverallSummaryViewHolder(holder: SleepingViewHolder, overallSummaryTableSection: TrackingSummaryTableSection, position: Int) {
            @Suppress("DEPRECATION")
            holder.summaryRelativeLayout.background.setTint(ContextCompat.getColor(this@SleepingActivity, R.color.colorPrimarySleepingAccent))
            holder.summaryHeaderTextView.text = overallSummaryTableSection.title
            holder.summaryTotalTextView.text = overallSummaryTableSection.totalAmountString
            holder.summaryAmountCountTextView.text = overallSummaryTableSection.countString
            holder.summaryAmountAverageTextView.text = overallSummaryTableSection.avgAmountString
            holder.summaryTypeTextView.text = SharedPresenter.getSummaryTypeString(presenter.summaryType)
            holder.trackingTypeTextView.text = "sleeps"
            holder.summaryDataTypeAvgTextView.text = "hours avg"
            holder.summaryDataTypeTotalTextView.text = "hours total"
        }

        private fun setupDailySummaryViewHolder(holder: SleepingViewHolder, dailyTableSection: TrackingDailyTableSection, position: Int) {
            holder.dailyHeaderTextView.text = dailyTableSection.title
            holder.dailyAmountCountTextView.text = dailyTableSection.countString
            holder.dailyAverageAmountTextView.text = dailyTableSection.avgAmountString
            holder.dailyTotalAmountCountTextView.text = dailyTableSection.totalAmountString
            holder.dailyDataTypeAvgTextView.text = "hours avg"
            holder.dailyDataTypeTotalTextView.text = "hours total"
            holder.dailySummaryTypeTextView.text = "sleeps"
            // The arrow points down (0°) only when expanded is exactly false. Any other value,
            // including null, rotates it to 180°.
            holder.downwardArrowImageView.rotation = if (dailyTableSection.expanded == false) 0f else 180f
            // Tapping a daily row expands or collapses the sleeps under it, using the position
            // captured at bind time.
            holder.itemView.setOnClickListener {toggleSection(dailyTableSection, position)}
        }

        // Binds one sleep row. The row's collapse state follows its section, and the three media
        // icons are hidden first so a recycled row never shows another sleep's media. The newest
        // media item is then fetched off the UI thread, and at most one icon is revealed.
        private fun setupSleepingViewHolder(holder: SleepingViewHolder, sleeping: Sleeping, position: Int) {
            val trackingItem = holder.itemView
            val section = findTableSectionForCollapsingModel(sleeping)
            animateRowToggle(trackingItem, sleeping, section, position)
            holder.audioImageView.visibility = View.INVISIBLE
            holder.videoImageView.visibility = View.INVISIBLE
            holder.photoImageView.visibility = View.INVISIBLE
            holder.startTimeTextView.text = singleHourFormat.format(sleeping.startTime).lowercase()
            holder.durationTextView.text = presenter.getSleepingString(sleeping)
            holder.notesImageView.visibility = presenter.getNotesVisibility(sleeping)
            // Records which sleep this holder shows. The background media callback compares
            // against it to drop results that arrive after the holder was rebound to another
            // sleep.
            holder.boundItem = sleeping
            // The media lookup runs on mediaHandler, ahead of queued work. Its result is cached in
            // latestMedia, so rebinding the same sleep skips the query.
            mediaHandler.postAtFrontOfQueue {
                if (sleeping.latestMedia == null) {
                    sleeping.latestMedia = SharedPresenter.getLatestMediaItemFor(sleeping)
                }
                val latestMedia = sleeping.latestMedia
                // View changes are pushed back to the UI thread. They are dropped if the screen is
                // stopped or finishing by then, or the row shows another sleep.
                this@SleepingActivity.runOnUiThread {
                    if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED) && !this@SleepingActivity.isFinishing && holder.boundItem === sleeping) {
                        // A recording shows the audio icon. A photo whose photoType is Photo shows
                        // the photo icon, and every other photo type shows the video icon.
                        if (latestMedia is BabyRecording) {
                            this.onBindViewHolderForRecording(holder.audioImageView, latestMedia)
                        } else if (latestMedia is BabyPhoto) {
                            if (latestMedia.photoType == PhotoType.Photo.ordinal) {
                                this.onBindViewHolderForPhoto(holder.photoImageView, latestMedia)
                            } else {
                                this.onBindViewHolderForVideo(holder.videoImageView, latestMedia)
                            }
                        }
                    }
                }
            }
            holder.notesImageView.setOnClickListener {
                presenter.buildNotesDialog(this@SleepingActivity, sleeping.notes).show()
            }
            holder.itemView.setOnClickListener {
                this@SleepingActivity.startDetailActivity(sleeping)
            }
        }

        // With an item, the sleeping alarm is cancelled, the record is removed through the
        // presenter, and the list is reloaded from the presenter's sections. With null, the
        // sections are rebuilt from the presenter instead.
        override fun onSnackbarDismiss(item: Any?, willRefresh: Boolean) {
            if (item != null) {
                SharedPresenter.cancelAlarm(this@SleepingActivity, TrackingType.TrackingTypeSleeping, this@SleepingActivity.getString(R.string.alarm_sleeping))
                presenter.removeRecord(item, willRefresh)
                this.sleepingList = this@SleepingActivity.presenter.sleepingTableSections
                super.resetSectionState()
            } else {
                this@SleepingActivity.presenter.buildTableSections(true)
            }
        }

        // One holder type covers summary, daily and sleep layouts. findViewById returns null for
        // ids missing from the inflated layout, so each setup method may only touch its own group
        // of fields.
        inner class SleepingViewHolder(itemView: View) : HeaderItemDecoration.HeaderViewHolder(itemView) { // daily - overall - non single
            var boundItem: Sleeping? = null

            //summary views
            val summaryHeaderTextView = itemView.findViewById<TextView>(R.id.listItemSummaryHeaderTextView)
            val summaryAmountCountTextView = itemView.findViewById<TextView>(R.id.summaryAmountCountTextView)
            val summaryAmountAverageTextView = itemView.findViewById<TextView>(R.id.summaryAmountAverageTextView)
            val summaryTotalTextView = itemView.findViewById<TextView>(R.id.summaryTotalAmountTextView)
            val summaryRelativeLayout = itemView.findViewById<RelativeLayout>(R.id.summaryRelativeLayout)
            val summaryDataTypeAvgTextView = itemView.findViewById<TextView>(R.id.summaryDataTypeAvgTextView)
            val summaryDataTypeTotalTextView = itemView.findViewById<TextView>(R.id.summaryDataTypeTotalTextView)
            val summaryTypeTextView = itemView.findViewById<TextView>(R.id.summaryTypeTextView)
            val trackingTypeTextView = itemView.findViewById<TextView>(R.id.summaryTypeLabelTextView)

            //daily summary views
            val dailyHeaderTextView = itemView.findViewById<TextView>(R.id.listItemSummaryDailyHeaderTextView)
            val dailyAmountCountTextView = itemView.findViewById<TextView>(R.id.dailySummaryAmountCountTextView)
            val dailyAverageAmountTextView = itemView.findViewById<TextView>(R.id.dailySummaryAmountAverageTextView)
            val dailyTotalAmountCountTextView = itemView.findViewById<TextView>(R.id.dailySummaryTotalAmountTextView)
            val dailyDataTypeAvgTextView = itemView.findViewById<TextView>(R.id.dailySummaryDataTypeAvgTextView)
            val dailyDataTypeTotalTextView = itemView.findViewById<TextView>(R.id.dailySummaryDataTypeTotalTextView)
            val dailySummaryTypeTextView = itemView.findViewById<TextView>(R.id.dailySummaryTypeLabelTextView)
            val downwardArrowImageView = itemView.findViewById<ImageView>(R.id.downwardUpwardArrowImageView)

            //sleeping row views
            val startTimeTextView = itemView.findViewById<TextView>(R.id.sleepingStartTimeTextView)
            val notesImageView = itemView.findViewById<ImageView>(R.id.sleepingNotesImageView)
            val durationTextView = itemView.findViewById<TextView>(R.id.sleepingDurationTextView)
            val audioImageView = itemView.findViewById<ImageView>(R.id.sleepingAudioImageView)
            val videoImageView = itemView.findViewById<ImageView>(R.id.sleepingVideoImageView)
            val photoImageView = itemView.findViewById<ImageView>(R.id.sleepingPhotoImageView)
        }
    }

    /**
     * The header decoration, layout manager and adapter are attached first, then a SwipeHelper is
     * attached to the same list. The helper gives each swiped row one red underlay button, and
     * pressing it runs onItemDismiss for that position.
     */
    private fun setupRecyclerView() {
        sleepingAdapter = SleepingRecyclerAdapter()
        val recyclerView = findViewById<RecyclerView>(R.id.sleepingRecyclerView)
        recyclerView.addItemDecoration(HeaderItemDecoration(this.findViewById(R.id.sleepingRecyclerView), this.sleepingAdapter))
        this.findViewById<RecyclerView>(R.id.sleepingRecyclerView).layoutManager = CenteredLinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        this.findViewById<RecyclerView>(R.id.sleepingRecyclerView).adapter = this.sleepingAdapter
        object: SwipeHelper(this@SleepingActivity, this@SleepingActivity.findViewById(R.id.sleepingRecyclerView), this.sleepingAdapter, false) {
            override fun instantiateUnderlayButton(viewHolder: RecyclerView.ViewHolder, underlayButtons: ArrayList<UnderlayButton>) {
                @Suppress("DEPRECATION") val button = UnderlayButton(this@SleepingActivity, ContextCompat.getColor(this@SleepingActivity, android.R.color.holo_red_light)) { pos ->
                    sleepingAdapter.onItemDismiss(pos)
                }
                underlayButtons.add(button)
            }
        }
    }

    /**
     * With a live sleep for the current baby, the timer panel is shown and its pause or resume
     * animation is set to match TimerMgr's state. The duration text is then filled in so it is
     * correct before the next observer tick. Otherwise, the idle layout is shown.
     */
    private fun setupTimerView() {
        if (TimerMgr.hasLiveSleeping(SharedPresenter.babyId)) {
            val timerView = this.timerViewChild
            this.replaceTimerView(timerView)
            if (TimerMgr.isLiveSleepingPaused(SharedPresenter.tempBaby)) {
                SharedPresenter.beginPauseAnimation(this, findViewById(R.id.timerPauseButton), findViewById(R.id.timerPausedTextView), findViewById(R.id.timerDurationTextView))
            } else {
                SharedPresenter.beginResumeAnimation(this, findViewById(R.id.timerPauseButton), findViewById(R.id.timerPausedTextView), findViewById(R.id.timerDurationTextView))
            }
            findViewById<AutoResizeTextView>(R.id.timerDurationTextView).text = TimerMgr.sleepingDurationString(SharedPresenter.babyId)
        } else {
            replaceTimerView(this.mTimerLinearLayout)
        }
    }

    /**
     * Clears the frame, adds the view and fades it in. Alpha is set to 0, then alphaBy(1) raises
     * it to 1 over 500 ms after a 100 ms delay.
     */
    private fun replaceTimerView(view: View) {
        findViewById<FrameLayout>(R.id.timerFrameLayout).removeAllViews()
        findViewById<FrameLayout>(R.id.timerFrameLayout).addView(view)
        view.alpha = (0).toFloat()
        view.animate().alphaBy(1f).setDuration(500).setStartDelay(100).start()
    }

    /**
     * The cancel slot shows the baby's name rather than a cancel label. The add button is shown
     * and the done button is hidden.
     */
    private fun setupToolbar() {
        this.setSupportActionBar(this.findViewById(R.id.toolbar))
        this.setToolbarTitle(this.title.toString())
        this.findViewById<TextView>(R.id.toolbarCancelTextView).text = presenter.babyName
        this.findViewById<ImageView>(R.id.toolbarAddImageView).visibility = View.VISIBLE
        this.findViewById<TextView>(R.id.toolbarDoneTextView).visibility = View.GONE
    }

    fun setToolbarTitle(title: String) {
        this.findViewById<TextView>(R.id.toolbarTitleTextView).text = title
    }

    /**
     * Leaving goes through finish, which returns the stored resultCode.
     */
    fun onCancelClick(v: View?) {
        finish()
    }

    fun onAddClick(v: View) {
        startDetailActivity()
    }

    /**
     * No record id is passed, so the detail screen gets no existing record. The reply comes back
     * under REQ_CODE_DETAIL.
     */
    private fun startDetailActivity() {
        val intent = Intent(this@SleepingActivity, SleepingDetailActivity::class.java)
        startActivityForResult(intent, Extra.REQ_CODE_DETAIL.ordinal)
    }

    /**
     * The live sleep's id is attached under KEY_TRACKING_TYPE only when a sleep is given.
     * REQ_CODE_TIMER makes onActivityResult also refresh the timer panel.
     */
    private fun startDetailActivityForTimer(sleeping: Sleeping?) {
        val intent = Intent(this@SleepingActivity, SleepingDetailActivity::class.java)
        if (sleeping != null) {
            intent.putExtra(Extra.KEY_TRACKING_TYPE.name, sleeping.id)
        }
        startActivityForResult(intent, Extra.REQ_CODE_TIMER.ordinal)
    }

    /*****************************************
     ********** Lifecycle Events **************
     *****************************************/
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Order matters: the adapter must exist before updateNextAndPrevButtonText, because that
        // call starts buildTableSections(false), whose results are written into sleepingAdapter.
        setContentView(R.layout.activity_sleeping)
        setupToolbar()
        setupRecyclerView()
        updateNextAndPrevButtonText()
        // Must be assigned before setupTimerView, which falls back to this layout when no sleep is
        // live.
        this.mTimerLinearLayout = findViewById<LinearLayout>(R.id.timerLinearLayout)
        setupTimerView()
        this.overridePendingTransition(R.animator.animator_slide_left, R.animator.animator_slide_left_half)
        adView = AdmobMgr.getInstance(applicationContext).getNewAdView(this)
        // SnackMan is given the adapter here; finish calls SnackMan.kill.
        SnackMan.initializeThreads(this.sleepingAdapter)
        RateApp.showDialog(this, "SLEEPING")
    }

    override fun onResume() {
        super.onResume()
        // A new ad is loaded into adLayout on every resume; onAdLoaded shows it.
        AdmobMgr.getInstance(applicationContext).loadNewAd(findViewById(R.id.adLayout), adView)
    }

    override fun onStart() {
        super.onStart()
        // Observers are only registered between onStart and onStop. update still ignores calls
        // unless the screen is resumed.
        TimerMgr.addObserver(this)
        CouchLiteMgr.getInstance(StartApp.context).addObserver(this)
    }

    override fun onStop() {
        // Live timer records are saved before the timer observer is removed.
        TimerMgr.saveLiveRecords(this)
        TimerMgr.deleteObserver(this)
        CouchLiteMgr.getInstance(StartApp.context).deleteObserver(this)
        super.onStop()
    }

    override fun onDestroy() {
        super.onDestroy()
        sleepingAdapter.killMediaThread()
        AdmobMgr.getInstance(applicationContext).clearListener()
    }

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase))
    }

    /**
     * The media thread is stopped and the stored resultCode is set before SnackMan is killed and
     * the activity finishes. The slide-right transition then mirrors the slide-left one used in
     * onCreate.
     */
    override fun finish() {
        sleepingAdapter.killMediaThread()
        setResult(resultCode)
        SnackMan.kill()
        super.finish()
        this.overridePendingTransition(R.animator.animator_slide_right_half, R.animator.animator_slide_right)
    }

    /********************************************************
     ***************** Activity Callback Events *************
     ********************************************************/
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only OK replies are acted on. Detail and timer replies rebuild the list and mark this
        // screen's result OK, and a timer reply also rebuilds the timer panel. A settings reply
        // refreshes settings and the date labels, but leaves resultCode unchanged.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                Extra.REQ_CODE_DETAIL.ordinal -> {
                    presenter.buildTableSections(true) // just show up for add / remove detail
                    this.resultCode = Activity.RESULT_OK
                }
                Extra.REQ_CODE_TIMER.ordinal -> {
                    setupTimerView()
                    presenter.buildTableSections(true)
                    this.resultCode = Activity.RESULT_OK
                }
                Extra.REQ_CODE_SETTINGS.ordinal -> {
                    presenter.refreshSleepingSettings(true)
                    // The labels are set directly rather than through updateNextAndPrevButtonText,
                    // so this branch does not also call buildTableSections(false).
                    findViewById<TextView>(R.id.nextDateTextView).text = presenter.nextDateString()
                    findViewById<TextView>(R.id.prevDateTextView).text = presenter.prevDateString()
                }
            }
        }
    }

    /********************************************************
     ***************** Call Backs and Taps ******************
     ********************************************************/
    override fun prevDateTapped(v: View) {
        // Date changes go to the presenter. It later calls back with updateNextAndPrevButtonText
        // and updateRecyclerView.
        presenter.onPrevDateTapped()
    }

    override fun nextDateTapped(v: View) {
        presenter.onNextDateTapped()
    }

    override fun settingsTapped(v: View) {
        this.startActivityForResult(Intent(this, SleepingTrackingSettingsActivity::class.java), Extra.REQ_CODE_SETTINGS.ordinal)
    }

    override fun chartTapped(v: View) {
        this.startActivity(Intent(this, SleepingGraphActivity::class.java))
    }

    override fun remindersTapped(v: View) {
        this.startActivity(Intent(this, ReminderActivity::class.java).putExtra(Extra.KEY_ALARM_TYPE.name, TrackingType.TrackingTypeSleeping.ordinal))
    }

    /**
     * The timer panel replaces the start layout only when TimerMgr reports that the timer started.
     */
    fun onStartTimerTapped(v: View) {
        val success = TimerMgr.startSleepingTimerForBaby(SharedPresenter.tempBaby, this)
        if (success) {
            val timerView = this.timerViewChild
            replaceTimerView(timerView)
        }
    }

    /**
     * Toggles the live sleep. If it is paused it is resumed with the resume animation; otherwise
     * it is paused with the pause animation.
     */
    override fun onTimerPauseTapped(v: View) {
        val baby = SharedPresenter.tempBaby
        if (TimerMgr.isLiveSleepingPaused(baby)) {
            TimerMgr.resumeSleepingTimer(baby, this)
            SharedPresenter.beginResumeAnimation(this, findViewById(R.id.timerPauseButton), findViewById(R.id.timerPausedTextView), findViewById(R.id.timerDurationTextView))
        } else {
            TimerMgr.pauseSleepingTimer(baby, this)
            SharedPresenter.beginPauseAnimation(this, findViewById(R.id.timerPauseButton), findViewById(R.id.timerPausedTextView), findViewById(R.id.timerDurationTextView))
        }
    }

    /**
     * The idle layout is restored before the timer is stopped. The detail screen then opens for
     * whatever liveSleeping returns after the stop; if that is null, no id is attached.
     */
    override fun onTimerStopTapped(v: View) {
        replaceTimerView(mTimerLinearLayout)
        val baby = SharedPresenter.tempBaby
        TimerMgr.stopSleepingTimerForBaby(baby, this)
        startDetailActivityForTimer(TimerMgr.liveSleeping(baby.id))
    }

    override fun onTimerDetailTapped(v: View) {
        startDetailActivityForTimer(TimerMgr.liveSleeping(SharedPresenter.tempBaby.id))
    }

    override fun getRecyclerView(): RecyclerView {
        return this.findViewById(R.id.sleepingRecyclerView)
    }

    override fun smoothScrollYBy(position: Int) {
        findViewById<RecyclerView>(R.id.sleepingRecyclerView).smoothScrollToPosition(position)
    }

    override fun getTableSections(): ArrayList<TableViewSection> {
        return presenter.sleepingTableSections
    }

    override fun getSubtitleString(): String {
        return "sleepings"
    }

    /**
     * May be called from a background thread, so the work is posted to the UI thread. Assigning
     * sleepingList there redraws the whole list through its setter.
     */
    override fun updateRecyclerView(tableSections: ArrayList<TableViewSection>) {
        runOnUiThread {
            super.updateRecyclerView(tableSections)
            this@SleepingActivity.sleepingAdapter.sleepingList = tableSections
        }
    }

    /**
     * Posted to the UI thread and skipped once the activity is finishing, so a late presenter
     * callback does not touch the progress bar.
     */
    override fun setProgressDialogVisibility(visibility: Int) {
        runOnUiThread {
            if (lifecycle.currentState.isAtLeast(Lifecycle.State.INITIALIZED) && !this@SleepingActivity.isFinishing) {
                val progressDialog = findViewById<ProgressBar>(R.id.progressBar)
                progressDialog.visibility = visibility
            }
        }
    }

    /**
     * Sets both the text and the visibility of the empty-list message in one UI-thread step, with
     * the same finishing guard as the progress bar.
     */
    override fun setNoRecordsText(visibility: Int, text: String) {
        runOnUiThread {
            if (lifecycle.currentState.isAtLeast(Lifecycle.State.INITIALIZED) && !this@SleepingActivity.isFinishing) {
                val noRecordTextView = findViewById<TextView>(R.id.noRecordsTextView)
                noRecordTextView.text = text
                noRecordTextView.visibility = visibility
            }
        }
    }

    /**
     * An existing record opens by id under KEY_TRACKING_TYPE. The reply uses REQ_CODE_DETAIL, so
     * saving triggers a rebuild.
     */
    override fun startDetailActivity(generalTracking: GeneralTracking) {
        val intent = Intent(this@SleepingActivity, SleepingDetailActivity::class.java)
        intent.putExtra(Extra.KEY_TRACKING_TYPE.name, generalTracking.id)
        startActivityForResult(intent, Extra.REQ_CODE_DETAIL.ordinal)
    }

    //shared presenter callback method
    override fun updateNextAndPrevButtonText() {
        // Besides updating both date labels, this also starts buildTableSections(false) for the
        // current date range.
        findViewById<TextView>(R.id.nextDateTextView).text = presenter.nextDateString()
        findViewById<TextView>(R.id.prevDateTextView).text = presenter.prevDateString()
        presenter.buildTableSections(false)
    }

    override fun onAdLoaded(adView: AdView) {
        // Ads that load while the activity is finishing are not shown.
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.INITIALIZED) && !this@SleepingActivity.isFinishing) {
            val adMgr = AdmobMgr.getInstance(applicationContext)
            val adLayout = findViewById<RelativeLayout>(R.id.adLayout)
            adMgr.showAdmob(adLayout, adView)
        }
    }

    /**
     * Runs only while resumed. A map is a timer tick: it is used only when its timer type is
     * Sleeping and its baby id equals the current baby. A Replication event refreshes settings and
     * rebuilds the list. Any other argument is ignored.
     */
    override fun update(o: Observable?, arg: Any) {
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            if (arg is HashMap<*, *>) {
                // Both keys are compared with equals, so the map's baby id must have the same type
                // as SharedPresenter.babyId to match.
                if (arg[Extra.KEY_TIMER_TYPE.name] == TimerType.Sleeping.name && arg[Extra.KEY_BABY_ID.name] == SharedPresenter.babyId) {
                    val newText = arg[Extra.KEY_TIMER_DURATION.name] as? String
                    runOnUiThread {
                        if (!this@SleepingActivity.isFinishing) {
                            val timerFrameLayout = findViewById<FrameLayout>(R.id.timerFrameLayout)
                            if (timerFrameLayout != null) {
                                // The duration view is looked up inside the timer frame and may be
                                // null when the idle layout is showing. In that case the tick is
                                // skipped.
                                val text: AutoResizeTextView? = timerFrameLayout.findViewById(R.id.timerDurationTextView)
                                text?.setText(newText)
                            }
                        }
                    }
                }
            } else if (arg is Replication) {
                Timber.d("inside update sleeping activity")
                // Settings are refreshed before the sections are rebuilt, so the rebuild uses the
                // replicated settings.
                SettingsCouchMgr.refreshSettings()
                presenter.buildTableSections(true)
            }
        }
    }
}

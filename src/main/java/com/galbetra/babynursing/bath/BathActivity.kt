/*
 * Shows a baby's bath records as a scrolling list made of one overall summary section, collapsible
 * daily sections and one row per bath, with a live bath timer panel, date navigation and a banner
 * ad around it. The presenter builds the table sections, and updateRecyclerView hands them to
 * BathRecyclerAdapter, whose bathList setter resets the expand/collapse state and redraws the
 * list. A swipe delete runs onItemDismiss, then remove, which offers the item to SnackMan and
 * drops it locally; onSnackbarDismiss later either deletes the record through the presenter or
 * rebuilds the sections. Timer ticks from TimerMgr and replication events from CouchLiteMgr arrive
 * through update, and the activity registers for them in onStart and unregisters in onStop.
 */
package com.galbetra.babynursing.bath

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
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
import com.galbetra.babynursing.model.BathTime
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
import com.galbetra.babynursing.types.TimerType
import com.galbetra.babynursing.types.TrackingType
import com.galbetra.babynursing.utils.AutoResizeTextView
import com.galbetra.babynursing.utils.CenteredLinearLayoutManager
import com.galbetra.babynursing.utils.ExpandingAnimator
import com.galbetra.babynursing.utils.HeaderItemDecoration
import com.galbetra.babynursing.utils.SwipeHelper
import com.galbetra.babynursing.utils.TwoDimRecyclerAdapter

import io.github.inflationx.viewpump.ViewPumpContextWrapper

import java.util.Locale
import java.util.Observable

import timber.log.Timber

class BathActivity : MapActivity(), AdmobMgr.Listener, BottomDateNavBar.ActivityInterface, TimerMgr.ClickEvents {

    /**
     * Created once in onCreate through AdmobMgr and loaded again into the ad layout on every
     * onResume.
     */
    lateinit var adView: AdView
    /**
     * Assigned in setupRecycler; onDestroy and finish call killMediaThread on it, so both depend
     * on setupRecycler having already run.
     */
    lateinit var bathAdapter: BathRecyclerAdapter
    /**
     * Inflated lazily by getTimerView and then cached, so every later start of the timer reuses
     * the same view.
     */
    private var timerView: View? = null
    /**
     * Starts at 0 and becomes RESULT_OK after a detail or timer screen returns OK; finish passes
     * it to setResult so the calling screen can tell that records changed.
     */
    private var resultCode = 0
    /**
     * Keeps a reference to the idle timer panel because replaceTimerView removes every child of
     * the timer frame, which would otherwise leave nothing to put back when a timer stops.
     */
    private lateinit var mTimerLinearLayout: View
    private val presenter = BathActivityPresenter(this)

    /**
     * Turns the nested bathList into flat positions through TwoDimRecyclerAdapter.getItem and
     * shows three row kinds: the overall summary, daily sections and single baths.
     */
    inner class BathRecyclerAdapter : TwoDimRecyclerAdapter<BathRecyclerAdapter.BathViewHolder>() {

        var bathList: ArrayList<TableViewSection>? = null
            set(value) {
                // Only assigning a new list runs this setter; changing the current list in place
                // neither resets section state nor refreshes the view.
                field = value
                resetSectionState()
                notifyDataSetChanged()
            }

        private fun onBindDailySummaryViewHolder(holder: BathViewHolder, dailyTableSection: TrackingDailyTableSection, position: Int) {
            holder.dailyHeaderTextView.text = dailyTableSection.title
            holder.dailyAmountCountTextView.text = dailyTableSection.countString
            holder.dailyAverageAmountTextView.text = dailyTableSection.avgAmountString
            holder.dailyTotalAmountCountTextView.text = dailyTableSection.totalAmountString
            // Only an expanded value of exactly false gives 0 degrees; any other value turns the
            // arrow to 180 degrees.
            holder.downwardArrowImageView.rotation = if(dailyTableSection.expanded == false) 0f else 180f
            holder.dailyDataTypeAvgTextView.text = getString(R.string.tracking_daily_mins_avg)
            holder.dailyDataTypeTotalTextView.text = getString(R.string.tracking_daily_mins_total)
            holder.dailySummaryTypeTextView.text = getString(R.string.summary_header_bath)

            // A tap collapses or expands this day's rows; headerTapped reaches the same listener
            // when the floating copy of the header is tapped.
            holder.itemView.setOnClickListener {
                toggleSection(dailyTableSection, position)
            }
        }

        private fun onBindOverallSummaryViewHolder(holder: BathViewHolder, overallSummaryTableSection: TrackingSummaryTableSection, position: Int) {
            // The shared summary layout is tinted with the bath colour on each bind, because
            // recycled views may still carry an earlier tint.
            holder.summaryRelativeLayout.background
                .setTint(ContextCompat.getColor(this@BathActivity, R.color.colorPrimaryBathTime))
            holder.summaryHeaderTextView.text = overallSummaryTableSection.title
            holder.summaryTotalTextView.text = overallSummaryTableSection.totalAmountString
            holder.summaryAmountCountTextView.text = overallSummaryTableSection.countString
            holder.summaryAmountAverageTextView.text = overallSummaryTableSection.avgAmountString
            holder.summaryTypeTextView.text =
                SharedPresenter.getSummaryTypeString(presenter.summaryType)
            holder.trackingTypeTextView.text = getString(R.string.summary_header_bath)
            holder.summaryDataTypeAvgTextView.text = getString(R.string.tracking_daily_mins_avg)
            holder.summaryDataTypeTotalTextView.text = getString(R.string.tracking_daily_mins_total)
        }

        private fun onBindBathTimeViewHolder(holder: BathViewHolder, bathTime: BathTime, position: Int) {
            // The row is animated open or closed according to whether the section that holds this
            // bath is collapsed.
            val tableSection = findTableSectionForCollapsingModel(bathTime)
            animateRowToggle(
                holder.itemView, bathTime,
                tableSection, position
            )

            // Hide all things media related
            holder.audioImageView.visibility = View.INVISIBLE
            // All three media icons start hidden on each bind so a recycled row never keeps an
            // icon from the bath it showed before.
            holder.photoImageView.visibility = View.INVISIBLE
            holder.videoImageView.visibility = View.INVISIBLE

            // Set the bath time, notes, and duration labels
            holder.bathTimeTextView.text =
                SharedPresenter.getTimeString(singleHourFormat, bathTime.startTime).lowercase(Locale.getDefault())

            // Integer division drops the remainder, so a duration of 150 shows "2 minutes" and 59
            // shows "0 minutes".
            holder.bathDurationTextView.text = "%d minutes".format(bathTime.duration.toInt() / 60)
            holder.notesImageView.visibility = SharedPresenter.getNotesVisibility(bathTime)

            // Search for latest media
            holder.boundItem = bathTime
            // The lookup runs on mediaHandler's thread and goes ahead of lookups already queued
            // there, so newly bound rows are served first. The result is cached on the bath;
            // because null is also the result when nothing is found, a bath without media is
            // looked up again on every bind.
            mediaHandler.postAtFrontOfQueue {
                if (bathTime.latestMedia == null) {
                    bathTime.latestMedia = SharedPresenter.getLatestMediaItemFor(bathTime)
                }
                val latestMedium = bathTime.latestMedia
                // Make sure we aren't finishing or what not. Probably not necessary, but good just to be safe.
                runOnUiThread {
                    // The icon is only set while the activity is at least STARTED and not
                    // finishing, so a lookup that ends after the screen closes changes no views,
                    // and only while the row still shows this bath.
                    if (this@BathActivity.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED) && !this@BathActivity.isFinishing && holder.boundItem === bathTime) {
                        // A recording shows the audio icon, a BabyPhoto whose type is Photo shows
                        // the photo icon, any other BabyPhoto shows the video icon, and anything
                        // else leaves all icons hidden.
                        if (latestMedium is BabyRecording) {
                            onBindViewHolderForRecording(
                                holder.audioImageView,
                                latestMedium
                            )
                        } else if (latestMedium is BabyPhoto) {
                            if (latestMedium.photoType == PhotoType.Photo.ordinal) {
                                onBindViewHolderForPhoto(
                                    holder.photoImageView,
                                    latestMedium
                                )
                            } else {
                                onBindViewHolderForVideo(
                                    holder.videoImageView,
                                    latestMedium
                                )
                            }
                        }
                    }
                }
            }

            // Opens a dialog that shows this bath's notes.
            holder.notesImageView.setOnClickListener {
                val bathDialog = SharedPresenter.buildNotesAlertDialog(this@BathActivity, bathTime.notes)
                bathDialog.show()
            }

            // Tapping the row opens the detail screen for this bath with REQ_CODE_DETAIL, so an OK
            // result rebuilds the list.
            holder.itemView.setOnClickListener {
                startDetailActivity(bathTime)
            }
        }

        override fun bindHeaderData(header: View, headerPosition: Int) {
            // Wraps the decoration's header view in a new holder and keeps it in
            // currentFloatingHeader, so headerTapped can forward a tap to whatever listener this
            // bind sets.
            val headerHolder = BathViewHolder(header)
            currentFloatingHeader = headerHolder
            val item = getItem(headerPosition)
            if (item is TrackingDailyTableSection) {
                onBindDailySummaryViewHolder(headerHolder, item, headerPosition)
            } else if (item is TrackingSummaryTableSection) {
                onBindOverallSummaryViewHolder(headerHolder, item, headerPosition)
            }
        }

        override fun getHeaderLayout(headerPosition: Int): Int {
            val trackingType = getItemViewType(headerPosition)
            // Any position that is not a daily section, bath rows included, gets the overall
            // summary layout.
            return if (trackingType == TrackingItemTypes.SummarySection.ordinal) {
                R.layout.recycler_summary
            } else if (trackingType == TrackingItemTypes.DailySection.ordinal) {
                R.layout.recycler_summary_daily
            } else {
                R.layout.recycler_summary
            }
        }

        override fun getHeaderPositionForItem(itemPosition: Int): Int {
            // Steps back from the item until a header is found, so with a daily header at 3 and
            // the item at 5 it checks 5, 4 and 3 and returns 3; if no header lies before the item,
            // 0 is returned.
            var helperPosition = itemPosition
            while (!isHeader(helperPosition)) {
                helperPosition--
                if (helperPosition < 0) {
                    return 0
                }
            }

            return helperPosition
        }

        override fun getItemViewType(position: Int): Int {
            val item = getItem(position)
            val trackingItemType: TrackingItemTypes =
                if (item is BathTime) {
                    TrackingItemTypes.Tracking
                } else {
                    if (item is TrackingDailyTableSection) {
                        TrackingItemTypes.DailySection
                    } else if (item is TrackingSummaryTableSection) {
                        TrackingItemTypes.SummarySection
                    } else {
                        Timber.e("ELSE HIT SHOULDNT HAPPEN")
                        TrackingItemTypes.Tracking
                    }
                }

            return trackingItemType.ordinal
        }

        override fun getActivityListener(): ActivityListener
            = this@BathActivity
        override fun getList(): ArrayList<TableViewSection>?
            = bathList

        override fun headerTapped() {
            // For a daily header this runs toggleSection through the click listener set when the
            // header was bound; for a summary header nothing happens unless a listener is already
            // set.
            currentFloatingHeader?.itemView?.performClick()
        }

        override fun isHeader(itemPosition: Int): Boolean {
            // Both section kinds count as headers, so the floating header can show either the
            // overall summary or the current day.
            val headerLayout = getItemViewType(itemPosition)
            return headerLayout == TrackingItemTypes.SummarySection.ordinal ||
                    headerLayout == TrackingItemTypes.DailySection.ordinal
        }

        override fun onBindViewHolder(holder: BathViewHolder, position: Int) {
            // Clears any listener left from an earlier use of this recycled holder, because the
            // overall summary bind sets none of its own.
            holder.itemView.setOnClickListener(null)
            // WHEN YOU CLICK ON IT AGAIN AFTER YOU SWIPED YOUIRE HOSED, GOTTA MAKE SURE TO PULLED THIS AWAY
            holder.itemView.layoutParams.height = holder.itemView.minimumHeight
            val item = getItem(position)
            if (item is TrackingDailyTableSection) {
                onBindDailySummaryViewHolder(holder, item, position)
            } else if (item is TrackingSummaryTableSection) {
                onBindOverallSummaryViewHolder(holder, item, position)
            } else if (item is BathTime) {
                onBindBathTimeViewHolder(holder, item, position)
            }
        }

        // Every view type uses the same holder class; the ordinal chosen in getItemViewType picks
        // the layout that is inflated.
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BathViewHolder {
            val inflater = LayoutInflater.from(this@BathActivity)
            val bathViewHolder: BathViewHolder
            bathViewHolder =
                if (viewType == TrackingItemTypes.Tracking.ordinal) {
                    BathViewHolder(inflater.inflate(R.layout.recycler_bath, parent, false))
                } else if (viewType == TrackingItemTypes.DailySection.ordinal) {
                    BathViewHolder(inflater.inflate(R.layout.recycler_summary_daily, parent, false))
                } else if (viewType == TrackingItemTypes.SummarySection.ordinal) {
                    BathViewHolder(inflater.inflate(R.layout.recycler_summary, parent, false))
                } else {
                    // Should never get to this, but java be java
                    BathViewHolder(inflater.inflate(R.layout.recycler_sleeping, parent, false))
                }
            return bathViewHolder
        }

        override fun onItemDismiss(position: Int) {
            // Works only on a row that is on screen; if no view holder exists for the position,
            // nothing is removed.
            val finalView = this@BathActivity.findViewById<RecyclerView>(R.id.bathRecyclerView)
                .findViewHolderForAdapterPosition(position)?.itemView
            finalView?.let {
                // The item is captured before the collapse animation and looked up again when it
                // ends, because positions may shift in the meantime; if the item is no longer in
                // the list, nothing is removed.
                val item = getItem(position)
                ExpandingAnimator(it) {
                    val current = positionOf(item)
                    if (current != null) remove(current)
                }.reverse()
            }
        }

        override fun onItemMove(fromPosition: Int, toPosition: Int) {}

        private fun remove(position: Int) {
            val item = getItem(position)
            // The item goes to SnackMan first, then it is removed from the local sections; the
            // stored record is deleted only later, in onSnackbarDismiss.
            SnackMan.deleteItem(this@BathActivity.findViewById<CoordinatorLayout>(R.id.bathCoordinatorLayout), item)
            removeItemFromSections(bathList, item)
            resetSectionState()
            // Removing a whole section changes many positions, so the full list is refreshed;
            // removing a single bath only needs that one row removed.
            if (item is TableViewSection) {
                notifyDataSetChanged()
            } else {
                notifyItemRemoved(position)
            }
        }

        override fun onSnackbarDismiss(item: Any?, willRefresh: Boolean) {
            // With an item, the record is deleted through the presenter, the bath alarm is
            // cancelled and the presenter's sections are assigned again, which resets and redraws
            // through the setter. With a null item nothing is deleted and the sections are rebuilt
            // with buildTableSections(true).
            if (item != null) {
                presenter.removeRecord(item, willRefresh)
                SharedPresenter.cancelAlarm(
                    this@BathActivity,
                    TrackingType.TrackingTypeBath,
                    getString(R.string.alarm_bath)
                )
                bathList = presenter.bathTableSections
                resetSectionState()
            } else {
                presenter.buildTableSections(true)

            }
        }

        // One holder type serves all three layouts. boundItem is set only by bath rows, and the
        // media lookup compares it with its own bath to check that the row has not been reused.
        inner class BathViewHolder(itemView: View) :
            HeaderItemDecoration.HeaderViewHolder(itemView) {
            var boundItem: BathTime? = null
            val summaryHeaderTextView: TextView = itemView.findViewById(R.id.listItemSummaryHeaderTextView)
            val summaryAmountCountTextView: TextView = itemView.findViewById(R.id.summaryAmountCountTextView)
            val summaryAmountAverageTextView: TextView = itemView.findViewById(R.id.summaryAmountAverageTextView)
            val summaryTotalTextView: TextView = itemView.findViewById(R.id.summaryTotalAmountTextView)
            val summaryRelativeLayout: RelativeLayout = itemView.findViewById(R.id.summaryRelativeLayout)
            val summaryDataTypeAvgTextView: TextView = itemView.findViewById(R.id.summaryDataTypeAvgTextView)
            val summaryDataTypeTotalTextView: TextView = itemView.findViewById(R.id.summaryDataTypeTotalTextView)
            val summaryTypeTextView: TextView = itemView.findViewById(R.id.summaryTypeTextView)
            val trackingTypeTextView: TextView = itemView.findViewById(R.id.summaryTypeLabelTextView)
            val dailyHeaderTextView: TextView =
                itemView.findViewById(R.id.listItemSummaryDailyHeaderTextView)
            val dailyAmountCountTextView: TextView = itemView.findViewById(R.id.dailySummaryAmountCountTextView)
            val dailyAverageAmountTextView: TextView = itemView.findViewById(R.id.dailySummaryAmountAverageTextView)
            val dailyTotalAmountCountTextView: TextView = itemView.findViewById(R.id.dailySummaryTotalAmountTextView)
            val dailyDataTypeAvgTextView: TextView = itemView.findViewById(R.id.dailySummaryDataTypeAvgTextView)
            val dailyDataTypeTotalTextView: TextView = itemView.findViewById(R.id.dailySummaryDataTypeTotalTextView)
            val dailySummaryTypeTextView: TextView = itemView.findViewById(R.id.dailySummaryTypeLabelTextView)
            val downwardArrowImageView: ImageView = itemView.findViewById(R.id.downwardUpwardArrowImageView)
            val bathTimeTextView: TextView = itemView.findViewById(R.id.bathTimeTextView)
            val audioImageView: ImageView = itemView.findViewById(R.id.bathAudioImageView)
            val videoImageView: ImageView = itemView.findViewById(R.id.bathVideoImageView)
            val photoImageView: ImageView = itemView.findViewById(R.id.bathPhotoImageView)
            val notesImageView: ImageView = itemView.findViewById(R.id.bathTimeNotesImageView)
            val bathDurationTextView: TextView = itemView.findViewById(R.id.bathTimeDurationTextView)
        }
    }

    override fun updateNextAndPrevButtonText() {
        // Updates the previous and next date labels and then asks the presenter to rebuild the
        // sections with false; both onCreate and a settings result go through here.
        findViewById<TextView>(R.id.nextDateTextView).text = presenter.nextDateString()
        findViewById<TextView>(R.id.prevDateTextView).text = presenter.prevDateString()
        presenter.buildTableSections(false)
    }

    override fun smoothScrollYBy(position: Int) {
        // Scrolls to an adapter position, despite the name speaking of a vertical distance.
        findViewById<RecyclerView>(R.id.bathRecyclerView).smoothScrollToPosition(position)
    }

    override fun getSubtitleString() = "baths"

    override fun setProgressDialogVisibility(visibility: Int) {
        // Posts to the UI thread so the presenter can call it from any thread; the guard skips the
        // change once the activity is destroyed or finishing.
        runOnUiThread {
            if (!lifecycle.currentState.isAtLeast(Lifecycle.State.INITIALIZED) || isFinishing) return@runOnUiThread

            findViewById<ProgressBar>(R.id.progressBar).visibility = visibility
        }
    }

    override fun setNoRecordsText(visibility: Int, text: String) {
        runOnUiThread {
            if (!lifecycle.currentState.isAtLeast(Lifecycle.State.INITIALIZED) || isFinishing) return@runOnUiThread

            findViewById<TextView>(R.id.noRecordsTextView).text = text
            findViewById<TextView>(R.id.noRecordsTextView).visibility = visibility
        }
    }

    override fun updateRecyclerView(tableSections: ArrayList<TableViewSection>) {
        // Uses the same guard as setProgressDialogVisibility; the superclass is updated before
        // bathList is reassigned.
        runOnUiThread {
            if (!lifecycle.currentState.isAtLeast(Lifecycle.State.INITIALIZED) || isFinishing) return@runOnUiThread

            super.updateRecyclerView(tableSections)
            bathAdapter.bathList = tableSections
        }
    }

    fun setToolbarTitle(title: String) {
        findViewById<TextView>(R.id.toolbarTitleTextView).text = title
    }

    private fun getTimerView(): View {
        // Inflated with the timer frame as parent only for layout params and not attached;
        // replaceTimerView attaches it.
        if (timerView == null) {
            timerView =
                layoutInflater.inflate(R.layout.content_timer, findViewById<FrameLayout>(R.id.timerFrameLayout), false)
        }
        return timerView!!
    }

    private fun replaceTimerView(v: View) {
        // Removing every child before adding v keeps at most one panel in the frame; the panel
        // then fades from alpha 0 up by 1 over 500 ms after a 100 ms delay.
        findViewById<FrameLayout>(R.id.timerFrameLayout).removeAllViews()
        findViewById<FrameLayout>(R.id.timerFrameLayout).addView(v)
        v.alpha = 0F
        v.animate().alphaBy(1f)
            .setDuration(500)
            .setStartDelay(100)
            .start()
    }

    private fun setupRecycler() {
        // The header decoration draws a floating copy of the current header using the adapter's
        // header methods.
        bathAdapter = BathRecyclerAdapter()

        val bathRecyclerView = findViewById<RecyclerView>(R.id.bathRecyclerView)
        bathRecyclerView.addItemDecoration(HeaderItemDecoration(bathRecyclerView, bathAdapter))
        bathRecyclerView.layoutManager = CenteredLinearLayoutManager(this, RecyclerView.VERTICAL, false)
        bathRecyclerView.adapter = bathAdapter
        bathRecyclerView.isLongClickable = false

        // Each swiped row gets one red underlay button whose click sends its position to
        // onItemDismiss, the same path a dismissed row takes.
        object : SwipeHelper(
            this,
            bathRecyclerView,
            bathAdapter,
            false
        ) {
            override fun instantiateUnderlayButton(
                viewHolder: RecyclerView.ViewHolder,
                underlayButtons: ArrayList<UnderlayButton>
            ) {
                underlayButtons.add(UnderlayButton(
                    this@BathActivity,
                    ContextCompat.getColor(this@BathActivity, android.R.color.holo_red_light),
                    object : UnderlayButtonClickListener {
                        override fun onClick(pos: Int) {
                            bathAdapter.onItemDismiss(pos)
                        }
                    }))
            }
        }
    }

    override fun attachBaseContext(newBase: Context) {
        // ViewPump wraps the base context so its interceptors apply to every view this activity
        // inflates.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase))
    }

    private fun setupTimerView() {

        // With a live bath timer, the timer panel is shown, its pause or resume animation is
        // chosen to match the timer's state, and the current duration is written at once instead
        // of waiting for the next tick in update; otherwise the idle panel is shown.
        if (TimerMgr.hasLiveBathTime(SharedPresenter.babyId)) {
            replaceTimerView(getTimerView())
            if (TimerMgr.isLiveBathTimePaused(SharedPresenter.tempBaby)) {
                SharedPresenter.beginPauseAnimation(
                    this,
                    findViewById<ImageButton>(R.id.timerPauseButton),
                    findViewById<TextView>(R.id.timerPausedTextView),
                    findViewById<AutoResizeTextView>(R.id.timerDurationTextView)
                )
            } else {
                SharedPresenter.beginResumeAnimation(
                    this,
                    findViewById<ImageButton>(R.id.timerPauseButton),
                    findViewById<TextView>(R.id.timerPausedTextView),
                    findViewById<AutoResizeTextView>(R.id.timerDurationTextView)
                )
            }
            findViewById<AutoResizeTextView>(R.id.timerDurationTextView).text =
                TimerMgr.bathTimeDurationString(SharedPresenter.babyId)
        } else {
            replaceTimerView(mTimerLinearLayout)
        }
    }

    private fun startDetailActivityForTimer(bathTime: BathTime?) {
        // Passes the live bath's id when there is one; REQ_CODE_TIMER makes onActivityResult also
        // set up the timer panel again.
        val intent = Intent(this, BathDetailActivity::class.java)
        if (bathTime != null) intent.putExtra(Extra.KEY_TRACKING_TYPE.name, bathTime.id)
        startActivityForResult(intent, Extra.REQ_CODE_TIMER.ordinal)
    }

    private fun setupToolbar(){
        setToolbarTitle(title.toString())
        // The toolbar's cancel slot shows the baby's name, the add icon is shown and the done
        // label is hidden.
        findViewById<TextView>(R.id.toolbarCancelTextView).text = presenter.babyName
        findViewById<ImageView>(R.id.toolbarAddImageView).visibility = View.VISIBLE
        findViewById<TextView>(R.id.toolbarDoneTextView).visibility = View.GONE
    }

    override fun getRecyclerView(): RecyclerView
        = findViewById(R.id.bathRecyclerView)

    override fun getTableSections(): ArrayList<TableViewSection>
        = presenter.bathTableSections

    //region - button/ui state
    fun onCancelClick(view: View?) {
        // Goes through the overridden finish, so the result is set and the media thread and
        // SnackMan are stopped.
        finish()
    }

    fun onAddClick(view: View) {
        // No id is passed, so the detail screen starts with no existing record.
        val intent = Intent(this, BathDetailActivity::class.java)
        startActivityForResult(intent, Extra.REQ_CODE_DETAIL.ordinal)
    }

    fun onStartTimerTapped(view: View) {
        // The panel is swapped in only when TimerMgr reports that it created a timer; otherwise
        // the idle panel stays.
        val created = TimerMgr.startBathTimeTimerForBaby(
            SharedPresenter.tempBaby, this
        )
        if (created) replaceTimerView(getTimerView())
    }
    //endregion

    //region - Life cycle
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bath)
        // setupRecycler runs before updateNextAndPrevButtonText, so bathAdapter is already
        // assigned when that call requests a section rebuild.
        setupToolbar()
        setupRecycler()
        updateNextAndPrevButtonText()

        // Save this view so we can clear out the view in the frame layout
        mTimerLinearLayout = findViewById<LinearLayout>(R.id.timerLinearLayout)
        // mTimerLinearLayout must be read before this call, because the else branch uses it and
        // replaceTimerView removes the frame's existing children.
        setupTimerView()
        overridePendingTransition(
            R.animator.animator_slide_left,
            R.animator.animator_slide_left_half
        )
        // This activity is passed as the ad listener and receives onAdLoaded when the ad is ready.
        adView = AdmobMgr.getInstance(applicationContext).getNewAdView(this)
        // The adapter is handed to SnackMan, whose deleteItem is called from remove.
        SnackMan.initializeThreads(bathAdapter)
        RateApp.showDialog(this, "BATHTIME")
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the media lookup thread and detaches this activity from AdmobMgr, so no later ad
        // callback reaches a destroyed screen.
        bathAdapter.killMediaThread()
        AdmobMgr.getInstance(applicationContext).clearListener()
    }

    override fun onResume() {
        super.onResume()
        // A new ad is loaded on every resume, including returns from the detail, chart and
        // settings screens.
        AdmobMgr.getInstance(applicationContext).loadNewAd(findViewById<RelativeLayout>(R.id.adLayout), adView)
    }

    override fun onStart() {
        super.onStart()
        // Observers are added here and removed in onStop, so update is called only while the
        // activity is started; update itself also ignores anything before RESUMED.
        TimerMgr.addObserver(this)
        CouchLiteMgr.getInstance(StartApp.context).addObserver(this)
    }

    override fun onStop() {
        val tm = TimerMgr
        // Live timer records are saved before the observers are removed, and super.onStop runs
        // last.
        tm.saveLiveRecords(this)
        tm.deleteObserver(this)
        CouchLiteMgr.getInstance(StartApp.context).deleteObserver(this)
        super.onStop()
    }

    override fun finish() {
        // The media thread is stopped here as well as in onDestroy, and the result is set before
        // super.finish so the caller receives it.
        bathAdapter.killMediaThread()
        setResult(resultCode)
        SnackMan.kill()
        super.finish()
        overridePendingTransition(
            R.animator.animator_slide_right_half,
            R.animator.animator_slide_right
        )
    }
    //endregion

    //region - Nav for records per day
    override fun prevDateTapped(v: View) {
        // The presenter moves the shown day back one step.
        presenter.onPrevDateTapped()
    }

    override fun nextDateTapped(v: View) {
        // The presenter moves the shown day forward one step.
        presenter.onNextDateTapped()
    }
    //endregion

    //region - bottom nav and charts

    override fun remindersTapped(v: View) {
        // The reminder screen is told which alarm type to show by the bath type's ordinal.
        val intent = Intent(this, ReminderActivity::class.java)
        intent.putExtra(Extra.KEY_ALARM_TYPE.name, TrackingType.TrackingTypeBath.ordinal)
        startActivity(intent)
    }

    override fun chartTapped(v: View) {
        val intent = Intent(this, BathGraphActivity::class.java)
        startActivity(intent)
    }

    override fun settingsTapped(v: View) {
        val intent = Intent(this, BathTrackingSettingsActivity::class.java)
        // Started for a result so that an OK return reloads the bath settings and the list.
        startActivityForResult(intent, Extra.REQ_CODE_SETTINGS.ordinal)
    }
    //endregion

    //region - activity result
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any result other than OK is ignored, so cancelling a detail or settings screen changes
        // nothing here.
        if (resultCode != RESULT_OK) return
        if (requestCode == Extra.REQ_CODE_DETAIL.ordinal || requestCode == Extra.REQ_CODE_TIMER.ordinal) {
            // A timer result may have ended or changed the live timer, so the panel is chosen
            // again before the forced rebuild.
            if (requestCode == Extra.REQ_CODE_TIMER.ordinal) setupTimerView()
            presenter.buildTableSections(true)

            this.resultCode = RESULT_OK
        } else if (requestCode == Extra.REQ_CODE_SETTINGS.ordinal) {
            // Settings are reloaded first so the date labels and the rebuild in
            // updateNextAndPrevButtonText use them.
            presenter.refreshBathSettings()
            updateNextAndPrevButtonText()
        }
    }
    //endregion

    //region - Timer stuff and couchbase observer
    override fun startDetailActivity(generalTracking: GeneralTracking) {
        // The record's id goes under KEY_TRACKING_TYPE, the same key the timer path uses.
        val intent = Intent(this, BathDetailActivity::class.java)
            .putExtra(Extra.KEY_TRACKING_TYPE.name, generalTracking.id)
        startActivityForResult(intent, Extra.REQ_CODE_DETAIL.ordinal)
    }

    override fun onTimerDetailTapped(v: View) {
        // When no live bath exists this is null and the detail screen opens without an id.
        val liveBathTime = TimerMgr.liveBathTime(SharedPresenter.tempBaby.id)
        startDetailActivityForTimer(liveBathTime)
    }

    override fun onTimerPauseTapped(v: View) {
        val tempBaby = SharedPresenter.tempBaby
        val tm = TimerMgr
        // Toggles the live timer: a paused one is resumed, a running one is paused, and the
        // matching animation plays on the timer buttons.
        if (tm.isLiveBathTimePaused(tempBaby)) {
            tm.resumeBathTimeTimer(tempBaby, this)
            SharedPresenter.beginResumeAnimation(
                this,
                findViewById<ImageButton>(R.id.timerPauseButton),
                findViewById<TextView>(R.id.timerPausedTextView),
                findViewById<AutoResizeTextView>(R.id.timerDurationTextView)
            )
        } else {
            tm.pauseBathTimeTimer(tempBaby, this)
            SharedPresenter.beginPauseAnimation(
                this,
                findViewById<ImageButton>(R.id.timerPauseButton),
                findViewById<TextView>(R.id.timerPausedTextView),
                findViewById<AutoResizeTextView>(R.id.timerDurationTextView)
            )
        }
    }

    override fun onTimerStopTapped(v: View) {
        // The idle panel is shown before the timer is stopped; the detail screen then gets the id
        // of whatever liveBathTime returns after the stop, or no id if it returns null.
        replaceTimerView(mTimerLinearLayout)
        val tempBaby = SharedPresenter.tempBaby
        val tm = TimerMgr
        tm.stopBathTimeTimerForBaby(tempBaby, this)
        startDetailActivityForTimer(tm.liveBathTime(tempBaby.id))
    }

    override fun update(o: Observable?, arg: Any) {
        // Events that arrive while the activity is not resumed are dropped.
        if (!lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) return

        if (arg is HashMap<*, *>) {
            val hash =
                arg as HashMap<String, Any>
            // A timer tick is used only if it is for a bath timer of the current baby; a duration
            // value that is not a String sets empty text.
            if (hash.get(Extra.KEY_TIMER_TYPE.name) == TimerType.BathTime.name &&
                hash.get(Extra.KEY_BABY_ID.name) == SharedPresenter.babyId) {
                val timeString = hash.get(Extra.KEY_TIMER_DURATION.name) as? String
                runOnUiThread {
                    if (!isFinishing) {
                        // The duration view is looked up inside the timer frame, so nothing
                        // changes while the idle panel is shown there.
                        val tv: FrameLayout? = findViewById(R.id.timerFrameLayout)
                        val v = tv?.findViewById<AutoResizeTextView>(R.id.timerDurationTextView)
                        v?.text = timeString
                    }
                }
            }
        } else if (arg is Replication) {
            Timber.d("inside update bath activity")
            // A replication event reloads settings and then forces a rebuild, so changes synced
            // from elsewhere appear in the list.
            SettingsCouchMgr.refreshSettings()
            presenter.buildTableSections(true)
        }
    }
    //endregion

    //region - ADS
    override fun onAdLoaded(adView: AdView) {
        // An ad that loads after the activity is destroyed or while it is finishing is not shown.
        if (!lifecycle.currentState.isAtLeast(Lifecycle.State.INITIALIZED) || isFinishing) return

        AdmobMgr.getInstance(applicationContext).showAdmob(findViewById<RelativeLayout>(R.id.adLayout), adView)
    }

    //endregion
}

/*
 * Shows one baby's pumping sessions as a scrolling, date-paged list with collapsible daily and
 * overall summary headers, plus a live pumping timer panel at the top. The activity builds its
 * views, then asks PumpingActivityPresenter for table sections; the presenter hands them back
 * through updateRecyclerView, which assigns them to the nested PumpingRecyclerAdapter for
 * rendering. Timer ticks from TimerMgr and replication events from CouchLiteMgr arrive through
 * update() only between onStart and onStop, when the activity is registered as an observer.
 * Swipe-to-delete, the floating header and the detail, settings and timer screens feed back into
 * the presenter, which rebuilds the sections.
 */
package com.galbetra.babynursing.pumping

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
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
import com.galbetra.babynursing.alarm.ReminderActivity
import com.galbetra.babynursing.managers.AdmobMgr
import com.galbetra.babynursing.managers.CouchLiteMgr
import com.galbetra.babynursing.managers.TimerMgr
import com.galbetra.babynursing.model.BabyPhoto
import com.galbetra.babynursing.model.BabyRecording
import com.galbetra.babynursing.model.CurrentBaby
import com.galbetra.babynursing.model.EmptySlotData
import com.galbetra.babynursing.model.GeneralTracking
import com.galbetra.babynursing.model.Pumping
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

class PumpingActivity : MapActivity(), AdmobMgr.Listener, BottomDateNavBar.ActivityInterface,
    TimerMgr.ClickEvents {

    lateinit var presenter: PumpingActivityPresenter
    /**
     * Result handed to the caller in finish(); it starts at 0 (Activity.RESULT_CANCELED) and
     * becomes RESULT_OK once a detail or timer screen reports a change.
     */
    private var resultCode: Int = 0
    lateinit var pumpingAdapter: PumpingRecyclerAdapter
    /**
     * Timer panel, inflated lazily by getTimerView and reused for every later start of the timer;
     * null until the first live timer is shown.
     */
    private var timerView: View? = null
    /**
     * Start-timer layout from the activity's own content, swapped into timerFrameLayout whenever
     * no pumping timer is live.
     */
    private lateinit var mTimerLinearLayout: View

    override fun getTableSections(): ArrayList<TableViewSection> = presenter.pumpingTableSections

    override fun getSubtitleString() = "pumpings"

    override fun getRecyclerView() = findViewById<RecyclerView>(R.id.pumpingRecyclerView)

    lateinit var adView: AdView

    // -----------------------------------------------------------------------------
    //********************************* ACTIVITY OVERRIDES **************************
    // -----------------------------------------------------------------------------
    override fun onCreate(savedInstanceState: Bundle?) {
        // The presenter is created before the toolbar and the recycler because setupToolbar reads
        // presenter.babyName and the adapter takes the presenter in its constructor.
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pumping)

        setupPresenter()
        setSupportActionBar(findViewById(R.id.toolbar))
        setupToolbar()
        setupRecycler()
        val nextDateTextView = findViewById<TextView>(R.id.nextDateTextView)
        val prevDateTextView = findViewById<TextView>(R.id.prevDateTextView)
        // Sets the date labels and triggers presenter.buildTableSections(); this comes after
        // setupRecycler because the resulting updateRecyclerView call assigns to pumpingAdapter,
        // which must already be initialised.
        updateNextAndPrevButtonText()

        // setup top
        mTimerLinearLayout = findViewById<LinearLayout>(R.id.timerLinearLayout)
        // Needs mTimerLinearLayout assigned on the line above, since with no live timer
        // setupTimerView swaps that layout into the frame.
        setupTimerView()

        // slide-in transition
        overridePendingTransition(R.animator.animator_slide_left, R.animator.animator_slide_left_half)

        adView = AdmobMgr.getInstance(applicationContext).getNewAdView(this)
        SnackMan.initializeThreads(pumpingAdapter)

        RateApp.showDialog(this, "PUMPING")
    }

    override fun onStart() {
        super.onStart()
        // Observers are added here and removed in onStop, so timer ticks and replication updates
        // are only received while the activity is started.
        TimerMgr.addObserver(this)

        CouchLiteMgr.getInstance(StartApp.context).addObserver(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        // The adapter's media thread is also stopped in finish(); this covers destruction paths
        // that do not go through finish().
        pumpingAdapter.killMediaThread()
        AdmobMgr.getInstance(applicationContext).clearListener()
    }

    override fun onResume() {
        super.onResume()
        AdmobMgr.getInstance(applicationContext).loadNewAd(findViewById(R.id.adLayout), adView)
    }

    override fun onStop() {
        // check timers and save
        TimerMgr.saveLiveRecords(this)

        TimerMgr.deleteObserver(this)
        CouchLiteMgr.getInstance(StartApp.context).deleteObserver(this)

        super.onStop()
    }

    override fun onBackPressed() {
        // Routed through finish() so back navigation also sets the result, stops the snackbar
        // helper and plays the slide-out transition.
        finish()
    }

    override fun finish() {
        pumpingAdapter.killMediaThread()
        // Must run before super.finish() for the caller to receive resultCode.
        setResult(resultCode)
        SnackMan.kill()
        super.finish()

        // custom transition
        overridePendingTransition(R.animator.animator_slide_right_half, R.animator.animator_slide_right)
    }

    override fun attachBaseContext(newBase: Context) {
        // Wraps the base context with ViewPump before the activity uses it, so inflation goes
        // through that library's interceptors.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase))
    }

    // -----------------------------------------------------------------------------
    //************************ PUMPING ACTIVITY INTERFACE OVERRIDES *****************
    // -----------------------------------------------------------------------------
    override fun smoothScrollYBy(position: Int) {
        // Scroll distance is 20 dp per position with a floor of two positions: position 1 gives 2
        // * 20 = 40 dp, position 5 gives 100 dp. On a density of 3.0, 40 dp becomes 120 px.
        val scrollCount = position.let { if (it < 2) 2 else it } * 20
        val scrollAmt = scrollCount * resources.displayMetrics.density
        findViewById<RecyclerView>(R.id.pumpingRecyclerView).smoothScrollBy(0, scrollAmt.toInt(), DecelerateInterpolator())
    }

    override fun nextDateTapped(v: View) {
        presenter.onNextDateTapped()
    }

    override fun prevDateTapped(v: View) {
        presenter.onPrevDateTapped()
    }

    override fun updateNextAndPrevButtonText() {
        findViewById<TextView>(R.id.nextDateTextView).text = presenter.nextDateString()
        findViewById<TextView>(R.id.prevDateTextView).text = presenter.prevDateString()
        // Changing the date labels also rebuilds the sections, so the list stays in step with the
        // date range shown.
        presenter.buildTableSections()
    }

    override fun updateRecyclerView(tableSections: ArrayList<TableViewSection>) {
        // May be called from a background thread by the presenter, so the work is posted to the UI
        // thread.
        runOnUiThread {
            when {
                // isAtLeast(INITIALIZED) is false only once the activity is DESTROYED, so this
                // skips updates after destruction or while finishing.
                !lifecycle.currentState.isAtLeast(Lifecycle.State.INITIALIZED) || isFinishing -> return@runOnUiThread
                else -> {
                    super.updateRecyclerView(tableSections)
                    // The adapter's setter resets its section state and calls
                    // notifyDataSetChanged, so assigning the list is enough to redraw it.
                    pumpingAdapter.pumpingList = tableSections
                }
            }
        }
    }

    override fun startDetailActivity(generalTracking: GeneralTracking) {
        val intent = Intent(this@PumpingActivity, PumpingDetailActivity::class.java)
        // The record id is stored under the KEY_TRACKING_TYPE name; PumpingDetailActivity reads it
        // back under that key.
        intent.putExtra(Extra.KEY_TRACKING_TYPE.name, generalTracking.id)
        // Uses REQ_CODE_DETAIL so onActivityResult rebuilds the list and marks the result OK when
        // the detail screen returns RESULT_OK.
        startActivityForResult(intent, Extra.REQ_CODE_DETAIL.ordinal)
    }

    override fun remindersTapped(v: View) {
        val type = TrackingType.TrackingTypePumping
        val intent = Intent(this, ReminderActivity::class.java)
        intent.putExtra(Extra.KEY_ALARM_TYPE.name, type.ordinal)
        startActivity(intent)
    }

    override fun settingsTapped(v: View) {
        // Returning RESULT_OK under REQ_CODE_SETTINGS refreshes the pumping settings and the date
        // labels in onActivityResult.
        startActivityForResult(Intent(this, PumpingTrackingSettingActivity::class.java), Extra.REQ_CODE_SETTINGS.ordinal)
    }

    override fun chartTapped(v: View) {
        startActivity(Intent(this@PumpingActivity, PumpingGraphActivity::class.java))
    }

    override fun setProgressDialogVisibility(visibility: Int) {
        runOnUiThread {
            findViewById<ProgressBar>(R.id.progressBar).visibility = visibility
        }
    }

    override fun setNoRecordsText(visibility: Int, text: String) {
        runOnUiThread {
            when {
                lifecycle.currentState.isAtLeast(Lifecycle.State.INITIALIZED) && !isFinishing -> {
                    findViewById<TextView>(R.id.noRecordsTextView).visibility = visibility
                    // The same lifecycle guard as updateRecyclerView keeps a destroyed or
                    // finishing activity from being touched.
                    findViewById<TextView>(R.id.noRecordsTextView).text = text
                }
                else -> return@runOnUiThread
            }
        }
    }

    // -----------------------------------------------------------------------------
    //****************************** OBSERVER OVERRIDE **************************
    // -----------------------------------------------------------------------------
    override fun update(o: Observable?, arg: Any) {
        when {
            // Events are ignored unless the activity is RESUMED; setupTimerView and the
            // onActivityResult handling bring the timer panel up to date after a return.
            lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) -> {
            } // passed lifecycle check
            else -> return
        }
        arg.let {
            // Timer ticks arrive as a HashMap keyed by Extra names; replication events arrive as a
            // Replication object.
            if (it is HashMap<*, *>) {
                val timerType = it[Extra.KEY_TIMER_TYPE.name]
                val babyId = it[Extra.KEY_BABY_ID.name]
                // Ticks for other timer types or for a different baby than the one SharedPresenter
                // currently reports are dropped.
                if (timerType == TimerType.Pumping.name && babyId == SharedPresenter.getBabyId()) {
                    val durationText = it[Extra.KEY_TIMER_DURATION.name] as? String
                    runOnUiThread {
                        when {
                            // A tick queued before finish() is discarded once the activity is
                            // finishing.
                            isFinishing -> return@runOnUiThread
                            else -> {
                            }
                        }
                        // Safe calls make this a no-op when the frame holds the start layout
                        // rather than the timer panel, since the duration text view is then
                        // absent.
                        findViewById<FrameLayout>(R.id.timerFrameLayout)
                            ?.findViewById<AutoResizeTextView>(R.id.timerDurationTextView)
                            ?.text = durationText
                    }
                }
            } else if (it is Replication) {
                Timber.d("inside update pumping activity")
                // Settings are refreshed first so the rebuilt sections use the replicated
                // settings; the expanded state of sections is kept by this variant of the rebuild.
                SettingsCouchMgr.refreshSettings()
                presenter.buildTableSectionsWithExpandedSections()
            }
        }
    }

    // -----------------------------------------------------------------------------
    //******************************* TIMER MANAGER **************************************
    // -----------------------------------------------------------------------------
    fun onStartTimerTapped(v: View) {
        // Returns whether a timer was started; the panel is swapped in only in that case, so a
        // failed start leaves the start layout showing.
        val startTime = TimerMgr.startPumpingTimerForBaby(SharedPresenter.getTempBaby(), this)
        if (startTime) {
            val timerLayout = getTimerView()
            replaceTimerView(timerLayout)
        }
    }

    override fun onTimerStopTapped(v: View) {
        // The start layout is restored before the timer is stopped, then the live record, if any,
        // is opened so its details can be completed.
        replaceTimerView(mTimerLinearLayout)
        val tempBaby = SharedPresenter.getTempBaby()
        TimerMgr.stopPumpingTimerForBaby(tempBaby, this)
        startDetailActivityForTimer(TimerMgr.livePumping(tempBaby.id))
    }

    override fun onTimerPauseTapped(v: View) {
        val tempBaby = SharedPresenter.getTempBaby()
        // Acts as a toggle: a paused timer resumes and a running one pauses, each with the
        // matching button and label animation.
        if (TimerMgr.isLivePumpingPaused(tempBaby)) {
            TimerMgr.resumePumpingTimer(tempBaby, this)
            SharedPresenter.beginResumeAnimation(
                this,
                findViewById<ImageButton>(R.id.timerPauseButton),
                findViewById<TextView>(R.id.timerPausedTextView),
                findViewById<AutoResizeTextView>(R.id.timerDurationTextView)
            )
        } else {
            TimerMgr.pausePumpingTimer(tempBaby, this)
            SharedPresenter.beginPauseAnimation(
                this,
                findViewById<ImageButton>(R.id.timerPauseButton),
                findViewById<TextView>(R.id.timerPausedTextView),
                findViewById<AutoResizeTextView>(R.id.timerDurationTextView)
            )
        }
    }

    override fun onTimerDetailTapped(v: View) {
        // Opens the live record under REQ_CODE_TIMER, so returning re-runs setupTimerView and the
        // timer panel matches the timer's new state.
        startDetailActivityForTimer(TimerMgr.livePumping(SharedPresenter.getTempBaby().id))
    }

    override fun onAdLoaded(adView: AdView) {
        when {
            // Skips showing the ad if the load completes after the activity was destroyed or
            // started finishing.
            lifecycle.currentState.isAtLeast(Lifecycle.State.INITIALIZED) && !isFinishing -> {
            } // passed lifecycle check
            else -> return
        }
        AdmobMgr.getInstance(applicationContext).showAdmob(findViewById(R.id.adLayout), adView)
    }

    // -----------------------------------------------------------------------------
    //********************************** ACTIVITY RESULT *************************
    // -----------------------------------------------------------------------------
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (resultCode) {
            Activity.RESULT_OK -> {
                when (requestCode) {
                    // Timer screen saved a change: the panel is re-evaluated because the timer may
                    // have stopped, the list is rebuilt and the caller is told something changed.
                    Extra.REQ_CODE_TIMER.ordinal -> {
                        setupTimerView()
                        presenter.buildTableSections()
                        this.resultCode = Activity.RESULT_OK
                    }
                    Extra.REQ_CODE_SETTINGS.ordinal -> {
                        // Settings changes do not set resultCode, so they alone do not make
                        // finish() report RESULT_OK.
                        presenter.refreshPumpingSettings(false)
                    }
                    Extra.REQ_CODE_DETAIL.ordinal -> {
                        presenter.buildTableSections()
                        this.resultCode = Activity.RESULT_OK
                    }
                }
                when (requestCode) {
                    // A second pass so the date labels are refreshed after the settings refresh
                    // above; updateNextAndPrevButtonText also rebuilds the sections.
                    Extra.REQ_CODE_SETTINGS.ordinal -> updateNextAndPrevButtonText()
                    else -> {
                    }
                }
            }
            else -> {
                when (requestCode) {
                    Extra.REQ_CODE_TIMER.ordinal -> {
                        // Even when the timer screen is cancelled, the timer may have been stopped
                        // or resumed there, so the panel is rebuilt from TimerMgr's state.
                        setupTimerView()
                    }
                    else -> {
                    }
                }
            }
        }
    }

    // -----------------------------------------------------------------------------
    //********************************* OTHER FUNCTIONS ************************************
    // -----------------------------------------------------------------------------
    fun onAddClick(v: View) {
        // Opens an empty detail screen with no record id, so it creates a new entry; a RESULT_OK
        // return rebuilds the list.
        startDetailActivity()
    }

    fun onCancelClick(v: View?) {
        finish()
    }

    private fun getTimerView(): View {
        if (timerView == null) {
            // Inflated with attachToRoot false so the frame's layout params apply but the view
            // stays detached until replaceTimerView adds it.
            timerView = layoutInflater.inflate(
                R.layout.content_timer,
                findViewById<FrameLayout>(R.id.timerFrameLayout),
                false
            )
        }
        return timerView as View
    }

    private fun replaceTimerView(view: View) {
        // Clears the frame first; it always holds exactly one of the timer panel or the start
        // layout.
        findViewById<FrameLayout>(R.id.timerFrameLayout).removeAllViews()
        findViewById<FrameLayout>(R.id.timerFrameLayout).addView(view)
        view.alpha = 0f
        // The swapped-in view fades from 0 to 1 alpha over 500 ms after a 100 ms delay.
        view.animate().alphaBy(1f).setDuration(500).setStartDelay(100).start()
    }

    private fun setupPresenter() {
        // The presenter is bound to the id of CurrentBaby at creation time and keeps that id for
        // the activity's life.
        presenter = PumpingActivityPresenter(this, CurrentBaby.getInstance().id)
    }

    private fun setupRecycler() {
        // The adapter gets the activity both as context and as its ActivityListener, plus the
        // recycler, which it needs to find row views when a swipe-delete is confirmed.
        pumpingAdapter = PumpingRecyclerAdapter(this, presenter, this, findViewById(R.id.pumpingRecyclerView))

        // The decoration draws the nearest header over the top of the list, using the adapter's
        // isHeader, getHeaderPositionForItem and bindHeaderData.
        findViewById<RecyclerView>(R.id.pumpingRecyclerView).addItemDecoration(
            HeaderItemDecoration(
                findViewById(R.id.pumpingRecyclerView),
                pumpingAdapter
            )
        )
        findViewById<RecyclerView>(R.id.pumpingRecyclerView).layoutManager =
            CenteredLinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        findViewById<RecyclerView>(R.id.pumpingRecyclerView).adapter = pumpingAdapter
        // The anonymous SwipeHelper attaches itself to the recycler when constructed, so it needs
        // no reference kept here.
        object : SwipeHelper(this, findViewById(R.id.pumpingRecyclerView), pumpingAdapter, false) {
            override fun instantiateUnderlayButton(viewHolder: RecyclerView.ViewHolder, underlayButtons: ArrayList<UnderlayButton>) {
                underlayButtons.add(
                    UnderlayButton(this@PumpingActivity,
                                   ContextCompat.getColor(this@PumpingActivity,
                                                          android.R.color.holo_red_light),
                                   object : UnderlayButtonClickListener {
                                       override fun onClick(pos: Int) {
                                           // The swipe button's only action is deleting the row at
                                           // the tapped position through the adapter.
                                           pumpingAdapter.onItemDismiss(pos)
                                       }
                                   }
                    )
                )
            }
        }
    }

    private fun setupToolbar() {
        setToolbarTitle(title.toString())
        // The toolbar's cancel slot shows the baby's name rather than a cancel label.
        findViewById<TextView>(R.id.toolbarCancelTextView).text = presenter.babyName
        findViewById<ImageView>(R.id.toolbarAddImageView).visibility = View.VISIBLE
        findViewById<TextView>(R.id.toolbarDoneTextView).visibility = View.GONE
    }

    fun setToolbarTitle(title: String) {
        findViewById<TextView>(R.id.toolbarTitleTextView).text = title
    }

    private fun setupTimerView() {
        when {
            // With a live timer for the current baby, the panel is shown and its pause state and
            // duration are restored; otherwise the start layout is shown.
            TimerMgr.hasLivePumping(SharedPresenter.getBabyId()) -> {
                val timerLayout = getTimerView()
                replaceTimerView(timerLayout)

                when {
                    TimerMgr.isLivePumpingPaused(SharedPresenter.getTempBaby()) -> SharedPresenter.beginPauseAnimation(
                        this,
                        findViewById<ImageButton>(R.id.timerPauseButton),
                        findViewById<TextView>(R.id.timerPausedTextView),
                        findViewById<AutoResizeTextView>(R.id.timerDurationTextView)
                    )
                    else -> SharedPresenter.beginResumeAnimation(
                        this,
                        findViewById<ImageButton>(R.id.timerPauseButton),
                        findViewById<TextView>(R.id.timerPausedTextView),
                        findViewById<AutoResizeTextView>(R.id.timerDurationTextView)
                    )
                }
                // Sets the current duration straight away so the panel does not wait for the next
                // timer tick to show a value.
                findViewById<AutoResizeTextView>(R.id.timerDurationTextView).text =
                    TimerMgr.pumpingDurationString(SharedPresenter.getBabyId())
            }
            else -> replaceTimerView(mTimerLinearLayout)
        }
    }

    private fun startDetailActivity() {
        startActivityForResult(Intent(this, PumpingDetailActivity::class.java), Extra.REQ_CODE_DETAIL.ordinal)
    }

    private fun startDetailActivityForTimer(pumping: Pumping?) {
        val intent = Intent(this, PumpingDetailActivity::class.java)
        // A null record leaves the id extra out, so the detail screen is opened without a record
        // to load.
        pumping?.let {
            intent.putExtra(Extra.KEY_TRACKING_TYPE.name, it.id)
        }
        startActivityForResult(intent, Extra.REQ_CODE_TIMER.ordinal)
    }

    class PumpingRecyclerAdapter(context: Context, activityPresenter: PumpingActivityPresenter,
                                 listener: ActivityListener, recycler: RecyclerView)
        : TwoDimRecyclerAdapter<PumpingRecyclerAdapter.PumpingViewHolder>() {

        /**
         * Expected to be the PumpingActivity itself: remove() and the media callback cast it to
         * PumpingActivity and AppCompatActivity.
         */
        private val mContext: Context = context
        private val mListener: ActivityListener = listener
        /**
         * Assigning a new list resets the collapsed/expanded section bookkeeping and redraws
         * everything; reassign rather than mutate to get this.
         */
        var pumpingList: ArrayList<TableViewSection>? = null
            set(value) {
                field = value
                resetSectionState()
                notifyDataSetChanged()
            }
        private val mPresenter = activityPresenter
        /**
         * Used to find the on-screen view of a row being swiped away.
         */
        var recycler: RecyclerView = recycler

        /**
         * Ordinals of these entries serve as RecyclerView view types, so their order must match
         * the when branches in onCreateViewHolder and getHeaderLayout.
         */
        enum class PumpingItemTypes {
            SummarySection,
            DailySection,
            PumpingSection,
            EmptySlot
        }

        override fun isHeader(itemPosition: Int): Boolean {
            val itemViewType = getItemViewType(itemPosition)
            // Summary and daily rows are headers; pumping rows and empty slots are not.
            return (itemViewType == PumpingItemTypes.SummarySection.ordinal ||
                    itemViewType == PumpingItemTypes.DailySection.ordinal)
        }

        override fun getHeaderPositionForItem(itemPosition: Int): Int {
            // Walks backwards to the nearest header at or above the row: rows [summary, daily,
            // pumping, pumping] give 1 for position 3. With no header above, the walk ends at -1
            // and position 0 is returned.
            var position = itemPosition

            do {
                if (isHeader(position)) break
                else position--
            } while (position >= 0)

            return if(position < 0) 0
            else position
        }

        override fun getHeaderLayout(headerPosition: Int): Int {
            return when(getItemViewType(headerPosition)) {
                PumpingItemTypes.SummarySection.ordinal -> R.layout.recycler_summary
                PumpingItemTypes.DailySection.ordinal -> R.layout.recycler_summary_daily
                else -> R.layout.recycler_summary_daily
            }
        }

        override fun bindHeaderData(header: View, headerPosition: Int) {
            val headerHolder = PumpingViewHolder(header)
            // The holder is kept so headerTapped can forward a tap on the floating header to it.
            currentFloatingHeader = headerHolder

            when(val item = getItem(headerPosition)) {
                is TrackingDailyTableSection -> setupDailySummaryViewHolder(headerHolder, item, headerPosition)
                is TrackingSummaryTableSection -> setupOverallSummaryViewHolder(headerHolder, item, headerPosition)
            }
        }

        override fun headerTapped() {
            currentFloatingHeader?.run {
                // Clicking the floating header runs the click listener set by
                // setupDailySummaryViewHolder, which toggles that day's section.
                itemView?.performClick()
            }
        }

        override fun getActivityListener(): ActivityListener {
            return mListener
        }

        override fun getList(): ArrayList<TableViewSection> {
            // An empty list is returned before any sections have been assigned, so counting code
            // never sees null.
            return pumpingList ?: ArrayList()
        }

        override fun onSnackbarDismiss(item: Any?, willRefresh: Boolean) {
            // A non-null item means the undo period ended: the record is removed for good, the
            // list reloaded from the presenter and the pumping alarm described by alarm_pumping
            // cancelled.
            item?.run {
                mPresenter.removeRecord(this, willRefresh)
                pumpingList = mPresenter.pumpingTableSections
                val type = TrackingType.TrackingTypePumping
                val alertDesc = mContext.getString(R.string.alarm_pumping)
                SharedPresenter.cancelAlarm(mContext, type, alertDesc)
                resetSectionState()
            } ?: run {
                // With no item, the presenter rebuilds the sections from storage.
                mPresenter.buildTableSections()
            }
        }

        override fun onItemDismiss(position: Int) {
            // Rows that are not currently laid out have no view holder, so the dismissal does
            // nothing for them.
            val item = recycler.findViewHolderForAdapterPosition(position)
            val view = item?.itemView
            view?.let {
                // The row object is captured before the collapse animation; the list can shift
                // while it runs.
                val rowItem = getRowItem(position)
                ExpandingAnimator(it) {
                    // Looks the row up again after the animation; it is removed only if it is
                    // still in the list, at its current position.
                    val current = positionOf(rowItem)
                    if (current != null) remove(current)
                }.reverse()
            }
        }

        private fun remove(position: Int) {
            val deletedItem = getRowItem(position)
            // Hands the deleted row to SnackMan for an undo snackbar before it is taken out of the
            // sections.
            SnackMan.deleteItem((mContext as PumpingActivity).findViewById<CoordinatorLayout>(R.id.pumpingCoordinatorLayout), deletedItem)
            removeItemFromSections(pumpingList, deletedItem)
            resetSectionState()
            // Deleting a whole section changes many rows, so the full list is redrawn; a single
            // record uses notifyItemRemoved.
            if(deletedItem is TableViewSection) {
                notifyDataSetChanged()
            } else{
                notifyItemRemoved(position)
            }
        }

        /**
         * Rows cannot be reordered, so moves are ignored.
         */
        override fun onItemMove(fromPosition: Int, toPosition: Int) {}

        /**
         * One holder type covers all four row layouts; only the views present in the inflated
         * layout are non-null, so each bind uses only its own layout's views.
         */
        class PumpingViewHolder(itemView: View) : HeaderItemDecoration.HeaderViewHolder(itemView) {
            /**
             * The record this holder was last bound to, compared by identity in the background
             * media callback to detect a recycled holder.
             */
            var boundItem: Pumping? = null
            val summaryHeaderTextView = itemView.findViewById<TextView>(R.id.listItemSummaryHeaderTextView)
            val summaryAmountCountTextView = itemView.findViewById<TextView>(R.id.summaryAmountCountTextView)
            val summaryAmountAverageTextView = itemView.findViewById<TextView>(R.id.summaryAmountAverageTextView)
            val summaryTotalTextView = itemView.findViewById<TextView>(R.id.summaryTotalAmountTextView)
            val summaryRelativeLayout = itemView.findViewById<RelativeLayout>(R.id.summaryRelativeLayout)
            val summaryDataTypeAvgTextView = itemView.findViewById<TextView>(R.id.summaryDataTypeAvgTextView)
            val summaryDataTypeTotalTextView = itemView.findViewById<TextView>(R.id.summaryDataTypeTotalTextView)
            val summaryTypeTextView = itemView.findViewById<TextView>(R.id.summaryTypeTextView)
            val trackingTypeTextView = itemView.findViewById<TextView>(R.id.summaryTypeLabelTextView)
            val dailyHeaderTextView = itemView.findViewById<TextView>(R.id.listItemSummaryDailyHeaderTextView)
            val dailyAmountCountTextView = itemView.findViewById<TextView>(R.id.dailySummaryAmountCountTextView)
            val dailyAverageAmountTextView = itemView.findViewById<TextView>(R.id.dailySummaryAmountAverageTextView)
            val dailyTotalAmountCountTextView = itemView.findViewById<TextView>(R.id.dailySummaryTotalAmountTextView)
            val dailySummaryDataTypeAvgTextView = itemView.findViewById<TextView>(R.id.dailySummaryDataTypeAvgTextView)
            val dailySummaryDataTypeTotalTextView = itemView.findViewById<TextView>(R.id.dailySummaryDataTypeTotalTextView)
            val dailySummaryTypeTextView = itemView.findViewById<TextView>(R.id.dailySummaryTypeLabelTextView)
            val downwardArrowImageView = itemView.findViewById<ImageView>(R.id.downwardUpwardArrowImageView)
            val emptySlotTimeTextView = itemView.findViewById<TextView>(R.id.emptyTimeSlotTextView)
            val timeTextView = itemView.findViewById<TextView>(R.id.recyclerPumpingTimeTextView)
            val totalTextView = itemView.findViewById<TextView>(R.id.recyclerPumpingTotalTextView)
            val dataTypeTextView = itemView.findViewById<TextView>(R.id.recyclerPumpingDataTypeTextView)
            val rightBreastAverageTextView = itemView.findViewById<TextView>(R.id.rightBreastAverageTextView)
            val leftBreastAverageTextView = itemView.findViewById<TextView>(R.id.leftBreastAverageTextView)
            val topBorderImageView = itemView.findViewById<ImageView>(R.id.topBorderImageView)
            val bottomBorderImageView = itemView.findViewById<ImageView>(R.id.bottomBorderImageView)
            val notesImageView = itemView.findViewById<ImageView>(R.id.pumpingNotesImageView)
            val audioImageView = itemView.findViewById<ImageView>(R.id.pumpingAudioImageView)
            val videoImageView = itemView.findViewById<ImageView>(R.id.pumpingVideoImageView)
            val photoImageView = itemView.findViewById<ImageView>(R.id.pumpingPhotoImageView)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PumpingViewHolder {
            // Layouts match the view types from getItemViewType; an unknown type falls back to the
            // empty time slot layout.
            return when(viewType) {

                PumpingItemTypes.PumpingSection.ordinal -> {
                    val overallView = LayoutInflater.from(mContext).inflate(R.layout.recycler_pumping,
                                                                            parent,
                                                                            false)
                    PumpingViewHolder(overallView)
                }

                PumpingItemTypes.SummarySection.ordinal -> {
                    val overallView = LayoutInflater.from(mContext).inflate(R.layout.recycler_summary,
                                                                            parent,
                                                                            false)
                    PumpingViewHolder(overallView)
                }

                PumpingItemTypes.DailySection.ordinal -> {
                    val dailyView = LayoutInflater.from(mContext).inflate(R.layout.recycler_summary_daily,
                                                                          parent,
                                                                          false)
                    PumpingViewHolder(dailyView)
                }

                PumpingItemTypes.EmptySlot.ordinal -> {
                    val timeSlotView = LayoutInflater.from(mContext).inflate(R.layout.recycler_empty_time_slot,
                                                                                      parent,
                                                                                      false)
                    PumpingViewHolder(timeSlotView)
                }

                else -> {
                    val timeSlotView = LayoutInflater.from(mContext).inflate(R.layout.recycler_empty_time_slot,
                                                                             parent,
                                                                             false)
                    PumpingViewHolder(timeSlotView)
                }
            }

        }

        override fun getItemViewType(position: Int): Int {
            // Matches the exact runtime class, so a subclass of these types falls through to the
            // error branch. A null item throws.
            return when(val kClass = getItem(position)!!::class) {
                TrackingSummaryTableSection::class -> PumpingItemTypes.SummarySection
                TrackingDailyTableSection::class -> PumpingItemTypes.DailySection
                Pumping::class -> PumpingItemTypes.PumpingSection
                EmptySlotData::class -> PumpingItemTypes.EmptySlot
                else -> {
                    Timber.e("ELSE HIT, SHOULDNT HAPPEN")
                    // Unknown items render as empty slots rather than crashing.
                    PumpingItemTypes.EmptySlot
                }
            }.ordinal
        }

        override fun onBindViewHolder(holder: PumpingViewHolder, position: Int) {
            // Holders are recycled, so a click listener left by a previous row is cleared before
            // binding.
            holder.itemView?.setOnClickListener(null)
            // Height is reset to the minimum before animateRowToggle, which sets the height from
            // the row's section being collapsed or expanded.
            holder.itemView.layoutParams.height = holder.itemView.minimumHeight
            when(val item = getItem(position)) {
                is EmptySlotData -> {
                    holder.emptySlotTimeTextView.text = item.dateString
                    animateRowToggle(holder.itemView, item, findTableSectionForCollapsingModel(item), position)
                }
                is TrackingDailyTableSection -> setupDailySummaryViewHolder(holder, item, position)
                is TrackingSummaryTableSection -> setupOverallSummaryViewHolder(holder, item, position)
                is Pumping -> setupPumpingViewHolder(holder, item, position)
            }
        }

        private fun setupPumpingViewHolder(holder: PumpingViewHolder, pumping: Pumping, position: Int) {
            animateRowToggle(holder.itemView, pumping, findTableSectionForCollapsingModel(pumping), position)
            holder.topBorderImageView.visibility = View.VISIBLE
            holder.bottomBorderImageView.visibility = View.VISIBLE
            // All media icons start hidden; at most one is shown after the background lookup
            // finishes.
            holder.audioImageView.visibility = View.INVISIBLE
            holder.photoImageView.visibility = View.INVISIBLE
            holder.videoImageView.visibility = View.INVISIBLE
            // Times are lowercased, so an "AM"/"PM" marker from singleHourFormat shows as
            // "am"/"pm".
            holder.timeTextView.text = singleHourFormat.format(pumping.startTime).lowercase(Locale.getDefault())
            holder.totalTextView.text = mPresenter.getAmountPumpedString(pumping)
            holder.dataTypeTextView.text = mPresenter.dataTypeStringFromUserSettings
            holder.leftBreastAverageTextView.text = mPresenter.getBreastAmountAverage(pumping, true)
            holder.rightBreastAverageTextView.text = mPresenter.getBreastAmountAverage(pumping, false)
            holder.notesImageView.visibility = mPresenter.getNotesVisibility(pumping)
            holder.topBorderImageView.visibility = SharedPresenter.getTopBorderVisibilityForTrackingType(TrackingType.TrackingTypePumping, pumping.id)
            holder.bottomBorderImageView.visibility = SharedPresenter.getBottomBorderVisibilityForTrackingType(TrackingType.TrackingTypePumping, pumping.id)
            holder.boundItem = pumping
            // Media lookup runs on the media handler's thread, ahead of queued work, so rows being
            // bound now get their icons first.
            mediaHandler.postAtFrontOfQueue {

                val pumpingRun = pumping

                // The result is cached on the record, so later binds of the same record skip the
                // lookup.
                if (pumpingRun.latestMedia == null) {
                    pumpingRun.latestMedia = SharedPresenter.getLatestMediaItemFor(pumpingRun)
                }

                // using the latest media
                val latestMedia = pumpingRun.latestMedia

                (mContext as AppCompatActivity).runOnUiThread {
                    when {
                        (mContext as AppCompatActivity).isFinishing -> return@runOnUiThread
                        // The holder was rebound to another record while the lookup ran, so this
                        // icon would belong to the wrong row.
                        holder.boundItem !== pumping -> return@runOnUiThread
                        else -> {
                            when (latestMedia) {
                                is BabyRecording -> onBindViewHolderForRecording(holder.audioImageView, latestMedia)
                                is BabyPhoto -> when (latestMedia.photoType) {
                                    // Photos whose photoType is the Photo ordinal show the photo
                                    // icon; any other BabyPhoto type shows the video icon.
                                    PhotoType.Photo.ordinal -> onBindViewHolderForPhoto(holder.photoImageView, latestMedia)
                                    else -> onBindViewHolderForVideo(holder.videoImageView, latestMedia)
                                }
                            }
                        }
                    }
                }
            }
            // Taps go back to the activity, which opens this record's detail screen.
            holder.itemView.setOnClickListener { mListener.startDetailActivity(pumping) }
            holder.notesImageView.setOnClickListener {
                mPresenter.buildNotesDialog(mContext, pumping.notes).show()
            }
        }

        private fun setupDailySummaryViewHolder(
            holder: PumpingViewHolder,
            dailyTableSection: TrackingDailyTableSection,
            position: Int
        ) {
            holder.dailyHeaderTextView.text = dailyTableSection.title
            holder.dailyAmountCountTextView.text = dailyTableSection.countString
            holder.dailyAverageAmountTextView.text = dailyTableSection.avgAmountString
            holder.dailyTotalAmountCountTextView.text = dailyTableSection.totalAmountString
            holder.dailySummaryDataTypeAvgTextView.text = mPresenter.dataTypeStringFromTrackingSettings + " avg"
            holder.dailySummaryDataTypeTotalTextView.text = mPresenter.dataTypeStringFromTrackingSettings + " total"
            // Arrow points down (0°) when the section is collapsed and is turned 180° otherwise.
            holder.downwardArrowImageView.rotation = if(dailyTableSection.expanded == false) 0f else 180f
            holder.dailySummaryTypeTextView.text = "pumping"
            holder.itemView.setOnClickListener {
                // Expands or collapses this day's rows using the position bound here.
                toggleSection(dailyTableSection, position)
            }
        }

        private fun setupOverallSummaryViewHolder(
            holder: PumpingViewHolder,
            overallSummaryTableSection: TrackingSummaryTableSection,
            position: Int
        ) {
            // The summary background is tinted with the pumping accent colour; setTint tints the
            // drawable itself, not a copy.
            holder.summaryRelativeLayout.background.setTint(ContextCompat.getColor(mContext,
                                                                                   R.color.colorAccentPumping))
            holder.summaryHeaderTextView.text = overallSummaryTableSection.title
            holder.summaryTotalTextView.text = overallSummaryTableSection.getTotalAmountString()
            holder.summaryAmountCountTextView.text = overallSummaryTableSection.getCountString()
            holder.summaryAmountAverageTextView.text = overallSummaryTableSection.getAvgAmountString()
            holder.summaryTypeTextView.text = SharedPresenter.getSummaryTypeString(mPresenter.getSummaryType())
            holder.summaryDataTypeAvgTextView.text = mPresenter.dataTypeStringFromTrackingSettings + " avg"
            holder.summaryDataTypeTotalTextView.text = mPresenter.dataTypeStringFromTrackingSettings + " total"
            holder.trackingTypeTextView.text = "pumping"
        }

    }

}

/*
 * Shows one baby's activity records in a sectioned RecyclerView, along with a live timer panel, a
 * dropdown that filters by activity type, previous and next date navigation, and a banner ad. The
 * presenter builds the table sections and hands them back through updateRecyclerView to the inner
 * adapter. The adapter maps each item to a record, daily-section, summary-section or plain-header
 * view type, binds the rows, and posts media lookups to mediaHandler. Between onStart and onStop
 * the screen observes TimerMgr and CouchLiteMgr: timer ticks refresh the duration text, and
 * replication rebuilds the sections. Results from the detail, timer and settings screens come back
 * through onActivityResult, which sets resultCode so that onCancelClick can pass it to the caller.
 */
package com.galbetra.babynursing.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListPopupWindow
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
import com.galbetra.babynursing.model.Activity
import com.galbetra.babynursing.model.BabyPhoto
import com.galbetra.babynursing.model.BabyRecording
import com.galbetra.babynursing.model.CurrentBaby
import com.galbetra.babynursing.model.CustomType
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

import java.util.Observable

import timber.log.Timber

class ActivitySquared : MapActivity(), TimerMgr.ClickEvents, AdmobMgr.Listener, BottomDateNavBar.ActivityInterface {

    /**
     * Built in setupDropdownActivityList, which onCreate calls, so it cannot be read before
     * onCreate has run.
     */
    private lateinit var mListPopupWindow: ListPopupWindow
    /**
     * The idle timer panel taken from the layout in onCreate before setupTimerView runs. It swaps
     * places with timerView inside timerFrameLayout whenever a timer starts or stops.
     */
    private lateinit var mTimerLinearLayout: View
    /**
     * Stays 0, which is RESULT_CANCELED, until onActivityResult handles a successful detail or
     * timer result and sets it to RESULT_OK. onCancelClick passes it to setResult.
     */
    var resultCode = 0

    /**
     * Created when the object is constructed, before onCreate, and holds this screen as its view.
     */
    val presenter = ActivitySquaredPresenter(this)
    /**
     * Created in onCreate, loaded again in each onResume, and placed in adLayout by onAdLoaded.
     */
    lateinit var adView: AdView

    /**
     * Inflated on first read, with timerFrameLayout supplying layout params but without attaching
     * the view to it. The instance is then cached, so every later start of the timer shows the
     * same view again.
     */
    private var timerView: View? = null
        get() {

            if (field == null)
                field = layoutInflater.inflate(R.layout.content_timer, findViewById<FrameLayout>(R.id.timerFrameLayout), false)
            return field
        }

    /**
     * Empties the frame before adding the view, so the frame holds only one panel at a time. The
     * new panel starts fully transparent, and alphaBy(1f) fades it up to opaque over 500 ms after
     * a 100 ms delay.
     */
    private fun replaceTimerView(view: View) {
        findViewById<FrameLayout>(R.id.timerFrameLayout).removeAllViews()
        findViewById<FrameLayout>(R.id.timerFrameLayout).addView(view)
        view.alpha = 0f
        view.animate().alphaBy(1f).setDuration(500).setStartDelay(100).start()
    }

    private fun setupDropdownActivityList() {
        val adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, presenter.activityList)
        mListPopupWindow = ListPopupWindow(this)
        mListPopupWindow.setAnchorView(findViewById<TextView>(R.id.toolbarTitleTextView))
        mListPopupWindow.height = ViewGroup.LayoutParams.WRAP_CONTENT
        // Converts 144 dp to pixels. For example, a density of 2.0 gives a popup 288 px wide.
        mListPopupWindow.width = (144 * resources.displayMetrics.density).toInt()
        mListPopupWindow.setDropDownGravity(Gravity.BOTTOM)
        mListPopupWindow.isModal = true // dismiss if touched outside
        mListPopupWindow.setAdapter(adapter)
        // Each row holds a CustomType. The "All Activities" entry stores a null
        // selectedActivityType, which the toolbar and onActivityResult also treat as meaning no
        // filter. The save and the rebuild run even when the clicked item is null.
        mListPopupWindow.setOnItemClickListener { _, _, position, _ ->
            val customType: CustomType? = adapter.getItem(position) as CustomType?
            if (customType != null) {
                setToolbarTitle(customType.name)
                if (customType.name == "All Activities")
                    CurrentBaby.getInstance().selectedActivityType = null
                else
                    CurrentBaby.getInstance().selectedActivityType = customType.name
            }
            CurrentBaby.getInstance().save()
            presenter.buildTableSections(false)
            mListPopupWindow.dismiss()
        }

        // The arrow and the title share one listener, so tapping either of them opens the popup.
        findViewById<ImageView>(R.id.dropDownArrowImageView).visibility = View.VISIBLE

        val listener = View.OnClickListener {
            mListPopupWindow.show()
        }

        findViewById<ImageView>(R.id.dropDownArrowImageView).setOnClickListener(listener)
        findViewById<TextView>(R.id.toolbarTitleTextView).setOnClickListener(listener)
    }

    lateinit var activityAdapter: ActivityRecyclerAdapter

    /**
     * The header decoration reads the adapter to draw the header of the row section currently on
     * screen. SwipeHelper gets a single red underlay button, and clicking it passes that row's
     * adapter position to onItemDismiss.
     */
    private fun setupRecycler() {

        activityAdapter = ActivityRecyclerAdapter()

        findViewById<RecyclerView>(R.id.activityRecyclerView).addItemDecoration(HeaderItemDecoration(findViewById<RecyclerView>(R.id.activityRecyclerView), activityAdapter))
        val layoutManager = CenteredLinearLayoutManager(this, RecyclerView.VERTICAL, false)
        findViewById<RecyclerView>(R.id.activityRecyclerView).layoutManager = layoutManager
        findViewById<RecyclerView>(R.id.activityRecyclerView).adapter = activityAdapter

        object : SwipeHelper(this, findViewById<RecyclerView>(R.id.activityRecyclerView), activityAdapter, false) {
            override fun instantiateUnderlayButton(viewHolder: RecyclerView.ViewHolder, underlayButtons: ArrayList<UnderlayButton>) {
                underlayButtons.add(SwipeHelper.UnderlayButton(
                        this@ActivitySquared,
                        ContextCompat.getColor(this@ActivitySquared, android.R.color.holo_red_light),
                        object : UnderlayButtonClickListener {
                            override fun onClick(pos: Int) {
                                activityAdapter.onItemDismiss(pos)
                            }
                        }
                ))
            }
        }
    }

    /**
     * Chooses the panel from TimerMgr's state. The view must be added by replaceTimerView before
     * the findViewById calls below, because the pause button and the duration text exist only
     * inside timerView. The pause or resume animation brings the buttons back in line with the
     * saved paused state, and the duration text is filled at once instead of waiting for the next
     * timer tick.
     */
    private fun setupTimerView() {


        if (TimerMgr.hasLiveActivity(SharedPresenter.babyId)) {

            replaceTimerView(timerView as View)

            if (TimerMgr.isLiveActivityPaused(SharedPresenter.tempBaby))
                SharedPresenter.beginPauseAnimation(this, findViewById<ImageButton>(R.id.timerPauseButton), findViewById<TextView>(R.id.timerPausedTextView), findViewById<AutoResizeTextView>(R.id.timerDurationTextView))
            else
                SharedPresenter.beginResumeAnimation(this, findViewById<ImageButton>(R.id.timerPauseButton), findViewById<TextView>(R.id.timerPausedTextView), findViewById<AutoResizeTextView>(R.id.timerDurationTextView))

            findViewById<AutoResizeTextView>(R.id.timerDurationTextView).text = TimerMgr.activityDurationString(SharedPresenter.babyId)
        } else
            replaceTimerView(mTimerLinearLayout)
    }

    /**
     * A null presenter.activityType falls back to the "All Activities" title, following the same
     * convention as the dropdown. The cancel text shows the baby's name, and the chart icon is
     * INVISIBLE rather than GONE, so it still takes up its space in the toolbar.
     */
    private fun setupToolbar() {

        setToolbarTitle(presenter.activityType ?: "All Activities")

        findViewById<TextView>(R.id.toolbarCancelTextView).text = presenter.babyName
        findViewById<ImageView>(R.id.toolbarAddImageView).visibility = View.VISIBLE
        findViewById<TextView>(R.id.toolbarDoneTextView).visibility = View.GONE
        findViewById<ImageView>(R.id.chartImageView).visibility = View.INVISIBLE
    }

    fun setToolbarTitle(title: String) {
        findViewById<TextView>(R.id.toolbarTitleTextView).text = title
    }

    /**
     * The chart icon is hidden in setupToolbar, so this tap needs no action.
     */
    override fun chartTapped(v: View) {}

    override fun nextDateTapped(v: View) {
        presenter.onNextDateTapped()
    }

    /**
     * Sends the back button through onCancelClick, so that the media thread is stopped and
     * resultCode reaches the caller.
     */
    override fun onBackPressed() {
        onCancelClick(null)
    }

    /**
     * Uses a slide-right exit animation, which mirrors the slide-left entry set in onCreate.
     * SnackMan is killed after super.finish has been called.
     */
    override fun finish() {
        super.finish()
        SnackMan.kill()
        overridePendingTransition(R.animator.animator_slide_right_half, R.animator.animator_slide_right)

    }

    override fun getSubtitleString(): String {

        return "activities"
    }

    override fun prevDateTapped(v: View) {
        presenter.onPrevDateTapped()
    }

    /**
     * Passes the ordinal of the activity tracking type, so the reminder screen knows which kind of
     * alarm to show.
     */
    override fun remindersTapped(v: View) {
        startActivity(Intent(this, ReminderActivity::class.java)
                .putExtra(Extra.KEY_ALARM_TYPE.name, TrackingType.TrackingTypeActivity.ordinal))
    }

    override fun getRecyclerView(): RecyclerView {
        return findViewById(R.id.activityRecyclerView)
    }

    /**
     * May be called from threads other than the UI thread, so the work is posted with
     * runOnUiThread. The lifecycle check skips the update once the screen is below STARTED or is
     * finishing. The same guard appears in the progress, recycler and ad callbacks below.
     */
    override fun setNoRecordsText(visibility: Int, text: String) {
        runOnUiThread {

            if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED) && !isFinishing) {
                findViewById<TextView>(R.id.noRecordsTextView).visibility = visibility
                findViewById<TextView>(R.id.noRecordsTextView).text = text
            }

        }
    }

    override fun setProgressDialogVisibility(visibility: Int) {
        runOnUiThread {

            if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED) && !isFinishing) {
                findViewById<ProgressBar>(R.id.progressBar).visibility = visibility
            }

        }
    }

    override fun settingsTapped(v: View) {
        // Its result is handled by the REQ_CODE_SETTINGS branch of onActivityResult.
        startActivityForResult(Intent(this, ActivityTrackingSettingsActivity::class.java), Extra.REQ_CODE_SETTINGS.ordinal)
    }

    /**
     * Despite its name, this scrolls to an adapter position, not by a pixel offset.
     */
    override fun smoothScrollYBy(position: Int) {
        findViewById<RecyclerView>(R.id.activityRecyclerView).smoothScrollToPosition(position)
    }

    override fun getTableSections(): ArrayList<TableViewSection> {
        return presenter.activityTableSections
    }

    /**
     * Sends the record id under the KEY_TRACKING_TYPE key. When the detail screen returns
     * RESULT_OK, the REQ_CODE_DETAIL branch rebuilds the list.
     */
    override fun startDetailActivity(generalTracking: GeneralTracking) {
        var intent = Intent(this, ActivityDetailActivity::class.java)
        intent.putExtra(Extra.KEY_TRACKING_TYPE.name, generalTracking.id)
        startActivityForResult(intent, Extra.REQ_CODE_DETAIL.ordinal)
    }

    /**
     * Setting activityList runs the adapter's setter, which resets the section state and refreshes
     * every row.
     */
    override fun updateRecyclerView(tableSections: ArrayList<TableViewSection>) {
        runOnUiThread {
            if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED) && !isFinishing) {
                super.updateRecyclerView(tableSections)
                activityAdapter.activityList = tableSections
            }
        }
    }

    /**
     * Opens the detail screen without a record id.
     */
    fun onAddClick(v: View) {
        startDetailActivity()
    }

    /**
     * Shows the timer panel only when TimerMgr reports that the timer started.
     */
    fun onStartTimerTapped(v: View) {
        if (TimerMgr.startActivityTimerForBaby(SharedPresenter.tempBaby, this))
            replaceTimerView(timerView as View)
    }

    override fun onTimerDetailTapped(v: View) {
        startDetailActivityForTimer(TimerMgr.liveActivity(SharedPresenter.tempBaby.id))
    }

    /**
     * Puts back the idle panel, then stops the timer. liveActivity is read after the stop, and if
     * it returns null the detail screen opens without an id. When the detail screen returns
     * RESULT_OK, the REQ_CODE_TIMER branch calls setupTimerView again.
     */
    override fun onTimerStopTapped(v: View) {
        replaceTimerView(mTimerLinearLayout)
        val tempBaby = SharedPresenter.tempBaby
        TimerMgr.stopActivityTimerForBaby(tempBaby, this)
        startDetailActivityForTimer(TimerMgr.liveActivity(tempBaby.id))

    }

    /**
     * Reads the paused state first and then switches it, running the matching animation so the
     * buttons reflect the new state.
     */
    override fun onTimerPauseTapped(v: View) {
        val tempBaby = SharedPresenter.tempBaby
        if (TimerMgr.isLiveActivityPaused(tempBaby)) {
            TimerMgr.resumeActivityTimer(tempBaby, this)
            SharedPresenter.beginResumeAnimation(this, findViewById<ImageButton>(R.id.timerPauseButton), findViewById<TextView>(R.id.timerPausedTextView), findViewById<AutoResizeTextView>(R.id.timerDurationTextView))
        } else {
            TimerMgr.pauseActivityTimer(tempBaby, this)
            SharedPresenter.beginPauseAnimation(this, findViewById<ImageButton>(R.id.timerPauseButton), findViewById<TextView>(R.id.timerPausedTextView), findViewById<AutoResizeTextView>(R.id.timerDurationTextView))

        }
    }

    /**
     * Adds the id only when there is a record. The result is routed by REQ_CODE_TIMER.
     */
    private fun startDetailActivityForTimer(generalTracking: Activity?) {
        var intent = Intent(this, ActivityDetailActivity::class.java)
        generalTracking?.let {
            intent.putExtra(Extra.KEY_TRACKING_TYPE.name, generalTracking.id)
        }

        startActivityForResult(intent, Extra.REQ_CODE_TIMER.ordinal)
    }

    /**
     * Stops the adapter's media thread before leaving, and sets the result before finish so the
     * caller receives it.
     */
    fun onCancelClick(v: View?) {
        activityAdapter.killMediaThread()
        setResult(resultCode)
        finish()
    }

    /**
     * Order matters here. The adapter is created before updateNextAndPrevButtonText, because that
     * calls buildTableSections, and results that come back through updateRecyclerView need
     * activityAdapter. mTimerLinearLayout is assigned before setupTimerView, which may swap it
     * into the frame.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_activity)

        setupToolbar()
        setupRecycler()
        updateNextAndPrevButtonText()

        mTimerLinearLayout = findViewById<LinearLayout>(R.id.timerLinearLayout)
        setupTimerView()
        setupDropdownActivityList()
        overridePendingTransition(R.animator.animator_slide_left, R.animator.animator_slide_left_half)

        // The ad view is only created here; it is loaded in onResume.
        adView = AdmobMgr.getInstance(applicationContext).getNewAdView(this@ActivitySquared)
        // Gives SnackMan the adapter, which implements onSnackbarDismiss.
        SnackMan.initializeThreads(activityAdapter)
        RateApp.showDialog(this, "ACTIVITY")
    }

    /**
     * Stops the media thread and drops the ad listener, so callbacks cannot reach a destroyed
     * screen.
     */
    override fun onDestroy() {
        super.onDestroy()
        activityAdapter.killMediaThread()
        AdmobMgr.getInstance(applicationContext).clearListener()

    }

    /**
     * Requests a new ad each time the screen resumes. onAdLoaded shows it once it is ready.
     */
    override fun onResume() {
        super.onResume()
        val adLayout = findViewById<RelativeLayout>(R.id.adLayout)
        AdmobMgr.getInstance(applicationContext).loadNewAd(adLayout, adView)
    }

    /**
     * The observers are registered here and removed in onStop, so update is only called while the
     * screen is started.
     */
    override fun onStart() {
        super.onStart()
        TimerMgr.addObserver(this)
        CouchLiteMgr.getInstance(StartApp.context).addObserver(this)
    }

    override fun onStop() {
        // Live timer records are saved before the observers are removed.
        TimerMgr.saveLiveRecords(this)
        TimerMgr.deleteObserver(this)
        CouchLiteMgr.getInstance(StartApp.context).deleteObserver(this)
        super.onStop()
    }

    /**
     * Handles two kinds of payload. A HashMap is a timer tick, and it is applied only for the
     * Activity timer of the current baby. The duration uses a safe cast, so a value that is not a
     * String clears the text. The nested safe calls leave the text unchanged when the idle panel
     * is showing and no duration view is attached. A Replication refreshes the settings and
     * rebuilds the sections.
     */
    override fun update(o: Observable?, arg: Any) {
        if (arg is HashMap<*, *>) {
            val map = arg
            val type = map[Extra.KEY_TIMER_TYPE.name]
            val babyId = map[Extra.KEY_BABY_ID.name]

            if (type == TimerType.Activity.name && babyId == SharedPresenter.babyId) {
                val duration = map[Extra.KEY_TIMER_DURATION.name] as? String

                runOnUiThread {
                    findViewById<FrameLayout>(R.id.timerFrameLayout)?.findViewById<AutoResizeTextView>(R.id.timerDurationTextView)?.text = duration
                }
            }
        } else if (arg is Replication) {
            Timber.d("inside update activity squared")
            SettingsCouchMgr.refreshSettings()
            presenter.buildTableSections(true)

        }
    }

    /**
     * Only RESULT_OK is handled. The settings branch rebuilds and returns early without changing
     * resultCode, and unknown request codes also return early. The detail and timer branches
     * rebuild and then set resultCode to RESULT_OK. If the detail screen sends no activity type,
     * the title falls back to "All Activities" and the filter becomes null.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (resultCode == RESULT_OK) {
            if (requestCode == Extra.REQ_CODE_SETTINGS.ordinal) {

                presenter.refreshActivitySettings()
                updateNextAndPrevButtonText()
                presenter.buildTableSections(false)
                return

            } else if (requestCode == Extra.REQ_CODE_DETAIL.ordinal) {
                val activityType = data?.getStringExtra(Extra.KEY_ACTIVITY_TYPE.name)
                findViewById<TextView>(R.id.toolbarTitleTextView).text = activityType ?: "All Activities"
                CurrentBaby.getInstance().selectedActivityType = activityType
            } else if (requestCode == Extra.REQ_CODE_TIMER.ordinal) {
                setupTimerView()
            } else {
                return
            }

            presenter.buildTableSections(true)
            this.resultCode = RESULT_OK
        }
    }

    /**
     * Besides updating the two date labels, this also rebuilds the sections, so every caller
     * triggers a reload as well.
     */
    override fun updateNextAndPrevButtonText() {
        findViewById<TextView>(R.id.nextDateTextView).text = presenter.nextDateString()
        findViewById<TextView>(R.id.prevDateTextView).text = presenter.prevDateString()
        presenter.buildTableSections(false)
    }

    /**
     * Wraps the base context with ViewPump, so the views this screen inflates go through its
     * interceptors.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase))
    }

    /**
     * The ad is shown only while the screen is still started and not finishing.
     */
    override fun onAdLoaded(adView: AdView) {
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED) && !isFinishing) {
            val adLayout = findViewById<RelativeLayout>(R.id.adLayout)
            AdmobMgr.getInstance(applicationContext).showAdmob(adLayout, adView)
        }
    }


    /**
     * Opens the detail screen without an id. Its result is handled under REQ_CODE_DETAIL.
     */
    private fun startDetailActivity() {
        startActivityForResult(Intent(this, ActivityDetailActivity::class.java), Extra.REQ_CODE_DETAIL.ordinal)
    }

    /**
     * Flattens the presenter's sections into one list of header rows and record rows. Plain
     * TableViewSection headers use the fixed view type 12 instead of a TrackingItemTypes ordinal.
     */
    inner class ActivityRecyclerAdapter : TwoDimRecyclerAdapter<ActivityRecyclerAdapter.ActivityViewHolder>() {
        private val basicHeaderType = 12
        /**
         * Each assignment resets the section state and redraws every row.
         */
        var activityList: ArrayList<TableViewSection>? = null
            set(value) {
                field = value
                resetSectionState()
                notifyDataSetChanged()
            }

        override fun getList(): ArrayList<TableViewSection>? {
            return activityList
        }

        /**
         * Three view types count as headers: summary, daily and plain section.
         */
        override fun isHeader(itemPosition: Int): Boolean {
            return (getItemViewType(itemPosition) == TrackingItemTypes.SummarySection.ordinal ||
                    getItemViewType(itemPosition) == TrackingItemTypes.DailySection.ordinal ||
                    getItemViewType(itemPosition) == basicHeaderType)
        }

        /**
         * The first matching is-check wins, so the two specific section classes are tested before
         * the general TableViewSection branch. The plain branch returns 12 directly. Any unknown
         * item is logged and treated as a record.
         */
        override fun getItemViewType(position: Int): Int {
            val itemViewType: TrackingItemTypes = when (getItem(position)) {
                is Activity -> TrackingItemTypes.Tracking
                is TrackingDailyTableSection -> TrackingItemTypes.DailySection
                is TrackingSummaryTableSection -> TrackingItemTypes.SummarySection
                is TableViewSection -> return basicHeaderType
                else -> {
                    Timber.e("ELSE HIT SHOULDNT HAPPEN")
                    TrackingItemTypes.Tracking
                }
            }

            return itemViewType.ordinal
        }

        /**
         * Walks backward to the nearest header. With rows [header0, item1, item2, header3, item4],
         * position 4 gives 3 and position 2 gives 0. If no header is found, the result is 0.
         */
        override fun getHeaderPositionForItem(itemPosition: Int): Int {
            var currPosition = itemPosition
            do {
                if (isHeader(currPosition))
                    return currPosition
                currPosition -= 1
            } while (currPosition >= 0)
            return 0
        }


        override fun getActivityListener(): ActivityListener {
            return this@ActivitySquared
        }

        /**
         * Picks the layout that matches the header's view type, falling back to the summary
         * layout.
         */
        override fun getHeaderLayout(headerPosition: Int): Int {
            var layoutResId: Int
            when {
                getItemViewType(headerPosition) == TrackingItemTypes.SummarySection.ordinal -> layoutResId = R.layout.recycler_summary
                getItemViewType(headerPosition) == TrackingItemTypes.DailySection.ordinal -> layoutResId = R.layout.recycler_summary_daily
                getItemViewType(headerPosition) == basicHeaderType -> layoutResId = R.layout.recycler_simple_section_header
                else -> layoutResId = R.layout.recycler_summary
            }

            return layoutResId
        }

        /**
         * Sends a tap on the drawn header to the holder that bindHeaderData last stored. For a
         * daily section, that runs its toggleSection listener.
         */
        override fun headerTapped() {
            currentFloatingHeader?.itemView?.performClick()
        }

        /**
         * Wraps the decoration's header view in a new holder and remembers it as
         * currentFloatingHeader, so headerTapped can forward clicks to it.
         */
        override fun bindHeaderData(header: View, headerPosition: Int) {

            val holder = ActivityViewHolder(header)
            currentFloatingHeader = holder
            val baseObject = getItem(headerPosition)

            if (baseObject is TrackingSummaryTableSection) {
                setupOverallSummaryViewHolder(holder, baseObject, headerPosition)
            } else if (baseObject is TrackingDailyTableSection) {
                setupDailySummaryViewHolder(holder, baseObject, headerPosition)
            } else if (baseObject is TableViewSection) {
                setupSimpleSectionViewHolder(holder, baseObject, headerPosition)
            }
        }

        /**
         * With an item, the presenter removes the record, the list is reloaded from the presenter
         * through the setter, and the activity alarm is cancelled. With a null item, the sections
         * are rebuilt instead.
         */
        override fun onSnackbarDismiss(item: Any?, willRefresh: Boolean) {
            if (item != null) {
                presenter.removeRecord(item, willRefresh)
                activityList = presenter.activityTableSections
                SharedPresenter.cancelAlarm(this@ActivitySquared, TrackingType.TrackingTypeActivity, getString(R.string.alarm_activity))
                resetSectionState()
            } else {
                presenter.buildTableSections(true)
            }
        }

        /**
         * Acts only when the row's view holder is on screen. The position is looked up again
         * inside the ExpandingAnimator callback, so a row that has moved is removed at its current
         * index, and one that is no longer present is skipped.
         */
        override fun onItemDismiss(position: Int) {
            val viewToRemove = findViewById<RecyclerView>(R.id.activityRecyclerView).findViewHolderForAdapterPosition(position)?.itemView

            viewToRemove?.let {
                val item = getRowItem(position)
                ExpandingAnimator(it) {
                    val current = positionOf(item)
                    if (current != null) remove(current)
                }.reverse()
            }
        }

        /**
         * Moves are ignored; the order of rows comes from the presenter's sections.
         */
        override fun onItemMove(fromPosition: Int, toPosition: Int) {}

        /**
         * Every view type uses ActivityViewHolder. An unknown type falls back to the record
         * layout.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ActivityViewHolder {

            val inflater = LayoutInflater.from(this@ActivitySquared)
            val viewHolder: ActivityViewHolder
            val view: View

            when {
                viewType == TrackingItemTypes.Tracking.ordinal -> {
                    view = inflater.inflate(R.layout.recycler_activity, parent, false)
                    viewHolder = ActivityViewHolder(view)
                }
                viewType == TrackingItemTypes.DailySection.ordinal -> {
                    view = inflater.inflate(R.layout.recycler_summary_daily, parent, false)
                    viewHolder = ActivityViewHolder(view)
                }
                viewType == TrackingItemTypes.SummarySection.ordinal -> {
                    view = inflater.inflate(R.layout.recycler_summary, parent, false)
                    viewHolder = ActivityViewHolder(view)
                }
                viewType == basicHeaderType -> {
                    view = inflater.inflate(R.layout.recycler_simple_section_header, parent, false)
                    viewHolder = ActivityViewHolder(view)
                }
                else -> {
                    view = inflater.inflate(R.layout.recycler_activity, parent, false)
                    viewHolder = ActivityViewHolder(view)
                }
            }
            return viewHolder
        }

        override fun onBindViewHolder(holder: ActivityViewHolder, position: Int) {

            // Holders are recycled, so the previous binding's click listener and height are
            // cleared before the new item is bound.
            holder.itemView.setOnClickListener(null)
            holder.itemView.layoutParams.height = holder.itemView.minimumHeight

            val baseObject = getItem(position)

            if (baseObject is TrackingSummaryTableSection) {
                setupOverallSummaryViewHolder(holder, baseObject, position)
            } else if (baseObject is TrackingDailyTableSection) {
                setupDailySummaryViewHolder(holder, baseObject, position)
            } else if (baseObject is TableViewSection) {
                setupSimpleSectionViewHolder(holder, baseObject, position)
            } else if (baseObject is Activity) {
                val activity = baseObject
                setupActivityViewHolder(holder, activity, position)
            }
        }

        /**
         * Collapse state comes from the record's section through animateRowToggle. All three media
         * icons are hidden first, and at most one of them is shown again after the lookup.
         */
        private fun setupActivityViewHolder(holder: ActivityViewHolder, activity: Activity, position: Int) {
            animateRowToggle(holder.itemView, activity, findTableSectionForCollapsingModel(activity), position)

            holder.audioImageView.visibility = View.INVISIBLE
            holder.photoImageView.visibility = View.INVISIBLE
            holder.videoImageView.visibility = View.INVISIBLE

            // Formats the start time with singleHourFormat and lowercases the result.
            holder.timeTextView.text = SharedPresenter.getTimeString(singleHourFormat, activity.startTime).lowercase()
            holder.durationTextView.text = SharedPresenter.getDurationNoHoursString(activity.duration)
            holder.notesImageView.visibility = SharedPresenter.getNotesVisibility(activity)
            holder.activityTypeTextView.text = activity.activityType


            // Media lookup runs on the media handler; the row is updated back on the UI thread
            // while it still shows this activity
            holder.boundItem = activity
            // postAtFrontOfQueue lets the lookup for the newest bound row run before older queued
            // ones. latestMedia is cached on the activity, so each object is looked up only once.
            // The check on boundItem identity drops the result if the holder has been rebound to
            // another record in the meantime.
            mediaHandler.postAtFrontOfQueue {
                if (activity.latestMedia == null)
                    activity.latestMedia = SharedPresenter.getLatestMediaItemFor(activity)
                val item = activity.latestMedia

                runOnUiThread {
                    if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED) && !isFinishing && holder.boundItem === activity) {
                        if (item is BabyRecording)
                            onBindViewHolderForRecording(holder.audioImageView, item)
                        else if (item is BabyPhoto) {
                            // A photo whose photoType is the Photo ordinal shows the photo icon;
                            // any other photo type shows the video icon.
                            if (item.photoType == PhotoType.Photo.ordinal)
                                onBindViewHolderForPhoto(holder.photoImageView, item)
                            else
                                onBindViewHolderForVideo(holder.videoImageView, item)
                        }
                    }
                }

            }

            holder.notesImageView.setOnClickListener {
                SharedPresenter.buildNotesAlertDialog(this@ActivitySquared, activity.notes).show()
            }

            holder.itemView.setOnClickListener {
                startDetailActivity(activity)
            }
        }

        /**
         * Shows the delete snackbar for the item, removes the item from the sections and resets
         * the section state. Removing a section changes the header rows, so the whole list is
         * refreshed; removing a single record only notifies that one row.
         */
        private fun remove(position: Int) {
            val item = getRowItem(position)
            SnackMan.deleteItem(findViewById<CoordinatorLayout>(R.id.activityCoordinatorLayout), item)
            removeItemFromSections(activityList, item)
            resetSectionState()

            if (item is TableViewSection)
                notifyDataSetChanged()
            else
                notifyItemRemoved(position)
        }

        /**
         * Fills the daily header with minute-based labels. Tapping it collapses or expands that
         * section through toggleSection.
         */
        private fun setupDailySummaryViewHolder(holder: ActivityViewHolder, item: TrackingDailyTableSection, position: Int) {

            holder.dailyHeaderTextView.text = item.title
            holder.dailyAmountCountTextView.text = item.countString
            holder.dailyAverageAmountTextView.text = item.avgAmountString
            holder.dailyTotalAmountCountTextView.text = item.totalAmountString
            holder.dailyDataTypeAvgTextView.text = getString(R.string.tracking_daily_mins_avg)
            holder.dailyDataTypeTotalTextView.text = getString(R.string.tracking_daily_mins_total)
            holder.dailySummaryTypeTextView.text = getString(R.string.summary_header_act)

            holder.itemView.setOnClickListener { toggleSection(item, position) }

        }

        /**
         * Tints the summary background with the activity colour. The summary type label comes from
         * the presenter's summaryType.
         */
        private fun setupOverallSummaryViewHolder(holder: ActivityViewHolder, item: TrackingSummaryTableSection, position: Int) {

            holder.summaryRelativeLayout.background.setTint(ContextCompat.getColor(this@ActivitySquared, R.color.colorPrimaryActivity))
            holder.summaryHeaderTextView.text = item.title
            holder.summaryTotalTextView.text = item.totalAmountString
            holder.summaryAmountCountTextView.text = item.countString
            holder.summaryAmountAverageTextView.text = item.avgAmountString
            holder.summaryTypeTextView.text = SharedPresenter.getSummaryTypeString(this@ActivitySquared.presenter.summaryType)
            holder.trackingTypeTextView.text = getString(R.string.summary_header_act)
            holder.summaryDataTypeAvgTextView.text = getString(R.string.tracking_daily_mins_avg)
            holder.summaryDataTypeTotalTextView.text = getString(R.string.tracking_daily_mins_total)
        }

        private fun setupSimpleSectionViewHolder(holder: ActivityViewHolder, item: TableViewSection, position: Int) {
            holder.simpleHeaderTextView.text = item.title
        }

        /**
         * One holder class serves all four layouts. findViewById returns null for ids that are
         * missing from the inflated layout, so only the fields belonging to the row's own layout
         * can be used. Because these are platform types, Kotlin does not force null checks on
         * them.
         */
        inner class ActivityViewHolder(view: View) : HeaderItemDecoration.HeaderViewHolder(view) {
            /**
             * Set on each bind, and read by the media callback to confirm the row still shows the
             * same record.
             */
            var boundItem: Activity? = null

            val summaryHeaderTextView = view.findViewById<TextView>(R.id.listItemSummaryHeaderTextView)
            val summaryAmountCountTextView = view.findViewById<TextView>(R.id.summaryAmountCountTextView)
            val summaryAmountAverageTextView = view.findViewById<TextView>(R.id.summaryAmountAverageTextView)
            val summaryTotalTextView = view.findViewById<TextView>(R.id.summaryTotalAmountTextView)

            val summaryRelativeLayout = view.findViewById<RelativeLayout>(R.id.summaryRelativeLayout)
            val summaryDataTypeAvgTextView = view.findViewById<TextView>(R.id.summaryDataTypeAvgTextView)
            val summaryDataTypeTotalTextView = view.findViewById<TextView>(R.id.summaryDataTypeTotalTextView)
            val summaryTypeTextView = view.findViewById<TextView>(R.id.summaryTypeTextView)
            val trackingTypeTextView = view.findViewById<TextView>(R.id.summaryTypeLabelTextView)

            val dailyHeaderTextView = view.findViewById<TextView>(R.id.listItemSummaryDailyHeaderTextView)
            val dailyAmountCountTextView = view.findViewById<TextView>(R.id.dailySummaryAmountCountTextView)
            val dailyAverageAmountTextView = view.findViewById<TextView>(R.id.dailySummaryAmountAverageTextView)
            val dailyTotalAmountCountTextView = view.findViewById<TextView>(R.id.dailySummaryTotalAmountTextView)
            val dailyDataTypeAvgTextView = view.findViewById<TextView>(R.id.dailySummaryDataTypeAvgTextView)
            val dailyDataTypeTotalTextView = view.findViewById<TextView>(R.id.dailySummaryDataTypeTotalTextView)
            val dailySummaryTypeTextView = view.findViewById<TextView>(R.id.dailySummaryTypeLabelTextView)

            val simpleHeaderTextView = view.findViewById<TextView>(R.id.simpleSectionHeaderTextView)

            val timeTextView = view.findViewById<TextView>(R.id.activityTimeSinceTextView)
            val activityTypeTextView = view.findViewById<TextView>(R.id.activityTypeTextView)
            val durationTextView = view.findViewById<TextView>(R.id.activityDurationTextView)
            val audioImageView = view.findViewById<ImageView>(R.id.activityAudioImageView)
            val videoImageView = view.findViewById<ImageView>(R.id.activityVideoImageView)
            val photoImageView = view.findViewById<ImageView>(R.id.activityPhotoImageView)
            val notesImageView = view.findViewById<ImageView>(R.id.activityNotesImageView)

        }


    }

}

/*
 * Shows bottle feeding records as a sectioned list with floating summary headers, swipe-to-delete,
 * date paging and links to the detail, settings and reminder screens. The activity owns a
 * presenter that builds the table sections. Results come back through updateRecyclerView,
 * setNoRecordsText and setProgressDialogVisibility, which post to the UI thread; the first two
 * apply only while the activity is started and not finishing. The nested adapter picks a view type
 * from each item's exact class and binds overall summaries, daily headers, empty slots and bottle
 * rows. A delete runs from the swipe button to a collapse animation and a snackbar, and the stored
 * record is removed through the presenter only in onSnackbarDismiss. Between onStart and onStop
 * the activity observes CouchLiteMgr and rebuilds the list on Replication notifications.
 */
package com.galbetra.babynursing.bottle

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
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
import com.galbetra.babynursing.model.Bottle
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
import com.galbetra.babynursing.utils.CenteredLinearLayoutManager
import com.galbetra.babynursing.utils.ExpandingAnimator
import com.galbetra.babynursing.utils.HeaderItemDecoration
import com.galbetra.babynursing.utils.SwipeHelper
import com.galbetra.babynursing.utils.TwoDimRecyclerAdapter

import io.github.inflationx.viewpump.ViewPumpContextWrapper

import java.util.ArrayList
import java.util.Observable
import java.util.Observer

import kotlinx.android.synthetic.main.activity_bottle.*

import timber.log.Timber

class BottleActivity : MapActivity(), Observer, AdmobMgr.Listener, BottomDateNavBar.ActivityInterface
{
    // Created during construction, before onCreate runs, so it exists before any view is set up.
    var presenter = BottleActivityPresenter(this)
    // Assigned in setupRecycler, which onCreate calls; finish and onDestroy read it, so they rely
    // on onCreate having reached that step.
    lateinit var mAdapter: BottleRecyclerAdapter
    // Returned from finish through setResult. It stays 0 (RESULT_CANCELED) unless a detail screen
    // returned RESULT_OK during this visit, which sets it to RESULT_OK.
    var resultCode = 0
    // Created once in onCreate, given a new ad in every onResume, and shown from onAdLoaded.
    lateinit var adView: AdView


    // One adapter serves every row kind. getItem can return an overall summary section, a daily
    // section, a Bottle or an EmptySlotData, and getItemViewType tells them apart. Summary and
    // daily items act as headers for the floating header decoration.
    class BottleRecyclerAdapter(var mContext: Context, var mPresenter: BottleActivityPresenter, var mListener: ActivityListener, var recycler: RecyclerView) : TwoDimRecyclerAdapter<BottleRecyclerAdapter.BottleViewHolder>()
    {

        /**
         * Wraps the floating header view in a new holder and keeps it as currentFloatingHeader so
         * headerTapped can forward taps to it. Only summary and daily sections are bound; any
         * other item leaves the view as inflated.
         */
        override fun bindHeaderData(header: View, headerPosition: Int)
        {
            val holder = BottleViewHolder(header)
            currentFloatingHeader = holder

            val item = getItem(headerPosition)

            if (item is TrackingDailyTableSection)
            {
                setupDailySummaryViewHolder(holder, item, headerPosition)
            }
            else if (item is TrackingSummaryTableSection)
            {
                setupOverallSummaryViewHolder(holder, item, headerPosition)
            }
        }

        override fun getActivityListener(): ActivityListener
        {
            return mListener
        }

        override fun headerTapped()
        {
            // For a daily header this runs the expansion toggle that setupDailySummaryViewHolder
            // attached to the view.
            currentFloatingHeader?.itemView?.performClick()
        }

        /**
         * Any type other than the overall summary gets the daily layout, so callers must pass a
         * header position.
         */
        override fun getHeaderLayout(headerPosition: Int): Int
        {
            return if (getItemViewType(headerPosition) == TrackingItemTypes.SummarySection.ordinal)
            {
                R.layout.recycler_summary
            }
            else
            {
                R.layout.recycler_summary_daily
            }
        }

        /**
         * Walks backward from the item to the nearest header, counting the item itself. With
         * headers at 0 and 4, item 6 checks 6, 5 and 4, then returns 4. If no header is found, it
         * returns 0.
         */
        override fun getHeaderPositionForItem(itemPosition: Int): Int
        {
            var itemPosition = itemPosition
            var headerPosition = 0
            do
            {
                if (isHeader(itemPosition))
                {
                    headerPosition = itemPosition
                    break
                }
                itemPosition -= 1
            }
            while (itemPosition >= 0)

            return headerPosition
        }

        override fun isHeader(itemPosition: Int): Boolean
        {
            val itemViewType = getItemViewType(itemPosition)
            return itemViewType == TrackingItemTypes.SummarySection.ordinal || itemViewType == TrackingItemTypes.DailySection.ordinal
        }

        override fun getItemViewType(position: Int): Int
        {
            // The comparison uses exact classes, so a subclass of any of these types falls through
            // to the else branch and is drawn as an empty slot.
            val itemClass = getItem(position).javaClass
            return when
            {
                itemClass == TrackingSummaryTableSection::class.java -> TrackingItemTypes.SummarySection.ordinal
                itemClass == TrackingDailyTableSection::class.java -> TrackingItemTypes.DailySection.ordinal
                itemClass == Bottle::class.java -> TrackingItemTypes.Tracking.ordinal
                itemClass == EmptySlotData::class.java -> TrackingItemTypes.EmptySlot.ordinal
                else ->
                {
                    Timber.e("ELSE HIT, SHOULDNT HAPPEN")
                    TrackingItemTypes.EmptySlot.ordinal
                }
            }
        }

        /**
         * Every assignment clears the base class's section state and redraws the whole list.
         * updateRecyclerView and onSnackbarDismiss both replace the list this way.
         */
        var mBottleList: ArrayList<TableViewSection>? = null
            set(bottleList)
            {
                field = bottleList
                resetSectionState()
                notifyDataSetChanged()
            }

        /**
         * Binds one bottle row. onBindViewHolder has already cleared the click listener, so both
         * listeners are attached again on every bind.
         */
        private fun setupBottleViewHolder(holder: BottleViewHolder, bottle: Bottle, position: Int)
        {
            val v = holder.itemView

            // Passes the row, its bottle and the section that owns it to the base class's toggle
            // handling before any content is filled in.
            animateRowToggle(v, bottle, findTableSectionForCollapsingModel(bottle), position)
            holder.topBorderImageView.visibility = View.VISIBLE
            holder.bottomBorderImageView.visibility = View.VISIBLE
            // The formatted time is lowercased, so an AM/PM marker appears in lower case.
            holder.timeTextView.text = singleHourFormat.format(bottle.startTime).lowercase()
            holder.bottleTypeTextView.text = bottle.bottleType

            // A bottle with no recorded amount is shown as an amount of 0.
            val amtString = mPresenter.getAmountFed(bottle.amountFedInOz?.toFloat() ?: 0f)

            holder.totalTextView.text = amtString
            holder.dataTypeTextView.text = mPresenter.getDataTypeStringFromTrackingSettings()
            holder.notesImageView.visibility = mPresenter.getNotesVisiblity(bottle)

            // Border visibility is decided by SharedPresenter from the bottle id, and it replaces
            // the VISIBLE values set above.
            holder.topBorderImageView.visibility = SharedPresenter.getTopBorderVisibilityForTrackingType(TrackingType.TrackingTypeBottle, bottle.id)
            holder.bottomBorderImageView.visibility = SharedPresenter.getBottomBorderVisibilityForTrackingType(TrackingType.TrackingTypeBottle, bottle.id)


            // The latest media lookup runs on the media handler, ahead of anything already queued.
            // The result is cached on the bottle, so later binds of the same bottle skip the
            // lookup. Views are only touched back on the UI thread, and only while the activity is
            // not finishing and the holder still shows this bottle.
            holder.boundBottle = bottle
            // All three media icons are hidden first. A recycled holder then shows no icon from an
            // earlier bottle while the lookup for this one is pending.
            holder.audioImageView.visibility = View.INVISIBLE
            holder.photoImageView.visibility = View.INVISIBLE
            holder.videoImageView.visibility = View.INVISIBLE
            mediaHandler.postAtFrontOfQueue({
                if (bottle.latestMedia == null)
                {
                    bottle.latestMedia = SharedPresenter.getLatestMediaItemFor(bottle)
                }

                val m = bottle.latestMedia
                (mContext as AppCompatActivity).runOnUiThread {
                    if (!(mContext as AppCompatActivity).isFinishing && m != null && holder.boundBottle === bottle)
                    {
                        if (m is BabyRecording)
                        {
                            onBindViewHolderForRecording(holder.audioImageView, m)
                        }
                        else if (m is BabyPhoto)
                        {
                            // Only PhotoType.Photo counts as a still photo. Every other photoType
                            // value on a BabyPhoto is drawn with the video icon.
                            if (m.photoType == PhotoType.Photo.ordinal)
                            {
                                onBindViewHolderForPhoto(holder.photoImageView, m)
                            }
                            else
                            {
                                onBindViewHolderForVideo(holder.videoImageView, m)
                            }
                        }
                    }
                }
            })

            holder.itemView.setOnClickListener {
                mListener.startDetailActivity(bottle)
            }

            holder.notesImageView.setOnClickListener{
                SharedPresenter.buildNotesAlertDialog(mContext, bottle.notes).show()
            }
        }

        /**
         * Binds a daily header. The same method runs for in-list rows and for the floating copy
         * from bindHeaderData, so both toggle the section at the position they were given.
         */
        private fun setupDailySummaryViewHolder(holder: BottleViewHolder, dailyTableSection: TrackingDailyTableSection, position: Int)
        {
            holder.dailyHeaderTextView.text = dailyTableSection.title
            holder.dailyAmountCountTextView.text = dailyTableSection.countString
            holder.dailyAverageAmountTextView.text = dailyTableSection.avgAmountString
            holder.dailyTotalAmountCountTextView.text = dailyTableSection.totalAmountString
            // The arrow points down (0°) only when expanded is exactly false. Any other value
            // turns it to 180°.
            holder.downwardArrowImageView.rotation = if (dailyTableSection.expanded == false) 0f else 180f
            // Unit labels are the user's volume type followed by " avg" or " total".
            holder.dailySummaryDataTypeAvgTextView.text = mPresenter.getVolumeTypeFromUserSettings() + " avg"
            holder.dailySummaryDataTypeTotalTextView.text = mPresenter.getVolumeTypeFromUserSettings() + " total"
            holder.dailySummaryTypeLabelTextView.text = mContext.getString(R.string.summary_header_feedings)

            holder.itemView.setOnClickListener {
                toggleSectionExpansion(dailyTableSection, position)
            }
        }

        /**
         * Binds the overall summary header. It tints the background with the bottle accent colour
         * and sets no click listener, so after onBindViewHolder clears the listener this row
         * ignores taps.
         */
        private fun setupOverallSummaryViewHolder(holder: BottleViewHolder, overallSummaryTableSection: TrackingSummaryTableSection, position: Int)
        {
            holder.summaryRelativeLayout.background.setTint(ContextCompat.getColor(mContext, R.color.colorAccentBottle))
            holder.summaryHeaderTextView.text = overallSummaryTableSection.title
            holder.summaryTotalTextView.text = overallSummaryTableSection.getTotalAmountString()
            holder.summaryAmountCountTextView.text = overallSummaryTableSection.getCountString()
            holder.summaryAmountAverageTextView.text = overallSummaryTableSection.getAvgAmountString()
            holder.summaryTypeTextView.text = SharedPresenter.getSummaryTypeString(mPresenter.getSummaryType())
            holder.summaryDataTypeAvgTextView.text = mPresenter.getVolumeTypeFromUserSettings() + " avg"
            holder.summaryDataTypeTotalTextView.text = mPresenter.getVolumeTypeFromUserSettings() + " total"
            holder.summaryTypeLabelTextView.text = mContext.getString(R.string.summary_header_feedings)
        }

        /**
         * One holder class is used for every layout. Lookups for ids that are absent from the
         * inflated layout yield null, so each setup method must touch only the fields of its own
         * layout. boundBottle records the bottle last bound, and the async media callback checks
         * it to drop results for a holder that has since been reused.
         */
        class BottleViewHolder(itemView: View) : HeaderItemDecoration.HeaderViewHolder(itemView)
        {
            val summaryTypeTextView = itemView.findViewById<TextView>(R.id.summaryTypeTextView)
            val summaryTotalTextView = itemView.findViewById<TextView>(R.id.summaryTotalAmountTextView)
            val summaryRelativeLayout = itemView.findViewById<RelativeLayout>(R.id.summaryRelativeLayout)
            val summaryHeaderTextView = itemView.findViewById<TextView>(R.id.listItemSummaryHeaderTextView)
            val summaryDataTypeAvgTextView = itemView.findViewById<TextView>(R.id.summaryDataTypeAvgTextView)
            val summaryAmountCountTextView = itemView.findViewById<TextView>(R.id.summaryAmountCountTextView)
            val summaryDataTypeTotalTextView = itemView.findViewById<TextView>(R.id.summaryDataTypeTotalTextView)
            val summaryAmountAverageTextView = itemView.findViewById<TextView>(R.id.summaryAmountAverageTextView)
            val summaryTypeLabelTextView = itemView.findViewById<TextView>(R.id.summaryTypeLabelTextView)
            val downwardArrowImageView = itemView.findViewById<ImageView>(R.id.downwardUpwardArrowImageView)
            val dailyHeaderTextView = itemView.findViewById<TextView>(R.id.listItemSummaryDailyHeaderTextView)
            val dailyAmountCountTextView = itemView.findViewById<TextView>(R.id.dailySummaryAmountCountTextView)
            val dailyAverageAmountTextView = itemView.findViewById<TextView>(R.id.dailySummaryAmountAverageTextView)
            val dailyTotalAmountCountTextView = itemView.findViewById<TextView>(R.id.dailySummaryTotalAmountTextView)
            val dailySummaryDataTypeAvgTextView = itemView.findViewById<TextView>(R.id.dailySummaryDataTypeAvgTextView)
            val dailySummaryDataTypeTotalTextView = itemView.findViewById<TextView>(R.id.dailySummaryDataTypeTotalTextView)
            val dailySummaryTypeLabelTextView = itemView.findViewById<TextView>(R.id.dailySummaryTypeLabelTextView)
            val emptySlotTimeTextView = itemView.findViewById<TextView>(R.id.emptyTimeSlotTextView)
            val notesImageView = itemView.findViewById<ImageView>(R.id.bottleNoteImageView)
            val audioImageView = itemView.findViewById<ImageView>(R.id.bottleAudioImageView)
            val videoImageView = itemView.findViewById<ImageView>(R.id.bottleVideoImageView)
            val photoImageView = itemView.findViewById<ImageView>(R.id.bottlePhotoImageView)

            val timeTextView = itemView.findViewById<TextView>(R.id.recyclerBottleTimeTextView)
            val dataTypeTextView = itemView.findViewById<TextView>(R.id.bottleDataTypeTextView)
            val totalTextView = itemView.findViewById<TextView>(R.id.recyclerBottleTotalTextView)
            val topBorderImageView = itemView.findViewById<ImageView>(R.id.bottleTopBorderImageView)
            val bottleTypeTextView = itemView.findViewById<TextView>(R.id.recyclerBottleTypeTextView)
            val bottomBorderImageView = itemView.findViewById<ImageView>(R.id.bottleBottomBorderImageView)
            var boundBottle: Bottle? = null
        }

        /**
         * Unknown view types get the empty-slot layout, which matches the fallback in
         * getItemViewType.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BottleViewHolder
        {
            return if (viewType == TrackingItemTypes.Tracking.ordinal)
            {
                val layoutView = LayoutInflater.from(mContext).inflate(R.layout.recycler_bottle, parent, false)
                BottleViewHolder(layoutView)
            }
            else if (viewType == TrackingItemTypes.SummarySection.ordinal)
            {
                val layoutView = LayoutInflater.from(mContext).inflate(R.layout.recycler_summary, parent, false)
                BottleViewHolder(layoutView)
            }
            else if (viewType == TrackingItemTypes.DailySection.ordinal)
            {
                val layoutView = LayoutInflater.from(mContext).inflate(R.layout.recycler_summary_daily, parent, false)
                BottleViewHolder(layoutView)
            }
            else if (viewType == TrackingItemTypes.EmptySlot.ordinal)
            {
                val layoutView = LayoutInflater.from(mContext).inflate(R.layout.recycler_empty_time_slot, parent, false)
                BottleViewHolder(layoutView)
            }
            else
            {
                val layoutView = LayoutInflater.from(mContext).inflate(R.layout.recycler_empty_time_slot, parent, false)
                BottleViewHolder(layoutView)
            }
        }

        /**
         * Before the first list is assigned, the base class sees an empty list instead of null.
         */
        override fun getList(): ArrayList<TableViewSection>
        {
            return if (mBottleList == null)
            {
                ArrayList()
            }
            else
            {
                mBottleList!!
            }
        }

        /**
         * Clears the click listener and resets the height to the view's minimum before binding, so
         * nothing carries over from the item the holder showed before.
         */
        override fun onBindViewHolder(holder: BottleViewHolder, position: Int)
        {
            holder.itemView.setOnClickListener(null)
            holder.itemView.layoutParams.height = holder.itemView.minimumHeight

            val item = getItem(position)

            if (item is EmptySlotData)
            {
                holder.emptySlotTimeTextView.text = item.dateString
                animateRowToggle(holder.itemView, item, findTableSectionForCollapsingModel(item), position)
            }
            else if (item is Bottle)
            {
                setupBottleViewHolder(holder, item, position)
            }
            else if (item is TrackingSummaryTableSection)
            {
                setupOverallSummaryViewHolder(holder, item, position)
            }
            else if (item is TrackingDailyTableSection)
            {
                setupDailySummaryViewHolder(holder, item, position)
            }
        }

        override fun onItemMove(fromPosition: Int, toPosition: Int)
        {
            //unused
        }

        /**
         * Does nothing unless the row's view is currently attached. The item is captured before
         * the collapse animation, and its position is looked up again when the animation ends,
         * because positions can shift meanwhile. If the item is gone by then, nothing is removed.
         */
        override fun onItemDismiss(position: Int)
        {
            val viewHolder = recycler.findViewHolderForAdapterPosition(position)
            val view = viewHolder?.itemView
            view?.let {
                val item = getItemAt(position)
                ExpandingAnimator(it, Runnable {
                    val current = positionOf(item)
                    if (current != null) remove(current)
                }).reverse()
            }
        }

        /**
         * Removes the item from the local sections and shows the delete snackbar; the stored
         * record is not touched here. Removing a whole section changes several rows, so the whole
         * list is redrawn. A single row uses notifyItemRemoved. The cast requires the adapter's
         * context to be a BottleActivity.
         */
        private fun remove(position: Int)
        {
            val item = getItemAt(position)
            SnackMan.deleteItem((mContext as BottleActivity).findViewById<CoordinatorLayout>(R.id.bottleCoordinatorLayout), item)
            removeItemFromSections(mBottleList, item)
            resetSectionState()
            if (item is TableViewSection)
            {
                notifyDataSetChanged()
            }
            else
            {
                notifyItemRemoved(position)
            }
        }

        /**
         * A non-null item means the deletion goes through. The bottle alarm is cancelled, the
         * record is removed through the presenter, and the list is reloaded from the presenter's
         * sections. A null item means the sections are rebuilt with true and nothing is removed.
         */
        override fun onSnackbarDismiss(item: Any?, willRefresh: Boolean)
        {
            if (item != null)
            {
                SharedPresenter.cancelAlarm(mContext, TrackingType.TrackingTypeBottle, mContext.getString(R.string.alarm_bottle))
                mPresenter.removeRecord(item, willRefresh)
                mBottleList = mPresenter.mBottleTableSections
                resetSectionState()
            }
            else
            {
                mPresenter.buildTableSections(true)
            }
        }
    }

    // The adapter is created first because the header decoration and the swipe helper both take
    // it. The swipe helper adds a single red underlay button, and tapping it dismisses the row at
    // that position.
    private fun setupRecycler()
    {
        mAdapter = BottleRecyclerAdapter(this, presenter, this, findViewById(R.id.bottleRecyclerView))
        bottleRecyclerView.addItemDecoration(HeaderItemDecoration(bottleRecyclerView, mAdapter))
        bottleRecyclerView.layoutManager = CenteredLinearLayoutManager(this, RecyclerView.VERTICAL, false)
        bottleRecyclerView.adapter = mAdapter

        object : SwipeHelper(this, findViewById(R.id.bottleRecyclerView), mAdapter, false)
        {
            override fun instantiateUnderlayButton(viewHolder: RecyclerView.ViewHolder, underlayButtons: ArrayList<UnderlayButton>)
            {
                underlayButtons.add(UnderlayButton(this@BottleActivity, ContextCompat.getColor(this@BottleActivity, android.R.color.holo_red_light),
                        object : UnderlayButtonClickListener
                        {
                            override fun onClick(pos: Int)
                            {
                                mAdapter.onItemDismiss(pos)
                            }
                        }))
            }
        }
    }

    // The cancel slot shows the baby's name. Add is shown, Done is removed from the layout, and
    // the chart button is hidden, which matches the empty chartTapped.
    private fun setupToolbar()
    {
        setToolbarTitle(this.title.toString())

        val cancelTextView = findViewById<TextView>(R.id.toolbarCancelTextView)
        cancelTextView.text = presenter.getBabyName()

        val addImageView = findViewById<ImageView>(R.id.toolbarAddImageView)
        addImageView.visibility = View.VISIBLE

        val doneTextView = findViewById<TextView>(R.id.toolbarDoneTextView)
        doneTextView.visibility = View.GONE

        val chartImageView = findViewById<ImageView>(R.id.chartImageView)
        chartImageView.visibility = View.INVISIBLE
    }

    @Suppress("UNUSED_PARAMETER")
    fun onCancelClick(v: View?)
    {
        finish()
    }

    @Suppress("UNUSED_PARAMETER")
    override fun chartTapped(v: View)
    {
        //nothing to do, the chart button is hidden on this screen
    }

    // Opens the detail screen with no tracking extra, for a new record. Opening an existing record
    // goes through the overload below, which passes its id.
    private fun startDetailActivity()
    {
        val mIntent = Intent(this, BottleDetailActivity::class.java)
        // REQ_CODE_DETAIL makes onActivityResult rebuild the list when the detail screen returns
        // RESULT_OK.
        startActivityForResult(mIntent, Extra.REQ_CODE_DETAIL.ordinal)
    }

    @Suppress("UNUSED_PARAMETER")
    fun onAddClick(v: View)
    {
        startDetailActivity()
    }

    // Besides refreshing the prev/next labels, this rebuilds the sections with false. onCreate and
    // the settings result both rely on that rebuild.
    override fun updateNextAndPrevButtonText()
    {
        val nextDateTextView = findViewById<TextView>(R.id.nextDateTextView)
        nextDateTextView.text = presenter.nextDateString()

        val prevDateTextView = findViewById<TextView>(R.id.prevDateTextView)
        prevDateTextView.text = presenter.prevDateString()
        presenter.buildTableSections(false)
    }

    fun setToolbarTitle(title: String)
    {
        val titleTextView = findViewById<TextView>(R.id.toolbarTitleTextView)
        titleTextView.text = title
    }

    override fun getTableSections(): ArrayList<TableViewSection>
    {
        return presenter.mBottleTableSections
    }

    // Scrolls smoothly until the given adapter position is visible.
    override fun smoothScrollYBy(position: Int)
    {
        bottleRecyclerView.smoothScrollToPosition(position)
    }

    override fun startDetailActivity(generalTracking: GeneralTracking)
    {
        val mIntent = Intent(this, BottleDetailActivity::class.java)
        // The record id is sent under the KEY_TRACKING_TYPE key.
        mIntent.putExtra(Extra.KEY_TRACKING_TYPE.name, generalTracking.id)
        startActivityForResult(mIntent, Extra.REQ_CODE_DETAIL.ordinal)
    }

    override fun getSubtitleString(): String
    {
        return "bottle"
    }

    override fun getRecyclerView(): RecyclerView
    {
        return findViewById(R.id.bottleRecyclerView)
    }

    // Back goes through finish, so it also returns resultCode and runs the cleanup there.
    override fun onBackPressed()
    {
        finish()
    }

    // Stops the media thread, sets the result and shuts SnackMan down before the activity
    // finishes, then plays the slide-right exit transition.
    override fun finish()
    {
        mAdapter.killMediaThread()
        setResult(resultCode)
        SnackMan.kill()
        super.finish()
        overridePendingTransition(R.animator.animator_slide_right_half, R.animator.animator_slide_right)
    }

    @Suppress("UNUSED_PARAMETER")
    override fun settingsTapped(v: View)
    {
        val mIntent = Intent(this, BottleTrackingSettingActivity::class.java)
        startActivityForResult(mIntent, Extra.REQ_CODE_SETTINGS.ordinal)
    }

    @Suppress("UNUSED_PARAMETER")
    override fun remindersTapped(v: View)
    {
        val mIntent = Intent(this, ReminderActivity::class.java)
        // The reminder screen is told which tracking type it serves through the ordinal of the
        // bottle type.
        mIntent.putExtra(Extra.KEY_ALARM_TYPE.name, TrackingType.TrackingTypeBottle.ordinal)
        startActivity(mIntent)
    }

    @Suppress("UNUSED_PARAMETER")
    override fun nextDateTapped(v: View)
    {
        presenter.onNextDateTapped()
    }

    @Suppress("UNUSED_PARAMETER")
    override fun prevDateTapped(v: View)
    {
        presenter.onPrevDateTapped()
    }

    // Reacts only to Replication notifications. Settings are refreshed before the rebuild, so the
    // rebuilt list uses the replicated settings.
    override fun update(o: Observable?, arg: Any?)
    {
        if (arg is Replication)
        {
            Timber.d("inside update bottle activity")
            SettingsCouchMgr.refreshSettings()
            presenter.buildTableSections(true)
        }
    }

    // Observation spans start to stop, so replication changes are not applied while the screen is
    // stopped.
    override fun onStart()
    {
        CouchLiteMgr.getInstance(StartApp.context).addObserver(this)
        super.onStart()
    }

    override fun onStop()
    {
        // Live timer records are saved before the observer is removed and the activity stops.
        TimerMgr.saveLiveRecords(this)
        CouchLiteMgr.getInstance(StartApp.context).deleteObserver(this)
        super.onStop()
    }

    // The order matters. The content view comes before the toolbar and list setup. setupRecycler
    // must come before SnackMan.initializeThreads, which is handed mAdapter, and before any
    // updateRecyclerView call writes to it; otherwise reading the lateinit field throws.
    // updateNextAndPrevButtonText then triggers the first load.
    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bottle)
        setSupportActionBar(findViewById(R.id.toolbar))
        setupToolbar()
        setupRecycler()
        updateNextAndPrevButtonText()
        adView = AdmobMgr.getInstance(applicationContext).getNewAdView(this)
        overridePendingTransition(R.animator.animator_slide_left, R.animator.animator_slide_left_half)
        SnackMan.initializeThreads(mAdapter)
        RateApp.showDialog(this, "BOTTLE")
    }

    override fun onResume()
    {
        super.onResume()
        // A new ad is requested on every resume. onAdLoaded shows it once it arrives.
        AdmobMgr.getInstance(applicationContext).loadNewAd(findViewById(R.id.adLayout), adView)
    }

    override fun onAdLoaded(adView: AdView)
    {
        // A late load after the screen has stopped or begun finishing is not shown.
        if(this@BottleActivity.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED) && !this@BottleActivity.isFinishing) {
            AdmobMgr.getInstance(applicationContext).showAdmob(findViewById(R.id.adLayout), adView)
        }
    }

    override fun onDestroy()
    {
        super.onDestroy()
        mAdapter.killMediaThread()
        // Clears the listener registered with AdmobMgr so later ad callbacks do not reach this
        // destroyed activity.
        AdmobMgr.getInstance(applicationContext).clearListener()
    }

    override fun attachBaseContext(newBase: Context)
    {
        // Wrapping with ViewPump lets the library intercept view inflation for this activity.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase))
    }

    // May be called off the UI thread. The update is posted to it and dropped if the screen has
    // stopped or is finishing by then.
    override fun setNoRecordsText(visibility: Int, text: String)
    {
        this@BottleActivity.runOnUiThread {
            if(this@BottleActivity.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED) && !this@BottleActivity.isFinishing) {
                noRecordsTextView.visibility = visibility
                noRecordsTextView.text = text
            }
        }
    }

    // Same guard as setNoRecordsText. The base class gets the sections first, and then the adapter
    // list is replaced, which redraws every row.
    override fun updateRecyclerView(tableSections: ArrayList<TableViewSection>)
    {
        this@BottleActivity.runOnUiThread {
            if(this@BottleActivity.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED) && !this@BottleActivity.isFinishing) {
                super.updateRecyclerView(tableSections)
                mAdapter.mBottleList = tableSections
            }
        }
    }

    override fun setProgressDialogVisibility(visibility: Int)
    {
        this@BottleActivity.runOnUiThread {
            // Unlike the two methods above, this applies without a lifecycle check.
            progressBar.visibility = visibility
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)
    {
        // Only RESULT_OK results are handled. A detail result rebuilds the list and marks this
        // screen's own result RESULT_OK. A settings result refreshes settings with false and then
        // updates the date labels, which also rebuilds the list.
        if (resultCode == Activity.RESULT_OK)
        {
            if (requestCode == Extra.REQ_CODE_DETAIL.ordinal)
            {
                presenter.buildTableSections(true)
                this.resultCode = Activity.RESULT_OK
            }
            else if (requestCode == Extra.REQ_CODE_SETTINGS.ordinal)
            {
                presenter.refreshSettings(false)
                updateNextAndPrevButtonText()
            }
        }
    }
}

/*
 * Shows one baby's nursing and bottle records in a list grouped under an overall summary header
 * and daily summary headers, with a live nursing timer panel, date navigation, ads and
 * swipe-to-delete. The presenter builds the table sections, and updateRecyclerView hands them to
 * the adapter's nursingList setter. The adapter maps each item's exact class to a view type and
 * layout, and HeaderItemDecoration uses isHeader, getHeaderPositionForItem and bindHeaderData to
 * draw a floating header. Tapping a breast starts a TimerMgr timer and swaps the timer frame's
 * content. Tick updates then arrive through update(), which TimerMgr and CouchLiteMgr can reach
 * only between onResume and onPause. Detail, timer and settings screens are started for a result,
 * and onActivityResult rebuilds the list or timer panel to match.
 */
package com.galbetra.babynursing.nursing

import android.animation.Animator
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
import androidx.recyclerview.widget.RecyclerView
import com.couchbase.lite.replicator.Replication
import com.google.android.gms.ads.AdView
import com.galbetra.babynursing.R
import com.galbetra.babynursing.StartApp
import com.galbetra.babynursing.alarm.ReminderActivity
import com.galbetra.babynursing.bottle.BottleDetailActivity
import com.galbetra.babynursing.managers.AdmobMgr
import com.galbetra.babynursing.managers.CouchLiteMgr
import com.galbetra.babynursing.managers.TimerMgr
import com.galbetra.babynursing.model.BabyPhoto
import com.galbetra.babynursing.model.BabyRecording
import com.galbetra.babynursing.model.Bottle
import com.galbetra.babynursing.model.EmptySlotData
import com.galbetra.babynursing.model.GeneralTracking
import com.galbetra.babynursing.model.Nursing
import com.galbetra.babynursing.sections.TableViewSection
import com.galbetra.babynursing.settings.SettingsCouchMgr
import com.galbetra.babynursing.shared.ActivityListener
import com.galbetra.babynursing.shared.BottomDateNavBar
import com.galbetra.babynursing.shared.MapActivity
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
import java.util.Observer
import timber.log.Timber

/**
 * Acts as the listener for ad loading, the bottom date bar and the timer buttons. It also observes
 * TimerMgr ticks and CouchLiteMgr replication events.
 */
class NursingActivity : MapActivity(), AdmobMgr.Listener, BottomDateNavBar.ActivityInterface, TimerMgr.ClickEvents, Observer
{
    // Created in onCreate, loaded into the ad layout in onResume and shown by onAdLoaded.
    lateinit var adView: AdView
    // Placeholder layout that fills the timer frame whenever no live nursing exists. It is
    // assigned in onCreate before setupTimerView first uses it.
    private lateinit var mTimerLinearLayout: View
    private lateinit var nursingAdapter: NursingRecyclerAdapter
    // Passed to setResult in finish. It starts at 0, the value of RESULT_CANCELED, and becomes
    // RESULT_OK only after a detail or timer screen returns RESULT_OK.
    private var resultCode: Int = 0
    // Cached timer panel, inflated once by getTimerView, so every swap reuses the same view
    // object.
    private var timerView: View? = null
    // Built at field initialisation, before onCreate runs, and given this activity as its view.
    private val presenter = NursingActivityPresenter(this)
    // True until the first accepted updateRecyclerView call, which fades the list in once and then
    // clears it.
    private var isInitialFade: Boolean = true

    // Adapter over the flattened section list returned by getList. It mixes summary headers, daily
    // headers, nursing rows, bottle rows and empty time slots.
    class NursingRecyclerAdapter(context: Context, activityPresenter: NursingActivityPresenter, listener: ActivityListener, recycler: RecyclerView) : TwoDimRecyclerAdapter<NursingRecyclerAdapter.NursingViewHolder>()
    {
        private val mPresenter = activityPresenter
        private val mContext = context
        private val mListener = listener
        /**
         * Remembers the record each holder was last bound to. The media lookup callback compares
         * against this to tell whether the holder has since been recycled for another row.
         */
        private val holderRecords = HashMap<NursingViewHolder, Any>()
        var recycler: RecyclerView = recycler
        override fun getList() = nursingList

        /**
         * Every assignment, including null, resets the section state and redraws the whole list.
         */
        var nursingList : ArrayList<TableViewSection>? = null
            set(value)
            {
                field = value
                resetSectionState()
                notifyDataSetChanged()
            }

        override fun getActivityListener(): ActivityListener = mListener

        /**
         * Wraps the header view in a new holder each time and keeps it in currentFloatingHeader so
         * headerTapped can click it. Only daily and overall summary items bind data; any other
         * item leaves the header view as inflated.
         */
        override fun bindHeaderData(header: View, headerPosition: Int)
        {
            currentFloatingHeader = NursingViewHolder(header)
            val item = getItem(headerPosition)
            when (item)
            {
                is NursingSectionDaily ->
                    onBindDailySummaryViewHolder(currentFloatingHeader as NursingViewHolder, item, headerPosition)

                is NursingSectionSummary -> onBindOverallSummaryViewHolder(currentFloatingHeader as NursingViewHolder, item, headerPosition)
            }
        }

        /**
         * Uses the same layouts that onCreateViewHolder inflates for these types, so the floating
         * header matches the in-list header. Non-header types get a blank layout.
         */
        override fun getHeaderLayout(headerPosition: Int): Int
        {
            return when (getItemViewType(headerPosition))
            {
                NursingItemTypes.SummarySection.ordinal -> R.layout.recycler_summary
                NursingItemTypes.DailySection.ordinal -> R.layout.recycler_summary_daily
                else -> R.layout.blank_space
            }
        }

        /**
         * Walks backward to the nearest header. For example, with headers at 0 and 4, item 6
         * checks 6, 5 and then 4, and returns 4. If no header is found down to 0, it returns 0.
         */
        override fun getHeaderPositionForItem(itemPosition: Int): Int
        {
            var position = itemPosition
            while (!isHeader(position))
            {
                if (--position < 0)
                {
                    position = 0
                    break
                }
            }
            return position
        }

        /**
         * Compares exact classes, so a subclass of a listed model falls into the else branch and
         * is shown as an empty slot. A null item makes the !! throw. The result is the enum
         * ordinal, which onCreateViewHolder and getHeaderLayout switch on.
         */
        override fun getItemViewType(position: Int): Int
        {
            return getItem(position)!!::class.let {
                when (it)
                {
                    NursingSectionSummary::class -> NursingItemTypes.SummarySection
                    NursingSectionDaily::class -> NursingItemTypes.DailySection
                    Nursing::class -> NursingItemTypes.NursingSection
                    EmptySlotData::class -> NursingItemTypes.EmptySlot
                    Bottle::class -> NursingItemTypes.BottleSection
                    else ->
                    {
                        Timber.e("ELSE HIT, SHOULDNT HAPPEN")
                        NursingItemTypes.EmptySlot
                    }
                }
            }.ordinal
        }

        /**
         * Clicking the floating header runs whatever listener its bind set. For a daily header,
         * that is the section toggle.
         */
        override fun headerTapped()
        {
            currentFloatingHeader?.itemView?.performClick()
        }

        override fun isHeader(itemPosition: Int): Boolean
        {
            return getItemViewType(itemPosition).let {
                it == NursingItemTypes.SummarySection.ordinal ||
                        it == NursingItemTypes.DailySection.ordinal
            }
        }

        /**
         * Rows cannot be reordered, so moves are ignored.
         */
        override fun onItemMove(fromPosition: Int, toPosition: Int)
        {
        }

        /**
         * Holders are recycled, so the previous click listener is cleared and the height is reset
         * to the view's minimum before binding. Summary headers therefore end up with no click
         * listener, because their bind sets none.
         */
        override fun onBindViewHolder(holder: NursingViewHolder, position: Int)
        {
            holder.itemView.setOnClickListener(null)
            holder.itemView.layoutParams.height = holder.itemView.minimumHeight
            holder.itemView.requestLayout()

            val item = getItem(position)
            when (item)
            {
                is Nursing -> onBindNursingViewHolder(holder, item, position)
                is EmptySlotData ->
                {
                    // An empty slot shows only its date string. It still goes through
                    // animateRowToggle so it collapses and expands with its section.
                    holder.emptySlotTimeTextView.text = item.dateString
                    animateRowToggle(holder.itemView, item, findTableSectionForCollapsingModel(item), position)
                }
                is NursingSectionDaily -> onBindDailySummaryViewHolder(holder, item, position)
                is NursingSectionSummary -> onBindOverallSummaryViewHolder(holder, item, position)
                is Bottle -> onBindBottleViewHolder(holder, item, position)
            }

        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NursingViewHolder
        {
            return when (viewType)
            {
                NursingItemTypes.NursingSection.ordinal -> NursingViewHolder(LayoutInflater.from(mContext).inflate(R.layout.recycler_nursing, parent, false))
                NursingItemTypes.SummarySection.ordinal -> NursingViewHolder(LayoutInflater.from(mContext).inflate(R.layout.recycler_summary, parent, false))
                NursingItemTypes.DailySection.ordinal -> NursingViewHolder(LayoutInflater.from(mContext).inflate(R.layout.recycler_summary_daily, parent, false))
                NursingItemTypes.EmptySlot.ordinal -> NursingViewHolder(LayoutInflater.from(mContext).inflate(R.layout.recycler_empty_time_slot, parent, false))
                NursingItemTypes.BottleSection.ordinal -> NursingViewHolder(LayoutInflater.from(mContext).inflate(R.layout.recycler_bottle, parent, false))
                else -> NursingViewHolder(LayoutInflater.from(mContext).inflate(R.layout.recycler_empty_time_slot, parent, false))
            }
        }

        /**
         * Fills a daily header from the section's precomputed strings and the presenter's totals
         * and data-type labels.
         */
        private fun onBindDailySummaryViewHolder(holder: NursingViewHolder, section: NursingSectionDaily, position: Int)
        {
            holder.dailyHeaderTextView.text = section.title
            holder.dailyAmountCountTextView.text = section.bothBreastCountString
            holder.dailyAverageAmountTextView.text = section.bothBreastAvgAmountString
            holder.dailyTotalAmountCountTextView.text = mPresenter.getSummaryTotal(section)
            // The regex replaces every lowercase "s", not only a trailing one. For example, "mins"
            // becomes "min avg", while a label with no "s", such as "oz", is unchanged.
            holder.dailyDataTypeAvgTextView.text = mPresenter.dataTypeStringFromTrackingSettings.replace(Regex("[s]"), " avg")
            holder.dailyDataTypeTotalTextView.text = mPresenter.overallSummaryDataType.replace(Regex("[s]"), " total")
            // Only an explicit false gives 0°. A null expanded flag is drawn like an expanded
            // section, with the arrow turned 180°.
            holder.downwardArrowImageView.rotation = if (section.expanded == false) 0.0f else 180.0f
            holder.dailySummaryTypeLabelTextView.text = mContext.getString(R.string.summary_header_feedings)

            // Tapping a daily header toggles its section using the position captured at bind time.
            holder.itemView.setOnClickListener {
                toggleSection(section, position)
                Timber.d("DailySectionTapped")
            }
        }

        /**
         * Fills the overall summary header and tints its background with the accent colour. It
         * deliberately sets no click listener, since onBindViewHolder has already cleared it.
         */
        private fun onBindOverallSummaryViewHolder(holder: NursingViewHolder, overallSection: NursingSectionSummary, position: Int)
        {
            holder.summaryRelativeLayout.background.setTint(ContextCompat.getColor(mContext, R.color.colorAccent))
            holder.summaryHeaderTextView.text = overallSection.title
            holder.summaryAmountCountTextView.text = overallSection.bothBreastCountString
            holder.summaryAmountAverageTextView.text = overallSection.bothBreastAvgAmountString
            holder.summaryTotalTextView.text = mPresenter.getSummaryTotal(overallSection)
            holder.summaryTypeTextView.text = SharedPresenter.getSummaryTypeString(mPresenter.summaryType)
            holder.summaryDataTypeAvgTextView.text = mPresenter.dataTypeStringFromTrackingSettings.replace(Regex("[s]"), " avg")
            holder.summaryDataTypeTotalTextView.text = mPresenter.overallSummaryDataType.replace(Regex("[s]"), " total")
            holder.summaryTypeLabelTextView.text = mContext.getString(R.string.summary_header_feedings)
        }

        private fun onBindBottleViewHolder(holder: NursingViewHolder, bottle: Bottle, position: Int)
        {
            // Collapses or expands the row to match the state of the section that owns this
            // bottle.
            with(holder.itemView)
            {
                animateRowToggle(this, bottle, findTableSectionForCollapsingModel(bottle), position)
            }


            // Resets visibilities left over from the holder's previous row. The media icons stay
            // hidden until the media lookup below shows one.
            holder.bottleTopBorderImageView.visibility = View.VISIBLE
            holder.bottleBottomBorderImageView.visibility = View.VISIBLE
            holder.bottleAudioImageView.visibility = View.INVISIBLE
            holder.bottlePhotoImageView.visibility = View.INVISIBLE
            holder.bottleVideoImageView.visibility = View.INVISIBLE

            // Formats the start time with the shared hour format and lowercases it, so a formatted
            // "3PM" shows as "3pm".
            holder.bottleTimeTextView.text = singleHourFormat.format(bottle.startTime).lowercase()
            holder.bottleTypeTextView.text = bottle.bottleType
            // Formats with one decimal place, so 4 shows as "4.0". A null amount formats as the
            // text "null".
            holder.bottleTotalTextView.text = String.format("%.1f", bottle.amountFedInOz?.toFloat())
            holder.bottleNotesImageView.visibility = mPresenter.getNotesVisibility(bottle)
            // The bottle unit is always "oz", whatever the tracking settings say.
            holder.bottleDataTypeTextView.text = "oz"

            bottle.let {
                // Border visibility for bottles is looked up with the nursing tracking type, the
                // same as for nursing rows.
                val recordType = TrackingType.TrackingTypeNursing
                holder.bottleTopBorderImageView.visibility = SharedPresenter.getTopBorderVisibilityForTrackingType(recordType, it.id)
                holder.bottleBottomBorderImageView.visibility = SharedPresenter.getBottomBorderVisibilityForTrackingType(recordType, it.id)
            }

            // Recorded before posting the lookup, so the callback can check that the holder still
            // shows this bottle.
            holderRecords[holder] = bottle
            // Fetches the latest media once and caches it on the record, so later binds skip the
            // lookup. The result is applied on the UI thread only if the activity is not finishing
            // and the holder still maps to this same bottle by identity. That check stops a
            // recycled holder from showing another row's icon. The casts require the context to be
            // an AppCompatActivity.
            mediaHandler.postAtFrontOfQueue {
                if (bottle.latestMedia == null)
                {
                    bottle.latestMedia = SharedPresenter.getLatestMediaItemFor(bottle)
                }
                val item = bottle.latestMedia
                (mContext as AppCompatActivity).runOnUiThread {
                    if (!(mContext as AppCompatActivity).isFinishing && holderRecords[holder] === bottle)
                    {
                        when (item){
                            is BabyRecording -> onBindViewHolderForRecording(holder.bottleAudioImageView, item)
                            is BabyPhoto -> {
                                // Any BabyPhoto whose type is not the Photo ordinal is shown with
                                // the video icon.
                                if (item.photoType == PhotoType.Photo.ordinal)
                                {
                                    onBindViewHolderForPhoto(holder.bottlePhotoImageView, item)
                                }
                                else
                                {
                                    onBindViewHolderForVideo(holder.bottleVideoImageView, item)
                                }
                            }
                        }
                    }
                }
            }

            holder.itemView.setOnClickListener {
                mListener.startDetailActivity(bottle)
            }

            // Bottle notes open through SharedPresenter's dialog builder, while nursing notes use
            // the presenter's own builder.
            holder.bottleNotesImageView.setOnClickListener {
                SharedPresenter.buildNotesAlertDialog(mContext, bottle.notes).show()
            }
        }

        /**
         * Binds a nursing row using the same recycle-reset, borders and media-lookup pattern as
         * bottle rows.
         */
        private fun onBindNursingViewHolder(holder: NursingViewHolder, nursing: Nursing, position: Int)
        {
            with(holder.itemView)
            {
                animateRowToggle(this, nursing, findTableSectionForCollapsingModel(nursing), position)
            }


            holder.topBorderImageView.visibility = View.VISIBLE
            holder.bottomBorderImageView.visibility = View.VISIBLE
            holder.audioImageView.visibility = View.INVISIBLE
            holder.photoImageView.visibility = View.INVISIBLE
            holder.videoImageView.visibility = View.INVISIBLE
            holder.notesImageView.visibility = mPresenter.getNotesVisibility(nursing)

            // Lowercases the time string in the same way as bottle rows.
            holder.timeTextView.text = SharedPresenter.getTimeString(singleHourFormat, nursing.startTime).lowercase()
            holder.durationTextView.text = mPresenter.getDurationForNursing(nursing)
            holder.dataTypeTextView.text = mPresenter.dataTypeStringFromTrackingSettings

            // Both the breast label and its colour come from leftBreast alone.
            holder.breastTextView.text = mPresenter.getBreastString(nursing.leftBreast)
            holder.breastTextView.setTextColor(ContextCompat.getColor(mContext, mPresenter.getBreastColorId(nursing.leftBreast)))

            nursing.let {
                val recordType = TrackingType.TrackingTypeNursing
                holder.topBorderImageView.visibility = SharedPresenter.getTopBorderVisibilityForTrackingType(recordType, it.id)
                holder.bottomBorderImageView.visibility = SharedPresenter.getBottomBorderVisibilityForTrackingType(recordType, it.id)
            }

            // Recorded so the media callback below can detect that the holder was rebound to a
            // different record.
            holderRecords[holder] = nursing
            mediaHandler.postAtFrontOfQueue {
                if (nursing.latestMedia == null)
                {
                    nursing.latestMedia = SharedPresenter.getLatestMediaItemFor(nursing)
                }
                val item = nursing.latestMedia
                (mContext as AppCompatActivity).runOnUiThread {
                    if (!(mContext as AppCompatActivity).isFinishing && holderRecords[holder] === nursing)
                    {
                        when (item){
                            is BabyRecording -> onBindViewHolderForRecording(holder.audioImageView, item)
                            is BabyPhoto -> {
                                if (item.photoType == PhotoType.Photo.ordinal)
                                {
                                    onBindViewHolderForPhoto(holder.photoImageView, item)
                                }
                                else
                                {
                                    onBindViewHolderForVideo(holder.videoImageView, item)
                                }
                            }
                        }
                    }
                }
            }

            holder.itemView.setOnClickListener {
                mListener.startDetailActivity(nursing)
            }

            holder.notesImageView.setOnClickListener {
                mPresenter.buildNotesDialog(mContext, nursing.notes).show()
            }
        }

        /**
         * With a record, it deletes the record through the presenter, reloads the list (the setter
         * already redraws it), cancels the nursing alarm and resets the section state again. With
         * no record, it only rebuilds the sections, keeping the expanded ones open.
         */
        override fun onSnackbarDismiss(item: Any?, willRefresh: Boolean)
        {
            if (item != null)
            {
                mPresenter.removeRecord(item, willRefresh)
                nursingList = mPresenter.nursingTableSections
                SharedPresenter.cancelAlarm(mContext, TrackingType.TrackingTypeNursing, mContext.getString(R.string.alarm_nursing))
                resetSectionState()
            }
            else
            {
                mPresenter.buildTableSectionsWithExpandedSections()
            }
        }

        override fun onItemDismiss(position: Int)
        {
            // Only rows with a bound view holder can be removed. For any other position this
            // returns without deleting. The removal is handed to ExpandingAnimator and runs from
            // its reversed animation, at the row item's current position.
            with(recycler.findViewHolderForAdapterPosition(position))
            {
                val itemView = this?.itemView ?: return
                val item = getRowItem(position)
                ExpandingAnimator(itemView, {
                    // The item is looked up again when the animation ends, because positions may
                    // have shifted meanwhile. If the item is no longer in the list, nothing is
                    // removed.
                    val current = positionOf(item)
                    if (current != null) remove(current)
                }).reverse()
            }
        }

        /**
         * Hands the item to SnackMan with the coordinator layout before removing it from the
         * sections. Assigning nursingList already redraws everything; removing a single row adds
         * notifyItemRemoved on top of that. The context must be this NursingActivity, or the cast
         * throws.
         */
        private fun remove(position: Int)
        {
            val itemToDelete: Any = getRowItem(position)
            val activity = mContext as NursingActivity
            SnackMan.deleteItem(activity.findViewById<CoordinatorLayout>(R.id.nursingCoordinatorLayout), itemToDelete)
            nursingList = removeItemFromSections(nursingList, itemToDelete)
            if (itemToDelete is TableViewSection)
                notifyDataSetChanged()
            else
                notifyItemRemoved(position)
        }

        /**
         * View types are these ordinals. A new type needs a branch in getItemViewType,
         * onCreateViewHolder and getHeaderLayout to be given its own layout.
         */
        enum class NursingItemTypes
        {
            SummarySection,
            DailySection,
            NursingSection,
            EmptySlot,
            BottleSection
        }

        /**
         * One holder class serves every row kind and looks up the views of all layouts. Each bind
         * method touches only the views that belong to its own layout.
         */
        class NursingViewHolder(itemView: View) : HeaderItemDecoration.HeaderViewHolder(itemView)
        {
            val summaryHeaderTextView: TextView = itemView.findViewById(R.id.listItemSummaryHeaderTextView)
            val summaryAmountCountTextView: TextView = itemView.findViewById(R.id.summaryAmountCountTextView)
            val summaryAmountAverageTextView: TextView = itemView.findViewById(R.id.summaryAmountAverageTextView)
            val summaryTotalTextView: TextView = itemView.findViewById(R.id.summaryTotalAmountTextView)
            val summaryRelativeLayout: RelativeLayout = itemView.findViewById(R.id.summaryRelativeLayout)

            val summaryDataTypeAvgTextView: TextView = itemView.findViewById(R.id.summaryDataTypeAvgTextView)
            val summaryDataTypeTotalTextView: TextView = itemView.findViewById(R.id.summaryDataTypeTotalTextView)
            val summaryTypeTextView: TextView = itemView.findViewById(R.id.summaryTypeTextView)
            val summaryTypeLabelTextView: TextView = itemView.findViewById(R.id.summaryTypeLabelTextView)

            val dailyHeaderTextView: TextView = itemView.findViewById(R.id.listItemSummaryDailyHeaderTextView)
            val dailyAmountCountTextView: TextView = itemView.findViewById(R.id.dailySummaryAmountCountTextView)
            val dailyAverageAmountTextView: TextView = itemView.findViewById(R.id.dailySummaryAmountAverageTextView)
            val dailyTotalAmountCountTextView: TextView = itemView.findViewById(R.id.dailySummaryTotalAmountTextView)
            val dailyDataTypeAvgTextView: TextView = itemView.findViewById(R.id.dailySummaryDataTypeAvgTextView)
            val dailyDataTypeTotalTextView: TextView = itemView.findViewById(R.id.dailySummaryDataTypeTotalTextView)
            val dailySummaryTypeLabelTextView: TextView = itemView.findViewById(R.id.dailySummaryTypeLabelTextView)
            val downwardArrowImageView: ImageView = itemView.findViewById(R.id.downwardUpwardArrowImageView)

            val emptySlotTimeTextView: TextView = itemView.findViewById(R.id.emptyTimeSlotTextView)

            val timeTextView: TextView = itemView.findViewById(R.id.nursingTimeTextView)
            val durationTextView: TextView = itemView.findViewById(R.id.nursingValueTextView)
            val dataTypeTextView: TextView = itemView.findViewById(R.id.nursingDataTypeTextView)
            val breastTextView: TextView = itemView.findViewById(R.id.nursingBreastTextView)

            val topBorderImageView: ImageView = itemView.findViewById(R.id.topBorderImageView)
            val bottomBorderImageView: ImageView = itemView.findViewById(R.id.bottomBorderImageView)

            val notesImageView: ImageView = itemView.findViewById(R.id.nursingNoteImageView)
            val audioImageView: ImageView = itemView.findViewById(R.id.nursingAudioImageView)
            val videoImageView: ImageView = itemView.findViewById(R.id.nursingVideoImageView)
            val photoImageView: ImageView = itemView.findViewById(R.id.nursingPhotoImageView)

            val bottleTimeTextView: TextView = itemView.findViewById(R.id.recyclerBottleTimeTextView)
            val bottleTotalTextView: TextView = itemView.findViewById(R.id.recyclerBottleTotalTextView)
            val bottleTypeTextView: TextView = itemView.findViewById(R.id.recyclerBottleTypeTextView)

            val bottleNotesImageView: ImageView = itemView.findViewById(R.id.bottleNoteImageView)
            val bottleAudioImageView: ImageView = itemView.findViewById(R.id.bottleAudioImageView)
            val bottleVideoImageView: ImageView = itemView.findViewById(R.id.bottleVideoImageView)
            val bottlePhotoImageView: ImageView = itemView.findViewById(R.id.bottlePhotoImageView)

            val bottleTopBorderImageView: ImageView = itemView.findViewById(R.id.bottleTopBorderImageView)
            val bottleBottomBorderImageView: ImageView = itemView.findViewById(R.id.bottleBottomBorderImageView)
            val bottleDataTypeTextView: TextView = itemView.findViewById(R.id.bottleDataTypeTextView)
        }
    }

    // Switches the pause button to the play image and fades the paused label in from transparent
    // over 400 ms. It then dims the duration text, setting alpha to 0.5 right away and animating
    // toward 0.2.
    private fun beginPauseAnimation()
    {
        Timber.d("beginnging pause anim")
        findViewById<ImageButton>(R.id.timerPauseButton).setImageDrawable(getDrawable(R.drawable.btn_circle_play))

        findViewById<TextView>(R.id.timerPausedTextView).visibility = View.VISIBLE
        findViewById<TextView>(R.id.timerPausedTextView).alpha = 0.0f

        findViewById<TextView>(R.id.timerPausedTextView).animate().alpha(0.0f).alphaBy(1.0f).setListener(null).setDuration(400).start()
        findViewById<AutoResizeTextView>(R.id.timerDurationTextView).animate().alpha(0.2f).setDuration(400).start()
        findViewById<AutoResizeTextView>(R.id.timerDurationTextView).alpha = 0.5f
    }

    // Opens the live nursing record for this baby in the detail screen as a timer request, so
    // onActivityResult handles it through the timer branch.
    override fun onTimerDetailTapped(v: View)
    {
        startDetailActivityForTimer(TimerMgr.liveNursing(presenter.tempBaby.id))
    }

    // Toggles the live timer and plays the matching animation. Which branch runs depends on
    // TimerMgr's paused state before the tap.
    override fun onTimerPauseTapped(v: View)
    {
        with(presenter.tempBaby)
        {
            if (TimerMgr.isLiveNursingPaused(this))
            {
                TimerMgr.resumeNursingTimer(this, this@NursingActivity)
                beginResumeAnimation()
            }
            else
            {
                TimerMgr.pauseNursingTimer(this, this@NursingActivity)
                beginPauseAnimation()
            }
        }
    }

    // Restores the placeholder panel and stops the timer, then opens the detail screen for the
    // live record. If liveNursing returns null, the detail screen opens without an id.
    override fun onTimerStopTapped(v: View)
    {
        replaceTimerView(mTimerLinearLayout)
        with(presenter.tempBaby)
        {
            TimerMgr.stopNursingTimer(this, this@NursingActivity)
            startDetailActivityForTimer(TimerMgr.liveNursing(id))
        }
    }

    // Right breast maps to isLeft = false.
    fun onRightBreastTapped(v: View)
    {
        onBreastTapped(false)
    }

    // Left breast maps to isLeft = true.
    fun onLeftBreastTapped(v: View)
    {
        onBreastTapped(true)
    }

    override fun chartTapped(v: View)
    {
        startActivity(Intent(this, NursingGraphActivity::class.java))
    }

    override fun prevDateTapped(v: View)
    {
        presenter.onPrevDateTapped()
    }

    override fun remindersTapped(v: View)
    {
        startActivity(Intent(this, ReminderActivity::class.java).putExtra(Extra.KEY_ALARM_TYPE.name, TrackingType.TrackingTypeNursing.ordinal))
    }

    override fun nextDateTapped(v: View)
    {
        presenter.onNextDateTapped()
    }

    // Back and cancel both end up here. It stops the adapter's media thread, reports resultCode,
    // shuts down SnackMan and then plays the slide-out transition.
    override fun finish()
    {
        nursingAdapter.killMediaThread()
        setResult(resultCode)
        SnackMan.kill()
        super.finish()
        overridePendingTransition(R.animator.animator_slide_right_half, R.animator.animator_slide_right)
    }

    // RESULT_OK from a detail or timer screen refreshes the breast arrows and the list and marks
    // this screen's result as RESULT_OK. RESULT_OK from settings reloads the settings and date
    // labels. A cancelled timer screen only rebuilds the timer panel.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)
    {
        super.onActivityResult(requestCode, resultCode, data)
        when (resultCode)
        {
            RESULT_OK -> when (requestCode)
            {
                Extra.REQ_CODE_DETAIL.ordinal ->
                {
                    setupBreastView()
                    presenter.buildTableSectionsWithExpandedSections()
                    this.resultCode = RESULT_OK
                }

                Extra.REQ_CODE_SETTINGS.ordinal ->
                {
                    Timber.d("onActivityResult: Nursing req code: settings")
                    presenter.refreshNursingSettings()
                    // updateNextAndPrevButtonText also rebuilds the table sections, so the list
                    // reflects the new settings.
                    updateNextAndPrevButtonText()
                }

                Extra.REQ_CODE_TIMER.ordinal ->
                {
                    setupBreastView()
                    setupTimerView()
                    presenter.buildTableSectionsWithExpandedSections()
                    this.resultCode = RESULT_OK
                }
            }
            RESULT_CANCELED -> when (requestCode)
            {
                Extra.REQ_CODE_TIMER.ordinal -> setupTimerView()
            }

        }
    }

    // isAtLeast(INITIALIZED) is false only in the DESTROYED state, so the ad is shown in any live
    // state unless the activity is finishing.
    override fun onAdLoaded(adView: AdView)
    {
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.INITIALIZED) && !isFinishing)
        {
            AdmobMgr.getInstance(applicationContext).showAdmob(findViewById(R.id.adLayout), adView)
        }
    }

    // Empties the timer frame, inserts the given view and fades it in over 300 ms after a 100 ms
    // delay. If the frame is missing, the view is still faded but never added.
    private fun replaceTimerView(view: View)
    {
        findViewById<FrameLayout>(R.id.timerFrameLayout)?.removeAllViews()
        findViewById<FrameLayout>(R.id.timerFrameLayout)?.addView(view)

        view.alpha = 0.0f
        view.animate().alphaBy(1.0f).setDuration(300).setStartDelay(100).start()
    }

    // May be called off the main thread, so the change is posted to the UI thread.
    override fun setProgressDialogVisibility(visibility: Int)
    {
        runOnUiThread { findViewById<ProgressBar>(R.id.progressBar).visibility = visibility }
    }

    // Skipped once the activity is destroyed or finishing, because the presenter may call this
    // after the screen has closed.
    override fun setNoRecordsText(visibility: Int, text: String)
    {
        runOnUiThread {
            if (lifecycle.currentState.isAtLeast(Lifecycle.State.INITIALIZED) && !isFinishing)
            {
                findViewById<TextView>(R.id.noRecordsTextView).visibility = visibility
                findViewById<TextView>(R.id.noRecordsTextView).text = text
            }
        }
    }

    fun onAddClick(v: View)
    {
        startDetailActivity()
    }

    override fun onBackPressed()
    {
        finish()
    }

    // Swaps in the timer panel only when TimerMgr reports that a timer was started.
    fun onBreastTapped(isLeft: Boolean)
    {
        if (TimerMgr.startNursingTimer(presenter.tempBaby, isLeft, this))
        {
            replaceTimerView(getTimerView()!!)
        }
    }

    fun onCancelClick(v: View?)
    {
        finish()
    }

    // The adapter is created in setupRecycler before updateNextAndPrevButtonText asks the
    // presenter to build sections. mTimerLinearLayout is assigned before setupTimerView reads it.
    // SnackMan is given the adapter last, once it exists.
    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_nursing)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        setupToolbar()
        setupRecycler()
        updateNextAndPrevButtonText()

        mTimerLinearLayout = findViewById<View>(R.id.timerLinearLayout) as LinearLayout
        isInitialFade = true

        setupTimerView()

        overridePendingTransition(R.animator.animator_slide_left, R.animator.animator_slide_left_half)

        adView = AdmobMgr.getInstance(applicationContext).getNewAdView(this)
        SnackMan.initializeThreads(nursingAdapter)
    }

    // Stops the adapter's media thread again, in case finish was not called, and detaches the ad
    // listener.
    override fun onDestroy()
    {
        super.onDestroy()
        nursingAdapter.killMediaThread()
        AdmobMgr.getInstance(applicationContext).clearListener()
    }

    // Saves the live timer records and stops observing, so update() never runs while the screen is
    // paused. This pairs with the registrations in onResume.
    override fun onPause()
    {
        super.onPause()
        TimerMgr.saveLiveRecords(this)
        TimerMgr.deleteObserver(this)
        CouchLiteMgr.getInstance(StartApp.context).deleteObserver(this)
    }

    // Re-registers the observers removed in onPause and refreshes the last-breast arrows, since
    // the timer may have changed elsewhere.
    override fun onResume()
    {
        super.onResume()
        TimerMgr.addObserver(this)
        CouchLiteMgr.getInstance(StartApp.context).addObserver(this)
        setupBreastView()

        AdmobMgr.getInstance(applicationContext).loadNewAd(findViewById(R.id.adLayout), adView)
    }

    override fun getSubtitleString(): String
        = "nursing"

    // Only nursing and bottle records open a detail screen. Any other tracking type is ignored.
    override fun startDetailActivity(generalTracking: GeneralTracking)
    {
        val intent = when (generalTracking)
        {
            is Nursing ->
            {
                Intent(this, NursingDetailActivity::class.java).apply {
                    putExtra(Extra.KEY_TRACKING_TYPE.name, generalTracking.id)
                }
            }
            is Bottle ->
                Intent(this, BottleDetailActivity::class.java).apply {
                    putExtra(Extra.KEY_TRACKING_TYPE.name, generalTracking.id)
                }

            else -> null
        }

        intent?.let {
            startActivityForResult(it, Extra.REQ_CODE_DETAIL.ordinal)
        }
    }

    // Builds the adapter over this activity's recycler, adds the floating-header decoration and
    // attaches swipe handling. Swiping reveals one red button whose click deletes the row through
    // onItemDismiss.
    private fun setupRecycler()
    {
        nursingAdapter = NursingRecyclerAdapter(this, presenter, this, recyclerView)
        recyclerView.addItemDecoration(HeaderItemDecoration(recyclerView, nursingAdapter))

        recyclerView.layoutManager = CenteredLinearLayoutManager(this, RecyclerView.VERTICAL, false)
        recyclerView.adapter = nursingAdapter
        object : SwipeHelper(this, recyclerView, nursingAdapter, false)
        {
            override fun instantiateUnderlayButton(viewHolder: RecyclerView.ViewHolder, underlayButtons: ArrayList<SwipeHelper.UnderlayButton>)
            {
                underlayButtons.add(
                        SwipeHelper.UnderlayButton(this@NursingActivity, ContextCompat.getColor(this@NursingActivity, android.R.color.holo_red_light),
                                object : SwipeHelper.UnderlayButtonClickListener
                                {
                                    override fun onClick(pos: Int)
                                    {
                                        Timber.d("trashcan clicked")
                                        nursingAdapter.onItemDismiss(pos)
                                    }
                                }))
            }
        }

    }

    private fun setupToolbar()
    {
        setToolbarTitle(title.toString())
        findViewById<TextView>(R.id.toolbarCancelTextView).text = presenter.getBabyName()
        findViewById<ImageView>(R.id.toolbarAddImageView).visibility = View.VISIBLE
        findViewById<TextView>(R.id.toolbarDoneTextView).visibility = View.GONE
    }

    // Opens an empty detail screen to add a record. Its result follows the detail branch of
    // onActivityResult.
    private fun startDetailActivity()
    {
        startActivityForResult(Intent(this, NursingDetailActivity::class.java), Extra.REQ_CODE_DETAIL.ordinal)
    }

    // A null record still opens the detail screen, just without an id extra.
    private fun startDetailActivityForTimer(nursing: Nursing?)
    {
        val intent = Intent(this, NursingDetailActivity::class.java)
        if (nursing != null)
        {
            intent.putExtra(Extra.KEY_TRACKING_TYPE.name, nursing.id)
        }
        startActivityForResult(intent, Extra.REQ_CODE_TIMER.ordinal)
    }

    // Runs on the UI thread and is ignored once the activity is destroyed or finishing. The
    // adapter setter already redraws, so the second notify repeats that. Only the first accepted
    // update fades the list in, over 500 ms.
    override fun updateRecyclerView(tableSections: ArrayList<TableViewSection>)
    {
        runOnUiThread {
            if (lifecycle.currentState.isAtLeast(Lifecycle.State.INITIALIZED) && !isFinishing)
            {
                super.updateRecyclerView(tableSections)
                setupBreastView()

                nursingAdapter.nursingList = tableSections
                nursingAdapter.notifyDataSetChanged()

                if (isInitialFade)
                {
                    findViewById<RecyclerView>(R.id.nursingRecyclerView).alpha = 0.0f
                    findViewById<RecyclerView>(R.id.nursingRecyclerView).animate().alphaBy(1.0f).setDuration(500).setInterpolator(DecelerateInterpolator(1.0f)).start()
                    isInitialFade = false
                }
            }
        }
    }

    // With a live nursing, it shows the cached timer panel, sets its pause state and writes the
    // current duration. Otherwise it shows the placeholder.
    private fun setupTimerView()
    {
        if (TimerMgr.hasLiveNursing(presenter.babyId))
        {
            replaceTimerView(getTimerView()!!)
            if (TimerMgr.isLiveNursingPaused(presenter.tempBaby))
            {
                beginPauseAnimation()
            }
            else
            {
                beginResumeAnimation()
            }

            findViewById<AutoResizeTextView>(R.id.timerDurationTextView).text = TimerMgr.nursingDurationString(presenter.babyId)
        }
        else
        {
            replaceTimerView(mTimerLinearLayout)
        }
    }

    fun setToolbarTitle(title: String)
    {
        findViewById<TextView>(R.id.toolbarTitleTextView).text = title
    }

    // Switches the button back to the pause image and fades the paused label out over 400 ms,
    // hiding it when the fade ends. It restores the duration text to full opacity.
    private fun beginResumeAnimation()
    {
        Timber.d("beginnging resume anim")
        findViewById<ImageButton>(R.id.timerPauseButton).setImageDrawable(getDrawable(R.drawable.btn_circle_pause))
        findViewById<TextView>(R.id.timerPausedTextView).animate().alpha(1.0f).alphaBy(-1.0f).setDuration(400).setListener(object : Animator.AnimatorListener
        {
            override fun onAnimationRepeat(animation: Animator)
            {
            }

            override fun onAnimationEnd(animation: Animator)
            {
                findViewById<TextView>(R.id.timerPausedTextView).visibility = View.INVISIBLE
                Timber.d("timer paused on anim end")
            }

            override fun onAnimationCancel(animation: Animator)
            {
            }

            override fun onAnimationStart(animation: Animator)
            {
            }

        }).start()

        findViewById<AutoResizeTextView>(R.id.timerDurationTextView).animate().alpha(1.0f).setDuration(400).start()
        findViewById<AutoResizeTextView>(R.id.timerDurationTextView).alpha = 1.0f
    }

    // Runs only when no timer is live. It hides both arrows, then shows the left one if the latest
    // nursing used the left breast. Otherwise it shows the right one, including when there is no
    // latest nursing. With a live timer, the arrows are left as they were.
    private fun setupBreastView()
    {
        if (!TimerMgr.hasLiveNursing(presenter.babyId))
        {
            findViewById<ImageView>(R.id.lastArrowRight)?.visibility = View.INVISIBLE
            findViewById<ImageView>(R.id.lastArrowLeft)?.visibility = View.INVISIBLE

            val latestNursing = presenter.latestNursing
            val view = if (latestNursing?.leftBreast == true)
            {
                findViewById<ImageView>(R.id.lastArrowLeft)
            }
            else
            {
                findViewById<ImageView>(R.id.lastArrowRight)
            } ?: return

            view.visibility = View.VISIBLE
        }
    }

    // Ignored unless the activity is RESUMED. Timer ticks arrive as a map and update the duration
    // text only if they are for a nursing timer of this baby; a missing key compares as "null". A
    // replication event reloads the settings and rebuilds the list.
    override fun update(o: Observable?, arg: Any)
    {
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED))
            when (arg)
            {
                is HashMap<*, *> ->
                {
                    if (arg[Extra.KEY_TIMER_TYPE.name].toString() == TimerType.Nursing.name && arg[Extra.KEY_BABY_ID.name].toString() == presenter.babyId)
                    {
                        val duration = arg[Extra.KEY_TIMER_DURATION.name] as? String
                        runOnUiThread {
                            if (!isFinishing)
                            {
                                findViewById<FrameLayout>(R.id.timerFrameLayout)?.findViewById<AutoResizeTextView>(R.id.timerDurationTextView)?.text = duration
                            }
                        }
                    }
                }

                is Replication ->
                {
                    SettingsCouchMgr.refreshSettings()
                    presenter.buildTableSectionsWithExpandedSections()
                }
            }
    }

    override fun getRecyclerView(): RecyclerView
        = findViewById(R.id.nursingRecyclerView)
    // A renamed JVM getter keeps this property from clashing with the getRecyclerView override.
    private val recyclerView @JvmName("recyclerViewOf") get() = getRecyclerView()

    override fun getTableSections(): ArrayList<TableViewSection>
        = presenter.nursingTableSections

    // Scrolls by 20 dp per position, with a minimum of 2 positions. For example, position 5 at
    // density 2.0 scrolls 200 px, and position 0 scrolls 80 px.
    override fun smoothScrollYBy(position: Int)
    {
        val scrollPosition = if (position < 2) 2 else position
        recyclerView.smoothScrollBy(0, ((scrollPosition) * 20 * resources.displayMetrics.density).toInt(), DecelerateInterpolator())
    }

    // Updates both date labels and then rebuilds the sections for the current date.
    override fun updateNextAndPrevButtonText()
    {
        findViewById<TextView>(R.id.nextDateTextView).text = presenter.nextDateString()
        findViewById<TextView>(R.id.prevDateTextView).text = presenter.prevDateString()
        presenter.buildTableSections()
    }

    // Inflates the timer panel once against the frame for layout params, without attaching it;
    // replaceTimerView attaches it later.
    private fun getTimerView() : View?
    {
        if (timerView == null)
        {
            timerView = layoutInflater.inflate(R.layout.content_timer, findViewById(R.id.timerFrameLayout), false)
        }
        return timerView
    }

    override fun settingsTapped(v: View)
    {
        startActivityForResult(Intent(this, NursingTrackingSettingsActivity::class.java), Extra.REQ_CODE_SETTINGS.ordinal)
    }

    // Wraps the base context with ViewPump so its inflation interceptors apply to this activity's
    // views.
    override fun attachBaseContext(newBase: Context)
    {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase))
    }


}

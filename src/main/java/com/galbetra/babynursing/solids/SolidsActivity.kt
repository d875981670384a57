/*
 * Shows the current baby's solids feeding records as a sectioned list with floating headers, a
 * search filter, swipe-to-delete and previous/next date buttons. The presenter builds the sections
 * and pushes them back through updateRecyclerView, whose assignment to the adapter resets section
 * state and rebinds every row. Search filtering runs on a background executor, and a generation
 * counter lets only the newest query's result reach the adapter. A deleted row first collapses,
 * then goes to SnackMan. When the snackbar is dismissed, the presenter removes the record. Detail
 * and settings screens report back through onActivityResult, and finish passes resultCode on to
 * the caller.
 */
package com.galbetra.babynursing.solids

import android.app.Activity
import android.app.SearchManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView

import com.couchbase.lite.replicator.Replication
import com.google.android.gms.ads.AdView
import com.galbetra.babynursing.R
import com.galbetra.babynursing.alarm.ReminderActivity
import com.galbetra.babynursing.executor.DefaultExecutorSupplier
import com.galbetra.babynursing.managers.AdmobMgr
import com.galbetra.babynursing.model.BabyPhoto
import com.galbetra.babynursing.model.BabyRecording
import com.galbetra.babynursing.model.CurrentBaby
import com.galbetra.babynursing.model.GeneralTracking
import com.galbetra.babynursing.model.Solids
import com.galbetra.babynursing.sections.TableViewSection
import com.galbetra.babynursing.settings.SettingsCouchMgr
import com.galbetra.babynursing.shared.ActivityListener
import com.galbetra.babynursing.shared.BottomDateNavBar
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

import java.util.Observable
import java.util.Observer

import kotlinx.android.synthetic.main.activity_solids.*

import timber.log.Timber

class SolidsActivity : AppCompatActivity(), ActivityListener, AdmobMgr.Listener, BottomDateNavBar.ActivityInterface, Observer {
    /**
     * Starts at 0, which equals Activity.RESULT_CANCELED. It becomes RESULT_OK once a detail
     * screen returns OK, and finish hands it to setResult.
     */
    private var resultCode: Int = 0
    /**
     * Built at field initialisation with this activity as its listener, so it exists before
     * onCreate runs.
     */
    private val presenter = SolidsActivityPresenter(this)
    /**
     * Assigned in setupRecycler. finish, onDestroy and SnackMan.initializeThreads read it, so they
     * depend on onCreate having run setupRecycler first.
     */
    lateinit var adapter: SolidsRecyclerAdapter
    /**
     * Identifies the newest query. Typing "ap" gives generation 1 and "app" gives 2, so if the
     * filter for "ap" finishes last, 1 != 2 and its sections are dropped. Both increments and the
     * comparison run on the UI thread, so no locking is needed.
     */
    private var searchGeneration = 0

    private fun search(searchString: String){
        // Filtering runs on a background thread; only the result for the latest query is handed
        // to updateRecyclerView on the UI thread.
        val generation = ++searchGeneration
        DefaultExecutorSupplier.getInstance().forBackgroundTasks().execute({
            val sections = presenter.filteredTableSections(searchString)
            runOnUiThread {
                if (generation == searchGeneration) {
                    updateRecyclerView(sections)
                }
            }
        })
    }

    /**
     * Attaches a HeaderItemDecoration fed by the adapter for the floating section header. It wires
     * a SwipeHelper whose single underlay button starts the delete animation, and it requests the
     * first section build.
     */
    private fun setupRecycler(){
        adapter = SolidsRecyclerAdapter()
        solidsRecyclerView.addItemDecoration(HeaderItemDecoration(solidsRecyclerView, adapter))
        solidsRecyclerView.layoutManager = CenteredLinearLayoutManager(this, RecyclerView.VERTICAL, false)
        solidsRecyclerView.adapter = adapter
        solidsRecyclerView.isLongClickable = false
        val mSwipeHelper = object: SwipeHelper(this, solidsRecyclerView, adapter, false) {
            override fun instantiateUnderlayButton(viewHolder: RecyclerView.ViewHolder, underlayButtons: ArrayList<UnderlayButton>) {
                // The red button's click receives the swiped adapter position. onItemDismiss then
                // collapses and removes that row.
                underlayButtons.add(UnderlayButton(this@SolidsActivity, ContextCompat.getColor(this@SolidsActivity, android.R.color.holo_red_light), UnderlayButtonClickListener { pos ->
                    Timber.d("trashcan clicked")
                    adapter.onItemDismiss(pos)
                }))
            }
        }

        // This build must come after the adapter is assigned, because its result arrives through
        // updateRecyclerView, which writes into the adapter.
        presenter.buildSimpleSections()
    }

    /**
     * Not iconified by default, so the field stays expanded. Each text change either restores the
     * full list or starts a background filter.
     */
    private fun setupSearch(){
        val searchManager = getSystemService(Context.SEARCH_SERVICE) as SearchManager
        solidsSearchView.setSearchableInfo(searchManager.getSearchableInfo(componentName))
        solidsSearchView.setIconifiedByDefault(false)
        solidsSearchView.queryHint = "Search"
        solidsSearchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {

            override fun onQueryTextSubmit(query: String): Boolean {
                // Returning false leaves the submit action to SearchView's default handling.
                // Filtering happens only on text change.
                return false
            }

            override fun onQueryTextChange(newText: String): Boolean {

                // Clearing the query bumps the generation first, so a filter still running for the
                // old text can't overwrite the restored full list. The full list is then shown at
                // once, with no background step.
                if(newText == ""){
                    searchGeneration++
                    updateRecyclerView(presenter.solidsTableSections)
                }
                else{
                    search(newText)
                }
                return true
            }
        })
    }

    /**
     * The cancel label shows the current baby's name, the add icon is shown and done is hidden.
     * The chart icon is INVISIBLE, so it keeps its layout space but can't be seen.
     */
    private fun setupToolbar(){
        setToolbarTitle(title.toString())
        toolbarCancelTextView.text = CurrentBaby.getInstance().name
        toolbarAddImageView.visibility = View.VISIBLE
        toolbarDoneTextView.visibility = View.GONE
        chartImageView.visibility = View.INVISIBLE
    }

    /**
     * Wraps the base context with ViewPump so view inflation in this activity goes through
     * ViewPump's interceptors.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase))
    }

    override fun chartTapped(v: View) {}

    /**
     * Stops the adapter's media thread and reports resultCode before finishing. The closing slide
     * animation is set after super.finish so it applies to this exit.
     */
    override fun finish() {
        adapter.killMediaThread()
        setResult(resultCode)
        SnackMan.kill()
        super.finish()
        overridePendingTransition(R.animator.animator_slide_right_half, R.animator.animator_slide_right)
    }

    override fun getRecyclerView(): RecyclerView = solidsRecyclerView

    override fun nextDateTapped(v: View) {
        presenter.onNextDateTapped()
    }

    /**
     * Only RESULT_OK answers are acted on. A detail result marks the list as changed for the
     * caller and rebuilds. A settings result refreshes solids settings, then relabels the date
     * buttons, which also rebuilds the sections. The request codes are the Extra ordinals used
     * when starting those screens.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == Extra.REQ_CODE_DETAIL.ordinal) {
                this.resultCode = Activity.RESULT_OK
                presenter.buildSimpleSections()
            } else if (requestCode == Extra.REQ_CODE_SETTINGS.ordinal) {
                presenter.refreshSolidsSettings()
                updateNextAndPrevButtonText()
            }
        }
    }

    /**
     * Created once in onCreate and reloaded into adLayout on every onResume.
     */
    lateinit var adView : AdView
    override fun onAdLoaded(adView: AdView){
        // isAtLeast(INITIALIZED) is false only in the DESTROYED state, so the ad is shown unless
        // the activity is destroyed or finishing.
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.INITIALIZED) && !isFinishing) {
            AdmobMgr.getInstance(applicationContext).showAdmob(adLayout, adView)
        }
    }

    /**
     * Unlike startDetailActivity, this sends no record id, only the presenter's recents list.
     */
    fun onAddClick(v: View){
        val intent = Intent(this, SolidsDetailActivity::class.java)
        intent.putStringArrayListExtra(Extra.KEY_DESCRIPTION.name, presenter.recentsList)
        startActivityForResult(intent, Extra.REQ_CODE_DETAIL.ordinal)
    }

    fun onCancelClick(v: View?){
        finish()
    }

    /**
     * The layout must be set before the setup calls, because they use its synthetic views.
     * setupRecycler must precede setupSearch and SnackMan.initializeThreads, which use the
     * adapter. updateNextAndPrevButtonText triggers a second section build.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_solids)
        setupToolbar()
        setupRecycler()
        setupSearch()
        solidsRecyclerView.requestFocus()
        updateNextAndPrevButtonText()
        SnackMan.initializeThreads(adapter)
        RateApp.showDialog(this, "SOLIDS")

        adView = AdmobMgr.getInstance(applicationContext).getNewAdView(this)
        overridePendingTransition(R.animator.animator_slide_left, R.animator.animator_slide_left_half)

        solidsRecyclerView.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))
    }

    /**
     * Clears this activity as AdmobMgr's listener, so a later ad load does not call back into it.
     */
    override fun onDestroy(){
        super.onDestroy()
        adapter.killMediaThread()
        AdmobMgr.getInstance(applicationContext).clearListener()
    }

    override fun onResume() {
        super.onResume()
        // Requests a fresh ad on every resume, not only the first.
        AdmobMgr.getInstance(applicationContext).loadNewAd(adLayout, adView)
    }

    override fun prevDateTapped(v: View) {
        presenter.onPrevDateTapped()
    }

    /**
     * The alarm type extra carries the solids TrackingType ordinal, not a name.
     */
    override fun remindersTapped(v: View) {
        startActivity(
                Intent(this, ReminderActivity::class.java)
                        .putExtra(Extra.KEY_ALARM_TYPE.name, TrackingType.TrackingTypeSolids.ordinal)
        )
    }

    /**
     * Posted to the UI thread so the presenter can call it from any thread. The views are left
     * untouched once the activity is destroyed or finishing.
     */
    override fun setNoRecordsText(visibility: Int, text: String) {
        runOnUiThread {
            if (lifecycle.currentState.isAtLeast(Lifecycle.State.INITIALIZED) && !isFinishing) {
                noRecordsTextView.visibility = visibility
                noRecordsTextView.text = text
            }
        }
    }

    override fun setProgressDialogVisibility(visibility: Int) {
        runOnUiThread {
            if (lifecycle.currentState.isAtLeast(Lifecycle.State.INITIALIZED) && !isFinishing) {
                progressBar.visibility = visibility
            }
        }
    }

    fun setToolbarTitle(title: String) {
        toolbarTitleTextView.text = title
    }

    override fun settingsTapped(v: View) {
        startActivityForResult(Intent(this, SolidsTrackingSettingActivity::class.java), Extra.REQ_CODE_SETTINGS.ordinal)
    }

    /**
     * The value is used as an adapter position for smoothScrollToPosition, not as a pixel offset.
     */
    override fun smoothScrollYBy(position: Int) {
        solidsRecyclerView.smoothScrollToPosition(position)
    }

    override fun startDetailActivity(generalTracking: GeneralTracking) {
        val intent = Intent(this, SolidsDetailActivity::class.java)
        // The record's id travels under the KEY_TRACKING_TYPE key.
        intent.putExtra(Extra.KEY_TRACKING_TYPE.name, generalTracking.id)
        intent.putStringArrayListExtra(Extra.KEY_DESCRIPTION.name, presenter.recentsList)
        startActivityForResult(intent, Extra.REQ_CODE_DETAIL.ordinal)
    }

    /**
     * Observer callback. Only a Replication argument triggers a reload: settings are refreshed
     * first so the rebuilt sections use them.
     */
    override fun update(o: Observable?, arg: Any?) {
        if (arg is Replication) {
            SettingsCouchMgr.refreshSettings()
            presenter.buildSimpleSections()
        }
    }

    /**
     * Besides relabelling both date buttons from the presenter, this always rebuilds the sections.
     */
    override fun updateNextAndPrevButtonText(){
        nextDateTextView.text = presenter.nextDateString()
        prevDateTextView.text = presenter.prevDateString()
        presenter.buildSimpleSections()
    }

    /**
     * Callable from background threads. The assignment goes through the adapter's setter on the UI
     * thread and is skipped after destruction or finishing.
     */
    override fun updateRecyclerView(tableSections: ArrayList<TableViewSection>) {
        runOnUiThread {
            if (lifecycle.currentState.isAtLeast(Lifecycle.State.INITIALIZED) && !isFinishing) {
                adapter.solidsTableSections = tableSections
            }
        }
    }

    /**
     * Inner class, so it reaches the activity's presenter, views and runOnUiThread directly.
     */
    inner class SolidsRecyclerAdapter: TwoDimRecyclerAdapter<SolidsRecyclerAdapter.SolidsViewHolder>(){
        override fun headerTapped() {}

        /**
         * A dismissed Solids item is removed through the presenter, with willRefresh passed along.
         * The adapter then takes the presenter's sections and the solids alarm is cancelled. Any
         * other item, including null, just triggers a rebuild.
         */
        override fun onSnackbarDismiss(item: Any?, willRefresh: Boolean) {
            if (item != null && item is Solids) {
                presenter.removeRecord(item as GeneralTracking, willRefresh)
                solidsTableSections = presenter.solidsTableSections
                SharedPresenter.cancelAlarm(this@SolidsActivity, TrackingType.TrackingTypeSolids, getString(R.string.alarm_solids))
                resetSectionState()
            }
            else{
                presenter.buildSimpleSections()
            }
        }

        /**
         * Every assignment resets section state and rebinds the whole list with
         * notifyDataSetChanged.
         */
        var solidsTableSections: ArrayList<TableViewSection> = ArrayList()
            set(value) {
                field = value
                resetSectionState()
                notifyDataSetChanged()
            }

        override fun getActivityListener(): ActivityListener = this@SolidsActivity

        /**
         * Wraps the floating header view in a holder and keeps it as currentFloatingHeader. Its
         * title is bound only when the item at headerPosition is a section.
         */
        override fun bindHeaderData(header: View, headerPosition: Int) {
            val holder = SolidsViewHolder(header)
            this.currentFloatingHeader = holder
            val item = getItem(headerPosition)
            if (item is TableViewSection) {
                onBindSimpleHeaderViewHolder(holder, item)
            }
        }

        private fun onBindSimpleHeaderViewHolder(holder: SolidsViewHolder, section: TableViewSection) {
            holder.simpleHeaderTextView.text = section.title
        }

        /**
         * All three media icons are hidden first, so a recycled holder never shows the previous
         * record's media. The line reads, for example, the lowercased hour plus " - " plus
         * mealType. The media lookup goes to the front of mediaHandler's queue, so the most
         * recently bound rows are served first. The result is cached in item.latestMedia, so later
         * binds skip the lookup.
         */
        private fun onBindSolidsViewHolder(holder: SolidsViewHolder, item: Solids) {
            holder.notesImageView.visibility = SharedPresenter.getNotesVisibility(item)
            holder.boundItem = item
            holder.audioImageView.visibility = View.INVISIBLE
            holder.photoImageView.visibility = View.INVISIBLE
            holder.videoImageView.visibility = View.INVISIBLE
            holder.dateAndMealTypeTextView.text = String.format("%s - %s", singleHourFormat.format(item.startTime).lowercase(), item.mealType)
            holder.solidsDescriptionTextView.text = item.solidDescription

            val adapterRef = this@SolidsRecyclerAdapter
            val activityRef = this@SolidsActivity

            mediaHandler.postAtFrontOfQueue(Runnable {
                if (item.latestMedia == null) {
                    item.latestMedia = SharedPresenter.getLatestMediaItemFor(item)
                }

                val finalLatestItem = item.latestMedia

                runOnUiThread {
                    // boundItem is compared by identity. If the holder was recycled for another
                    // record while the lookup ran, the late result is dropped.
                    if (lifecycle.currentState.isAtLeast(Lifecycle.State.INITIALIZED) && !isFinishing && holder.boundItem === item) {
                        if (finalLatestItem is BabyRecording) {
                            adapterRef.onBindViewHolderForRecording(holder.audioImageView, finalLatestItem)
                        } else if (finalLatestItem is BabyPhoto) {
                            // A BabyPhoto whose photoType matches the Photo ordinal lights the
                            // photo icon. Any other type lights the video icon.
                            if (finalLatestItem.photoType == PhotoType.Photo.ordinal) {
                                adapterRef.onBindViewHolderForPhoto(holder.photoImageView, finalLatestItem)
                            } else {
                                adapterRef.onBindViewHolderForVideo(holder.videoImageView, finalLatestItem)
                            }
                        }
                    }
                }
            });
            holder.notesImageView.setOnClickListener(View.OnClickListener { SharedPresenter.buildNotesAlertDialog(activityRef, item.notes).show() })
            holder.itemView.setOnClickListener(View.OnClickListener { activityRef.startDetailActivity(item) })
        }

        override fun getList(): ArrayList<TableViewSection>? = solidsTableSections

        override fun getHeaderLayout(headerPosition: Int): Int = R.layout.recycler_simple_section_header

        // Walks back to the nearest header, falling back to position 0
        override fun getHeaderPositionForItem(itemPosition: Int): Int {
            // With a header at 0, rows at 1 and 2, a header at 3 and a row at 4: item 2 checks 2,
            // 1 and 0 and returns 0, while item 4 returns 3.
            var headerPosition = itemPosition
            do {
                if (this.isHeader(headerPosition)) {
                    break
                }
                headerPosition--
            } while (headerPosition >= 0)
            // If no header is found, the loop exits at -1, which is clamped to 0.
            if (headerPosition < 0) {
                headerPosition = 0
            }
            return headerPosition
        }

        /**
         * Solids rows map to Tracking and sections to SummarySection. Anything else is logged and
         * drawn as a Tracking row.
         */
        override fun getItemViewType(position: Int): Int {
            val item = getItem(position)

            val type: TrackingItemTypes
            if (item is Solids) {
                type = TrackingItemTypes.Tracking
            }
            else if (item is TableViewSection) {
                type = TrackingItemTypes.SummarySection
            }
            else {
                Timber.e("else hit shouldnt happen")
                type = TrackingItemTypes.Tracking
            }
            return type.ordinal;
        }

        override fun isHeader(itemPosition: Int): Boolean = getItemViewType(itemPosition) == TrackingItemTypes.SummarySection.ordinal


        override fun onBindViewHolder(holder: SolidsViewHolder, position: Int) {
            val item = getItem(position)

            if (item is Solids){
                onBindSolidsViewHolder(holder, item)
            }
            else if (item is TableViewSection){
                onBindSimpleHeaderViewHolder(holder, item)
            }
        }

        /**
         * Both layouts share SolidsViewHolder. Any unknown view type falls back to the row layout.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SolidsViewHolder {
            val holder : SolidsViewHolder
            val inflater = this@SolidsActivity.layoutInflater

            if (viewType == TrackingItemTypes.Tracking.ordinal){
                val view = inflater.inflate(R.layout.recycler_solids, parent, false)
                holder = SolidsViewHolder(view)
            }
            else if (viewType == TrackingItemTypes.SummarySection.ordinal){
                val view = inflater.inflate(R.layout.recycler_simple_section_header, parent, false)
                holder = SolidsViewHolder(view)
            }
            else{
                val view = inflater.inflate(R.layout.recycler_solids, parent, false)
                holder = SolidsViewHolder(view)
            }

            return holder
        }

        override fun onItemDismiss(position: Int) {
            // findViewHolderForAdapterPosition returns null for rows not laid out, so a position
            // with no visible view is ignored.
            val view: View? = solidsRecyclerView.findViewHolderForAdapterPosition(position)?.itemView

            if (view != null){
                val item = getRowItem(position)
                // Reversing the animator collapses the row, and remove() runs when it ends, at the
                // row item's current position.
                val createdAnimator = ExpandingAnimator(view) {
                    // A null position means the item left the list during the animation, and then
                    // nothing is removed.
                    val current = positionOf(item)
                    if (current != null) remove(current, view)
                }
                createdAnimator.reverse()
            }
        }

        override fun onItemMove(fromPosition: Int, toPosition: Int) {

        }

        /**
         * Resets the collapsed view's height to its minimum height for reuse. Only GeneralTracking
         * items go to SnackMan and are taken out of the sections. A section removal rebinds
         * everything, while a row removal notifies just that position.
         */
        private fun remove(position: Int, v: View){
            v.layoutParams.height = v.minimumHeight
            val removedItem = getRowItem(position)
            if (removedItem is GeneralTracking) {
                SnackMan.deleteItem(solidsCoordinatorLayout, removedItem)
                removeItemFromSections(solidsTableSections, removedItem)
                resetSectionState()

                if (removedItem is TableViewSection) {
                    notifyDataSetChanged()
                }
                else {
                    notifyItemRemoved(position)
                }
            }
        }

        /**
         * One holder type serves both the row and header layouts, and each view is looked up by
         * id. boundItem records which Solids record the holder currently shows, for the media
         * callback's check.
         */
        inner class SolidsViewHolder: RecyclerView.ViewHolder{
            val simpleHeaderTextView: TextView
            val dateAndMealTypeTextView: TextView
            val solidsDescriptionTextView: TextView
            val audioImageView: ImageView
            val videoImageView: ImageView
            val photoImageView: ImageView
            val notesImageView: ImageView
            var boundItem: Solids? = null

            constructor(itemView: View) : super(itemView) {
                simpleHeaderTextView = itemView.findViewById(R.id.headerTextView)
                dateAndMealTypeTextView = itemView.findViewById(R.id.dateAndMealTypeTextView)
                solidsDescriptionTextView = itemView.findViewById(R.id.solidsDescriptionTextView)
                audioImageView = itemView.findViewById(R.id.audioImageView)
                videoImageView = itemView.findViewById(R.id.videoImageView)
                photoImageView = itemView.findViewById(R.id.photoImageView)
                notesImageView = itemView.findViewById(R.id.solidsNotesImageView)
            }
        }
    }
}

/*
 * Shows a month of the current baby's tracking records as a scrolling list under sticky date
 * headers, with a live text search that filters that list. DiaryPresenter builds the list on a
 * background executor, and setLoaded hands it to the inner RecyclerAdapter on the UI thread.
 * updateData and search share loadingAtomicBoolean, so only one of them runs at a time; a call
 * that arrives while a job is running schedules nothing. Reloads come from onResume, from the
 * All/Diary toggles, from the month buttons and from Replication notifications received while the
 * activity is registered with CouchLiteMgr between onStart and onStop. The adapter binds each
 * Document by its "type" property, looks up attached media on its own HandlerThread, plays
 * recordings through one shared MediaPlayer and hands swiped rows to SnackMan; onSnackbarDismiss
 * then deletes the record. killMediaThread releases that thread and player, and both finish and
 * onDestroy call it.
 */
package com.galbetra.babynursing.diary

import android.app.SearchManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.couchbase.lite.Document
import com.couchbase.lite.replicator.Replication
import com.google.android.gms.ads.AdView
import com.galbetra.babynursing.R
import com.galbetra.babynursing.StartApp
import com.galbetra.babynursing.activity.ActivityDetailActivity
import com.galbetra.babynursing.alarm.ReminderActivity
import com.galbetra.babynursing.bath.BathDetailActivity
import com.galbetra.babynursing.bottle.BottleDetailActivity
import com.galbetra.babynursing.diaper.DiaperDetailActivity
import com.galbetra.babynursing.doctor.VisitDetailActivity
import com.galbetra.babynursing.executor.DefaultExecutorSupplier
import com.galbetra.babynursing.managers.AdmobMgr
import com.galbetra.babynursing.managers.CouchLiteMgr
import com.galbetra.babynursing.managers.MediaMgr
import com.galbetra.babynursing.managers.ModelMgr
import com.galbetra.babynursing.managers.TimerMgr
import com.galbetra.babynursing.measurement.MeasureDetailActivity
import com.galbetra.babynursing.measurement.MeasurePresenter
import com.galbetra.babynursing.medication.MedicationDetailActivity
import com.galbetra.babynursing.model.Activity
import com.galbetra.babynursing.model.BabyPhoto
import com.galbetra.babynursing.model.BabyRecording
import com.galbetra.babynursing.model.BabySize
import com.galbetra.babynursing.model.BaseModel
import com.galbetra.babynursing.model.BathTime
import com.galbetra.babynursing.model.Bottle
import com.galbetra.babynursing.model.CurrentBaby
import com.galbetra.babynursing.model.Diaper
import com.galbetra.babynursing.model.Diary
import com.galbetra.babynursing.model.DrVisit
import com.galbetra.babynursing.model.GeneralTracking
import com.galbetra.babynursing.model.Medication
import com.galbetra.babynursing.model.Nursing
import com.galbetra.babynursing.model.Pumping
import com.galbetra.babynursing.model.Sleeping
import com.galbetra.babynursing.model.Solids
import com.galbetra.babynursing.model.Vaccine
import com.galbetra.babynursing.nursing.NursingDetailActivity
import com.galbetra.babynursing.pumping.PumpingDetailActivity
import com.galbetra.babynursing.sections.TableViewSection
import com.galbetra.babynursing.shared.MapActivity
import com.galbetra.babynursing.shared.SharedPresenter
import com.galbetra.babynursing.shared.SnackMan
import com.galbetra.babynursing.sleeping.SleepingDetailActivity
import com.galbetra.babynursing.solids.SolidsDetailActivity
import com.galbetra.babynursing.types.DocType
import com.galbetra.babynursing.types.Extra
import com.galbetra.babynursing.types.MeasureType
import com.galbetra.babynursing.types.PhotoType
import com.galbetra.babynursing.types.TrackingType
import com.galbetra.babynursing.utils.ExpandingAnimator
import com.galbetra.babynursing.utils.HeaderItemDecoration
import com.galbetra.babynursing.utils.ImageOverlayView
import com.galbetra.babynursing.utils.SwipeHelper
import com.galbetra.babynursing.vaccine.VaccineDetailActivity
import com.squareup.picasso.Picasso

import io.github.inflationx.viewpump.ViewPumpContextWrapper

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.Observable
import java.util.Observer
import java.util.concurrent.atomic.AtomicBoolean

import timber.log.Timber

/**
 * Observer receives CouchLiteMgr change notifications and AdmobMgr.Listener receives ad-load
 * callbacks; the MapActivity overrides below that have empty bodies or return empty values have no
 * effect on this screen.
 */
class DiaryActivity : MapActivity(), Observer, AdmobMgr.Listener {
    /**
     * True while the "All" toggle is selected and false for "Diary"; each reload passes it to
     * presenter.getData.
     */
    private var viewAll = true
    /**
     * List for the selected month as last loaded. updateData replaces it from a background thread,
     * and setLoaded then gives the same list object to the adapter, so removals through the
     * adapter also shrink this list.
     */
    private var entries = ArrayList<Any>()
    /**
     * Holds the selected month; the month button labels, the search header titles and the loaded
     * data all come from it.
     */
    private var presenter = DiaryPresenter()
    /**
     * Created in setupRecycler during onCreate; finish and onDestroy both use it, so neither may
     * run before onCreate has set it.
     */
    lateinit var recyclerAdapter: RecyclerAdapter
    lateinit var adView: AdView
    /**
     * Gate shared by updateData and search: compareAndSet(false, true) lets one background job in,
     * and the job sets it back to false when done. A call made while it is true returns without
     * scheduling anything.
     */
    val loadingAtomicBoolean = AtomicBoolean(false)

    /**
     * Wraps the base context with ViewPump so that layout inflation for this activity goes through
     * ViewPump.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase))
    }

    /**
     * Media thread, player and SnackMan are shut down before finishing. The slide-right transition
     * is set after super.finish so that it applies to this exit.
     */
    override fun finish() {
        recyclerAdapter.killMediaThread()
        SnackMan.kill()
        super.finish()
        overridePendingTransition(R.animator.animator_slide_right_half, R.animator.animator_slide_right)
    }

    /**
     * Posted with runOnUiThread so it can be called from any thread. isAtLeast(INITIALIZED) is
     * false only once the lifecycle is DESTROYED, so this check skips destroyed or finishing
     * activities.
     */
    fun setLoading() {
        runOnUiThread {
            if (lifecycle.currentState.isAtLeast(Lifecycle.State.INITIALIZED) && !isFinishing) {
                // The no-records text is hidden while loading, so it doesn't show next to the
                // spinner.
                findViewById<TextView>(R.id.noRecordsTextView).visibility = View.INVISIBLE
                findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
            }
        }
    }

    /**
     * This screen has no month paging text, scroll offset, no-records hook, progress dialog or
     * subtitle, so these MapActivity hooks are left empty.
     */
    override fun updateNextAndPrevButtonText() {
    }

    override fun smoothScrollYBy(position: Int) {
    }

    override fun setNoRecordsText(visibility: Int, text: String) {
    }

    override fun setProgressDialogVisibility(visibility: Int) {
    }

    override fun getSubtitleString(): String {
        return ""
    }

    /**
     * Shows the loaded ad only while the activity is neither destroyed nor finishing, the same
     * check setLoading uses.
     */
    override fun onAdLoaded(adView: AdView) {
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.INITIALIZED) && !isFinishing) {
            val admobMgr = AdmobMgr.getInstance(applicationContext)
            admobMgr.showAdmob(findViewById(R.id.adLayout), adView)
        }
    }

    /**
     * Converts only the Document entries to GeneralTracking for the first section, so DiaryHeader
     * rows are skipped. The second section is always empty, so the result always has two sections.
     */
    override fun getTableSections(): ArrayList<TableViewSection> {
        val tableViewSection = TableViewSection()
        for (o in entries) {
            if (o is Document) {
                tableViewSection.sectionData.add(
                    ModelMgr.docToModel(
                        o,
                        GeneralTracking::class.java
                    )
                )
            }
        }
        val tableViewSection2 = TableViewSection()
        return arrayListOf(tableViewSection, tableViewSection2)
    }

    /**
     * Opens the diary detail screen without an id extra, unlike row taps, which pass the id of the
     * tapped record.
     */
    fun onAddClick(view: View) {
        val intent = Intent(this, DiaryDetailActivity::class.java)
        startActivity(intent)
    }

    /**
     * The "Diary" button gets the right-hand outlined style and "All" the filled style, then the
     * list reloads with viewAll set to true.
     */
    fun onAllClick(view: View) {
        setUnselectedRight(findViewById(R.id.diaryButton))
        setSelected(findViewById(R.id.allButton))
        viewAll = true
        updateData()
    }

    /**
     * Reports RESULT_OK to the caller whenever the toolbar cancel is tapped.
     */
    fun onCancelClick(view: View) {
        setResult(RESULT_OK)
        finish()
    }

    /**
     * setContentView has to come first because every setup step looks up views. setupRecycler
     * creates the adapter, which SnackMan.initializeThreads needs. "All" starts selected to match
     * viewAll = true. No data is loaded here; onResume does the first load.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_diary)
        Timber.d("*** Diary Activity ***")
        setupToolbar()
        setSelected(findViewById(R.id.allButton))
        setupMonthButtons()
        setupRecycler()
        setupSearch()
        overridePendingTransition(R.animator.animator_slide_left, R.animator.animator_slide_left_half)
        // One AdView for the activity's lifetime; each onResume loads a new ad into it.
        adView = AdmobMgr.getInstance(applicationContext).getNewAdView(this)
        SnackMan.initializeThreads(this.recyclerAdapter)
    }

    /**
     * killMediaThread may already have run in finish; a second call finds the thread, handler and
     * player set to null and does nothing.
     */
    override fun onDestroy() {
        super.onDestroy()
        recyclerAdapter.killMediaThread()
        AdmobMgr.getInstance(applicationContext).clearListener()
    }

    /**
     * Mirror of onAllClick: "Diary" gets the filled style, "All" the left-hand outlined style, and
     * the list reloads with viewAll set to false.
     */
    fun onDiaryClick(view: View) {
        setSelected(findViewById(R.id.diaryButton))
        setUnselectedLeft(findViewById(R.id.allButton))
        viewAll = false
        updateData()
    }

    /**
     * The presenter moves its date first, so that both the button labels and the reload use the
     * new month.
     */
    fun onNextMonthClick(view: View) {
        presenter.onNextDateClick()
        setupMonthButtons()
        updateData()
    }

    fun onPrevMonthClick(view: View) {
        presenter.onPrevDateClick()
        setupMonthButtons()
        updateData()
    }

    /**
     * The reminder screen gets the ordinal of TrackingTypeDiary as the alarm type.
     */
    fun onReminderClick(view: View) {
        val intent = Intent(this, ReminderActivity::class.java)
        intent.putExtra(Extra.KEY_ALARM_TYPE.name, TrackingType.TrackingTypeDiary.ordinal)
        startActivity(intent)
    }

    /**
     * Reloads every time the screen comes back to the front, so changes made in a detail screen
     * are shown.
     */
    override fun onResume() {
        super.onResume()
        updateData()
        val admobMgr: AdmobMgr = AdmobMgr.getInstance(applicationContext)
        admobMgr.loadNewAd(findViewById(R.id.adLayout), adView)
    }

    /**
     * Registered in onStart and removed in onStop, so update() can only trigger reloads while the
     * activity is started.
     */
    override fun onStart() {
        super.onStart()
        val instance: CouchLiteMgr = CouchLiteMgr.getInstance(StartApp.context)
        instance.addObserver(this)
    }

    override fun onStop() {
        super.onStop()
        // TimerMgr saves its live records each time the screen stops, before the observer is
        // removed.
        TimerMgr.saveLiveRecords(this)
        val instance: CouchLiteMgr = CouchLiteMgr.getInstance(StartApp.context)
        instance.deleteObserver(this)
    }

    /**
     * Filters the loaded entries on a background thread and shows the matches under per-date
     * headers, with a summary header on top. The search runs only when no load or other search is
     * in progress. While typing, a keystroke made during a running search starts nothing, so the
     * results shown can reflect an earlier text than the one in the field.
     */
    fun search(query: String) {
        if (loadingAtomicBoolean.compareAndSet(false, true)) {
            DefaultExecutorSupplier.getInstance().forBackgroundTasks().execute {
                // Works on a copy because the adapter can hold the same list object as entries,
                // and a swipe removal would otherwise change the list during the loop.
                val entryList = ArrayList<Any>(entries.size)
                entryList.addAll(entries)
                val searchList = ArrayList<Any>(entryList.size / 2)
                // Characters treated as word separators: space, comma, colon, period and hyphen (a
                // hyphen placed last in a character class is literal).
                val regex = Regex("[ ,:.-]")
                // All separators are removed from the query, so "Bath, 5 pm" becomes "bath5pm".
                val searchString = regex.replace(query, "").trim().lowercase(Locale.getDefault())
                // Header on top of the results that sums up all matching entries
                val allHeader = DiaryHeader(presenter.headerDateTitle(), 0)
                // Header of the date group being filled. Matches are added in list order, so a new
                // header starts whenever the formatted date changes from the previous match.
                var currentHeader: DiaryHeader? = null
                for (next in entryList) {
                    if (next is Document) {
                        val document = next
                        val properties = document.properties
                        if (properties.containsKey("type")) {
                            // The same thirteen document types that onBindViewHolder displays; any
                            // other type gives null.
                            val tracking: GeneralTracking? = when (properties["type"]) {
                                DocType.DOC_TYPE_DIARY_RECORD.name -> ModelMgr.docToModel(document, Diary::class.java)
                                DocType.DOC_TYPE_NURSING.name -> ModelMgr.docToModel(document, Nursing::class.java)
                                DocType.DOC_TYPE_PUMPING.name -> ModelMgr.docToModel(document, Pumping::class.java)
                                DocType.DOC_TYPE_BATH_TIME.name -> ModelMgr.docToModel(document, BathTime::class.java)
                                DocType.DOC_TYPE_BOTTLE.name -> ModelMgr.docToModel(document, Bottle::class.java)
                                DocType.DOC_TYPE_SOLIDS.name -> ModelMgr.docToModel(document, Solids::class.java)
                                DocType.DOC_TYPE_VACCINE.name -> ModelMgr.docToModel(document, Vaccine::class.java)
                                DocType.DOC_TYPE_SLEEPING.name -> ModelMgr.docToModel(document, Sleeping::class.java)
                                DocType.DOC_TYPE_DIAPER.name -> ModelMgr.docToModel(document, Diaper::class.java)
                                DocType.DOC_TYPE_DR_VISIT.name -> ModelMgr.docToModel(document, DrVisit::class.java)
                                DocType.DOC_TYPE_BABY_SIZE.name -> ModelMgr.docToModel(document, BabySize::class.java)
                                DocType.DOC_TYPE_ACTIVITY.name -> ModelMgr.docToModel(document, Activity::class.java)
                                DocType.DOC_TYPE_MEDICATION.name -> ModelMgr.docToModel(document, Medication::class.java)
                                else -> null
                            }
                            // The entry's start time, formatted by presenter.sdf2. It is
                            // searchable text and also the title of its group header, so results
                            // are grouped by whatever sdf2 prints.
                            val newTitle = presenter.sdf2.format(tracking?.startTime)
                            // Description, notes and date are joined without separators and
                            // lowercased, so one query can span the end of one part and the start
                            // of the next.
                            val diaryEntry: String =
                                "${DiaryPresenter.getDiaryString(tracking)}${tracking?.notes}$newTitle"
                                    .lowercase(Locale.getDefault())
                            // The entry's words in reverse order, so a query may match either way round
                            val sb = StringBuilder(diaryEntry.length)
                            // Each piece is inserted at the front, which reverses the word order:
                            // "bath time" splits into "bath" and "time" and becomes "timebath".
                            for (part in regex.split(diaryEntry, 0)) {
                                sb.insert(0, part)
                            }
                            // The entry with all separators removed: "Bottle 4 oz" becomes
                            // "bottle4oz".
                            val strippedEntry = regex.replace(diaryEntry, "")
                            val reversedEntry = regex.replace(sb.toString().trim(), "")

                            val found: Boolean
                            // A match is found when either the query or the entry contains the
                            // other, in normal or reversed word order. For example, the query
                            // "time bath" strips to "timebath", which equals the reversed form of
                            // the entry "bath time".
                            if (searchString.contains(strippedEntry) || strippedEntry.contains(searchString) ||
                                searchString.contains(reversedEntry) || reversedEntry.contains(searchString)
                            ) {
                                searchList.add(document)
                                found = true
                            } else {
                                // Otherwise every word of the query has to occur in the entry
                                var contains = true
                                // The lowercased query is split on the same separator characters as the
                                // entry. Two separators in a row yield an empty piece, and an
                                // empty piece is contained in any entry.
                                for (part in regex.split(query.lowercase(Locale.getDefault()), 0)) {
                                    // A single missing piece rejects the entry, so "bath oz" fails
                                    // against "bottle4oz" because "bath" does not occur.
                                    if (!strippedEntry.contains(part)) {
                                        contains = false
                                        break
                                    }
                                }
                                if (contains) {
                                    searchList.add(document)
                                }
                                found = contains
                            }
                            // The matching document has already been appended, so a header
                            // inserted now must go before it. Trace with matches titled A, A, B:
                            // after the first match the list is [A, d1]; after the second it is
                            // [A, d1, d2]. The third gives [A, d1, d2, d3]; the title changes, so
                            // A's count of 2 is added to the summary and B goes at size-1, giving
                            // [A, d1, d2, B, d3].
                            if (found) {
                                if (currentHeader == null) {
                                    currentHeader = DiaryHeader(newTitle, 0)
                                    searchList.add(0, currentHeader)
                                } else if (currentHeader.title != newTitle) {
                                    // The summary header collects each group's count when that
                                    // group closes. The last group is added after the loop.
                                    allHeader.entries = allHeader.entries + currentHeader.entries
                                    currentHeader = DiaryHeader(newTitle, 0)
                                    searchList.add(searchList.size - 1, currentHeader)
                                }
                                currentHeader.entries = currentHeader.entries + 1
                            }
                        }
                    }
                }

                // Only when something matched: the summary header, whose count is the total of all
                // groups, goes to index 0. In the trace above the final list is [all(3), A(2), d1,
                // d2, B(1), d3]. With no match the list stays empty.
                if (currentHeader != null) {
                    allHeader.entries = allHeader.entries + currentHeader.entries
                    searchList.add(0, allHeader)
                }

                runOnUiThread {
                    if (lifecycle.currentState.isAtLeast(Lifecycle.State.INITIALIZED) && !isFinishing) {
                        // Results are applied only if the field still holds text. Otherwise a late
                        // result would replace the full list that onQueryTextChange("") has
                        // already restored.
                        if (findViewById<SearchView>(R.id.searchView).query.isNotEmpty()) {
                            recyclerAdapter.itemList = searchList
                        }
                        findViewById<ProgressBar>(R.id.progressBar).visibility =
                            View.INVISIBLE
                    }
                }
                // Reset on the background thread right after posting, so the next search or reload
                // may start before this result reaches the screen.
                loadingAtomicBoolean.set(false)
            }
        }
    }

    /**
     * The adapter's itemList setter already calls notifyDataSetChanged, so the list is redrawn
     * twice here.
     */
    fun setLoaded() {
        runOnUiThread {
            recyclerAdapter.itemList = entries
            recyclerAdapter.notifyDataSetChanged()
            findViewById<ProgressBar>(R.id.progressBar).visibility = View.INVISIBLE
            if (entries.size <= 0) {
                findViewById<TextView>(R.id.noRecordsTextView).text = "No Records"
            }
            // Makes the recycler visible when there are entries, otherwise the no-records text;
            // neither view is hidden here.
            findViewById<View>(if (entries.size > 0) R.id.recyclerView else R.id.noRecordsTextView).visibility =
                View.VISIBLE
        }
    }

    /**
     * Filled style for the selected toggle: diary-colored tint with white text.
     */
    private fun setSelected(button: Button) {
        button.backgroundTintList = ContextCompat.getColorStateList(this, R.color.colorPrimaryDiary)
        button.setTextColor(Color.WHITE)
    }

    /**
     * The tint is cleared first, so the outlined left-hand drawable shows with diary-colored text.
     */
    private fun setUnselectedLeft(button: Button) {
        button.backgroundTintList = null
        button.background = getDrawable(R.drawable.green_text_white_background_left)
        button.setTextColor(ContextCompat.getColor(this, R.color.colorPrimaryDiary))
    }

    /**
     * Same as setUnselectedLeft, but with the right-hand variant of the outlined drawable.
     */
    private fun setUnselectedRight(button: Button) {
        button.backgroundTintList = null
        button.background = getDrawable(R.drawable.green_text_white_background_right)
        button.setTextColor(ContextCompat.getColor(this, R.color.colorPrimaryDiary))
    }

    /**
     * Call after each change to the presenter's date, so the labels name the months before and
     * after the new one.
     */
    private fun setupMonthButtons() {
        findViewById<TextView>(R.id.nextMonthButton).text = presenter.nextDateString()
        findViewById<TextView>(R.id.prevMonthButton).text = presenter.prevDateString()
    }

    /**
     * The adapter starts with the empty initial entries list. HeaderItemDecoration gets both the
     * recycler and the adapter, and draws the sticky header through the adapter's
     * StickyHeaderInterface methods. Swipe setup has to follow adapter creation.
     */
    private fun setupRecycler() {
        recyclerAdapter = RecyclerAdapter(entries)
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.recyclerView).adapter = recyclerAdapter
        findViewById<RecyclerView>(R.id.recyclerView).addItemDecoration(
            HeaderItemDecoration(findViewById<RecyclerView>(R.id.recyclerView), recyclerAdapter)
        )
        setupSwipeDelete()
    }

    /**
     * The searchable configuration comes from SearchManager for this activity's component. The
     * view is expanded from the start and shows the hint "Search".
     */
    private fun setupSearch() {
        val manager = getSystemService(Context.SEARCH_SERVICE) as SearchManager
        findViewById<SearchView>(R.id.searchView).setSearchableInfo(manager.getSearchableInfo(componentName))
        findViewById<SearchView>(R.id.searchView).setIconifiedByDefault(false)
        findViewById<SearchView>(R.id.searchView).queryHint = "Search"
        findViewById<SearchView>(R.id.searchView).setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextChange(newText: String): Boolean {
                // Clearing the field restores the loaded entries directly, without any background
                // work or gate check.
                if (newText == "") {
                    recyclerAdapter.itemList = entries
                } else {
                    search(newText)
                }
                return true
            }

            override fun onQueryTextSubmit(query: String): Boolean {
                // Returning false lets SearchView carry out its default submit action; filtering
                // happens only on text changes.
                return false
            }
        })
    }

    private fun setupSwipeDelete() {
        // Builds the helper with this screen's recycler view and adapter; no reference to it is
        // kept.
        object : SwipeHelper(this, findViewById(R.id.recyclerView), recyclerAdapter) {}
    }

    fun setupToolbar() {
        // The cancel text shows the current baby's name; Done is removed and the add icon is
        // shown.
        setSupportActionBar(findViewById(R.id.toolbar))
        (findViewById<View>(R.id.toolbarTitleTextView) as TextView).text = "Diary"
        (findViewById<View>(R.id.toolbarCancelTextView) as TextView).text =
            CurrentBaby.getInstance().name
        findViewById<View>(R.id.toolbarDoneTextView).visibility = View.GONE
        findViewById<View>(R.id.toolbarAddImageView).visibility = View.VISIBLE
    }

    override fun startDetailActivity(generalTracking: GeneralTracking) {}

    /**
     * Only Replication payloads trigger a reload; every other notification is ignored.
     */
    override fun update(observable: Observable?, obj: Any?) {
        if (obj is Replication) {
            Timber.d("diary received")
            updateData()
        }
    }

    /**
     * The spinner is shown even when the gate is closed. In that case the running job hides it
     * when it finishes, because setLoaded and search both set the progress bar to INVISIBLE.
     */
    fun updateData() {
        setLoading()
        if (loadingAtomicBoolean.compareAndSet(false, true)) {
            DefaultExecutorSupplier.getInstance().forBackgroundTasks().execute {
                // entries is replaced on the background thread before setLoaded posts the UI
                // update that reads it.
                entries = presenter.getData(viewAll)
                setLoaded()
                loadingAtomicBoolean.set(false)
            }
        }
    }

    override fun getRecyclerView(): RecyclerView {
        return findViewById<RecyclerView>(R.id.recyclerView)
    }

    /**
     * Rows are DiaryHeader items (view type 1) and Document items (view type 0). The adapter owns
     * a media HandlerThread and a MediaPlayer that stay alive until killMediaThread runs. It also
     * receives sticky-header, swipe, image-overlay and snackbar callbacks.
     */
    inner class RecyclerAdapter(itemList: ArrayList<Any>) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>(),
        HeaderItemDecoration.StickyHeaderInterface, SwipeHelper.ItemTouchHelperAdapter,
        ImageOverlayView.OnItemSelectedListener, SnackMan.SnackbarListener {

        /**
         * hasAudioStarted and loadedRecording record which recording the shared player was last
         * prepared with. Tapping the same recording again only resumes playback and does not load
         * it again.
         */
        private var hasAudioStarted = false
        private var loadedRecording: BabyRecording? = null
        /**
         * One player for all rows. After killMediaThread it is null, and every use goes through ?.
         * so later taps do nothing with it.
         */
        private var mediaPlayer: MediaPlayer? = MediaPlayer()
        /**
         * Runs the media lookups that onBindViewHolder posts, so database reads stay off the UI
         * thread.
         */
        private var mediaHandlerThread: HandlerThread? = HandlerThread("media_thread", Thread.NORM_PRIORITY)

        /**
         * Each assignment redraws the whole list. Removals in remove() change the list in place
         * without the setter and notify only the removed row.
         */
        var itemList: ArrayList<Any> = itemList
            set(itemList) {
                field = itemList
                notifyDataSetChanged()
            }

        /**
         * Set up in init on the media thread's looper. After killMediaThread it is null and
         * onBindViewHolder posts no lookups.
         */
        private var mediaHandler: Handler? = null

        init {
            // The thread must be started before its looper is read; getLooper waits until the
            // started thread has created its looper.
            mediaHandlerThread!!.start()
            mediaHandler = Handler(mediaHandlerThread!!.looper)
        }

        /**
         * Every sticky header uses the same simple section header layout.
         */
        override fun getHeaderLayout(headerPosition: Int): Int {
            return R.layout.recycler_simple_section_header
        }

        /**
         * Walks upward from the item to the nearest header row. Example: for [header, doc, doc],
         * item 2 gives 0. If no header is found above the item, the result is 0.
         */
        override fun getHeaderPositionForItem(itemPosition: Int): Int {
            var position = itemPosition
            while (!isHeader(position)) {
                position--
                if (position < 0) {
                    return 0
                }
            }
            return position
        }

        override fun bindHeaderData(header: View, headerPosition: Int) {
            // Wraps the sticky header view in a fresh holder only to reach its text view. The text
            // follows the "title - N entries" format of onBindViewHolder.
            val recyclerHolderHeader = RecyclerHolderHeader(header)
            val diaryHeader: DiaryHeader? = getItem(headerPosition) as? DiaryHeader
            recyclerHolderHeader.simpleHeaderTextView.text =
                "${diaryHeader?.title} - ${diaryHeader?.entries} entries"
        }

        /**
         * Removes the record through SharedPresenter. The list reloads only when willRefresh is
         * true.
         */
        fun deleteDoc(id: String, willRefresh: Boolean) {
            SharedPresenter.removeRecord(id)
            if (willRefresh) {
                updateData()
            }
        }

        override fun getItem(position: Int): Any {
            return itemList[position]
        }

        override fun getItemCount(): Int {
            return itemList.size
        }

        /**
         * These view type codes must match those in onCreateViewHolder and isHeader.
         */
        override fun getItemViewType(position: Int): Int {
            if (itemList[position] is DiaryHeader) {
                return 1
            }
            return 0
        }

        override fun headerTapped() {}

        override fun isHeader(position: Int): Boolean {
            return getItemViewType(position) == 1
        }

        /**
         * Headers are never swipeable. A BabySize linked to a doctor's visit through any of its
         * three fields is not swipeable, and neither is a diary record whose text contains "was
         * born!". Every other document is. onSnackbarDismiss and the row click apply the same
         * doctor's-visit rule.
         */
        override fun isItemSwipeable(position: Int): Boolean {
            val entry = getItem(position) as? Document ?: return false
            if (entry.getProperty("type").equals(DocType.DOC_TYPE_BABY_SIZE.name)) {
                val bs = ModelMgr.docToModel(entry, BabySize::class.java)
                val weightDrVisit = bs.weightDrVisit
                if (weightDrVisit != null) {
                    return false
                }
                val heightDrVisit = bs.heightDrVisit
                if (heightDrVisit != null) {
                    return false
                }
                val headsizeDrVisit = bs.headsizeDrVisit
                if (headsizeDrVisit != null) {
                    return false
                }
            } else if (entry.getProperty("type").equals(DocType.DOC_TYPE_DIARY_RECORD.name)) {
                val document = ModelMgr.docToModel(
                    entry,
                    Diary::class.java
                )
                if (document.diary.contains("was born!")) {
                    return false
                }
            }
            return true
        }

        /**
         * After this runs, no media lookup is posted, queued lookups are discarded and the player
         * is released; the thread quits without finishing queued messages.
         */
        fun killMediaThread() {
            mediaHandlerThread?.quit()
            mediaHandlerThread = null
            mediaHandler?.removeCallbacksAndMessages(null)
            mediaHandler = null
            mediaPlayer?.release()
            mediaPlayer = null
        }

        override fun onBindViewHolder(recyclerHolder: RecyclerView.ViewHolder, position: Int) {
            // Row times use a 12-hour US format, such as "3:05 PM".
            val sdf = SimpleDateFormat("h:mm a", Locale.US)
            // Each bound row starts at its minimum height, whatever height a recycled view was
            // left with.
            recyclerHolder.itemView
                .layoutParams
                .height = recyclerHolder.itemView
                .minimumHeight
            // Header rows are matched by exact class, get "title - N entries" and return before
            // any document handling.
            if (itemList[position].javaClass == DiaryHeader::class.java) {
                (recyclerHolder as RecyclerHolderHeader).simpleHeaderTextView.text =
                    (itemList[position] as DiaryHeader).title + " - " +
                            (itemList[position] as DiaryHeader).entries + " entries"
                return
            }
            val recyclerHolderDocument: RecyclerHolderDocument =
                recyclerHolder as RecyclerHolderDocument
            // Views are recycled, so all three media icons are hidden first; the media lookup
            // below shows at most one of them.
            recyclerHolderDocument.audioImageView.visibility = View.INVISIBLE
            recyclerHolderDocument.photoImageView.visibility = View.INVISIBLE
            recyclerHolderDocument.videoImageView.visibility = View.INVISIBLE
            val couchDoc = itemList[position] as Document
            val typeString = couchDoc.getProperty("type")
            if (typeString == DocType.DOC_TYPE_DIARY_RECORD.name) {
                val diary = ModelMgr.docToModel(
                    couchDoc,
                    Diary::class.java
                )
                recyclerHolderDocument.diaryTimeTextView.text = sdf.format(diary.startTime)
                recyclerHolderDocument.diaryDescriptionTextView.text =
                    DiaryPresenter.getDiaryString(diary)
                recyclerHolderDocument.diaryImageView.setImageDrawable(getDrawable(R.drawable.diary))
                recyclerHolderDocument.diaryNotesImageView.visibility =
                    if (diary.notes.isNotEmpty()) View.VISIBLE else View.INVISIBLE
            } else if (typeString == DocType.DOC_TYPE_BABY_SIZE.name) {
                val babySize = ModelMgr.docToModel(
                    couchDoc,
                    BabySize::class.java
                )
                recyclerHolderDocument.diaryTimeTextView.text = sdf.format(babySize.startTime)
                // The raw "measureType" property can be missing. getMeasureDrawable then falls
                // back to whichever size field is set.
                val measureType = couchDoc.getProperty("measureType") as Int?
                recyclerHolderDocument.diaryDescriptionTextView.text =
                    MeasurePresenter.getDiaryString(measureType, babySize)
                recyclerHolderDocument.diaryImageView.setImageDrawable(
                    getMeasureDrawable(
                        measureType,
                        babySize
                    )
                )
                recyclerHolderDocument.diaryNotesImageView.visibility =
                    if (babySize.notes.isNotEmpty()) View.VISIBLE else View.INVISIBLE
            } else if (typeString == DocType.DOC_TYPE_NURSING.name) {
                val nursing = ModelMgr.docToModel(
                    couchDoc,
                    Nursing::class.java
                )
                recyclerHolderDocument.diaryTimeTextView.text = sdf.format(
                    nursing.startTime
                )
                recyclerHolderDocument.diaryDescriptionTextView.text =
                    DiaryPresenter.getDiaryString(nursing)
                recyclerHolderDocument.diaryImageView.setImageDrawable(getDrawable(R.drawable.nursing))
                recyclerHolderDocument.diaryNotesImageView.visibility =
                    if (nursing.notes.isNotEmpty()) View.VISIBLE else View.INVISIBLE
            } else if (typeString == DocType.DOC_TYPE_PUMPING.name) {
                val pumping = ModelMgr.docToModel(
                    couchDoc,
                    Pumping::class.java
                )
                recyclerHolderDocument.diaryTimeTextView.text = sdf.format(
                    pumping.startTime
                )
                recyclerHolderDocument.diaryDescriptionTextView.text =
                    DiaryPresenter.getDiaryString(pumping)
                recyclerHolderDocument.diaryImageView.setImageDrawable(getDrawable(R.drawable.pumping))
                recyclerHolderDocument.diaryNotesImageView.visibility =
                    if (pumping.notes.isNotEmpty()) View.VISIBLE else View.INVISIBLE
            } else if (typeString == DocType.DOC_TYPE_BOTTLE.name) {
                val bottle = ModelMgr.docToModel(
                    couchDoc,
                    Bottle::class.java
                )
                recyclerHolderDocument.diaryTimeTextView.text = sdf.format(
                    bottle.startTime
                )
                recyclerHolderDocument.diaryDescriptionTextView.text =
                    DiaryPresenter.getDiaryString(bottle)
                recyclerHolderDocument.diaryImageView.setImageDrawable(getDrawable(R.drawable.bottle))
                recyclerHolderDocument.diaryNotesImageView.visibility =
                    if (bottle.notes.isNotEmpty()) View.VISIBLE else View.INVISIBLE
            } else if (typeString == DocType.DOC_TYPE_DIAPER.name) {
                val diaper = ModelMgr.docToModel(
                    couchDoc,
                    Diaper::class.java
                )
                recyclerHolderDocument.diaryTimeTextView.text = sdf.format(
                    diaper.startTime
                )
                recyclerHolderDocument.diaryDescriptionTextView.text =
                    DiaryPresenter.getDiaryString(diaper)
                recyclerHolderDocument.diaryImageView.setImageDrawable(getDrawable(R.drawable.diaper))
                recyclerHolderDocument.diaryNotesImageView.visibility =
                    if (diaper.notes.isNotEmpty()) View.VISIBLE else View.INVISIBLE
            } else if (typeString == DocType.DOC_TYPE_SLEEPING.name) {
                val sleeping = ModelMgr.docToModel(
                    couchDoc,
                    Sleeping::class.java
                )
                recyclerHolderDocument.diaryTimeTextView.text = sdf.format(
                    sleeping.startTime
                )
                recyclerHolderDocument.diaryDescriptionTextView.text =
                    DiaryPresenter.getDiaryString(sleeping)
                recyclerHolderDocument.diaryImageView.setImageDrawable(getDrawable(R.drawable.sleeping))
                recyclerHolderDocument.diaryNotesImageView.visibility =
                    if (sleeping.notes.isNotEmpty()) View.VISIBLE else View.INVISIBLE
            } else if (typeString == DocType.DOC_TYPE_SOLIDS.name) {
                val solids = ModelMgr.docToModel(
                    couchDoc,
                    Solids::class.java
                )
                recyclerHolderDocument.diaryTimeTextView.text = sdf.format(
                    solids.startTime
                )
                recyclerHolderDocument.diaryDescriptionTextView.text =
                    DiaryPresenter.getDiaryString(solids)
                recyclerHolderDocument.diaryImageView.setImageDrawable(getDrawable(R.drawable.solids))
                recyclerHolderDocument.diaryNotesImageView.visibility =
                    if (solids.notes.isNotEmpty()) View.VISIBLE else View.INVISIBLE
            } else if (typeString == DocType.DOC_TYPE_BATH_TIME.name) {
                val bathTime = ModelMgr.docToModel(
                    couchDoc,
                    BathTime::class.java
                )
                recyclerHolderDocument.diaryTimeTextView.text = sdf.format(
                    bathTime.startTime
                )
                recyclerHolderDocument.diaryDescriptionTextView.text =
                    DiaryPresenter.getDiaryString(bathTime)
                recyclerHolderDocument.diaryImageView.setImageDrawable(getDrawable(R.drawable.bathtime))
                recyclerHolderDocument.diaryNotesImageView.visibility =
                    if (bathTime.notes.isNotEmpty()) View.VISIBLE else View.INVISIBLE
            } else if (typeString == DocType.DOC_TYPE_DR_VISIT.name) {
                val drVisit = ModelMgr.docToModel(
                    couchDoc,
                    DrVisit::class.java
                )
                recyclerHolderDocument.diaryTimeTextView.text = sdf.format(
                    drVisit.startTime
                )
                recyclerHolderDocument.diaryDescriptionTextView.text =
                    DiaryPresenter.getDiaryString(drVisit)
                recyclerHolderDocument.diaryImageView.setImageDrawable(getDrawable(R.drawable.drvisit))
                recyclerHolderDocument.diaryNotesImageView.visibility =
                    if (drVisit.notes.isNotEmpty()) View.VISIBLE else View.INVISIBLE
            } else if (typeString == DocType.DOC_TYPE_MEDICATION.name) {
                val medication = ModelMgr.docToModel(
                    couchDoc,
                    Medication::class.java
                )
                recyclerHolderDocument.diaryTimeTextView.text = sdf.format(
                    medication.startTime
                )
                recyclerHolderDocument.diaryDescriptionTextView.text =
                    DiaryPresenter.getDiaryString(medication)
                recyclerHolderDocument.diaryImageView.setImageDrawable(getDrawable(R.drawable.medication))
                recyclerHolderDocument.diaryNotesImageView.visibility =
                    if (medication.notes.isNotEmpty()) View.VISIBLE else View.INVISIBLE
            } else if (typeString == DocType.DOC_TYPE_VACCINE.name) {
                val vaccine = ModelMgr.docToModel(
                    couchDoc,
                    Vaccine::class.java
                )
                recyclerHolderDocument.diaryTimeTextView.text = sdf.format(
                    vaccine.startTime
                )
                recyclerHolderDocument.diaryDescriptionTextView.text =
                    DiaryPresenter.getDiaryString(vaccine)
                recyclerHolderDocument.diaryImageView.setImageDrawable(getDrawable(R.drawable.vaccine))
                recyclerHolderDocument.diaryNotesImageView.visibility =
                    if (vaccine.notes.isNotEmpty()) View.VISIBLE else View.INVISIBLE
            } else if (typeString == DocType.DOC_TYPE_ACTIVITY.name) {
                val activity = ModelMgr.docToModel(
                    couchDoc,
                    Activity::class.java
                )
                recyclerHolderDocument.diaryTimeTextView.text = sdf.format(
                    activity.startTime
                )
                recyclerHolderDocument.diaryDescriptionTextView.text =
                    DiaryPresenter.getDiaryString(activity)
                recyclerHolderDocument.diaryImageView.setImageDrawable(getDrawable(R.drawable.activity))
                recyclerHolderDocument.diaryNotesImageView.visibility =
                    if (activity.notes.isNotEmpty()) View.VISIBLE else View.INVISIBLE
            }
            // The dialog reads the raw "notes" property of the document and shows an empty text if
            // it is missing or not a String.
            recyclerHolderDocument.diaryNotesImageView.setOnClickListener {
                SharedPresenter.buildNotesAlertDialog(this@DiaryActivity, couchDoc.properties["notes"] as? String ?: "")
                    .show()
            }

            // Looks up the newest attached media off the UI thread
            mediaHandler?.postAtFrontOfQueue {
                // postAtFrontOfQueue puts each new lookup ahead of those already waiting, so the
                // rows bound most recently are looked up first.
                val media = SharedPresenter.getLatestMediaItemFor(couchDoc.id)
                runOnUiThread {
                    // Applies the result only if the activity is still started and not finishing,
                    // and the holder still shows the same Document object. A recycled holder may
                    // have been rebound during the lookup, and adapterPosition -1 makes getOrNull
                    // return null.
                    if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED) && !isFinishing &&
                        itemList.getOrNull(recyclerHolder.adapterPosition) === couchDoc
                    ) {
                        if (media is BabyRecording) {
                            onBindViewHolderForRecording(
                                (recyclerHolder as RecyclerHolderDocument).audioImageView,
                                media
                            )
                        } else if (media is BabyPhoto) {
                            // Only PhotoType.Photo counts as a photo; any other photoType value is
                            // shown as a video.
                            if (media.photoType == Integer.valueOf(PhotoType.Photo.ordinal)) {
                                onBindViewHolderForPhoto(
                                    (recyclerHolder as RecyclerHolderDocument).photoImageView,
                                    media
                                )
                            } else {
                                onBindViewHolderForVideo(
                                    (recyclerHolder as RecyclerHolderDocument).videoImageView,
                                    media
                                )
                            }
                        }
                    }
                }
            }
        }

        /**
         * Photos prefer the full uri and fall back to the thumbnail, cropped to 70x70. A tap opens
         * the image viewer; the adapter passed along implements the ImageOverlayView callbacks
         * further down.
         */
        private fun onBindViewHolderForPhoto(imageView: ImageView, babyPhoto: BabyPhoto) {
            imageView.visibility = View.VISIBLE
            val loader = Picasso.with(this@DiaryActivity)
            loader.load(babyPhoto.uri ?: babyPhoto.thumbnailUri)
                .resize(70, 70)
                .centerCrop()
                .into(imageView)
            imageView.setOnClickListener {
                SharedPresenter.displayImageWith(
                    this@DiaryActivity, recyclerAdapter, babyPhoto
                )
            }
        }

        /**
         * Videos prefer the thumbnail and fall back to the full uri, the reverse of photos. A tap
         * hands the item to SharedPresenter for playback.
         */
        private fun onBindViewHolderForVideo(imageView: ImageView, babyPhoto: BabyPhoto) {
            imageView.visibility = View.VISIBLE
            val piccaso = Picasso.with(this@DiaryActivity)
            piccaso.load(babyPhoto.thumbnailUri ?: babyPhoto.uri)
                .resize(70, 70)
                .centerCrop()
                .into(imageView)
            imageView.setOnClickListener {
                SharedPresenter.displayVideoWith(this@DiaryActivity, babyPhoto)
            }
        }

        /**
         * One MediaPlayer and one hasAudioStarted flag serve every row of the adapter. Once the
         * flag is set for the same recording, taps only start or pause the player that is already
         * prepared.
         */
        private fun onBindViewHolderForRecording(imageView: ImageView, babyRecording: BabyRecording) {
            imageView.visibility = View.VISIBLE
            imageView.setOnClickListener {
                // The completion listener is replaced on every tap, so only the icon tapped last
                // goes back to "play" when playback ends.
                mediaPlayer?.setOnCompletionListener {
                    imageView.setImageDrawable(getDrawable(R.drawable.btn_circle_play))
                    imageView.requestLayout()
                }
                // While the player is playing, a tap on any recording icon pauses it, even if the
                // icon belongs to another row.
                if (mediaPlayer?.isPlaying == true) {
                    mediaPlayer?.pause()
                    imageView.setImageDrawable(getDrawable(R.drawable.btn_circle_play))
                    imageView.requestLayout()
                } else {
                    // The data source is loaded on the first play and when another recording is
                    // tapped. Without audio data nothing is started.
                    if (!hasAudioStarted || loadedRecording?.id != babyRecording.id) {
                        // If no audio data is found, the click ends here, so neither the icon nor
                        // the player changes.
                        val audioData = SharedPresenter.retrieveAudioData(babyRecording) ?: return@setOnClickListener
                        loadedRecording = babyRecording
                        // reset returns the player to its idle state, the only state in which
                        // setDataSource is allowed. prepare then loads the source synchronously on
                        // the UI thread.
                        mediaPlayer?.reset()
                        mediaPlayer?.setDataSource(this@DiaryActivity, audioData)
                        mediaPlayer?.prepare()
                        hasAudioStarted = true
                    }
                    // Before playback starts, the icon switches to "stop", the same icon a pause
                    // switches back to "play".
                    imageView.setImageDrawable(getDrawable(R.drawable.btn_circle_stop))
                    imageView.requestLayout()
                    mediaPlayer?.start()
                }
                Timber.d("audio clicked")
            }
        }

        /**
         * View type 1 inflates the section header layout; any other type inflates a diary row.
         */
        override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return if (viewType == 1) {
                RecyclerHolderHeader(
                    LayoutInflater.from(this@DiaryActivity)
                        .inflate(R.layout.recycler_simple_section_header, viewGroup, false)
                )
            } else RecyclerHolderDocument(
                LayoutInflater.from(this@DiaryActivity)
                    .inflate(R.layout.recycler_diary, viewGroup, false)
            )
        }

        /**
         * Captures the item object rather than its position, and finds it again by identity when
         * the remove lambda runs, since positions can shift in between. When the row has no view
         * holder on screen, nothing is animated or removed.
         */
        override fun onItemDismiss(position: Int) {
            val item = itemList.getOrNull(position)
            val remove = {
                val current = itemList.indexOfFirst { it === item }
                if (current >= 0) remove(current)
            }
            findViewById<RecyclerView>(R.id.recyclerView)
                .findViewHolderForAdapterPosition(position)?.itemView?.let {
                    ExpandingAnimator(it, remove).reverse()
                }
        }

        override fun onItemMove(fromPosition: Int, toPosition: Int) {}

        /**
         * The Document goes to SnackMan for the delayed delete before it leaves the list; the
         * element is then removed by object and the row notified.
         */
        private fun remove(position: Int) {
            SnackMan.deleteItem(findViewById<CoordinatorLayout>(R.id.diaryCoordinatorLayout),
                itemList[position] as Document)
            itemList.remove(itemList[position])
            notifyItemRemoved(position)
        }

        /**
         * A model that isn't a BabyPhoto, or a photo without a path, throws at photoPath!!. The
         * catch handles that like any other failure and shows the failure toast.
         */
        override fun onItemSelectedAddToGallery(baseModel: BaseModel) {
            try {
                val photoPath: String? = (baseModel as? BabyPhoto)?.retrieveUri()?.path
                MediaMgr.savePhotoToDeviceQ(contentResolver, photoPath!!)
                Toast.makeText(
                    this@DiaryActivity,
                    getString(R.string.save_photo_success), Toast.LENGTH_SHORT
                ).show()
            } catch (e: Exception) {
                Toast.makeText(
                    this@DiaryActivity,
                    getString(R.string.save_photo_fail), Toast.LENGTH_SHORT
                ).show()
            }
        }

        /**
         * Deletes the model and redraws the list; the model is not removed from itemList here.
         */
        override fun onItemSelectedDelete(baseModel: BaseModel) {
            ModelMgr.deleteModel(baseModel)
            notifyDataSetChanged()
            Timber.d("deleted image")
        }

        override fun onItemSelectedPlayVideo(position: Int) {}

        /**
         * The menu has the single entry "Save to Library", at index 0.
         */
        override fun onItemSelectedSetOrSaveMedia(baseModel: BaseModel) {
            val builder1 = AlertDialog.Builder(this@DiaryActivity)
            builder1.setTitle(R.string.open_menu_from_map_title)
            builder1.setItems(arrayOf<CharSequence>("Save to Library")) { _, which ->
                if (which == 0) {
                    onItemSelectedAddToGallery(baseModel)
                }
            }
            builder1.show()
        }

        /**
         * With an item, the deletion depends on its type. Without one, the list simply reloads.
         * After any item the diary alarm is cancelled, including a skipped visit-linked BabySize.
         */
        override fun onSnackbarDismiss(item: Any?, willRefresh: Boolean) {
            if (item != null) {
                val document = item as Document
                val typeString = document.getProperty("type")

                when {
                    typeString == DocType.DOC_TYPE_BABY_SIZE.name -> {
                        val babySize = ModelMgr.docToModel(
                            document,
                            BabySize::class.java
                        )
                        // Sizes recorded at a doctor's visit are deleted together with the visit
                        if (babySize.weightDrVisit == null && babySize.heightDrVisit == null && babySize.headsizeDrVisit == null) {
                            deleteDoc(document.id, willRefresh)
                        }
                    }
                    typeString == DocType.DOC_TYPE_DR_VISIT.name -> {
                        val drVisit = ModelMgr.docToModel(
                            document,
                            DrVisit::class.java
                        )
                        // Each measurement document linked to the visit is deleted first; then
                        // deleteDoc removes the visit and reloads if requested.
                        drVisit.drVisitWeight?.let {
                            DiaryCouchMgr.delete(it)
                        }
                        drVisit.drVisitHeight?.let {
                            DiaryCouchMgr.delete(it)
                        }
                        drVisit.drVisitHeadSize?.let {
                            DiaryCouchMgr.delete(it)
                        }
                        deleteDoc(drVisit.id, willRefresh)
                    }
                    else -> deleteDoc(document.id, willRefresh)
                }
                SharedPresenter.cancelAlarm(
                    this@DiaryActivity,
                    TrackingType.TrackingTypeDiary,
                    getString(R.string.alarm_diary)
                )
            } else {
                updateData()
            }
        }

        /**
         * A known measure type wins: Weight and HeadSize have their own icons, and any other value
         * uses the measurement icon. Without a type, the first field set among weight, height and
         * head size decides, and if none is set the measurement icon is used.
         */
        private fun getMeasureDrawable(measureType: Int?, babySize: BabySize): Drawable {
            return if (measureType != null) {
                if (measureType == MeasureType.Weight.ordinal) {
                    getDrawable(R.drawable.weight)!!
                } else if (measureType == MeasureType.HeadSize.ordinal) {
                    getDrawable(R.drawable.head_size)!!
                } else {
                    MeasureType.Height.ordinal
                    getDrawable(R.drawable.measurement)!!
                }
            } else if (babySize.weightType != null) {
                getDrawable(R.drawable.weight)!!
            } else if (babySize.heightType != null) {
                getDrawable(R.drawable.measurement)!!
            } else if (babySize.headSizeType != null) {
                getDrawable(R.drawable.head_size)!!
            } else {
                getDrawable(R.drawable.measurement)!!
            }
        }

        private inner class RecyclerHolderHeader(holder: View) :
            RecyclerView.ViewHolder(holder),
            View.OnClickListener {
            /**
             * The header holder sets itself as click listener, but its onClick does nothing.
             */
            val simpleHeaderTextView: TextView =
                itemView.findViewById(R.id.simpleHeaderTextView)

            init {
                holder.setOnClickListener(this)
            }

            override fun onClick(view: View) {}
        }

        private inner class RecyclerHolderDocument(holder: View) :
            RecyclerView.ViewHolder(holder),
            View.OnClickListener {
            /**
             * These views are reused across rows; onBindViewHolder resets their visibility and
             * text on each bind.
             */
            val audioImageView: ImageView = itemView.findViewById(R.id.audioImageView)
            val diaryDescriptionTextView: TextView =
                itemView.findViewById(R.id.diaryDescriptionTextView)
            val diaryImageView: ImageView = itemView.findViewById(R.id.diaryImageView)
            val diaryNotesImageView: ImageView = itemView.findViewById(R.id.notesImageView)
            val diaryTimeTextView: TextView =
                itemView.findViewById(R.id.diaryTimeTextView)
            val photoImageView: ImageView = itemView.findViewById(R.id.mediaImageView)
            val videoImageView: ImageView = itemView.findViewById(R.id.videoImageView)

            init {
                holder.setOnClickListener(this)
            }

            override fun onClick(view: View) {
                // adapterPosition is -1 when the holder is not bound to a current position; such
                // clicks are ignored.
                val i: Int = adapterPosition
                if (i > -1) {
                    val couchDocument: Document = itemList[i] as Document
                    val typeString = couchDocument.getProperty("type")
                    val intent: Intent
                    val extra: Extra
                    when (typeString) {
                        DocType.DOC_TYPE_DIARY_RECORD.name -> {
                            // The generated "was born" record can't be edited
                            val isBornRecord = DiaryCouchMgr.getIsBornRecord(
                                CurrentBaby.getInstance().id,
                                CurrentBaby.getInstance().birthday,
                                Date()
                            )
                            // When no born record exists, the id is compared against a fallback
                            // value instead.
                            if (couchDocument.id == (isBornRecord?.id ?: "")) {
                                return
                            }
                            intent = Intent(this@DiaryActivity, DiaryDetailActivity::class.java)
                            extra = Extra.KEY_DIARY_ID
                        }
                        DocType.DOC_TYPE_BABY_SIZE.name -> {
                            val babySize = ModelMgr.docToModel(couchDocument, BabySize::class.java)
                            // Sizes linked to a doctor's visit do nothing on tap. Other sizes open
                            // the measure screen with their type, chosen in order weight, height,
                            // head size.
                            if (babySize.weightDrVisit == null && babySize.heightDrVisit == null &&
                                babySize.headsizeDrVisit == null
                            ) {
                                val measureType = when {
                                    babySize.weightType != null -> MeasureType.Weight
                                    babySize.heightType != null -> MeasureType.Height
                                    else -> MeasureType.HeadSize
                                }.ordinal
                                startActivity(
                                    Intent(this@DiaryActivity, MeasureDetailActivity::class.java)
                                        .putExtra(Extra.KEY_MEASURE_ID.name, couchDocument.id)
                                        .putExtra(Extra.KEY_MEASURE_TYPE.name, measureType)
                                )
                            }
                            return
                        }
                        DocType.DOC_TYPE_NURSING.name -> {
                            intent = Intent(this@DiaryActivity, NursingDetailActivity::class.java)
                            extra = Extra.KEY_TRACKING_TYPE
                        }
                        DocType.DOC_TYPE_PUMPING.name -> {
                            intent = Intent(this@DiaryActivity, PumpingDetailActivity::class.java)
                            extra = Extra.KEY_TRACKING_TYPE
                        }
                        DocType.DOC_TYPE_BOTTLE.name -> {
                            intent = Intent(this@DiaryActivity, BottleDetailActivity::class.java)
                            extra = Extra.KEY_TRACKING_TYPE
                        }
                        DocType.DOC_TYPE_DIAPER.name -> {
                            intent = Intent(this@DiaryActivity, DiaperDetailActivity::class.java)
                            extra = Extra.KEY_TRACKING_TYPE
                        }
                        DocType.DOC_TYPE_SLEEPING.name -> {
                            intent = Intent(this@DiaryActivity, SleepingDetailActivity::class.java)
                            extra = Extra.KEY_TRACKING_TYPE
                        }
                        DocType.DOC_TYPE_SOLIDS.name -> {
                            intent = Intent(this@DiaryActivity, SolidsDetailActivity::class.java)
                            extra = Extra.KEY_TRACKING_TYPE
                        }
                        DocType.DOC_TYPE_BATH_TIME.name -> {
                            intent = Intent(this@DiaryActivity, BathDetailActivity::class.java)
                            extra = Extra.KEY_TRACKING_TYPE
                        }
                        DocType.DOC_TYPE_DR_VISIT.name -> {
                            intent = Intent(this@DiaryActivity, VisitDetailActivity::class.java)
                            extra = Extra.KEY_DRVISIT_ID
                        }
                        DocType.DOC_TYPE_MEDICATION.name -> {
                            intent = Intent(this@DiaryActivity, MedicationDetailActivity::class.java)
                            extra = Extra.KEY_MEDICATION_ID
                        }
                        DocType.DOC_TYPE_VACCINE.name -> {
                            intent = Intent(this@DiaryActivity, VaccineDetailActivity::class.java)
                            extra = Extra.KEY_VACCINE_ID
                        }
                        DocType.DOC_TYPE_ACTIVITY.name -> {
                            intent = Intent(this@DiaryActivity, ActivityDetailActivity::class.java)
                            extra = Extra.KEY_TRACKING_TYPE
                        }
                        else -> {
                            intent = Intent(this@DiaryActivity, DiaryDetailActivity::class.java)
                            extra = Extra.KEY_DIARY_ID
                        }
                    }
                    // Every branch that reaches this line passes the document id, under the key
                    // its branch chose; types not listed open the diary detail screen.
                    startActivity(intent.putExtra(extra.name, couchDocument.id))
                }
            }
        }
    }
}

/*
 * Shows a baby's size measurements as a sectioned list with swipe-to-delete, one measure type at a
 * time (weight, height or head size), and on demand a chart of the same data. updateData loads
 * entries for the current measureType on a background executor. setLoaded then hands them to
 * RecyclerAdapter on the UI thread, and buildChart fills the chart by posting messages to
 * uiHandler, so chart views are only touched on the main thread. The presenter holds state shared
 * by these steps: per-type cached series lists and annotation maps. The type buttons, database
 * replication events and onResume all lead to updateData, and snackbar dismissal deletes records
 * and reloads.
 */
package com.galbetra.babynursing.measurement

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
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
import com.galbetra.babynursing.alarm.ReminderActivity
import com.galbetra.babynursing.executor.DefaultExecutorSupplier
import com.galbetra.babynursing.managers.AdmobMgr
import com.galbetra.babynursing.managers.BillingMgr
import com.galbetra.babynursing.managers.CouchLiteMgr
import com.galbetra.babynursing.managers.MediaMgr
import com.galbetra.babynursing.managers.ModelMgr
import com.galbetra.babynursing.model.BabyPhoto
import com.galbetra.babynursing.model.BabyRecording
import com.galbetra.babynursing.model.BabySize
import com.galbetra.babynursing.model.BaseModel
import com.galbetra.babynursing.model.CurrentBaby
import com.galbetra.babynursing.model.GeneralTracking
import com.galbetra.babynursing.model.UserSettings
import com.galbetra.babynursing.sections.TableViewSection
import com.galbetra.babynursing.settings.SettingsCouchMgr
import com.galbetra.babynursing.shared.MapActivity
import com.galbetra.babynursing.shared.SharedPresenter
import com.galbetra.babynursing.shared.SnackMan
import com.galbetra.babynursing.types.Extra
import com.galbetra.babynursing.types.MeasureType
import com.galbetra.babynursing.types.PhotoType
import com.galbetra.babynursing.types.TrackingType
import com.galbetra.babynursing.utils.ExpandingAnimator
import com.galbetra.babynursing.utils.HeaderItemDecoration
import com.galbetra.babynursing.utils.ImageOverlayView
import com.galbetra.babynursing.utils.SwipeHelper
import com.rentavan.charts.ChartFragment
import com.rentavan.charts.Data
import com.rentavan.charts.NumberAxis
import com.rentavan.charts.NumberRange
import com.rentavan.charts.Series
import com.rentavan.charts.ShinobiChart
import com.rentavan.charts.SimpleDataAdapter
import com.squareup.picasso.Picasso

import io.github.inflationx.viewpump.ViewPumpContextWrapper

import java.text.DecimalFormat
import java.util.Observable
import java.util.Observer
import java.util.concurrent.atomic.AtomicBoolean

import timber.log.Timber

/**
 * Registers as an Observer of the database manager only between onResume and onPause, so
 * replication updates reload data only while the screen is in front.
 */
class MeasureActivity : MapActivity(), Observer, AdmobMgr.Listener {

    /**
     * Created anew on each showAdmob call to post the delayed ad display; stays null when the app
     * is premium.
     */
    private var admobHandler: Handler? = null
    lateinit var adView: AdView
    private lateinit var recyclerAdapter: RecyclerAdapter


    /**
     * Runs chart work on the main looper. buildChart runs off the main thread and posts these
     * codes here, and they are handled in the order sent: hide first, then add or show, and the
     * axis refresh last.
     */
    @Suppress("UNCHECKED_CAST")
    private val uiHandler: Handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)

            when (msg.what) {
                HIDE_SERIES_MSG -> hideSeries()
                REDRAW_CHART_MSG -> shinobiChart.redrawChart()
                // msg.obj carries the series built in buildChart; getAddSeriesMessage is the only
                // place that sends this code, which the unchecked cast relies on.
                ADD_SERIES_MSG -> shinobiChart.addSeries(msg.obj as Series<Data>)
                // The Int was boxed into msg.obj by getShowSeriesMessage.
                SHOW_SERIES_MSG -> showSelectedSeries(msg.obj as Int)
                REFRESH_AXIS_MSG -> refreshAxis()
            }
        }
    }

    private lateinit var chartFragment: ChartFragment
    private lateinit var shinobiChart: ShinobiChart
    /**
     * refreshAxis and axisListener work on these fields directly; setupCharts passes them through
     * getAxisStyle when assigning the chart axes.
     */
    private var xAxis: NumberAxis = NumberAxis()
    private var yAxis: NumberAxis = NumberAxis()
    /**
     * Replaced, not mutated, by each load pass in updateData; setLoaded then points the adapter at
     * the new list. Holds MeasureHeader rows and BabySize rows.
     */
    private var entries: ArrayList<Any>
    /**
     * One decimal place, used for growth percentages: a growth of 0.053 becomes 5.3 after the
     * multiply by 100.
     */
    private val df: DecimalFormat
    private var presenter: MeasurePresenter
    /**
     * Toggled by onGraphClick; the delayed ad callback in showAdmob reads it to decide whether the
     * ad layout appears.
     */
    private var isGraphView: Boolean = false
    /**
     * MeasureType ordinal that selects which data, cached series and annotation map are used; set
     * from UserSettings in setSelectedButton and by the three type buttons.
     */
    private var measureType: Int
    /**
     * Lets only one load run at a time. An updateData call made while a load is running shows the
     * progress bar and makes that load run again once it ends.
     */
    private val loadingAtomicBoolean = AtomicBoolean(false)
    /**
     * Set by every updateData call and cleared by the load loop before each pass, so a request
     * that arrives mid-load causes exactly one more pass.
     */
    private val reloadAtomicBoolean = AtomicBoolean(false)

    /**
     * Runs before onCreate, so presenter and formatter exist before any view setup; measureType
     * starts at Weight until setSelectedButton reads the saved choice.
     */
    init {
        isGraphView = false
        presenter = MeasurePresenter()
        entries = arrayListOf()
        df = DecimalFormat("0.0")
        measureType = MeasureType.Weight.ordinal
    }

    /**
     * Order matters: setupRecycler creates recyclerAdapter, which setupSwipeDelete and
     * SnackMan.initializeThreads use, and setupCharts must assign shinobiChart before any
     * buildChart message reaches uiHandler. Loading starts in onResume, not here.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_measurement)

        Timber.d("*** Measurement Activity ***")

        setupToolbar()
        setupRecycler()
        setupCharts()
        setSelectedButton()
        overridePendingTransition(R.animator.animator_slide_left, R.animator.animator_slide_left_half)

        // adView must exist before showAdmob, whose delayed callback loads into it, and before
        // onResume loads into it.
        adView = AdmobMgr.getInstance(applicationContext).getNewAdView(this)

        showAdmob()
        SnackMan.initializeThreads(recyclerAdapter)


    }

    fun setupToolbar() {
        setSupportActionBar(findViewById(R.id.toolbar))
        findViewById<TextView>(R.id.toolbarTitleTextView).text = "Measurement"
        // The cancel slot shows the current baby's name.
        findViewById<TextView>(R.id.toolbarCancelTextView).text = CurrentBaby.getInstance().name
        findViewById<TextView>(R.id.toolbarDoneTextView).visibility = View.GONE
        findViewById<ImageView>(R.id.toolbarAddImageView).visibility = View.VISIBLE
    }

    private fun setupRecycler() {
        recyclerAdapter = RecyclerAdapter(entries)

        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.recyclerView).adapter = recyclerAdapter

        // The sticky header decoration asks the adapter for header positions, layouts and text
        // through the StickyHeaderInterface methods.
        findViewById<RecyclerView>(R.id.recyclerView).addItemDecoration(
            HeaderItemDecoration(
                findViewById<RecyclerView>(R.id.recyclerView),
                recyclerAdapter
            )
        )

        setupSwipeDelete()
    }

    private fun setupSwipeDelete() {
        // Each swiped row gets one red underlay button whose tap hands the row position to
        // onItemDismiss; whether a row can swipe at all is decided by isItemSwipeable.
        object : SwipeHelper(this, getRecyclerView(), recyclerAdapter, false) {
            override fun instantiateUnderlayButton(
                viewHolder: RecyclerView.ViewHolder,
                underlayButtons: ArrayList<UnderlayButton>
            ) {
                underlayButtons.add(
                    UnderlayButton(
                        this@MeasureActivity,
                        ContextCompat.getColor(this@MeasureActivity, android.R.color.holo_red_light),
                        UnderlayButtonClickListener { pos: Int ->
                            recyclerAdapter.onItemDismiss(pos)
                        })
                )
            }
        }
    }

    /**
     * Runs on a lightweight background executor and reaches the chart only through uiHandler
     * messages. Each call first hides every series and annotation. The first time a measure type
     * is charted it fills and adds the data series and caches it with the series from
     * buildGrowthDataSeries; later calls for that type only unhide the cached list.
     */
    private fun buildChart() {
        DefaultExecutorSupplier.getInstance().forLightWeightBackgroundTasks().execute {
            val adapter = SimpleDataAdapter<Float, Float>()
            // Requested on every call but only filled and added on a cache miss.
            val series = presenter.seriesAtIndex(
                this@MeasureActivity,
                9
            )

            uiHandler.sendEmptyMessage(HIDE_SERIES_MSG)

            // Once a type has an entry, later calls, including those after a reload of entries,
            // reuse the cached series and their data points until the cache is cleared.
            if (presenter.lineSeriesCache[measureType] == null) {
                val tempSerieArray = ArrayList<Series<*>>(10)
                // The cast relies on buildDataPoints returning Data objects.
                adapter.addAll(presenter.buildDataPoints(measureType) as Collection<Data>?)
                series.dataAdapter = adapter
                uiHandler.sendEmptyMessage(REDRAW_CHART_MSG)
                uiHandler.sendMessage(getAddSeriesMessage(series))
                tempSerieArray.addAll(presenter.buildGrowthDataSeries(this@MeasureActivity, measureType, shinobiChart))
                // The cached list holds the returned series followed by the data series, so
                // showSelectedSeries unhides all of them together.
                tempSerieArray.add(series)
                presenter.lineSeriesCache[measureType] = tempSerieArray
            } else {
                uiHandler.sendMessage(getShowSeriesMessage(measureType))
            }

            // Sent on both paths so the axis ranges and y title follow the current measure type.
            uiHandler.sendEmptyMessage(REFRESH_AXIS_MSG)
        }
    }

    /**
     * Codes read by uiHandler; each must stay distinct.
     */
    companion object {
        val HIDE_SERIES_MSG = 0
        val REDRAW_CHART_MSG = 1
        val ADD_SERIES_MSG = 2
        val SHOW_SERIES_MSG = 3
        val REFRESH_AXIS_MSG = 4
    }

    /**
     * Wraps a series in an ADD_SERIES_MSG so uiHandler can add it on the main thread.
     */
    private fun getAddSeriesMessage(seriesToBeAdded: Series<*>): Message {
        val message = Message()
        message.what = ADD_SERIES_MSG
        message.obj = seriesToBeAdded
        return message
    }

    private fun getShowSeriesMessage(measureType: Int): Message {
        val message = Message()
        message.what = SHOW_SERIES_MSG
        message.obj = measureType
        return message
    }

    /**
     * Hides every series on the chart, whatever its type, and every annotation view;
     * showSelectedSeries undoes this only for the current type.
     */
    private fun hideSeries() {
        shinobiChart.setHidden(shinobiChart.series, true)
        for (view in shinobiChart.annotationsManager.annotations) {
            view.view.visibility = View.INVISIBLE
        }
    }

    /**
     * The x range gets 15% headroom beyond the largest x: a maxX of 12 gives 0 to 13.8. The y
     * range runs from 0 to maxY with no padding.
     */
    private fun refreshAxis() {
        xAxis.defaultRange = NumberRange(0.0, presenter.maxX * 1.15)
        yAxis.defaultRange = NumberRange(0.0, presenter.maxY.toDouble())
        xAxis.title = "Month"
        yAxis.title = presenter.getYTitle(measureType)

    }

    private fun setupCharts() {
        // Looked up through the framework fragment manager; the chart starts invisible and only
        // onGraphClick shows it.
        chartFragment = fragmentManager.findFragmentById(R.id.measurementChartFragment) as ChartFragment
        chartFragment.view?.visibility = View.INVISIBLE

        shinobiChart = chartFragment.shinobiChart

        // One minor tick per unit on the month axis.
        xAxis.minorTickFrequency = 1.0
        shinobiChart.xAxis = presenter.getAxisStyle(this, xAxis)
        shinobiChart.yAxis = presenter.getAxisStyle(this, yAxis)

        shinobiChart.setOnAxisRangeChangeListener(axisListener)
        shinobiChart.setOnSeriesSelectionListener(selectionListener)

    }

    override fun smoothScrollYBy(position: Int) {
        // Stub
    }

    override fun updateNextAndPrevButtonText() {
        // Stub
    }
    override fun startDetailActivity(generalTracking: GeneralTracking) {
        // Stub
    }

    /**
     * Restores the last chosen type from UserSettings; any value other than Weight or Height
     * highlights the head size button. Only the selected button is restyled here.
     */
    private fun setSelectedButton() {
        val selectedType = UserSettings.getInstance().sizeSelectedType
        if (selectedType != null) {
            measureType = selectedType
        } else {
            measureType = MeasureType.Weight.ordinal
        }

        when (measureType) {
            MeasureType.Weight.ordinal -> setSelected(findViewById(R.id.weightButton))
            MeasureType.Height.ordinal -> setSelected(findViewById(R.id.heightButton))
            else -> setSelected(findViewById(R.id.headSizeButton))
        }
    }

    private fun setSelected(button: Button) {
        button.backgroundTintList = ContextCompat.getColorStateList(this, R.color.colorPrimaryMeasurements)
        button.setTextColor(Color.WHITE)
    }

    /**
     * The left, middle and right drawables match the buttons' places in the row: weight left,
     * height middle, head size right.
     */
    private fun setUnselectedLeft(button: Button) {
        // The tint is cleared first, or it would keep colouring the new background drawable.
        button.backgroundTintList = null
        button.background = getDrawable(R.drawable.blue_text_white_background_left)
        button.setTextColor(ContextCompat.getColor(this, R.color.colorPrimaryMeasurements))
    }

    private fun setUnselectedMiddle(button: Button) {
        button.backgroundTintList = null
        button.background = getDrawable(R.drawable.blue_text_white_background_middle)
        button.setTextColor(ContextCompat.getColor(this, R.color.colorPrimaryMeasurements))
    }

    private fun setUnselectedRight(button: Button) {
        button.backgroundTintList = null
        button.background = getDrawable(R.drawable.blue_text_white_background_right)
        button.setTextColor(ContextCompat.getColor(this, R.color.colorPrimaryMeasurements))
    }

    /**
     * Registers for database changes before loading, then loads data for the current type and
     * requests a fresh ad on every resume.
     */
    override fun onResume() {
        super.onResume()
        CouchLiteMgr.getInstance(StartApp.context).addObserver(this)
        updateData()
        AdmobMgr.getInstance(applicationContext).loadNewAd(findViewById(R.id.adLayout), adView)
    }

    override fun onPause() {
        // Unregisters before super.onPause so update is not called while the screen is in the
        // background.
        CouchLiteMgr.getInstance(StartApp.context).deleteObserver(this)
        super.onPause()
    }

    override fun onDestroy() {
        // Repeat calls after finish have no further effect, because killMediaThread nulls each
        // field it releases.
        recyclerAdapter.killMediaThread()
        super.onDestroy()
    }

    /**
     * The result is set before super.finish so the caller receives RESULT_OK; the exit animation
     * is overridden right after super.finish so it applies to this transition.
     */
    override fun finish() {
        Timber.i("-4-4-4-4-4-4-4-4-KILLING MEDIA THREADS-4-4-4-4--4-4-4-4-")
        recyclerAdapter.killMediaThread()
        setResult(Activity.RESULT_OK)
        SnackMan.kill()
        super.finish()
        overridePendingTransition(R.animator.animator_slide_right_half, R.animator.animator_slide_right)
    }

    /**
     * Wraps the base context so ViewPump can intercept view inflation for the whole activity.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase))
    }

    /**
     * Shows a flat list that mixes MeasureHeader rows (view type 1) with BabySize rows (view type
     * 0) and serves as the sticky-header source. Swiped rows are passed to SnackMan, which reports
     * back through onSnackbarDismiss. It owns one background thread for media lookups and one
     * MediaPlayer shared by all rows.
     */
    inner class RecyclerAdapter internal constructor(var itemList: ArrayList<Any>) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>(),
        HeaderItemDecoration.StickyHeaderInterface, SwipeHelper.ItemTouchHelperAdapter,
        ImageOverlayView.OnItemSelectedListener, SnackMan.SnackbarListener {

        /**
         * True once any recording has been loaded into mMediaPlayer; together with loadedRecording
         * it decides whether a tap needs a new data source.
         */
        private var hasAudioStarted = false
        private var loadedRecording: BabyRecording? = null
        private var mMediaPlayer: MediaPlayer? = null
        /**
         * Created in init and torn down in killMediaThread; after that mediaHandler is null and
         * onBindViewHolder skips media lookups.
         */
        private var mediaHandlerThread: HandlerThread? = null
        private var mediaHandler: Handler? = null
        /**
         * Builds a throwaway holder only to reach the header's text view; the position must hold a
         * MeasureHeader or the cast throws.
         */
        override fun bindHeaderData(header: View, headerPosition: Int) {
            val headerHolder = RecyclerHolderHeader(header)
            headerHolder.simpleHeaderTextView.text = (itemList[headerPosition] as MeasureHeader).title
        }

        override fun getHeaderLayout(headerPosition: Int): Int {
            return R.layout.recycler_simple_section_header
        }

        override fun getHeaderPositionForItem(itemPosition: Int): Int {
            /*
             * Traverse backwards through the adapter and return the position of the first header that comes before
             */
            var position = itemPosition
            // If no header comes before the item, position 0 is returned even when row 0 is not a
            // header.
            while (!isHeader(position)) {
                if (--position < 0) {
                    position = 0
                    break
                }
            }
            return position
        }

        override fun headerTapped() {

        }

        override fun isHeader(itemPosition: Int): Boolean {
            // View type 1 marks a header, matching the layout choice in onCreateViewHolder.
            return getItemViewType(itemPosition) == 1
        }

        override fun getItem(position: Int): Any {
            return itemList[position]
        }

        init {
            mMediaPlayer = MediaPlayer()

            mediaHandlerThread = HandlerThread("media_thread", 5)
            // Started in the constructor so the handler below has a looper before the first bind.
            mediaHandlerThread!!.start()

            mediaHandler = Handler(mediaHandlerThread!!.looper)
        }

        override fun isItemSwipeable(position: Int): Boolean {
            val babySize = entries[position] as? BabySize

            // A row swipes only if it is a BaseModel, its sizeType is not 1 and
            // presenter.isFromDrVisit is false; a row that is not a BabySize gets sizeType 2 by
            // default, so only the other two checks apply to it.
            return ((babySize?.sizeType ?: 2) != 1) &&!presenter.isFromDrVisit(babySize) && itemList[position] is BaseModel
        }

        override fun getItemViewType(position: Int): Int {
            return if (position > itemList.size || position < 0) {
                0
            } else if (itemList[position] is MeasureHeader) 1 else 0
        }

        override fun onBindViewHolder(recyclerholder: RecyclerView.ViewHolder, position: Int) {
            // Resets the height so a recycled view starts at its minimum height, whatever height
            // an earlier collapse animation left on it.
            recyclerholder.itemView.layoutParams.height = recyclerholder.itemView.minimumHeight

            presenter.stf

            if (itemList[position].javaClass == MeasureHeader::class.java) {
                val holder = recyclerholder as RecyclerHolderHeader
                holder.simpleHeaderTextView.text = (itemList[position] as MeasureHeader).title
            } else {

                val babySize = itemList[position] as BabySize
                val measurementRecyclerHolder = recyclerholder as RecyclerHolderMeasure

                // Lets the asynchronous media callback below detect that this holder was rebound
                // to another row before the lookup finished.
                measurementRecyclerHolder.boundSize = babySize
                // All three media icons start hidden because the holder may be recycled; at most
                // one is shown again by the lookup below.
                measurementRecyclerHolder.audioImageView.visibility = View.INVISIBLE
                measurementRecyclerHolder.photoImageView.visibility = View.INVISIBLE
                measurementRecyclerHolder.videoImageView.visibility = View.INVISIBLE

                measurementRecyclerHolder.measureTimeTextView.text = presenter.getMeasureTimeString(babySize)
                measurementRecyclerHolder.measurementTextView.text =
                    MeasurePresenter.getMeasureString(
                        measureType,
                        babySize
                    )
                measurementRecyclerHolder.notesImageView.visibility =
                    if (babySize.notes.isNotEmpty()) View.VISIBLE else View.INVISIBLE

                var s = ""

                // The last row never shows growth; other rows show it as a percentage, so 0.125
                // gives 12.5 %.
                if (position != itemList.size - 1) {
                    s = df.format((babySize.growth?.toFloat() ?: 0f) * 100.0) + " %"
                }


                // Positive values get a plus sign and negatives keep the formatter's minus; a null
                // or zero growth shows 0.0 % with no sign, and the last row stays empty.
                measurementRecyclerHolder.growthTextView.text =
                    if ((babySize.growth?.toFloat() ?: 0f) > 0) "+$s" else "$s"


                measurementRecyclerHolder.notesImageView.setOnClickListener {
                    SharedPresenter.buildNotesAlertDialog(this@MeasureActivity, babySize.notes).show()
                }

                // postAtFrontOfQueue lets the newest bind's lookup run ahead of older queued ones;
                // the result goes back to the UI thread before any view is touched.
                mediaHandler?.postAtFrontOfQueue {
                    val mediaItem = SharedPresenter.getLatestMediaItemFor(babySize)
                    runOnUiThread {
                        // Drops the result if the holder now shows a different BabySize, compared
                        // by identity, so a slow lookup cannot put one row's media on another row.
                        if ((recyclerholder as RecyclerHolderMeasure).boundSize !== babySize) return@runOnUiThread
                        if (mediaItem is BabyRecording) {
                            onBindViewHolderForRecording(
                                (recyclerholder as RecyclerHolderMeasure).audioImageView,
                                mediaItem
                            )
                        } else if (mediaItem is BabyPhoto) {
                            // Any BabyPhoto whose type is not Photo is shown as a video.
                            if (mediaItem.photoType == PhotoType.Photo.ordinal) {
                                onBindViewHolderForPhoto(
                                    (recyclerholder as RecyclerHolderMeasure).photoImageView,
                                    mediaItem
                                )
                            } else {
                                onBindViewHolderForVideo(
                                    (recyclerholder as RecyclerHolderMeasure).videoImageView,
                                    mediaItem
                                )
                            }
                        }
                    }
                }
            }
        }

        private fun onBindViewHolderForPhoto(photoImageView: ImageView, babyPhoto: BabyPhoto) {
            photoImageView.visibility = View.VISIBLE
            // Photos load the full image and fall back to the thumbnail, while videos do the
            // reverse; both are resized and center-cropped to 70 by 70.
            Picasso.with(this@MeasureActivity)
                .load(babyPhoto.uri ?: babyPhoto.thumbnailUri)
                .resize(70, 70)
                .centerCrop()
                .into(photoImageView)

            photoImageView.setOnClickListener{
                SharedPresenter.displayImageWith(this@MeasureActivity, recyclerAdapter, babyPhoto)
            }
        }

        /**
         * One MediaPlayer serves every row. The data source is loaded on the first start and when
         * another recording is tapped. Otherwise, taps resume or pause the same player, and completion sets the icon back to
         * play.
         */
        private fun onBindViewHolderForRecording(audioImageView: ImageView, babyRecording: BabyRecording) {
            audioImageView.visibility = View.VISIBLE

            audioImageView.setOnClickListener {

                // Replaced on every tap, so completion resets whichever icon was tapped last.
                mMediaPlayer?.setOnCompletionListener {
                    audioImageView.setImageDrawable(getDrawable(R.drawable.btn_circle_play))
                    audioImageView.requestLayout()
                }

                if (mMediaPlayer?.isPlaying != true) {
                    // Reloads only when nothing has been loaded yet or another recording was
                    // tapped; otherwise start resumes the paused recording from its position.
                    if (!hasAudioStarted || loadedRecording?.id != babyRecording.id) {

                        val audioData = SharedPresenter.retrieveAudioData(babyRecording)
                        if (audioData != null) {
                            mMediaPlayer?.reset()
                            mMediaPlayer?.setDataSource(this@MeasureActivity, audioData)
                            // prepare runs synchronously on the main thread before start is
                            // called.
                            mMediaPlayer?.prepare()
                        } else {
                            // If no audio data is found, the tap leaves the player's loaded source
                            // and icon unchanged.
                            return@setOnClickListener
                        }

                        hasAudioStarted = true
                        loadedRecording = babyRecording
                    }
                    audioImageView.setImageDrawable(getDrawable(R.drawable.btn_circle_stop))
                    audioImageView.requestLayout()
                    mMediaPlayer?.start()

                } else {
                    // Any row's icon pauses the shared player, even when it is playing another
                    // row's recording.
                    mMediaPlayer?.pause()
                    audioImageView.setImageDrawable(getDrawable(R.drawable.btn_circle_play))
                    audioImageView.requestLayout()
                }
                Timber.d("audio clicked")
            }
        }

        private fun onBindViewHolderForVideo(videoImageView: ImageView, babyPhoto: BabyPhoto) {
            videoImageView.visibility = View.VISIBLE
            Picasso.with(this@MeasureActivity)
                .load(babyPhoto.thumbnailUri ?: babyPhoto.uri)
                .resize(70, 70)
                .centerCrop()
                .into(videoImageView)

            videoImageView.setOnClickListener{
                SharedPresenter.displayVideoWith(this@MeasureActivity, babyPhoto)
            }
        }


        /**
         * quit discards the lookups still queued on the thread; nulling the handler stops new
         * binds from queueing more, and nulling the player turns later taps into no-ops through
         * the null-checked calls.
         */
        fun killMediaThread() {
            mediaHandlerThread?.quit()
            mediaHandlerThread = null

            mediaHandler?.removeCallbacksAndMessages(null)
            mediaHandler = null

            mMediaPlayer?.release()
            mMediaPlayer = null
        }


        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            // View type 1 inflates the same section header layout that getHeaderLayout returns for
            // the sticky header.
            return if (viewType == 1) {
                val v = LayoutInflater.from(this@MeasureActivity)
                    .inflate(R.layout.recycler_simple_section_header, parent, false)
                RecyclerHolderHeader(v)
            } else {
                val v = LayoutInflater.from(this@MeasureActivity)
                    .inflate(R.layout.recycler_measurement, parent, false)
                RecyclerHolderMeasure(v)
            }
        }

        override fun getItemCount(): Int {
            return itemList.size
        }

        override fun onItemDismiss(position: Int) {
            // Only a row currently on screen can be dismissed. The list entry is removed, at its
            // current position, when the collapse animation ends.
            val holder = getRecyclerView().findViewHolderForAdapterPosition(position)
            val view = holder?.itemView
            val item = itemList.getOrNull(position)
            if (view != null){
                // The identity search still finds the entry if other rows moved during the
                // animation; if it has already left the list, the end callback does nothing.
                ExpandingAnimator(view) { val current = itemList.indexOfFirst { it === item }
                    if (current >= 0) remove(current, view)
                }.reverse()}
        }


        override fun onItemMove(fromPosition: Int, toPosition: Int) {
            //no move
        }

        private fun remove(position: Int, v: View) {
            // SnackMan receives the item before it leaves the list and later reports back through
            // onSnackbarDismiss; the cast needs the row to be a BabySize.
            SnackMan.deleteItem(findViewById<View>(R.id.measureCoordinatorLayout) as CoordinatorLayout, itemList[position] as BabySize)
            itemList.remove(itemList[position])
            // The height is reset so the view can be reused at normal size after the collapse.
            v.layoutParams.height = v.minimumHeight
            notifyItemRemoved(position)
        }

        /**
         * Called back by SnackMan. For a non-null item it cancels the size reminder alarm, then
         * keeps the record and skips the reload if any DrVisit value is set. Otherwise it removes
         * the record and reloads only when willRefresh is true. A null item only triggers the
         * reload.
         */
        override fun onSnackbarDismiss(item: Any?, willRefresh: Boolean) {
            if (item != null) {
                val babySize = item as BabySize
                SharedPresenter.cancelAlarm(
                    this@MeasureActivity,
                    TrackingType.TrackingTypeSize,
                    this@MeasureActivity.getString(R.string.alarm_size)
                )
                if (babySize.weightDrVisit != null || babySize.heightDrVisit != null || babySize.headsizeDrVisit != null) {
                    return
                } else {

                    SharedPresenter.removeRecord(babySize)

                    if (!willRefresh) return
                }
            }

            updateData()
        }

        override fun onItemSelectedSetOrSaveMedia(baseModel: BaseModel) {
            val builder = AlertDialog.Builder(this@MeasureActivity)
            builder.setTitle(R.string.open_menu_from_map_title)
            // A single option, so index 0 is the only case: saving the photo to the device
            // library.
            builder.setItems(arrayOf<CharSequence>("Save to Library")) { _, item ->
                when (item) {
                    0 -> onItemSelectedAddToGallery(baseModel)
                }
            }
            builder.show()
        }

        override fun onItemSelectedAddToGallery(baseModel: BaseModel) {
            try {
                // A non-photo model or a missing path leaves file null, so the !! throws into the
                // catch and the user sees the failure toast.
                val file = (baseModel as? BabyPhoto)?.retrieveUri()?.path
                MediaMgr.savePhotoToDeviceQ(this@MeasureActivity.contentResolver, file!!)
                Toast.makeText(this@MeasureActivity, getString(R.string.save_photo_success), Toast.LENGTH_SHORT).show()
            } catch (e: Exception) {
                Toast.makeText(this@MeasureActivity, getString(R.string.save_photo_fail), Toast.LENGTH_SHORT).show()
            }
        }

        override fun onItemSelectedDelete(baseModel: BaseModel) {
            // Only the adapter is redrawn; entries are not reloaded here.
            ModelMgr.deleteModel(baseModel)
            this.notifyDataSetChanged()
            Timber.d("deleted image")
        }

        override fun onItemSelectedPlayVideo(positionInMediaList: Int) {
            //No - Op
        }
    }

    //ViewHolders
    private inner class RecyclerHolderHeader internal constructor(v: View) : RecyclerView.ViewHolder(v),
        View.OnClickListener {
        internal val simpleHeaderTextView: TextView = itemView.findViewById(R.id.simpleHeaderTextView)

        init {
            v.setOnClickListener(this)
        }

        override fun onClick(v: View) {
        }
    }

    private inner class RecyclerHolderMeasure internal constructor(v: View) : RecyclerView.ViewHolder(v),
        View.OnClickListener {
        internal val measureTimeTextView: TextView = itemView.findViewById(R.id.measureTimeTextView)
        internal val measurementTextView: TextView = itemView.findViewById(R.id.measurementTextView)
        internal val notesImageView: ImageView = itemView.findViewById(R.id.notesImageView)
        internal val growthTextView: TextView = itemView.findViewById(R.id.growthTextView)
        internal val audioImageView = itemView.findViewById<ImageView>(R.id.audioImageView)
        internal val videoImageView = itemView.findViewById<ImageView>(R.id.videoImageView)
        internal val photoImageView = itemView.findViewById<ImageView>(R.id.mediaImageView)
        /**
         * Set in onBindViewHolder and compared by identity in the media callback.
         */
        internal var boundSize: BabySize? = null


        init {
            v.setOnClickListener(this)
        }

        /**
         * adapterPosition is -1 while the row has no adapter position, for example during removal,
         * so such taps are ignored. Only rows with no DrVisit value and sizeType 2 open the detail
         * screen; taps on other rows do nothing. Presenter caches are cleared before the detail
         * screen starts.
         */
        override fun onClick(v: View) {
            if (adapterPosition > -1) {
                val babySize = entries[adapterPosition] as BabySize
                if (babySize.weightDrVisit == null && babySize.heightDrVisit == null && babySize.headsizeDrVisit == null  && babySize.sizeType == 2) {
                    val sizeDetailIntent = Intent(this@MeasureActivity, MeasureDetailActivity::class.java)
                        .putExtra(Extra.KEY_MEASURE_ID.name, babySize.id)
                        .putExtra(Extra.KEY_MEASURE_TYPE.name, measureType)
                    presenter.clearCaches()
                    this@MeasureActivity.startActivity(sizeDetailIntent)
                } else {
                    return
                }
            }
        }
    }

    //Button Click Actions
    fun onAddClick(view: View) {
        // Passes the literal id "add" in place of a record id, together with the current measure
        // type, and clears presenter caches before leaving.
        val mdaIntent = Intent(this@MeasureActivity, MeasureDetailActivity::class.java)
            .putExtra(Extra.KEY_MEASURE_TYPE.name, measureType)
            .putExtra(Extra.KEY_MEASURE_ID.name, "add")
        presenter.clearCaches()
        startActivity(mdaIntent)
    }

    fun onCancelClick(view: View) {
        // Persists UserSettings, including the measure type chosen on this screen, before
        // finishing.
        ModelMgr.save(UserSettings.getInstance())
        setResult(Activity.RESULT_OK)
        finish()
    }

    fun onHeadSizeClick(view: View) {
        val selectedType = UserSettings.getInstance().sizeSelectedType
        // Does nothing if head size is already the stored choice; a null stored type counts as not
        // chosen. Otherwise it stores the choice, restyles all three buttons and reloads.
        if (selectedType == null || selectedType != MeasureType.HeadSize.ordinal) {
            UserSettings.getInstance().sizeSelectedType = MeasureType.HeadSize.ordinal
            Timber.d("Head Size View Selected")
            setSelected(findViewById(R.id.headSizeButton))
            setUnselectedLeft(findViewById(R.id.weightButton))
            setUnselectedMiddle(findViewById(R.id.heightButton))
            measureType = MeasureType.HeadSize.ordinal
            updateData()
        }
    }

    fun onHeightClick(view: View) {
        val selectedType = UserSettings.getInstance().sizeSelectedType
        // Same pattern as onHeadSizeClick, with height styled as the selected middle button.
        if (selectedType == null || selectedType != MeasureType.Height.ordinal) {
            UserSettings.getInstance().sizeSelectedType = MeasureType.Height.ordinal
            Timber.d("Height View Selected")
            setSelected(findViewById(R.id.heightButton))
            setUnselectedLeft(findViewById(R.id.weightButton))
            setUnselectedRight(findViewById(R.id.headSizeButton))
            measureType = MeasureType.Height.ordinal
            updateData()
        }
    }

    fun onWeightClick(view: View) {
        val selectedType = UserSettings.getInstance().sizeSelectedType
        // Same pattern as the other type buttons, with weight styled as the selected left button.
        if (selectedType == null || selectedType != MeasureType.Weight.ordinal) {
            UserSettings.getInstance().sizeSelectedType = MeasureType.Weight.ordinal
            Timber.d("Weight View Selected")
            setSelected(findViewById(R.id.weightButton))
            setUnselectedMiddle(findViewById(R.id.heightButton))
            setUnselectedRight(findViewById(R.id.headSizeButton))
            setUnselectedRight(findViewById(R.id.headSizeButton))
            measureType = MeasureType.Weight.ordinal
            updateData()
        }
    }

    fun onReminderClick(view: View) {
        // Opens the reminder screen set to the size tracking type, whose alarm onSnackbarDismiss
        // cancels.
        startActivity(
            Intent(
                this@MeasureActivity,
                ReminderActivity::class.java
            ).putExtra(Extra.KEY_ALARM_TYPE.name, TrackingType.TrackingTypeSize.ordinal))
    }


    /**
     * Switches between list and chart. Going back to the list restarts the delayed ad display.
     * Opening the chart hides the ad layout at once and rebuilds the chart for the current type.
     * The flag flips after the branch, so the branch reads the old state.
     */
    fun onGraphClick(view: View) {
        if (isGraphView) {
            showAdmob()
            findViewById<Button>(R.id.graphButton).background = getDrawable(R.drawable.ic_insert_chart_black_48dp)
            chartFragment.view?.visibility = View.INVISIBLE
        } else {
            findViewById<RelativeLayout>(R.id.adLayout).visibility = View.GONE
            findViewById<Button>(R.id.graphButton).background = getDrawable(R.drawable.list)
            chartFragment.view?.visibility = View.VISIBLE
            buildChart()
        }

        isGraphView = !isGraphView
    }


    // Moves each series' annotation to its last data point inside 90% of the displayed x range
    private val axisListener = ShinobiChart.OnAxisRangeChangeListener { axis ->
        try {
            // Only x-axis range changes move annotations.
            if (axis == xAxis) {
                val seriesList = presenter.lineSeriesCache[measureType]
                val presenterAnnotations = presenter.annotationsHashMapHolder[measureType]
                // Takes the upper bound from the range's string form by removing everything up to
                // the dash, then spaces and the closing bracket: for a string such as [0.0 - 13.8]
                // this yields 13.8, and 90% of it, 12.42, becomes the cutoff. If parsing throws,
                // the catch leaves the annotations where they are.
                val maxDisplayedXValue =
                    (xAxis.currentDisplayedRange.toString().replace("\\[[0-9. ]*-".toRegex(), "").replace(
                        "[ \\]]".toRegex(), "").toFloat()
                            * .9f)

                if (seriesList != null && presenterAnnotations != null) {
                    for (series in seriesList) {
                        val branchAnnotation =
                            presenterAnnotations[series.title]
                        if (branchAnnotation != null) {
                            var xValue = 0f
                            var yValue = 0f
                            for (ss in series.dataAdapter.dataPointsForDisplay) {
                                val data = ss as Data
                                val x = data.x as Float
                                // Keeps the point with the largest x below the cutoff; if no point
                                // qualifies, the annotation moves to (0, 0).
                                if (x < maxDisplayedXValue && x > xValue) {
                                    yValue = data.y as Float
                                    xValue = x
                                }
                            }
                            branchAnnotation.xValue = xValue
                            branchAnnotation.yValue = yValue
                        }
                    }
                }
            }
        } catch (e: Exception) {
        }
    }

    private val selectionListener = object : ShinobiChart.OnSeriesSelectionListener {
        override fun onSeriesSelectionStateChanged(series: Series<*>?) {

        }

        override fun onPointSelectionStateChanged(series: Series<*>?, selectedPosition: Int) {
            // Each selected point gets a text annotation showing its y value to one decimal place.
            // The key "data" holds at most one such annotation per measure type, so any earlier
            // one is removed from the chart first.
            val data = series?.dataAdapter?.get(selectedPosition)
            val textViewServer = TextView(this@MeasureActivity)
            val presenterAnnotations = presenter.annotationsHashMapHolder[measureType]
            val yValue = data?.y as? Float
            if (presenterAnnotations != null && presenterAnnotations["data"] != null) {
                shinobiChart.annotationsManager.removeAnnotation(presenterAnnotations["data"])
                textViewServer.text = String.format(
                    "%.1f",
                    yValue
                )
                presenterAnnotations.remove("data")
                presenterAnnotations["data"] = shinobiChart.annotationsManager.addViewAnnotation(
                    textViewServer,
                    data?.x,
                    data?.y,
                    xAxis,
                    yAxis
                )

            } else {
                textViewServer.text = String.format(
                    "%.1f",
                    yValue
                )

                // If the presenter has no annotation map for this type, the safe call skips
                // creating the annotation too.
                presenterAnnotations?.put(
                    "data", shinobiChart.annotationsManager.addViewAnnotation(
                        textViewServer,
                        data?.x,
                        data?.y,
                        xAxis,
                        yAxis
                    )
                )


            }

        }

    }

    /**
     * Unhides the cached series for the type and every stored annotation view, including the
     * selected-point one, undoing hideSeries for this type only.
     */
    private fun showSelectedSeries(measureType: Int) {
        shinobiChart.setHidden(presenter.lineSeriesCache[measureType], false)
        val presenterAnnotations =
            presenter.annotationsHashMapHolder[measureType]
        if (presenterAnnotations != null) {
            for (key in presenterAnnotations.keys) {
                val va = presenterAnnotations[key]?.view
                if (va != null) {
                    va.visibility = View.VISIBLE
                }
            }
        }

    }

    @Suppress("UNCHECKED_CAST")
    override fun getTableSections(): ArrayList<TableViewSection> {
        val tableSectionMeasurement = TableViewSection()
        for (obj in entries) {
            if (obj is Document) {
                tableSectionMeasurement.sectionData.add(
                    ModelMgr.docToModel(
                        obj,
                        GeneralTracking::class.java
                    )
                )
            } else if (obj is BabySize) {
                tableSectionMeasurement.sectionData.add(obj)
            }
        }
        return arrayListOf<TableViewSection>(tableSectionMeasurement, TableViewSection())
    }

    /**
     * Looked up on each call; used for the swipe helper setup and by onItemDismiss.
     */
    override fun getRecyclerView(): RecyclerView {
        return findViewById(R.id.recyclerView)
    }

    override fun getSubtitleString(): String {
        return "size"
    }

    /**
     * Left empty: this screen sets its own no-records text and progress bar in setLoading and
     * setLoaded.
     */
    override fun setNoRecordsText(
        noRecordsVisibility: Int,
        noRecordsText: String
    ) {
    }

    override fun setProgressDialogVisibility(progressVisibility: Int) {

    }

    override fun onAdLoaded(adView: AdView) {
        // isAtLeast(INITIALIZED) is false only once the activity is destroyed, so ads arriving
        // after destruction or after finishing has begun are ignored.
        if (!lifecycle.currentState.isAtLeast(Lifecycle.State.INITIALIZED) || isFinishing) {
            return
        } else {
            AdmobMgr.getInstance(applicationContext).showAdmob(findViewById(R.id.adLayout), adView)
        }
    }

    /**
     * Called from the load thread. On the UI thread it points the adapter at the new entries and
     * hides the progress bar, then shows the list if there are entries or the no-records text if
     * there are none.
     */
    fun setLoaded() {
        runOnUiThread {
            recyclerAdapter.itemList = entries
            recyclerAdapter.notifyDataSetChanged()
            findViewById<ProgressBar>(R.id.progressBar).visibility = View.INVISIBLE
            if (entries.size > 0) {
                findViewById<RecyclerView>(R.id.recyclerView).visibility = View.VISIBLE
            } else {
                findViewById<TextView>(R.id.noRecordsTextView).text = "No Records"
                findViewById<TextView>(R.id.noRecordsTextView).visibility = View.VISIBLE
            }
        }
    }

    /**
     * Hides the no-records text and shows the progress bar unless the activity is destroyed or
     * finishing.
     */
    fun setLoading() {
        runOnUiThread {
            if (!lifecycle.currentState.isAtLeast(Lifecycle.State.INITIALIZED) || isFinishing) {
                return@runOnUiThread
            } else {
                findViewById<TextView>(R.id.noRecordsTextView).visibility = View.INVISIBLE
                findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
            }
        }
    }

    /**
     * Example: a type button tapped during a load sets reloadAtomicBoolean again, and the running
     * loop makes another pass with the new measureType. No second executor task starts, because
     * compareAndSet fails while loadingAtomicBoolean is true.
     */
    fun updateData() {
        setLoading()
        reloadAtomicBoolean.set(true)
        if (loadingAtomicBoolean.compareAndSet(false, true)) {
            DefaultExecutorSupplier.getInstance().forLightWeightBackgroundTasks().execute {
                while (reloadAtomicBoolean.getAndSet(false)) {

                // measureType is read on the background thread at each pass, so the newest
                // selection is used.
                entries = presenter.getMeasureData(measureType, true)

                setLoaded()

                // Runs on every pass, even while the chart is hidden; buildChart queues its own
                // executor task rather than working inside this loop.
                buildChart()
                }

                loadingAtomicBoolean.set(false)
                // Catches a request that set the flag after the loop's last check but before
                // loadingAtomicBoolean was cleared; updateData then starts a new task.
                if (reloadAtomicBoolean.get()) updateData()
            }
        }
    }

    private fun showAdmob() {
        if (!BillingMgr.isAppPremium) {
            // The ad appears 2000 ms later, and only if the chart is not showing at that moment;
            // premium users never get this callback.
            admobHandler = Handler(mainLooper)
            admobHandler?.postDelayed({
                if (!isGraphView) {
                    findViewById<RelativeLayout>(R.id.adLayout).visibility = View.VISIBLE
                    AdmobMgr.getInstance(applicationContext).loadNewAd(findViewById(R.id.adLayout), adView)
                } else {
                    findViewById<RelativeLayout>(R.id.adLayout).visibility = View.GONE
                }
            }, 2000)
        }
    }

    override fun update(o: Observable?, arg: Any?) {
        // Reacts only to Replication notifications while the activity is not destroyed or
        // finishing; settings are refreshed before the data reload.
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.INITIALIZED) && !isFinishing && arg is Replication) {
            SettingsCouchMgr.refreshSettings()
            updateData()
        } else {
            return
        }
    }
}

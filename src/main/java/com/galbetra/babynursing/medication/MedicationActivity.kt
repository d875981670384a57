/*
 * Shows medication records in a list with section headers: tapping a row opens its detail screen,
 * and swiping a row removes it and hands it to SnackMan. The activity keeps one item list and
 * shares it by reference with its inner adapter. getData replaces that list from the presenter on
 * every resume, and also on each replication event that arrives while the screen is resumed. A
 * record is removed from the database and its reminders cancelled only when the snackbar reports
 * dismissal. The adapter owns a single MediaPlayer for audio attached to rows, which onDestroy
 * releases.
 */
package com.galbetra.babynursing.medication

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.couchbase.lite.replicator.Replication
import com.google.android.gms.ads.AdView
import com.galbetra.babynursing.R
import com.galbetra.babynursing.StartApp
import com.galbetra.babynursing.alarm.AlarmMgr
import com.galbetra.babynursing.managers.AdmobMgr
import com.galbetra.babynursing.managers.CouchLiteMgr
import com.galbetra.babynursing.managers.MediaMgr
import com.galbetra.babynursing.managers.ModelMgr
import com.galbetra.babynursing.model.BabyPhoto
import com.galbetra.babynursing.model.BabyRecording
import com.galbetra.babynursing.model.BaseModel
import com.galbetra.babynursing.model.CurrentBaby
import com.galbetra.babynursing.model.Medication
import com.galbetra.babynursing.sections.TableViewSection
import com.galbetra.babynursing.shared.RateApp
import com.galbetra.babynursing.shared.SharedPresenter
import com.galbetra.babynursing.shared.SnackMan
import com.galbetra.babynursing.types.Extra
import com.galbetra.babynursing.types.PhotoType
import com.galbetra.babynursing.utils.ExpandingAnimator
import com.galbetra.babynursing.utils.ImageOverlayView
import com.galbetra.babynursing.utils.SwipeHelper
import com.squareup.picasso.Picasso

import io.github.inflationx.viewpump.ViewPumpContextWrapper

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Locale
import java.util.Observable
import java.util.Observer

import timber.log.Timber

class MedicationActivity : AppCompatActivity(), Observer, AdmobMgr.Listener {

    /**
     * Created once in onCreate and reused by every onResume to load a fresh ad into the ad layout.
     */
    lateinit var adView : AdView

    /**
     * Holds TableViewSection headers and Medication rows in display order; after setupRecycler and
     * getData it is the same object as the adapter's itemList, so row clicks and removals see the
     * same positions.
     */
    private var medications: ArrayList<Any> = ArrayList()

    private lateinit var recyclerAdapter : RecyclerAdapter

    private val presenter = MedicationPresenter()

    /**
     * The ordinals serve as RecyclerView view types: Header is 0 and Medication is 1.
     */
    private enum class ViewTypes {
        Header,
        Medication
    }

    /**
     * Row holder for a medication; the view itself is the click target that opens the detail
     * screen for that row.
     */
    private inner class RecyclerHolder(holder: View) : RecyclerView.ViewHolder(holder), View.OnClickListener {

        val dateAndTimeTextView: TextView = holder.findViewById(R.id.dateAndTimeLabel)
        val medicationNameAndDosageTextView: TextView = holder.findViewById(R.id.medicationNameAndDosageTextView)
        val notesImageView = holder.findViewById<ImageView>(R.id.medicationNotesImageView)
        val nextDoseLabel = holder.findViewById<TextView>(R.id.nextDoseTextView)
        val nextDoseTextView = holder.findViewById<TextView>(R.id.nextDoseTimeTextView)
        val audioImageView = itemView.findViewById<ImageView>(R.id.audioImageView)
        val videoImageView = itemView.findViewById<ImageView>(R.id.videoImageView)
        val photoImageView = itemView.findViewById<ImageView>(R.id.photoImageView)

        init {
            holder.setOnClickListener(this)
        }

        override fun onClick(v: View)
        {
            val intent = Intent(this@MedicationActivity, MedicationDetailActivity::class.java)
            // adapterPosition is -1 while the row has no adapter position, for example while it is
            // being removed, so such taps are ignored.
            if (adapterPosition > -1)
            {
                // A non-Medication item at this position falls back to a new Medication, so the
                // detail screen gets that object's id.
                intent.putExtra(Extra.KEY_MEDICATION_ID.name, (medications[adapterPosition] as? Medication
                        ?: Medication()).id)
                startActivity(intent)
            }
        }
    }

    private inner class HeaderHolder(itemView: View): RecyclerView.ViewHolder(itemView)
    {
        val simpleHeaderTextView = itemView.findViewById<TextView>(R.id.simpleHeaderTextView)
    }

    /**
     * Must run before anything reads recyclerAdapter, because the lateinit adapter is created here
     * and setupSwipeDelete and SnackMan.initializeThreads both use it.
     */
    private fun setupRecycler()
    {
        recyclerAdapter = RecyclerAdapter(medications)
        findViewById<RecyclerView>(R.id.recyclerView).also {
            it.layoutManager = LinearLayoutManager(this)
            it.adapter = recyclerAdapter
        }
        setupSwipeDelete()
    }

    /**
     * Attaches a red underlay button to swiped rows. Tapping it passes the row position to
     * onItemDismiss, which animates the row out before removing it.
     */
    private fun setupSwipeDelete()
    {
        object : SwipeHelper(this, findViewById<View>(R.id.recyclerView) as RecyclerView, recyclerAdapter, false){
            override fun instantiateUnderlayButton(viewHolder: RecyclerView.ViewHolder, underlayButtons: ArrayList<UnderlayButton>) {
                underlayButtons.add(UnderlayButton(this@MedicationActivity, ContextCompat.getColor(this@MedicationActivity, android.R.color.holo_red_light), object : UnderlayButtonClickListener {
                    override fun onClick(pos : Int) {
                        recyclerAdapter.onItemDismiss(pos)
                    }
                }));
            }
        }
    }

    /**
     * Routes this activity's view inflation through ViewPump by wrapping the base context.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase))
    }

    /**
     * Clears SnackMan before the closing slide transition; this runs for both the cancel button
     * and any other finish call.
     */
    override fun finish() {
        super.finish()
        SnackMan.kill()
        overridePendingTransition(R.animator.animator_slide_right_half, R.animator.animator_slide_right)
    }

    /**
     * Rebinds both the activity's list and the adapter's itemList to the new list from the
     * presenter, then redraws every row. The empty-state label is shown only when the new list has
     * no items at all, headers included.
     */
    fun getData()
    {
        medications = presenter.getMedications()
        recyclerAdapter.itemList = medications
        recyclerAdapter.notifyDataSetChanged()
        findViewById<TextView>(R.id.noRecordsTextView).visibility = if(medications.isEmpty()) View.VISIBLE else View.INVISIBLE
    }

    override fun onAdLoaded(adView: AdView) {
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.INITIALIZED) && !isFinishing) // always guard before doing if Activity might go away
            AdmobMgr.getInstance(applicationContext).showAdmob(findViewById<RelativeLayout>(R.id.adLayout), adView)
    }

    /**
     * Opens the detail screen with no medication id, unlike a row tap, which passes the tapped
     * record's id.
     */
    fun onAddClick(view: View) {
        val intent = Intent(this, MedicationDetailActivity::class.java)
        startActivity(intent)
    }

    /**
     * Reports RESULT_OK to the caller even though the button is labelled with the baby's name by
     * setupToolbar.
     */
    fun onCancelClick(view: View) {
        setResult(Activity.RESULT_OK)
        finish()
    }

    /**
     * Order matters here: the toolbar and recycler come first so that recyclerAdapter exists
     * before SnackMan.initializeThreads receives it, and adView is created before the first
     * onResume loads an ad into it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_medication)
        Timber.d("*** " + "Medication Activity" + " ***")

        setupToolbar()
        setupRecycler()
        overridePendingTransition(R.animator.animator_slide_left, R.animator.animator_slide_left_half)
        adView = AdmobMgr.getInstance(applicationContext).getNewAdView(this@MedicationActivity)
        SnackMan.initializeThreads(recyclerAdapter)
        RateApp.showDialog(this@MedicationActivity, "MEDICATION")
    }

    override fun onDestroy() {
        super.onDestroy()
        AdmobMgr.getInstance(applicationContext).clearListener()
        // The adapter's player lives as long as the activity, so it is released only here.
        recyclerAdapter.mMediaPlayer.release()
    }

    /**
     * Reloads the list on every return to the screen, so changes made in the detail screen show up
     * without an observer event.
     */
    override fun onResume() {
        super.onResume()
        getData()
        AdmobMgr.getInstance(applicationContext).loadNewAd(findViewById<RelativeLayout>(R.id.adLayout), adView)
    }

    /**
     * Database observation is paired with onStop, so update is only called between start and stop.
     */
    override fun onStart() {
        super.onStart()
        CouchLiteMgr.getInstance(StartApp.context).addObserver(this)
    }

    override fun onStop() {
        super.onStop()
        CouchLiteMgr.getInstance(StartApp.context).deleteObserver(this)
    }

    fun setupToolbar()
    {
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        findViewById<TextView>(R.id.toolbarTitleTextView).text = "Medication"
        findViewById<TextView>(R.id.toolbarDoneTextView).visibility = View.GONE
        findViewById<TextView>(R.id.toolbarCancelTextView).text = CurrentBaby.getInstance().name
        findViewById<ImageView>(R.id.toolbarAddImageView).visibility = View.VISIBLE

    }

    /**
     * Only Replication arguments trigger a refresh, and the work is posted to the UI thread
     * because getData touches views and the adapter.
     */
    override fun update(observable: Observable?, arg: Any?) {
        if (arg is Replication)
            runOnUiThread {
                // Only refresh while the activity is still in the foreground.
                if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) && !isFinishing) {
                    getData()
                }
            }
    }

    /**
     * Binds headers and medication rows and handles swipe removal, snackbar dismissal, and the
     * photo, video and audio attached to a row.
     */
    private inner class RecyclerAdapter(var itemList: ArrayList<Any>): RecyclerView.Adapter<RecyclerView.ViewHolder>(), SwipeHelper.ItemTouchHelperAdapter,
            ImageOverlayView.OnItemSelectedListener, SnackMan.SnackbarListener {

        /**
         * Together with loadedRecording, decides whether a tap must load a new data source into
         * mMediaPlayer or can just resume what the player already holds.
         */
        private var hasAudioStarted: Boolean = false
        private var loadedRecording: BabyRecording? = null
        /**
         * Formats the next dose time, for example "Mon 3, 9:05 PM".
         */
        val sdf = SimpleDateFormat("EEE d, h:mm a", Locale.US)

        val mMediaPlayer = MediaPlayer()

        override fun getItemCount(): Int {
            return itemList.size
        }

        override fun getItem(position: Int): Any {
            val item = itemList[position]

            return item
        }

        /**
         * Only TableViewSection maps to Header; every other item type, Medication or not, maps to
         * Medication.
         */
        override fun getItemViewType(position: Int): Int {
            val obj = itemList[position]
            val viewType: ViewTypes =
                    if (obj is TableViewSection) ViewTypes.Header else if (obj is Medication) ViewTypes.Medication
                    else ViewTypes.Medication
            return viewType.ordinal
        }

        /**
         * Only model items can be swiped, so header rows never show the delete button.
         */
        override fun isItemSwipeable(position: Int): Boolean {
            return itemList[position] is BaseModel
        }

        fun onBindHeader(holder: HeaderHolder, section: TableViewSection)
        {
            holder.simpleHeaderTextView.text = section.title
        }

        /**
         * Every bind hides all three media icons first, because holders are reused; then at most
         * one icon is shown again for the media item the presenter returns.
         */
        fun onBindMedicationViewHolder(recyclerholder: RecyclerHolder, medication: Medication)
        {
            // set up the views
            recyclerholder.audioImageView.visibility = View.INVISIBLE
            recyclerholder.photoImageView.visibility = View.INVISIBLE
            recyclerholder.videoImageView.visibility = View.INVISIBLE
            recyclerholder.dateAndTimeTextView.text = presenter.rowItemFormat.format(medication.startTime)
            // A name "Amoxicillin" with dosage "5 ml" gives "Amoxicillin - 5 ml"; an empty dosage
            // gives just "Amoxicillin".
            val s = String.format("%s%s",
                    medication.name,
                    if (medication.dosage.isEmpty()) "" else " - " + medication.dosage)
            recyclerholder.medicationNameAndDosageTextView.text = s
            recyclerholder.notesImageView.visibility = SharedPresenter.getNotesVisibility(medication)

            // Comparing with true means any other value hides the next-dose label and time.
            if (medication.reminder == true)
            {
                recyclerholder.nextDoseLabel.visibility = View.VISIBLE
                recyclerholder.nextDoseTextView.visibility = View.VISIBLE
                val next = MedicationPresenter.calcNextDose(medication)
                // If calcNextDose returns null, the time text is cleared so a reused holder does
                // not keep an earlier row's time.
                recyclerholder.nextDoseTextView.text = next?.let { sdf.format(next) } ?: ""
            }
            else
            {
                recyclerholder.nextDoseLabel.visibility = View.INVISIBLE
                recyclerholder.nextDoseTextView.visibility = View.INVISIBLE
            }

            //set up the button click handlers
            recyclerholder.notesImageView.setOnClickListener {
                val builder = SharedPresenter.buildNotesAlertDialog(
                        this@MedicationActivity, medication.notes)
                builder.show()
            } // end recyclerholder.notesImageView.setOnClickListener

            val mediaItem = SharedPresenter.getLatestMediaItemFor(medication.id)

            when (mediaItem)
            {
                is BabyRecording -> {
                    recyclerholder.audioImageView.apply {
                        onBindViewHolderForRecording(recyclerholder.audioImageView, mediaItem)
                    }
                }

                is BabyPhoto -> {
                    // A BabyPhoto whose photoType matches the Photo ordinal shows the photo icon;
                    // any other type is treated as a video.
                    if (mediaItem.photoType == PhotoType.Photo.ordinal)
                    {
                        recyclerholder.photoImageView.apply {
                            onBindViewHolderForPhoto(recyclerholder.photoImageView, mediaItem)
                        }
                    }
                    else
                    {
                        recyclerholder.videoImageView.apply {
                            onBindViewHolderForVideo(recyclerholder.videoImageView, mediaItem)
                        }
                    }
                }
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val obj = itemList[position]
            // Each bind sets the row's layout height to the view's minimumHeight, so a height left
            // on a reused view is overwritten.
            holder.itemView.layoutParams.height = holder.itemView.minimumHeight

            when (obj) {
                is TableViewSection -> {
                    holder as HeaderHolder
                    onBindHeader(holder, obj)
                }

                is Medication -> {
                    holder as RecyclerHolder
                    onBindMedicationViewHolder(holder, obj)
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            // Any view type other than the Medication ordinal gets a header holder.
            return if (viewType == ViewTypes.Medication.ordinal) {
                RecyclerHolder(LayoutInflater.from(parent.context)
                        .inflate(R.layout.recycler_medication, parent, false))
            } else {
                HeaderHolder(layoutInflater
                        .inflate(R.layout.recycler_simple_section_header, parent, false))
            }
        }

        /**
         * Does nothing if the row at this position has no visible holder. The list item is
         * captured now and looked up again by identity when the animation ends. Example: with
         * [Header, A, B], if A is removed first, B moves from index 2 to 1 and is found at 1. If
         * getData has replaced the list in the meantime, B is not found and nothing is removed.
         */
        override fun onItemDismiss(position: Int) {
            val item = findViewById<RecyclerView>(R.id.recyclerView).findViewHolderForAdapterPosition(position)?.itemView
            val swiped = itemList.getOrNull(position)
            if (item != null) {
                // remove runs only when the collapse animation ends, at the swiped item's current
                // position, so positions shift after the row has disappeared.
                val remover = ExpandingAnimator(item) {
                    val current = itemList.indexOfFirst { it === swiped }
                    if (current >= 0) remove(current)
                }
                remover.reverse()
            }
        }

        override fun onItemMove(fromPosition: Int, toPosition: Int) {}

        /**
         * Hands the item to SnackMan before removing it locally, so the record stays in the
         * database until onSnackbarDismiss runs. The cast requires the item at this position to be
         * a Medication.
         */
        fun remove(position: Int)
        {
            val deleted = itemList[position] as Medication
            findViewById<CoordinatorLayout>(R.id.medicationCoordinatorLayout).let {
                SnackMan.deleteItem(it, deleted)
            }
            itemList.remove(deleted)
            notifyItemRemoved(position)
        }

        /**
         * With an item, its reminders are cancelled, its ids cleared and its record removed; the
         * list is reloaded only if willRefresh is true. With a null item, the list is always
         * reloaded.
         */
        override fun onSnackbarDismiss(item: Any?, willRefresh: Boolean)
        {
            if (item != null) {
                val medication = item as Medication
                    if (medication.reminderIds.size > 0)
                    AlarmMgr.cancelMedicationReminders(this@MedicationActivity, medication.name, medication.reminderIds)
                medication.reminderIds.clear()
                SharedPresenter.removeRecord(medication)
                if(!willRefresh)
                    return
            }
            getData()
        }

        // region MediaItem Functionality
        /*************************************************************************************************
         * Shows the thumbnail of a photo and opens the photo when it is tapped.
         *
         * @param photoImageView The view that shows the photo
         * @param babyPhoto The photo to show
         */
        private fun onBindViewHolderForPhoto(photoImageView: ImageView, babyPhoto: BabyPhoto)
        {
            photoImageView.visibility = View.VISIBLE
            // Photos prefer the full uri and fall back to the thumbnail, whereas videos prefer the
            // thumbnail. Both are cropped to 70 by 70.
            Picasso.with(this@MedicationActivity).load(babyPhoto.uri ?: babyPhoto.thumbnailUri)
                    .resize(70, 70).centerCrop().into(photoImageView)

            // open the photo when it is tapped
            photoImageView.setOnClickListener {
                SharedPresenter.displayImageWith(this@MedicationActivity, recyclerAdapter, babyPhoto)
            } // end photoImageView.setOnClickListener
        }
        /*************************************************************************************************
         * Shows the audio button of a recording and plays or pauses the recording when it is tapped.
         *
         * @param audioImageView The view that shows the audio button
         * @param babyRecording The recording to play
         */
        private fun onBindViewHolderForRecording(audioImageView: ImageView, babyRecording: BabyRecording)
        {
            audioImageView.visibility = View.VISIBLE

            // play or pause the recording when it is tapped
            audioImageView.setOnClickListener {
                // The completion listener is reattached on each tap, so it always resets the icon
                // of the row tapped most recently.
                mMediaPlayer.setOnCompletionListener {
                    audioImageView.setImageDrawable(getDrawable(R.drawable.btn_circle_play))
                    audioImageView.requestLayout()
                }

                // Example: tapping A loads and plays it; tapping A again pauses it; a third tap
                // resumes it without reloading. Tapping B while A is playing only pauses the
                // player and sets B's icon to play, and the next tap on B loads B.
                if (!mMediaPlayer.isPlaying) {
                    if (!hasAudioStarted || loadedRecording?.id != babyRecording.id) {
                        // The data source is loaded on the first play and whenever a different
                        // recording is tapped. Other taps start or pause what the player holds.
                        val tempFile = SharedPresenter.retrieveAudioData(babyRecording)
                        if (tempFile != null) {
                            mMediaPlayer.reset()
                            mMediaPlayer.setDataSource(this@MedicationActivity, tempFile)
                            mMediaPlayer.prepare()
                        } else {
                            // If there is no audio file, the tap ends without changing the icon or
                            // the player.
                            return@setOnClickListener
                        }
                        loadedRecording = babyRecording
                        hasAudioStarted = true
                    }
                    audioImageView.setImageDrawable(getDrawable(R.drawable.btn_circle_stop))
                    audioImageView.requestLayout()
                    mMediaPlayer.start()
                } else {
                    mMediaPlayer.pause()
                    audioImageView.setImageDrawable(getDrawable(R.drawable.btn_circle_play))
                    audioImageView.requestLayout()
                }
                Timber.d("audio clicked")
            } // end audioImageView.setOnClickListener
        }


        private fun onBindViewHolderForVideo(videoImageView: ImageView, babyPhoto: BabyPhoto)
        {
            videoImageView.visibility = View.VISIBLE
            Picasso.with(this@MedicationActivity).load(babyPhoto.thumbnailUri ?: babyPhoto.uri)
                    .resize(70, 70).centerCrop().into(videoImageView)

            // open the video when it is tapped
            videoImageView.setOnClickListener {
                SharedPresenter.displayVideoWith(this@MedicationActivity, babyPhoto)
            }
        }

        // endregion

        override fun onItemSelectedSetOrSaveMedia(baseModel: BaseModel) {
            val builder = AlertDialog.Builder(this@MedicationActivity)
            builder.setTitle(R.string.open_menu_from_map_title)
            // The dialog has a single entry, so only index 0 acts.
            builder.setItems(arrayOf("Save to Library")) { dialog, which ->
                if (which == 0) {
                    onItemSelectedAddToGallery(baseModel)
                }
            }
            builder.show()
        }

        /**
         * Any exception ends in the failure toast. This includes the null path that !! meets when
         * the model is not a BabyPhoto.
         */
        override fun onItemSelectedAddToGallery(baseModel: BaseModel) {
            val media: BabyPhoto? = if (baseModel is BabyPhoto) baseModel else null
            try {
                MediaMgr.savePhotoToDeviceQ(contentResolver, media?.retrieveUri()?.path!!)
                Toast.makeText(this@MedicationActivity, this@MedicationActivity.getString(R.string.save_photo_success), Toast.LENGTH_SHORT).show()
            } catch (e: Exception) {
                Toast.makeText(this@MedicationActivity, this@MedicationActivity.getString(R.string.save_photo_fail), Toast.LENGTH_SHORT).show()
            }
        }

        /**
         * Deletes the model and redraws every row without reloading itemList.
         */
        override fun onItemSelectedDelete(baseModel: BaseModel) {
            ModelMgr.deleteModel(baseModel)
            notifyDataSetChanged()
            Timber.d("deleted image")
        }

        override fun onItemSelectedPlayVideo(position: Int) {
        }
    }
}

/*
 * Shows the current baby's doctor visits as a list grouped under section headers that stay pinned
 * at the top while scrolling, with each visit row showing its date, doctor, phone, notes and
 * latest media. The list comes from VisitsPresenter and is reloaded in onResume and whenever the
 * observed CouchLiteMgr reports a Replication while the screen is resumed. The observer is
 * registered in onStart and removed in onStop. Deleting a visit takes several steps: a swipe
 * button starts onItemDismiss, the row collapses and leaves the list, SnackMan shows a snackbar,
 * and only onSnackbarDismiss deletes the stored documents and reschedules the visit alarm.
 */
package com.galbetra.babynursing.doctor

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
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
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.couchbase.lite.replicator.Replication
import com.google.android.gms.ads.AdView
import com.galbetra.babynursing.R
import com.galbetra.babynursing.StartApp
import com.galbetra.babynursing.alarm.AlarmMgr
import com.galbetra.babynursing.alarm.ReminderDrVisitsActivity
import com.galbetra.babynursing.managers.AdmobMgr
import com.galbetra.babynursing.managers.CouchLiteMgr
import com.galbetra.babynursing.managers.MediaMgr
import com.galbetra.babynursing.managers.ModelMgr
import com.galbetra.babynursing.model.BabyPhoto
import com.galbetra.babynursing.model.BabyRecording
import com.galbetra.babynursing.model.BaseModel
import com.galbetra.babynursing.model.CurrentBaby
import com.galbetra.babynursing.model.DrVisit
import com.galbetra.babynursing.shared.RateApp
import com.galbetra.babynursing.shared.SharedPresenter
import com.galbetra.babynursing.shared.SnackMan
import com.galbetra.babynursing.types.Extra
import com.galbetra.babynursing.types.PhotoType
import com.galbetra.babynursing.types.TrackingType
import com.galbetra.babynursing.utils.ExpandingAnimator
import com.galbetra.babynursing.utils.HeaderItemDecoration
import com.galbetra.babynursing.utils.ImageOverlayView
import com.galbetra.babynursing.utils.SwipeHelper
import com.squareup.picasso.Picasso

import io.github.inflationx.viewpump.ViewPumpContextWrapper

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.Observable
import java.util.Observer

import timber.log.Timber

class VisitsActivity : AppCompatActivity(), Observer, AdmobMgr.Listener {

    /**
     * Created in setupRecycler during onCreate, so anything reading it, such as
     * SnackMan.initializeThreads or onDestroy, must run after that.
     */
    lateinit var recyclerAdapter: RecyclerAdapter
    /**
     * updateData points this and the adapter's itemList at the same list, so a removal through the
     * adapter is also seen here when a row click looks up its visit.
     */
    private var entries = ArrayList<Any>()
    val presenter = VisitsPresenter()
    lateinit var adView: AdView

    //region -- Recycler
    inner class RecyclerAdapter
            (var itemList: ArrayList<Any>) : RecyclerView.Adapter<RecyclerView.ViewHolder>(),
            HeaderItemDecoration.StickyHeaderInterface, SwipeHelper.ItemTouchHelperAdapter,
            ImageOverlayView.OnItemSelectedListener, SnackMan.SnackbarListener {

        // Set after the first play. Later taps on the same recording only pause or resume the
        // player and do not load a data source again.
        private var hasAudioStarted = false
        // Recording currently loaded in the single shared player, compared by id to decide whether
        // a tap must load a new data source.
        private var loadedRecording: BabyRecording? = null
        // One player serves every row, so only one recording plays at a time; it is released in
        // onCancelClick and onDestroy.
        val mMediaPlayer: MediaPlayer = MediaPlayer()

        override fun bindHeaderData(header: View, headerPosition: Int) {
            // The sticky header view is supplied by the decoration, so a holder is wrapped around
            // it on each call only to reach its text view.
            val holder = RecyclerHolderHeader(header)
            val visitsHeader = itemList[headerPosition] as VisitsHeader
            holder.simpleHeaderTextView.text = visitsHeader.title
        }

        //region -- private mehtods
        fun deleteDrVisit(drVisit: DrVisit) {
            // Each measurement is stored as a separate document whose id the visit holds; a null
            // id means that measurement was never recorded and nothing is deleted for it.
            if (drVisit.drVisitWeight != null) {
                VisitCouchMgr.delete(drVisit.drVisitWeight ?: "")
            }
            if (drVisit.drVisitHeight != null) {
                VisitCouchMgr.delete(drVisit.drVisitHeight ?: "")
            }
            if (drVisit.drVisitHeadSize != null) {
                VisitCouchMgr.delete(drVisit.drVisitHeadSize ?: "")
            }

            //delete photo, audio and video that is attached to dr visit
            SharedPresenter.deleteMediaItemsFor(drVisit)
            // The visit's own document is deleted last, after the documents that belong to it.
            presenter.deleteMediaItems(drVisit.id)

            //lastly, delete the dr visit
            VisitCouchMgr.delete(drVisit.id)
        }

        private fun onBindViewHolderForRecording(audioImageView: ImageView, babyRecording: BabyRecording) {
            audioImageView.visibility = View.VISIBLE

            audioImageView.setOnClickListener {

                // The listener is set again on every tap so that the icon reset when playback ends
                // is the one on the row tapped last.
                mMediaPlayer.setOnCompletionListener {
                    audioImageView.setImageDrawable(audioImageView.context.getDrawable(R.drawable.btn_circle_play))
                    audioImageView.requestLayout()
                }

                // While anything is playing, a tap on any row's audio button pauses the player
                // instead of switching recordings.
                if (!mMediaPlayer.isPlaying) {

                    // A new data source is loaded on the first play or when a different recording
                    // is tapped; otherwise start resumes the paused recording from where it
                    // stopped.
                    if (!hasAudioStarted || loadedRecording?.id != babyRecording.id) {
                        // When no audio data can be retrieved, the tap does nothing and the player
                        // keeps its previous state.
                        val audioData = SharedPresenter.retrieveAudioData(babyRecording) ?: return@setOnClickListener
                        loadedRecording = babyRecording
                        // reset is needed before setDataSource, because the player may still hold
                        // the previous recording.
                        mMediaPlayer.reset()
                        mMediaPlayer.setDataSource(audioImageView.context, audioData)
                        mMediaPlayer.prepare()
                        hasAudioStarted = true
                    }

                    audioImageView.setImageDrawable(audioImageView.context.getDrawable(R.drawable.btn_circle_stop))
                    audioImageView.requestLayout()
                    mMediaPlayer.start()

                } else {
                    mMediaPlayer.pause()
                    audioImageView.setImageDrawable(audioImageView.context.getDrawable(R.drawable.btn_circle_play))
                    audioImageView.requestLayout()
                }
                Timber.d("audio clicked")
            }
        }

        private fun onBindViewHolderForPhoto(photoImageView: ImageView, babyPhoto: BabyPhoto) {
            photoImageView.visibility = View.VISIBLE

            // Photos prefer the full image and fall back to the thumbnail, while videos below do
            // the opposite, since a video file cannot be shown as an image.
            val uri = babyPhoto.uri ?: babyPhoto.thumbnailUri

            Picasso.with(photoImageView.context)
                    .load(uri)
                    .resize(70, 70)
                    .centerCrop()
                    .into(photoImageView)

            photoImageView.setOnClickListener {
                SharedPresenter.displayImageWith(photoImageView.context, this, babyPhoto)
            }
        }

        private fun onBindViewHolderForVideo(videoImageView: ImageView, babyPhoto: BabyPhoto) {

            videoImageView.visibility = View.VISIBLE

            val uri = babyPhoto.thumbnailUri ?: babyPhoto.uri

            // Loaded at 70 by 70 pixels and center cropped, the same as photo thumbnails.
            Picasso.with(videoImageView.context).load(uri).resize(70, 70).centerCrop().into(videoImageView)

            videoImageView.setOnClickListener {
                SharedPresenter.displayVideoWith(videoImageView.context as AppCompatActivity, babyPhoto)
            }
        }

        private fun showPhoneDialog(drVisit: DrVisit) {
            val callDialog = AlertDialog.Builder(this@VisitsActivity)
            val phoneNumber = drVisit.drPhone
            // ACTION_DIAL only opens the dialer with the number filled in; the user still places
            // the call.
            callDialog.setTitle(phoneNumber).setPositiveButton("Call") { _, _ ->
                val callIntent = Intent(Intent.ACTION_DIAL, Uri.parse("tel: ${drVisit.drPhone}"))
                startActivity(callIntent)

            }.setNegativeButton("Cancel") { dialog, _ ->
                dialog.dismiss()
            }.show()
        }

        private fun remove(position: Int, view: View) {

            // The row leaves the list at once, but its documents stay until the snackbar is
            // dismissed and onSnackbarDismiss deletes them.
            val drVisit = itemList[position] as DrVisit
            //show the snack
            val coordinatorLayout = findViewById<CoordinatorLayout>(R.id.visitCoordinatorLayout)
            SnackMan.deleteItem(coordinatorLayout, drVisit)

            itemList.remove(drVisit)
            notifyItemRemoved(position)
        }

        //endregion


        //region ** overrides **
        override fun getItem(position: Int): Any {
            return itemList[position]
        }

        override fun getItemCount(): Int {
            return itemList.size
        }

        override fun getItemViewType(position: Int): Int {
            // View type 1 marks a section header and 0 a visit row; onCreateViewHolder and
            // isHeader rely on these same two values.
            return if (itemList[position] is VisitsHeader) 1 else 0
        }

        override fun isHeader(itemPosition: Int): Boolean {
            return getItemViewType(itemPosition) == 1
        }

        override fun isItemSwipeable(position: Int): Boolean {
            // Only model rows can be swiped; headers are not BaseModel instances.
            return itemList[position] is BaseModel
        }

        override fun onBindViewHolder(recyclerholder: RecyclerView.ViewHolder, position: Int) {

            // Resets the row height on each bind so that a recycled view does not keep a height
            // set on it earlier.
            recyclerholder.itemView.layoutParams.height = recyclerholder.itemView.minimumHeight

            // Formats the start time as the abbreviated weekday, the day of month and a 12-hour
            // time with AM or PM, in US locale, followed by the visit type.
            val textFormat = SimpleDateFormat("EEE dd, h:mm a", Locale.US)

            if (itemList[position].javaClass == VisitsHeader::class.java) {
                val holder = recyclerholder as RecyclerHolderHeader
                val visitsHeader = itemList[position] as VisitsHeader
                holder.simpleHeaderTextView.text = visitsHeader.title
            } else {

                val holder = recyclerholder as RecyclerHolderDocument

                // All three media icons are hidden first because holders are recycled; at most one
                // is made visible again below for this visit's latest media.
                holder.audioImageView.visibility = View.INVISIBLE
                holder.photoImageView.visibility = View.INVISIBLE
                holder.videoImageView.visibility = View.INVISIBLE

                val drVisit = itemList[position] as DrVisit
                holder.visitDateTextView.text = String.format("%s - %s", textFormat.format(drVisit.startTime), drVisit.visitType)

                holder.doctorNameTextView.text = drVisit.drName
                holder.phoneTextView.text = drVisit.drPhone

                val viewVisitibility = presenter.getNotesVisibility(drVisit)
                holder.notesImageView.visibility = viewVisitibility

                holder.phoneTextView.setOnClickListener {
                    showPhoneDialog(drVisit)
                }

                holder.notesImageView.setOnClickListener {
                    SharedPresenter.buildNotesAlertDialog(this@VisitsActivity, drVisit.notesForDr ?: "").show()
                }

                // The latest media item is looked up once and cached on the visit, so later binds
                // of the same visit object skip the presenter query.
                if (drVisit.latestMedia == null) {
                    drVisit.latestMedia = presenter.getLatestMediaItemFor(drVisit)
                }

                val baseModel = drVisit.latestMedia

                runOnUiThread {
                    // Media icons are only wired up while the activity is at least started and not
                    // finishing.
                    if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED) && !isFinishing) {
                        if (baseModel is BabyRecording) {
                            val holderDrDocument = recyclerholder as RecyclerHolderDocument
                            val audioImageView = holderDrDocument.audioImageView

                            val babyRecording = baseModel

                            onBindViewHolderForRecording(audioImageView, babyRecording)

                        } else if (baseModel is BabyPhoto) {
                            val babyPhoto = baseModel

                            // A BabyPhoto whose type is not Photo is treated as a video.
                            if (babyPhoto.photoType == PhotoType.Photo.ordinal) {
                                onBindViewHolderForPhoto(holder.photoImageView, babyPhoto)
                            } else {
                                onBindViewHolderForVideo(holder.videoImageView, babyPhoto)
                            }
                        }
                    }
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return if (viewType == 1) {
                val view = LayoutInflater.from(this@VisitsActivity).inflate(R.layout.recycler_simple_section_header, parent, false)
                RecyclerHolderHeader(view)
            } else {
                val view = LayoutInflater.from(this@VisitsActivity).inflate(R.layout.recycler_doctor, parent, false)
                RecyclerHolderDocument(view)
            }
        }

        override fun onItemDismiss(position: Int) {
            val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
            val viewHolder = recyclerView.findViewHolderForAdapterPosition(position)
            // The item is captured by identity before the animation, because positions can shift
            // while the row collapses.
            val item = itemList.getOrNull(position)
            viewHolder?.itemView?.let { view ->
                // collapse the row, then remove the item at its current position
                val animator = ExpandingAnimator(view) {
                    // Finds the item's current index when the animation ends; if it has already
                    // left the list, the index is -1 and nothing is removed.
                    val current = itemList.indexOfFirst { it === item }
                    if (current >= 0) remove(current, view)
                }
                animator.reverse()
            }
        }

        override fun onItemMove(fromPosition: Int, toPosition: Int) {}

        override fun getHeaderLayout(headerPosition: Int): Int {
            return R.layout.recycler_simple_section_header
        }

        override fun headerTapped() {

        }

        // Walks backward from the item to the nearest header. For example, in the list header,
        // visit, visit, header, visit, item 4 gives 3 and item 2 gives 0. If no header is found, 0
        // is returned.
        override fun getHeaderPositionForItem(itemPosition: Int): Int {
            var headerPosition = 0
            var position = itemPosition
            do {
                if (this.isHeader(position)) {
                    headerPosition = position
                    break
                }
                position--
            } while (position >= 0)
            return headerPosition
        }

        override fun onItemSelectedAddToGallery(baseModel: BaseModel) {
            try {
                val babyPhoto: BabyPhoto? = if (baseModel is BabyPhoto)  baseModel as BabyPhoto else null
                // A model that is not a BabyPhoto, or one without a uri path, makes the !! throw
                // inside the try, so the user sees the failure toast.
                MediaMgr.savePhotoToDeviceQ(contentResolver, babyPhoto?.retrieveUri()?.path!!)
                Toast.makeText(this@VisitsActivity, getString(R.string.save_photo_success), Toast.LENGTH_SHORT).show()
            } catch (e: Exception) {
                Toast.makeText(this@VisitsActivity, getString(R.string.save_photo_fail), Toast.LENGTH_SHORT).show()
            }
        }

        override fun onItemSelectedPlayVideo(position: Int) {
        }

        override fun onItemSelectedSetOrSaveMedia(baseModel: BaseModel) {
            val alertDialog = AlertDialog.Builder(this@VisitsActivity)

            alertDialog.setTitle(R.string.open_menu_from_map_title)

            // The menu has a single choice, so index 0 is the only one handled.
            val candidates = arrayOf<CharSequence>("Save to Library")
            alertDialog.setItems(candidates, DialogInterface.OnClickListener { _, which ->
                when (which) {
                    0 -> onItemSelectedAddToGallery(baseModel)
                }
            })

            val dialog = alertDialog.create()
            dialog.show()
        }

        override fun onItemSelectedDelete(baseModel: BaseModel) {
            ModelMgr.deleteModel(baseModel)
            // Every row is rebound, so cached media views are refreshed after the model is
            // deleted.
            notifyDataSetChanged()
            Timber.d("deleted image")
        }

        override fun onSnackbarDismiss(item: Any?, willRefresh: Boolean) {
            // A null item only reloads the list from the presenter and deletes nothing.
            if (item == null) {
                this@VisitsActivity.updateData()
                return
            }
            if (item is DrVisit) {
                // cancel alarm for the doctor visit
                SharedPresenter.cancelAlarm(this@VisitsActivity, TrackingType.TrackingTypeDrVisit, this@VisitsActivity.getString(R.string.alarm_drvisit))
                // The alarm is cancelled before the visit's documents are deleted, then scheduled
                // again for the remaining visits.
                deleteDrVisit(item)
                // Scheduled again once the visit is deleted, so the next alarm is based on the
                // visits that remain.
                AlarmMgr.scheduleNextDrVisit(this@VisitsActivity)

                if (willRefresh) {
                    this@VisitsActivity.updateData()
                }
            }
        }//end onSnackbarDismiss

        //endregion
    }

    private inner class RecyclerHolderDocument(holder: View) : RecyclerView.ViewHolder(holder), View.OnClickListener {

        val visitDateTextView: TextView = itemView.findViewById(R.id.visitDateTextView) as TextView
        val doctorNameTextView: TextView = itemView.findViewById(R.id.doctorNameTextView) as TextView
        val phoneTextView: TextView = itemView.findViewById(R.id.phoneTextView) as TextView

        val notesImageView = itemView.findViewById<ImageView>(R.id.noteImageView)
        val audioImageView = itemView.findViewById<ImageView>(R.id.audioImageView)
        val videoImageView = itemView.findViewById<ImageView>(R.id.videoImageView)
        val photoImageView = itemView.findViewById<ImageView>(R.id.mediaImageView)


        init {
            holder.setOnClickListener(this)
        }// end init


        override fun onClick(v: View) {
            // adapterPosition is -1 while the holder is not bound to a position, for example
            // during its removal, and that click is ignored.
            val position = adapterPosition
            if (position > -1) {
                val model = entries[position] as DrVisit
                Timber.d("RecyclerView selected id " + model.id)

                // Opens the detail screen with the visit id; onAddClick uses the literal "add" in
                // the same extra to ask for a new visit.
                val intent = Intent(this@VisitsActivity, VisitDetailActivity::class.java).putExtra(Extra.KEY_DRVISIT_ID.name, model.id)
                startActivity(intent)
            }
        }//end onClick
    }

    private inner class RecyclerHolderHeader(holder: View) : RecyclerView.ViewHolder(holder), View.OnClickListener {

        val simpleHeaderTextView: TextView = itemView.findViewById(R.id.simpleHeaderTextView) as TextView

        init {
            holder.setOnClickListener(this)
        }

        override fun onClick(v: View) {

        }
    }

    //endregion

    override fun attachBaseContext(newBase: Context) {
        // Wraps the base context with ViewPump so view inflation in this activity passes through
        // it.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase))
    }

    override fun finish() {
        // SnackMan is stopped before the activity finishes, so a pending snackbar from this screen
        // does not outlive it.
        SnackMan.kill()
        super.finish()
        // Slides out to the right, the reverse of the slide-in set in onCreate.
        overridePendingTransition(R.animator.animator_slide_right_half, R.animator.animator_slide_right)
    }

    fun onAddClick(view: View) {
        val intent = Intent(this, VisitDetailActivity::class.java).putExtra(Extra.KEY_DRVISIT_ID.name, "add")
        startActivity(intent)
    }

    fun onCancelClick(view: View) {
        // The shared player is released before finishing, and the caller receives RESULT_OK.
        recyclerAdapter.mMediaPlayer.release()
        setResult(Activity.RESULT_OK)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_visit)

        Timber.d(" *** Doctor Activity ***")

        setupToolbar()
        // setupRecycler must run before SnackMan.initializeThreads, which reads the adapter
        // created here.
        setupRecycler()

        overridePendingTransition(R.animator.animator_slide_left, R.animator.animator_slide_left_half)

        // The ad view is only created here; it is loaded into the layout each time onResume runs.
        adView = AdmobMgr.getInstance(applicationContext).getNewAdView(this)

        SnackMan.initializeThreads(recyclerAdapter)

        RateApp.showDialog(this@VisitsActivity, "DRVISIT")
    }

    override fun onDestroy() {
        super.onDestroy()
        recyclerAdapter.mMediaPlayer.release()
        // Clears the ad manager's listener so the destroyed activity gets no further ad callbacks.
        AdmobMgr.getInstance(applicationContext).clearListener()
    }

    fun onReminderClick(view: View) {
        // The reminder screen is told which alarm type to edit by the ordinal of the doctor visit
        // tracking type.
        startActivity(Intent(this, ReminderDrVisitsActivity::class.java).putExtra(Extra.KEY_ALARM_TYPE.name, TrackingType.TrackingTypeDrVisit.ordinal))
    }

    override fun onResume() {
        super.onResume()
        // Reloading on every resume brings in changes made on the detail or reminder screens.
        updateData()
        AdmobMgr.getInstance(applicationContext).loadNewAd(findViewById<RelativeLayout>(R.id.adLayout), adView)
    }

    override fun onStart() {
        super.onStart()
        // Replication updates arrive through update only between onStart and onStop.
        CouchLiteMgr.getInstance(StartApp.context).addObserver(this)
    }

    override fun onStop() {
        super.onStop()
        CouchLiteMgr.getInstance(StartApp.context).deleteObserver(this)
    }

    //region -- private methods

    private fun setupRecycler() {
        // initialize, pass the table data and set the onClick listener
        recyclerAdapter = RecyclerAdapter(entries)

        // set up the RecyclerView
        findViewById<RecyclerView>(R.id.recyclerView).run {
            layoutManager = LinearLayoutManager(this@VisitsActivity)
            adapter = recyclerAdapter
            // The decoration uses the adapter's header methods to draw the pinned section header.
            addItemDecoration(HeaderItemDecoration(this, recyclerAdapter))
        }
        setupSwipeDelete()
    }

    private fun setupSwipeDelete() {

        // The helper attaches itself to the RecyclerView when constructed, so the object needs no
        // reference kept here.
        object : SwipeHelper(this@VisitsActivity, findViewById<View>(R.id.recyclerView) as RecyclerView, recyclerAdapter, false) {

            override fun instantiateUnderlayButton(viewHolder: RecyclerView.ViewHolder, underlayButtons: ArrayList<UnderlayButton>) {

                // Each swipeable row gets one red underlay button, and a tap on it starts the same
                // dismiss path used by onItemDismiss.
                underlayButtons.add(UnderlayButton(this@VisitsActivity, ContextCompat.getColor(this@VisitsActivity, android.R.color.holo_red_light), object : SwipeHelper.UnderlayButtonClickListener {
                    override fun onClick(pos: Int) {
                        recyclerAdapter.onItemDismiss(pos)
                    }
                }))
            }
        }
    }

    fun setupToolbar() {
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        findViewById<TextView>(R.id.toolbarTitleTextView).text = "Doctor Visit"
        // The cancel slot of the toolbar shows the current baby's name.
        findViewById<TextView>(R.id.toolbarCancelTextView).text = CurrentBaby.getInstance().name
        findViewById<TextView>(R.id.toolbarDoneTextView).visibility = View.GONE

        //Toolbar add button
        findViewById<ImageView>(R.id.toolbarAddImageView).visibility = View.VISIBLE
    }

    private fun updateData() {
        // Replaces the list rather than changing it, so the adapter's itemList must be pointed at
        // the new list as well.
        entries = presenter.getVisitData()

        recyclerAdapter.itemList = entries
        recyclerAdapter.notifyDataSetChanged()

        // Shows the no-records text only when the presenter returns no headers and no visits.
        findViewById<TextView>(R.id.noRecordsTextView).visibility = if (entries.isEmpty()) View.VISIBLE else View.INVISIBLE
    }
    //endregion

    override fun onAdLoaded(adView: AdView) {

        //If activity gets destroyed before Admob callback we do nothing.
        if (!lifecycle.currentState.isAtLeast(Lifecycle.State.INITIALIZED) || isFinishing) {
            // Returns when the activity is finishing so a late ad is not added to its layout.
            return
        }
        AdmobMgr.getInstance(applicationContext).showAdmob(findViewById<RelativeLayout>(R.id.adLayout), adView)
    }

    override fun update(o: Observable?, arg: Any?) {
        // Only Replication notifications trigger a reload; other notifications from the database
        // manager are ignored.
        if (arg is Replication) {
            runOnUiThread {
                // Notifications can arrive off the main thread; the reload runs on the UI thread
                // and is skipped unless the screen is resumed and not finishing.
                if (!lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) || isFinishing) {
                    return@runOnUiThread
                }
                updateData()
            }
        }
    }
}//end class

/*
 * Keeps the photos, videos and audio recordings attached to one GeneralTracking entry, shows them
 * in a RecyclerView, and holds additions and removals in memory until saveAll or deleteAll writes
 * them to storage. The presenter owns mMediaItems and mDeletedItems. Each change hands the list
 * back to the adapter, whose setter calls notifyDataSetChanged. A swipe in the adapter animates
 * the row and then asks the listener to delete the item. A broadcast receiver turns a
 * comma-separated location message and the last known coordinates into a Locations entry and
 * stores its index on the tracking record.
 */
package com.galbetra.babynursing.shared

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.galbetra.babynursing.R
import com.galbetra.babynursing.managers.GoogleApiManager
import com.galbetra.babynursing.managers.LocationListManager
import com.galbetra.babynursing.managers.MediaCouchMgr
import com.galbetra.babynursing.managers.ModelMgr
import com.galbetra.babynursing.model.BabyPhoto
import com.galbetra.babynursing.model.BabyRecording
import com.galbetra.babynursing.model.BaseModel
import com.galbetra.babynursing.model.CurrentBaby
import com.galbetra.babynursing.model.GeneralTracking
import com.galbetra.babynursing.model.Locations
import com.galbetra.babynursing.types.PhotoType
import com.galbetra.babynursing.utils.DateUtility
import com.galbetra.babynursing.utils.ExpandingAnimator
import com.galbetra.babynursing.utils.SwipeHelper
import com.squareup.picasso.Picasso
import timber.log.Timber

class AdditionalInfoPresenter(_listener: AdditionalInfoActivityListener, generalTracking: GeneralTracking) {

    var listener: AdditionalInfoActivityListener
    var generalTracking = generalTracking
    /**
     * Must be assigned before any add, remove, refresh or saveAll call, or accessing it throws
     * UninitializedPropertyAccessException.
     */
    lateinit var adapter: AdditionalInfoRecyclerAdapter
    var hasAddedToLocations = false
    /**
     * Holds BabyPhoto and BabyRecording objects, typed as Any, and starts with the stored photos
     * followed by the stored recordings of generalTracking.
     */
    var mMediaItems = ArrayList<Any>()
    /**
     * Items removed from the visible list. They are only deleted from storage when saveAll or
     * deleteAll runs.
     */
    var mDeletedItems = ArrayList<Any>()
    val REQ_CODE_NOTES = 345
    /**
     * Built in init and inert until it is registered with a context.
     */
    val mLocationReceiver: BroadcastReceiver

    init {
        this.listener = _listener
        mMediaItems.addAll(MediaCouchMgr.baseEntityPhotos(generalTracking))
        mMediaItems.addAll(MediaCouchMgr.baseEntityRecordings(generalTracking))

        mLocationReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent) {
                val message = intent.getStringExtra("message")
                if (message != null) {
                    // The name takes the second and third fields, so "a,b,c" becomes "b,c". A
                    // message with fewer than three fields throws IndexOutOfBoundsException, which
                    // the catch below turns into an error toast.
                    val arr = message.split(",")

                    Timber.d("received from additional info, message is " + message)

                    try {
                        // Without a last known location the message is dropped and nothing is
                        // shown.
                        if (GoogleApiManager.lastLocation != null) {

                            val name = String.format("%s,%s", arr[1], arr[2])

                            val lat = GoogleApiManager.lastLocation!!.latitude

                            val lon = GoogleApiManager.lastLocation!!.longitude

                            val locations = Locations(name, message, lat, lon)
                            listener.updateLocationTextView(locations.name)

                            hasAddedToLocations = LocationListManager.getInstance().addToList(locations)
                            // The tracking record keeps the list index of the location rather than
                            // the location itself.
                            this@AdditionalInfoPresenter.generalTracking.locationKey = LocationListManager.getInstance().getIndexOf(locations)

                            Timber.i("index of generalTracking is " + this@AdditionalInfoPresenter.generalTracking.locationKey)
                        }
                    } catch (e: Exception) {
                        // Any failure shows the raw message text to the user.
                        listener.showErrorToast(message)
                    }

                }
            }
        }

    }

    /**
     * The same uri serves as both the full image and the thumbnail. The type is stored as an
     * ordinal, which onBindViewHolder compares with PhotoType.Photo.ordinal to pick a photo row or
     * a video row.
     */
    fun addMediaItem(uri: Uri, photoType: PhotoType, fromCamera: Boolean) {
        val item = BabyPhoto(CurrentBaby.instance.id)
        item.uri = (uri)
        item.thumbnailUri = (uri)
        item.photoType = photoType.ordinal
        item.fromCamera = (fromCamera)
        this.mMediaItems.add(item)
        // Reassigning the same list still runs the adapter setter, which is how every change here
        // refreshes the rows.
        adapter.mMediaItems = mMediaItems
    }

    fun addMediaItem(mediaItem: BabyPhoto) {
        mMediaItems.add(mediaItem)
        adapter.mMediaItems = mMediaItems
    }

    fun addRecording(babyRecording: BabyRecording) {
        mMediaItems.add(babyRecording)
        adapter.mMediaItems = mMediaItems

    }

    /**
     * Deletes every photo and recording still listed, including ones that were already stored,
     * together with every removed item, which discards all media of the entry.
     */
    fun deleteAll() {

        for (item in mMediaItems) {
            if (item is BabyRecording || item is BabyPhoto) {
                ModelMgr.deleteModel((item as BaseModel))
            }
        }

        for (item in mDeletedItems) {
            ModelMgr.deleteModel((item as? BaseModel))
        }

    }

    var notes: String
        get() = generalTracking.notes
        set(note) {
            generalTracking.notes = note
        }

    val id: String
        get() {
            return generalTracking.id
        }


    /**
     * Returns null for a recording row or a photo without a uri. A position outside the list
     * throws.
     */
    fun getImagePathForPosition(position: Int): String? {
        val modelItem = getPhotoItem(position)
        val uri = modelItem?.retrieveUri()
        if (uri != null) {
            return uri.path
        }
        return null
    }

    fun getImagePathForPosition(baseModel: BaseModel): String? {
        if (baseModel is BabyPhoto) {
            val uri = baseModel.retrieveUri()
            if (uri != null) {
                return uri.path
            }
        }
        return null
    }

    fun getPhotoItem(position: Int): BabyPhoto? {
        val obj = mMediaItems.get(position)
        if (obj is BabyPhoto) {
            return obj
        } else
            return null
    }

    fun indexOf(item: Any): Int {
        return mMediaItems.indexOf(item)
    }

    fun refreshList() {
        adapter.mMediaItems = mMediaItems
    }

    fun refreshList(mediaList: ArrayList<Any>) {
        adapter.mMediaItems = mediaList
    }

    /**
     * Does nothing if the item is absent. Only the first equal occurrence is removed.
     */
    fun removeItem(item: Any) {
        if (mMediaItems.contains(item)) {
            mDeletedItems.add(item)
            mMediaItems.remove(item)
            refreshList()
        }
    }

    /**
     * Positions outside 0 until size return false and leave both lists unchanged.
     */
    fun removeItem(position: Int): Boolean {
        if (position < mMediaItems.size && position >= 0) {
            mDeletedItems.add(mMediaItems.removeAt(position))
            refreshList()
            return true
        }
        return false
    }

    fun removeItem(baseModel: BaseModel): Boolean {
        if (mMediaItems.contains(baseModel)) {
            mMediaItems.remove(baseModel)
            mDeletedItems.add(baseModel)
            refreshList()
            return true
        }
        return false
    }

    /**
     * A recording is saved only if insertBabyRecording returns true, while a photo is always saved
     * after its insert. The listener must also be a Context, or the casts throw
     * ClassCastException.
     */
    fun saveAll() {

        for (item in mMediaItems) {

            var save = false

            if (item is BabyRecording) {
                if (MediaCouchMgr.insertBabyRecording(item, listener as Context, generalTracking)) {
                    save = true
                }
            } else if (item is BabyPhoto) {
                MediaCouchMgr.insertBabyPhoto(item, listener as Context, generalTracking)
                save = true
            }

            if (save) {
                ModelMgr.save(item as BaseModel)
            }
        }

        for (item in mDeletedItems) {
            ModelMgr.deleteModel((item as? BaseModel))
        }

        // After release the adapter's shared player cannot play again, so this step ends the
        // screen's use of audio.
        adapter.mMediaPlayer.release()

    }


    //region Inner Classes
    class AdditionalInfoRecyclerAdapter(var mContext: Context, var mListener: AdditionalInfoActivityListener, var recycler: RecyclerView) : RecyclerView.Adapter<AdditionalInfoRecyclerAdapter.AdditionalInfoViewHolder>(), SwipeHelper.ItemTouchHelperAdapter {

        private val prettyDateFormat = DateUtility.getPrettyDateFormat()
        /**
         * Becomes true once any recording has been prepared. Together with loadedRecording it
         * decides whether a tap must load a new data source.
         */
        var hasStarted = false
        private var loadedRecording: BabyRecording? = null

        /**
         * One player is shared by every recording row, so starting one recording replaces whatever
         * was prepared before.
         */
        var mMediaPlayer = MediaPlayer()

        var mMediaItems = ArrayList<Any>()
            set(value) {
                field = value
                notifyDataSetChanged()
            }

        private fun onBindViewHolderForPhoto(holder: AdditionalInfoViewHolder, babyPhoto: BabyPhoto) {
            holder.labelTextView.text = String.format("Photo - %s", prettyDateFormat.format(babyPhoto.createdTS))

            // Prefers the full uri and falls back to the thumbnail, center-cropped to 70 by 70.
            Picasso.with(mContext).load(babyPhoto.uri ?: babyPhoto.thumbnailUri).resize(70, 70).centerCrop().into(holder.thumbnailImageView)

            holder.itemView.setOnClickListener {
                mListener.displayImageWith(babyPhoto)
            }
        }

        private fun onBindViewHolderForRecording(holder: AdditionalInfoViewHolder, babyRecording: BabyRecording) {
            holder.labelTextView.text = String.format("Audio Note - %s", prettyDateFormat.format(babyRecording.createdTS))
            holder.audioIconImageView.visibility = View.VISIBLE
            holder.audioIconImageView.setOnClickListener {
                // Set again on each tap, so completion restores the play icon on the row tapped
                // last.
                mMediaPlayer.setOnCompletionListener {
                    holder.audioIconImageView.background = mContext.getDrawable(R.drawable.btn_circle_play)
                    holder.audioIconImageView.requestLayout()
                }

                if (!mMediaPlayer.isPlaying) {

                    // Without an audio uri nothing is started. The data source is loaded again
                    // only when a different recording is tapped, and later taps on the same
                    // recording resume whatever was prepared.
                    if (!hasStarted || loadedRecording?.id != babyRecording.id) {
                        val uri = SharedPresenter.retrieveAudioData(babyRecording)
                        if (uri != null) {
                            mMediaPlayer.reset()
                            mMediaPlayer.setDataSource(mContext, uri)
                            mMediaPlayer.prepare()
                        } else {
                            return@setOnClickListener
                        }
                        hasStarted = true
                        loadedRecording = babyRecording
                    }

                    holder.audioIconImageView.background = mContext.getDrawable(R.drawable.audio_stop)
                    holder.audioIconImageView.requestLayout()
                    mMediaPlayer.start()
                } else { // it is playing
                    // Pausing keeps the playback position, and the next tap on the same recording
                    // resumes from there.
                    mMediaPlayer.pause()
                    holder.audioIconImageView.background = mContext.getDrawable(R.drawable.btn_circle_play)
                    holder.audioIconImageView.requestLayout()
                }
            }
        }

        private fun onBindViewHolderForVideo(holder: AdditionalInfoViewHolder, babyPhoto: BabyPhoto) {
            holder.labelTextView.text = String.format("Video - %s", prettyDateFormat.format(babyPhoto.createdTS))
            holder.videoIconImageView.visibility = View.VISIBLE

            // A video uses its in-memory bitmap first, and otherwise tries the thumbnail before
            // the full uri, the reverse of the photo order.
            if (babyPhoto.videoBitmap != null) {
                holder.thumbnailImageView.setImageBitmap(babyPhoto.videoBitmap)
            } else {
                Picasso.with(mContext).load(babyPhoto.thumbnailUri ?: babyPhoto.uri).resize(70, 70).centerCrop().into(holder.thumbnailImageView)
            }

            holder.itemView.setOnClickListener {
                mListener.displayVideoWith(babyPhoto)
            }
        }

        /**
         * Leaves mMediaItems unchanged itself. Removing the item is up to the listener, and the
         * row is only refreshed here.
         */
        private fun remove(position: Int) {
            val item = mMediaItems.get(position)
            mListener.deleteModelBySwipe(item)
            notifyDataSetChanged()
        }

        override fun getItem(pos: Int): Any {
            return mMediaItems.get(pos)
        }

        override fun getItemCount(): Int {
            return mMediaItems.size
        }

        /**
         * Every row can be swiped away.
         */
        override fun isItemSwipeable(position: Int): Boolean {
            return true
        }

        override fun onBindViewHolder(holder: AdditionalInfoViewHolder, position: Int) {
            val item = mMediaItems.get(position)

            // Rows are reused, so the icons and height are reset before each bind. Otherwise a
            // video or audio icon, or a changed height, could carry over to an unrelated item.
            holder.videoIconImageView.visibility = View.INVISIBLE
            holder.audioIconImageView.visibility = View.INVISIBLE
            holder.itemView.layoutParams.height = holder.itemView.minimumHeight

            if (item is BabyPhoto) {
                val babyPhoto = item
                // Any type other than Photo is shown as a video.
                if (babyPhoto.photoType == PhotoType.Photo.ordinal) {
                    onBindViewHolderForPhoto(holder, babyPhoto)
                } else { // video
                    onBindViewHolderForVideo(holder, babyPhoto)
                }
            } else if (item is BabyRecording) {
                val babyRecording = item
                onBindViewHolderForRecording(holder, babyRecording)
            }

        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AdditionalInfoViewHolder {
            val v = LayoutInflater.from(mContext).inflate(R.layout.recycler_additional_info, parent, false)
            return AdditionalInfoViewHolder(v)
        }

        override fun onItemDismiss(position: Int) {
            // A row that is not currently laid out has no view holder, so no animator is built and
            // the swipe removes nothing.
            var viewHolder = recycler.findViewHolderForAdapterPosition(position)
            val item = mMediaItems.getOrNull(position)
            // remove runs as the animator's callback, after the reversed animation, at the item's current position.
            var animator = viewHolder?.itemView?.let { ExpandingAnimator(it) {
                // Matches by identity because the item's position may shift while the animation
                // runs. If the item is gone by then, nothing is removed.
                val current = mMediaItems.indexOfFirst { media -> media === item }
                if (current >= 0) remove(current)
            } }
            animator?.reverse()
        }

        override fun onItemMove(fromPosition: Int, toPosition: Int) {
            //Not necessary, no reordering
        }

        //region Inner Classes
        inner class AdditionalInfoViewHolder(holder: View) : RecyclerView.ViewHolder(holder) {

            val labelTextView = holder.findViewById<TextView>(R.id.labelTextView)
            val thumbnailImageView = holder.findViewById<ImageView>(R.id.thumbnailImageView)
            val videoIconImageView = holder.findViewById<ImageView>(R.id.videoIconImageView)
            val audioIconImageView = holder.findViewById<ImageView>(R.id.audioIconImageView)

        }//endregion
    }//endregion

    /**
     * Callbacks the presenter and adapter make to the screen. saveAll additionally requires the
     * implementer to be a Context.
     */
    interface AdditionalInfoActivityListener {
        fun updateNotesTextView(notes:String)
        fun showErrorToast(text: String)
        fun deleteModelBySwipe(any: Any)
        fun displayImageWith(babyPhoto: BabyPhoto)
        fun displayVideoWith(babyPhoto: BabyPhoto)
        fun updateLocationTextView(text: String)
        fun setDeleteButtonVisibility(visibility: Int)
    }

}

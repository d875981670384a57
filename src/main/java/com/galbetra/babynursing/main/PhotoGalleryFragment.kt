/*
 * Shows one page of a baby's media gallery, or a filler page when the position is 0. The filler
 * page opens the birth screen and the weather location menu. Other pages show a horizontal strip
 * built from the presenter's item list, which mixes String markers, BabyPhoto and BabyRecording
 * entries. The camera bottom sheet, video loading, audio recording and the full-screen viewer
 * overlay all report back through MediaChangedListener; each callback updates the presenter first
 * and then calls refresh(), which pulls the presenter's list into the adapter. For pages above 0,
 * the presenter must exist before onViewCreated builds the adapter.
 */
package com.galbetra.babynursing.main

import android.content.Intent
import android.graphics.Rect
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.StrictMode
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.makeramen.roundedimageview.RoundedImageView
import com.makeramen.roundedimageview.RoundedTransformationBuilder
import com.galbetra.babynursing.R
import com.galbetra.babynursing.birth.BirthActivity
import com.galbetra.babynursing.managers.LocationListManager
import com.galbetra.babynursing.managers.MediaMgr
import com.galbetra.babynursing.managers.SharedPreferencesMgr
import com.galbetra.babynursing.model.BabyPhoto
import com.galbetra.babynursing.model.BabyRecording
import com.galbetra.babynursing.model.BaseModel
import com.galbetra.babynursing.model.CurrentBaby
import com.galbetra.babynursing.shared.LoadVideoTask
import com.galbetra.babynursing.shared.MediaChangedListener
import com.galbetra.babynursing.shared.SharedPresenter
import com.galbetra.babynursing.types.Extra
import com.galbetra.babynursing.types.PhotoType
import com.galbetra.babynursing.types.TrackingType
import com.galbetra.babynursing.utils.DateUtility
import com.galbetra.babynursing.utils.ImageOverlayView
import com.squareup.picasso.Picasso
import com.stfalcon.imageviewer.StfalconImageViewer
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageView

import java.io.File

import timber.log.Timber

class PhotoGalleryFragment : Fragment(), MediaChangedListener {

    /**
     * Page index that chooses the layout and the behaviour. 0 means the filler page; any value
     * above 0 means a media page with a presenter.
     */
    var position: Int = 0
    /**
     * Only set for positions above 0. Touching it on the filler page throws
     * UninitializedPropertyAccessException.
     */
    lateinit var presenter: PhotoGalleryFragmentPresenter
    private lateinit var adapter: CoverPhotoRecyclerAdapter

    /**
     * Rebinds the layout manager and the adapter, then hands the adapter the presenter's current
     * list, which triggers a full redraw. requireView() throws if the view has been destroyed, so
     * callers must only reach this while the view exists.
     */
    private fun refresh() {
        val coverPhotoRecyclerView = requireView().findViewById<RecyclerView>(R.id.coverPhotoRecyclerView)
        if (coverPhotoRecyclerView != null) {
            requireView().findViewById<RecyclerView>(R.id.coverPhotoRecyclerView).layoutManager = LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false)
            requireView().findViewById<RecyclerView>(R.id.coverPhotoRecyclerView).adapter = adapter
            adapter.setMMediaItems(presenter.getMMediaItems())
        }
    }

    /**
     * The crop result goes to the host activity, not to this fragment, because start() is given
     * the activity. The aspect ratio is the screen width to 120dp in pixels. For example, 1080px
     * wide at density 3 gives 1080:360, a 3:1 strip.
     */
    private fun startCropImageActivity(uri: Uri?, fromCamera: Boolean?) {
        if (uri != null && fromCamera != null && activity != null) {
            CropImage.activity(uri)
                    .setAllowRotation(false)
                    .setAllowFlipping(false)
                    .setFixAspectRatio(true)
                    .setAspectRatio(resources.displayMetrics.widthPixels, (120 * resources.displayMetrics.density).toInt())
                    .setInitialCropWindowRectangle(Rect(0, 0, 5000, 5000))
                    .setCropShape(CropImageView.CropShape.RECTANGLE)
                    .start(activity!!)
        } else {
            // Reached when the uri or flag is null or the fragment is detached.
            Toast.makeText(activity, "Error: Data is corrupt. Please retake photo", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Silently ignored while detached, since the presenter needs a Context to store the item.
     */
    override fun addMediaItem(uri: Uri, photoType: PhotoType, fromCamera: Boolean) {
        val context = context
        if (context != null) {
            presenter.addMediaItem(context, uri, photoType, fromCamera)
            refresh()
        }
    }

    override fun addVideoItem(data: Uri) {
        // Loading runs asynchronously. The finished item comes back through onVideoTaskCompleted,
        // which adds it to the presenter.
        LoadVideoTask(activity, this).execute(data)
    }

    /**
     * Opens a full-screen viewer over the presenter's models. The overlay gets the same model list
     * so its save, delete and play actions can map the viewer index back to a model.
     */
    fun displayGallery(position: Int) {
        val imageOverlayView = ImageOverlayView(activity)
        imageOverlayView.setOnItemSelectedListener(this)
        imageOverlayView.setIndexVisibility(false)
        imageOverlayView.setActivity(activity as AppCompatActivity)
        val list: ArrayList<BaseModel> = presenter.baseModelList
        val uriList: List<Uri> = presenter.getUriList(requireActivity(), list)
        imageOverlayView.setBaseModelList(list)
        val builder: StfalconImageViewer.Builder<Uri> = StfalconImageViewer.Builder(requireActivity(), uriList) { view, image ->
            Picasso.with(requireActivity()).load(image).into(view)
        }
        builder.withContainerPaddingPixels(0, 50, 0, 50)
        builder.withOverlayView(imageOverlayView)
        builder.withImageChangeListener(imageOverlayView)
        // The viewer list comes from baseModelList, not the adapter list, so the adapter position
        // is shifted down by 2. Tapping adapter position 4 opens the viewer at image 2.
        builder.withStartPosition(position - 2)
        val imageViewer: StfalconImageViewer<Uri> = builder.show()
        imageOverlayView.setImageViewer(imageViewer)
    }

    /**
     * A cancelled recording is dropped without storing anything. Any failure while storing is
     * logged and shown as a short toast.
     */
    override fun onAudioCompleted(audioFilePath: String, wasCanceled: Boolean) {
        if (!wasCanceled) {
            try {
                val context = context
                if (context != null) {
                    StrictMode.setVmPolicy(StrictMode.VmPolicy.Builder().build())
                    val id = presenter.baby.id
                    val uri = Uri.fromFile(File(audioFilePath))
                    presenter.addRecording(context, BabyRecording(id, uri))
                    adapter.setMMediaItems(presenter.getMMediaItems())
                    adapter.notifyDataSetChanged()
                }
            } catch (e: Exception) {
                e.printStackTrace()
                Timber.e(e.message)
                Toast.makeText(activity, "Error adding recording", Toast.LENGTH_SHORT).show()
            }

        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A fragment the system recreates comes back through the default constructor, so the
        // position and, above 0, the presenter are taken back from the arguments newInstance set.
        position = arguments?.getInt("position") ?: position
        if (position > 0 && !::presenter.isInitialized) presenter = PhotoGalleryFragmentPresenter()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // The layout depends on `position`, which onCreate has already read from the arguments.
        return inflater.inflate(if (position == 0) R.layout.fragment_photo_gallery_filler else R.layout.fragment_photo_gallery, container, false)
    }

    /**
     * Saves a photo or video to the device library. Android Q and above go through the MediaMgr
     * content-resolver helpers, while older versions use saveVideoFromUri or
     * MediaStore.insertImage. A null uri or path throws at the !! and is reported by the catch as
     * a failed save.
     */
    override fun onItemSelectedAddToGallery(baseModel: BaseModel?) {
        try {

            if (baseModel is BabyPhoto) {
                Timber.d("path " + baseModel.uri?.path)
                val activity = activity
                if (activity != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        if (baseModel.photoType == PhotoType.Video.ordinal) {
                            MediaMgr.saveVideoToDeviceQ(activity.contentResolver, baseModel.uri!!.path!!)
                        }else{
                            MediaMgr.savePhotoToDeviceQ(activity.contentResolver,presenter.getImagePathForPosition(baseModel)!!)
                        }
                    }else{
                        if (baseModel.photoType == PhotoType.Video.ordinal) {
                            // The formatted creation time is passed as the saved video's name.
                            MediaMgr.saveVideoFromUri(activity, baseModel.uri, DateUtility.prettyDateFormat.format(baseModel.createdTS))
                        } else {
                            // Empty title and description strings are passed.
                            MediaStore.Images.Media.insertImage(activity.contentResolver,
                                presenter.getImagePathForPosition(baseModel), "", "")
                        }
                    }
                }
            }

            // Success only when a save ran; an item that is not a BabyPhoto (e.g. an audio
            // recording) or a detached fragment saved nothing.
            Toast.makeText(activity, getString(if (baseModel is BabyPhoto && activity != null) R.string.save_photo_success else R.string.save_photo_fail), Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            Toast.makeText(activity, getString(R.string.save_photo_fail), Toast.LENGTH_SHORT).show()
            e.printStackTrace()
        }


    }

    /**
     * refresh() runs even when nothing was removed, so the strip is redrawn after every delete
     * request.
     */
    override fun onItemSelectedDelete(baseModel: BaseModel?) {
        if (baseModel != null && context != null) {
            presenter.removeMediaItem(context!!, CurrentBaby.getInstance().id, baseModel)
        }
        refresh()
    }

    /**
     * A null model list counts as empty, so the bounds check fails and nothing plays. Only
     * BabyPhoto items open the video player; recordings are ignored.
     */
    override fun onItemSelectedPlayVideo(position: Int) {
        if (position < (presenter.modelList ?: ArrayList()).size) {
            val model = presenter.modelList?.get(position)
            if (model != null) {
                if (model is BabyPhoto) {
                    SharedPresenter.displayVideoWith(activity as AppCompatActivity, model)
                } else if (model is BabyRecording) {
                }
            }
        }
    }

    /**
     * Builds a menu whose options depend on the item. Photos offer "Set as Profile", the profile
     * photo offers "Recrop Profile", and every item offers "Save to Library". The click handler
     * matches on these exact strings, so renaming a label here needs the same change below.
     */
    override fun onItemSelectedSetOrSaveMedia(baseModel: BaseModel?) {
        if (baseModel != null) {
            val items: Array<String?>

            if (baseModel is BabyPhoto) {
                if (baseModel.photoType == PhotoType.Photo.ordinal || baseModel.photoType == PhotoType.Profile.ordinal){
                    items = arrayOf(if (baseModel.photoType == PhotoType.Profile.ordinal) "Recrop Profile" else "Set as Profile","Save to Library")
                }else{
                    items = arrayOf("Save to Library")
                }
            }else{
                items = arrayOf("Save to Library")
            }
            // Without an attached activity no dialog can be built, and the menu is simply not
            // shown.
            val activity: FragmentActivity? = activity
            var builder: AlertDialog.Builder? = if (activity != null) {
                AlertDialog.Builder(activity)
            } else {
                null
            }
            if (builder != null) {
                builder!!.setTitle(R.string.open_menu_from_map_title)
            }
            if (builder != null) {
                builder!!.setItems(
                    items
                ) { dialog, which ->
                    if (items[which] == "Save to Library") {
                        onItemSelectedAddToGallery(baseModel)
                    } else if (items[which] == "Set as Profile") {
                        val photo = baseModel as? BabyPhoto
                        if (photo == null) {
                            Timber.e("item selected is not of type BabyPhoto")
                            return@setItems
                        }
                        // The profile is updated before cropping starts, so the crop result
                        // applies to the photo that is now the profile.
                        presenter.updateProfilePicture(photo)
                        startCropImageActivity(photo.uri, photo.fromCamera == true)
                    } else {
                        // Only "Recrop Profile" reaches this branch, because the other two labels
                        // are handled above.
                        val photo = baseModel as? BabyPhoto ?: return@setItems
                        startCropImageActivity(photo.uri, photo.fromCamera == true)
                    }
                }

            }
            if (builder != null) {
                builder!!.show()
            }
        }
    }

    /**
     * Reloads the presenter's data before rebinding; otherwise refresh() would push the stale list
     * again.
     */
    override fun onMediaChanged() {
        presenter.refreshMediaItems()
        refresh()
    }

    override fun onVideoTaskCompleted(babyPhoto: BabyPhoto) {
        val context = context
        if (context != null) {
            presenter.addMediaItem(context, babyPhoto)
            refresh()
        }
    }

    /**
     * Wires the filler page's click targets, or sets up the media strip on real pages.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (this.position == 0) {
            // The birth screen is started from the activity, so its result goes to the activity's
            // onActivityResult with TrackingType.Birth.ordinal as the request code.
            view.setOnClickListener { activity?.startActivityForResult(Intent(activity, BirthActivity::class.java), TrackingType.Birth.ordinal) }
            view.findViewById<TextView>(R.id.weatherClickLayout).setOnClickListener {
                val context = context
                if (context != null) {
                    // The weather location menu opens only when the preference is on. A missing
                    // preference counts as enabled.
                    if (SharedPreferencesMgr.getPreferences(context).getBoolean(Extra.KEY_WEATHER_ENABLED.name,true)) {
                        LocationListManager.getInstance().openMenuForWeatherLocation(activity)
                    }
                }
            }
        } else {
            val coverPhotoRecyclerView = view.findViewById<RecyclerView>(R.id.coverPhotoRecyclerView)
            coverPhotoRecyclerView.layoutManager = LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false)
            // The adapter's init reads the presenter, so this must run only on pages that have
            // one (position > 0).
            adapter = CoverPhotoRecyclerAdapter()
            coverPhotoRecyclerView.adapter = adapter
        }
    }

    /**
     * Binds the presenter's mixed item list to square tiles. An "add" String becomes the add-photo
     * button, any other String becomes a 48dp invisible spacer, and photos, videos and recordings
     * get thumbnails and type badges.
     */
    private inner class CoverPhotoRecyclerAdapter : RecyclerView.Adapter<CoverPhotoRecyclerAdapter.CoverPhotoViewHolder>() {
        private var mMediaItems: ArrayList<Any>

        /**
         * A single rounded-corner transformation is reused for every Picasso load.
         */
        val transformation = RoundedTransformationBuilder()
            .cornerRadiusDp(3.5f)
            .build()

        init {
            // Holds the presenter's list object itself, so setMMediaItems must be called to pick
            // up a list the presenter has replaced.
            mMediaItems = presenter.getMMediaItems()
        }

        override fun getItemCount(): Int {
            return mMediaItems.size
        }

        fun getMMediaItems(): ArrayList<Any> {
            return mMediaItems
        }

        /**
         * Every visual property is reset before binding because views are recycled. Otherwise a
         * spacer's width, hidden state or a previous badge or click listener would carry over to
         * the next item.
         */
        override fun onBindViewHolder(holder: CoverPhotoViewHolder,
                                      position: Int) {
            val mediaItem = mMediaItems[position]

            // reset views first
            holder.itemView.layoutParams.width = holder.itemView.minimumWidth
            holder.itemView.visibility = View.VISIBLE

            holder.audioImageView.visibility = View.INVISIBLE
            holder.profileImageView.visibility = View.INVISIBLE
            holder.videoImageView.visibility = View.INVISIBLE
            holder.thumbnailImageView.scaleType = ImageView.ScaleType.CENTER_CROP
            // Clears any previous thumbnail so a tile never briefly shows another item's image
            // while Picasso loads.
            holder.thumbnailImageView.setImageResource(android.R.color.transparent)
            holder.thumbnailImageView.setImageDrawable(null)

            if (mediaItem is String) {

                if (mediaItem == "add") {
                    // The add tile opens the camera bottom sheet with this fragment as the
                    // listener. Chosen media then comes back through addMediaItem or addVideoItem.
                    holder.thumbnailImageView.setImageDrawable(activity?.getDrawable(R.drawable.baby_add_photo))
                    holder.thumbnailImageView.scaleType = ImageView.ScaleType.CENTER_INSIDE
                    holder.thumbnailImageView.setOnClickListener {

                        val context = context
                        if (context != null) {
                            MediaMgr.showCameraBottomSheet(context, this@PhotoGalleryFragment)
                        }
                    }
                } else {
                    // With no activity the density falls back to 0, which gives a zero-width
                    // spacer.
                    holder.itemView.layoutParams.width = (48 * (activity?.resources?.displayMetrics?.density ?: 0f)).toInt()
                    holder.itemView.visibility = View.INVISIBLE
                }
            } else if (mediaItem is BabyPhoto) {
                if (mediaItem.photoType == PhotoType.Profile.ordinal) {
                    holder.profileImageView.visibility = View.VISIBLE
                }
                if (mediaItem.photoType == PhotoType.Video.ordinal) {
                    holder.videoImageView.visibility = View.VISIBLE

                    // A video's in-memory bitmap takes priority. Otherwise the thumbnail Uri is
                    // tried before the video Uri, while photos try their own Uri first.
                    if (mediaItem.videoBitmap != null) {
                        holder.thumbnailImageView.setImageBitmap(mediaItem.videoBitmap)
                    } else {
                        Picasso.with(activity)
                            .load(mediaItem.thumbnailUri ?: mediaItem.uri)
                            .resize(110, 110).transform(transformation).centerCrop()
                            .into(holder.thumbnailImageView)
                    }
                } else {
                    Picasso.with(activity)
                        .load(mediaItem.uri ?: mediaItem.thumbnailUri)
                        .resize(110, 110).transform(transformation).centerCrop()
                        .into(holder.thumbnailImageView)
                }
            } else if (mediaItem is BabyRecording) {
                holder.audioImageView.visibility = View.VISIBLE
            }
            // The position is captured at bind time, and displayGallery then shifts it down by 2.
            holder.itemView.setOnClickListener { displayGallery(position) }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CoverPhotoViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.recycler_cover_photo, parent, false)
            return CoverPhotoViewHolder(view)
        }

        fun setMMediaItems(value: ArrayList<Any>) {
            mMediaItems = value
            Timber.d("size of new list is: " + mMediaItems.size)
            // Redraws every tile, because the new list may differ in size and order.
            notifyDataSetChanged()
        }

        /**
         * Looks up the badge and thumbnail views once per holder, so binding does not search the
         * view tree again.
         */
        inner class CoverPhotoViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val audioImageView: ImageView = itemView.findViewById(R.id.audioIconImageView)
            val videoImageView: ImageView = itemView.findViewById(R.id.videoIconImageView)
            val profileImageView: ImageView = itemView.findViewById(R.id.profileIconImageView)
            val thumbnailImageView: RoundedImageView = itemView.findViewById(R.id.thumbnailImageView)
        }
    }

    companion object {

        /**
         * Only positions above 0 get a presenter. Position 0 must stay a filler page. The position
         * is also kept in the arguments, so a recreated fragment gets it back in onCreate.
         */
        fun newInstance(position: Int): PhotoGalleryFragment {
            val fragment = PhotoGalleryFragment()
            fragment.position = position
            // The Bundle is what survives recreation; the field assignment above alone would be
            // lost.
            fragment.arguments = Bundle().apply { putInt("position", position) }
            if(position>0) {
                fragment.presenter = PhotoGalleryFragmentPresenter()
            }
            return fragment
        }
    }
}

/*
 * Base screen for adding extra details to a tracking entry: a list of photos, videos and audio
 * recordings, a note and a location, with a banner ad at the bottom. Subclasses supply the
 * tracking type, the presenter and the animation style, and the activity forwards user actions and
 * results from other screens to that presenter. Data comes back through activity results,
 * permission results, a video-loading task, an audio callback and a local "location" broadcast.
 * The presenter pushes text and visibility changes back through the callback methods. The location
 * receiver is registered in onCreate and onStart and unregistered in onStop and before the
 * location picker opens.
 */
package com.galbetra.babynursing.shared

import android.Manifest
import android.app.Activity
import android.app.Fragment
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.StrictMode
import android.provider.MediaStore
import android.view.View
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.couchbase.lite.replicator.Replication
import com.google.android.gms.ads.AdView
import com.galbetra.babynursing.R
import com.galbetra.babynursing.managers.AdmobMgr
import com.galbetra.babynursing.managers.GoogleApiManager
import com.galbetra.babynursing.managers.LocationListManager
import com.galbetra.babynursing.managers.MediaMgr
import com.galbetra.babynursing.managers.PermissionManager
import com.galbetra.babynursing.managers.TimerMgr
import com.galbetra.babynursing.model.BabyPhoto
import com.galbetra.babynursing.model.BabyRecording
import com.galbetra.babynursing.model.BaseModel
import com.galbetra.babynursing.model.UserSettings
import com.galbetra.babynursing.types.Extra
import com.galbetra.babynursing.types.PhotoType
import com.galbetra.babynursing.types.TrackingType
import com.galbetra.babynursing.utils.DateUtility
import com.galbetra.babynursing.utils.ImageOverlayView
import com.galbetra.babynursing.utils.SwipeHelper
import com.squareup.picasso.Picasso
import com.stfalcon.imageviewer.StfalconImageViewer

import io.github.inflationx.viewpump.ViewPumpContextWrapper

import java.io.File
import java.util.Observable
import java.util.Observer

import timber.log.Timber

/**
 * Also acts as a java.util Observer, so it can learn of replication changes and report them to the
 * caller when it finishes.
 */
abstract class AdditionalInfoActivity : AppCompatActivity(), AdditionalInfoInterface, LoadVideoTask.VideoTaskListener,
    AdditionalInfoPresenter.AdditionalInfoActivityListener, AdmobMgr.Listener, Observer {

    /**
     * Stays null if the subclass layout has no view with the ad id, and every ad call is skipped
     * in that case.
     */
    private var adLayout: RelativeLayout? = null
    lateinit var adView: AdView
    /**
     * Subclasses must have these ready before onCreate uses them, since setupLocations and the
     * recycler setup read the presenter right away.
     */
    abstract val trackingType: TrackingType
    abstract val additionalInfoPresenter: AdditionalInfoPresenter
    /**
     * Set by update() when a Replication change arrives, and read by finish() to decide the result
     * code.
     */
    private var hasSyncUpdated = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // initialize() runs first so the subclass can set its content view and presenter before
        // any findViewById call below.
        initialize()

        setupAdditionalInfoRecyclerView()
        setupLocations()

        adLayout = findViewById(R.id.adView)
        adView = AdmobMgr.getInstance(applicationContext).getNewAdView(this)

        // The enter animation picked here is paired with the matching exit animation in finish().
        if (willAnimateUp()) {
            overridePendingTransition(R.animator.animator_slide_up, R.animator.animator_hold)
        } else {
            overridePendingTransition(R.animator.animator_slide_left, R.animator.animator_slide_left_half)
        }
    }

    abstract fun initialize()

    abstract fun willAnimateUp(): Boolean

    override fun onStart() {
        super.onStart()
        // Unregistering first stops the receiver from being added twice, since setupLocations
        // already registered it during onCreate; unregistering a receiver that is not registered
        // has no effect in LocalBroadcastManager.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(additionalInfoPresenter.mLocationReceiver)
        LocalBroadcastManager.getInstance(this).registerReceiver(additionalInfoPresenter.mLocationReceiver,
            IntentFilter("location")
        )
    }

    override fun onResume() {
        super.onResume()
        // A new ad is requested on every resume, and the ad manager calls onAdLoaded when it is
        // ready.
        if (adLayout != null) {
            AdmobMgr.getInstance(applicationContext).loadNewAd(adLayout!!, adView)
        }
    }

    override fun onAdLoaded(adView: AdView) {
        // isAtLeast(INITIALIZED) is false only in the DESTROYED state, so the ad is shown unless
        // the activity is destroyed or finishing.
        if (adLayout != null && lifecycle.currentState.isAtLeast(Lifecycle.State.INITIALIZED) && !isFinishing) {
            AdmobMgr.getInstance(applicationContext).showAdmob(adLayout!!, adView)
        }
    }

    override fun onPause() {
        super.onPause()
        // Pairs with the load in onResume, so the ad manager drops its listener while the activity
        // is paused.
        AdmobMgr.getInstance(applicationContext).clearListener()
    }

    override fun onStop() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(additionalInfoPresenter.mLocationReceiver)
        // The presenter's location list is written out only when it added an entry, which avoids a
        // needless write on every stop.
        TimerMgr.saveLiveRecords(this)
        if (additionalInfoPresenter.hasAddedToLocations) {
            LocationListManager.getInstance().serializeList(this)
        }
        super.onStop()
    }

    override fun setupAdditionalInfoRecyclerView() {
        val recycler = findViewById<RecyclerView>(R.id.additionalInfoRecycler)
        // The adapter gets this activity both as its context and as its callback target.
        val adapter = AdditionalInfoPresenter.AdditionalInfoRecyclerAdapter(this, this, recycler)
        findViewById<RecyclerView>(R.id.additionalInfoRecycler).layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        findViewById<RecyclerView>(R.id.additionalInfoRecycler).adapter = adapter

        //  Swipe actions: a delete button under each row
        val swipeHelper: SwipeHelper = object : SwipeHelper(this, recycler, adapter, false) {
            // Each swiped row shows one red button, and tapping it removes the item at that
            // adapter position through onItemDismiss.
            override fun instantiateUnderlayButton(
                viewHolder: RecyclerView.ViewHolder,
                underlayButtons: ArrayList<SwipeHelper.UnderlayButton>
            ) {
                underlayButtons.add(
                    SwipeHelper.UnderlayButton(
                        this@AdditionalInfoActivity,
                        ContextCompat.getColor(this@AdditionalInfoActivity, android.R.color.holo_red_light),
                        object : SwipeHelper.UnderlayButtonClickListener {
                            override fun onClick(pos: Int) {
                                adapter.onItemDismiss(pos)
                            }
                        }
                    )
                )
            }
        }
        // The presenter needs the adapter before refreshList so the refreshed items have a place
        // to go.
        additionalInfoPresenter.adapter = adapter
        additionalInfoPresenter.refreshList()
    }

    override fun displayImageWith(babyPhoto: BabyPhoto) {
        // The overlay gets a one-item list, so the viewer shows a single image with its index
        // hidden, and deleting from the overlay comes back through onItemSelectedDelete.
        val detailed = ImageOverlayView(this)
        detailed.setOnItemSelectedListener(this)
        detailed.setIndexVisibility(false)
        detailed.setBaseEntity(babyPhoto)
        detailed.setBaseModelList(arrayListOf<BaseModel>(babyPhoto))
        val urls = arrayOf(babyPhoto.uri)
        val startingPosition = 0
        detailed.setImageViewer(StfalconImageViewer.Builder<Uri?>(this, urls) { view, uri ->
            Picasso.with(this).load(uri).into(view) }
            .withContainerPaddingPixels(0,50, 0, 50)
            .withOverlayView(detailed)
            .withImageChangeListener {  detailed.setIndexOfPhoto(additionalInfoPresenter.indexOf(babyPhoto), urls.size) }
            .withStartPosition(startingPosition)
            .show())
    }
    override fun displayVideoWith(babyPhoto: BabyPhoto) {
        // Videos open in a separate player screen, with the URI passed as a string extra. A null
        // URI gives a null extra.
        val videoIntent = Intent(this, VideoViewActivity::class.java)
            .putExtra(Extra.KEY_VIDEO_URI.name, babyPhoto.uri?.toString())
        startActivity(videoIntent)
    }

    override fun onItemSelectedDelete(baseModel: BaseModel) {
        additionalInfoPresenter.removeItem(baseModel)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == Activity.RESULT_OK) {
            // Each request code maps to one screen or picker, and any result that is not RESULT_OK
            // is ignored.
            if (requestCode == additionalInfoPresenter.REQ_CODE_NOTES) {
                val note = data?.extras?.get(Extra.KEY_NOTE_BODY.name).toString()
                Timber.d("note returned $note")
                findViewById<TextView>(R.id.notesTextView).text = note
                additionalInfoPresenter.notes = note
            } else if (requestCode == MediaMgr.REQ_CODE_GALLERY) {
                if (data != null && data.data != null) {
                    val returnUri = data.data
                    // A gallery pick adds a photo, and the false flag sets it apart from the
                    // camera path below, which passes true.
                    additionalInfoPresenter.addMediaItem(returnUri!!, PhotoType.Photo, false)
                } else {
                    Toast.makeText(this, getString(R.string.detail_error_photo), Toast.LENGTH_LONG).show()
                }
            } else if (requestCode == MediaMgr.REQ_CODE_VIDEO) {
                if (data != null) {
                    val videoUri = data.data
                    // The video loads in the background, and the finished BabyPhoto comes back
                    // through onVideoTaskCompleted.
                    LoadVideoTask(this, this).execute(videoUri)
                } else {
                    Toast.makeText(this, getString(R.string.detail_error_video), Toast.LENGTH_LONG).show()
                }
            } else if (requestCode == MediaMgr.REQ_CODE_CAMERA) {
                // The camera result intent is not read. The photo is taken from the temp file that
                // MediaMgr set up before launching the camera.
                val photoUri = MediaMgr.retrieveTempPhotoFile()
                if (photoUri != null) {
                    additionalInfoPresenter.addMediaItem(photoUri, PhotoType.Photo, true)
                } else {
                    Toast.makeText(this, getString(R.string.detail_error_photo), Toast.LENGTH_LONG).show()
                }
            } else if (requestCode == Extra.REQ_CODE_LOCATION.ordinal && data != null) {
                val locationName = data.extras?.get(Extra.KEY_LOCATION_NAME.name)
                val locationIndex = data.extras?.get(Extra.KEY_LOCATION_INDEX.name)
                findViewById<TextView>(R.id.locationTextView).text = locationName?.toString() ?: ""
                // A missing or non-numeric index stores -1, which setupLocations treats as "no
                // location". For example, an index of 3 stores 3 and the name shows at once, while
                // null stores -1.
                additionalInfoPresenter.generalTracking.locationKey = locationIndex as? Number ?: -1

                if (locationName == null) {
                    Timber.e("location is null")
                }
                if (locationIndex == null) {
                    Timber.e("locationIndex is null")
                }
            }
        }
    }

    /**
     * The grant array follows the order in which PermissionManager requested the permissions, so
     * each index stands for one permission. Camera flows need at least three results and audio
     * needs two. For example, [GRANTED, GRANTED, DENIED] for the camera launches nothing.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == PermissionManager.PERMISSION_REQUEST_CODE_CAMERA) {
            if (grantResults.size > 2) {
                val writeExternalPermission = grantResults[0] == PackageManager.PERMISSION_GRANTED
                val readExternalPermission = grantResults[1] == PackageManager.PERMISSION_GRANTED
                val cameraPermission = grantResults[2] == PackageManager.PERMISSION_GRANTED
                if (writeExternalPermission && readExternalPermission && cameraPermission) {
                    MediaMgr.takePictureWithCamera(this, MediaMgr.REQ_CODE_CAMERA)
                }
            }
        } else if (requestCode == PermissionManager.PERMISSION_REQUEST_CODE_CAMERA_VIDEO) {
            if (grantResults.size > 2) {
                val writeExternalPermission = grantResults[0] == PackageManager.PERMISSION_GRANTED
                val readExternalPermission = grantResults[1] == PackageManager.PERMISSION_GRANTED
                val cameraPermission = grantResults[2] == PackageManager.PERMISSION_GRANTED
                if (writeExternalPermission && readExternalPermission && cameraPermission) {
                    MediaMgr.takeVideoWithCamera(this, MediaMgr.REQ_CODE_VIDEO)
                }
            }
        } else if (requestCode == PermissionManager.PERMISSION_REQUEST_CODE_AUDIO) {
            if (grantResults.size > 1) {
                val writeExternalPermission = grantResults[0] == PackageManager.PERMISSION_GRANTED
                val recordAudioPermission = grantResults[1] == PackageManager.PERMISSION_GRANTED
                if (writeExternalPermission && recordAudioPermission) {
                    MediaMgr.showAudioRecorder(this, this)
                }
            }
        } else if (requestCode == PermissionManager.PERMISSION_REQUEST_CODE_READ_GALLERY) {
            // The gallery needs only its first result to be granted.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                MediaMgr.selectPhotoFromGallery(this, MediaMgr.REQ_CODE_GALLERY)
            }
        }
    }

    override fun setupLocations() {
        // -1 or below means no location is saved yet. A saved index shows its name at once, with
        // no permission check or lookup.
        val locationIndex = additionalInfoPresenter.generalTracking.locationKey.toInt()
        LocalBroadcastManager.getInstance(this).registerReceiver(additionalInfoPresenter.mLocationReceiver,
            IntentFilter("location")
        )

        if (locationIndex > -1) {
            Timber.i("location is larger than 0")
            findViewById<TextView>(R.id.locationTextView).text = LocationListManager.getInstance().getLocationNameAtIndex(locationIndex) ?: ""
        } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            GoogleApiManager.checkLocationPermission(this)
        } else {
            // The lookup runs unless the user setting is false. Its result comes back as a
            // "location" broadcast to the presenter's receiver.
            if (UserSettings.getInstance().obtainLocationOnNewTracking != false) {
                GoogleApiManager.findUserLocation(applicationContext)
            }
        }
    }

    override fun checkLocationPermission(context: Context) {
        GoogleApiManager.checkLocationPermission(context)
    }

    // call back methods from presenter
    ////////////////////////////////////////////////////////////////////////////////////////////////

    override fun updateNotesTextView(notes: String) {
        findViewById<TextView>(R.id.notesTextView).text = notes
    }

    override fun onVideoTaskCompleted(babyPhoto: BabyPhoto) {
        additionalInfoPresenter.addMediaItem(babyPhoto)
    }

    /**
     * Takes an audio recording taken by user with the device microphone and adds it to presenters
     * recording list.
     * @param audioFilePath filePath including filename, extension and name
     * @param wasCanceled informational flag on if the user canceled the record button
     */
    override fun onAudioCompleted(audioFilePath: String, wasCanceled: Boolean) {
        if (!wasCanceled) {
            Timber.d("audio completed")
            try {
                StrictMode.setVmPolicy(StrictMode.VmPolicy.Builder().build())
                // The recording is tied to the current entry through the presenter's id.
                val entryId = additionalInfoPresenter.id
                val uriPath: Uri = Uri.fromFile(File(audioFilePath))
                additionalInfoPresenter.addRecording(BabyRecording(entryId, uriPath))
            } catch (e: Exception) {
                e.printStackTrace()
                Timber.e(e.message)
                Toast.makeText(this, "Error adding recording", Toast.LENGTH_SHORT).show()
            }
        } else {
            Timber.d("audio canceled")
        }
    }

    override fun updateLocationTextView(text: String) {
        findViewById<TextView>(R.id.locationTextView).text = text
    }

    override fun showErrorToast(text: String) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
    }

    override fun setDeleteButtonVisibility(visibility: Int) {
        findViewById<Button>(R.id.detailDeleteButton).visibility = visibility
    }

    // general callbacks
    ////////////////////////////////////////////////////////////////////////////////////////////////

    override fun onItemSelectedSetOrSaveMedia(baseModel: BaseModel) {
        // The dialog has one option, so index 0 is the only case handled, and dismissing it does
        // nothing.
        val alertDialog = AlertDialog.Builder(this)
        alertDialog.setTitle(R.string.open_menu_from_map_title)

        val options = arrayOf<CharSequence>("Save to Library")

        alertDialog.setItems(options) { _, which ->
            when (which) {
                0 -> onItemSelectedAddToGallery(baseModel)
            }

        }

        alertDialog.show()
    }

    override fun onItemSelectedAddToGallery(baseModel: BaseModel) {
        try {
            if (baseModel is BabyPhoto) {
                val path = baseModel.uri
                Timber.d("path ${path?.path}")
                // On Android Q and later, media is written through the content resolver helpers.
                // Older versions copy the video from its URI or insert the image into MediaStore
                // directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // photoType is stored as an ordinal, so it is compared with
                    // PhotoType.Video.ordinal and not with the enum itself.
                    if (baseModel.photoType == PhotoType.Video.ordinal) {
                        MediaMgr.saveVideoToDeviceQ(contentResolver, baseModel.uri!!.path!!)
                    } else {
                        MediaMgr.savePhotoToDeviceQ(contentResolver, additionalInfoPresenter.getImagePathForPosition(baseModel)!!)
                    }
                } else {
                    if (baseModel.photoType == PhotoType.Video.ordinal) {
                        MediaMgr.saveVideoFromUri(this, baseModel.uri, DateUtility.prettyDateFormat.format(baseModel.createdTS))
                    } else {
                        MediaStore.Images.Media.insertImage(contentResolver, additionalInfoPresenter.getImagePathForPosition(baseModel), "", "")
                    }
                }
            }
            // Success only when a save ran; a baseModel that is not a BabyPhoto saved nothing.
            Toast.makeText(this, getString(if (baseModel is BabyPhoto) R.string.save_photo_success else R.string.save_photo_fail), Toast.LENGTH_SHORT).show()
        } catch (exception: Exception) {
            Toast.makeText(this, getString(R.string.save_photo_fail), Toast.LENGTH_SHORT).show()
        }
    }

    override fun onItemSelectedPlayVideo(position: Int) {
        Toast.makeText(this, "onItemSelectedPlayVideo not implemented", Toast.LENGTH_SHORT).show()
    }

    override fun onLocationTapped(v: View) {
        // The receiver is dropped while the picker is open so broadcasts cannot overwrite the
        // choice, and onStart registers it again on return.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(additionalInfoPresenter.mLocationReceiver)
        startActivityForResult(Intent(this, LocationActivity::class.java).putExtra(Extra.KEY_TRACKING_TYPE.name, trackingType.name), Extra.REQ_CODE_LOCATION.ordinal)
    }

    override fun onMediaTapped(v: View) {
        MediaMgr.showCameraBottomSheet(this, this)
    }

    override fun onNotesTapped(v: View) {
        // The current note is passed in so the note screen opens with it, and the edited text
        // comes back under the same key in onActivityResult.
        startActivityForResult(Intent(this, NoteActivity::class.java)
            .putExtra(Extra.KEY_NOTE_TITLE.name, "Notes")
            .putExtra(Extra.KEY_TRACKING_TYPE.name, trackingType.name)
            .putExtra(Extra.KEY_NOTE_BODY.name, additionalInfoPresenter.notes), additionalInfoPresenter.REQ_CODE_NOTES)
    }

    override fun finish() {
        // The result must be set before super.finish() to reach the caller, and RESULT_OK tells it
        // a replication change happened while this screen was open.
        if (hasSyncUpdated) {
            setResult(Activity.RESULT_OK)
        }
        super.finish()

        // Temp media files are removed once the screen is done, so the camera temp photo read in
        // onActivityResult does not last past this activity.
        MediaMgr.clearTempFiles()
        // The exit animation is the reverse of the enter pair chosen in onCreate.
        if (willAnimateUp()) {
            overridePendingTransition(R.animator.animator_hold, R.animator.animator_slide_down)
        } else {
            overridePendingTransition(R.animator.animator_slide_right_half, R.animator.animator_slide_right)
        }
    }

    protected fun showDialogFragment(dialog: Fragment, tag: String) {
        val transaction = fragmentManager.beginTransaction()
        transaction.add(dialog, tag)
        // commitAllowingStateLoss lets the dialog be added even after state has been saved,
        // without the exception a plain commit throws. The dialog may be lost if the activity is
        // recreated.
        transaction.commitAllowingStateLoss()
    }

    override fun attachBaseContext(newBase: Context) {
        // Wrapping the base context lets ViewPump intercept view inflation for this activity.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase))
    }

    override fun update(o: Observable?, arg: Any?) {
        // Only Replication arguments matter, and any other notification is ignored.
        when (arg) {
            is Replication -> {
                hasSyncUpdated = true
            }
        }
    }

    override fun deleteModelBySwipe(any: Any) {
        // Swipe deletion goes through the same presenter removal path as deleting from the
        // overlay.
        additionalInfoPresenter.removeItem(any)
    }

}

/*
 * Runs the app's home screen: a list of tracking modules for the current baby under a cover-photo
 * header, a toolbar pager for switching babies, a bottom navigation bar, an ad slot and a weather
 * panel. Data comes from MainPresenter: getData copies presenter.mainData into items, and
 * refreshAdapter hands that list to RecyclerAdapter, which picks a row layout per module and fills
 * it from presenter queries. onActivityResult clears presenter caches for the module that was just
 * edited before the list is rebuilt. onCreate must run first because it sets the lateinit
 * adapters. onStart registers observers on CouchLiteMgr, WeatherManager, TimerMgr and the location
 * broadcast, and onStop removes them again.
 */
package com.galbetra.babynursing.main

import android.Manifest
import android.animation.Animator
import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Point
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.lifecycle.Lifecycle
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import com.android.billingclient.api.Purchase
import com.google.android.gms.ads.AdView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.tabs.TabLayout
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.UserMessagingPlatform
import com.galbetra.babynursing.R
import com.galbetra.babynursing.StartApp
import com.galbetra.babynursing.activity.ActivitySquared
import com.galbetra.babynursing.alarm.AlarmMgr
import com.galbetra.babynursing.bath.BathActivity
import com.galbetra.babynursing.birth.BirthPresenter
import com.galbetra.babynursing.bottle.BottleActivity
import com.galbetra.babynursing.diaper.DiaperActivity
import com.galbetra.babynursing.diary.DiaryActivity
import com.galbetra.babynursing.diary.DiaryPresenter
import com.galbetra.babynursing.doctor.VisitsActivity
import com.galbetra.babynursing.executor.DefaultExecutorSupplier
import com.galbetra.babynursing.export.ExportActivity
import com.galbetra.babynursing.gdpr.GdprActivity1
import com.galbetra.babynursing.gdpr.GdprMgr
import com.galbetra.babynursing.managers.AdmobMgr
import com.galbetra.babynursing.managers.BillingMgr
import com.galbetra.babynursing.managers.CouchLiteMgr
import com.galbetra.babynursing.managers.GoogleApiManager
import com.galbetra.babynursing.managers.LocationListManager
import com.galbetra.babynursing.managers.MediaCouchMgr
import com.galbetra.babynursing.managers.MediaMgr
import com.galbetra.babynursing.managers.PermissionManager
import com.galbetra.babynursing.managers.SharedPreferencesMgr
import com.galbetra.babynursing.managers.TimerMgr
import com.galbetra.babynursing.managers.WeatherManager
import com.galbetra.babynursing.measurement.MeasureActivity
import com.galbetra.babynursing.medication.MedicationActivity
import com.galbetra.babynursing.model.Baby
import com.galbetra.babynursing.model.CurrentBaby
import com.galbetra.babynursing.model.GeneralTracking
import com.galbetra.babynursing.model.MainModel
import com.galbetra.babynursing.model.UserSettings
import com.galbetra.babynursing.model.Vaccine
import com.galbetra.babynursing.model.Weather
import com.galbetra.babynursing.more.MoreActivity
import com.galbetra.babynursing.nursing.NursingActivity
import com.galbetra.babynursing.nursing.NursingSectionSummary
import com.galbetra.babynursing.pumping.PumpingActivity
import com.galbetra.babynursing.sections.TableViewSection
import com.galbetra.babynursing.sections.TrackingSummaryTableSection
import com.galbetra.babynursing.settings.SettingsActivity
import com.galbetra.babynursing.settings.SettingsCouchMgr
import com.galbetra.babynursing.shared.MediaChangedListener
import com.galbetra.babynursing.shared.SharedPresenter
import com.galbetra.babynursing.shared.TimerView
import com.galbetra.babynursing.sleeping.SleepingActivity
import com.galbetra.babynursing.solids.SolidsActivity
import com.galbetra.babynursing.sync.SyncActivity
import com.galbetra.babynursing.types.Checkpoint
import com.galbetra.babynursing.types.Extra
import com.galbetra.babynursing.types.PhotoType
import com.galbetra.babynursing.types.SummaryType
import com.galbetra.babynursing.types.TrackingType
import com.galbetra.babynursing.utils.BlurBuilder
import com.galbetra.babynursing.utils.DateUtility
import com.galbetra.babynursing.vaccine.VaccineActivity
import com.theartofdev.edmodo.cropper.CropImage

import io.github.inflationx.viewpump.ViewPumpContextWrapper

import java.util.Observable
import java.util.Observer

import timber.log.Timber

/**
 * Acts as an Observer of CouchLiteMgr (registered in setupObserversOnStart), as the billing
 * listener passed to BillingMgr.initialize, and as the AdmobMgr listener whose onAdLoaded places
 * the banner.
 */
class MainActivity : AppCompatActivity(), Observer, BillingMgr.BillingUpdatesListener, AdmobMgr.Listener {

    /**
     * Created once in onCreate and handed to AdmobMgr in every onResume, so the same banner view
     * is reloaded instead of a new one being built per resume.
     */
    lateinit var adView: AdView

    /**
     * Holds cached per-module summaries; several paths below call clearCache or clearCacheForType
     * before refreshMainData so the next bind reads fresh values.
     */
    private val presenter = MainPresenter()
    /**
     * The list the screen shows. getData swaps in a new list, but the adapter only sees it after
     * refreshAdapter, so both calls are made as a pair throughout the class.
     */
    private var items = ArrayList<MainModel>()
    private lateinit var recyclerAdapter: RecyclerAdapter
    /**
     * Starts true but is recomputed in checkTutorial on each onStart and set to false for good
     * once the user swipes the cover pager far enough.
     */
    private var willShowTutorial = true
    /**
     * Points at the second cover-pager fragment once CoverPhotoPagerAdapter creates or restores
     * it; camera, gallery, video and audio results are delivered to it.
     */
    private var mediaListener: MediaChangedListener? = null
    private lateinit var toolbarAdapter: ToolbarPagerAdapter
    /**
     * Read from preferences in checkTutorial; controls only whether the cover's weather panel is
     * visible, not whether weather is requested.
     */
    private var isWeatherEnabled = true
    private lateinit var consentInformation: ConsentInformation

    /**
     * Wraps the base context with ViewPump so that views inflated by this activity pass through
     * ViewPump's inflation interceptors.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase))
    }

    companion object {
        /**
         * Shared by every instance in the process; animateSplashLayout fades the splash when it is
         * false and hides the splash at once when it is true.
         */
        var hasShownSplash = false
    }

    /**
     * The call order matters: setContentView must come before any findViewById, getData must fill
     * items before setupRecycler gives that list to the adapter, and setupToolbar must set the
     * lateinit toolbarAdapter before onStart's refreshToolbarOnStart uses it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        getData()
        // Loads live timer records on a background thread; onStop saves them back with
        // TimerMgr.saveLiveRecords.
        setupTimers()
        setupToolbar()
        setupRecycler()
        setupBottomBar()
        getUserSettings()
        rescheduleAlarms()
        setupLocationList()
        setupBillingManager()
        presenter.queryForWeather()
        // Makes sure CurrentBaby has a baby loaded before onStart reads its name, id and list
        // index.
        CurrentBaby.getInstance().loadIfNeeded()
        // Uses the same hold animation for enter and exit, so the transition into this screen does
        // not slide.
        overridePendingTransition(R.animator.animator_hold, R.animator.animator_hold)
        adView = AdmobMgr.getInstance(applicationContext).getNewAdView(this)
        // Records in preferences that the app has reached the main screen, under the Checkpoint
        // key.
        SharedPreferencesMgr.addToSharedPreferences(this, Checkpoint.CheckPointKey.name, Checkpoint.MainActivity.name)

        // The request is built with the under-age-of-consent tag set to false.
        val params = ConsentRequestParameters.Builder()
            .setTagForUnderAgeOfConsent(false)
            .build()

        consentInformation = UserMessagingPlatform.getConsentInformation(this)
        // The success callback goes on to load and, if needed, show the consent form; the failure
        // callback does nothing, so a failed update leaves the screen as it is.
        consentInformation.requestConsentInfoUpdate(
            this,
            params,
            {
                onCreateConsentLoaded()
            },
            { requestConsentError ->
            },
        )

    }

    private fun onCreateConsentLoaded() {
        // The UMP library decides whether a form is needed; any load or show error is passed to an
        // empty callback.
        UserMessagingPlatform.loadAndShowConsentFormIfRequired(this@MainActivity) { loadAndShowError ->
        }
    }

    private fun checkGDPR() {
        // The callback is moved onto the UI thread before starting GdprActivity1; finish() removes
        // this screen, so Back from the consent screen does not return here.
        GdprMgr.getConsent(this) {
            runOnUiThread {
                startActivity(Intent(this, GdprActivity1::class.java))
                finish()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops TimerMgr when the activity is destroyed, not on every stop, so timers keep running
        // while another module screen is on top.
        TimerMgr.kill()
    }

    override fun onStart() {
        super.onStart()
        // checkTutorial runs first so that willShowTutorial and isWeatherEnabled are current
        // before any later refresh rebinds the cover row.
        checkTutorial()
        setupObserversOnStart()
        refreshToolbarOnStart()
        setupWeatherObserversOnStart()
        checkIfUserSettingsRearrangedModules()
    }

    override fun onResume() {
        super.onResume()
        // Reloads the data on every return to the foreground, for example after a child screen or
        // the settings screen closes.
        getData()
        refreshAdapter()
        // Selects the home tab again, so the bottom bar does not stay on the tab that opened
        // another screen.
        findViewById<BottomNavigationView>(R.id.bottomNavigationView).selectedItemId = R.id.nav_home
        AdmobMgr.getInstance(applicationContext).loadNewAd(findViewById<RelativeLayout>(R.id.adLayout), adView)
    }

    override fun onPause() {
        super.onPause()
        // Detaches AdmobMgr's listener so that an ad finishing its load while this screen is
        // paused does not reach onAdLoaded.
        AdmobMgr.getInstance(applicationContext).clearListener()
    }

    /**
     * Each removal here undoes a registration made in onStart: timer views, weather observers, the
     * database observer and the location broadcast receiver.
     */
    override fun onStop() {
        super.onStop()
        // Deletes the temporary files MediaMgr made, such as the camera's temporary photo file
        // read back in onActivityResult.
        MediaMgr.clearTempFiles()
        setTimerViewObservers(false)
        WeatherManager.deleteObservers()
        TimerMgr.saveLiveRecords(this)
        CouchLiteMgr.getInstance(StartApp.context).deleteObserver(this)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(LocationListManager.getInstance().receiver)
    }

    /**
     * Called by CouchLiteMgr when the stored data changes. The change is handled only while the
     * activity is resumed; otherwise it is dropped, and the getData in the next onResume picks it
     * up.
     */
    override fun update(o: Observable?, arg: Any?) {
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            runOnUiThread {
                // If the baby count in the database no longer matches CurrentBaby's list (for
                // example 2 in the list and 3 stored after a sync), the toolbar adapter is set
                // again so the pager rebuilds its pages. The list itself is refreshed on the next
                // line.
                if ( CurrentBaby.getInstance().mBabyList.size != CouchLiteMgr.getInstance(StartApp.context).babyCount) {
                    toolbarAdapter.setList(CurrentBaby.getInstance().mBabyList)
                    findViewById<ViewPager>(R.id.toolbarViewPager).adapter = toolbarAdapter
                }
                // Reloads the baby list and then the baby at the current index, so the rows bound
                // below reflect any rename or edit.
                CurrentBaby.getInstance().refreshList()
                CurrentBaby.getInstance().load(CurrentBaby.getInstance().currIndex)
                presenter.clearCache()
                getUserSettings()
                // refreshMainData fills the cleared caches for the current items before
                // notifyDataSetChanged rebinds every row.
                presenter.refreshMainData(items)
                recyclerAdapter.notifyDataSetChanged()
            }
        }
    }

    /**
     * Each media request code needs a fixed number of grants: three for camera and video, two for
     * audio, one for the gallery. A shorter result array, such as the empty one returned when the
     * request is interrupted, does nothing.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when {
            requestCode == PermissionManager.PERMISSION_REQUEST_CODE_CAMERA -> {
                // Because of the size > 2 check, indexes 0 to 2 below always exist.
                if (grantResults.size > 2) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED && grantResults[2] == PackageManager.PERMISSION_GRANTED) {
                        MediaMgr.takePictureWithCamera(this, MediaMgr.REQ_CODE_CAMERA)
                    }
                }
            }
            requestCode == PermissionManager.PERMISSION_REQUEST_CODE_CAMERA_VIDEO -> {
                if (grantResults.size > 2) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED && grantResults[2] == PackageManager.PERMISSION_GRANTED) {
                        MediaMgr.takeVideoWithCamera(this, MediaMgr.REQ_CODE_VIDEO)
                    }
                }
            }
            requestCode == PermissionManager.PERMISSION_REQUEST_CODE_AUDIO -> {
                if (grantResults.size > 1) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                        // mediaListener is set only once the cover pager has created or restored
                        // its second page. Until then this call throws.
                        MediaMgr.showAudioRecorder(this, mediaListener!!)
                    }
                }
            }
            requestCode == PermissionManager.PERMISSION_REQUEST_CODE_READ_GALLERY -> {
                // isNotEmpty guards index 0 against an empty result array.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    MediaMgr.selectPhotoFromGallery(this, MediaMgr.REQ_CODE_GALLERY)
                }
            }
            requestCode == PermissionManager.REQUEST_PERMISSION_CODE -> {
                // The location request code starts a location lookup whatever the grant results
                // are; GoogleApiManager is given the application context, not the activity.
                GoogleApiManager.findUserLocation(applicationContext)
            }
        }
    }

    /**
     * Request codes are MediaMgr's media codes, CropImage's code, or a TrackingType ordinal set by
     * the start*Activity helpers at the bottom of the class. Only RESULT_OK is acted on per code;
     * a cancelled result skips the branches and goes straight to the diary refresh at the end.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == MediaMgr.REQ_CODE_CAMERA) { //camera
                // The camera writes to a temporary file that MediaMgr keeps track of; null means
                // no photo could be read back, and the user sees an error toast.
                val uri = MediaMgr.retrieveTempPhotoFile()
                if (uri != null) {
                    mediaListener?.addMediaItem(uri, PhotoType.Photo, true)
                } else {
                    Toast.makeText(this, getString(R.string.detail_error_photo), Toast.LENGTH_LONG).show()
                }
            } else if (requestCode == MediaMgr.REQ_CODE_GALLERY) { //gallery
                // Gallery and video results carry the chosen item as the intent's data URI; a
                // missing intent or URI shows the same error toast.
                if (data != null && data.data != null) {
                    mediaListener?.addMediaItem(data.data!!, PhotoType.Photo, false)
                } else {
                    Toast.makeText(this, getString(R.string.detail_error_photo), Toast.LENGTH_LONG).show()
                }
            } else if (requestCode == MediaMgr.REQ_CODE_VIDEO) { //video
                if (data != null && data.data != null) {
                    mediaListener?.addVideoItem(data.data!!)
                } else {
                    Toast.makeText(this, getString(R.string.detail_error_photo), Toast.LENGTH_LONG).show()
                }
            } else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
                // The cropped image is shown right away in the cover row at adapter position 0 if
                // that row is currently a bound RecyclerCoverViewHolder; it is saved through
                // BirthPresenter whether or not the row was found.
                val result: CropImage.ActivityResult = CropImage.getActivityResult(data)
                val holder = recyclerView.findViewHolderForAdapterPosition(0)
                if (holder is RecyclerCoverViewHolder) {
                    with(holder) {
                        this.coverPhotoImageView?.setImageURI(result.uri)
                        coverPhotoImageView?.requestLayout()
                    }
                }
                BirthPresenter.saveCoverPhoto(this, result.uri, CurrentBaby.getInstance().id)
            } else if (requestCode == TrackingType.TrackingTypeDiary.ordinal) {
                this.items = presenter.mainData
                presenter.clearCache()
            } else {
                // Most modules clear only their own cached entry in items, so the other rows keep
                // their cached values.
                when (requestCode) {
                    TrackingType.TrackingTypeNursing.ordinal -> presenter.clearCacheForType(TrackingType.TrackingTypeNursing, this.items)
                    TrackingType.TrackingTypePumping.ordinal -> presenter.clearCacheForType(TrackingType.TrackingTypePumping, this.items)
                    TrackingType.TrackingTypeBottle.ordinal -> presenter.clearCacheForType(TrackingType.TrackingTypeBottle, this.items)
                    TrackingType.TrackingTypeSleeping.ordinal -> presenter.clearCacheForType(TrackingType.TrackingTypeSleeping, this.items)
                    TrackingType.TrackingTypeBath.ordinal -> presenter.clearCacheForType(TrackingType.TrackingTypeBath, this.items)
                    TrackingType.TrackingTypeDiaper.ordinal -> presenter.clearCacheForType(TrackingType.TrackingTypeDiaper, this.items)
                    TrackingType.TrackingTypeMedication.ordinal -> presenter.clearCacheForType(TrackingType.TrackingTypeMedication, this.items)
                    TrackingType.TrackingTypeActivity.ordinal -> presenter.clearCacheForType(TrackingType.TrackingTypeActivity, this.items)
                    TrackingType.TrackingTypeSolids.ordinal -> presenter.clearCacheForType(TrackingType.TrackingTypeSolids, this.items)
                    TrackingType.TrackingTypeVaccination.ordinal -> presenter.clearCacheForType(TrackingType.TrackingTypeVaccination, this.items)
                    // A return with the Birth code clears everything and refreshes here, then
                    // returns early so the shared refresh at the end does not run a second time.
                    TrackingType.Birth.ordinal -> {
                        presenter.clearCache()
                        presenter.clearCacheForType(TrackingType.TrackingTypeDiary, this.items)
                        presenter.refreshMainData(this.items)
                        refreshAdapter()
                        return
                    }
                    TrackingType.TrackingTypeDrVisit.ordinal -> {
                        // The doctor row shows both the last visit and the upcoming one, so both
                        // cached entries are cleared.
                        presenter.clearCacheForType(TrackingType.TrackingTypeDrVisit, this.items)
                        presenter.clearCacheForType(TrackingType.DrVisitUpcoming, this.items)
                    }
                    TrackingType.TrackingTypeSize.ordinal -> {
                        // The size screen edits weight, head size and height, so all three
                        // measurement entries are cleared.
                        presenter.clearCacheForType(TrackingType.SizeWeight, this.items)
                        presenter.clearCacheForType(TrackingType.SizeHeadSize, this.items)
                        presenter.clearCacheForType(TrackingType.SizeHeight, this.items)
                    }
                    else -> {
                        this.items = presenter.mainData
                        presenter.clearCache()
                        presenter.clearCacheForType(TrackingType.TrackingTypeDiary, this.items)
                        presenter.refreshMainData(this.items)
                        refreshAdapter()
                        return
                    }
                }
            }
        }
        // Every path that does not return early ends here, including cancelled results and media
        // results.
        presenter.clearCacheForType(TrackingType.TrackingTypeDiary, this.items)  //trigger fresh data for the diary
        presenter.refreshMainData(this.items)
        refreshAdapter()
    }

    /**
     * The purchase list is not read; the preference is written from BillingMgr.isAppPremium, and
     * only while a billing connection is available, so an offline update keeps the stored value.
     */
    override fun onPurchasesUpdated(purchases: List<Purchase>) {
        if (BillingMgr.isBillingConnectionAvailable(this)) {
            SharedPreferencesMgr.addToSharedPreferences(this, "IS_APP_PREM", BillingMgr.isAppPremium)
        }
    }

    //// - MARK: Helpers
    private fun setupRecycler() {
        // The adapter gets the current items reference; later swaps of items reach it only through
        // refreshAdapter.
        recyclerAdapter = RecyclerAdapter(items)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = recyclerAdapter
    }

    /**
     * Adds or removes the timer views of the rows now on screen as TimerMgr observers. firstPos
     * walks the visible range by hand and the loop stops once x reaches lastPos. For example, if
     * positions 2 to 4 are visible, holders 2, 3 and 4 are visited. Only GenericRecyclerHolder
     * rows have timers.
     */
    private fun setTimerViewObservers(onStart: Boolean) {
        val tempLayoutManager = findViewById<RecyclerView>(R.id.recyclerView)?.layoutManager
        if (tempLayoutManager is LinearLayoutManager) {
            var firstPos = tempLayoutManager.findFirstVisibleItemPosition()
            val lastPos = tempLayoutManager.findLastVisibleItemPosition()
            for (x in firstPos..lastPos) {
                // The layout manager reports -1 when nothing is visible; the range is then -1..-1,
                // and this check skips its one pass.
                if (firstPos > -1) {
                    val holder = recyclerView.findViewHolderForLayoutPosition(firstPos)
                    if (holder != null && holder is GenericRecyclerHolder) {
                        val timerView = holder.timerView
                        if (onStart) {
                            TimerMgr.addObserver(timerView)
                        } else {
                            TimerMgr.deleteObserver(timerView)
                        }
                    }
                }
                if (x == lastPos) {
                    break
                }
                firstPos++
            }
        }
    }

    private fun setupTimers() {
        DefaultExecutorSupplier.getInstance().forBackgroundTasks() //on background thread
            .execute {
                TimerMgr.loadLiveRecords(applicationContext)
            }
    }

    /**
     * The tutorial shows only when its preference is true (or unset) and the baby has at least one
     * photo. For example, a preference of true and a photo count of 0 gives false, so no tutorial
     * appears.
     */
    private fun checkTutorial() {
        willShowTutorial = SharedPreferencesMgr.getPreferences(this).getBoolean(Extra.KEY_PHOTO_TUTORIAL.name, true)
        if (willShowTutorial) {
            willShowTutorial = willShowTutorial && MediaCouchMgr.babyPhotoCount(CurrentBaby.getInstance().id) > 0
        }
        // Read here so that the cover bind in the same start cycle uses the current weather
        // setting.
        isWeatherEnabled = SharedPreferencesMgr.getPreferences(this).getBoolean(Extra.KEY_WEATHER_ENABLED.name, true)
    }

    /**
     * One toolbar page per baby, showing its name; the TabLayout linked in setupToolbar shows
     * these pages as dots.
     */
    private inner class ToolbarPagerAdapter(internal var mBabies: ArrayList<Baby>) : PagerAdapter() {

        private inner class ViewHolderToolbar {
            internal var titleTextView: TextView? = null
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            // Each page is inflated without being attached, then added to the container by hand;
            // the layout itself is returned as the page key, which isViewFromObject compares by
            // identity.
            val layout = layoutInflater.inflate(R.layout.recycler_toolbar, container, false) as ViewGroup
            layout.findViewById<TextView>(R.id.toolbarTextView).text = mBabies[position].name
            container.addView(layout)
            return layout
        }

        override fun getItemPosition(`object`: Any): Int {
            // Returning POSITION_NONE makes every notifyDataSetChanged destroy and rebuild all
            // pages, so renamed, added or removed babies appear without any per-page tracking.
            return POSITION_NONE
        }

        override fun isViewFromObject(view: View, `object`: Any): Boolean = view === `object`

        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            container.removeView(`object` as View)
        }

        override fun getCount(): Int {
            return mBabies.size
        }

        /**
         * Replaces the list reference, then notifies the adapter so the pager rebuilds through
         * getItemPosition.
         */
        fun setList(babies: ArrayList<Baby>) {
            mBabies = babies
            notifyDataSetChanged()
        }
    }

    /**
     * The header row: cover photo, name and age, a two-page photo pager, the weather panel and the
     * swipe tutorial. It keeps its own fragment pager adapter, created once per holder.
     */
    inner class RecyclerCoverViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val ageTextView = itemView.findViewById<TextView>(R.id.ageTextView)
        val nameTextView = itemView.findViewById<TextView>(R.id.nameTextView)
        val coverOverlay = itemView.findViewById<TextView>(R.id.coverOverlayView)
        val viewPager = itemView.findViewById<ViewPager>(R.id.coverPhotoViewPager)
        val pinkOverLay = itemView.findViewById<TextView>(R.id.pinkCoverOverlayView)
        val coverPhotoImageView = itemView.findViewById<ImageView>(R.id.coverPhotoImageView)
        val blueCameraImageView = itemView.findViewById<ImageView>(R.id.blueCameraImageView)
        val tutorialTextView = itemView.findViewById<TextView>(R.id.tutorialTextView)
        val tutorialOverlayView = itemView.findViewById<View>(R.id.tutorialOverlayView)
        val tutorialImageView = itemView.findViewById<ImageView>(R.id.tutorialCircleImageView)
        val weatherRelativeLayout = itemView.findViewById<RelativeLayout>(R.id.weatherRelativeLayout)
        val backArrowImageView = itemView.findViewById<ImageView>(R.id.coverPhotoBackArrowImageView)
        val temperatureHighTextView = itemView.findViewById<TextView>(R.id.temperatureHighTextView)
        val temperatureHighImageView = itemView.findViewById<ImageView>(R.id.temperatureHighImageView)
        val temperatureLowTextView = itemView.findViewById<TextView>(R.id.temperatureLowTextView)
        val temperatureLowImageView = itemView.findViewById<ImageView>(R.id.temperatureLowImageView)
        val temperatureStatusImageView = itemView.findViewById<ImageView>(R.id.temperatureStatusImageView)

        /**
         * Watches swipes on the cover pager while the tutorial shows. A horizontal move of more
         * than MIN_DIST raw pixels in either direction from the touch-down point hides the
         * tutorial for good. For example, a touch down at x=500 and a move to x=150 gives a delta
         * of 350, which is over 300, so the tutorial is dismissed.
         */
        val tutorialTouchListener: View.OnTouchListener = object : View.OnTouchListener {

            private var touchDownX: Float = 0.toFloat()
            private var touchUpX: Float = 0.toFloat()
            private val MIN_DIST = 300

            override fun onTouch(v: View, event: MotionEvent): Boolean {
                v.performClick()
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        touchDownX = event.x
                        touchUpX = event.x
                    }
                    MotionEvent.ACTION_MOVE -> {
                        touchUpX = event.x
                        val deltaX = touchDownX - touchUpX
                        if (Math.abs(deltaX) > MIN_DIST) {
                            hideTutorial()
                            // Saving false means checkTutorial keeps the tutorial hidden on every
                            // later start.
                            willShowTutorial = false
                            SharedPreferencesMgr.addToSharedPreferences(this@MainActivity, Extra.KEY_PHOTO_TUTORIAL.name, willShowTutorial)
                            // The listener removes itself so later swipes are no longer watched.
                            viewPager.setOnTouchListener(null)
                            // The rebind runs onBindCoverPhotoViewHolder with willShowTutorial now
                            // false, which calls hideTutorial and leaves the listener unset.
                            recyclerAdapter.notifyDataSetChanged()
                            Timber.d("inside on touch tutorial")
                        }
                    }
                }
                // only watch the motion event, let the pager still handle it
                return false
            }
        }

        val adapter: CoverPhotoPagerAdapter

        /**
         * A two-page adapter. Each PhotoGalleryFragment is created once and kept in a field, so
         * repeated getItem calls for a page return the same instance. The second page also serves
         * as the activity's mediaListener.
         */
        inner class CoverPhotoPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {
            var firstFragment: PhotoGalleryFragment? = null
            var secondFragment: PhotoGalleryFragment? = null

            override fun getCount(): Int {
                return 2
            }

            override fun getItem(position: Int): Fragment {
                var fragment: PhotoGalleryFragment? = null

                // Any position above 0 maps to the second page; getCount limits positions to 0 and
                // 1.
                if (position > 0) {
                    if (secondFragment == null) {
                        secondFragment = PhotoGalleryFragment.newInstance(position)
                    }

                    fragment = secondFragment
                    mediaListener = fragment
                } else {
                    if (firstFragment == null) {
                        firstFragment = PhotoGalleryFragment.newInstance(position)
                    }
                    fragment = firstFragment
                }
                // Never null here, since both branches assign a fragment created just above if it
                // was missing.
                return fragment!!
            }

            // After the activity is recreated the restored fragments come back here without
            // getItem, so the second page becomes mediaListener here too.
            override fun instantiateItem(container: ViewGroup, position: Int): Any {
                val fragment = super.instantiateItem(container, position)
                // The cast holds because this adapter only ever supplies PhotoGalleryFragment
                // pages.
                if (position > 0) mediaListener = fragment as PhotoGalleryFragment
                return fragment
            }
        }

        init {

            // The back arrow returns the pager to the first page.
            backArrowImageView.setOnClickListener { viewPager.currentItem = 0 }

            // The adapter uses the activity's fragment manager, so fragments restored after
            // recreation come back through instantiateItem above.
            val fm = getSupportFragmentManager()
            adapter = CoverPhotoPagerAdapter(fm)
            viewPager.adapter = adapter
            // The transformer is called once per page with that page's position, and each call
            // writes the same two views, so the last call in a pass wins. Inside -0.1..0.95 the
            // overlay alpha is 1 - position and the arrow shifts by 68dp times (1 - position). For
            // example, position 0.5 gives alpha 0.5 and a shift of 34dp in pixels. Outside that
            // range both are reset.
            viewPager.setPageTransformer(false) { page, position ->
                if (position >= -0.1 && position <= 0.95) {
                    coverOverlay.alpha = 1 - position
                    backArrowImageView.translationX = 68 * resources.displayMetrics.density * (1 - position)
                } else {
                    coverOverlay.alpha = 0f
                    backArrowImageView.translationX = 0f
                }
            }
        }

        /**
         * Shows the overlay, text and circle, then slides the circle 200dp left over 1.5 seconds
         * in an endless loop.
         */
        fun animateTutorial() {
            temperatureHighTextView.visibility = View.VISIBLE
            tutorialOverlayView.visibility = View.VISIBLE
            tutorialImageView.visibility = View.VISIBLE
            tutorialTextView.visibility = View.VISIBLE
            // The end action snaps the circle back to 0 and starts the same animation again with
            // itself as the end action, so the loop continues until hideTutorial cancels it.
            val endAction = object : Runnable {
                override fun run() {
                    tutorialImageView.translationX = 0f
                    tutorialImageView.animate().translationX(200 * resources.displayMetrics.density * -1).withEndAction(this).setDuration(1500).start()
                }
            }
            tutorialImageView.animate().translationX(200 * resources.displayMetrics.density * -1).withEndAction(endAction).setDuration(1500).start()
        }

        fun hideTutorial() {
            // A ViewPropertyAnimator runs its end action only when the animation ends normally, so
            // cancelling here breaks the loop before the views are hidden.
            tutorialImageView.animate().cancel()
            tutorialOverlayView.visibility = View.GONE
            tutorialTextView.visibility = View.GONE
            tutorialImageView.visibility = View.GONE
        }
    }

    /**
     * A module row: a shared shell from recycler_main plus one inner layout (latest, measurement
     * or summary) placed in replaceableFrameLayout. The inner-layout fields are nullable because
     * each inner layout holds only some of these ids, and the rest come back null.
     */
    inner class GenericRecyclerHolder(holder: View, replaceableView: View?) : RecyclerView.ViewHolder(holder), View.OnClickListener {
        val alarmTextView: TextView
        val alarmImageView: ImageView
        val moduleNameTextView: TextView
        val moduleImageView: ImageView
        val startNowTextView: TextView

        val latestStartTimeTextView: TextView?
        val latestTextView: TextView?
        val manyDotsTextView: TextView?
        val trackingTypeLabelTextView: TextView?
        val dataTypeAvgLabelTextView: TextView?
        val dataTypeTotalLabelTextView: TextView?
        val trackingTypeTextView: TextView?
        val dataTypeAvgTextView: TextView?
        val dataTypeTotalTextView: TextView?
        val headTextView: TextView?
        val dateTextView: TextView?
        val weightTextView: TextView?
        val heightTextView: TextView?

        val replaceableLayout: FrameLayout
        val timerFrameLayout: FrameLayout
        /**
         * Each holder has its own TimerView; onBindViewHolder sets its timer type and whether its
         * frame is shown.
         */
        val timerView: TimerView

        init {
            alarmTextView = holder.findViewById(R.id.alarmTextView)
            alarmImageView = holder.findViewById(R.id.alarmImageView)
            moduleImageView = holder.findViewById(R.id.moduleImageView)
            startNowTextView = holder.findViewById(R.id.startNowTextView)
            moduleNameTextView = holder.findViewById(R.id.moduleNameTextView)
            headTextView = replaceableView?.findViewById(R.id.headTextView)
            dateTextView = replaceableView?.findViewById(R.id.dateTextView)
            weightTextView = replaceableView?.findViewById(R.id.weightTextView)
            heightTextView = replaceableView?.findViewById(R.id.heightTextView)
            dataTypeAvgTextView = replaceableView?.findViewById(R.id.dataTypeAvgTextView)
            trackingTypeTextView = replaceableView?.findViewById(R.id.trackingTypeTextView)
            dataTypeTotalTextView = replaceableView?.findViewById(R.id.dataTypeTotalTextView)
            trackingTypeLabelTextView = replaceableView?.findViewById(R.id.trackingTypeLabelTextView)
            dataTypeAvgLabelTextView = replaceableView?.findViewById(R.id.dataTypeAvgLabelTextView)
            dataTypeTotalLabelTextView = replaceableView?.findViewById(R.id.dataTypeTotalLabelTextView)
            // The latest and summary layouts use different ids for the dots view, so the second
            // lookup is tried when the first returns null.
            manyDotsTextView = replaceableView?.findViewById(R.id.manyDotsTextView) ?: replaceableView?.findViewById(R.id.summaryManyDotsTextView)
            latestTextView = replaceableView?.findViewById(R.id.latestTextView)
            latestStartTimeTextView = replaceableView?.findViewById(R.id.latestStartTimeTextView)
            replaceableLayout = holder.findViewById(R.id.replaceableFrameLayout)
            timerFrameLayout = holder.findViewById(R.id.timerFrameLayout)
            // Inflated without attaching, so that it can be registered with TimerMgr before it is
            // added to the frame below.
            timerView = layoutInflater.inflate(R.layout.content_timer_main, timerFrameLayout, false) as TimerView
            // The whole row is clickable; onClick reads the row position from the tag that
            // onBindViewHolder sets.
            holder.setOnClickListener(this)

            // Clears whatever the shell's frame holds before inserting this row's inner layout.
            replaceableLayout.removeAllViews()
            replaceableLayout.addView(replaceableView)
            // Registered as soon as the holder is created; setTimerViewObservers later adds and
            // removes the timers of visible rows on start and stop.
            TimerMgr.addObserver(timerView)
            timerFrameLayout.addView(timerView)
            // Hidden by default; the bind decides through presenter.getTimerVisibilityFor.
            timerFrameLayout.visibility = View.GONE
        }

        /**
         * The tag is checked against the current items size, because items can be replaced after
         * the row was bound. The screen is chosen by the model's title string, so a title not in
         * this list, such as a translated one, opens nothing.
         */
        override fun onClick(v: View) {
            val pos = v.tag as Int
            if (pos < 0 || pos >= (this@MainActivity).items.size) {
                return
            }
            val mainModel = (this@MainActivity).items[pos]
            val title = mainModel.title
            when (title) {
                "Diary" -> startDiaryActivity()
                "Activity" -> startActivityActivity()
                "Sleeping" -> startSleepingActivity()
                "Nursing" -> startNursingActivity()
                "Pumping" -> startPumpingActivity()
                "Bottle" -> startBottleActivity()
                "Diaper" -> startDiaperActivity()
                "Bath" -> startBathActivity()
                "Medication" -> startMedicationActivity()
                "Measurement" -> startMeasureActivity()
                "Solids" -> startSolidsActivity()
                "Doctor Visits" -> startDoctorActivity()
                "Vaccination" -> startVaccinationActivity()
            }
        }
    }

    /**
     * Doctor visit row: the shared shell plus an inner layout that shows an upcoming visit and a
     * last visit, each with its own empty-state text.
     */
    inner class DrVisitHolder(itemView: View, replaceableView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {

        val upcomingVisitTextView: TextView
        val upcomingVisitLabelTextView: TextView
        val noUpcomingDoctorVisitTextView: TextView

        val lastVisitTextView: TextView
        val noVisitsTextView: TextView
        val lastVisitLabelTextView: TextView

        val alarmTextView: TextView
        val moduleImageView: ImageView
        val startNowTextView: TextView
        val alarmImageView: ImageView
        val moduleNameTextView: TextView
        val replaceableLayout: FrameLayout

        init {
            alarmTextView = itemView.findViewById(R.id.alarmTextView)
            alarmImageView = itemView.findViewById(R.id.alarmImageView)
            moduleImageView = itemView.findViewById(R.id.moduleImageView)
            startNowTextView = itemView.findViewById(R.id.startNowTextView)
            moduleNameTextView = itemView.findViewById(R.id.moduleNameTextView)
            replaceableLayout = itemView.findViewById(R.id.replaceableFrameLayout)

            upcomingVisitTextView = replaceableView.findViewById(R.id.upcomingVisitTextView)
            upcomingVisitLabelTextView = replaceableView.findViewById(R.id.upcomingVisitLabelTextView)
            noUpcomingDoctorVisitTextView = replaceableView.findViewById(R.id.noUpcomingDoctorVisitTextView)

            lastVisitTextView = replaceableView.findViewById(R.id.lastVisitTextView)
            noVisitsTextView = replaceableView.findViewById(R.id.noLastVisitTextView)
            lastVisitLabelTextView = replaceableView.findViewById(R.id.lastVisitLabelTextView)

            replaceableLayout.removeAllViews()
            replaceableLayout.addView(replaceableView)
            // Any tap on the row opens the visits screen; no position is needed.
            itemView.setOnClickListener(this)
        }

        override fun onClick(v: View) {
            startDoctorActivity()
        }
    }

    /**
     * Vaccination row: the shared shell plus an inner layout showing the next or latest vaccine,
     * its label and its date.
     */
    inner class VaccinationViewHolder(itemView: View, replaceableView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {

        val alarmTextView: TextView
        val alarmImageView: ImageView
        val moduleImageView: ImageView
        val startNowTextView: TextView
        val moduleNameTextView: TextView
        val replaceableLayout: FrameLayout

        val vaccinationTextView: TextView
        val vaccinationDateTextView: TextView
        val vaccinationLabelTextView: TextView

        init {
            alarmTextView = itemView.findViewById(R.id.alarmTextView)
            alarmImageView = itemView.findViewById(R.id.alarmImageView)
            moduleImageView = itemView.findViewById(R.id.moduleImageView)
            startNowTextView = itemView.findViewById(R.id.startNowTextView)
            moduleNameTextView = itemView.findViewById(R.id.moduleNameTextView)
            replaceableLayout = itemView.findViewById(R.id.replaceableFrameLayout)
            vaccinationTextView = replaceableView.findViewById(R.id.vaccinationTextView)
            vaccinationDateTextView = replaceableView.findViewById(R.id.vaccinationDateTextView)
            vaccinationLabelTextView = replaceableView.findViewById(R.id.vaccinationLabelTextView)

            replaceableLayout.removeAllViews()
            replaceableLayout.addView(replaceableView)
            itemView.setOnClickListener(this)
        }

        override fun onClick(v: View?) {
            startVaccinationActivity()
        }
    }

    /**
     * Binds the main list and also observes WeatherManager (added in setupWeatherObserversOnStart)
     * so a new weather result can rebind the cover.
     */
    inner class RecyclerAdapter(var itemList: ArrayList<MainModel>) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), Observer {

        /**
         * Row layout codes returned by getItemViewType and matched in onCreateViewHolder and
         * onBindViewHolder.
         */
        val VIEW_TYPE_COVER = 0
        val VIEW_TYPE_MODULE_MEASUREMENTS = 1
        val VIEW_TYPE_MODULE_LATEST = 2
        val VIEW_TYPE_MODULE_SUMMARY = 3
        val VIEW_TYPE_DR_VISIT = 4
        val VIEW_TYPE_VACCINATION = 5

        fun getItem(pos: Int): MainModel {
            return itemList[pos]
        }

        override fun getItemCount(): Int {
            return itemList.size
        }

        /**
         * The photo, size, doctor and vaccination modules have fixed layouts; the diary,
         * medication and solids always use the latest layout. Every other module follows
         * UserSettings.summaryType: TodaysTotal or TodaysAvg gives the summary layout, MostRecent
         * or TimeSince gives the latest layout, and any other value is logged and falls back to
         * the latest layout.
         */
        override fun getItemViewType(position: Int): Int {
            val mainModel = getItem(position)
            when (mainModel.module) {
                TrackingType.TrackingTypePhoto -> return VIEW_TYPE_COVER
                TrackingType.TrackingTypeSize -> return VIEW_TYPE_MODULE_MEASUREMENTS
                TrackingType.TrackingTypeDrVisit -> return VIEW_TYPE_DR_VISIT
                TrackingType.TrackingTypeVaccination -> return VIEW_TYPE_VACCINATION
                TrackingType.TrackingTypeDiary, TrackingType.TrackingTypeMedication, TrackingType.TrackingTypeSolids -> return VIEW_TYPE_MODULE_LATEST
                else -> {
                    val option = UserSettings.getInstance().summaryType
                    if ((option == SummaryType.TodaysTotal.ordinal || option == SummaryType.TodaysAvg.ordinal)) {
                        return VIEW_TYPE_MODULE_SUMMARY
                    }
                    if ((option == SummaryType.MostRecent.ordinal || option == SummaryType.TimeSince.ordinal)) {
                        return VIEW_TYPE_MODULE_LATEST
                    }
                    Timber.e("main screen getItemViewType BUG")
                }
            }
            return VIEW_TYPE_MODULE_LATEST
        }

        /**
         * Sets the position tag used by GenericRecyclerHolder.onClick, fills the shared shell for
         * generic rows, then sends the row to the binder for its view type. DrVisitHolder and
         * VaccinationViewHolder fill their own shells in their binders.
         */
        override fun onBindViewHolder(recyclerHolder: RecyclerView.ViewHolder, position: Int) {
            val mainModel = getItem(position)
            recyclerHolder.itemView.tag = position

            if (mainModel.module == TrackingType.TrackingTypePhoto) {
                onBindCoverPhotoViewHolder(recyclerHolder)
            } else {
                if (recyclerHolder is GenericRecyclerHolder) {
                    val genericRecyclerHolder = recyclerHolder

                    genericRecyclerHolder.moduleNameTextView.text = mainModel.title
                    // An empty alarmDate means no alarm; INVISIBLE keeps the icon's space, so the
                    // row layout does not shift.
                    genericRecyclerHolder.alarmImageView.visibility = if (mainModel.alarmDate != "") View.VISIBLE else View.INVISIBLE
                    genericRecyclerHolder.alarmImageView.requestLayout()
                    genericRecyclerHolder.alarmTextView.text = mainModel.alarmDate
                    genericRecyclerHolder.alarmTextView.requestLayout()
                    // The model stores the icon as a drawable resource name, which is turned into
                    // an id at runtime.
                    genericRecyclerHolder.moduleImageView.setImageDrawable(getDrawable(resources.getIdentifier(mainModel.icon, "drawable", packageName)))
                    genericRecyclerHolder.timerFrameLayout.visibility = presenter.getTimerVisibilityFor(mainModel.module)
                    genericRecyclerHolder.timerView.mTimerType = presenter.getTimerTypeFor(mainModel.module)
                }

                val type = recyclerHolder.itemViewType

                if (type == VIEW_TYPE_DR_VISIT) {
                    onBindDrVisitViewHolder(recyclerHolder, mainModel)
                } else if (type == VIEW_TYPE_VACCINATION) {
                    onBindVaccineViewHolder(recyclerHolder, mainModel)
                } else if (type == VIEW_TYPE_MODULE_MEASUREMENTS) {
                    onBindMeasurementsViewHolder(recyclerHolder, mainModel)
                } else if (type == VIEW_TYPE_MODULE_LATEST) {
                    onBindLatestViewHolder(mainModel, recyclerHolder)
                } else if (type == VIEW_TYPE_MODULE_SUMMARY) {
                    onBindSummaryViewHolder(mainModel, recyclerHolder)
                }
            }
        }

        /**
         * With a stored vaccine, the row shows its name and either "Completed" with a blank date,
         * or the presenter's label and the due date worked out from the age value and type.
         * Without one, the body is hidden and the start-now prompt is shown.
         */
        private fun onBindVaccineViewHolder(recyclerHolder: RecyclerView.ViewHolder, mainModel: MainModel) {
            if (recyclerHolder is VaccinationViewHolder) {

                recyclerHolder.moduleNameTextView.text = mainModel.title
                recyclerHolder.alarmImageView.visibility = if (mainModel.alarmDate != "") View.VISIBLE else View.INVISIBLE
                recyclerHolder.alarmTextView.text = mainModel.alarmDate
                recyclerHolder.moduleImageView.setImageDrawable(getDrawable(resources.getIdentifier(mainModel.icon, "drawable", packageName)))

                val vaccine = presenter.getLatestForTrackingTypeRecycler(TrackingType.TrackingTypeVaccination)
                val visibility: Int
                if (vaccine != null && vaccine is Vaccine) {
                    // A missing age value or age type counts as 0 when the due date is worked out.
                    val ageDate = presenter.getAgeDate(vaccine.ageValue ?: 0, vaccine.ageType ?: 0)
                    recyclerHolder.vaccinationLabelTextView.text = if (vaccine.vaccinated) "Completed" else presenter.getVaccineLabel(ageDate)
                    recyclerHolder.vaccinationDateTextView.text = if (vaccine.vaccinated) "" else DateUtility.getMonthDayYear().format(ageDate)
                    recyclerHolder.vaccinationTextView.text = vaccine.name
                    recyclerHolder.replaceableLayout.visibility = View.VISIBLE
                    visibility = View.INVISIBLE
                } else {
                    recyclerHolder.replaceableLayout.visibility = View.INVISIBLE
                    visibility = View.VISIBLE
                }
                recyclerHolder.startNowTextView.visibility = visibility
            }
        }

        /**
         * Shows the last measurement date with weight, height and head size, and counts how many
         * of those strings are non-empty. If there is no date, or all three strings are empty, the
         * start-now prompt takes over. For example, a date with weight "7 lb" and the other two
         * empty gives a count of 1, so the body stays visible.
         */
        private fun onBindMeasurementsViewHolder(recyclerHolder: RecyclerView.ViewHolder, model: MainModel) {
            if (recyclerHolder is GenericRecyclerHolder) {

                var itemsNotEmptyCount = 0
                val genericRecyclerHolder = recyclerHolder
                val lastDate = MainCouchMgr.getLastMeasureDateString(CurrentBaby.getInstance().id)
                if (lastDate != "") {
                    genericRecyclerHolder.startNowTextView.visibility = View.INVISIBLE
                    genericRecyclerHolder.replaceableLayout.visibility = View.VISIBLE

                    genericRecyclerHolder.dateTextView?.text = lastDate

                    val weightString = presenter.getLatestWeight()
                    itemsNotEmptyCount += if (weightString.isNotEmpty()) 1 else 0
                    genericRecyclerHolder.weightTextView?.text = weightString

                    val heightString = presenter.getLatestHeight()
                    itemsNotEmptyCount += if (heightString.isNotEmpty()) 1 else 0
                    genericRecyclerHolder.heightTextView?.text = heightString

                    val headString = presenter.getLatestHeadSize()
                    itemsNotEmptyCount += if (headString.isNotEmpty()) 1 else 0
                    genericRecyclerHolder.headTextView?.text = headString
                }
                if (itemsNotEmptyCount == 0) {
                    genericRecyclerHolder.startNowTextView.visibility = View.VISIBLE
                    genericRecyclerHolder.replaceableLayout.visibility = View.INVISIBLE
                }
            }
        }

        /**
         * Hides the body only when there is neither an upcoming nor a last visit. Otherwise each
         * half shows its value or its "no visit" text on its own, and the start-now prompt is
         * hidden.
         */
        private fun onBindDrVisitViewHolder(recyclerHolder: RecyclerView.ViewHolder, mainModel: MainModel) {
            Timber.d("onBindDrVisit")
            if (recyclerHolder is DrVisitHolder) {
                recyclerHolder.moduleNameTextView.text = mainModel.title
                recyclerHolder.alarmImageView.visibility = if (mainModel.alarmDate != "") View.VISIBLE else View.INVISIBLE
                recyclerHolder.alarmTextView.text = mainModel.alarmDate
                recyclerHolder.moduleImageView.setImageDrawable(getDrawable(resources.getIdentifier(mainModel.icon, "drawable", packageName)))

                val upcomingDrVisit = presenter.getUpcomingDrVisit()
                val lastDrVisit = presenter.getLatestForTrackingTypeRecycler(TrackingType.TrackingTypeDrVisit)

                var visibility = View.VISIBLE
                val startNowTextView = recyclerHolder.startNowTextView
                if (upcomingDrVisit == null && lastDrVisit == null) {
                    recyclerHolder.replaceableLayout.visibility = View.INVISIBLE
                } else {
                    recyclerHolder.replaceableLayout.visibility = View.VISIBLE

                    if (upcomingDrVisit == null) {
                        recyclerHolder.noUpcomingDoctorVisitTextView.visibility = View.VISIBLE
                        recyclerHolder.upcomingVisitTextView.visibility = 4
                        recyclerHolder.upcomingVisitLabelTextView.visibility = 4
                    } else {
                        recyclerHolder.noUpcomingDoctorVisitTextView.visibility = 4
                        recyclerHolder.upcomingVisitTextView.visibility = View.VISIBLE
                        recyclerHolder.upcomingVisitLabelTextView.visibility = View.VISIBLE
                        recyclerHolder.upcomingVisitTextView.text = presenter.getLatestTimeString(upcomingDrVisit)
                    }

                    if (lastDrVisit == null) {
                        recyclerHolder.noVisitsTextView.visibility = View.VISIBLE
                        recyclerHolder.lastVisitLabelTextView.visibility = 4
                        recyclerHolder.lastVisitTextView.visibility = 4
                    } else {
                        recyclerHolder.noVisitsTextView.visibility = 4
                        recyclerHolder.lastVisitLabelTextView.visibility = View.VISIBLE
                        recyclerHolder.lastVisitTextView.visibility = View.VISIBLE
                        recyclerHolder.lastVisitTextView.text = presenter.getLatestTimeString(lastDrVisit)
                    }
                    visibility = View.INVISIBLE
                }
                startNowTextView.visibility = visibility
            }
        }

        /**
         * Shows the module's latest entry text and time, with the start-now prompt visibility
         * taken from the presenter. A diary with no entries shows the baby's birth instead, as
         * "<name> was born!" at the birthday time.
         */
        private fun onBindLatestViewHolder(mainModel: MainModel, recyclerHolder: RecyclerView.ViewHolder) {
            if (recyclerHolder is GenericRecyclerHolder) {
                val latestData: GeneralTracking? = presenter.getLatestForTrackingTypeRecycler(mainModel.module)
                recyclerHolder.startNowTextView.visibility = presenter.getStartNowVisibility(latestData)

                // The elvis fallback applies only to the non-diary branch; the diary text comes
                // straight from DiaryPresenter.
                val generalText = if (mainModel.module == TrackingType.TrackingTypeDiary) DiaryPresenter.getDiaryString(latestData) else presenter.getLatestText(latestData) ?: ""
                recyclerHolder.latestTextView?.text = generalText
                recyclerHolder.latestStartTimeTextView?.text = presenter.getLatestTimeString(latestData) ?: ""
                recyclerHolder.manyDotsTextView?.visibility =
                    if (latestData == null) {
                        View.INVISIBLE
                    } else {
                        View.VISIBLE
                    }
                if (mainModel.module == TrackingType.TrackingTypeDiary && latestData == null) {
                    recyclerHolder.startNowTextView.visibility = View.INVISIBLE
                    recyclerHolder.latestStartTimeTextView?.text = presenter.getLatestTimeString(CurrentBaby.getInstance().birthday)
                    recyclerHolder.latestTextView?.text = String.format("%s was born!", CurrentBaby.getInstance().name)
                    recyclerHolder.manyDotsTextView?.visibility = View.VISIBLE
                }
            }
        }

        /**
         * The overload for generic summaries; a null section shows "0.0" in all three fields.
         */
        private fun onBindTrackingSummaryViewHolder(genericRecyclerHolder: GenericRecyclerHolder, tableSections: TrackingSummaryTableSection?) {
            genericRecyclerHolder.trackingTypeTextView?.text = tableSections?.getCountString() ?: "0.0"
            genericRecyclerHolder.dataTypeAvgTextView?.text = tableSections?.getAvgAmountString() ?: "0.0"
            genericRecyclerHolder.dataTypeTotalTextView?.text = tableSections?.getTotalAmountString() ?: "0.0"
        }

        /**
         * The nursing overload shows the both-breast count, average and total; a null section
         * shows "0.0" in each.
         */
        private fun onBindTrackingSummaryViewHolder(genericRecyclerHolder: GenericRecyclerHolder, tableSections: NursingSectionSummary?) {
            genericRecyclerHolder.trackingTypeTextView?.text = tableSections?.bothBreastCountString ?: "0.0"
            genericRecyclerHolder.dataTypeAvgTextView?.text = tableSections?.bothBreastAvgAmountString ?: "0.0"
            genericRecyclerHolder.dataTypeTotalTextView?.text = tableSections?.bothBreastTotalAmountString ?: "0.0"
        }

        /**
         * Labels come from the presenter per module. The values are reset to "0.0" first, and the
         * safe casts pick the overload, so a missing summary or one of an unexpected type leaves
         * the row showing zeros.
         */
        private fun onBindSummaryViewHolder(mainModel: MainModel, recyclerHolder: RecyclerView.ViewHolder) {
            if (recyclerHolder is GenericRecyclerHolder) {

                val genericRecyclerHolder = recyclerHolder
                genericRecyclerHolder.startNowTextView.visibility = View.INVISIBLE

                genericRecyclerHolder.manyDotsTextView?.visibility = View.VISIBLE
                genericRecyclerHolder.trackingTypeLabelTextView?.text = presenter.getTrackingTypeLabelTextForType(mainModel.module)
                genericRecyclerHolder.dataTypeAvgLabelTextView?.text = presenter.getDataAvgLabelTextForType(mainModel.module)
                genericRecyclerHolder.dataTypeTotalLabelTextView?.text = presenter.getDataTotalLabelTextForType(mainModel.module)
                genericRecyclerHolder.trackingTypeTextView?.text = "0.0"
                genericRecyclerHolder.dataTypeAvgTextView?.text = "0.0"
                genericRecyclerHolder.dataTypeTotalTextView?.text = "0.0"

                val tableSections: TableViewSection? = presenter.getLatestSummaryForTrackingType(mainModel.module)

                when (mainModel.module) {
                    TrackingType.TrackingTypeNursing -> onBindTrackingSummaryViewHolder(genericRecyclerHolder, tableSections as? NursingSectionSummary)
                    else -> onBindTrackingSummaryViewHolder(genericRecyclerHolder, tableSections as? TrackingSummaryTableSection)
                }
            }
        }

        /**
         * Sets the cover pager's adapter again, fills name and age, starts or hides the tutorial,
         * picks the cover image and updates the weather panel.
         */
        private fun onBindCoverPhotoViewHolder(recyclerHolder: RecyclerView.ViewHolder) {
            if (recyclerHolder is RecyclerCoverViewHolder) {
                with(recyclerHolder) {
                    viewPager.adapter = adapter
                    nameTextView.text = CurrentBaby.getInstance().name
                    ageTextView.text = presenter.getAge(CurrentBaby.getInstance().birthday)

                    if (willShowTutorial) {
                        animateTutorial()
                        viewPager.setOnTouchListener(tutorialTouchListener)
                    } else {
                        hideTutorial()
                    }

                    //setup cover photo
                    val file = BirthPresenter.getCoverPhotoImageUri(this@MainActivity, CurrentBaby.getInstance().id)
                    if (file != null) {
                        // The image view's tag holds the last URI shown, so a rebind with the same
                        // cover does not decode the image again.
                        if (coverPhotoImageView.tag != file) {
                            coverPhotoImageView.setImageURI(file)
                            coverPhotoImageView.setTag(file)
                            coverPhotoImageView.requestLayout()
                        }
                        pinkOverLay.visibility = View.VISIBLE
                        blueCameraImageView.visibility = View.INVISIBLE
                    } else {
                        pinkOverLay.visibility = View.INVISIBLE
                        blueCameraImageView.visibility = View.VISIBLE

                        val d = getDrawable(R.drawable.default_cover_photo_1)!! as BitmapDrawable
                        // A Boolean tag marks that the default image is already set; a URI tag
                        // left from an earlier cover is not Boolean, so the default replaces it.
                        if (coverPhotoImageView.tag == null || coverPhotoImageView.tag !is Boolean) {
                            coverPhotoImageView.setImageDrawable(d)
                            coverPhotoImageView.setTag(false)
                        }
                    }

                    //load the weather icon & temperature highs & lows
                    if (presenter.currentWeather != null) {
                        if (presenter.getWillUpdateWeatherView()) {
                            weatherRelativeLayout.animate().alpha(0.0f).setDuration(200).withEndAction {
                                onBindWeatherViewHolder(recyclerHolder)
                                weatherRelativeLayout.animate().alpha(1.0f).setDuration(200).start()
                            }.start()
                            presenter.setWillUpdateWeatherView(false)
                        } else {
                            onBindWeatherViewHolder(recyclerHolder)
                        }
                    }

                    // The weather panel's visibility follows only the preference, whatever weather
                    // data is present.
                    if (isWeatherEnabled) {
                        weatherRelativeLayout.visibility = View.VISIBLE
                    } else {
                        weatherRelativeLayout.visibility = View.INVISIBLE
                    }
                }
            }
        }

        /**
         * The cover keeps its holder while the weather fades, so its pager keeps the cached pages.
         */
        override fun onFailedToRecycleView(holder: RecyclerView.ViewHolder): Boolean {
            return holder is RecyclerCoverViewHolder
        }

        private fun onBindWeatherViewHolder(recyclerHolder: RecyclerCoverViewHolder) {
            // If the presenter has no image id, the disabled weather icon is shown; the text sizes
            // are in sp and the alphas are reset to fully opaque on every bind.
            recyclerHolder.temperatureStatusImageView.setImageResource(presenter.getWeatherImageId(applicationContext) ?: R.drawable.weather_disabled) //cloudy, rainy, etc
            recyclerHolder.temperatureHighTextView.text = presenter.getTemperatureHigh()
            recyclerHolder.temperatureHighTextView.textSize = 20f
            recyclerHolder.temperatureHighTextView.alpha = 1.0f
            recyclerHolder.temperatureLowTextView.text = presenter.getTemperatureLow()
            recyclerHolder.temperatureLowTextView.textSize = 20f
            recyclerHolder.temperatureLowTextView.alpha = 1.0f
            recyclerHolder.temperatureHighImageView.visibility = View.VISIBLE
            recyclerHolder.temperatureLowImageView.visibility = View.VISIBLE
            recyclerHolder.temperatureLowTextView.visibility = View.VISIBLE
        }

        /**
         * The cover uses its own layout. Every other row inflates the shared shell plus the inner
         * layout for its type; the doctor and vaccination branches always inflate an inner layout,
         * so the non-null assertions below hold for them.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            if (viewType == VIEW_TYPE_COVER) {
                val transparentView = LayoutInflater.from(parent.context).inflate(R.layout.content_main_photo_gallery, parent, false)
                return RecyclerCoverViewHolder(transparentView)
            } else {
                val visibleContentView = LayoutInflater.from(parent.context).inflate(R.layout.recycler_main, parent, false)
                val replaceableView = when {
                    viewType == VIEW_TYPE_MODULE_LATEST -> LayoutInflater.from(parent.context).inflate(R.layout.recycler_main_latest, parent, false)
                    viewType == VIEW_TYPE_MODULE_MEASUREMENTS -> LayoutInflater.from(parent.context).inflate(R.layout.recycler_main_measure, parent, false)
                    viewType == VIEW_TYPE_MODULE_SUMMARY -> LayoutInflater.from(parent.context).inflate(R.layout.recycler_main_summary, parent, false)
                    viewType == VIEW_TYPE_DR_VISIT -> layoutInflater.inflate(R.layout.recycler_main_dr_visit, parent, false)
                    viewType == VIEW_TYPE_VACCINATION -> layoutInflater.inflate(R.layout.recycler_main_vaccination, parent, false)
                    else -> null
                }

                if (viewType == VIEW_TYPE_DR_VISIT) {
                    return DrVisitHolder(visibleContentView, replaceableView!!)
                } else if (viewType == VIEW_TYPE_VACCINATION) {
                    return VaccinationViewHolder(visibleContentView, replaceableView!!)
                } else {
                    return GenericRecyclerHolder(visibleContentView, replaceableView)
                }
            }
        }

        /**
         * Handles only Weather results, and only while the activity is resumed. It stops further
         * weather requests, flags the cover for the fade-in update, turns the weather's image name
         * into a drawable id, rebinds the list and passes the object to the presenter.
         */
        override fun update(o: Observable?, arg: Any?) {
            if ((this@MainActivity).lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                if (arg is Weather) {
                    WeatherManager.willRequestWeather = false
                    presenter.setWillUpdateWeatherView(true)
                    arg.imageId = resources.getIdentifier(arg.getImageName(), "drawable", packageName)
                    notifyDataSetChanged()
                    presenter.onReceivedWeatherObject(arg)
                }
            }
        }
    }

    private fun setupBillingManager() {
        // INITIALIZED is the lowest lifecycle state above DESTROYED, so this check passes for any
        // activity not yet destroyed; the same holds for the later checks against INITIALIZED.
        if ((this@MainActivity).lifecycle.currentState.isAtLeast(Lifecycle.State.INITIALIZED)) {
            BillingMgr.initialize(this, this)
        }
    }

    /**
     * Runs once after the toolbar pager is laid out. It toggles sync if it is on, runs the
     * one-time indexing and starts the splash fade, then removes itself. setupToolbar and the sync
     * tab both register it, so it runs again after the next layout following either.
     */
    val globalLayoutListener: ViewTreeObserver.OnGlobalLayoutListener = object : ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            CouchLiteMgr.getInstance(StartApp.context).toggleSyncIfOn(this@MainActivity)
            indexDB()
            findViewById<ViewPager>(R.id.toolbarViewPager).viewTreeObserver.removeOnGlobalLayoutListener(this)
            animateSplashLayout()
        }
    }

    /**
     * AlarmMgr work runs in the background. getData and the adapter refresh run on the main thread,
     * as onResume's do, and only while the activity is not finishing.
     */
    private fun rescheduleAlarms() {
        DefaultExecutorSupplier.getInstance().forBackgroundTasks() //on background thread
            .execute {
                AlarmMgr.cancelAndRescheduleAllAlarms(this)
                runOnUiThread {
                    if (lifecycle.currentState.isAtLeast(Lifecycle.State.INITIALIZED) && !isFinishing) {
                        getData()
                        refreshAdapter()
                    }
                }
            }
    }

    /**
     * Runs only when KEY_HAS_INDEXED is stored as false; a missing key reads as true and skips
     * indexing. The flag is saved right after the background task is queued, not when it finishes.
     */
    private fun indexDB() {
        if (!SharedPreferencesMgr.getPreferences(this).getBoolean(Extra.KEY_HAS_INDEXED.name, true)) {
            val loadText = getString(R.string.main_optimize_data)
            // Blocks touches and slides in the loading text until hideMainLoadView restores input
            // after the background refresh.
            showMainLoadView(loadText)
            DefaultExecutorSupplier.getInstance().forBackgroundTasks() //on background thread
                .execute {
                    // hideMainLoadView moves its own work onto the UI thread, so it can be called
                    // from this background task.
                    presenter.refreshMainData(items)
                    hideMainLoadView()
                }
            SharedPreferencesMgr.addToSharedPreferences(this, Extra.KEY_HAS_INDEXED.name, true)
        }
    }

    /**
     * Slides the loading text down by the screen height, then hides the text, progress bar and
     * blurred image and clears the not-touchable flag set by showMainLoadView.
     */
    fun hideMainLoadView() {
        runOnUiThread {
            if (!(this@MainActivity).lifecycle.currentState.isAtLeast(Lifecycle.State.INITIALIZED) || isFinishing) {
                return@runOnUiThread
            }
            val size = Point()
            windowManager.defaultDisplay.getSize(size)
            findViewById<TextView>(R.id.mainLoadTextView).animate().translationYBy(size.y.toFloat()).setInterpolator(DecelerateInterpolator()).setListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {
                }

                override fun onAnimationRepeat(animation: Animator) {
                }

                override fun onAnimationCancel(animation: Animator) {

                }

                override fun onAnimationEnd(animation: Animator) {
                    findViewById<TextView>(R.id.mainLoadTextView).visibility = View.INVISIBLE
                    findViewById<ProgressBar>(R.id.mainProgressBar).visibility = View.INVISIBLE
                    findViewById<ImageView>(R.id.mainImageView).visibility = View.INVISIBLE
                    window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                }
            }).start()
        }
    }

    /**
     * Settings raise hasRearranged when the module order changes; the list is rebuilt once and the
     * flag is cleared so later starts skip the rebuild.
     */
    private fun checkIfUserSettingsRearrangedModules() {
        if (UserSettings.getInstance().hasRearranged) {
            getData()
            refreshAdapter()
            UserSettings.getInstance().hasRearranged = false
        }
    }

    /**
     * Takes the presenter's list, stores it in items and fills its cached values; the caller still
     * has to call refreshAdapter for the adapter to see the new list.
     */
    private fun getData() {
        val data = presenter.mainData //pull the main data from the presenter
        items = data
        presenter.refreshMainData(data)
    }

    private fun refreshToolbarOnStart() {
        // Tells the gallery fragment, when it exists, to reload its media, since the current baby
        // may have changed while this screen was stopped.
        if (mediaListener != null) {
            mediaListener!!.onMediaChanged()
        }
        // The tab dots are hidden when there is only one baby.
        findViewById<TabLayout>(R.id.toolbarTabLayout).visibility = if (CurrentBaby.getInstance().mBabyList.size == 1) View.INVISIBLE else View.VISIBLE
        toolbarAdapter.setList(CurrentBaby.getInstance().mBabyList)
        findViewById<ViewPager>(R.id.toolbarViewPager).adapter = toolbarAdapter
        // The pager is moved to the stored index and that baby is loaded, so the toolbar and the
        // list show the same baby.
        findViewById<ViewPager>(R.id.toolbarViewPager).currentItem = CurrentBaby.getInstance().currIndex
        CurrentBaby.getInstance().load(CurrentBaby.getInstance().currIndex)
    }

    private fun setupObserversOnStart() {
        CouchLiteMgr.getInstance(StartApp.context).addObserver(this)
        LocalBroadcastManager.getInstance(this).registerReceiver(LocationListManager.getInstance().receiver, IntentFilter("location"))
        // Registers the timers of rows already on screen; rows created later register themselves
        // in GenericRecyclerHolder's init.
        setTimerViewObservers(true)
    }

    private fun setupWeatherObserversOnStart() {
        WeatherManager.addObserver(recyclerAdapter)
        // Fresh weather needs no action, so the first branch is empty. Missing or stale weather
        // flags a fade-in update and asks for a location to fetch new data.
        if (presenter.currentWeather != null && !presenter.shouldRefreshWeatherObject(presenter.currentWeather!!)) {
        } else { //weather data is missing or stale, request a weather update
            Timber.d("requesting for weather")
            presenter.setWillUpdateWeatherView(true)
            WeatherManager.willRequestWeather = true
            findLocationForWeather()
        }
    }

    private fun refreshAdapter() {
        // Gives the adapter the current items list and rebinds every row.
        recyclerAdapter.itemList = items
        recyclerAdapter.notifyDataSetChanged()
    }

    private fun setupLocationList() {
        DefaultExecutorSupplier.getInstance().forBackgroundTasks() //on background thread
            .execute {
                LocationListManager.getInstance().deserializeList(applicationContext)
            }
    }

    /**
     * Sets up the per-baby toolbar pager: selecting a page loads that baby and clears the caches,
     * and the list is rebuilt only once scrolling settles, so it is not rebuilt in the middle of a
     * swipe.
     */
    private fun setupToolbar() {
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        toolbarAdapter = ToolbarPagerAdapter(CurrentBaby.getInstance().mBabyList) // setup the adapter
        findViewById<ViewPager>(R.id.toolbarViewPager).adapter = toolbarAdapter
        // The second argument makes the TabLayout refresh its dots when the pager adapter changes.
        findViewById<TabLayout>(R.id.toolbarTabLayout).setupWithViewPager(findViewById<ViewPager>(R.id.toolbarViewPager), true)
        findViewById<ViewPager>(R.id.toolbarViewPager).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            override fun onPageSelected(position: Int) {
                CurrentBaby.getInstance().load(position)
                if (mediaListener != null) {
                    mediaListener!!.onMediaChanged()
                }
                presenter.clearCache()
            }

            override fun onPageScrollStateChanged(state: Int) {
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    getData()
                    refreshAdapter()
                    recyclerAdapter.notifyDataSetChanged()
                }
            }
        })
        // The first registration of globalLayoutListener; it fires after the first layout pass.
        findViewById<ViewPager>(R.id.toolbarViewPager).viewTreeObserver.addOnGlobalLayoutListener(globalLayoutListener)

        val intent = intent
        // After the setup flow, the intent carries fromSetup=true and a one-time welcome dialog is
        // shown.
        if (intent != null && intent.getBooleanExtra("fromSetup", false)) {
            SharedPresenter.buildDialogWith(this, "You're Set!", "Start tracking data for your baby by tapping on the item you'd like to track. Have fun!").show()
        }
        val builder = AlertDialog.Builder(this)
                .setTitle(getString(R.string.IAP_did_u_kno))
                .setMessage(getString(R.string.IAP_body))
                .setItems(arrayOf<CharSequence>(
                        "Get Premium!", "I'll get it later", "Cancel")
                ) { di, i -> if (i == 2) di.dismiss() }
    }

    private fun setupBottomBar() {
        // Module screens are opened from list rows; the bottom bar opens the sync, export, more
        // and settings screens.
        findViewById<BottomNavigationView>(R.id.bottomNavigationView).setOnNavigationItemSelectedListener { item -> setupBottomBar_onItemSelected(item) }
    }

    private fun setupBottomBar_onItemSelected(item: MenuItem): Boolean {
        val intent: Intent
        when (item.itemId) {
            // Opening sync registers the layout listener again, so that after the next layout pass
            // sync is toggled and indexing is checked.
            R.id.nav_sync -> {
                intent = Intent(this, SyncActivity::class.java)
                findViewById<ViewPager>(R.id.toolbarViewPager).viewTreeObserver.addOnGlobalLayoutListener(globalLayoutListener)
            }
            R.id.nav_export -> {
                intent = Intent(this, ExportActivity::class.java)
            }
            R.id.nav_more -> {
                intent = Intent(this, MoreActivity::class.java)
            }
            R.id.nav_settings -> {
                intent = Intent(this, SettingsActivity::class.java)
            }
            else -> {
                return true
            }
        }
        // setFlags replaces any flags the intent had with FLAG_ACTIVITY_NO_ANIMATION.
        startActivity(intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION))
        return true
    }

    /**
     * Fades the splash to transparent with alphaBy(-1) after a 750ms delay, then sets it GONE so
     * it no longer takes space or touches.
     */
    private fun animateSplashLayout() {
        if (!hasShownSplash) {
            Timber.d("animating fade")
            findViewById<RelativeLayout>(R.id.splashLayout).animate().alphaBy(-1.0f).withEndAction {
                findViewById<RelativeLayout>(R.id.splashLayout).visibility = View.GONE
            }.setStartDelay(750).start()
        } else {
            findViewById<RelativeLayout>(R.id.splashLayout).visibility = View.GONE
        }
    }

    /**
     * A place saved in the weather settings is used as is; otherwise only coarse location is
     * checked before the device's lookup.
     */
    @SuppressLint("MissingPermission") //we have a permission check to make sure we have location before we make the call
    fun findLocationForWeather() {
        val savedLocation = LocationListManager.getInstance().getCurrentLocationStringIfExists(applicationContext)
        if (savedLocation != null) {
            WeatherManager.getWeatherDataFromLocation(savedLocation)
        } else if (ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            GoogleApiManager.findUserLocation(applicationContext)
        }
    }

    /**
     * Sets FLAG_NOT_TOUCHABLE so the window ignores input until hideMainLoadView clears it. The
     * text starts one screen height below its place and slides up to 0; the blurred image and
     * progress bar appear when the slide ends.
     */
    private fun showMainLoadView(loadText: String) {
        window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
        val v = findViewById<TextView>(R.id.mainLoadTextView)
        v.text = String.format("%s", loadText)
        findViewById<TextView>(R.id.mainLoadTextView).visibility = View.VISIBLE
        val size = Point()
        windowManager.defaultDisplay.getSize(size)
        val h = size.y
        findViewById<TextView>(R.id.mainLoadTextView).translationY = h.toFloat()
        findViewById<TextView>(R.id.mainLoadTextView).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.mainImageView).setImageBitmap(BlurBuilder.blur(this, -1.0f))
        findViewById<TextView>(R.id.mainLoadTextView).animate().translationY(0.0f).setInterpolator(DecelerateInterpolator()).setListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator) {

            }

            override fun onAnimationEnd(animation: Animator) {
                findViewById<ProgressBar>(R.id.mainProgressBar).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.mainImageView).visibility = View.VISIBLE
            }

            override fun onAnimationCancel(animation: Animator) {

            }

            override fun onAnimationStart(animation: Animator) {

            }
        }).start()
    }

    private fun getUserSettings() {
        // If no settings are stored, a default UserSettings instance is used, so later reads of
        // UserSettings.getInstance() have an instance.
        UserSettings.setInstance(SettingsCouchMgr.userSettingInstance() ?: UserSettings())
    }

    override fun onAdLoaded(adView: AdView) {
        // Places the banner only while the activity is not destroyed or finishing.
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.INITIALIZED) && !isFinishing) {
            Log.d("ADTEST", "mainActivity: onAdLoaded!")
            AdmobMgr.getInstance(applicationContext).showAdmob(findViewById<RelativeLayout>(R.id.adLayout), adView)
        }
    }

    /**
     * Looks the view up on every access instead of caching it.
     */
    private val recyclerView: RecyclerView
        get() = findViewById<RecyclerView>(R.id.recyclerView)


    //// - MARK: Intent calls
    private fun startVaccinationActivity() {
        val intent = Intent(this, VaccineActivity::class.java)
        startActivityForResult(intent, TrackingType.TrackingTypeVaccination.ordinal)
    }

    private fun startDoctorActivity() {
        val intent = Intent(this, VisitsActivity::class.java)
        startActivityForResult(intent, TrackingType.TrackingTypeDrVisit.ordinal)
    }

    private fun startDiaryActivity() {
        val intent = Intent(this, DiaryActivity::class.java)
        startActivityForResult(intent, TrackingType.TrackingTypeDiary.ordinal)
    }

    private fun startSleepingActivity() {
        val intent = Intent(this, SleepingActivity::class.java)
        startActivityForResult(intent, TrackingType.TrackingTypeSleeping.ordinal)
    }

    private fun startNursingActivity() {
        val intent = Intent(this, NursingActivity::class.java)
        startActivityForResult(intent, TrackingType.TrackingTypeNursing.ordinal)
    }

    private fun startPumpingActivity() {
        val intent = Intent(this, PumpingActivity::class.java)
        startActivityForResult(intent, TrackingType.TrackingTypePumping.ordinal)
    }

    private fun startBottleActivity() {
        val intent = Intent(this, BottleActivity::class.java)
        startActivityForResult(intent, TrackingType.TrackingTypeBottle.ordinal)
    }

    private fun startDiaperActivity() {
        val intent = Intent(this, DiaperActivity::class.java)
        startActivityForResult(intent, TrackingType.TrackingTypeDiaper.ordinal)
    }

    private fun startBathActivity() {
        val intent = Intent(this, BathActivity::class.java)
        startActivityForResult(intent, TrackingType.TrackingTypeBath.ordinal)
    }

    private fun startMedicationActivity() {
        val intent = Intent(this, MedicationActivity::class.java)
        startActivityForResult(intent, TrackingType.TrackingTypeMedication.ordinal)
    }

    private fun startActivityActivity() {
        val intent = Intent(this, ActivitySquared::class.java)
        startActivityForResult(intent, TrackingType.TrackingTypeActivity.ordinal)
    }

    private fun startSolidsActivity() {
        val intent = Intent(this, SolidsActivity::class.java)
        startActivityForResult(intent, TrackingType.TrackingTypeSolids.ordinal)
    }

    /**
     * The size module's code makes onActivityResult clear all three measurement entries.
     */
    private fun startMeasureActivity() {
        val intent = Intent(this, MeasureActivity::class.java)
        startActivityForResult(intent, TrackingType.TrackingTypeSize.ordinal)
    }
}

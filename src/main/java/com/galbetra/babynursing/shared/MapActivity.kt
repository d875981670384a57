/*
 * A base screen that pairs a list with a full-screen map shown only in landscape. setContentView
 * finds the map fragment and asks for its map. Once onMapReady marks the map ready,
 * updateOrientation either unlocks rotation and rebuilds the markers or keeps the screen in
 * portrait. Markers come from grouping the subclass's table entries by location key; each key is a
 * position in the deserialized saved-location list. Each marker's snippet gives the number of
 * entries at that place, and the nested fragment replaces all its markers on every refresh.
 */
package com.galbetra.babynursing.shared

import android.Manifest
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.galbetra.babynursing.R
import com.galbetra.babynursing.managers.GoogleApiManager
import com.galbetra.babynursing.managers.LocationListManager
import com.galbetra.babynursing.model.BaseEntity
import com.galbetra.babynursing.model.CurrentBaby
import com.galbetra.babynursing.model.Locations
import com.galbetra.babynursing.model.UserSettings
import com.galbetra.babynursing.sections.TableViewSection
import timber.log.Timber

abstract class MapActivity : AppCompatActivity(), ActivityListener, OnMapReadyCallback {
    /**
     * Stays false until onMapReady, so updateOrientation changes neither rotation nor markers
     * before the map exists.
     */
    private var isMapReady = false
    private lateinit var fullScreenMapFragment: FullScreenMapFragment
    protected fun initializeMapFragment() {
        Timber.d("inside initialize map fragment")
        // The layout passed to setContentView must hold a FullScreenMapFragment with this id, or
        // the cast throws.
        fullScreenMapFragment = supportFragmentManager.findFragmentById(R.id.fullScreenMapFragment) as FullScreenMapFragment
        fullScreenMapFragment.getMapAsync(this)
    }

    protected fun updateOrientation() {
        if (isMapReady) {
            // A null setting counts as on. Fewer than two sections keeps the screen in portrait
            // even when the setting is on.
            if (UserSettings.instance.mapOnRotation != false && tableSections.size >= 2) {
                buildMapViewWithSubtitleFormat(subtitleString)
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_FULL_USER
                Timber.d("orientation full user")
            } else {
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                Timber.d("rotation off")
            }
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Portrait hides the map frame. Any other orientation rebuilds the markers through
        // updateOrientation before showing the frame.
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            findViewById<FrameLayout>(R.id.fullScreenMapFrameLayout).visibility = View.GONE
        } else {
            updateOrientation()
            findViewById<FrameLayout>(R.id.fullScreenMapFrameLayout).visibility = View.VISIBLE
        }
        Timber.d("orientation changed")
    }

    override fun onMapReady(map: GoogleMap) {
        // The fragment stores the map before isMapReady lets updateOrientation reach
        // refreshMarkers, which draws on that map.
        fullScreenMapFragment.onMapReady(map)
        isMapReady = true
        updateOrientation()
    }

    override fun setContentView(layoutResID: Int) {
        super.setContentView(layoutResID)
        // Any subclass that sets its layout gets the map fragment set up and the current baby
        // loaded with no further calls.
        initializeMapFragment()
        CurrentBaby.instance.loadIfNeeded()
    }

    override fun updateRecyclerView(tableSections: ArrayList<TableViewSection>) {
        // The passed sections go unused; updateOrientation reads them again through
        // getTableSections.
        updateOrientation()
    }

    // Declared as functions, the form most list screens override.
    abstract fun getTableSections(): ArrayList<TableViewSection>
    abstract fun getSubtitleString(): String
    private val tableSections @JvmName("tableSectionsOf") get() = getTableSections()
    private val subtitleString @JvmName("subtitleStringOf") get() = getSubtitleString()

    private fun buildMapViewWithSubtitleFormat(subtitleString: String) {
        // Groups entries by location key; for example, three entries with key 2 give {2: [a, b,
        // c]}. Keys below zero are skipped.
        val locationDict = HashMap<Number, ArrayList<Any>>(5)
        fullScreenMapFragment.mapAnnotations = ArrayList()
        if (tableSections.isNotEmpty()) {
            for (section in tableSections) {
                if (section.sectionData.isNotEmpty()) {
                    for (data in section.sectionData) {
                        if (data is BaseEntity && data.locationKey.toInt() > -1) {
                            val key = data.locationKey
                            if (locationDict[key] == null) {
                                val objects = ArrayList<Any>(5)
                                objects.add(data)
                                locationDict[key] = objects
                            } else {
                                locationDict[key]?.add(data)
                            }
                        }
                    }
                }
            }
            // Keys are positions in this full list, including entries marked deleted. A key at or
            // beyond the list's size gets no marker.
            val locations = LocationListManager.getInstance().deserializeList(this) as ArrayList<Locations>
            runOnUiThread {
                if (fullScreenMapFragment.mapAnnotations.size > 0) {
                    fullScreenMapFragment.mapAnnotations.clear()
                }
                for (key in locationDict.keys) {
                    if (locations.size > key.toInt()) {
                        val x = locations[key.toInt()]
                        val list = locationDict[key]
                        val latLng = LatLng(x.latitude, x.longitude)
                        // The title drops the deletion marker, so records tied to a deleted place
                        // still show under its plain name.
                        val title = x.name.replace("DELETED", "")
                        val subtitle = StringBuilder()
                        // For example, three entries and subtitleString "feeding" give "3 feeding
                        // records", while one entry gives "1 feeding record".
                        subtitle.append(list?.size).append(" ").append(subtitleString)
                        subtitle.append(if (list?.size == 1) " record" else " records")
                        fullScreenMapFragment.addMapAnnotation(latLng, title, subtitle.toString())
                        Timber.d("added map annotation for " + x.name)
                    }
                }
                fullScreenMapFragment.refreshMarkers()
                Timber.d("finished adding annotations size: " + locations.size)
            }
        }
    }

    class FullScreenMapFragment : MapFragment() {
        var mapMarkers: ArrayList<Marker>? = null
        var mapAnnotations = ArrayList<MapAnnotation>()
        fun addMapAnnotation(latLng: LatLng, title: String, snippet: String) {
            mapAnnotations.add(MapAnnotation(latLng, title, snippet))
        }

        override fun onAttach(context: Context) {
            super.onAttach(context)
            // Each attach starts with empty lists and drops annotations and markers from any
            // earlier attachment.
            mapAnnotations = ArrayList()
            mapMarkers = ArrayList()
        }

        override fun onMapReady(googleMap: GoogleMap) {
            mGoogleMap = googleMap
            activity?.let {
                // With coarse location granted, the user's position is looked up only when the
                // setting is exactly true. Without the permission, the permission check starts
                // instead and the toolbar is left as it is.
                if (ContextCompat.checkSelfPermission(it.applicationContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    if (UserSettings.instance.obtainLocationOnNewTracking == true) {
                        GoogleApiManager.findUserLocation(it.applicationContext)
                    }
                    mGoogleMap?.uiSettings?.isMapToolbarEnabled = false
                } else {
                    activity?.let { GoogleApiManager.checkLocationPermission(it) }
                }
            }
            // Places markers for any annotations collected before the map arrived.
            for (annotation in mapAnnotations) {
                mapMarkers!!.add(googleMap
                        .addMarker(MarkerOptions().position(annotation.coordinates)
                                .title(annotation.title).snippet(annotation.snippet))!!)
            }
            latLng?.let {
                mGoogleMap?.animateCamera(CameraUpdateFactory.newLatLngZoom(it, 11f))
            }
        }

        fun refreshMarkers() {
            // Markers placed earlier are removed first, so each refresh shows only the current
            // annotations.
            if (mapMarkers != null) {
                for (marker in mapMarkers!!) {
                    marker.remove()
                }
                mapMarkers!!.clear()
            }
            for (annotation in mapAnnotations) {
                mapMarkers!!.add((mGoogleMap?.addMarker(MarkerOptions().position(annotation.coordinates)
                        .title(annotation.title).snippet(annotation.snippet)))!!) // TODO look into mGoogleMap not being initialized and throwing exception
                // This is overwritten on each pass, so the camera ends on the last annotation.
                // With no annotations, the earlier latLng stays.
                latLng = annotation.coordinates
            }
            latLng?.let {
                mGoogleMap?.animateCamera(CameraUpdateFactory.newLatLngZoom(it, 11f))
            }
        }

        override fun updateGoogleMap(name: String, address: String, latLng: LatLng): Locations {
            // The new Locations is handed back to the caller and is not stored here.
            val locations = Locations(name, address, latLng.latitude, latLng.longitude)
            mGoogleMap?.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 11f))
            mapListener?.updateListView(addressAndCity, address, latLng)
            return locations
        }

        inner class MapAnnotation(var coordinates: LatLng, var title: String, var snippet: String)

    }
}

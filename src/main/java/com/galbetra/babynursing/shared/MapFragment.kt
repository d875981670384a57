/*
 * Shows a map with one magenta marker for the user's location, and tells a MapListener about each
 * new location so it can update its list. onCreate registers a local broadcast receiver for
 * "location" intents, and onDestroy unregisters it. Each message with at least three
 * comma-separated parts sets the address fields, reads GoogleApiManager.lastLocation and calls
 * updateGoogleMap. That call moves the marker, stores a Locations in its tag and notifies the
 * listener. onMapReady keeps the map and either asks for permission or centers on the last
 * location. Info-window clicks open a dialog that passes the marker's Locations back to the
 * listener for removal or renaming.
 */
package com.galbetra.babynursing.shared

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.Location
import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.galbetra.babynursing.R
import com.galbetra.babynursing.managers.GoogleApiManager
import com.galbetra.babynursing.model.Locations
import com.galbetra.babynursing.model.UserSettings

open class MapFragment : SupportMapFragment(), OnMapReadyCallback {

    /**
     * Taken from GoogleApiManager when a message arrives or when the map is ready, and null until
     * a location is known there.
     */
    var mLastLocation: Location? = null
    /**
     * The only marker this fragment keeps; each update removes it before adding a new one, and its
     * tag holds the Locations that the info menu passes on.
     */
    var mCurrLocationMarker: Marker? = null
    /**
     * Null until onMapReady, and every map call uses a safe call, so map drawing is skipped before
     * then while the listener is still notified.
     */
    var mGoogleMap: GoogleMap? = null
    var mapListener: MapListener? = null
    /**
     * Kept between messages: a later message that arrives while lastLocation is null reuses the
     * coordinates from the earlier one.
     */
    var latLng : LatLng? = null
    /**
     * Built from the second and third comma fields of a message, and sent to the listener as the
     * name.
     */
    var addressAndCity = ""
    /**
     * Set only by the receiver, so reading it before the first message with three or more parts
     * throws.
     */
    lateinit var address: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Registers on the activity, and onDestroy unregisters on the activity too, so messages
        // are received only between those two calls.
        activity?.let {
            LocalBroadcastManager.getInstance(it).registerReceiver(
                mMessageReceiver, IntentFilter("location")
            )
        }
    }

    private var mMessageReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val msg: String? = intent.getStringExtra("message")
            if (msg != null) {

                // For a message "A,B,C", the split gives three parts, addressAndCity becomes "B,C"
                // and address keeps the whole string; a message with fewer than three parts is
                // ignored.
                val split = msg.split(",")

                if (split.size > 2) {
                    addressAndCity = String.format("%s,%s", split[1], split[2])
                    address = msg
                    // The coordinates come from the shared last location, not from the message
                    // text.
                    mLastLocation = GoogleApiManager.lastLocation
                    mCurrLocationMarker?.remove()

                    if (mLastLocation != null) {
                        latLng = LatLng(
                            mLastLocation!!.latitude,
                            mLastLocation!!.longitude
                        )
                    }

                    if (latLng != null) {
                        // updateGoogleMap also calls updateListView with the same values, so the
                        // listener receives it once for each message.
                        updateGoogleMap(addressAndCity, address, latLng!!)
                    } else {
                        mGoogleMap?.let { googleMap ->
                            latLng?.let { target ->
                                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(target, 9f))
                            }
                        }
                    }

                    Log.d("MapFragment", "Got message: $msg")
                }
            }
        }
    }

    override fun onDestroy() {
        activity?.let {
            LocalBroadcastManager.getInstance(it).unregisterReceiver(mMessageReceiver);
        }

        super.onDestroy()
    }

    override fun onMapReady(googleMap: GoogleMap) {
        mGoogleMap = googleMap

        activity?.let { iContext ->
            if (ContextCompat.checkSelfPermission(
                    iContext, android.Manifest.permission.ACCESS_COARSE_LOCATION
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                // Without coarse location permission this branch only asks for it: the camera is
                // not moved and the toolbar setting is left unchanged.
                GoogleApiManager.checkLocationPermission(iContext)
            } else {
                // Compared with true because the setting is nullable; a null value counts as off.
                if (UserSettings.instance.obtainLocationOnNewTracking == true) {
                    val packgeContext = iContext.applicationContext
                    GoogleApiManager.findUserLocation(packgeContext)
                    mLastLocation = GoogleApiManager.lastLocation

                    if (mLastLocation != null) {
                        latLng = LatLng(
                            mLastLocation!!.latitude,
                            mLastLocation!!.longitude
                        )

                        mGoogleMap?.let { googleMap ->
                            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng!!, 11f))
                        }
                    }
                }

                mGoogleMap?.uiSettings?.apply { isMapToolbarEnabled = false }
            }
        }

        // Set whatever the permission state is, so the info menu works for markers added later.
        googleMap.setOnInfoWindowClickListener {
            // Show menu options
            openInfoMenu()
        }
    }

    fun openInfoMenu() {
        activity?.let {
            AlertDialog.Builder(it)
                .setTitle(this.getString(R.string.dialog_title_location))
                .setItems(arrayOf("Remove Location", "Change Name")) { _, which ->
                    // The 'which' argument contains the index position of the selected item
                    if (which == 0) {
                        // The as? cast gives null when there is no marker or its tag is not a
                        // Locations, and the listener then gets null; item 0 removes, and any
                        // other item renames.
                        mapListener?.removeFromList(mCurrLocationMarker?.tag as? Locations)
                    } else {
                        mapListener?.editNameFromList(mCurrLocationMarker?.tag as? Locations)
                    }
                }
                .show()
        }
    }

    /**
     * Open so subclasses can change how a location is drawn; the returned Locations is the same
     * object that is stored in the marker tag.
     */
    open fun updateGoogleMap(name: String, address: String, latLng: LatLng): Locations {
        mCurrLocationMarker?.remove()

        val locations =  Locations(name, address, latLng.latitude, latLng.longitude)

        val markerOptions =
            MarkerOptions().position(latLng).title(name).snippet(address)
                .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_MAGENTA))

        // addMarker runs only once the map is ready, so before that mCurrLocationMarker becomes
        // null and the tag and info window steps do nothing.
        mCurrLocationMarker = mGoogleMap?.addMarker(markerOptions)
        mGoogleMap?.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 11f))
        mCurrLocationMarker?.showInfoWindow()

        mCurrLocationMarker?.tag = locations

        // Passes the addressAndCity field rather than the name parameter; from the receiver these
        // are the same string.
        mapListener?.let { listener -> listener.updateListView(addressAndCity, address, latLng) }

        return locations
    }

    /**
     * Implemented by the host, which assigns mapListener; all three calls are skipped while
     * mapListener is null.
     */
    interface MapListener {
        fun updateListView(name: String, address: String, latLng: LatLng)
        fun removeFromList(location: Locations?)
        fun editNameFromList(location: Locations?)
    }
}

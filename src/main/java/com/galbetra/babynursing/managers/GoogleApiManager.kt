/*
 * Gets the device's last known location through a Google API client and turns it into a multi-line
 * address, which is then broadcast locally. findUserLocation stores the context, builds and
 * connects the client, and creates the result receiver. When onConnected fires with coarse
 * location permission granted, the fused provider's last location is saved in lastLocation. If a
 * Geocoder is present, that location goes to handleIntent on a background executor, and the
 * outcome goes to AddressResultReceiver, which rebroadcasts it as a "location" intent.
 * findUserLocation must run before isConnected, connect or disconnect, since these read the
 * lateinit client and throw until it is set.
 */
package com.galbetra.babynursing.managers

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.IntentService
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.os.Bundle
import android.os.Handler
import android.os.ResultReceiver
import android.text.TextUtils
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.LocationServices
import com.galbetra.babynursing.R
import com.galbetra.babynursing.executor.DefaultExecutorSupplier

import java.io.IOException
import java.util.Locale

import timber.log.Timber

/*********************************************************************************************
 *
 * * GoogleApiManager.kt
 *
 * Utility Class to access Google Location API from Baby Nursing App
 * We implement following:
 *  - Privileges for accessing Location
 *  - Getting user Location
 *  - Extracting human readable address from User Location
 *
 **********************************************************************************************/

@SuppressLint("StaticFieldLeak")
object GoogleApiManager : GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Set only by buildGoogleApiClient, and each findUserLocation call replaces it with a new
     * client.
     */
    lateinit var googleApiClient: GoogleApiClient
        private set
    /**
     * Replaced on every non-null fused-provider result, then read by startIntentService when it
     * packs the lookup intent.
     */
    var lastLocation: Location? = null
    /**
     * Read by handleIntent, onConnected and AddressResultReceiver. While it is null, no geocoder
     * is built, error texts become empty and no broadcast is sent.
     */
    private var context: Context? = null
    /**
     * Created in findUserLocation, packed into the lookup intent, then reassigned in handleIntent
     * from that same extra.
     */
    private var mResultReceiver: GoogleApiManager.AddressResultReceiver? = null

    private const val PACKAGE_NAME = "com.google.android.gms.location.sample.locationaddress"
    /**
     * Sent as the ResultReceiver result code, but AddressResultReceiver ignores it, so success and
     * failure reach listeners the same way.
     */
    const val SUCCESS_RESULT = 0
    const val FAILURE_RESULT = 1
    const val RECEIVER = "$PACKAGE_NAME.RECEIVER"
    const val RESULT_DATA_KEY = PACKAGE_NAME + ".RESULT_DATA_KEY"
    const val LOCATION_DATA_EXTRA = PACKAGE_NAME + ".LOCATION_DATA_EXTRA"
    /**
     * The activity's onRequestPermissionsResult receives this code back, which lets it match the
     * answer to this request.
     */
    const val MY_PERMISSIONS_REQUEST_LOCATION = 99

    /**
     * Requires context to be set, or the !! throws. connect() returns before connecting, and the
     * lookup itself starts later in onConnected.
     */
    private fun buildGoogleApiClient() {
        // Build Google API client
        googleApiClient = GoogleApiClient.Builder(context!!)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build()
        // Connect Google API
        googleApiClient.connect()
    }

    /**
     * The intent only carries the receiver and location to handleIntent, which runs on the
     * background executor so the blocking geocoder call stays off the caller's thread.
     */
    private fun startIntentService() {
        val intent = Intent()
        intent.putExtra(GoogleApiManager.RECEIVER, mResultReceiver)
        intent.putExtra(GoogleApiManager.LOCATION_DATA_EXTRA, lastLocation)
        DefaultExecutorSupplier.getInstance().forBackgroundTasks().execute {
            handleIntent(intent)
        }
    }

    /**
     * If mResultReceiver is null, the result is dropped and nothing is broadcast.
     */
    private fun deliverResultToReceiver(resultCode: Int, message: String) {
        val bundle = Bundle()
        bundle.putString(GoogleApiManager.RESULT_DATA_KEY, message)
        mResultReceiver?.send(resultCode, bundle)
    }

    /**
     * Asks the geocoder for at most one address and always reports exactly one result: failure
     * with an I/O, bad-coordinate or no-address message, or success with the joined address lines.
     */
    private fun handleIntent(intent: Intent){
        val geocoder = context?.let { Geocoder(it, Locale.getDefault()) }
        // Get the location and the receiver passed through the extras.
        val location = intent.getParcelableExtra<Location>(GoogleApiManager.LOCATION_DATA_EXTRA)
        mResultReceiver = intent.getParcelableExtra(GoogleApiManager.RECEIVER)
        // Starts empty so the no-address branch can tell whether an exception already stored a
        // more specific message.
        var errorMessage = ""
        var addresses: List<Address>? = null
        // With no location or no context, addresses stays null and control falls to the failure
        // path with the no-address text.
        if (location != null && geocoder != null) {
            try {
                addresses = geocoder.getFromLocation(location.latitude,
                        location.longitude, 1)
            } catch (ioException: IOException) {
                // Catch network or other I/O problems.
                errorMessage = context?.getString(R.string.service_not_available) ?: ""
                Timber.e(errorMessage, ioException)
            } catch (illegalArgumentException: IllegalArgumentException) {
                // Catch invalid latitude or longitude values.
                errorMessage = context?.getString(R.string.invalid_lat_long_used) ?: ""
                Timber.e("$errorMessage. " +
                        "Latitude = " + location.latitude +
                        ", Longitude = " +
                        location.longitude)
            }
        }

        // Handle case where no address was found.
        if (addresses == null || addresses.size <= 0) {
            // Keeps a message set by a caught exception instead of replacing it with the generic
            // one.
            if (errorMessage.isEmpty()) {
                errorMessage = context?.getString(R.string.no_address_found) ?: ""
            }
            deliverResultToReceiver(GoogleApiManager.FAILURE_RESULT, errorMessage)
        } else {
            // Only the first element is used, because maxResults of 1 was requested.
            val address = addresses!![0]
            val addressFragments = ArrayList<String>()

            // Fetch the address lines using getAddressLine and join them
            // with the line separator.
            for (i in 0..address.maxAddressLineIndex) {
                addressFragments.add(address.getAddressLine(i))
            }
            // For example, the lines "1 Main St" and "Springfield, IL 62701, USA" become one
            // string split by the platform line separator.
            deliverResultToReceiver(GoogleApiManager.SUCCESS_RESULT,
                    TextUtils.join(System.getProperty("line.separator")!!,
                            addressFragments))
        }
    }

    /**
     * Does nothing when coarse location is already granted. Otherwise it either shows a rationale
     * dialog whose OK button requests the permission, or requests it at once. The user's answer
     * arrives later, so returning does not mean access was granted, and context must be an
     * Activity or the cast throws.
     */
    fun checkLocationPermission(context: Context) {
        if (ContextCompat.checkSelfPermission(context,
                        Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(context as Activity,
                            Manifest.permission.ACCESS_COARSE_LOCATION)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                AlertDialog.Builder(context)
                        .setTitle(R.string.check_location_permission_title)
                        .setMessage(R.string.check_location_permission_message)
                        .setPositiveButton("OK") { dialogInterface, i -> ActivityCompat.requestPermissions(context as Activity,
                                arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION),
                                MY_PERMISSIONS_REQUEST_LOCATION) }
                        .create()
                        .show()
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(context,
                        arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION),
                        MY_PERMISSIONS_REQUEST_LOCATION)
            }
        }
    }

    /**
     * Throws until findUserLocation has built the client.
     */
    fun isConnected(): Boolean {
        return googleApiClient.isConnected
    }

    fun connect() {
        googleApiClient.connect()
    }

    /**
     * The guard skips disconnect on a client that is not connected, but the client must still
     * exist.
     */
    fun disconnect() {
        if (googleApiClient.isConnected) {
            googleApiClient.disconnect()
        }
    }

    /**
     * Handler() binds to the calling thread's Looper, so this must run on a thread that has one,
     * and received results are handled on that thread.
     */
    fun findUserLocation(context: Context) {
        this.context = context
        buildGoogleApiClient()
        mResultReceiver = GoogleApiManager.AddressResultReceiver(Handler())
    }

    /**
     * Permission is checked again here because it may have changed since the request. If it is
     * missing or context is null, no lookup happens and no broadcast follows.
     */
    override fun onConnected(bundle: Bundle?) {
        // Get user location when location Permission is granted
        context?.let {
            if (ContextCompat.checkSelfPermission(it,
                            Manifest.permission.ACCESS_COARSE_LOCATION) ==
                    PackageManager.PERMISSION_GRANTED) {
                LocationServices.getFusedLocationProviderClient(it).lastLocation
                        .addOnSuccessListener { location : Location? ->
                            // Got last known location. In some rare situations this can be null.
                            if (location != null) {
                                lastLocation = location
                                // lastLocation is already updated at this point; only the address
                                // lookup is skipped, with a toast shown instead.
                                if (!Geocoder.isPresent()) {
                                    Toast.makeText(it,
                                            R.string.no_geocoder_available,
                                            Toast.LENGTH_LONG).show()
                                    return@addOnSuccessListener
                                }
                                // Resolve the address of the new location in the background
                                startIntentService()
                            }
                        }
            }
        }
    }

    /**
     * Only logged: there is no reconnect and no broadcast, so listeners get nothing.
     */
    override fun onConnectionSuspended(cause: Int) {
        Timber.e("Connection suspended")
    }

    /**
     * Only logged, so a failed connection never produces a "location" broadcast.
     */
    override fun onConnectionFailed(connectionResult: ConnectionResult) {
        Timber.e("Connection failed")
    }

    /**
     * Does the same reverse geocoding as handleIntent on the IntentService worker thread, using
     * the service itself as the Geocoder context. Results go through
     * GoogleApiManager.deliverResultToReceiver, so they reach mResultReceiver.
     */
    open class FetchAddressIntentService : IntentService("FetchAddressIntentService") {

        private var mReceiver: ResultReceiver? = null

        override fun onHandleIntent(intent: Intent?) {
            // A null intent makes the !! below throw before any result is sent.
            val geocoder = Geocoder(this, Locale.getDefault())
            // Get the location and the receiver passed through the extras.
            val location = intent!!.getParcelableExtra<Location>(GoogleApiManager.LOCATION_DATA_EXTRA)
            mReceiver = intent.getParcelableExtra(GoogleApiManager.RECEIVER)
            var errorMessage = ""
            var addresses: List<Address>? = null
            if (location != null) {
                try {
                    addresses = geocoder.getFromLocation(location.latitude,
                            location.longitude, 1)
                } catch (ioException: IOException) {
                    // Catch network or other I/O problems.
                    errorMessage = getString(R.string.service_not_available)
                    Timber.e(errorMessage, ioException)
                } catch (illegalArgumentException: IllegalArgumentException) {
                    // Catch invalid latitude or longitude values.
                    errorMessage = getString(R.string.invalid_lat_long_used)
                    Timber.e("$errorMessage. " +
                            "Latitude = " + location.latitude +
                            ", Longitude = " +
                            location.longitude)
                }
            }

            // Handle case where no address was found.
            if (addresses == null || addresses.size <= 0) {
                if (errorMessage.isEmpty()) {
                    // The no-address text comes from GoogleApiManager.context, so it is empty
                    // while that is null.
                    errorMessage = GoogleApiManager.context?.getString(R.string.no_address_found) ?: ""
                }
                GoogleApiManager.deliverResultToReceiver(GoogleApiManager.FAILURE_RESULT, errorMessage)
            } else {
                val address = addresses[0]
                val addressFragments = ArrayList<String>()

                // Fetch the address lines using getAddressLine and join them
                // with the line separator.
                for (i in 0..address.maxAddressLineIndex) {
                    addressFragments.add(address.getAddressLine(i))
                }
                GoogleApiManager.deliverResultToReceiver(GoogleApiManager.SUCCESS_RESULT,
                        TextUtils.join(System.getProperty("line.separator")!!,
                                addressFragments))
            }
        }

        /**
         * Sends a resultCode and message to the receiver.
         */
        private fun deliverResultToReceiver(resultCode: Int, message: String) {
            val bundle = Bundle()
            bundle.putString(GoogleApiManager.RESULT_DATA_KEY, message)
            mReceiver!!.send(resultCode, bundle)
        }

    }

    /**
     * Runs onReceiveResult on the thread of the Handler given to it. The text goes out without its
     * result code, and nothing is sent if GoogleApiManager.context is null.
     */
    class AddressResultReceiver(handler: Handler) : ResultReceiver(handler) {

        /**
         *  Broadcasts the address or error message received from the geocoding task.
         */
        override fun onReceiveResult(resultCode: Int, resultData: Bundle) {

            // Read the address string
            // or the error message.
            val mAddressOutput = resultData.getString(GoogleApiManager.RESULT_DATA_KEY)

            // The "location" action and "message" key match the filter and extra that
            // LocationMgr's mMessageReceiver reads.
            val intent = Intent("location")
            intent.putExtra("message", mAddressOutput)
            context?.let {
                LocalBroadcastManager.getInstance(it).sendBroadcast(intent)
            }
        }
    }

}

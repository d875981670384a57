/*
 * Lets the user choose how the weather location is set and, for the current-location choice, turns
 * the broadcast address into a postal code that is stored and used to fetch weather.
 * openMenuForWeatherLocation saves the context in mContext, shows a two-item dialog and, on the
 * first item, starts GoogleApiManager's lookup and registers mMessageReceiver for "location"
 * broadcasts. The receiver then splits the comma-separated address. mContext must be set by the
 * menu before the receiver runs, since the receiver opens preferences through it.
 */
package com.galbetra.babynursing.managers

import android.Manifest
import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.galbetra.babynursing.R

import timber.log.Timber

@SuppressLint("StaticFieldLeak")
object LocationMgr {

    private var url = "http://maps.googleapis.com/maps/api/geocode/json?address="
    /**
     * The position in this array is the which value below: 0 takes the current-location branch,
     * and any other index takes the manual branch.
     */
    var locationOptions = arrayOf("Use My Current Location", "Enter My Location")
    lateinit var mContext: Context
    /**
     * lateinit, and assigned only when a received message has more than two comma-separated parts.
     */
    lateinit var locationString: String

    fun openMenuForWeatherLocation(context: Context) {
        mContext = context
        val builder = AlertDialog.Builder(mContext)
        builder.setTitle(R.string.settings_weather_menu_title)
        builder.setItems(locationOptions) { _, which ->
            when(which) {
                0 -> {
                    //use current location
                    GoogleApiManager.checkLocationPermission(mContext)
                    // checkLocationPermission only starts an asynchronous request, so on first use
                    // this check still sees no permission and takes the else branch.
                    if (ContextCompat.checkSelfPermission(mContext.applicationContext,
                                    Manifest.permission.ACCESS_COARSE_LOCATION) ==
                            PackageManager.PERMISSION_GRANTED) {
                        GoogleApiManager.findUserLocation(mContext.applicationContext)
                        // Registered after the lookup starts. The address arrives later through
                        // the "location" broadcast.
                        LocalBroadcastManager.getInstance(mContext.applicationContext).registerReceiver(
                                mMessageReceiver, IntentFilter("location"))
                    } else {
                        // show permission denied error message
                        Toast.makeText(mContext.applicationContext,
                                mContext.getString(R.string.permission_denied_text),
                                Toast.LENGTH_LONG).show()
                        // Requires the menu's context to be an AppCompatActivity, otherwise the
                        // cast throws.
                        PermissionManager.requestNormalLocationPermission(context as AppCompatActivity,
                                PermissionManager.REQUEST_PERMISSION_CODE)
                    }
                }
                else -> {
                    //enter manually
                    GoogleApiManager.checkLocationPermission(mContext)
                    if (ContextCompat.checkSelfPermission(mContext.applicationContext,
                                    Manifest.permission.ACCESS_COARSE_LOCATION) ==
                            PackageManager.PERMISSION_GRANTED) {
                        // The manual choice is also gated on coarse location permission.
                        showEnterLocationDialogForWeather()
                    } else {
                        PermissionManager.requestNormalLocationPermission(context as AppCompatActivity,
                                PermissionManager.REQUEST_PERMISSION_CODE)
                    }
                }
            }
        }
        builder.show()
    }

    fun showEnterLocationDialogForWeather() {
        TODO("not implemented")
    }


    private val mMessageReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Get extra data included in the Intent
            val message = intent.getStringExtra("message")
            if(message != null) {
                val tokens : List<String> = message.split(",")
                // Example: "1 Main St, Springfield, IL 62701, USA" gives tokens[2] " IL 62701".
                // Trimming and splitting on spaces gives ["IL", "62701"], so the value used is
                // "62701". With two or fewer parts, nothing is stored.
                if (tokens.size > 2) {
                    // Set before the postal-code check, so it changes even when the early return
                    // below skips the preference update.
                    locationString = message
                    // Tokenize the locality section to extract the postal code; without one the
                    // stored location stays unchanged.
                    val currentLocation : String = tokens[2].trim().split(" ").getOrNull(1) ?: return
                    val preferences: SharedPreferences = mContext.getSharedPreferences(
                            mContext.getString(R.string.preference_file_key),
                            Context.MODE_PRIVATE)
                    // Update location for getting weather forecast
                    val editor: SharedPreferences.Editor = preferences.edit()
                    editor.putString("WEATHER_LOCATION_STRING", currentLocation)
                    // Fetch the weather for the current location
                    WeatherManager.getWeatherDataFromLocation(currentLocation)
                    // The weather fetch gets currentLocation directly, so it does not wait on this
                    // write, which apply performs asynchronously.
                    editor.apply()
                }
                // Also reached when the message has too few parts, but not after the early return
                // on a missing postal code.
                Timber.d("Got location message: $message")
            }
        }
    }
}

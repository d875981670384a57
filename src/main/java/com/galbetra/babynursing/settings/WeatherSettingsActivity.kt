/*
 * Settings screen where the user turns weather display on or off and picks the weather location,
 * either from the device location or by typing an address that is geocoded over HTTP. Both routes
 * end in setWeatherLocationAndTextView, which shows the text and saves it under
 * "WEATHER_LOCATION_STRING". Device-location results arrive as local broadcasts with action
 * "location", which are received only between onStart and onStop. Typed addresses go to
 * LocationTask, which fetches the response on a worker thread and returns a "locality, state"
 * string through WeatherSettingsListener.onLocationReceived.
 */
package com.galbetra.babynursing.settings

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.AsyncTask
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.galbetra.babynursing.R
import com.galbetra.babynursing.managers.GoogleApiManager
import com.galbetra.babynursing.managers.SharedPreferencesMgr
import com.galbetra.babynursing.shared.ToolbarInterface
import com.galbetra.babynursing.types.Extra
import io.github.inflationx.viewpump.ViewPumpContextWrapper
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import timber.log.Timber

class WeatherSettingsActivity : AppCompatActivity(), WeatherSettingsListener, ToolbarInterface {

    var locationString = ""
    /**
     * The base can be overridden by the "web.base.url" system property, and callers append the
     * address text directly after "address=".
     */
    val url = System.getProperty("web.base.url", "https://maps.googleapis.com") + "/maps/api/geocode/json?address="
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_weather_settings)
        setupSwitch()
        setupLocationText()
        setupToolbar()
        overridePendingTransition(R.animator.animator_slide_left, R.animator.animator_slide_left_half)

    }

    private fun openMenu(){
        val items = arrayOf("Use Current Location", "Enter My Location")
        val builder: AlertDialog.Builder = AlertDialog.Builder(this)
        // Index 0 is the current-location choice; if coarse location permission is not already
        // granted, picking it does nothing.
        builder.setItems(items, DialogInterface.OnClickListener { dialog, which ->
            if(which == 0){
                if(ContextCompat.checkSelfPermission(this.applicationContext, Manifest.permission.ACCESS_COARSE_LOCATION) ==
                    PackageManager.PERMISSION_GRANTED){
                    GoogleApiManager.findUserLocation(this.applicationContext)
                }
            }
            else{
                enterLocationToFindWeather()
            }
        })
        builder.show()
    }

    /**
     * Called on the main thread from LocationTask.onPostExecute, so updating the view here is
     * allowed.
     */
    override fun onLocationReceived(address: String) {
        setWeatherLocationAndTextView(address)
    }

    /**
     * apply() saves in the background, and the text view is set first so the screen updates at
     * once.
     */
    private fun setWeatherLocationAndTextView(locationToSet: String){
        this.findViewById<TextView>(R.id.locationTextView).text = locationToSet
        val sharedPref = this.getSharedPreferences(
            getString(R.string.preference_file_key), Context.MODE_PRIVATE
        )
        with (sharedPref.edit()) {
            putString("WEATHER_LOCATION_STRING", locationToSet)
            apply()
        }
    }

    private fun setupLocationText(){
        // Null means no location has been saved yet, and the layout's own text stays in place.
        var locationText = SharedPreferencesMgr.getPreferences(this).getString("WEATHER_LOCATION_STRING", null)
        if(locationText != null){
            this.findViewById<TextView>(R.id.locationTextView).text = locationText
        }
    }

    private fun setupSwitch(){
        // Weather defaults to enabled when the key was never stored; each toggle is saved at once.
        findViewById<Switch>(R.id.showWeatherSwitch).isChecked = SharedPreferencesMgr.getPreferences(this).getBoolean(Extra.KEY_WEATHER_ENABLED.name, true)
        findViewById<Switch>(R.id.showWeatherSwitch).setOnCheckedChangeListener { buttonView, isChecked ->
            run {
                SharedPreferencesMgr.addToSharedPreferences(this, Extra.KEY_WEATHER_ENABLED.name, isChecked)
            }
        }
    }

    private fun setupToolbar(){
        setToolbarTitle("${title}")
        findViewById<TextView>(R.id.toolbarCancelTextView).text ="Settings"
        findViewById<TextView>(R.id.toolbarDoneTextView).visibility = View.INVISIBLE
    }

    override fun setToolbarTitle(title: String) {
        findViewById<TextView>(R.id.toolbarTitleTextView).text = title
    }

    /**
     * Wrapping the base context lets ViewPump intercept view inflation for this activity.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase))
    }

    override fun onCancelClick(view: View?) {
      finish()
    }

    /**
     * The exit animation is set after super.finish() so it applies to this closing transition.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(R.animator.animator_slide_right_half, R.animator.animator_slide_right)
    }

    fun onLocationTapped(view: View) {
        openMenu()
    }

    override fun onStart() {
        super.onStart()
        // Registered in onStart and removed in onStop, so the receiver is active only while the
        // screen is visible.
        LocalBroadcastManager.getInstance(applicationContext)
            .registerReceiver(mMessageReceiver,  IntentFilter("location"))
    }

    override fun onStop() {
        super.onStop()
        LocalBroadcastManager.getInstance(applicationContext).unregisterReceiver(mMessageReceiver)
    }

    private val mMessageReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val locationString = intent.getStringExtra("message")
            locationString?.let {
                // Uses the second comma-separated part and the first word of the third one
                val locationParts = it.split(",")
                // Messages with fewer than three comma-separated parts are only logged. For
                // example, "1 Main St, Springfield, IL 62701, USA" gives " Springfield, IL"; the
                // leading space from the second part is kept.
                if (locationParts.size > 2) {
                    this@WeatherSettingsActivity.locationString = locationParts[1] + ", " + locationParts[2].trim().split(" ")[0]
                    setWeatherLocationAndTextView(this@WeatherSettingsActivity.locationString)
                }
                Timber.d("Got message: $locationString")
            }
        }
    }

    fun enterLocationToFindWeather(){
        var builder = AlertDialog.Builder(this)
        builder.setTitle("Enter Location")
        // The parent supplies layout params only; the view is not attached to it because the
        // dialog takes it through setView.
        val dialogLayout = LayoutInflater.from(this).inflate(R.layout.text_input_edit_name, findViewById<ConstraintLayout>(R.id.contraintLayout), false)
        val editText  = dialogLayout.findViewById<EditText>(R.id.input)
        editText.hint = "e.g. 90001"
        builder.setView(dialogLayout)
        builder.setPositiveButton(R.string.ok, DialogInterface.OnClickListener { dialog, id ->
            val url = StringBuilder()
            // Spaces become '+' and nothing else is encoded. For example, "Los Angeles CA" becomes
            // "...address=Los+Angeles+CA", and "90001" is appended unchanged.
            if(editText.text.toString().contains(" ")){
                url.append(this.url)
                url.append(editText.text.toString().replace(" ", "+") )
            }
            else{
                url.append(this.url)
                url.append(editText.text)
            }
            // The activity is passed as the listener that receives the parsed result.
            LocationTask(this).execute(url.toString())
        })
        builder.setNegativeButton(R.string.cancel, DialogInterface.OnClickListener { dialog, id ->
            dialog.cancel()})
        builder.show()
    }


    companion object {
        /**
         * The download runs in doInBackground on a worker thread; parsing and the callback run in
         * onPostExecute on the main thread.
         */
        class LocationTask(var listener: WeatherSettingsListener): AsyncTask<String, String, String>() {
            override fun doInBackground(vararg uri: String?): String? {
                var urlConnection: HttpURLConnection? = null
                var reader: BufferedReader? = null
                var result: String? = null

                try {
                    val url = URL(uri[0])

                    urlConnection = url.openConnection() as HttpURLConnection
                    urlConnection!!.connect()
                    reader = BufferedReader(InputStreamReader(urlConnection!!.inputStream))
                    val sb = StringBuffer()
                    var line: String? = ""
                    // The loop appends before it reads, so the first pass adds an empty line and
                    // the body starts with "\n". A one-line body "{...}" becomes "\n{...}\n", and
                    // the JSON parser skips the leading whitespace.
                    while(true){
                        sb.append(line + "\n")
                        line = reader.readLine()
                        if(line == null){
                            break
                        }
                    }
                    result = sb.toString()

                } catch (e: MalformedURLException) {
                    e.printStackTrace()
                    Timber.e(e.message)
                } catch (e: IOException) {
                    e.printStackTrace()
                } finally {
                    // The connection is disconnected and the reader closed whether or not the read
                    // succeeded.
                    if (urlConnection != null) {
                        urlConnection!!.disconnect()
                    }

                    try {
                        if (reader != null) {
                            reader!!.close()
                        }
                    } catch (e: IOException) {
                        e.printStackTrace()
                        Timber.e("")
                    }

                }
                return result
            }

            // Builds "locality, state" from the geocoding response
            override fun onPostExecute(result: String?) {
                super.onPostExecute(result)
                val stringBuffer = StringBuffer()
                try {
                    // A null or non-JSON result throws JSONException here. The buffer then stays
                    // empty and the listener is not called.
                    val parentObj = JSONObject(result ?: "")
                    val status = parentObj.getString("status")

                    // Any other status leaves the buffer empty, so no callback is made.
                    if ("OK".equals(status, ignoreCase = true)) {
                        val results = parentObj["results"] as JSONArray
                        for (i in 0 until results.length()) {
                            val resultsObject = (parentObj["results"] as JSONArray).getJSONObject(i)
                            val jsonArray = resultsObject.getJSONArray("address_components")
                            for (j in 0 until jsonArray.length()) {
                                val addressParentObj = jsonArray[j] as JSONObject
                                val addressResult = addressParentObj["types"] as JSONArray
                                // Only the first entry of each component's "types" array is
                                // compared. A component of type locality named "Los Angeles" and
                                // one of type administrative_area_level_1 with short name "CA"
                                // give "Los Angeles, CA". With several results, their parts are
                                // joined one after another in the buffer.
                                if (addressResult.getString(0).compareTo("locality") == 0) {
                                    val addressLong = jsonArray[j] as JSONObject
                                    stringBuffer.append(addressLong.getString("long_name"))
                                }
                                val addressParentObj2 = jsonArray[j] as JSONObject
                                val addressResult2 = addressParentObj2["types"] as JSONArray
                                if (addressResult2.getString(0).compareTo("administrative_area_level_1") == 0) {
                                    val addressShort = jsonArray[j] as JSONObject
                                    stringBuffer.append(", " + addressShort.getString("short_name"))
                                }
                            }
                        }
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }

                // This runs on the main thread, so the listener may update views. It fires only
                // when something matched.
                if (stringBuffer.isNotEmpty()) {
                    listener.onLocationReceived(stringBuffer.toString())
                }
            }

        }
    }
}

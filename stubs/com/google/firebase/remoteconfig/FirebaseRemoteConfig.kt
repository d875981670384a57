// Stand-in for Firebase Remote Config. No config server is reached from this machine: the values
// are the app's defaults, read from the XML resource given to setDefaultsAsync, and a fetch
// activates nothing new.
package com.google.firebase.remoteconfig

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import org.xmlpull.v1.XmlPullParser

class FirebaseRemoteConfig private constructor() {

    private val defaults = HashMap<String, String>()
    private var settings = FirebaseRemoteConfigSettings.Builder().build()

    fun setConfigSettingsAsync(settings: FirebaseRemoteConfigSettings): Task<Void> {
        // Stored but never read, so the minimum fetch interval changes nothing here, where
        // Firebase throttles fetches by it.
        this.settings = settings
        return Tasks.forResult(null)
    }

    /** Reads the <defaultsMap> of <entry><key/><value/></entry> items in the given XML resource. */
    fun setDefaultsAsync(resourceId: Int): Task<Void> {
        // The XML is parsed within this call and the Task is already complete on return; Firebase
        // sets defaults in the background.
        return try {
            val parser = FirebaseApp.getInstance().applicationContext.resources.getXml(resourceId)
            val read = HashMap<String, String>()
            var tag: String? = null
            var key: String? = null
            var value: String? = null
            while (parser.eventType != XmlPullParser.END_DOCUMENT) {
                when (parser.eventType) {
                    XmlPullParser.START_TAG -> tag = parser.name
                    XmlPullParser.TEXT -> when (tag) {
                        "key" -> key = parser.text
                        "value" -> value = parser.text
                    }
                    XmlPullParser.END_TAG -> {
                        if (parser.name == "entry" && key != null) read[key] = value ?: ""
                        if (parser.name == "entry") { key = null; value = null }
                        tag = null
                    }
                }
                parser.next()
            }
            parser.close()
            synchronized(defaults) { defaults.clear(); defaults.putAll(read) }
            Tasks.forResult(null)
        } catch (e: Exception) {
            Tasks.forException(e)
        }
    }

    /** Nothing newer than the defaults exists, so nothing is activated. */
    fun fetchAndActivate(): Task<Boolean> = Tasks.forResult(false)

    fun getString(key: String): String = synchronized(defaults) { defaults[key] } ?: ""

    /** True for the values Remote Config reads as true; false for other values and unknown keys. */
    fun getBoolean(key: String): Boolean = getString(key).lowercase() in TRUE_VALUES

    companion object {
        private val TRUE_VALUES = setOf("1", "true", "t", "yes", "y", "on")
        private val defaultInstance by lazy { FirebaseRemoteConfig() }

        @JvmStatic
        fun getInstance(): FirebaseRemoteConfig = defaultInstance
    }
}

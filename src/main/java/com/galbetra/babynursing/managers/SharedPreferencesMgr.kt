/*
 * Opens the app's private preferences file and writes single boolean or string values to it.
 */
package com.galbetra.babynursing.managers

import android.content.Context
import android.content.SharedPreferences
import com.galbetra.babynursing.R

/**
 * The app's own preferences file, named by R.string.preference_file_key.
 */
object SharedPreferencesMgr {
    fun getPreferences(context: Context): SharedPreferences {
        return context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE)
    }

    fun addToSharedPreferences(context: Context, key: String, value: Boolean) {
        // apply commits in the background, and reads through getPreferences in this process see
        // the value at once.
        getPreferences(context).edit().putBoolean(key, value).apply()
    }

    fun addToSharedPreferences(context: Context, key: String, value: String) {
        getPreferences(context).edit().putString(key, value).apply()
    }
}

/*
 * Shows a rate-the-app dialog when three things hold: a Remote Config flag for the given module is
 * on, the user has not already rated, and it has not been shown yet in this process. "Rate now"
 * opens the store page and saves a rated flag in shared preferences. rateUs tries the store app
 * first and falls back to the web page.
 */
package com.galbetra.babynursing.shared

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.appcompat.app.AlertDialog
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.galbetra.babynursing.R
import com.galbetra.babynursing.managers.SharedPreferencesMgr
import timber.log.Timber

class RateApp {
    companion object {
        // The dialog is shown at most once per session
        var hasShownThisSession = false
        fun showDialog(context: Context, module: String) {

            val mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance()

            // The key is "<rm_config_rate_message>_<module>MODULE"; for module "Diary" it ends in
            // "_DiaryMODULE". Remote Config returns false for a key it has no value for, so the
            // dialog stays off for modules that are not configured.
            val MODULENAMEstr = String.format("%s_%sMODULE", context.getString(R.string.rm_config_rate_message), module)
            val fireBaseControlled = mFirebaseRemoteConfig.getBoolean(MODULENAMEstr)

            val sp = SharedPreferencesMgr.getPreferences(context)
            // The same string resource is also the preference key for the rated flag.
            var hasRated = sp!!.getBoolean(context.getString(R.string.rm_config_rate_message), false)

            val MODULENAMEStr = String.format("%s_%sMODULE", context.getString(R.string.rm_config_rate_message), module)
            Timber.d("RateApp: fireBaseControlled=$fireBaseControlled hasRated=$hasRated hasShownThisSession=$hasShownThisSession\nMODULENAME: $MODULENAMEStr")
            if (fireBaseControlled && !hasRated && !hasShownThisSession) {
                // build dlg
                val builder = AlertDialog.Builder(context)
                builder.setTitle(context.getString(R.string.rate_app_title))
                builder.setMessage(context.getString(R.string.rate_app_msg))
                builder.setPositiveButton("Rate now") { _, _ ->
                    rateUs(context)
                    // Saved only after "Rate now"; "Later" leaves it false, so the dialog can
                    // appear again in a later session.
                    SharedPreferencesMgr.addToSharedPreferences(context, context.getString(R.string.rm_config_rate_message), true)
                }
                builder.setNegativeButton("Later") { dialog, _ -> dialog.dismiss() }
                // Set before show, so any later call in this process is blocked, however the
                // dialog is closed.
                hasShownThisSession = true
                builder.show()
            }
        }

        fun rateUs(context: Context) {
            val uri = Uri.parse("market://details?id=" + context.packageName)
            val goToMarket = Intent(Intent.ACTION_VIEW, uri)
            // These flags open the store in its own task and document, and keep it out of the back
            // history.
            goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY or
                    Intent.FLAG_ACTIVITY_MULTIPLE_TASK or Intent.FLAG_ACTIVITY_NEW_DOCUMENT)
            try {
                context.startActivity(goToMarket)
            } catch (e: ActivityNotFoundException) {
                // Runs when no app handles the market scheme, opening the store's web page
                // instead; this second start is outside the try.
                context.startActivity(
                    Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=" + context.packageName)))
            }
        }
    }
}

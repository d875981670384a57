/*
 * Builds and shows banner ads for the app. A single shared instance starts the ad SDKs once. A
 * caller gets a banner from getNewAdView with a listener and requests an ad through loadNewAd,
 * which hides the container. When the listener reports a loaded ad, the caller passes it to
 * showAdmob, which puts the banner in the layout and reveals it. The premium checks differ:
 * loadNewAd reads BillingMgr.isAppPremium, while showAdmob reads a stored preference.
 */
package com.galbetra.babynursing.managers

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.mopub.common.MoPub
import com.mopub.common.SdkConfiguration
import com.mopub.mobileads.dfp.adapters.MoPubAdapter
import com.galbetra.babynursing.R
import com.galbetra.babynursing.gdpr.GdprMgr

class AdmobMgr(val context: Context) {

    val appId:String

    /**
     * Called with the banner once its ad has loaded, so the caller can then place it with
     * showAdmob.
     */
    interface Listener {
        fun onAdLoaded(adView: AdView)
    }

    init {
        appId = context.getString(R.string.admob_app_id)
        MobileAds.initialize(context)
        val sdkConfiguration  = SdkConfiguration.Builder("YOUR_MOPUB_AD_UNIT_ID").build();
        MoPub.initializeSdk(context, sdkConfiguration, null)
    }


    /**
     * Attaches the view as-is, so the view must already have no parent; showAdmob detaches it
     * before calling this.
     */
    private fun animateLayout(adLayout:RelativeLayout, adView: AdView) {
        adLayout.visibility = View.VISIBLE
        adLayout.addView(adView)
    }

    /**
     * Gets ad request
     */
    private fun getNewAdRequest(): AdRequest {

        val extras = Bundle()
        // Without consent for personalized ads, the "npa" extra set to "1" asks AdMob for
        // non-personalized ads; otherwise the bundle stays empty.
        if (!GdprMgr.willShowPersonalizedAds(context)) {
            extras.putString("npa", "1");

        }

        val mopubExtras = MoPubAdapter.BundleBuilder().setPrivacyIconSize(15).build()

        return AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
                .addNetworkExtrasBundle(MoPubAdapter::class.java, mopubExtras).build()

    }



    companion object {

        /**
         * Double-checked locking: the volatile field lets the unlocked check see a fully built
         * instance, and the second check under the lock stops two threads from both constructing
         * one. Only the first caller's context is kept.
         */
        @Volatile
        private var instance: AdmobMgr? = null
        private val lock = Any()

        fun getInstance(context: Context): AdmobMgr {

            if (instance == null) {
                synchronized(lock) {
                    if (instance == null) {
                        instance = AdmobMgr(context)
                    }

                }

            }
            return instance!!
        }


    }



    fun clearListener() {
    }




    fun getNewAdView(listener:Listener): AdView {


        var view = AdView(context)
        view.adSize = AdSize.BANNER
        // The ad unit is read from Remote Config when each view is created, so it follows the
        // config values held at that moment.
        var ad_unit_id = FirebaseRemoteConfig.getInstance().getString("REMOTE_CONFIG_AD_UNIT_ID")
        view.adUnitId = ad_unit_id
        view.foregroundGravity = Gravity.CENTER


        view.adListener = object : AdListener() {
            override fun onAdLoaded() {
                super.onAdLoaded()
                Log.d("ADTEST", "admobMgr: onAdLoaded!")

                // Passes back the same view that loaded, ready for showAdmob.
                listener.onAdLoaded(view)


            }


        }

        return view

    }


    /**
     * Loads a new banner ad
     */
    fun loadNewAd(adLayout:RelativeLayout, adView: AdView) {

        if (!BillingMgr.isAppPremium) {
            adView.loadAd(getNewAdRequest())
        }
        // Hidden in every case; for premium users no request is made, so the layout stays hidden.
        adLayout.visibility = View.GONE
    }



     fun showAdmob(adLayout:RelativeLayout, adView: AdView) {
        adLayout.removeAllViews()
        adView.foregroundGravity = Gravity.CENTER


        (adView.parent as? ViewGroup)?.removeView(adView)

        val pref = SharedPreferencesMgr.getPreferences(context)
        // Reads premium status from the "IS_APP_PREM" preference, which defaults to false when
        // unset.
        val appPremium = pref.getBoolean("IS_APP_PREM", false)


        if (!appPremium) {
            animateLayout(adLayout, adView)
        }

    }




}

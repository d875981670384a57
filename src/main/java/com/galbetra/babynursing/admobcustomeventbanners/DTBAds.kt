/*
 * Bridges an AdMob custom event banner to an Amazon DTB bid and then a MoPub banner.
 * requestBannerAd reads the MoPub ad unit and the DTB slot from the server parameter and requests
 * a 320x50 DTB bid. On success it creates a MoPubView carrying the bid's keywords and loads it.
 * The MoPub load result goes to the AdMob listener, while a DTB failure is reported to it
 * directly. The view and request live in fields, so later calls reuse them and onDestroy releases
 * both.
 */
package com.galbetra.babynursing.admobcustomeventbanners

import android.content.Context
import android.os.Bundle
import android.util.Log
import com.amazon.device.ads.AdError
import com.amazon.device.ads.DTBAdCallback
import com.amazon.device.ads.DTBAdRequest
import com.amazon.device.ads.DTBAdResponse
import com.amazon.device.ads.DTBAdSize
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.mediation.MediationAdRequest
import com.google.android.gms.ads.mediation.customevent.CustomEventBanner
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener
import com.mopub.mobileads.MoPubErrorCode
import com.mopub.mobileads.MoPubView

class DTBAds : CustomEventBanner {

    /**
     * Created only on the first successful bid; later bids reuse this view, keeping the keywords
     * and listener set then.
     */
    private var adView: MoPubView? = null
    private var adKey: String? = null
    private var slotUUID: String? = null
    private var adLoader: DTBAdRequest? = null

    override fun onResume() {}

    override fun onPause() {}

    /**
     * Null-safe calls make this harmless when no request or bid has happened yet.
     */
    override fun onDestroy() {
        adView?.destroy()
        adLoader?.stop()
    }

    override fun requestBannerAd(
        context: Context,
        customEventBannerListener: CustomEventBannerListener,
        serverParameter: String?,
        adSize: AdSize,
        mediationAdRequest: MediationAdRequest,
        bundle: Bundle?
    ) {
        // serverParameter holds "<MoPub ad unit id>,<DTB slot UUID>"
        val keys: List<String>? = serverParameter?.split(",")
        if (keys != null) {
            // For "unitA,slotB", adKey becomes "unitA" and slotUUID "slotB"; a null parameter
            // leaves values from an earlier call in place.
            adKey = keys[0]
            slotUUID = keys[1]
        }

        Log.d("ADTEST","dtbAds: requestBannerAd")
        Log.d("ADTEST","dtbAds: serverParameter: $serverParameter")
        // One DTBAdRequest is kept and reused for every banner request on this instance.
        if (adLoader == null) adLoader = DTBAdRequest()


        adLoader?.setSizes(
            DTBAdSize(
                320,
                50,
                slotUUID
            )
        )

        adLoader?.loadAd(object : DTBAdCallback {
            override fun onFailure(adError: AdError) {
                Log.d(
                    "ADTEST",
                    "dtbAds: onFailure: adError: ${adError.message} adError code: ${adError.code}"
                )
                // The DTB error enum is passed to AdMob as its ordinal.
                customEventBannerListener.onAdFailedToLoad(adError.code.ordinal)
            }

            override fun onSuccess(dtbAdResponse: DTBAdResponse) {
                Log.d("ADTEST", "dtbAds: onSuccess")

                if (adView == null) {
                    adView = MoPubView(context)
                    // The unit id is applied only when adKey is non-null.
                    adKey?.let { adView?.setAdUnitId(it) }
                    adView?.setKeywords(dtbAdResponse.moPubKeywords)

                    adView?.setBannerAdListener(object : MoPubView.BannerAdListener {
                        override fun onBannerLoaded(banner: MoPubView) {
                            Log.d("ADTEST", "dtbAds: onBannerLoaded")
                            // AdMob is handed the MoPubView itself as the banner to display.
                            customEventBannerListener.onAdLoaded(banner)
                        }

                        override fun onBannerFailed(banner: MoPubView, errorCode: MoPubErrorCode) {
                            Log.d("ADTEST", "dtbAds: onBannerFailed")
                            customEventBannerListener.onAdFailedToLoad(errorCode.ordinal)
                        }

                        override fun onBannerClicked(banner: MoPubView) {
                            Log.d("ADTEST", "dtbAds: onBannerClicked")
                        }

                        override fun onBannerExpanded(banner: MoPubView) {
                            Log.d("ADTEST", "dtbAds: onBannerExpanded")
                        }

                        override fun onBannerCollapsed(banner: MoPubView) {
                            Log.d("ADTEST", "dtbAds: onBannerCollapsed")
                        }
                    })
                }
                // Runs on every successful bid, including ones that reuse an existing view.
                adView?.loadAd()
            }
        })

    }

}

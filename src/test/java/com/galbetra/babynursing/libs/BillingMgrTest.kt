/*
 * Robolectric tests of the billing manager and of how its static isAppPremium flag decides whether
 * the ad manager requests an ad. The flag is process-wide, so each test sets it first and the
 * premium test puts it back to false afterwards. After initialize, the main looper is idled so the
 * billing client's connection and product query callbacks have run before asserting. The listener
 * records the last purchase list handed to it.
 */
package com.galbetra.babynursing.libs

import android.os.Looper
import android.view.View
import android.widget.RelativeLayout
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.galbetra.babynursing.managers.AdmobMgr
import com.galbetra.babynursing.managers.BillingMgr
import com.google.android.gms.ads.AdView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BillingMgrTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * The last purchase list received by listener, or null if it was never called.
     */
    private var updates: List<Purchase>? = null
    private val listener = object : BillingMgr.BillingUpdatesListener {
        override fun onPurchasesUpdated(purchases: List<Purchase>) { updates = purchases }
    }
    private val adListener = object : AdmobMgr.Listener {
        override fun onAdLoaded(adView: AdView) {}
    }

    @Test
    fun reportsNotPremiumAndAsksForAnAd() {
        BillingMgr.isAppPremium = false
        BillingMgr.initialize(app, listener)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(BillingMgr.billingClient.isReady)
        assertEquals(listOf("premium"), BillingMgr.skuDetailsList.map { it.sku })
        assertFalse(BillingMgr.isAppPremium)

        // While an ad is requested, the ad layout stays GONE. The ad view reports loading only
        // when the app is not premium.
        val adLayout = RelativeLayout(app)
        val adView = AdmobMgr.getInstance(app).getNewAdView(adListener)
        AdmobMgr.getInstance(app).loadNewAd(adLayout, adView)
        assertTrue(adView.isLoading)
        assertEquals(View.GONE, adLayout.visibility)
    }

    @Test
    fun premiumAppAsksForNoAd() {
        BillingMgr.isAppPremium = true
        val adView = AdmobMgr.getInstance(app).getNewAdView(adListener)
        AdmobMgr.getInstance(app).loadNewAd(RelativeLayout(app), adView)
        assertFalse(adView.isLoading)
        BillingMgr.isAppPremium = false
    }

    @Test
    fun purchaseWithBadSignatureDoesNotMakePremium() {
        BillingMgr.isAppPremium = false
        BillingMgr.initialize(app, listener)
        // The purchase JSON names the premium product as purchased and acknowledged, but its
        // signature does not verify, so premium must stay off.
        val purchase = Purchase("""{"productId":"premium","purchaseState":0,"purchaseToken":"t","acknowledged":true}""", "Zm9yZ2Vk")
        val ok = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build()
        // Calls the client's update listener directly with an OK result. The purchase is still
        // forwarded to listener even though it grants nothing.
        BillingMgr.purchaseUpdateListener.onPurchasesUpdated(ok, listOf(purchase))
        assertFalse(BillingMgr.isAppPremium)
        assertEquals(listOf(purchase), updates)
    }
}

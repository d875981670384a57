package com.galbetra.babynursing.managers

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener
import com.galbetra.babynursing.utils.Security
import timber.log.Timber
import java.io.IOException

/**
 * This is a helper class to manage all in-app billing operations within an
 * app. The steps to setup an app for billing are:
 * <p>
 * 1. Call [BillingMgr.initialize], including a [BillingMgr.BillingUpdatesListener]
 * for the location that will react to billing events.
 * 2. Implement the `onPurchasesUpdated` method in the `BillingMgr.BillingUpdatesListener` from
 * step 1 to react to new purchases. See [BillingClient.launchBillingFlow]
 * for details on launching the purchase flow for a sku.
 */
class BillingMgr {

    companion object {
        lateinit var billingClient: BillingClient
        var connectionSuccessful = false
        var listener: BillingUpdatesListener? = null

        var isAppPremium = false
        const val IS_APP_PREM = "IS_APP_PREM"

        // SKU_MAP hashmap contains the inapp product identifiers.
        val SKU_MAP: HashMap<String, List<String>> = HashMap(2)

        // Main BASE_64_ENCODED public key of app
        private val BASE_64_ENCODED_PUBLIC_KEY =
            "YOUR_BASE_64_ENCODED_PUBLIC_KEY"

        /**
         * Filled by skuDetailsListener and read by initiatePurchaseFlowForPremium; it stays empty
         * until the details query succeeds.
         */
        var skuDetailsList: ArrayList<SkuDetails> = ArrayList(1)

        val skuDetailsListener = SkuDetailsResponseListener { billingResult, skuDetailsList ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                if (skuDetailsList != null) {
                    // Replaces the cache only on OK with a non-null list; on error the previous
                    // details stay in place.
                    this.skuDetailsList.clear()
                        this.skuDetailsList.addAll(skuDetailsList)
                }
            }
            else {
                Timber.e("ERROR IN RECEIVING DETAILS ERRORCODE: ${billingResult.responseCode}, LIST: $skuDetailsList")
            }
        }

        val billingStateListener =
            object : BillingClientStateListener {

                override fun onBillingSetupFinished(result: BillingResult) {
                    when (result.responseCode) {

                        BillingClient.BillingResponseCode.OK -> {
                            Timber.d("billingSetup:successful")
                        }

                        BillingClient.BillingResponseCode.USER_CANCELED -> {
                            Timber.d("billingSetup: user cancelled")
                        }

                        BillingClient.BillingResponseCode.BILLING_UNAVAILABLE -> {
                            Timber.d("billingSetup: billing unavailable")
                        }

                        BillingClient.BillingResponseCode.ERROR -> {
                            Timber.d("billingSetup: error")
                        }

                        BillingClient.BillingResponseCode.DEVELOPER_ERROR -> {
                            Timber.d("billingSetup: dev error")
                        }

                        BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                            Timber.d("billingSetup: already owned")
                        }

                        BillingClient.BillingResponseCode.ITEM_NOT_OWNED -> {
                            Timber.d("billingSetup: item not owned")
                        }
                    }
                }

                override fun onBillingServiceDisconnected() {
                }
            }

        val purchaseUpdateListener =
            PurchasesUpdatedListener { billingResult, purchases ->
                if (purchases != null) {
                    handlePurchaseResult(billingResult.responseCode, purchases)
                } else {
                    Timber.e("onPurchasesUpdated: purchase list is null")
                }
            }

        /**
         * Call this method once you are done with this manager.
         * Releases the Play Billing Library connection.
         */
        fun destroy() {
            Timber.d("Destroying the manager.")
            // endConnection() is skipped while the client is not built yet or not ready.
            if (::billingClient.isInitialized && billingClient.isReady) {
                // BillingClient can only be used once.
                // After calling endConnection(), we must create a new BillingClient.
                billingClient.endConnection()
            }

            // Clear the resources
            listener = null
            SKU_MAP.clear()
        }

        /**
         * Executes a request. If there is still a connection to Google Play, then
         * runnable is executed. Otherwise the connection to Google Play is
         * re-established before running runnable.
         *
         * @param runnable The runnable to run on a successful connection
         * with Google Play.
         */
        fun executeServiceRequest(runnable: Runnable) {
            // The flag becomes true only after a setup that reports OK, so the first request
            // always goes through startServiceConnection.
            if (connectionSuccessful) {
                Timber.d("executing service request")
                runnable.run()
            } else {
                Timber.e("no connection: cancelling service request\n" +
                        "attempting to reconnect")
                // The runnable runs only if this setup reports OK; on any other result it is
                // dropped and not retried.
                startServiceConnection(runnable)
            }
        }

        /**
         * Handles the purchase: verifies its signature, marks the app as premium
         * for the premium sku and acknowledges the purchase if needed.
         *
         * @param purchase Purchase to be handled
         */
        private fun handlePurchase(purchase: Purchase) {

            val purchasedJson = purchase.originalJson
            val purchaseSignature = purchase.signature

            // Make sure the purchase signature is valid
            if (!verify(purchasedJson, purchaseSignature)) {
                return
            }

            // Falls back to the premium sku when SKU_MAP is empty, for example after destroy()
            // cleared it.
            val skus = SKU_MAP["inapp"] ?: listOf("premium")
            for (sku in skus) {
                // Compare the purchased product id with the known product id
                // and then acknowledge it.
                var productId = ""
                try {
                    // first() throws on an empty sku list; productId then stays empty and matches
                    // no known sku, so the purchase is ignored.
                    productId = purchase.skus.first()
                } catch (e: Exception) {
                }

                // The id comparison ignores case, but the when below needs the SKU_MAP entry to be
                // exactly "premium" for the branch to run.
                if (productId.equals(sku, ignoreCase = true)) {
                    when (sku) {
                        "premium" -> {
                            // Pending purchases neither grant premium nor get acknowledged here;
                            // they are handled again when a later update reports them as
                            // PURCHASED.
                            if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                                // This path only ever sets the flag to true; nothing here clears
                                // it.
                                isAppPremium = true
                                // Only purchased and not yet acknowledged purchases are acknowledged
                                if (!purchase.isAcknowledged) {
                                    // Play refunds purchases that stay unacknowledged for three
                                    // days. The result is ignored, so a failed acknowledgement is
                                    // retried only when the purchase is handled again with
                                    // isAcknowledged still false.
                                    val params =
                                        AcknowledgePurchaseParams.newBuilder()
                                            .setPurchaseToken(purchase.purchaseToken)
                                    billingClient.acknowledgePurchase(params.build()) {
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        /**
         * Logs the result of a purchase query or update. On success, every purchase
         * is handled and the listener is notified.
         */
        private fun handlePurchaseResult(responseCode: Int?, purchases: List<Purchase>?) {
            // With a null code or list, nothing is logged and the listener is not called.
            if (responseCode != null
                && purchases != null
            ) {
                // Codes not listed here, such as SERVICE_DISCONNECTED, are dropped without
                // logging.
                when (responseCode) {

                    // Everything Worked Fine
                    BillingClient.BillingResponseCode.OK -> {
                        Timber.d("purchase result successful")
                        Timber.d("purchase list: $purchases")

                        for (purchase in purchases) {
                            handlePurchase(purchase)
                        }
                        // Runs after every purchase is handled, so isAppPremium is already
                        // updated. The listener gets the full list, including pending purchases
                        // and ones that failed verification.
                        listener?.onPurchasesUpdated(purchases)
                    }

                    BillingClient.BillingResponseCode.BILLING_UNAVAILABLE -> {
                        Timber.d("purchase result: billing unavailable")
                    }

                    // User Canceled The Purchase
                    BillingClient.BillingResponseCode.USER_CANCELED -> {
                        Timber.d("purchase result: user cancelled")
                    }

                    BillingClient.BillingResponseCode.DEVELOPER_ERROR -> {
                        Timber.d("purchase result: dev error")
                    }

                    // An Error Occurred While Processing The Purchase
                    BillingClient.BillingResponseCode.ERROR -> {
                        Timber.d("purchase result: error")
                    }

                    BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                        Timber.d("purchase result: already owned")
                    }

                    BillingClient.BillingResponseCode.ITEM_NOT_OWNED -> {
                        Timber.d("purchase result: item not owned")
                    }
                }
            }
        }

        /**
         * Initializes the billing manager
         *
         * @param context     The context used to build the billing client
         * @param listener    The BillingUpdatesListener
         */
        fun initialize(context: Context, listener: BillingUpdatesListener) {
            this.listener = listener
            // Refilled on every initialize(), because destroy() clears the map.
            SKU_MAP["inapp"] = listOf("premium")
            // Each call replaces the client. Any request before the first initialize() throws,
            // because billingClient is lateinit.
            billingClient =
                BillingClient.newBuilder(context)
                    .setListener(purchaseUpdateListener)
                    .enablePendingPurchases()
                    .build()

            // Query for existing purchases
            val queryParams = QueryPurchasesParams.newBuilder().setProductType("inapp").build()
            billingClient.queryPurchasesAsync(queryParams) { billingResult, list ->
                handlePurchaseResult(billingResult.responseCode, list)
                val skus = SKU_MAP["inapp"] ?: listOf("premium")
                // Sku details are requested only after the owned-purchase query returns, so the
                // premium state is settled first.
                querySkuDetailsAsync("inapp", skus, skuDetailsListener)
            }
        }

        /**
         * Initiate the billing flow for an in-app purchase. The sku details are
         * queried first and the flow is launched for the matching sku.
         *
         * @param skuId    SkuDetails' skuId
         * @param skuType  SkuDetails' skuType
         */
        fun initiatePurchaseFlow(
            activity: Activity,
            skuId: String,
            skuType: String,
            oldSku: String?
        ) {
            executeServiceRequest(
                {
                    val skuList = listOf(skuId)
                    val params = SkuDetailsParams.newBuilder()

                    params.setSkusList(skuList).setType(skuType)
                    billingClient.querySkuDetailsAsync(params.build(), object: SkuDetailsResponseListener{
                        override fun onSkuDetailsResponse(
                            skuResult: BillingResult,
                            detailsList: MutableList<SkuDetails>?
                        ) {
                            // The response code is not checked. A null list, or a list without
                            // skuId, launches nothing.
                            if(detailsList != null) {
                                //Obtains sku details from list given sku id.
                                val skuDetails: SkuDetails?

                                skuDetails = detailsList.find {
                                    it.sku == skuId
                                }

                                if (skuDetails != null) {
                                    val flowParams
                                            = BillingFlowParams
                                            .newBuilder()
                                            .setSkuDetails(skuDetails)
                                            .build()

                                    val flowResult
                                            = billingClient
                                            .launchBillingFlow(activity, flowParams)

                                    // OK only means the purchase screen was shown. The outcome of
                                    // the purchase arrives later through purchaseUpdateListener.
                                    val responseCode = flowResult.responseCode
                                    when (responseCode) {

                                        BillingClient.BillingResponseCode.OK -> {
                                            Timber.d("billingFlowResult:successful")
                                        }

                                        BillingClient.BillingResponseCode.USER_CANCELED -> {
                                            Timber.d("billingFlowResult: user cancelled")
                                        }

                                        BillingClient.BillingResponseCode.BILLING_UNAVAILABLE -> {
                                            Timber.d("billingFlowResult: billing unavailable")
                                        }

                                        BillingClient.BillingResponseCode.ERROR -> {
                                            Timber.d("billingFlowResult: error")
                                        }

                                        BillingClient.BillingResponseCode.DEVELOPER_ERROR -> {
                                            Timber.d("billingFlowResult: dev error")
                                        }

                                        BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                                            Timber.d("billingFlowResult: already owned")
                                        }

                                        BillingClient.BillingResponseCode.ITEM_NOT_OWNED -> {
                                            Timber.d("billingFlowResult: item not owned")
                                        }
                                    }
                                }
                            }
                        }
                    })
                }
            )
        }

        fun initiatePurchaseFlowForPremium(activity: Activity)
        {
            var premId: String? = null
            var premType: String? = null
            for(details: SkuDetails in skuDetailsList)
            {
                // Matches on either sku id or title. If several entries match, the last one wins.
                if((details.sku == "premium") || (details.title == "premium"))
                {
                    premId = details.sku
                    premType = details.type
                }
            }
            // If no matching details have been cached yet, nothing is launched and the caller is
            // not told.
            if(premId != null && premType != null)
                initiatePurchaseFlow(activity, premId, premType, null)
        }

        /**
         * Reports network connectivity only, not the state of the billing connection. Reading
         * network state needs the ACCESS_NETWORK_STATE permission.
         */
        fun isBillingConnectionAvailable(context: Context): Boolean {
            val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE)
                    as ConnectivityManager

            val activeNetwork = manager.activeNetworkInfo
            return activeNetwork != null && activeNetwork.isConnected
        }

        /**
         * Query Google Play Billing for the details of the given skus.
         * The result is passed to the given listener.
         */
        fun querySkuDetailsAsync(itemType: String, skuList: List<String>, listener: SkuDetailsResponseListener) {
            executeServiceRequest {
                val params = SkuDetailsParams.newBuilder()
                params.setSkusList(skuList).setType(itemType)
                // The caller's listener receives the raw result, including error codes and a null
                // list.
                billingClient
                    .querySkuDetailsAsync(params.build(), object : SkuDetailsResponseListener{
                        override fun onSkuDetailsResponse(
                            billingResult: BillingResult,
                            skuDetailsList: MutableList<SkuDetails>?
                        ) {
                            listener.onSkuDetailsResponse(billingResult, skuDetailsList)
                        }
                    })
            }
        }

        fun startServiceConnection(onSuccessRunnable: Runnable) {
            billingClient.startConnection(
                object : BillingClientStateListener {

                    override fun onBillingSetupFinished(billingResult: BillingResult) {
                        if (billingResult.responseCode
                            == BillingClient.BillingResponseCode.OK) {
                            connectionSuccessful = true
                            // Runs on the billing callback, not on the thread that called
                            // executeServiceRequest.
                            onSuccessRunnable.run()
                        }
                    }

                    override fun onBillingServiceDisconnected() {
                        // Forces the next request to reconnect before it runs.
                        connectionSuccessful = false
                    }
                }
            )
        }

        /**
         * Verifies that the purchase was signed correctly for this developer's
         * public key.
         *
         * @param signedData Signed data
         * @param signature  Signature
         * @return True if signature is valid and False if invalid
         */
        private fun verify(signedData: String, signature: String): Boolean {
            var valid: Boolean
            // Only this marker aborts with an exception; any other key value goes on to signature
            // checking.
            if (BASE_64_ENCODED_PUBLIC_KEY.contains("CONSTRUCT_YOUR")) {

                // Happens if the public key was not set.
                throw RuntimeException("Please update your app's public key at: " +
                        "BASE_64_ENCODED_PUBLIC_KEY")
            }

            // An IOException from verification counts as an invalid signature, and the purchase is
            // then skipped; other exceptions reach the caller.
            valid = try {
                Security.verifyPurchase(
                    BASE_64_ENCODED_PUBLIC_KEY,
                    signedData,
                    signature
                )
            } catch (e: IOException) {
                Timber.e("Got an exception trying to validate a purchase: $e")
                false
            }

            return valid
        }
    }

    /**
     * Purchase update listener, to update layout on purchases.
     *
     * onPurchasesUpdated() receives the user's purchases.
     */
    interface BillingUpdatesListener {
        fun onPurchasesUpdated(purchases: List<Purchase>)
    }
}

// Stand-in for Google Play Billing's BillingClient. There is no store on this machine: the client
// connects, owns no purchases, lists each asked-for product, and a launched purchase flow never
// completes, so the app stays unpaid. A purchase reaches the app only through its own
// PurchasesUpdatedListener, called by a test.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {

    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;

        private BillingResponseCode() {}
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private boolean ready;
    private boolean ended;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.purchasesUpdatedListener = listener;
    }

    /**
     * The context is ignored, where the real client binds to the Play Store billing service
     * through it.
     */
    public static Builder newBuilder(Context context) { return new Builder(); }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) { this.listener = listener; return this; }

        /**
         * Does nothing here; in the real library it lets pending purchases be reported.
         */
        public Builder enablePendingPurchases() { return this; }

        public BillingClient build() {
            if (listener == null) throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            return new BillingClient(listener);
        }
    }

    private static BillingResult result(int code, String message) {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build();
    }

    public boolean isReady() { return ready; }

    public void startConnection(final BillingClientStateListener listener) {
        main.post(() -> {
            if (ended) {
                listener.onBillingSetupFinished(result(BillingResponseCode.DEVELOPER_ERROR, "Client was already closed"));
                return;
            }
            ready = true;
            listener.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
        });
    }

    public void endConnection() {
        ready = false;
        ended = true;
    }

    /**
     * The params, including product type, are ignored here, unlike the real client, which returns
     * the purchases the account owns of that type.
     */
    public void queryPurchasesAsync(QueryPurchasesParams params, final PurchasesResponseListener listener) {
        main.post(() -> {
            if (!ready) {
                listener.onQueryPurchasesResponse(result(BillingResponseCode.SERVICE_DISCONNECTED, "Not connected"), new ArrayList<>());
            } else {
                listener.onQueryPurchasesResponse(result(BillingResponseCode.OK, ""), new ArrayList<>());
            }
        });
    }

    public void querySkuDetailsAsync(final SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        main.post(() -> {
            if (!ready) {
                listener.onSkuDetailsResponse(result(BillingResponseCode.SERVICE_DISCONNECTED, "Not connected"), null);
                return;
            }
            List<SkuDetails> details = new ArrayList<>();
            // Every asked-for id becomes a product, where the real client returns only ids set up
            // in the store and leaves unknown ones out.
            for (String sku : params.getSkusList()) details.add(new SkuDetails(sku, params.getSkuType()));
            listener.onSkuDetailsResponse(result(BillingResponseCode.OK, ""), details);
        });
    }

    /** Shows no purchase screen: the flow starts and never completes, so no purchase is reported. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) return result(BillingResponseCode.SERVICE_DISCONNECTED, "Not connected");
        if (params.getSkuDetails() == null) return result(BillingResponseCode.DEVELOPER_ERROR, "No sku details");
        return result(BillingResponseCode.OK, "");
    }

    /** Nothing is owned here, so there is no purchase to acknowledge. */
    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener listener) {
        main.post(() -> listener.onAcknowledgePurchaseResponse(
                ready ? result(BillingResponseCode.ITEM_NOT_OWNED, "Unknown purchase token")
                      : result(BillingResponseCode.SERVICE_DISCONNECTED, "Not connected")));
    }
}

// Stand-in for Google Play Billing's SkuDetails: the id, type and title of a listed product.
package com.android.billingclient.api;

public class SkuDetails {
    private final String sku;
    private final String type;

    /**
     * Built from an id and a type, not from the listing JSON that Play Billing's public
     * constructor parses.
     */
    SkuDetails(String sku, String type) {
        this.sku = sku;
        this.type = type;
    }

    public String getSku() { return sku; }

    public String getType() { return type; }

    /** No store listing exists here, so the product is titled with its id. */
    public String getTitle() { return sku; }

    @Override
    public String toString() { return "SkuDetails: " + sku + " (" + type + ")"; }
}

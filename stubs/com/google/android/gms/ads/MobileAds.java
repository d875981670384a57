// Stand-in for the Google Mobile Ads (AdMob) SDK entry point: initialising has nothing to set up here.
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {
    private MobileAds() {}

    /**
     * Declares no methods, unlike the Mobile Ads interface, which reports request details such as
     * isTesting.
     */
    public static void initialize(Context context) {}
}

// Stand-in for the Google Mobile Ads mediation CustomEventBannerListener interface.
package com.google.android.gms.ads.mediation.customevent;

import android.view.View;

public interface CustomEventBannerListener {
    /**
     * Only the loaded and failed callbacks are declared; the Mobile Ads listener also has click,
     * open and close callbacks.
     */
    void onAdLoaded(View view);

    void onAdFailedToLoad(int errorCode);
}

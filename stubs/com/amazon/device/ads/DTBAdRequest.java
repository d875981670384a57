// Stand-in for Amazon Publisher Services' DTBAdRequest. No bid server is reached from this machine,
// so every request reports no fill; stop() drops a request not yet answered.
package com.amazon.device.ads;

import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;
import java.util.List;

public class DTBAdRequest {
    private final Handler main = new Handler(Looper.getMainLooper());
    private List<DTBAdSize> sizes;

    public void setSizes(DTBAdSize... sizes) { this.sizes = Arrays.asList(sizes); }

    public void loadAd(final DTBAdCallback callback) {
        if (sizes == null || sizes.isEmpty()) {
            throw new IllegalArgumentException("Ad sizes must be set before loading an ad");
        }
        // Always posts NO_FILL, where the real SDK asks a bid server and may succeed.
        main.post(() -> callback.onFailure(new AdError(AdError.ErrorCode.NO_FILL, "No bid for the requested slot")));
    }

    public void stop() { main.removeCallbacksAndMessages(null); }
}

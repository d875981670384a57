// Stand-in for the MoPub SDK's MoPubView: a plain, empty banner view. No ad server is reached
// from this machine, so every load reports no fill.
package com.mopub.mobileads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class MoPubView extends FrameLayout {
    public interface BannerAdListener {
        void onBannerLoaded(MoPubView banner);

        void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode);

        void onBannerClicked(MoPubView banner);

        void onBannerExpanded(MoPubView banner);

        void onBannerCollapsed(MoPubView banner);
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private String adUnitId;
    private String keywords;
    private BannerAdListener listener;

    public MoPubView(Context context) { super(context); }

    public void setAdUnitId(String adUnitId) { this.adUnitId = adUnitId; }

    public void setKeywords(String keywords) { this.keywords = keywords; }

    public void setBannerAdListener(BannerAdListener listener) { this.listener = listener; }

    public void loadAd() {
        final MoPubErrorCode error = adUnitId == null || adUnitId.isEmpty()
                ? MoPubErrorCode.MISSING_AD_UNIT_ID : MoPubErrorCode.NO_FILL;
        main.post(() -> {
            if (listener != null) listener.onBannerFailed(this, error);
        });
    }

    public void destroy() {
        main.removeCallbacksAndMessages(null);
        listener = null;
    }
}

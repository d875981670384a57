// Stand-in for the MoPub adapter for Google mediation: its class names the network extras, and
// BundleBuilder makes them.
package com.mopub.mobileads.dfp.adapters;

import android.os.Bundle;

public final class MoPubAdapter {
    public static final String PRIVACY_ICON_SIZE_DP = "privacy_icon_size_dp";

    public static final class BundleBuilder {
        private int privacyIconSizeDp;

        public BundleBuilder setPrivacyIconSize(int iconSizeDp) { this.privacyIconSizeDp = iconSizeDp; return this; }

        public Bundle build() {
            Bundle bundle = new Bundle();
            bundle.putInt(PRIVACY_ICON_SIZE_DP, privacyIconSizeDp);
            return bundle;
        }
    }
}

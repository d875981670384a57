// Stand-in for the MoPub SDK entry point: initialising has nothing to reach, so it finishes at once.
package com.mopub.common;

import android.content.Context;

public final class MoPub {
    private static SdkConfiguration configuration;

    private MoPub() {}

    public static void initializeSdk(Context context, SdkConfiguration sdkConfiguration, SdkInitializationListener listener) {
        configuration = sdkConfiguration;
        if (listener != null) listener.onInitializationFinished();
    }
}

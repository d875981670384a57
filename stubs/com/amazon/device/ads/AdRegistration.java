// Stand-in for Amazon Publisher Services' AdRegistration: holds the app key and switches; no
// Amazon server is reached from this machine.
package com.amazon.device.ads;

import android.content.Context;

public final class AdRegistration {
    private static AdRegistration instance;
    private static boolean geoLocation;
    private static boolean testing;
    private static boolean logging;

    private final String appKey;

    private AdRegistration(String appKey) { this.appKey = appKey; }

    public static synchronized AdRegistration getInstance(String appKey, Context context) {
        if (instance == null || !instance.appKey.equals(appKey)) instance = new AdRegistration(appKey);
        return instance;
    }

    /**
     * Like the two switches below, only stores a flag nothing here reads, while the real SDK acts
     * on it.
     */
    public static void useGeoLocation(boolean enable) { geoLocation = enable; }

    public static void enableTesting(boolean enable) { testing = enable; }

    public static void enableLogging(boolean enable) { logging = enable; }
}

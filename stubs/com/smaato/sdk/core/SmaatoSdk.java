// Stand-in for the Smaato SDK entry point: keeps the publisher id and GPS switch; no Smaato
// server is reached from this machine.
package com.smaato.sdk.core;

import android.app.Application;

public final class SmaatoSdk {
    private static String publisherId;
    private static boolean gpsEnabled;

    private SmaatoSdk() {}

    public static void init(Application application, String publisherId) { SmaatoSdk.publisherId = publisherId; }

    public static void setGPSEnabled(boolean enabled) { gpsEnabled = enabled; }
}

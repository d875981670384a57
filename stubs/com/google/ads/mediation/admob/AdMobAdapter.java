// Stand-in for the Google Mobile Ads AdMobAdapter: only its class names the network extras.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}

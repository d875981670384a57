// Stand-in for the Google Mobile Ads mediation MediationAdRequest handed to custom events.
package com.google.android.gms.ads.mediation;

public interface MediationAdRequest {
}

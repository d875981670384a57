// Stand-in for the MoPub SDK's MoPubErrorCode.
package com.mopub.mobileads;

public enum MoPubErrorCode {
    /**
     * MoPub's own enum has many more values than these five.
     */
    NO_FILL, NETWORK_TIMEOUT, NETWORK_INVALID_STATE, MISSING_AD_UNIT_ID, INTERNAL_ERROR
}

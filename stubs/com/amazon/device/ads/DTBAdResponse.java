// Stand-in for Amazon Publisher Services' DTBAdResponse: a bid as MoPub keywords.
package com.amazon.device.ads;

public class DTBAdResponse {
    private final String moPubKeywords;

    public DTBAdResponse(String moPubKeywords) { this.moPubKeywords = moPubKeywords; }

    public String getMoPubKeywords() { return moPubKeywords; }
}

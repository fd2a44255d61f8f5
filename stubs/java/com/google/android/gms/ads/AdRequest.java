// Stand-in for Google Mobile Ads' AdRequest (play-services-ads is not served at a matching
// version). It carries nothing; AdView and InterstitialAd never fill it.
package com.google.android.gms.ads;

public final class AdRequest {
    /** Error code the real library reports when the ad server has no ad to give. */
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}

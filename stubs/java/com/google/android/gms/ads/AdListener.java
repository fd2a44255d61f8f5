// Stand-in for Google Mobile Ads' AdListener (play-services-ads is not served at a matching
// version): only the callbacks ActivityMain overrides, empty by default.
package com.google.android.gms.ads;

public class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}

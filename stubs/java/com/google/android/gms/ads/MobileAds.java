// Stand-in for Google Mobile Ads (play-services-ads), which is not served at a version matching
// this code. There is no ad service here: initialization does nothing.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    private MobileAds() {
    }

    public static void initialize(Context context, String applicationCode) {
    }
}

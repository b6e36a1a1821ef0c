// Stand-in for Audience Network (an ad service that is not rebuilt here): no ads are fetched or shown.
package com.facebook.ads;

import android.content.Context;

public class AudienceNetworkAds {
    static boolean initialized = false;

    public static void initialize(Context context) {
        initialized = true;
    }

    // The stand-in runs no separate ads process.
    public static boolean isInAdsProcess(Context context) {
        return false;
    }
}

// Stand-in for Audience Network (an ad service that is not rebuilt here): no ads are fetched or shown.
package com.facebook.ads;

import android.content.Context;

public class AudienceNetworkAds {
    // Nothing to set up: the stand-in fetches no ads.
    public static void initialize(Context context) {
    }

    // The stand-in runs no separate ads process.
    public static boolean isInAdsProcess(Context context) {
        return false;
    }
}

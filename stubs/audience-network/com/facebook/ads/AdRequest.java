// Stand-in for Audience Network (an ad service that is not rebuilt here): no ads are fetched or shown.
package com.facebook.ads;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

/**
 * Answers a load on the main thread as the service would: loaded for a placement id, an error for
 * an empty one. The listener is read when the answer comes, so a destroyed ad hears nothing.
 */
class AdRequest {
    interface Source extends Ad {
        String getPlacementId();

        AdListener getListener();
    }

    static void load(final Source ad) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AdListener listener = ad.getListener();
                if (listener == null) {
                    return;
                }
                if (TextUtils.isEmpty(ad.getPlacementId())) {
                    listener.onError(ad, new AdError());
                } else {
                    listener.onAdLoaded(ad);
                }
            }
        });
    }
}

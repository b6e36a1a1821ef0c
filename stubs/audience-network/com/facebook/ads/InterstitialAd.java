// Stand-in for Audience Network (an ad service that is not rebuilt here): no ads are fetched or shown.
package com.facebook.ads;

import android.content.Context;

/** Shows nothing: show() reports the ad displayed, then dismissed. */
public class InterstitialAd implements AdRequest.Source {
    private final String placementId;
    private InterstitialAdListener listener;

    public InterstitialAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    public void setAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        AdRequest.load(this);
    }

    public boolean show() {
        if (listener == null) {
            return false;
        }
        listener.onInterstitialDisplayed(this);
        listener.onInterstitialDismissed(this);
        return true;
    }

    @Override
    public String getPlacementId() {
        return placementId;
    }

    @Override
    public AdListener getListener() {
        return listener;
    }

    public void destroy() {
        listener = null;
    }
}

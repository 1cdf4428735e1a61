/* Stand-in for Facebook Audience Network's InterstitialAd (ad services are not rebuilt here). */
package com.facebook.ads;

import android.content.Context;

import standin.AdNetworks;

public class InterstitialAd implements Ad {
    private InterstitialAdListener listener;
    private boolean loaded = false;

    public InterstitialAd(Context context, String placementId) {}

    public void setAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        final InterstitialAdListener l = listener;
        loaded = false;
        AdNetworks.answer(() -> {
            loaded = true;
            l.onAdLoaded(this);
        }, () -> l.onError(this, AdError.NO_FILL));
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    /**
     * Returns true even before any load, unlike Audience Network, which returns false then.
     */
    public boolean show() {
        AdNetworks.post(() -> listener.onInterstitialDisplayed(this), () -> listener.onInterstitialDismissed(this));
        return true;
    }

    public void destroy() {}
}

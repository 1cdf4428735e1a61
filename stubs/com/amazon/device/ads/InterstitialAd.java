/* Stand-in for Amazon Mobile Ads' InterstitialAd (ad services are not rebuilt here). */
package com.amazon.device.ads;

import android.content.Context;

import standin.AdNetworks;

public class InterstitialAd implements Ad {
    private AdListener listener;

    public InterstitialAd(Context context) {}

    public void setListener(AdListener listener) {
        this.listener = listener;
    }

    public boolean loadAd() {
        final AdListener l = listener;
        AdNetworks.answer(() -> l.onAdLoaded(this, new AdProperties()), () -> l.onAdFailedToLoad(this, AdError.NO_FILL));
        return true;
    }

    /**
     * Displays nothing and posts onAdDismissed at once, whereas Amazon's SDK shows the ad.
     */
    public boolean showAd() {
        AdNetworks.post(() -> listener.onAdDismissed(this));
        return true;
    }
}

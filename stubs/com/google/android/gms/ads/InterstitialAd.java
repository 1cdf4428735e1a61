/* Stand-in for AdMob's InterstitialAd (ad services are not rebuilt here). */
package com.google.android.gms.ads;

import android.content.Context;

import standin.AdNetworks;

public class InterstitialAd {
    private AdListener listener;

    public InterstitialAd(Context context) {}

    /**
     * Ignored here, whereas AdMob's loadAd throws when no unit id was set.
     */
    public void setAdUnitId(String adUnitId) {}

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        final AdListener l = listener;
        AdNetworks.answer(l::onAdLoaded, () -> l.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL));
    }

    public void show() {
        AdNetworks.post(listener::onAdOpened, listener::onAdClosed);
    }
}

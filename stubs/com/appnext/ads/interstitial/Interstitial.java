/* Stand-in for Appnext's Interstitial (ad services are not rebuilt here). */
package com.appnext.ads.interstitial;

import android.content.Context;

import com.appnext.core.AppnextError;
import com.appnext.core.callbacks.OnAdClosed;
import com.appnext.core.callbacks.OnAdError;
import com.appnext.core.callbacks.OnAdLoaded;
import com.appnext.core.callbacks.OnAdOpened;

import standin.AdNetworks;

public class Interstitial {
    private final String placementId;
    private OnAdError onError;
    private OnAdLoaded onLoaded;
    private OnAdOpened onOpened;
    private OnAdClosed onClosed;
    private boolean loaded = false;

    public Interstitial(Context context, String placementId) {
        this.placementId = placementId;
    }

    public void setOnAdErrorCallback(OnAdError callback) {
        onError = callback;
    }

    public void setOnAdLoadedCallback(OnAdLoaded callback) {
        onLoaded = callback;
    }

    public void setOnAdOpenedCallback(OnAdOpened callback) {
        onOpened = callback;
    }

    public void setOnAdClosedCallback(OnAdClosed callback) {
        onClosed = callback;
    }

    /**
     * Answers from the AdNetworks.fill switch, where Appnext's SDK requests an ad over the
     * network.
     */
    public void loadAd() {
        loaded = false;
        AdNetworks.answer(() -> {
            loaded = true;
            onLoaded.adLoaded(placementId);
        }, () -> onError.adError(AppnextError.NO_ADS));
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    /**
     * Displays nothing and posts opened, then closed, whereas Appnext's SDK shows the loaded ad.
     */
    public void showAd() {
        AdNetworks.post(onOpened::adOpened, onClosed::onAdClosed);
    }

    public void destroy() {}
}

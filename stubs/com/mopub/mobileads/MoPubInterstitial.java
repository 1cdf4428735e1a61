/* Stand-in for MoPub's MoPubInterstitial (ad services are not rebuilt here). */
package com.mopub.mobileads;

import android.app.Activity;

import standin.AdNetworks;

public class MoPubInterstitial {
    private InterstitialAdListener listener;
    private boolean ready = false;

    public interface InterstitialAdListener {
        void onInterstitialLoaded(MoPubInterstitial interstitial);

        void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode);

        void onInterstitialShown(MoPubInterstitial interstitial);

        void onInterstitialClicked(MoPubInterstitial interstitial);

        void onInterstitialDismissed(MoPubInterstitial interstitial);
    }

    public MoPubInterstitial(Activity activity, String adUnitId) {}

    public void setInterstitialAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    public void load() {
        final InterstitialAdListener l = listener;
        ready = false;
        AdNetworks.answer(() -> {
            ready = true;
            l.onInterstitialLoaded(this);
        }, () -> l.onInterstitialFailed(this, MoPubErrorCode.NO_FILL));
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Always returns true and posts shown then dismissed, even with nothing loaded; MoPub returns
     * false when not ready.
     */
    public boolean show() {
        AdNetworks.post(() -> listener.onInterstitialShown(this), () -> listener.onInterstitialDismissed(this));
        return true;
    }

    public void destroy() {}
}

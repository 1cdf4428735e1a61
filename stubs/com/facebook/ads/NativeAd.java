/* Stand-in for Facebook Audience Network's NativeAd (ad services are not rebuilt here): keeps its placement id. */
package com.facebook.ads;

import android.content.Context;

import standin.AdNetworks;

public class NativeAd implements Ad {
    private final String placementId;
    private NativeAdListener listener;

    public NativeAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    public void setAdListener(NativeAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        final NativeAdListener l = listener;
        AdNetworks.answer(() -> l.onAdLoaded(this), () -> l.onError(this, AdError.NO_FILL));
    }

    public void destroy() {}
}

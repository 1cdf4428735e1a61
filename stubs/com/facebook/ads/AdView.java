/* Stand-in for Facebook Audience Network's banner view (ad services are not rebuilt here): a plain view. */
package com.facebook.ads;

import android.content.Context;
import android.view.View;

import standin.AdNetworks;

public class AdView extends View implements Ad {
    private AdListener listener;

    /**
     * The placement id and size are ignored here, unlike Audience Network.
     */
    public AdView(Context context, String placementId, AdSize size) {
        super(context);
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        final AdListener l = listener;
        AdNetworks.answer(() -> l.onAdLoaded(this), () -> l.onError(this, AdError.NO_FILL));
    }

    public void destroy() {}
}

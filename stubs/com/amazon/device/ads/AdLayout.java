/* Stand-in for Amazon Mobile Ads' banner layout (ad services are not rebuilt here): a plain view. */
package com.amazon.device.ads;

import android.app.Activity;
import android.view.View;

import standin.AdNetworks;

public class AdLayout extends View implements Ad {
    private AdListener listener;

    /**
     * The size is ignored here and the view stays blank, unlike Amazon's banner.
     */
    public AdLayout(Activity activity, AdSize size) {
        super(activity);
    }

    public void setListener(AdListener listener) {
        this.listener = listener;
    }

    public boolean loadAd(AdTargetingOptions options) {
        final AdListener l = listener;
        AdNetworks.answer(() -> l.onAdLoaded(this, new AdProperties()), () -> l.onAdFailedToLoad(this, AdError.NO_FILL));
        return true;
    }

    public void destroy() {}
}

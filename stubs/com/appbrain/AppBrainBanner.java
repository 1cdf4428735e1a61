/* Stand-in for AppBrain's banner view (ad services are not rebuilt here): a plain view. */
package com.appbrain;

import android.content.Context;
import android.view.View;

import standin.AdNetworks;

public class AppBrainBanner extends View {
    private BannerListener listener;

    public AppBrainBanner(Context context) {
        super(context);
    }

    public void setBannerListener(BannerListener listener) {
        this.listener = listener;
    }

    public void requestAd() {
        final BannerListener l = listener;
        AdNetworks.answer(() -> l.onAdRequestDone(true), () -> l.onAdRequestDone(false));
    }
}

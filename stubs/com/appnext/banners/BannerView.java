/* Stand-in for Appnext's banner view (ad services are not rebuilt here): a plain view. */
package com.appnext.banners;

import android.content.Context;
import android.view.View;

import com.appnext.core.AppnextError;

import standin.AdNetworks;

public class BannerView extends View {
    private String placementId;
    private BannerListener listener;

    public BannerView(Context context) {
        super(context);
    }

    public void setPlacementId(String placementId) {
        this.placementId = placementId;
    }

    /**
     * Ignored in this stub, unlike Appnext, which sizes the banner by it.
     */
    public void setBannerSize(BannerSize size) {}

    public void setBannerListener(BannerListener listener) {
        this.listener = listener;
    }

    public void loadAd(BannerAdRequest request) {
        final BannerListener l = listener;
        AdNetworks.answer(() -> l.onAdLoaded(placementId), () -> l.onError(new AppnextError(AppnextError.NO_ADS)));
    }

    public void destroy() {}
}

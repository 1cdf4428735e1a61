/* Stand-in for Appnext's BannerListener (ad services are not rebuilt here). */
package com.appnext.banners;

import com.appnext.core.AppnextError;

public class BannerListener {
    public void onError(AppnextError appnextError) {}

    public void onAdLoaded(String bannerId) {}

    public void adImpression() {}

    public void onAdClicked() {}
}

/* Stand-in for Facebook Audience Network's NativeBannerAd (ad services are not rebuilt here). */
package com.facebook.ads;

import android.content.Context;

public class NativeBannerAd extends NativeAd {
    public NativeBannerAd(Context context, String placementId) {
        super(context, placementId);
    }
}

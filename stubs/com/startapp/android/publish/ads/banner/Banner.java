/* Stand-in for StartApp's banner view (ad services are not rebuilt here): a plain view that loads when made. */
package com.startapp.android.publish.ads.banner;

import android.app.Activity;
import android.view.View;

import standin.AdNetworks;

public class Banner extends View {
    public Banner(Activity activity, final BannerListener listener) {
        super(activity);
        AdNetworks.answer(() -> listener.onReceiveAd(this), () -> listener.onFailedToReceiveAd(this));
    }
}

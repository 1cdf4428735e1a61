/* Stand-in for AdMob's banner view (ad services are not rebuilt here): a plain view. */
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

import standin.AdNetworks;

public class AdView extends View {
    private AdListener listener;

    public AdView(Context context) {
        super(context);
    }

    /**
     * The size and unit id are ignored here, whereas AdMob's loadAd throws when either is unset.
     */
    public void setAdSize(AdSize size) {}

    public void setAdUnitId(String adUnitId) {}

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(final AdRequest request) {
        final AdListener l = listener;
        AdNetworks.answer(l::onAdLoaded, () -> l.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL));
    }

    public void pause() {}

    public void resume() {}

    public void destroy() {}
}

/* Stand-in for MoPub's banner view (ad services are not rebuilt here): a plain view. */
package com.mopub.mobileads;

import android.content.Context;
import android.view.View;

import standin.AdNetworks;

public class MoPubView extends View {
    private BannerAdListener listener;

    public interface BannerAdListener {
        void onBannerLoaded(MoPubView banner);

        void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode);

        void onBannerClicked(MoPubView banner);

        void onBannerExpanded(MoPubView banner);

        void onBannerCollapsed(MoPubView banner);
    }

    public MoPubView(Context context) {
        super(context);
    }

    /**
     * Ignores the id, unlike MoPub, which needs it set before loadAd.
     */
    public void setAdUnitId(String adUnitId) {}

    public void setBannerAdListener(BannerAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        final BannerAdListener l = listener;
        AdNetworks.answer(() -> l.onBannerLoaded(this), () -> l.onBannerFailed(this, MoPubErrorCode.NO_FILL));
    }

    public void destroy() {}
}

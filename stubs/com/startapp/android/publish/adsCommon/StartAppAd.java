/* Stand-in for StartApp's StartAppAd (ad services are not rebuilt here). */
package com.startapp.android.publish.adsCommon;

import android.content.Context;

import com.startapp.android.publish.adsCommon.adListeners.AdDisplayListener;
import com.startapp.android.publish.adsCommon.adListeners.AdEventListener;

import standin.AdNetworks;

public class StartAppAd extends Ad {
    private static boolean splashDisabled = false;
    private boolean ready = false;

    public enum AdMode { AUTOMATIC }

    public StartAppAd(Context context) {}

    public static void disableSplash() {
        splashDisabled = true;
    }

    public boolean loadAd(AdMode mode, final AdEventListener listener) {
        ready = false;
        AdNetworks.answer(() -> {
            ready = true;
            listener.onReceiveAd(this);
        }, () -> listener.onFailedToReceiveAd(this));
        return true;
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Always returns true and posts displayed then hidden, even with no ad loaded; StartApp
     * returns false without a ready ad.
     */
    public boolean showAd(final AdDisplayListener listener) {
        AdNetworks.post(() -> listener.adDisplayed(this), () -> listener.adHidden(this));
        return true;
    }
}

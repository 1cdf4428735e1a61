/* Stand-in for AppBrain's BannerListener (ad services are not rebuilt here). */
package com.appbrain;

public interface BannerListener {
    void onClick();

    void onAdRequestDone(boolean adShown);
}

/* Stand-in for Facebook Audience Network's NativeAdListener (ad services are not rebuilt here). */
package com.facebook.ads;

public interface NativeAdListener extends AdListener {
    void onMediaDownloaded(Ad ad);
}

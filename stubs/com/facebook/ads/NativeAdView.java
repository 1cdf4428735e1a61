/* Stand-in for Facebook Audience Network's NativeAdView (ad services are not rebuilt here): renders a plain view. */
package com.facebook.ads;

import android.content.Context;
import android.view.View;

public class NativeAdView {
    public enum Type { HEIGHT_300, HEIGHT_400 }

    /**
     * A blank view here, unlike Audience Network's rendered ad.
     */
    public static View render(Context context, NativeAd ad, Type type) {
        return new View(context);
    }
}

/* Stand-in for Amazon Mobile Ads' AdSize (ad services are not rebuilt here). */
package com.amazon.device.ads;

public final class AdSize {
    public static final AdSize SIZE_320x50 = new AdSize();

    private AdSize() {}
}

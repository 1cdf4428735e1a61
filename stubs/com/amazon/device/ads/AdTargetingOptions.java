/* Stand-in for Amazon Mobile Ads' AdTargetingOptions (ad services are not rebuilt here). */
package com.amazon.device.ads;

public class AdTargetingOptions {
    private boolean geoLocation = false;

    public AdTargetingOptions enableGeoLocation(boolean enable) {
        geoLocation = enable;
        return this;
    }
}

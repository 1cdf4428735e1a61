/* Stand-in for Amazon Mobile Ads' AdError (ad services are not rebuilt here). */
package com.amazon.device.ads;

public class AdError {
    static final AdError NO_FILL = new AdError();

    private AdError() {}
}

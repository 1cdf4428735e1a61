/* Stand-in for Amazon Mobile Ads' AdProperties (ad services are not rebuilt here). */
package com.amazon.device.ads;

public class AdProperties {
    AdProperties() {}
}

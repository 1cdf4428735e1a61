/* Stand-in for Amazon Mobile Ads' Ad (ad services are not rebuilt here). */
package com.amazon.device.ads;

public interface Ad {}

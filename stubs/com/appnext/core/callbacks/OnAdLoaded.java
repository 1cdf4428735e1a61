/* Stand-in for Appnext's OnAdLoaded callback (ad services are not rebuilt here). */
package com.appnext.core.callbacks;

public interface OnAdLoaded {
    void adLoaded(String bannerId);
}

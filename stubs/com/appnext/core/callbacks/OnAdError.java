/* Stand-in for Appnext's OnAdError callback (ad services are not rebuilt here). */
package com.appnext.core.callbacks;

public interface OnAdError {
    void adError(String error);
}

/* Stand-in for Appnext's OnAdClosed callback (ad services are not rebuilt here). */
package com.appnext.core.callbacks;

public interface OnAdClosed {
    void onAdClosed();
}

/* Stand-in for Appnext's OnAdOpened callback (ad services are not rebuilt here). */
package com.appnext.core.callbacks;

public interface OnAdOpened {
    void adOpened();
}

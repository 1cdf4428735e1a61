/* Stand-in for MoPub's SdkInitializationListener (ad services are not rebuilt here). */
package com.mopub.common;

public interface SdkInitializationListener {
    void onInitializationFinished();
}

/* Stand-in for AppBrain's InterstitialBuilder (ad services are not rebuilt here): shows nothing, calls nothing back. */
package com.appbrain;

import android.content.Context;

public class InterstitialBuilder {
    private InterstitialBuilder() {}

    public static InterstitialBuilder create() {
        return new InterstitialBuilder();
    }

    public boolean show(Context context) {
        return false;
    }
}

/* Stand-in for AdMob's MobileAds (ad services are not rebuilt here): keeps the app id. */
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    private static String applicationId;

    public static void initialize(Context context, String appId) {
        applicationId = appId;
    }
}

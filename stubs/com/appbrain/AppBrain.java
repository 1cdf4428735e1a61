/* Stand-in for AppBrain's SDK entry (ad services are not rebuilt here). */
package com.appbrain;

import android.content.Context;

public class AppBrain {
    private static Context appContext;

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }
}

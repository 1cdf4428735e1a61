/* Stand-in for Appnext's SDK entry (ad services are not rebuilt here). */
package com.appnext.base;

import android.content.Context;

public class Appnext {
    private static Context appContext;

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }
}

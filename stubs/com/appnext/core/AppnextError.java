/* Stand-in for Appnext's AppnextError (ad services are not rebuilt here). */
package com.appnext.core;

public class AppnextError {
    public static final String NO_ADS = "No Ads";
    private final String message;

    public AppnextError(String message) {
        this.message = message;
    }
}

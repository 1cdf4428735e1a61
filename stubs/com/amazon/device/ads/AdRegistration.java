/* Stand-in for Amazon Mobile Ads' AdRegistration (ad services are not rebuilt here): keeps what it is given. */
package com.amazon.device.ads;

public class AdRegistration {
    private static String appKey;
    private static boolean logging;
    private static boolean testing;

    public static void setAppKey(String key) {
        appKey = key;
    }

    public static void enableLogging(boolean enable) {
        logging = enable;
    }

    public static void enableTesting(boolean enable) {
        testing = enable;
    }
}

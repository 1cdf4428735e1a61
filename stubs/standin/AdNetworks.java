/*
 * Shared switch of the ad SDK stand-ins in stubs/ (ad services are not rebuilt here): no ad
 * network answers, so every load answers "no fill" unless a test's own call sets fill.
 */
package standin;

import android.os.Handler;
import android.os.Looper;

public final class AdNetworks {
    /** Off by default: loads answer failed. On: loads answer loaded. */
    public static boolean fill = false;

    private AdNetworks() {}

    /** Posts loaded or failed to the main thread, as the switch stands at the load. */
    public static void answer(Runnable loaded, Runnable failed) {
        post(fill ? loaded : failed);
    }

    /** Posts the steps to the main thread, in order. */
    public static void post(Runnable... steps) {
        Handler handler = new Handler(Looper.getMainLooper());
        for (Runnable step : steps) {
            handler.post(step);
        }
    }
}

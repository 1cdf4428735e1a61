/*
 * Runs a waterfall of interstitial ad networks described by a JSON config. applyConfig splits the
 * network names and ids into parallel arrays. showAd loads the entry at the current index, and
 * every load failure calls advance, which tries the next entry until the list runs out and
 * onAllFailed fires. index, lastExcluded and showOnLoad persist between calls, so each retry
 * reuses the exclusions and show flag of the last showAd. The nested CrossPromoDialog builds a
 * promo dialog from a localized config block and downloads its image on a background task; it runs
 * either as a "cross" waterfall step or at random from showCross. configure must run before show,
 * and destroy releases the ad objects held for three networks.
 */
package com.tortania.memorycleaner;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amazon.device.ads.AdProperties;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.DefaultAdListener;
import com.appbrain.AppBrain;
import com.appbrain.InterstitialBuilder;
import com.appnext.ads.interstitial.Interstitial;
import com.appnext.core.callbacks.OnAdClosed;
import com.appnext.core.callbacks.OnAdError;
import com.appnext.core.callbacks.OnAdLoaded;
import com.appnext.core.callbacks.OnAdOpened;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.startapp.android.publish.adsCommon.StartAppAd;
import com.startapp.android.publish.adsCommon.adListeners.AdDisplayListener;
import com.startapp.android.publish.adsCommon.adListeners.AdEventListener;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class InterstitialManager {

    private final Activity activity;
    /**
     * Position in the parallel name/id arrays; advance resets it to 0 once it passes the end, so a
     * later show starts again from the first network.
     */
    private int index = 0;
    /**
     * Parallel arrays where entry i of each describes one network; showAd does nothing when either
     * is null or their lengths differ.
     */
    private String[] interstitialNames = null, interstitialIds = null;
    /**
     * Written by each loadNetwork case with the SDK object just loaded, or null for "appbrain" and
     * unknown names.
     */
    private Object currentAd = null;
    private InterstitialListener listener = null;
    private CrossPromoDialog crossPromo = null;
    private MoPubInterstitial mopubAd = null;
    private InterstitialAd facebookAd = null;
    private Interstitial appnextAd = null;
    /**
     * Set false when a network load starts and true when advance runs past the last entry.
     */
    private AtomicBoolean exhausted = new AtomicBoolean(false);
    /**
     * Arguments of the most recent showAd, kept so advance can retry the next network with the
     * same exclusions and show flag.
     */
    private String[] lastExcluded = null;
    private boolean showOnLoad = true;

    //region Interfaces
    public interface InterstitialListener {
        void onLoaded();
        /**
         * advance runs before onFailed in every failure path, so when the last network fails the
         * listener gets onAllFailed before that network's onFailed.
         */
        void onFailed();
        void onShown();
        void onLeftApp();
        void onClosed();
        void onAllFailed();
    }

    private interface CrossPromoListener {
        /**
         * onSuccess fires once the promo image has downloaded; onFailure fires when the download
         * yields no drawable.
         */
        void onSuccess();
        void onFailure();
    }
    //endregion

    //region Constructor & Configuration

    public InterstitialManager(Activity activity) {
        this.activity = activity;
    }

    public void setListener(InterstitialListener listener) {
        this.listener = listener;
    }

    /**
     * Applies the config, may start a separate start interstitial, and returns this for chaining.
     */
    public InterstitialManager configure(JSONObject config) {
        return applyConfig(config, null, true);
    }

    /**
     * layout is shown while the start interstitial runs and hidden when it closes, when every
     * network fails, or at once if the config has no "startInterstitial".
     */
    public InterstitialManager configure(JSONObject config, View layout) {
        return applyConfig(config, layout, true);
    }

    private InterstitialManager applyConfig(JSONObject config, View viewLayout, boolean includeStartInterstitial) {
        // Default separator is one space, and "split" overrides it; String.split treats it as a
        // regular expression, so "mopub admob" becomes ["mopub","admob"].
        String split = " ";
        try {
            split = config.getString("split");
        } catch (Exception e) { e.printStackTrace(); }

        try {
            // A missing key leaves the array null, which makes every later showAd return at once.
            interstitialNames = config.getString("interstitials").split(split);
        } catch (Exception e) { e.printStackTrace(); interstitialNames = null; }

        try {
            interstitialIds = config.getString("interstitialIds").split(split);
        } catch (Exception e) { e.printStackTrace(); interstitialIds = null; }

        // The "cross" block is optional; when it is missing or invalid, crossPromo keeps its
        // previous value, null on the first call.
        try {
            JSONObject crossPromoConfig = config.getJSONObject("cross");
            crossPromo = new CrossPromoDialog(activity).setConfig(crossPromoConfig);
        } catch (Exception e) { e.printStackTrace(); }

        // A percentage chance: with 30, nextInt(100) yields 0..99 and values 0..29 pass, about
        // 30%; 0 or a missing key never shows, and 100 or more always shows.
        int showCrossProb = 0;
        try { showCrossProb = config.getInt("showCross"); } catch (Exception e) { showCrossProb = 0; }
        if (new Random().nextInt(100) < showCrossProb) {
            showCross();
        }

        if (includeStartInterstitial) {
            if (config.has("startInterstitial")) {
                try {
                    JSONObject startInterstitialConfig = config.getJSONObject("startInterstitial");
                    // The start interstitial is an independent manager with its own index, arrays
                    // and listener, sharing only the activity and layout.
                    InterstitialManager startInterstitial = new InterstitialManager(activity);
                    // Use false to avoid recursive start interstitial
                    startInterstitial.applyConfig(startInterstitialConfig, viewLayout, false);

                    // loadingId names a view in the activity, with 0 meaning none; showLoading
                    // decides whether that view and the layout are visible while the ad loads.
                    int loadingId = 0;
                    boolean showLoading = false;
                    try { loadingId = startInterstitialConfig.getInt("loadingId"); } catch (Exception e) { loadingId = 0; }
                    try { showLoading = startInterstitialConfig.getBoolean("showLoading"); } catch (Exception e) { showLoading = false; }

                    // Final copies so the anonymous listener below can capture them.
                    final int loadingViewId = loadingId;
                    final boolean loading = showLoading;
                    try {
                        // An id with no matching view makes findViewById return null, and the
                        // resulting exception is absorbed by the catch below.
                        if (loadingId != 0) {
                            if (showLoading) {
                                activity.findViewById(loadingId).setVisibility(View.VISIBLE);
                            } else {
                                activity.findViewById(loadingId).setVisibility(View.GONE);
                            }
                        }
                        if (viewLayout != null) {
                            if (showLoading) {
                                viewLayout.setVisibility(View.VISIBLE);
                            } else {
                                viewLayout.setVisibility(View.GONE);
                            }
                        }
                    } catch (Exception ex) { ex.printStackTrace(); }

                    // Only onClosed and onAllFailed act; both post to the UI thread so the view
                    // changes and destroy run there whatever thread the SDK callback arrives on.
                    startInterstitial.setListener(new InterstitialListener() {
                        @Override public void onLoaded() {}
                        @Override public void onFailed() {}
                        @Override public void onShown() {}
                        @Override public void onLeftApp() {}
                        @Override public void onClosed() {
                            activity.runOnUiThread(new Runnable() {
                                @Override public void run() {
                                    if (viewLayout != null) { try { viewLayout.setVisibility(View.GONE); } catch (Exception ex) {} }
                                    // The loading view is hidden only if it was made visible
                                    // above, while the layout is hidden unconditionally.
                                    if (loading && loadingViewId != 0) { try { activity.findViewById(loadingViewId).setVisibility(View.GONE); } catch (Exception ex) {} }
                                    startInterstitial.destroy();
                                }
                            });
                        }
                        @Override public void onAllFailed() {
                            System.out.println("startinterstitial all failed");
                            activity.runOnUiThread(new Runnable() {
                                @Override public void run() {
                                    if (viewLayout != null) { try { viewLayout.setVisibility(View.GONE); } catch (Exception ex) {} }
                                    if (loading && loadingViewId != 0) { try { activity.findViewById(loadingViewId).setVisibility(View.GONE); } catch (Exception ex) {} }
                                    startInterstitial.destroy();
                                }
                            });
                        }
                    });
                    // Starts the nested waterfall at index 0 with no exclusions, showing the first
                    // ad that loads.
                    startInterstitial.show();
                } catch (Exception e2) {
                    e2.printStackTrace();
                    // Any failure while setting up the start interstitial hides the layout so it
                    // is not left on screen.
                    if (viewLayout != null) viewLayout.setVisibility(View.GONE);
                }
            } else {
                // Without a "startInterstitial" block there is nothing to wait for, so the layout
                // is hidden right away.
                if (viewLayout != null) viewLayout.setVisibility(View.GONE);
            }
        }
        return this;
    }

    /**
     * Example: names ["mopub","admob"] with index 1 failing makes index 2, which skips the retry,
     * marks the list exhausted, resets index to 0 and reports onAllFailed. When the retried entry
     * is itself excluded, showAd calls advance again, so consecutive excluded entries are skipped
     * in one chain. A nested call that exhausts the list resets index to 0 first, so the check
     * below fails here and onAllFailed fires only once.
     */
    private void advance() {
        index++;
        if (index < interstitialNames.length) showAd(lastExcluded, showOnLoad);
        if (index >= interstitialNames.length) {
            exhausted.set(true);
            index = 0;
            if (listener != null) listener.onAllFailed();
        }
    }
    //endregion

    //region Show / Ad loading

    public void showAd(final String[] excludedNetworks, final boolean showOnLoad) {
        lastExcluded = excludedNetworks;
        this.showOnLoad = showOnLoad;

        // In this guard case no listener callback fires at all, so a caller waiting for
        // onAllFailed gets nothing.
        if (interstitialNames == null || interstitialIds == null ||
                interstitialNames.length != interstitialIds.length ||
                index >= interstitialNames.length) {
            return;
        }

        if (excludedNetworks != null && excludedNetworks.length > 0) {
            for (String ex : excludedNetworks) {
                // Exclusions match network names exactly, including case.
                if (ex.equals(interstitialNames[index])) {
                    advance();
                    return;
                }
            }
        }

        exhausted.set(false);
        loadNetwork(interstitialNames[index], interstitialIds[index], showOnLoad);
    }

    public void show() { showAd(null, true); }

    /**
     * Each case builds that network's ad object, wires its callbacks to the listener and starts
     * the load. On success it shows the ad if show is set and the ad is ready, then reports
     * onLoaded; on failure it calls advance and then onFailed.
     */
    private void loadNetwork(final String name, final String id, final boolean show) {
        switch (name) {
            case "mopub":
                mopubAd = new MoPubInterstitial(activity, id);
                mopubAd.setInterstitialAdListener(new MoPubInterstitial.InterstitialAdListener() {
                    @Override public void onInterstitialLoaded(MoPubInterstitial interstitial) {
                        // With show false the loaded ad is only reported through onLoaded and kept
                        // in mopubAd.
                        if (show && interstitial.isReady()) interstitial.show();
                        if (listener != null) listener.onLoaded();
                    }
                    @Override public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
                        advance();
                        if (listener != null) listener.onFailed();
                    }
                    @Override public void onInterstitialShown(MoPubInterstitial interstitial) {
                        if (listener != null) listener.onShown();
                    }
                    @Override public void onInterstitialClicked(MoPubInterstitial interstitial) {}
                    @Override public void onInterstitialDismissed(MoPubInterstitial interstitial) {
                        if (listener != null) listener.onClosed();
                    }
                });
                mopubAd.load();
                currentAd = mopubAd;
                break;

            case "facebook":
                facebookAd = new InterstitialAd(activity, id);
                facebookAd.setAdListener(new InterstitialAdListener() {
                    @Override public void onError(Ad ad, AdError adError) {
                        advance();
                        if (listener != null) listener.onFailed();
                    }
                    @Override public void onAdLoaded(Ad ad) {
                        InterstitialAd interstitial = (InterstitialAd) ad;
                        if (show && interstitial.isAdLoaded()) {
                            // Exceptions from show are swallowed, and onLoaded is still reported.
                            try { interstitial.show(); } catch (Exception e) {}
                        }
                        if (listener != null) listener.onLoaded();
                    }
                    @Override public void onAdClicked(Ad ad) {}
                    @Override public void onLoggingImpression(Ad ad) {}
                    @Override public void onInterstitialDisplayed(Ad ad) {
                        if (listener != null) listener.onShown();
                    }
                    @Override public void onInterstitialDismissed(Ad ad) {
                        if (listener != null) listener.onClosed();
                    }
                });
                facebookAd.loadAd();
                currentAd = facebookAd;
                break;

            case "appnext":
                appnextAd = new Interstitial(activity, id);
                // All callbacks are registered before loadAd so no result can arrive before its
                // handler is in place.
                appnextAd.setOnAdErrorCallback(new OnAdError() { @Override public void adError(String s) { advance(); if (listener != null) listener.onFailed(); } });
                appnextAd.setOnAdLoadedCallback(new OnAdLoaded() { @Override public void adLoaded(String s) {
                    if (show && appnextAd.isAdLoaded()) appnextAd.showAd();
                    if (listener != null) listener.onLoaded();
                }});
                appnextAd.setOnAdOpenedCallback(new OnAdOpened() { @Override public void adOpened() { if (listener != null) listener.onShown(); }});
                appnextAd.setOnAdClosedCallback(new OnAdClosed() { @Override public void onAdClosed() { if (listener != null) listener.onClosed(); }});
                appnextAd.loadAd();
                currentAd = appnextAd;
                break;

            case "amazon":
                try {
                    AdRegistration.enableLogging(true);
                    AdRegistration.enableTesting(true);
                    // This network takes the id as an app key instead of an ad unit id on the ad
                    // object.
                    AdRegistration.setAppKey(id);
                } catch (Exception e) { e.printStackTrace(); }
                final com.amazon.device.ads.InterstitialAd amazonAd = new com.amazon.device.ads.InterstitialAd(activity);
                // Only the two load-result callbacks are overridden here, so this listener relays
                // just onLoaded and onFailed.
                amazonAd.setListener(new DefaultAdListener() {
                    @Override public void onAdLoaded(com.amazon.device.ads.Ad ad, AdProperties adProperties) {
                        com.amazon.device.ads.InterstitialAd interstitialAd = (com.amazon.device.ads.InterstitialAd) ad;
                        if (show) interstitialAd.showAd();
                        if (listener != null) listener.onLoaded();
                    }
                    @Override public void onAdFailedToLoad(com.amazon.device.ads.Ad ad, com.amazon.device.ads.AdError adError) {
                        advance();
                        if (listener != null) listener.onFailed();
                    }
                });
                amazonAd.loadAd();
                currentAd = amazonAd;
                break;

            case "admob":
                final com.google.android.gms.ads.InterstitialAd admobAd = new com.google.android.gms.ads.InterstitialAd(activity);
                admobAd.setAdUnitId(id);
                admobAd.setAdListener(new com.google.android.gms.ads.AdListener() {
                    // The only case in the switch that relays onLeftApp.
                    @Override public void onAdFailedToLoad(int i) { advance(); if (listener != null) listener.onFailed(); }
                    @Override public void onAdLoaded() { if (show) admobAd.show(); if (listener != null) listener.onLoaded(); }
                    @Override public void onAdOpened() { if (listener != null) listener.onShown(); }
                    @Override public void onAdLeftApplication() { if (listener != null) listener.onLeftApp(); }
                    @Override public void onAdClosed() { if (listener != null) listener.onClosed(); }
                });
                com.google.android.gms.ads.AdRequest adRequest;
                // When both AdsManager checks are false, the request carries the "npa"=1 extras
                // bundle that asks for non-personalized ads; otherwise a plain request is built.
                if (!AdsManager.isConsentGiven() && !AdsManager.isPersonalizedAds()) {
                    Bundle ex = new Bundle();
                    ex.putString("npa", "1");
                    adRequest = new com.google.android.gms.ads.AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, ex).build();
                } else {
                    adRequest = new com.google.android.gms.ads.AdRequest.Builder().build();
                }
                admobAd.loadAd(adRequest);
                currentAd = admobAd;
                break;

            case "appbrain":
                try { AppBrain.init(activity); } catch (Exception e) { e.printStackTrace(); }
                // Shows immediately whatever the show flag is and registers no callbacks, so
                // neither the listener nor advance runs for this entry and the waterfall stops
                // here.
                InterstitialBuilder.create().show(activity);
                currentAd = null;
                break;

            case "startapp":
                // A disabled network counts as a load failure: advance, then onFailed.
                if (!AdsManager.isStartAppEnabled()) {
                    advance();
                    if (listener != null) listener.onFailed();
                    break;
                }
                final StartAppAd startAppAd = new StartAppAd(activity);
                startAppAd.loadAd(StartAppAd.AdMode.AUTOMATIC, new AdEventListener() {
                    @Override public void onReceiveAd(com.startapp.android.publish.adsCommon.Ad ad) {
                        if (show && startAppAd.isReady()) {
                            try {
                                startAppAd.showAd(new AdDisplayListener() {
                                    @Override public void adHidden(com.startapp.android.publish.adsCommon.Ad ad) { if (listener != null) listener.onClosed(); }
                                    @Override public void adDisplayed(com.startapp.android.publish.adsCommon.Ad ad) { if (listener != null) listener.onShown(); }
                                    @Override public void adClicked(com.startapp.android.publish.adsCommon.Ad ad) {}
                                    // A failure to display is reported as onClosed so the caller's
                                    // close handling still runs; the catch below does the same for
                                    // exceptions.
                                    @Override public void adNotDisplayed(com.startapp.android.publish.adsCommon.Ad ad) { if (listener != null) listener.onClosed(); }
                                });
                            } catch (Exception e) {
                                e.printStackTrace();
                                if (listener != null) listener.onClosed();
                            }
                        }
                        if (listener != null) listener.onLoaded();
                    }
                    @Override public void onFailedToReceiveAd(com.startapp.android.publish.adsCommon.Ad ad) {
                        advance();
                        if (listener != null) listener.onFailed();
                    }
                });
                currentAd = startAppAd;
                break;

            case "cross":
                if (crossPromo != null) {
                    // On any entry but the last, the promo is shown only on a random roll below
                    // prob: with prob 20, rolls 0..19 build the promo and 20..99 skip to the next
                    // network. The last entry always tries the promo. This path never calls the
                    // listener's onLoaded, onShown or onClosed, and its setListener replaces any
                    // listener set by showCross.
                    if (index < interstitialNames.length - 1 && new Random().nextInt(100) >= crossPromo.getProb()) {
                        advance();
                    } else {
                        crossPromo.setListener(new CrossPromoListener() {
                            @Override public void onSuccess() { if (show) crossPromo.showDialog(); }
                            @Override public void onFailure() { advance(); }
                        });
                        crossPromo.buildViews();
                    }
                } else {
                    // With no cross config the entry is skipped like a failed network.
                    advance();
                }
                break;

            // Unknown network names are skipped.
            default:
                currentAd = null;
                advance();
                break;
        }
    }

    /**
     * Only these three networks' objects are released here; the null checks let this run before
     * any load.
     */
    public void destroy() {
        if (mopubAd != null) mopubAd.destroy();
        if (facebookAd != null) facebookAd.destroy();
        if (appnextAd != null) appnextAd.destroy();
    }

    /**
     * Shows the promo dialog unless the promoted app is already installed. The dialog is shown as
     * soon as the image arrives, independent of any show flag.
     */
    public void showCross() {
        if (crossPromo != null) {
            try {
                String pkg = crossPromo.link.replace("market://details?id=", "").replaceAll("&ref.*", "");
                if (AdsManager.isAppInstalled(activity, pkg)) return;
            } catch (Exception e) { e.printStackTrace(); }
            crossPromo.setListener(new CrossPromoListener() {
                @Override public void onSuccess() { crossPromo.showDialog(); }
                @Override public void onFailure() {}
            });
            crossPromo.buildViews();
        }
    }
    //endregion

    //region CrossPromoDialog

    private class CrossPromoDialog {
        private final Activity activity;
        /**
         * title and text default to empty so showDialog leaves them out when absent, while
         * imageUrl and link stay null until parsed.
         */
        private String text = "", title = "", imageUrl = null, link = null;
        /**
         * Image size as a percentage of the shorter screen side: 0 omits the image, and a negative
         * value such as the default -1 lets the image wrap its content.
         */
        private int size = -1;
        private TextView textView = null, titleView = null;
        private ImageLoaderView imageView = null;
        private AlertDialog dialog = null;
        /**
         * Written through the synchronized setter, both from buildViews and from the download
         * task's post-execute step.
         */
        private boolean loaded = false;
        private JSONObject config = null;
        /**
         * Percentage used by the "cross" waterfall step to decide whether the promo appears.
         */
        private int prob = 0;
        /**
         * Each setListener replaces it, so only the most recently registered listener receives the
         * download result.
         */
        CrossPromoListener listener = null;

        public CrossPromoDialog(Activity activity) {
            this.activity = activity;
        }

        private synchronized void setLoaded(boolean val) { loaded = val; }

        protected void setListener(CrossPromoListener listener) { this.listener = listener; }

        public int getProb() { return prob; }

        public CrossPromoDialog setConfig(JSONObject config) {
            this.config = config;
            parseConfig();
            return this;
        }

        /**
         * prob and size come from the "interstitial" block itself and the strings from its
         * localized sub-block. If "interstitial" is missing, cfg is null, the getInt calls throw,
         * and the defaults remain. The four strings are read in one try, so a missing key stops
         * there: without "link", title and text are set but link and imageUrl stay null.
         */
        private void parseConfig() {
            JSONObject cfg = null, lc = null;
            try {
                cfg = config.getJSONObject("interstitial");
                lc = localize(cfg);
            } catch (Exception e) { e.printStackTrace(); }
            try { prob = cfg.getInt("prob"); } catch (Exception e) { e.printStackTrace(); }
            try { size = cfg.getInt("size"); } catch (Exception e) { e.printStackTrace(); }
            if (lc != null) {
                try {
                    title = lc.getString("title");
                    text = lc.getString("text");
                    link = lc.getString("link");
                    imageUrl = lc.getString("image");
                } catch (Exception e) { e.printStackTrace(); }
            }
        }

        /**
         * Tries the full locale string such as "en_US", then the language such as "en", then
         * "default"; it returns null if none exists.
         */
        private JSONObject localize(JSONObject cfg) {
            JSONObject ret = null;
            try { ret = cfg.getJSONObject(Locale.getDefault().toString()); }
            catch (Exception e) {
                e.printStackTrace();
                try { ret = cfg.getJSONObject(Locale.getDefault().getLanguage()); }
                catch (Exception e2) {
                    e2.printStackTrace();
                    try { ret = cfg.getJSONObject("default"); }
                    catch (Exception e3) { e3.printStackTrace(); }
                }
            }
            return ret;
        }

        /**
         * Creates fresh views on every call and resets loaded. Without an image URL no download
         * starts and neither listener callback fires, so no dialog appears and a "cross" step does
         * not advance.
         */
        private void buildViews() {
            setLoaded(false);
            titleView = new TextView(activity);
            titleView.setGravity(Gravity.CENTER);
            // The Context-taking setTextAppearance is used below API 23, and the single-argument
            // form from API 23 on.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                titleView.setTextAppearance(activity, android.R.style.TextAppearance_Large);
            else
                titleView.setTextAppearance(android.R.style.TextAppearance_Large);

            textView = new TextView(activity);
            textView.setGravity(Gravity.CENTER);
            imageView = new ImageLoaderView(activity);
            if (imageUrl != null && !imageUrl.isEmpty()) imageView.loadImage(imageUrl);
        }

        /**
         * Depends on buildViews having run, since it uses titleView, textView and imageView
         * created there.
         */
        protected void showDialog() {
            LinearLayout layout = new LinearLayout(activity);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setGravity(Gravity.CENTER);

            if (imageView != null && size != 0) {
                int szPx = 0;
                try {
                    // Display.getSize exists from API 13; older versions use the separate width
                    // and height getters, and any exception falls back to 320 px.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                        Point screenSize = new Point();
                        activity.getWindowManager().getDefaultDisplay().getSize(screenSize);
                        szPx = Math.min(screenSize.x, screenSize.y);
                    } else {
                        szPx = Math.min(activity.getWindowManager().getDefaultDisplay().getWidth(),
                                activity.getWindowManager().getDefaultDisplay().getHeight());
                    }
                } catch (Exception e) { szPx = 320; e.printStackTrace(); }
                // Example: a 1080x1920 screen with size 50 gives min 1080, scaled to 540 px.
                if (size > 0) szPx = (int) (szPx * ((float) size / 100.0f));

                // In portrait the image fills the width with height szPx; in landscape it fills
                // the height with width szPx; a negative size wraps content instead.
                LinearLayout.LayoutParams rl = activity.getResources().getConfiguration().orientation
                        == Configuration.ORIENTATION_PORTRAIT
                        ? new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, size > 0 ? szPx : LinearLayout.LayoutParams.WRAP_CONTENT)
                        : new LinearLayout.LayoutParams(size > 0 ? szPx : LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
                imageView.setLayoutParams(rl);
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping the image opens the link and then dismisses the dialog stored
                        // below.
                        if (link != null && !link.isEmpty()) {
                            openLink(link);
                            if (dialog != null && dialog.isShowing()) dialog.dismiss();
                        }
                    }
                });
                layout.addView(imageView);
            }
            if (title != null && !title.isEmpty()) {
                titleView.setText(title);
                layout.addView(titleView);
            }
            if (text != null && !text.isEmpty()) {
                textView.setText(text);
                layout.addView(textView);
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setView(layout);
            // Not cancelable, so only the two buttons close it; OK opens the link first when one
            // is set.
            builder.setCancelable(false)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            if (link != null && !link.isEmpty()) openLink(link);
                            dialog.cancel();
                        }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            AlertDialog alert = builder.create();
            // Kept so the image click handler can dismiss this dialog.
            dialog = alert;
            alert.show();
        }

        private void openLink(String uri) {
            try {
                Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                activity.startActivity(market);
            } catch (ActivityNotFoundException anf) {
                if (uri.startsWith("market://details?id=")) {
                    uri = uri.replace("market://details?id=", "http://play.google.com/store/apps/details?id=");
                }
                try {
                    Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                    activity.startActivity(market);
                } catch (Exception e) { e.printStackTrace(); }
            } catch (Exception e) { e.printStackTrace(); }
        }

        private class ImageLoaderView extends ImageView {
            /**
             * Lets the nested task reach this view, since this inside the task refers to the task.
             */
            private ImageView self = null;

            public ImageLoaderView(Context context) {
                super(context);
                self = this;
            }

            public void loadImage(String imageUrl) {
                new ImageDownloadTask().execute(imageUrl);
            }

            /**
             * doInBackground fetches on a worker thread, and onPostExecute runs on the UI thread,
             * so setting the drawable and calling the listener happen there.
             */
            private class ImageDownloadTask extends AsyncTask<String, Object, Object> {
                @Override
                protected Object doInBackground(String... params) { return this.download(params); }

                @Override
                protected void onPostExecute(Object result) { this.onImageReady((Drawable) result); }

                protected Drawable download(String... urls) {
                    Drawable drawable = null;
                    // Any exception leaves the drawable null, which onImageReady reports as
                    // onFailure.
                    try { drawable = this.fetchDrawable(urls[0]); } catch (Exception e) { e.printStackTrace(); }
                    return drawable;
                }

                protected void onImageReady(Drawable drawable) {
                    if (drawable != null) {
                        self.setImageDrawable(drawable);
                        // Marks the promo loaded before onSuccess, so the dialog a listener may
                        // show has its image set.
                        setLoaded(true);
                        if (listener != null) listener.onSuccess();
                    } else {
                        if (listener != null) listener.onFailure();
                    }
                }

                /**
                 * try-with-resources closes the stream; Drawable.createFromStream returns null for
                 * data it cannot decode, which also ends in onFailure.
                 */
                private Drawable fetchDrawable(String urlString) throws IOException {
                    try (InputStream is = new URL(urlString).openStream()) {
                        return Drawable.createFromStream(is, "");
                    }
                }
            }
        }
    }
    //endregion
}

/*
 * Starts the app's ad SDKs once per process from a JSON config. For users whose SIM or network
 * country is in a fixed list, it also decides whether to ask for consent to use their data for
 * ads. initialize starts each network only when its id is present and not "0". It then reuses a
 * stored answer from the "ads" preferences, or shows a dialog whose dismissal stores the answer,
 * applies it and reports back through ConsentCallback. The consent flags are static state that the
 * banner code reads to choose between personalized and non-personalized requests, and applyConsent
 * passes them to MoPub. The remaining methods pass lifecycle calls to banner, interstitial and
 * custom ad objects, and skip any that are null.
 */
package com.tortania.memorycleaner;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.util.TypedValue;
import android.widget.Button;

import com.appnext.base.Appnext;
import com.google.android.gms.ads.MobileAds;
import com.mopub.common.MoPub;
import com.mopub.common.SdkConfiguration;
import com.mopub.common.SdkInitializationListener;
import com.mopub.common.privacy.PersonalInfoManager;
import com.startapp.android.publish.adsCommon.StartAppAd;
import com.startapp.android.publish.adsCommon.StartAppSDK;

import java.util.Locale;

import org.json.JSONObject;

public class AdsManager {

    /**
     * Called from the dialog's dismiss listener after the user's choice has been saved and
     * applied. It is never called when initialize returns true.
     */
    public interface ConsentCallback {
        void onComplete();
    }

    /**
     * Space-separated lowercase two-letter codes. isInEu tests whether a country code occurs
     * anywhere in this string.
     */
    private static String euCountries = "at be bg hr cy cz dk ee fi fr de gr hu is ie it lv li lt lu mt nl no pl pt ro sk si es se gb";
    private static boolean adsEnabled = false;
    /**
     * Defaults to true, so users outside the listed countries, or runs with the dialog turned off,
     * are treated as consenting.
     */
    private static boolean consentGiven = true;
    /**
     * Read from gdpr.showPersonalizedAds. When true, MoPub consent is granted and AdMob asks for
     * personalized ads even if the user declined.
     */
    private static boolean personalizedAds = false;
    private static Context appContext = null;
    /**
     * Makes SDK setup and the dialog run at most once per process. It is set even while the dialog
     * is still open.
     */
    private static boolean initialized = false;
    /**
     * Set only after StartAppSDK.init returns without throwing; BannerAdController checks it
     * before creating a StartApp banner.
     */
    private static boolean startAppEnabled = false;
    /**
     * These three defaults are used when the gdpr config has no localized text. A successful
     * lookup overwrites them, and the new values persist in the static fields.
     */
    private static String consentMessage = "Do you consent to use your data for personalized ads? It will improve your experience.";
    private static String agreeLabel = "Agree";
    private static String disagreeLabel = "Disagree";

    public static boolean isConsentGiven() {
        return consentGiven;
    }

    public static boolean isPersonalizedAds() {
        return personalizedAds;
    }

    public static boolean isStartAppEnabled() {
        return startAppEnabled;
    }

    // Returns false while the consent dialog is being shown; the callback then fires on dismissal.
    public static boolean initialize(Context context, JSONObject config, final ConsentCallback callback) {
        // Becomes true only when the dialog is shown, and the method returns its negation, so any
        // call after the first returns true.
        boolean showingDialog = false;
        if (!initialized) {
            appContext = context;

            // Appnext is started unconditionally, unlike the networks below, which each need an
            // id.
            Appnext.init(context);

            String admobId = null;
            try {
                admobId = config.getString("admobAppId");
            } catch (Exception e) {

            }
            // A missing key leaves admobId null. Both null and the literal "0" turn AdMob off.
            if (admobId != null && !admobId.equals("0")  ){
                MobileAds.initialize(context, admobId);
            }

            // If the "startapp" value is not an object, it stays an empty object, so every lookup
            // below falls back to its default and the SDK is not started.
            if (config.has("startapp")) {
                JSONObject startAppConfig = new JSONObject();
                try {
                    startAppConfig = config.getJSONObject("startapp");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                String startAppId = null;
                try {
                    startAppId = startAppConfig.getString("id");
                } catch (Exception e) {

                }
                // returnAds and splashAd both default to false when absent.
                boolean returnAds = false;
                try {
                    returnAds = startAppConfig.getBoolean("returnAds");
                } catch (Exception e) {

                }
                boolean startAppSplash = false;
                try {
                    startAppSplash = startAppConfig.getBoolean("splashAd");
                } catch (Exception e) {

                }
                try {
                    // startAppEnabled stays false if the id is missing or empty, or if init
                    // throws.
                    if (startAppId != null && !startAppId.isEmpty()) {
                        StartAppSDK.init(context, startAppId, returnAds);
                        if (!startAppSplash) {
                            StartAppAd.disableSplash();
                        }
                        startAppEnabled = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            String mopubId = null;
            try {
                mopubId = config.getString("mopubAppId");
            } catch (Exception e) {

            }
            // Uses the same "0" convention as AdMob. The completion listener is empty, so nothing
            // here waits for MoPub to finish starting.
            if (mopubId != null && !mopubId.equals("0")) {
                MoPub.initializeSdk(context, new SdkConfiguration.Builder(mopubId).build(), new SdkInitializationListener() {
                    @Override
                    public void onInitializationFinished() {

                    }
                });
            }


            // Without a "gdpr" object the dialog defaults to being shown, and personalizedAds
            // keeps its previous value.
            JSONObject dialogConfig = new JSONObject();
            try {
                dialogConfig = config.getJSONObject("gdpr");
            } catch (Exception e) {
                e.printStackTrace();
            }
            boolean showDialog = true;
            try {
                showDialog = dialogConfig.getBoolean("showDialog");
            } catch (Exception e) {

            }
            try {
                personalizedAds = dialogConfig.getBoolean("showPersonalizedAds");
            } catch (Exception e) {

            }

            // Both the config switch and the country check must pass. Otherwise consentGiven keeps
            // its default and applyConsent is not called here.
            if (showDialog && isInEu(context)) {
                final SharedPreferences sp = context.getSharedPreferences("ads", Context.MODE_PRIVATE);
                // A stored answer skips the dialog and is applied at once, so the user is asked
                // only until an answer is saved.
                if (sp.contains("gdprConsent")) {
                    consentGiven = sp.getBoolean("gdprConsent", true);
                    applyConsent();
                } else {
                    // Each text is localized through JsonFetchTask.getLocalizedString. A missing
                    // or unreadable entry keeps the current text.
                    try {
                        consentMessage = JsonFetchTask.getLocalizedString(dialogConfig.getJSONObject("text"));
                    } catch (Exception e) {

                    }
                    try {
                        agreeLabel = JsonFetchTask.getLocalizedString(dialogConfig.getJSONObject("agreeText"));
                    } catch (Exception e) {

                    }
                    try {
                        disagreeLabel = JsonFetchTask.getLocalizedString(dialogConfig.getJSONObject("disagreeText"));
                    } catch (Exception e) {

                    }

                    // The buttons only set consentGiven and dismiss. Saving, applying and the
                    // callback all happen in the dismiss listener, so they run however the dialog
                    // closes; closing with Back, for example, stores the current value, which is
                    // true by default.
                    AlertDialog.Builder builder = new AlertDialog.Builder(context).setMessage(consentMessage)
                            .setPositiveButton(agreeLabel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    consentGiven = true;
                                    dialog.dismiss();
                                }
                            })
                            .setNegativeButton(disagreeLabel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    consentGiven = false;
                                    dialog.dismiss();
                                }
                            });
                    AlertDialog dialog = builder.create();
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            sp.edit().putBoolean("gdprConsent", consentGiven).apply();
                            applyConsent();
                            if (null != callback) {
                                callback.onComplete();
                            }
                        }
                    });
                    // The buttons are fetched and styled after show(), because the dialog's button
                    // views only exist once it is shown.
                    dialog.show();
                    Button neutral = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
                    neutral.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
                    neutral.setPaintFlags(neutral.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                    Button positive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                    positive.setTextColor(Color.WHITE);
                    GradientDrawable gd = new GradientDrawable();
                    gd.setColor(0xFF2697DD);
                    // Converts 25 dp to pixels with rounding. At density 2.0 this gives 25*2+0.5 =
                    // 50.5, used as a 50.5 px corner radius and cast to 50 px for the side
                    // padding.
                    float density = context.getResources().getDisplayMetrics().density;
                    gd.setCornerRadius(25 * density + 0.5f);
                    positive.setBackground(gd);
                    positive.setPadding((int) (25 * density + 0.5f), positive.getPaddingTop(), (int) (25 * density + 0.5f), positive.getPaddingBottom());
                    showingDialog = true;
                }
            }
            initialized = true;
        }
        return !showingDialog;
    }

    public static void pauseAds(BannerAdController ctrl) {
        if (null != ctrl) {
            ctrl.pause();
        }
    }

    public static void resumeAds(BannerAdController ctrl) {
        if (null != ctrl) {
            ctrl.resume();
        }
    }

    /**
     * Each argument may be null and is then skipped. The three objects are destroyed
     * independently, in this order.
     */
    public static void destroyAds(BannerAdController ctrl,
                                  InterstitialManager intMgr,
                                  AdManager customAds) {
        if (null != ctrl) {
            ctrl.destroy();
        }
        if (null != intMgr) {
            intMgr.destroy();
        }
        if (null != customAds) {
            customAds.destroy();
        }
    }

    // SIM country first, then network country (unreliable on CDMA phones)
    private static String getCountryCode(Context context) {
        // Returns a lowercase two-letter code or null. Any exception from the telephony calls,
        // including a null service, also yields null.
        String code = null;
        try {
            final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String countryCodeValue = tm.getSimCountryIso();
            // Only two-character values are accepted. For example, "DE" becomes "de", while an
            // empty SIM value falls through to the network check.
            if (countryCodeValue != null && countryCodeValue.length() == 2) {
                code = countryCodeValue.toLowerCase(Locale.US);
            } else {
                if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
                    countryCodeValue = tm.getNetworkCountryIso();
                    if (countryCodeValue != null && countryCodeValue.length() == 2) {
                        code = countryCodeValue.toLowerCase(Locale.US);
                    }
                }
            }
        } catch (Exception e) {

        }
        return code;
    }

    private static boolean isInEu(Context context) {
        // With no country code the user counts as outside the list, so no dialog is shown. For
        // example, "de" matches inside "... fr de gr ...".
        String code = getCountryCode(context);
        return code != null && euCountries.contains(code);
    }

    private static void applyConsent() {
        // Grants MoPub consent when either flag is set and revokes it otherwise. Exceptions from
        // MoPub are swallowed, so a failed call leaves MoPub's consent state as it was.
        final PersonalInfoManager ctrlConsent = MoPub.getPersonalInformationManager();
        try {
            if (isConsentGiven() || isPersonalizedAds()) {
                ctrlConsent.grantConsent();
            } else {
                ctrlConsent.revokeConsent();
            }
        } catch (Exception e) {

        }
    }

    /**
     * Returns true only when a launch intent exists for the package and resolves to at least one
     * activity.
     */
    public static boolean isAppInstalled(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        Intent intent = pm.getLaunchIntentForPackage(packageName);
        // MATCH_DEFAULT_ONLY limits the query to activities that accept the default category,
        // which are the ones an implicit start would reach.
        return null != intent && !pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
    }
}

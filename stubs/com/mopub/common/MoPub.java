/* Stand-in for MoPub's SDK entry (ad services are not rebuilt here): keeps its configuration and consent. */
package com.mopub.common;

import android.content.Context;

import com.mopub.common.privacy.PersonalInfoManager;

import standin.AdNetworks;

public class MoPub {
    private static SdkConfiguration configuration;
    private static final PersonalInfoManager personalInfoManager = new PersonalInfoManager();

    /**
     * Ignores the context and posts the finished call at once, unlike MoPub, which contacts its
     * servers first.
     */
    public static void initializeSdk(Context context, SdkConfiguration sdkConfiguration, SdkInitializationListener listener) {
        configuration = sdkConfiguration;
        AdNetworks.post(listener::onInitializationFinished);
    }

    public static PersonalInfoManager getPersonalInformationManager() {
        return personalInfoManager;
    }
}

/* Stand-in for MoPub's PersonalInfoManager (ad services are not rebuilt here): keeps the last consent. */
package com.mopub.common.privacy;

public class PersonalInfoManager {
    /** Null until consent is granted or revoked. */
    private Boolean consent = null;

    public void grantConsent() {
        consent = true;
    }

    public void revokeConsent() {
        consent = false;
    }
}

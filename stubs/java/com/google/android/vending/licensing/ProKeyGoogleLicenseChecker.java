/*
 * Stand-in for the licence server that the pro key's licence check asks
 * (com.google.android.vending.licensing, not served here). There is no licence server here, so
 * every check is refused: checkAccess always answers dontAllow, whatever the key, package, policy
 * or settings.
 */
package com.google.android.vending.licensing;

import android.content.Context;

public class ProKeyGoogleLicenseChecker {

    public ProKeyGoogleLicenseChecker(Context context, Policy policy, String base64PublicKey,
            String packageName, String serviceAction) {
    }

    public void checkAccess(LicenseCheckerCallback callback) {
        callback.dontAllow(Policy.NOT_LICENSED);
    }

    /**
     * Nothing is bound to a server, so there is nothing to release.
     */
    public void onDestroy() {
    }
}

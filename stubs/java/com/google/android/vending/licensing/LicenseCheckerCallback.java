/*
 * Stand-in for the Play licence check's answer (com.google.android.vending.licensing, not served
 * here). The stand-in licence server only ever refuses, so refusal is the only answer.
 */
package com.google.android.vending.licensing;

public interface LicenseCheckerCallback {

    void dontAllow(int reason);
}

/*
 * Stand-in for the Play licence check's policy (com.google.android.vending.licensing, not served
 * here): names the reason given with a refusal.
 */
package com.google.android.vending.licensing;

public interface Policy {

    int NOT_LICENSED = 1;
}

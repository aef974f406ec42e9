/*
 * Stand-in for the Play licence check's strict policy (com.google.android.vending.licensing, not
 * served here). It grants nothing.
 */
package com.google.android.vending.licensing;

public class StrictPolicy implements Policy {
}

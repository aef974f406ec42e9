/*
 * Stand-in for the crash-reporting service's kit type (io.fabric.sdk.android, not served here):
 * what Fabric.with starts.
 */
package io.fabric.sdk.android;

public abstract class Kit {
}

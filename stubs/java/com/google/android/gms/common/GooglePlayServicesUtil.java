/*
 * Stand-in for the Google services helper (com.google.android.gms.common, not served here): the
 * error dialog shown when the services report a status code. The stand-in only tells the code;
 * it offers no repair screen, so requestCode is not used.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

public final class GooglePlayServicesUtil {

    private GooglePlayServicesUtil() {
    }

    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        return new AlertDialog.Builder(activity)
                .setMessage("The sign-in services are not available (status " + errorCode + ").")
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}

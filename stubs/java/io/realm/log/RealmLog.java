package io.realm.log;

import android.util.Log;

/**
 * Stand-in for Realm's RealmLog (the Realm database needs its native library, which runs only on a
 * device). Writes debug messages to the Android log.
 */
public final class RealmLog {
    private static final String TAG = "REALM";

    public static void debug(String message, Object... args) {
        Log.d(TAG, String.format(message, args));
    }
}

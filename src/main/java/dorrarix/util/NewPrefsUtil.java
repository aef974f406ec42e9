/*
 * Static helpers that read and write typed values in one private SharedPreferences file, named by
 * a static field that every call shares. setPrefName must run before any other method; changing
 * the name later sends later calls to a different file. Each write opens an editor, applies one
 * change and commits it synchronously, ignoring the returned result.
 */
package dorrarix.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Simple util class for managing shared preferences
 */
public class NewPrefsUtil {

    protected static String mPrefName;

    public static void setPrefName(String prefName) {
        mPrefName = prefName;
    }

    public static String getPrefName() {
        return mPrefName;
    }

    protected static void clear(Context context) {
        // Removes every key in the current file, not only the keys this class wrote.
        SharedPreferences customSharedPreference = context.getSharedPreferences(mPrefName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = customSharedPreference.edit();
        editor.clear();
        editor.commit();
    }

    protected static String getString(Context ctx, String preference, String defaultVal) {
        SharedPreferences sp = ctx.getSharedPreferences(mPrefName, Context.MODE_PRIVATE);
        return sp.getString(preference, defaultVal);
    }

    protected static void putString(Context ctx, String preference, String value) {
        // Writes the key and value to the debug log, which L prints only when its maximum log
        // level is at least 1, as in development mode after L.init.
        L.d("Saving pref - preference: %s, value: %s", preference, value);
        SharedPreferences customSharedPreference = ctx.getSharedPreferences(mPrefName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = customSharedPreference.edit();
        editor.putString(preference, value);
        editor.commit();
    }

    protected static void putLong(Context ctx, String preference, long value) {
        SharedPreferences customSharedPreference = ctx.getSharedPreferences(mPrefName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = customSharedPreference.edit();
        editor.putLong(preference, value);
        editor.commit();
    }

    /**
     * Reading a key that was stored under another type throws ClassCastException, as the
     * SharedPreferences getters do.
     */
    protected static long getLong(Context ctx, String preference, long defaultVal) {
        SharedPreferences sp = ctx.getSharedPreferences(mPrefName, Context.MODE_PRIVATE);
        return sp.getLong(preference, defaultVal);
    }

    protected static void putBoolean(Context ctx, String preference, Boolean value) {
        SharedPreferences customSharedPreference = ctx.getSharedPreferences(mPrefName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = customSharedPreference.edit();
        // A null value throws NullPointerException here when it is unboxed.
        editor.putBoolean(preference, value);
        editor.commit();
    }

    /**
     * The returned Boolean is never null, since the default covers a missing key.
     */
    protected static Boolean getBoolean(Context ctx, String preference, boolean defaultVal) {
        SharedPreferences sp = ctx.getSharedPreferences(mPrefName, Context.MODE_PRIVATE);
        return sp.getBoolean(preference, defaultVal);
    }

    protected static void putInt(Context ctx, String preference, int value) {
        SharedPreferences customSharedPreference = ctx.getSharedPreferences(mPrefName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = customSharedPreference.edit();
        editor.putInt(preference, value);
        editor.commit();
    }

    protected static int getInt(Context ctx, String preference, int defaultVal) {
        SharedPreferences sp = ctx.getSharedPreferences(mPrefName, Context.MODE_PRIVATE);
        return sp.getInt(preference, defaultVal);
    }
}

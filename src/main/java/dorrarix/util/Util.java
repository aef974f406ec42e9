package dorrarix.util;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Random;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

/**
 * Static helpers shared by the library and the apps.
 */
public final class Util {

    private static final Random RANDOM = new Random();

    private Util() {
    }

    /**
     * A debuggable build counts as development mode.
     */
    public static boolean isInDevelopmentMode(Context ctx) {
        return (ctx.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * Returns a new array holding first followed by the items of arr.
     */
    public static Object[] prepend(Object[] arr, Object first) {
        Object[] result = new Object[arr.length + 1];
        result[0] = first;
        System.arraycopy(arr, 0, result, 1, arr.length);
        return result;
    }

    /**
     * Returns 0 when the package has no id of that name.
     */
    public static int getIdResource(Context ctx, String packageName, String idName) {
        return ctx.getResources().getIdentifier(idName, "id", packageName);
    }

    /**
     * An unknown drawable name gives a uri whose path ends in "/0".
     */
    public static Uri getDrawableUri(Context ctx, String packageName, String drawableName) {
        return getDrawableUri(ctx, packageName, ctx.getResources().getIdentifier(drawableName, "drawable", packageName));
    }

    public static Uri getDrawableUri(Context ctx, String packageName, int drawableId) {
        return Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + packageName + "/" + drawableId);
    }

    public static void showVirtualKeyboard(Context ctx, View view) {
        InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
        view.requestFocus();
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void hideVirtualKeyboard(Context ctx, View view) {
        InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void makeToast(Context ctx, int resId, int duration) {
        Toast.makeText(ctx, resId, duration).show();
    }

    /**
     * Returns a random number from 0 to max, both included.
     */
    public static int getRandom(int max) {
        return RANDOM.nextInt(max + 1);
    }

    /**
     * Returns a random number from min to max, both included.
     */
    public static int getRandom(int min, int max) {
        return min + RANDOM.nextInt(max - min + 1);
    }

    public static int dpToPx(Context ctx, int dp) {
        return Math.round(dp * ctx.getResources().getDisplayMetrics().density);
    }

    /**
     * The body is read in the charset the response names, else in UTF-8.
     */
    public static String getHttpResponseBody(HttpResponse response) throws IOException {
        return EntityUtils.toString(response.getEntity(), "UTF-8");
    }

    /**
     * Returns -1 when the version code cannot be read.
     */
    public static int getAppVersionCode(Context ctx) {
        try {
            return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            ExceptionLogger.log(e);
            return -1;
        }
    }

    public static boolean doesPackageExist(Context ctx, String packageName) {
        try {
            ctx.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isUsbDebuggingEnabled(Context ctx) {
        return Settings.Secure.getInt(ctx.getContentResolver(), Settings.Secure.ADB_ENABLED, 0) == 1;
    }

    /**
     * True while a broadcast PendingIntent for this intent (request code 0, as the alarms are
     * set) exists.
     */
    public static boolean isAlarmScheduled(Context ctx, Intent intent) {
        return PendingIntent.getBroadcast(ctx, 0, intent, PendingIntent.FLAG_NO_CREATE) != null;
    }

    /**
     * Downloads the image at url. This blocks, so it must not run on the main thread.
     */
    public static Drawable getDrawable(Context ctx, String url) throws Exception {
        InputStream is = new URL(url).openStream();
        try {
            return new BitmapDrawable(ctx.getResources(), BitmapFactory.decodeStream(is));
        } finally {
            is.close();
        }
    }

    /**
     * Shortens a count with K, M or B, keeping one decimal that is cut, not rounded: 999 stays
     * "999", 1000 gives "1K", 1250 gives "1.2K" and 3400000 gives "3.4M".
     */
    public static String getSummaryNumber(int number) {
        int abs = Math.abs(number);
        if (abs < 1000) {
            return String.valueOf(number);
        } else if (abs < 1000000) {
            return getSummaryNumber(number / 100, "K");
        } else if (abs < 1000000000) {
            return getSummaryNumber(number / 100000, "M");
        }
        return getSummaryNumber(number / 100000000, "B");
    }

    private static String getSummaryNumber(int tenths, String suffix) {
        if (tenths % 10 == 0) {
            return (tenths / 10) + suffix;
        }
        return (tenths / 10) + "." + Math.abs(tenths % 10) + suffix;
    }

    /**
     * Reads the stream to its end as UTF-8 text. The stream is not closed.
     */
    public static String convertToString(InputStream inputStream) throws IOException {
        StringBuilder sb = new StringBuilder();
        InputStreamReader isr = new InputStreamReader(inputStream, "UTF-8");
        char[] buffer = new char[1024];
        int n;
        while ((n = isr.read(buffer)) != -1) {
            sb.append(buffer, 0, n);
        }
        return sb.toString();
    }

    /**
     * An eighth of the memory the app may use, in kilobytes (the unit BitmapLruCache counts in).
     */
    public static int getDefaultLruCacheSize() {
        return (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
    }

    /**
     * The version name, e.g. "1.2", followed by the version code in brackets, e.g. "1.2 (12)",
     * when includeVersionCode is true. Empty when the version cannot be read.
     */
    public static String getAppVersionStringShort(Context ctx, boolean includeVersionCode) {
        try {
            PackageInfo info = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            return includeVersionCode ? info.versionName + " (" + info.versionCode + ")" : info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            ExceptionLogger.log(e);
            return "";
        }
    }

    /**
     * E.g. "Version 1.2 (12)". Empty when the version cannot be read.
     */
    public static String getAppVersionStringLong(Context ctx) {
        String version = getAppVersionStringShort(ctx, true);
        return version.length() == 0 ? "" : "Version " + version;
    }

    /**
     * Registers with the app's LocalBroadcastManager, so only broadcasts sent through it arrive.
     */
    public static void registerLocalReceiver(Context ctx, BroadcastReceiver receiver, String action) {
        LocalBroadcastManager.getInstance(ctx).registerReceiver(receiver, new IntentFilter(action));
    }

    /**
     * A receiver that is not registered is ignored.
     */
    public static void unregisterLocalSafe(Context ctx, BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(ctx).unregisterReceiver(receiver);
    }

    /**
     * Returns 0 when the app has no string of that name.
     */
    public static int getStringResource(Context ctx, String name) {
        return ctx.getResources().getIdentifier(name, "string", ctx.getPackageName());
    }

    /**
     * Large and extra-large screens count as tablets.
     */
    public static boolean isTablet(Context ctx) {
        int size = ctx.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
}

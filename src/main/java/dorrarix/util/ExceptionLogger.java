/*
 * Reports caught exceptions and diagnostic strings to Crashlytics, and prints each exception
 * locally. init must run first: it sets the development-mode and disabled flags, and it
 * initializes Crashlytics only when neither flag is set. Every reporting method checks these
 * flags. log(Throwable) counts exceptions in static state, both in total and per top stack frame,
 * and stops sending once either limit is reached.
 */
package dorrarix.util;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import java.util.HashMap;
import java.util.Map;

public class ExceptionLogger {
    public static final String TAG = ExceptionLogger.class.getSimpleName();

    protected static int mExceptionCount = 0;
    protected static boolean mDisabled = false;
    protected static boolean mDevMode = false;
    // boolean member indicating whether Crashlytics has been initialized
    protected static boolean mIsInitialized = false;
    // maximum total number of exceptions
    public static final int MAX_NUM_EXCEPTIONS = 100;
    // limit exceptions per type
    public static final int MAX_NUM_EXCEPTIONS_PER_TYPE = 5;
    // map to keep track of how many exceptions have been logged for each type by their stack trace
    protected static Map<String, Integer> mExceptionCountMap;

    public static final void init(Context context) {
        mDevMode = Util.isInDevelopmentMode(context);
        // Reports are disabled whenever the developer-reports preference is off.
        mDisabled = !PrefsUtil.isDevReportsEnable(context);
        if (!mDevMode && !mDisabled) {
            Fabric.with(context, new Crashlytics());
            mIsInitialized = true;
        }
    }

    public static void log(Throwable e) {
        if (e != null) {
            if (mDevMode) {
                Log.e(TAG, "*** Exception ***", e);
            } else {
                e.printStackTrace();
            }
            boolean limitReached = false;
            try {
                if (mExceptionCountMap == null) {
                    mExceptionCountMap = new HashMap<>();
                }

                // limit by type
                if (e.getStackTrace() != null && e.getStackTrace().length > 0) {
                    // The text of the top stack frame is the key, so exceptions thrown at the same
                    // line share one count, whatever their class.
                    String key = e.getStackTrace()[0].toString();
                    int numExceptions = 0;
                    if (mExceptionCountMap.containsKey(key)) {
                        numExceptions = mExceptionCountMap.get(key);
                    }
                    ++numExceptions;
                    ++mExceptionCount;
                    // Only exceptions that have a stack trace are counted. The 101st counted
                    // exception and every later one are not sent.
                    limitReached = mExceptionCount > MAX_NUM_EXCEPTIONS;
                    mExceptionCountMap.put(key, numExceptions);
                    // The fifth exception with the same key returns here, so at most four per key
                    // reach Crashlytics.
                    if (numExceptions >= MAX_NUM_EXCEPTIONS_PER_TYPE) {
                        L.e("Max number of exceptions reached for: " + key);
                        return;
                    }
                }
            } catch (Exception e1) {
                // counting failed: the exception is still sent once, below
            }
            // An exception with an empty stack trace skips both limits and is sent every time.
            if (!mDisabled && !limitReached && !mDevMode && mIsInitialized) {
                Crashlytics.logException(e);
            }
        } else {
            L.e("tried to log null exception");
        }
    }

    public static void log(String message) {
        // mIsInitialized is set only outside development mode, so these methods send nothing in
        // development mode either.
        if (!mDisabled && mIsInitialized) {
            Crashlytics.log(message);
        }
    }

    public static void log(String key, String value) {
        if (!mDisabled && mIsInitialized) {
            Crashlytics.setString(key, value);
        }
    }

    public static void log(String key, int value) {
        if (!mDisabled && mIsInitialized) {
            Crashlytics.setInt(key, value);
        }
    }
}

package dorrarix.util;

import android.content.Context;
import android.util.Log;

import java.util.Locale;

/**
 * A call prints only when its level is at most maxLogLevel. At the default maxLogLevel of 0, even
 * DEFAULT_LOG_LEVEL (1) calls are silent. Each line is tagged with the caller's simple class name
 * and prefixed with "[method:line]".
 */
public class L {
    public static String tag = "ctv";
    public static int maxLogLevel = 0;
    public static int DEFAULT_LOG_LEVEL = 1;

    protected static class LogCaller {
        public String calllingClass;
        public String callingMethod;
        public int lineNumber;

        public LogCaller(String callingClass, String callingMethod, int lineNumber) {
            this.calllingClass = callingClass;
            this.callingMethod = callingMethod;
            this.lineNumber = lineNumber;
        }
    }

    // initializes the logger given an app context
    public static void init(Context context, String tag) {
        // Development mode allows levels up to 2. Otherwise the level is 0, so default-level calls
        // print nothing.
        if (Util.isInDevelopmentMode(context)) {
            init(tag, 2);
        } else {
            init(tag, 0);
        }
    }

    public static void init(String tag, int maxLogLevel) {
        L.tag = tag;
        L.maxLogLevel = maxLogLevel;
    }
    public static void d(String tag, int level, String message, Object...args) {
        // A null message is dropped. The stack walk runs only after this check, so suppressed
        // calls never capture a trace.
        if (level <= maxLogLevel && message != null) {
            LogCaller logCaller = buidLogCallerObj(message);
            Log.d(createTag(tag, logCaller), createMessage(logCaller, message, args));
        }
    }

    public static void d(String tag, String message, Object...messageArgs) {
        if (maxLogLevel <= maxLogLevel) {
            // assume first arg is the message and the remaining args are
            // format values for the message if the tag param is a format message (contains %s)
            if (tag.contains("%s")) {
                // we're gonna assume the first obj is a fmt string
                Object [] os;
                // e.g. d("count %s of %s", "3", 10): the tag contains %s, so it becomes the format
                // and ("3", 10) the arguments, printing "count 3 of 10" under the caller's class
                // tag.
                if (messageArgs != null && messageArgs.length != 0) {
                    os = Util.prepend(messageArgs, message);
                } else {
                    os = new String[] {message};
                }
                d(null, DEFAULT_LOG_LEVEL, tag, os);
            } else {
                d(tag, DEFAULT_LOG_LEVEL, message, messageArgs);
            }
        }
    }
    public static void d(int logLevel, String message, Object...messageArgs) {
        d(null, logLevel, message, messageArgs);
    }

    public static void d(String message, Object...messageArgs) {
        d(null, DEFAULT_LOG_LEVEL, message, messageArgs);
    }

    /**
     * Prints only the "[method:line] " prefix. With null args the empty message is not formatted.
     */
    public static void d() {
        d(null, DEFAULT_LOG_LEVEL, "", (Object[])null);
    }

    public static void w(String tag, int level, String message, Object...args) {
        if (level <= maxLogLevel && message != null) {
            LogCaller logCaller = buidLogCallerObj(message);
            Log.w(createTag(tag, logCaller), createMessage(logCaller, message, args));
        }
    }

    public static void w(String tag, String message, Object...messageArgs) {
        if (maxLogLevel <= maxLogLevel) {
            // assume first arg is the message and the remaining args are
            // format values for the message if the tag param is a format message (contains %)
            if (tag.contains("%")) {
                // we're gonna assume the first obj is a fmt string
                Object [] os;
                // Unlike d, any "%" in the tag switches to format mode, so a tag holding a literal
                // percent is treated as a format string.
                if (messageArgs != null && messageArgs.length != 0) {
                    os = Util.prepend(messageArgs, message);
                } else {
                    os = new String[] {message};
                }
                w(null, DEFAULT_LOG_LEVEL, tag, os);
            } else {
                w(tag, DEFAULT_LOG_LEVEL, message, messageArgs);
            }
        }
    }
    public static void w(int logLevel, String message, Object...messageArgs) {
        w(null, logLevel, message, messageArgs);
    }

    public static void w(String message, Object...messageArgs) {
        w(null, DEFAULT_LOG_LEVEL, message, messageArgs);
    }

    public static void w() {
        w(null, DEFAULT_LOG_LEVEL, "", (Object[])null);
    }

    public static void e(String tag, int level, String message, Object...args) {
        if (level <= maxLogLevel && message != null) {
            LogCaller logCaller = buidLogCallerObj(message);
            Log.e(createTag(tag, logCaller), createMessage(logCaller, message, args));
        }
    }

    public static void e(String tag, String message, Object...messageArgs) {
        if (maxLogLevel <= maxLogLevel) {
            // assume first arg is the message and the remaining args are
            // format values for the message if the tag param is a format message (contains %)
            if (tag.contains("%")) {
                // we're gonna assume the first obj is a fmt string
                Object [] os;
                if (messageArgs != null && messageArgs.length != 0) {
                    os = Util.prepend(messageArgs, message);
                } else {
                    os = new String[] {message};
                }
                e(null, DEFAULT_LOG_LEVEL, tag, os);
            } else {
                e(tag, DEFAULT_LOG_LEVEL, message, messageArgs);
            }
        }
    }
    public static void e(int logLevel, String message, Object...messageArgs) {
        e(null, logLevel, message, messageArgs);
    }

    public static void e(String message, Object...messageArgs) {
        e(null, DEFAULT_LOG_LEVEL, message, messageArgs);
    }

    public static void e() {
        e(null, DEFAULT_LOG_LEVEL, "", (Object[])null);
    }

    public static void i(String tag, int level, String message, Object...args) {
        if (level <= maxLogLevel && message != null) {
            LogCaller logCaller = buidLogCallerObj(message);
            Log.i(createTag(tag, logCaller), createMessage(logCaller, message, args));
        }
    }

    public static void i(String tag, String message, Object...messageArgs) {
        if (maxLogLevel <= maxLogLevel) {
            // assume first arg is the message and the remaining args are
            // format values for the message if the tag param is a format message (contains %)
            if (tag.contains("%")) {
                // we're gonna assume the first obj is a fmt string
                Object [] os;
                if (messageArgs != null && messageArgs.length != 0) {
                    os = Util.prepend(messageArgs, message);
                } else {
                    os = new String[] {message};
                }
                i(null, DEFAULT_LOG_LEVEL, tag, os);
            } else {
                i(tag, DEFAULT_LOG_LEVEL, message, messageArgs);
            }
        }
    }

    public static void i(int logLevel, String message, Object...messageArgs) {
        i(null, logLevel, message, messageArgs);
    }

    public static void i(String message, Object...messageArgs) {
        i(null, DEFAULT_LOG_LEVEL, message, messageArgs);
    }

    public static void i() {
        i(null, DEFAULT_LOG_LEVEL, "", (Object[])null);
    }

    protected static String getSpacing(int level) {
        String space = "";
        // Two spaces per level above 1, e.g. level 3 gives four spaces. Level 1 or less gives "".
        for(int i = 1; i < level; i++) {
            space += "  ";
        }
        return space;
    }

    private static LogCaller buidLogCallerObj(String format) {
        // Index 0 is this method and index 1 the L method that called it, so the search starts at
        // 2. It then skips any further L frames left by overloads calling each other.
        Throwable stackTrace = new Throwable();
        stackTrace.fillInStackTrace();
        StackTraceElement[] trace = stackTrace.getStackTrace();

        // parse the trace

        int lineNumber = -1;
        // If every frame belongs to L, the class stays "<unknown>" and the line stays -1, which
        // createMessage then omits.
        String returnCallingClass = "<unknown>";
        String returnCallingMethod = "<unkown>";
        for (int i = 2; i < trace.length; i++) {
            Class<?> clazz = trace[i].getClass();
            String callingClass = trace[i].getClassName();
            if (clazz.equals(L.class) || callingClass.equals(L.class.getCanonicalName())) {
                // this is an internal call, keep looking
                continue;
            }

            // Keeps the simple name, e.g. "dorrarix.app.MainActivity" becomes "MainActivity". A
            // nested class keeps its "$Inner" suffix.
            callingClass = callingClass.substring(callingClass.lastIndexOf('.') + 1);
            returnCallingClass = callingClass;
            returnCallingMethod = trace[i].getMethodName();
            lineNumber = trace[i].getLineNumber();
            break;
        }

        return new LogCaller(returnCallingClass, returnCallingMethod, lineNumber);
    }

    protected static String createTag(String tag, LogCaller logCaller) {
        // An explicit tag wins; otherwise the caller's class name is used.
        String returnTag = tag;
        if (tag == null) {
            if (tag == null && logCaller.calllingClass != null) {
                returnTag = logCaller.calllingClass;
            } else {
                returnTag = L.tag;
            }
        }

        return returnTag;
    }

    protected static String createMessage(LogCaller logCaller, String message, Object...args) {
        String msg;
        // With null args the message prints as-is, so a literal "%" is harmless. Any non-null
        // array, even an empty one, goes through String.format, where a stray "%" throws.
        // Locale.US keeps number formatting the same on every device locale.
        if (args == null) {
            msg = message;
        } else {
            msg = String.format(Locale.US, message, args);
        }
        // Only positive line numbers are shown, e.g. "[onClick:57] saved", but "[<unkown>] saved"
        // when the line is unknown.
        String s = logCaller.lineNumber > 0 ? ":" + logCaller.lineNumber : "";
        msg = String.format(Locale.US, "[%s%s] %s",
                logCaller.callingMethod,
                s,
                msg);
        return msg;
    }

}

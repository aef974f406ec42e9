package dorrarix.errors;

import android.content.Context;

import dorrarix.util.ExceptionLogger;

/**
 * Handling of errors that are reported without showing anything to the user.
 */
public class ErrorListeners {

    public static void handleSilentException(Context context, Exception e) {
        ExceptionLogger.log(e);
    }
}

/*
 * Handles incoming GCM intents: data messages are logged and their extras passed, with the
 * application context, to CloudPreferencesManager.gotMessage, while other message types are only
 * logged.
 */
package dorrarix.cloudprefs;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

/**
 * The receiver for handling push "wakeup" from GCM.
 */
public class GcmBroadcastReceiver extends BroadcastReceiver {
    static final String LOG_TAG = "GcmBroadcastReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
        String messagetype = gcm.getMessageType(intent);
        if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messagetype)) {
            // Any exception from processing is caught and logged, so one bad message cannot crash
            // the receiver.
            try {
                Log.i(LOG_TAG, "Got GCM message: " + intent.getExtras());
                CloudPreferencesManager.gotMessage(context.getApplicationContext(),
                        intent.getExtras());
            } catch (Exception e) {
                Log.w(LOG_TAG, "Error processing GCM message", e);
            }
        } else {
            Log.w(LOG_TAG, "Unhandled message type: " + messagetype);
        }
        // Set on every path, including unhandled types and processing errors.
        setResultCode(Activity.RESULT_OK);
    }
}

package dorrarix.appstats.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import dorrarix.appstats.helper.data.PrefsDataStore;
import dorrarix.appstats.services.PollingService;
import dorrarix.util.L;

import java.util.Calendar;

/**
 * Alarm entry point for polling.
 */
public class AppStatsReceiver extends BroadcastReceiver {

    public static final String mTag = "AppStatsReceiver";

    protected PrefsDataStore mDataStore;

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        L.d(mTag, "onReceive called. Action : " + action,
                new Object[]{});
        boolean rankingRefresh = intent.getBooleanExtra("RANKING_REFRESH", false);
        this.mDataStore = new PrefsDataStore(context, "dorrarix.appstats_preferences");
        Calendar cal = Calendar.getInstance();
        // Only the two polling alarm actions start PollingService. Any other action is just
        // logged.
        if ("dorrarix.appstats.alarm_polling".equals(action)
                || "dorrarix.appstats.alarm_polling_midnight".equals(action)) {
            // intent to start PollingService
            Intent pollIntent = new Intent(context, PollingService.class);
            context.startService(pollIntent);
        }
    }
}

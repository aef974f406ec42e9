/*
 * On each broadcast it receives, reads the polling-mode and wifi-only preferences and passes them
 * to AppStatsUtil.isStartPollingService to decide whether polling should run. It then either
 * starts the polling service at once or stops it, reading both preferences fresh each time.
 */
package dorrarix.appstats.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import dorrarix.appstats.helper.data.PrefsDataStore;
import dorrarix.appstats.helper.util.AppStatsUtil;
import dorrarix.util.L;

public class ConnectivityReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        PrefsDataStore prefs = new PrefsDataStore(context, "dorrarix.appstats_preferences");
        boolean startService = AppStatsUtil.isStartPollingService(context,
                                                                  prefs.isPollingModeOn(),
                                                                  prefs.isPollWifiOnly());
        L.d("PollingSchedulerService -- ConnectivityReceiver -- prefs.isPollWifiOnly() : "
                    + prefs.isPollWifiOnly());
        L.d("PollingSchedulerService -- ConnectivityReceiver -- startService : " + startService);
        // One branch or the other runs on every broadcast, so a stop is issued even when polling
        // was not running.
        if(startService){
            AppStatsUtil.startPollingServiceInstant(context);
        }
        else{
            AppStatsUtil.stopPollingService(context);
        }
    }
}

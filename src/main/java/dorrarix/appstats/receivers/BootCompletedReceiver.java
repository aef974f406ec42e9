package dorrarix.appstats.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import dorrarix.appstats.helper.data.PrefsDataStore;
import dorrarix.appstats.helper.util.AppStatsUtil;

public class BootCompletedReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		
		// On boot, polling resumes only if the start-at-boot preference is set. Otherwise this
		// receiver does nothing.
		PrefsDataStore prefs = new PrefsDataStore(context, "dorrarix.appstats_preferences");
		
		// check if start at boot is enabled
		if(prefs.isStartAtBootOn())	{
			// start polling service at boot
			AppStatsUtil.startPollingService(context);
		}
	}
}

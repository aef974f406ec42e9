/*
 * Receives DatabaseHelper's update callbacks and records them in preference stores: app update
 * timestamps go to the preferences store, and cache removal goes to the cache store.
 */
package dorrarix.appstats.helper.listener;

import android.content.Context;

import dorrarix.appstats.helper.DatabaseHelper;
import dorrarix.appstats.helper.data.PrefsCacheStore;
import dorrarix.appstats.helper.data.PrefsDataStore;

public class PreferencesDatabaseUpdateListener implements DatabaseHelper.DatabaseUpdateListener {

	final Context context;
	public PreferencesDatabaseUpdateListener(Context context) {
		this.context = context;
	}

	@Override
	public void setAppUpdateTimeStamp( final String appId , final long timeStamp ) {
		// The store is created on each call rather than kept in a field.
		final PrefsDataStore prefs = new PrefsDataStore(context, "dorrarix.appstats_preferences");
		prefs.setAppUpdateTimeStamp(appId,timeStamp);
		
	}

	@Override
	public void removeAppCacheData(final int appRowId) {
		final PrefsCacheStore prefsCache = new PrefsCacheStore(context, "dorrarix.appstats_cache");
		// Cache entries are keyed by the app's database row id, not by its string app id.
		prefsCache.removeAppCacheData(appRowId);
	}

}

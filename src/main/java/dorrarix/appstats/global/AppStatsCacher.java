package dorrarix.appstats.global;

import android.content.Context;
import android.text.format.DateUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import dorrarix.appstats.constants.Constants;
import dorrarix.appstats.helper.data.PrefsCacheStore;
import dorrarix.appstats.helper.data.PrefsDataStore;
import dorrarix.appstats.helper.network.ServerManager.ChartAppType;
import dorrarix.appstats.model.App;
import dorrarix.appstats.model.AppStatsTab;
import dorrarix.util.L;

/**
 * The app lists by list id (the watched list and the chart lists), shared by the screens, PollStream
 * and PollingService. Lists are kept in memory; the watched list and the five top charts are also
 * kept in the cache file, so they are there again after a restart. Category lists are kept in
 * memory only.
 */
public class AppStatsCacher {

	private static final String mTag = "AppStatsCacher";

	private static final Map<String, List<App>> mAppLists = new HashMap<String, List<App>>();

	// When each list was last set, by list id.
	private static final Map<String, Long> mUpdateTimes = new HashMap<String, Long>();

	// How many apps the user may watch, as the backend's subscription answer gives it. Until that
	// answer arrives it is 0, so nothing is added past a limit the backend has not given.
	private static int mMaxWatched = 0;

	public static String getWatchingUid() {
		return AppStatsTab.WATCHING.toString();
	}

	/**
	 * The list in memory, else the one kept in the cache file when there is a Context to read it
	 * with. Null when there is neither.
	 */
	public static synchronized List<App> getAppList(Context ctx, String uniqueId) {
		List<App> apps = mAppLists.get(uniqueId);
		if (apps == null && ctx != null) {
			String json = getStoredAppList(new PrefsCacheStore(ctx, Constants.CACHE_FILE_NAME), uniqueId);
			if (json != null) {
				apps = App.fromJsonArray(json);
				mAppLists.put(uniqueId, apps);
			}
		}
		return apps;
	}

	public static synchronized void setAppList(Context ctx, String uniqueId, List<App> apps) {
		L.d(mTag, "setAppList - " + uniqueId + " : " + (apps != null ? apps.size() : "NULL"));
		mAppLists.put(uniqueId, apps);
		mUpdateTimes.put(uniqueId, System.currentTimeMillis());
		storeAppList(new PrefsCacheStore(ctx, Constants.CACHE_FILE_NAME), uniqueId,
				apps != null ? App.toJsonArray(apps).toString() : null);
	}

	/**
	 * Puts app in place of the app with the same ID in that list. An app the list does not hold is
	 * not added.
	 */
	public static synchronized void updateAppList(Context ctx, String uniqueId, App app) {
		List<App> apps = getAppList(ctx, uniqueId);
		int index = apps != null ? apps.indexOf(app) : -1;
		if (index >= 0) {
			apps.set(index, app);
			storeAppList(new PrefsCacheStore(ctx, Constants.CACHE_FILE_NAME), uniqueId,
					App.toJsonArray(apps).toString());
		}
	}

	/**
	 * The watched list in memory, null before it is loaded. Changes to it need setAppList to be
	 * kept.
	 */
	public static synchronized List<App> getWatching() {
		return mAppLists.get(getWatchingUid());
	}

	/**
	 * Drops the watched list from memory and from the cache file, e.g. when the account changes.
	 */
	public static synchronized void clearWatching(Context ctx) {
		mAppLists.remove(getWatchingUid());
		mUpdateTimes.remove(getWatchingUid());
		new PrefsCacheStore(ctx, Constants.CACHE_FILE_NAME).storeWatchedAppList(null);
	}

	public static synchronized int getMaxWatched() {
		return mMaxWatched;
	}

	public static synchronized void setMaxWatched(int maxWatched) {
		mMaxWatched = maxWatched;
	}

	/**
	 * True when a list of the tab was set within the refresh interval of the settings. For the
	 * category tabs, any category's list counts.
	 */
	public static synchronized boolean isAppListUpdatedRecently(Context ctx, AppStatsTab tab) {
		String tabId = getUniqueId(tab);
		long lastUpdate = 0;
		for (Map.Entry<String, Long> entry : mUpdateTimes.entrySet()) {
			if (tabId != null && entry.getKey() != null && entry.getKey().startsWith(tabId)) {
				lastUpdate = Math.max(lastUpdate, entry.getValue());
			}
		}
		long refreshInterval = new PrefsDataStore(ctx, Constants.PREF_FILE_NAME).getRefreshInterval()
				* DateUtils.MINUTE_IN_MILLIS;
		return System.currentTimeMillis() - lastUpdate < refreshInterval;
	}

	// The list id of a tab; for the category tabs, the start that their list ids share.
	private static String getUniqueId(AppStatsTab tab) {
		switch (tab) {
			case WATCHING:
				return getWatchingUid();
			case PAID:
				return ChartAppType.TOP_PAID.getType();
			case FREE:
				return ChartAppType.TOP_FREE.getType();
			case GROSSING:
				return ChartAppType.TOP_GROSSING.getType();
			case NEW_PAID:
				return ChartAppType.TOP_NEW_PAID.getType();
			case NEW_FREE:
				return ChartAppType.TOP_NEW_FREE.getType();
			case TOP_PAID_CATEGORY:
				return ChartAppType.TOP_PAID_CATEGORY.getType();
			case TOP_FREE_CATEGORY:
				return ChartAppType.TOP_FREE_CATEGORY.getType();
			default:
				return null;
		}
	}

	// Null for a list the cache file does not keep.
	private static String getStoredAppList(PrefsCacheStore store, String uniqueId) {
		if (getWatchingUid().equals(uniqueId)) {
			return store.getWatchedAppList();
		} else if (ChartAppType.TOP_PAID.getType().equals(uniqueId)) {
			return store.getPaidAppList();
		} else if (ChartAppType.TOP_FREE.getType().equals(uniqueId)) {
			return store.getFreeAppList();
		} else if (ChartAppType.TOP_GROSSING.getType().equals(uniqueId)) {
			return store.getGrossingAppList();
		} else if (ChartAppType.TOP_NEW_PAID.getType().equals(uniqueId)) {
			return store.getNewPaidAppList();
		} else if (ChartAppType.TOP_NEW_FREE.getType().equals(uniqueId)) {
			return store.getNewFreeAppList();
		}
		return null;
	}

	private static void storeAppList(PrefsCacheStore store, String uniqueId, String json) {
		if (getWatchingUid().equals(uniqueId)) {
			store.storeWatchedAppList(json);
		} else if (ChartAppType.TOP_PAID.getType().equals(uniqueId)) {
			store.storePaidAppList(json);
		} else if (ChartAppType.TOP_FREE.getType().equals(uniqueId)) {
			store.storeFreeAppList(json);
		} else if (ChartAppType.TOP_GROSSING.getType().equals(uniqueId)) {
			store.storeGrossingAppList(json);
		} else if (ChartAppType.TOP_NEW_PAID.getType().equals(uniqueId)) {
			store.storeNewPaidAppList(json);
		} else if (ChartAppType.TOP_NEW_FREE.getType().equals(uniqueId)) {
			store.storeNewFreeAppList(json);
		}
	}
}

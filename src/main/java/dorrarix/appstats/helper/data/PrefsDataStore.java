/*
 * Reads and writes one Android SharedPreferences file, whose name is fixed at construction, for
 * user settings, per-widget JSON, per-app timestamps, rank milestones and "notified" timestamps.
 * Each method opens the file by name with mode 0 (Context.MODE_PRIVATE) and writes with commit(),
 * so each call stands alone and nothing is cached beyond the context and file name. Keys are
 * either string resources resolved through the context or literal prefixes joined to an id, so two
 * methods share data only when they build the same key. The notification checks route an event or
 * rank type to one boolean key, and restoreDefault wipes the file so every getter falls back to
 * its default.
 */
package dorrarix.appstats.helper.data;

import android.content.Context;
import android.content.SharedPreferences;

import dorrarix.appstats.helper.util.AppStatsUtil;
import dorrarix.appstats.model.AppPrice;
import dorrarix.appstats.model.AppStatsTab;
import dorrarix.appstats.model.AppVersion;
import dorrarix.appstats.model.Event;
import dorrarix.appstats.model.EventType;
import dorrarix.appstats.model.RankType;
import dorrarix.appstats.model.Ranking;
import dorrarix.appstats.model.WidgetInfo;
import dorrarix.util.L;

import com.appstats.android.R;

/**
 * Holds no preference values itself; every getter re-reads the file, so a value committed by one
 * instance is seen by another instance built with the same file name.
 */
public class PrefsDataStore {
	/**
	 * Log tag passed to L.d in getRankMilestoneUpdateTimestampByRankType.
	 */
	public static String mTAG = "PrefsDataStore";
	/**
	 * Used both to open the preferences file and to resolve the resource strings that serve as
	 * keys and defaults.
	 */
	protected Context mContext;

	/**
	 * Name of the preferences file shared by every method; instances given different names see
	 * disjoint data.
	 */
	protected String mPrefsFileName;

	/**
	 * Stores both arguments without checking them; a null context fails only on the first method
	 * call.
	 */
	public PrefsDataStore(Context innContext, String innPrefsFileName) {
		mContext = innContext;
		mPrefsFileName = innPrefsFileName;
	}

	/**
	 * Check whether is polling up specific time or not (true/false)
	 */
	public boolean isPollingModeOn() {
		// When the key has never been written, polling mode reads as on (default true).
		SharedPreferences sharedPrefs = mContext.getSharedPreferences(mPrefsFileName, 0);
		return sharedPrefs
				.getBoolean(mContext.getString(R.string.key_check_polling_time), true);
	}

	/**
	 * Set isPollingUptime to specific time or not (true/false)
	 */
	public void setPollingMode(boolean inpollup) {
		SharedPreferences sharedPrefs = mContext.getSharedPreferences(mPrefsFileName, 0);
		SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.putBoolean(mContext.getString(R.string.key_check_polling_time), inpollup);
		// commit() writes synchronously and returns only after the value is stored, so a getter
		// called right after sees it.
		editor.commit();
	}

	/**
	 * Set pollUptime
	 */
	public void setCurrentPollingTime(String inPollUptime) {
		SharedPreferences sharedPrefs = mContext.getSharedPreferences(mPrefsFileName, 0);
		SharedPreferences.Editor editor = sharedPrefs.edit();
		// Stored as a free-form String; nothing here checks its format, and getCurrentPollingTime
		// returns it unchanged.
		editor.putString(mContext.getString(R.string.key_pref_polling_time), inPollUptime);
		editor.commit();
	}

	/**
	 * Get polling time up(String)
	 */
	public String getCurrentPollingTime() {
		SharedPreferences sharedPrefs = mContext.getSharedPreferences(mPrefsFileName, 0);
		// Falls back to the string resource default when no value has been set or after
		// restoreDefault.
		return sharedPrefs.getString(mContext.getString(R.string.key_pref_polling_time),
				mContext.getString(R.string.pref_polling_time_default_value));
	}

	/**
	 * Set refresh interval
	 */
	public void setRefreshInterval(int inRefreshInterval) {
		SharedPreferences prefs = mContext.getSharedPreferences(mPrefsFileName, 0);
		SharedPreferences.Editor editor = prefs.edit();

		// The int is written as a String because getRefreshInterval reads it with getString;
		// storing it with putInt would make that getString call throw ClassCastException. For
		// example, 300 is stored as "300".
		editor.putString(mContext.getString(R.string.key_pref_refresh_interval), String.valueOf(inRefreshInterval));

		editor.commit();
	}

	/**
	 * Get refresh interval
	 */
	public int getRefreshInterval() {
		SharedPreferences sharedPrefs = mContext.getSharedPreferences(mPrefsFileName, 0);
		// Both the stored value and the resource default are strings that must hold a decimal
		// integer.
		String sInterval = sharedPrefs.getString(mContext.getString(R.string.key_pref_refresh_interval), mContext
				.getString(R.string.pref_refresh_interval_default_value));
		// parseInt turns "300" into 300; a non-numeric stored or default string throws
		// NumberFormatException out of this method.
		int intervalSec = Integer.parseInt(sInterval);
		return intervalSec;
	}

	/**
	 * Check whether is poll only wifi
	 */
	public boolean isPollWifiOnly() {
		SharedPreferences prefs = mContext.getSharedPreferences(mPrefsFileName, 0);
		// Unlike most toggles here, Wi-Fi-only polling defaults to off when unset.
		return prefs.getBoolean(mContext.getString(R.string.key_check_poll_wifi_only), false);
	}

	/**
	 * Set poll only wifi
	 */
	public void setPollWifiOnly(boolean isWifiOnly) {
		SharedPreferences prefs = mContext.getSharedPreferences(mPrefsFileName, 0);
		SharedPreferences.Editor editor = prefs.edit();

		editor.putBoolean(mContext.getString(R.string.key_check_poll_wifi_only), isWifiOnly);

		editor.commit();
	}

	/**
	 * Get current precision format
	 */
	public String getCurrentPrecisionFormat() {
		SharedPreferences sharedPrefs = mContext.getSharedPreferences(mPrefsFileName, 0);
		// Returns the stored format string, or the resource default when none has been saved.
		return sharedPrefs.getString(mContext.getString(R.string.key_pref_precision_format),
				mContext.getString(R.string.pref_precision_format_defaul_value));
	}

	/**
	 * Set current precision format
	 */
	public void setCurrentPrecisionFormat(String inPrecisionFormat) {
		SharedPreferences sharedPrefs = mContext.getSharedPreferences(mPrefsFileName, 0);
		SharedPreferences.Editor editor = sharedPrefs.edit();
		// Any string is accepted; nothing here checks that it is a usable format.
		editor.putString(mContext.getString(R.string.key_pref_precision_format), inPrecisionFormat);
		editor.commit();
	}

	/**
	 * Store widget info
	 */
	public void storeWidgetInfo(int innWidgetId, WidgetInfo innWidgetInfo) {
		SharedPreferences sharedPrefs = mContext.getSharedPreferences(mPrefsFileName, 0);
		SharedPreferences.Editor editor = sharedPrefs.edit();
		// One entry per widget id, e.g. id 12 gives key "widget_12"; getWidgetInfo and
		// deleteWidgetInfo build the same key.
		String key = "widget_" + innWidgetId;
		// The widget is stored as its JSON text; getWidgetInfo rebuilds it through
		// WidgetInfo.getWidgetInstance, so the two must stay compatible.
		editor.putString(key, innWidgetInfo.toJson());
		editor.commit();
	}

	/**
	 * Get widget info
	 */
	public WidgetInfo getWidgetInfo(int innWidgetId) {
		SharedPreferences sharedPrefs = mContext.getSharedPreferences(mPrefsFileName, 0);

		String key = "widget_" + innWidgetId;
		// A null default marks "no entry", which tells a missing widget apart from a stored one.
		String json = sharedPrefs.getString(key, null);
		WidgetInfo widTemp = null;
		// Returns null for a widget never stored, or one removed by deleteWidgetInfo or
		// restoreDefault, so callers must handle null.
		if (json != null) {
			widTemp = WidgetInfo.getWidgetInstance(json);
		}

		return widTemp;
	}

	/**
	 * Delete widget info
	 */
	public void deleteWidgetInfo(int innWidgetId) {
		SharedPreferences sharedPrefs = mContext.getSharedPreferences(mPrefsFileName, 0);
		SharedPreferences.Editor editor = sharedPrefs.edit();
		// After removal getWidgetInfo returns null for this id; removing an id that was never
		// stored changes nothing.
		editor.remove("widget_" + innWidgetId);
		editor.commit();
	}

	/**
	 * Maps an event's type to its notification toggle: installations, featured app, top developer
	 * and editor's choice each have their own key. Constants are on the left of equals, so an
	 * event whose type is null falls through to false instead of throwing.
	 */
	public boolean isAppEventNotificationOn(Event event) {

		// check is Installations
		if (EventType.INSTALLATIONS.equals(event.getEventType())) {
			return isInstallationUpdateNotificationOn();
		}

		// check is FeaturedApp
		if (EventType.FEATURED_APP.equals(event.getEventType())) {
			return isFeaturedAppUpdateNotificationOn();
		}

		// check is TopDeveloper
		if (EventType.TOP_DEVELOPER.equals(event.getEventType())) {
			return isTopDeveloperUpdateNotificationOn();
		}

		// check is EditorChoice
		if (EventType.EDITORS_CHOICE.equals(event.getEventType())) {
			return isEditorChoiceUpdateNotificationOn();
		}

		// Any other event type, including null, counts as notifications off.
		return false;
	}

	/**
	 * Check whether app notification is on (true/false)
	 */
	public boolean isAppNotificationOn() {
		SharedPreferences sharedPrefs = mContext.getSharedPreferences(mPrefsFileName, 0);
		// This master toggle defaults to false, while the per-kind toggles below default to true
		// when unset.
		return sharedPrefs
				.getBoolean(mContext.getString(R.string.key_app_notification), false);
	}

	public boolean isAppUpdateNotificationOn() {
		SharedPreferences sharedPrefs = mContext.getSharedPreferences(mPrefsFileName, 0);
		// Defaults to true when the key is absent.
		return sharedPrefs.getBoolean(mContext.getString(R.string.key_app_update_notification), true);
	}

	/**
	 * Check isCategoryRankingNotificationOn
	 */
	public boolean isCategoryRankingNotificationOn() {
		SharedPreferences sharedPrefs = mContext.getSharedPreferences(mPrefsFileName, 0);
		// One toggle covers every category-style rank type; see isRankingUpdateNotificationOn.
		return sharedPrefs.getBoolean(mContext.getString(R.string.key_app_category_ranking_notification), true);
	}

	/**
	 * Check isInstallationUpdateNotificationOn
	 */
	public boolean isInstallationUpdateNotificationOn() {
		SharedPreferences sharedPrefs = mContext.getSharedPreferences(mPrefsFileName, 0);
		// Defaults to true; read by isAppEventNotificationOn for INSTALLATIONS events.
		return sharedPrefs.getBoolean(mContext.getString(R.string.key_app_installation_notification), true);
	}

	/**
	 * Check isRankingUpdateNotificationOn
	 */
	public boolean isRankingUpdateNotificationOn(RankType rankType) {
		// Stays false for any rank type not listed in the switch.
		boolean isNotificationOn = false;
		// Switching on a null rankType throws NullPointerException. Overall, new and grossing each
		// read their own key; the nine category-style types all share the category toggle.
		switch (rankType) {
			case OVERALL:
				isNotificationOn = isOverallAppRankingUpdateNotificationOn();
				break;
			case NEW:
				isNotificationOn = isNewAppRankingUpdateNotificationOn();
				break;
			case GROSSING:
				isNotificationOn = isGrossingAppRankingUpdateNotificationOn();
				break;
			case CATEGORY:
			case APP_WIDGETS_FREE:
			case APP_WIDGETS_PAID:
			case APP_WALLPAPER_FREE:
			case APP_WALLPAPER_PAID:
			case GAME_FREE:
			case GAME_PAID:
			case APPLICATION_FREE:
			case APPLICATION_PAID:
				// Last case in the switch, so no break is needed before the return.
				isNotificationOn = isCategoryRankingNotificationOn();
		}

		return isNotificationOn;
	}

	/**
	 * Check isOverallAppRankingUpdateNotificationOn
	 */
	public boolean isOverallAppRankingUpdateNotificationOn() {
		SharedPreferences sharedPrefs = mContext.getSharedPreferences(mPrefsFileName, 0);
		// Defaults to true when unset.
		return sharedPrefs.getBoolean(mContext.getString(R.string.key_overall_ranking_notification), true);
	}

	/**
	 * Check isGrossingAppRankingUpdateNotificationOn
	 */
	public boolean isGrossingAppRankingUpdateNotificationOn() {
		SharedPreferences sharedPrefs = mContext.getSharedPreferences(mPrefsFileName, 0);
		// Defaults to true when unset.
		return sharedPrefs.getBoolean(mContext.getString(R.string.key_app_grossing_ranking_notification), true);
	}

	/**
	 * Check isNewAppRankingUpdateNotificationOn
	 */
	public boolean isNewAppRankingUpdateNotificationOn() {
		SharedPreferences sharedPrefs = mContext.getSharedPreferences(mPrefsFileName, 0);
		// Defaults to true when unset.
		return sharedPrefs.getBoolean(mContext.getString(R.string.key_new_ranking_notification), true);
	}

	/**
	 * Check isFeaturedAppUpdateNotificationOn
	 */
	public boolean isFeaturedAppUpdateNotificationOn() {
		SharedPreferences sharedPrefs = mContext.getSharedPreferences(mPrefsFileName, 0);

		// Defaults to true; read by isAppEventNotificationOn for FEATURED_APP events.
		return sharedPrefs.getBoolean(mContext.getString(R.string.key_featured_app_notification), true);
	}

	/**
	 * Check isTopDeveloperUpdateNotificationOn
	 */
	public boolean isTopDeveloperUpdateNotificationOn() {
		SharedPreferences sharedPrefs = mContext.getSharedPreferences(mPrefsFileName, 0);
		// Defaults to true; read by isAppEventNotificationOn for TOP_DEVELOPER events.
		return sharedPrefs.getBoolean(mContext.getString(R.string.key_top_developer_notification), true);
	}

	/**
	 * Check isEditorChoiceUpdateNotificationOn
	 */
	public boolean isEditorChoiceUpdateNotificationOn() {
		SharedPreferences sharedPrefs = mContext.getSharedPreferences(mPrefsFileName, 0);
		// Defaults to true; read by isAppEventNotificationOn for EDITORS_CHOICE events.
		return sharedPrefs.getBoolean(mContext.getString(R.string.key_editor_choice_notification), true);
	}

	public boolean isRatingChangedNotificationOn() {
		SharedPreferences sharedPrefs = mContext.getSharedPreferences(mPrefsFileName, 0);
		// Defaults to true when unset; no setter for this key is in this class.
		return sharedPrefs.getBoolean(mContext.getString(R.string.key_app_rating_changed), true);
	}

	public boolean isAppPriceChangedNotificationOn() {
		SharedPreferences sharedPrefs = mContext.getSharedPreferences(mPrefsFileName, 0);
		// Defaults to true when unset; no setter for this key is in this class.
		return sharedPrefs.getBoolean(mContext.getString(R.string.key_app_price_changed), true);
	}

	/**
	 * Set and get app update time stamp
	 */
	public void setAppUpdateTimeStamp(String inAppID, long inUpDateTS) {
		SharedPreferences sharedPrefs = mContext.getSharedPreferences(mPrefsFileName, 0);

		SharedPreferences.Editor editor = sharedPrefs.edit();

		// Key is "app_" plus the id as given, e.g. id "42" gives "app_42"; getAppUpdateTimeStamp
		// must build the same key.
		String keyName = "app_" + inAppID;

		editor.putLong(keyName, inUpDateTS);
		editor.commit();
	}

	/**
	 * The caller picks the fallback, so "never stored" reads as whatever default value it passes.
	 */
	public long getAppUpdateTimeStamp(String inAppID, long defualtTimeStamp) {
		SharedPreferences sharedPrefs = mContext.getSharedPreferences(mPrefsFileName, 0);

		String keyName = "app_" + inAppID;
		return sharedPrefs.getLong(keyName, defualtTimeStamp);
	}

	/**
	 * Get OverallRankingAppsUpdateTime
	 */
	public String getOverallAppsUpdateTime() {
		SharedPreferences sharedPrefs = mContext.getSharedPreferences(mPrefsFileName, 0);

		// Falls back to a string resource when no time has been stored.
		return sharedPrefs.getString(mContext.getString(R.string.key_pref_overall_apps_ranking),
				mContext.getString(R.string.key_pref_overall_apps_ranking_default));
	}

	/**
	 * Set OverallRankingAppsUpdateTime
	 */
	public void setOverallRankingAppsUpdateTime(String inupdateTime) {

		SharedPreferences sharedPrefs = mContext.getSharedPreferences(mPrefsFileName, 0);
		SharedPreferences.Editor editor = sharedPrefs.edit();
		// Overwrites the value read by getOverallAppsUpdateTime; the string is stored as given.
		editor.putString(mContext.getString(R.string.key_pref_overall_apps_ranking), inupdateTime);
		editor.commit();
	}

	/**
	 * Get CategoryRankingAppsUpdateTime
	 */
	public String getCatgoryAppsUpdateTime() {
		SharedPreferences sharedPrefs = mContext.getSharedPreferences(mPrefsFileName, 0);

		// The key resource here must match the one written by setCategoryRankingAppsUpdateTime, or
		// stored times would never be read back.
		return sharedPrefs.getString(mContext.getString(R.string.key_pref_catgory_apps_ranking),
				mContext.getString(R.string.key_pref_category_apps_ranking_default));
	}

	/**
	 * Set CategoryRankingAppsUpdateTime
	 */
	public void setCategoryRankingAppsUpdateTime(String inupdateTime) {
		SharedPreferences sharedPrefs = mContext.getSharedPreferences(mPrefsFileName, 0);
		SharedPreferences.Editor editor = sharedPrefs.edit();
		// Stored under the same resource key that getCatgoryAppsUpdateTime reads.
		editor.putString(mContext.getString(R.string.key_pref_catgory_apps_ranking), inupdateTime);
		editor.commit();
	}

	/**
	 * Get GrossingRankingAppsUpdateTime
	 */
	public String getGrossingAppsUpdateTime() {
		SharedPreferences sharedPrefs = mContext.getSharedPreferences(mPrefsFileName, 0);

		// Falls back to a string resource when no time has been stored.
		return sharedPrefs.getString(mContext.getString(R.string.key_pref_grossing_apps_ranking),
				mContext.getString(R.string.key_pref_grossing_apps_ranking_default));
	}

	/**
	 * Set GrossingRankingAppsUpdateTime
	 */
	public void setGrossingRankingAppsUpdateTime(String inupdateTime) {
		SharedPreferences sharedPrefs = mContext.getSharedPreferences(mPrefsFileName, 0);

		SharedPreferences.Editor editor = sharedPrefs.edit();
		// Overwrites the value read by getGrossingAppsUpdateTime.
		editor.putString(mContext.getString(R.string.key_pref_grossing_apps_ranking), inupdateTime);
		editor.commit();
	}

	/**
	 * Get NewRankingAppsUpdateTime
	 */
	public String getNewAppsUpdateTime() {
		SharedPreferences sharedPrefs = mContext.getSharedPreferences(mPrefsFileName, 0);

		// Falls back to a string resource when no time has been stored.
		return sharedPrefs.getString(mContext.getString(R.string.key_pref_new_apps_ranking),
				mContext.getString(R.string.key_pref_new_apps_ranking_default));
	}

	/**
	 * Set NewRankingAppsUpdateTime
	 */
	public void setNewRankingAppsUpdateTime(String inupdateTime) {
		SharedPreferences sharedPrefs = mContext.getSharedPreferences(mPrefsFileName, 0);
		SharedPreferences.Editor editor = sharedPrefs.edit();
		// Overwrites the value read by getNewAppsUpdateTime.
		editor.putString(mContext.getString(R.string.key_pref_new_apps_ranking), inupdateTime);
		editor.commit();
	}

	/**
	 * Set featured apps day
	 */
	public void setFeaturedAppsDay(String inupdateDay) {
		SharedPreferences prefs = mContext.getSharedPreferences(mPrefsFileName, 0);
		SharedPreferences.Editor editor = prefs.edit();

		// The featured-apps day and time are kept under two separate keys; setting one leaves the
		// other unchanged.
		editor.putString(mContext.getString(R.string.key_pref_featured_apps), inupdateDay);

		editor.commit();
	}

	/**
	 * Get featured apps day
	 */
	public String getFeaturedAppsDay() {
		SharedPreferences sharedPrefs = mContext.getSharedPreferences(mPrefsFileName, 0);

		// Falls back to the resource default day when none has been stored.
		String upDay = sharedPrefs.getString(mContext.getString(R.string.key_pref_featured_apps),
				mContext.getString(R.string.featured_apps_default_value_day));

		return upDay;
	}

	public String getFeaturedAppsUpdateTime() {
		SharedPreferences sharedPrefs = mContext.getSharedPreferences(mPrefsFileName, 0);

		// Reads the time half of the featured-apps schedule, with its own resource default.
		String time = sharedPrefs.getString(mContext.getString(R.string.key_pref_featured_apps_time),
				mContext.getString(R.string.featured_apps_default_value_time));

		return time;
	}

	public void setFeaturedAppsUpdateTime(String inupdateTime) {
		SharedPreferences sharedPrefs = mContext.getSharedPreferences(mPrefsFileName, 0);
		SharedPreferences.Editor editor = sharedPrefs.edit();
		// Writes only the time; the day is set through setFeaturedAppsDay.
		editor.putString(mContext.getString(R.string.key_pref_featured_apps_time), inupdateTime);
		editor.commit();
	}

	/**
	 * Check isBlockWarningOn
	 */
	public boolean isBlockWarningOn(String key) {

		// The caller supplies the key itself, so it must not collide with any other key in this
		// file; an unset key reads as true.
		SharedPreferences sharedPrefs = mContext.getSharedPreferences(mPrefsFileName, 0);

		return sharedPrefs.getBoolean(key, true);
	}

	/**
	 * setBlockWarning
	 */
	public void setBlockWarning(String key, boolean isOn) {
		SharedPreferences sharedPrefs = mContext.getSharedPreferences(mPrefsFileName, 0);
		SharedPreferences.Editor editor = sharedPrefs.edit();
		// Writes the caller's key directly; isBlockWarningOn with the same key reads it back.
		editor.putBoolean(key, isOn);
		editor.commit();
	}

	/**
	 * Check isApiCallBlocked
	 */
	public boolean isApiCallBlocked() {

		SharedPreferences sharedPrefs = mContext.getSharedPreferences(mPrefsFileName, 0);

		// Literal key shared only with setApiCallBlocked; unset means not blocked.
		return sharedPrefs.getBoolean("apiCallsBlocked", false);
	}

	/**
	 * setApiCallBlocked
	 */
	public void setApiCallBlocked(boolean isBlocked) {
		SharedPreferences sharedPrefs = mContext.getSharedPreferences(mPrefsFileName, 0);
		SharedPreferences.Editor editor = sharedPrefs.edit();
		// The flag is committed before the announcement below, so code reacting to it and reading
		// isApiCallBlocked sees the new value.
		editor.putBoolean("apiCallsBlocked", isBlocked);
		editor.commit();

		// Announces on every call, even when the stored value does not change; restoreDefault
		// clears this flag without any announcement.
		if (isBlocked) {
			AppStatsUtil.announceApiCallBlocked(mContext);
		} else {
			AppStatsUtil.announceApiCallReleased(mContext);
		}
	}

	/**
	 * Store installed app count
	 */
	public void storeAppCount(int innAppCount) {
		SharedPreferences sharedPrefs = mContext.getSharedPreferences(mPrefsFileName, 0);
		SharedPreferences.Editor editor = sharedPrefs.edit();
		// Stored under the literal key "appCount"; getAppCount returns 0 when unset.
		editor.putInt("appCount", innAppCount);
		editor.commit();
	}

	/**
	 * Get installed app count
	 */
	public int getAppCount() {
		SharedPreferences sharedPrefs = mContext.getSharedPreferences(mPrefsFileName, 0);
		// 0 both when no count was stored and when a count of 0 was stored.
		return sharedPrefs.getInt("appCount", 0);
	}

	/**
	 * Check is start at boot or not (true/false)
	 */
	public boolean isStartAtBootOn() {
		SharedPreferences prefs = mContext.getSharedPreferences(mPrefsFileName, 0);
		// Defaults to true when unset; no setter for this key is in this class.
		return prefs
				.getBoolean(mContext.getString(R.string.key_check_start_at_boot), true);
	}

	/**
	 * Store OR last update time stamp
	 */
	public void storeORLastUpdateTimestamp(long innLastUpdateTimestamp) {
		SharedPreferences sharedPrefs = mContext.getSharedPreferences(mPrefsFileName, 0);
		SharedPreferences.Editor editor = sharedPrefs.edit();
		// The OR, CR, GR, NR and FA timestamps each use their own literal key; each getter returns
		// 0L when nothing was stored.
		editor.putLong("ORLastUpdateTimestamp", innLastUpdateTimestamp);
		editor.commit();
	}

	/**
	 * Get OR last update time stamp
	 */
	public long getORLastUpdateTimestamp() {
		SharedPreferences sharedPrefs = mContext.getSharedPreferences(mPrefsFileName, 0);
		// 0L when nothing was stored.
		return sharedPrefs.getLong("ORLastUpdateTimestamp", 0L);
	}

	/**
	 * Store CR last update time stamp
	 */
	public void storeCRLastUpdateTimestamp(long innLastUpdateTimestamp) {
		SharedPreferences sharedPrefs = mContext.getSharedPreferences(mPrefsFileName, 0);
		SharedPreferences.Editor editor = sharedPrefs.edit();
		// Independent of the "CRMilestoneUpdateTimestamp_" keys written by
		// storeCategoryRankMilestone.
		editor.putLong("CRLastUpdateTimestamp", innLastUpdateTimestamp);
		editor.commit();
	}

	/**
	 * Get CR last update time stamp
	 */
	public long getCRLastUpdateTimestamp() {
		SharedPreferences sharedPrefs = mContext.getSharedPreferences(mPrefsFileName, 0);
		// 0L when nothing was stored.
		return sharedPrefs.getLong("CRLastUpdateTimestamp", 0L);
	}

	/**
	 * Store GR last update time stamp
	 */
	public void storeGRLastUpdateTimestamp(long innLastUpdateTimestamp) {
		SharedPreferences sharedPrefs = mContext.getSharedPreferences(mPrefsFileName, 0);
		SharedPreferences.Editor editor = sharedPrefs.edit();
		// Independent of the per-app "GRMilestoneUpdateTimestamp_" keys.
		editor.putLong("GRLastUpdateTimestamp", innLastUpdateTimestamp);
		editor.commit();
	}

	/**
	 * Get GR last update time stamp
	 */
	public long getGRLastUpdateTimestamp() {
		SharedPreferences sharedPrefs = mContext.getSharedPreferences(mPrefsFileName, 0);
		// 0L when nothing was stored.
		return sharedPrefs.getLong("GRLastUpdateTimestamp", 0L);
	}

	/**
	 * Store NR last update time stamp
	 */
	public void storeNRLastUpdateTimestamp(long innLastUpdateTimestamp) {
		SharedPreferences sharedPrefs = mContext.getSharedPreferences(mPrefsFileName, 0);
		SharedPreferences.Editor editor = sharedPrefs.edit();
		// Independent of the per-app "NRMilestoneUpdateTimestamp_" keys.
		editor.putLong("NRLastUpdateTimestamp", innLastUpdateTimestamp);
		editor.commit();
	}

	/**
	 * Get NR last update time stamp
	 */
	public long getNRLastUpdateTimestamp() {
		SharedPreferences sharedPrefs = mContext.getSharedPreferences(mPrefsFileName, 0);
		// 0L when nothing was stored.
		return sharedPrefs.getLong("NRLastUpdateTimestamp", 0L);
	}

	/**
	 * Store FA last update time stamp
	 */
	public void storeFALastUpdateTimestamp(long innLastUpdateTimestamp) {
		SharedPreferences sharedPrefs = mContext.getSharedPreferences(mPrefsFileName, 0);
		SharedPreferences.Editor editor = sharedPrefs.edit();
		// Independent of the featured-apps day and time strings.
		editor.putLong("FALastUpdateTimestamp", innLastUpdateTimestamp);
		editor.commit();
	}

	/**
	 * Get FA last update time stamp
	 */
	public long getFALastUpdateTimestamp() {
		SharedPreferences sharedPrefs = mContext.getSharedPreferences(mPrefsFileName, 0);
		// 0L when nothing was stored.
		return sharedPrefs.getLong("FALastUpdateTimestamp", 0L);
	}

	/**
	 * Store last polling time stamp
	 */
	public void storeLastPollingTimestamp(long innLastPollingTimestamp) {
		SharedPreferences sharedPrefs = mContext.getSharedPreferences(mPrefsFileName, 0);
		SharedPreferences.Editor editor = sharedPrefs.edit();
		// Single global timestamp, separate from the per-tab values written by
		// updateTopListPollingTimestamp.
		editor.putLong("LastPollingTimestamp", innLastPollingTimestamp);
		editor.commit();
	}

	/**
	 * Get last polling time stamp
	 */
	public long getLastPollingTimestamp() {
		SharedPreferences sharedPrefs = mContext.getSharedPreferences(mPrefsFileName, 0);
		// 0L when nothing was stored.
		return sharedPrefs.getLong("LastPollingTimestamp", 0L);
	}

	/**
	 * Clears all stored preferences; the given time is not used.
	 */
	public void restoreDefault(long time) {
		SharedPreferences sharedPrefs = mContext.getSharedPreferences(mPrefsFileName, 0);
		SharedPreferences.Editor editor = sharedPrefs.edit();
		// clear() removes every key in this file, including widget JSON, milestones, notified
		// timestamps, the account name and the API-blocked flag, not only the user settings.
		editor.clear();
		editor.commit();
	}

	/**
	 * Dispatches to the per-type milestone timestamp getters; only OVERALL, NEW, GROSSING and
	 * CATEGORY have one, so every other rank type returns 0L. A null rank type throws at the log
	 * call, before the switch is reached.
	 */
	public long getRankMilestoneUpdateTimestampByRankType(int appId, RankType innRankType) {
		long updateTimestamp = 0L;
		L.d(mTAG, "AppID : " + appId + " Rank Type : " + innRankType.getShortTypeText(mContext));
		switch (innRankType) {
			case OVERALL:
				// The boxed Long is unboxed into the primitive; it is never null because getLong
				// returns its default.
				updateTimestamp = getORMilestoneUpdateTimestamp(appId);
				break;
			case NEW:
				updateTimestamp = getNRMilestoneUpdateTimestamp(appId);
				break;
			case GROSSING:
				updateTimestamp = getGRMilestoneUpdateTimestamp(appId);
				break;
			case CATEGORY:
				updateTimestamp = getCRMilestoneUpdateTimestamp(appId);
				break;
		}

		return updateTimestamp;
	}

	/*----------------------OVERALL--------------------------------*/
	/**
	 * Store rank milestone
	 */
	public void storeOverallRankMilestone(int appId, int currentRank) {
		// What gets stored is the milestone computed from the rank by
		// AppStatsUtil.getRankMilestone, not the raw rank.
		int rankMilestone = AppStatsUtil.getRankMilestone(currentRank);

		SharedPreferences sharedPrefs = mContext.getSharedPreferences(mPrefsFileName, 0);
		SharedPreferences.Editor editor = sharedPrefs.edit();

		// Milestone and its update time go into one commit, so a reader never sees one without the
		// other. These "ORMilestone_" keys are separate from the "OVERALL_" keys used by the
		// Ranking-based methods below.
		editor.putInt("ORMilestone_" + appId, rankMilestone);
		editor.putLong("ORMilestoneUpdateTimestamp_" + appId, System.currentTimeMillis());

		editor.commit();
	}

	/**
	 * Get stored rank milestone
	 */
	public int getOverallRankMilestone(int appId) {
		SharedPreferences sharedPrefs = mContext.getSharedPreferences(mPrefsFileName, 0);
		// 0 means no milestone has been stored for this app.
		return sharedPrefs.getInt("ORMilestone_" + appId, 0);
	}

	/**
	 * Returns a boxed Long that is never null, because getLong yields the 0L default when the key
	 * is absent.
	 */
	public Long getORMilestoneUpdateTimestamp(int appId) {
		SharedPreferences sharedPrefs = mContext.getSharedPreferences(mPrefsFileName, 0);
		return sharedPrefs.getLong("ORMilestoneUpdateTimestamp_" + appId, 0L);
	}

	/*----------------------RANKTYPE_CATEGORY----------------------*/
	/**
	 * Store rank milestone
	 */
	public void storeCategoryRankMilestone(int appId, int currentRank) {
		// Same scheme as the overall milestone, under "CRMilestone_" keys.
		int rankMilestone = AppStatsUtil.getRankMilestone(currentRank);

		SharedPreferences sharedPrefs = mContext.getSharedPreferences(mPrefsFileName, 0);
		SharedPreferences.Editor editor = sharedPrefs.edit();

		editor.putInt("CRMilestone_" + appId, rankMilestone);
		editor.putLong("CRMilestoneUpdateTimestamp_" + appId, System.currentTimeMillis());

		// Milestone and timestamp are committed together.
		editor.commit();
	}

	/**
	 * Get stored rank milestone
	 */
	public int getCategoryRankMilestone(int appId) {
		SharedPreferences sharedPrefs = mContext.getSharedPreferences(mPrefsFileName, 0);
		// 0 means no milestone has been stored for this app.
		return sharedPrefs.getInt("CRMilestone_" + appId, 0);
	}

	public Long getCRMilestoneUpdateTimestamp(int appId) {
		SharedPreferences sharedPrefs = mContext.getSharedPreferences(mPrefsFileName, 0);
		// 0L when storeCategoryRankMilestone has never run for this app.
		return sharedPrefs.getLong("CRMilestoneUpdateTimestamp_" + appId, 0L);
	}

	/*----------------------RANKTYPE_GROSSING----------------------*/
	/**
	 * Store rank milestone
	 */
	public void storeGrossingRankMilestone(int appId, int currentRank) {
		// Same scheme as the overall milestone, under "GRMilestone_" keys.
		int rankMilestone = AppStatsUtil.getRankMilestone(currentRank);

		SharedPreferences sharedPrefs = mContext.getSharedPreferences(mPrefsFileName, 0);
		SharedPreferences.Editor editor = sharedPrefs.edit();

		editor.putInt("GRMilestone_" + appId, rankMilestone);
		editor.putLong("GRMilestoneUpdateTimestamp_" + appId, System.currentTimeMillis());

		// Milestone and timestamp are committed together.
		editor.commit();
	}

	/**
	 * Get stored rank milestone
	 */
	public int getGrossingRankMilestone(int appId) {
		SharedPreferences sharedPrefs = mContext.getSharedPreferences(mPrefsFileName, 0);
		// 0 means no milestone has been stored for this app.
		return sharedPrefs.getInt("GRMilestone_" + appId, 0);
	}

	public Long getGRMilestoneUpdateTimestamp(int appId) {
		SharedPreferences sharedPrefs = mContext.getSharedPreferences(mPrefsFileName, 0);
		// 0L when storeGrossingRankMilestone has never run for this app.
		return sharedPrefs.getLong("GRMilestoneUpdateTimestamp_" + appId, 0L);
	}

	/*----------------------RANKTYPE_NEW----------------------*/
	/**
	 * Store rank milestone
	 */
	public void storeNewRankMilestone(int appId, int currentRank) {
		// Same scheme as the overall milestone, under "NRMilestone_" keys.
		int rankMilestone = AppStatsUtil.getRankMilestone(currentRank);

		SharedPreferences sharedPrefs = mContext.getSharedPreferences(mPrefsFileName, 0);
		SharedPreferences.Editor editor = sharedPrefs.edit();

		editor.putInt("NRMilestone_" + appId, rankMilestone);
		editor.putLong("NRMilestoneUpdateTimestamp_" + appId, System.currentTimeMillis());

		// Milestone and timestamp are committed together.
		editor.commit();
	}

	/**
	 * Get stored rank milestone
	 */
	public int getNewRankMilestone(int appId) {
		SharedPreferences sharedPrefs = mContext.getSharedPreferences(mPrefsFileName, 0);
		// 0 means no milestone has been stored for this app.
		return sharedPrefs.getInt("NRMilestone_" + appId, 0);
	}

	public Long getNRMilestoneUpdateTimestamp(int appId) {
		SharedPreferences sharedPrefs = mContext.getSharedPreferences(mPrefsFileName, 0);
		// 0L when storeNewRankMilestone has never run for this app.
		return sharedPrefs.getLong("NRMilestoneUpdateTimestamp_" + appId, 0L);
	}
	
	/**
	 * Key is the rank type's enum name plus app id, e.g. OVERALL and 42 give "OVERALL_42". The
	 * value passed in is itself run through AppStatsUtil.getRankMilestone inside
	 * storeRankMilestone before it is written.
	 */
	public void storeRankMileStone(Ranking ranking, int rankMilestone) {
		String key = ranking.getRankType().name() + "_" + ranking.getAppID();
		storeRankMilestone(key, rankMilestone);
	}

	public int getRankMileStone(Ranking ranking) {
		// Must build exactly the same key as storeRankMileStone to read its value back.
		String key = ranking.getRankType().name() + "_" + ranking.getAppID();

		int milestone = getRankMilestone(key);

		return milestone;
	}

	/**
	 * The "old_" prefix keeps a second milestone per rank type and app, e.g. "old_OVERALL_42",
	 * beside the current one.
	 */
	public void storeOldRankMileStone(Ranking ranking, int rankMilestone) {
		String key = "old_" + ranking.getRankType().name() + "_" + ranking.getAppID();
		storeRankMilestone(key, rankMilestone);
	}

	public int getOldRankMileStone(Ranking ranking) {
		// Reads the "old_" entry; 0 when none was stored.
		String key = "old_" + ranking.getRankType().name() + "_" + ranking.getAppID();

		int milestone = getRankMilestone(key);

		return milestone;
	}

	public long getRankMilestoneUpdateTimestamp(Ranking ranking) {
		// Reads "timestamp_" plus the current key, so it reflects storeRankMileStone, not
		// storeOldRankMileStone, whose time lands under "timestamp_old_...".
		String key = ranking.getRankType().name() + "_" + ranking.getAppID();
		long timestamp = getRankMilestoneUpdateTimestamp(key);
		return timestamp;
	}

	/**
	 * Shared by the current and "old_" milestone writers; the caller's key decides which entry is
	 * written.
	 */
	private void storeRankMilestone(String key, int rank) {
		int rankMilestone = AppStatsUtil.getRankMilestone(rank);

		SharedPreferences sharedPrefs = mContext.getSharedPreferences(mPrefsFileName, 0);
		SharedPreferences.Editor editor = sharedPrefs.edit();

		editor.putInt(key, rankMilestone);
		// The timestamp key is the milestone key with "timestamp_" in front, and it is written in
		// the same commit as the milestone.
		editor.putLong("timestamp_" + key, System.currentTimeMillis());

		editor.commit();
	}

	private int getRankMilestone(String key) {
		SharedPreferences sharedPrefs = mContext.getSharedPreferences(mPrefsFileName, 0);
		// 0 when the key is absent.
		return sharedPrefs.getInt(key, 0);
	}

	private long getRankMilestoneUpdateTimestamp(String key) {
		SharedPreferences sharedPrefs = mContext.getSharedPreferences(mPrefsFileName, 0);
		// 0 when no milestone was ever stored under this key.
		return sharedPrefs.getLong("timestamp_" + key, 0);
	}

	public void storeNotifiedTimestamp(Ranking ranking) {
		// Stores the ranking's own timestamp, not the current time, e.g. key
		// "notified_OVERALL_42"; a later getNotifiedTimestamp with the same ranking's type and app
		// id returns it.
		String key = "notified_" + ranking.getRankType().name() + "_" + ranking.getAppID();
		storeNotifiedTimestamp(key, ranking.getTimestamp());
	}

	private void storeNotifiedTimestamp(String key, long timestamp) {
		SharedPreferences sharedPrefs = mContext.getSharedPreferences(mPrefsFileName, 0);
		SharedPreferences.Editor editor = sharedPrefs.edit();

		// A later call for the same key overwrites the earlier value.
		editor.putLong(key, timestamp);

		editor.commit();
	}

	public long getNotifiedTimestamp(Ranking ranking) {
		String key = "notified_" + ranking.getRankType().name() + "_" + ranking.getAppID();
		// 0L when this ranking has never been marked as notified.
		return getNotifiedTimestamp(key);
	}

	private long getNotifiedTimestamp(String key) {
		SharedPreferences sharedPrefs = mContext.getSharedPreferences(mPrefsFileName, 0);
		return sharedPrefs.getLong(key, 0L);

	}

	/**
	 * Event keys follow the same "notified_" plus type name plus app id pattern as rankings, built
	 * from the EventType name.
	 */
	public long getNotifiedTimestamp(Event event) {
		String key = "notified_" + event.getEventType().name() + "_" + event.getAppID();
		return getNotifiedTimestamp(key);
	}

	public long getNotifiedTimestamp(AppVersion appVersion) {
		// Version and price entries use fixed "notified_version_" and "notified_price_" prefixes
		// keyed by app id alone, so each app has one of each.
		String key = "notified_version_" + appVersion.getAppID();
		return getNotifiedTimestamp(key);
	}

	public long getNotifiedTimestamp(AppPrice appPrice) {
		String key = "notified_price_" + appPrice.getAppID();
		return getNotifiedTimestamp(key);
	}

	public void storeNotifiedTimestamp(Event event) {
		String key = "notified_" + event.getEventType().name() + "_" + event.getAppID();
		// Records the event's own timestamp under the same key getNotifiedTimestamp(Event) reads.
		storeNotifiedTimestamp(key, event.getTimestamp());
	}

	public void storeNotifiedTimestamp(AppVersion version) {
		String key = "notified_version_" + version.getAppID();
		// Overwrites any earlier notified-version timestamp for this app.
		storeNotifiedTimestamp(key, version.getTimestamp());
	}

	public void storeNotifiedTimestamp(AppPrice price) {
		String key = "notified_price_" + price.getAppID();
		// Overwrites any earlier notified-price timestamp for this app.
		storeNotifiedTimestamp(key, price.getTimestamp());
	}

	public void StoreToPref(String acname) {
		SharedPreferences settings = mContext.getSharedPreferences(mPrefsFileName, 0);
		SharedPreferences.Editor editor = settings.edit();
		// Stored under the literal key "AccountName"; no getter for it is in this class.
		editor.putString("AccountName", acname);
		editor.commit();
	}

	public void updateTopListPollingTimestamp(AppStatsTab tab, long inTimestamp) {
		SharedPreferences sharedPrefs = mContext.getSharedPreferences(mPrefsFileName, 0);
		SharedPreferences.Editor editor = sharedPrefs.edit();

		// One timestamp per tab, keyed by enum name, e.g. "polling_timestamp_" plus the tab's
		// name; the getter below builds the same key.
		String key = "polling_timestamp_" + tab.name();
		editor.putLong(key, inTimestamp);
		editor.commit();
	}

	public long getupdateTopListPollingTimestamp(AppStatsTab tab) {
		String key = "polling_timestamp_" + tab.name();
		SharedPreferences sharedPrefs = mContext.getSharedPreferences(mPrefsFileName, 0);

		// 0L when this tab has never been stamped.
		return sharedPrefs.getLong(key, 0L);
	}

	/**
	 * Check whether the subscribed feature is shown
	 */
	public boolean isShowSubscribedFeatureOn() {
		SharedPreferences sharedPrefs = mContext.getSharedPreferences(mPrefsFileName, 0);
		// Literal key shared with setShowSubscribedFeature; unset reads as shown (true).
		return sharedPrefs.getBoolean("keySubscribedFeaturePrefCheck", true);
	}

	/**
	 * method to set show subscribed feature check on or off
	 */
	public void setShowSubscribedFeature(boolean status) {
		SharedPreferences sharedPrefs = mContext.getSharedPreferences(mPrefsFileName, 0);
		SharedPreferences.Editor editor = sharedPrefs.edit();
		// Overwrites the flag read by isShowSubscribedFeatureOn.
		editor.putBoolean("keySubscribedFeaturePrefCheck", status);
		editor.commit();
	}

}

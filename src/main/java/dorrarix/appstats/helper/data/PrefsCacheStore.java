/*
 * Caches app lists and per-app data as strings in one SharedPreferences file named at
 * construction, with one key per item. Each public method opens that file and then reads, writes
 * or removes a single key. Keys are either fixed or built from a prefix plus an app ID or a
 * package name, and writes go through an editor and commit before the call returns. Ranked and
 * watched lists read back as an empty JSON array when absent, while per-app getters and
 * getNotification return null. removeAppCacheData drops the ID-keyed group, removeFeedCache drops
 * the package-keyed group, and clearAll wipes every key.
 */
package dorrarix.appstats.helper.data;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Set;

import org.json.JSONArray;

public class PrefsCacheStore {
    /**
     * Context used on every call to open the preferences file; nothing here replaces it after
     * construction.
     */
    protected Context mContext;
    /**
     * Name of the preferences file that holds every key this class writes, so two stores built
     * with the same name share entries and can overwrite each other's.
     */
    protected String mCacheFileName;

    public PrefsCacheStore(Context context, String cacheFileName) {
        mContext = context;
        mCacheFileName = cacheFileName;
    }
    /**
     * Writes one string under key and commits synchronously; mode 0 is Context.MODE_PRIVATE.
     * Passing a null value makes SharedPreferences drop the key rather than store null.
     */
    private void putString(String key, String value) {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(mCacheFileName, 0);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putString(key, value);
        edit.commit();
    }

    private String getString(String key) {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(mCacheFileName, 0);
        String defaulValue = null;
        return sharedPreferences.getString(key, defaulValue);
    }

    /**
     * Returns defaulValue whenever key is absent; the list getters pass "[]" here so their result
     * can be parsed as a JSONArray without a null check.
     */
    private String getString(String key, String defaulValue) {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(mCacheFileName, 0);
        return sharedPreferences.getString(key, defaulValue);
    }


    public void storeWatchedAppList(String jsonString) {
        putString("watched_apps", jsonString);
    }

    public String getWatchedAppList() {
        // The watched list lives under the fixed key "watched_apps"; a fresh JSONArray serialises
        // to "[]", which is what a read returns before anything has been stored.
        return getString("watched_apps", (new JSONArray()).toString());
    }

    /**
     * Overwrites the whole paid list; the string is stored as given, with no check that it is
     * valid JSON.
     */
    public void storePaidAppList(String jsonString) {
        putString("paid_apps", jsonString);
    }

    public String getPaidAppList() {
        return getString("paid_apps", (new JSONArray()).toString());
    }

    public void storeFreeAppList(String jsonString) {
        putString("free_apps", jsonString);
    }

    public String getFreeAppList() {
        return getString("free_apps", (new JSONArray()).toString());
    }

    /**
     * Each ranked list has its own fixed key, so storing one list never touches another.
     */
    public void storeGrossingAppList(String jsonString) {
        putString("grossing_apps", jsonString);
    }

    public String getGrossingAppList() {
        return getString("grossing_apps", (new JSONArray()).toString());
    }

    public void storeNewPaidAppList(String jsonString) {
        putString("new_paid_apps", jsonString);
    }

    public String getNewPaidAppList() {
        return getString("new_paid_apps", (new JSONArray()).toString());
    }

    public void storeNewFreeAppList(String jsonString) {
        putString("new_free_apps", jsonString);
    }

    public String getNewFreeAppList() {
        return getString("new_free_apps", (new JSONArray()).toString());
    }

    /**
     * The key is the prefix plus the decimal ID: appID 42 gives "historyRating_42" and -7 gives
     * "historyRating_-7", so distinct IDs never collide.
     */
    public void storeHistoryRating(int appID, String jsonString) {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(mCacheFileName, 0);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putString("historyRating_" + appID, jsonString);
        edit.commit();
    }

    /**
     * Returns null, not "[]", when nothing is cached for this ID, so callers must handle null
     * before parsing.
     */
    public String getHistoryRating(int appID) {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(mCacheFileName, 0);
        String defaulValue = null;
        return sharedPreferences.getString("historyRating_" + appID, defaulValue);
    }


    /**
     * Removing a key that was never stored just commits an empty change.
     */
    public void removeHistoryRating(int appID) {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(mCacheFileName, 0);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.remove("historyRating_" + appID);
        edit.commit();
    }

    /**
     * Uses a separate key family from history ratings: ID 42 writes "dailyRating_42" and leaves
     * "historyRating_42" untouched.
     */
    public void storeDailyRating(int appID, String jsonString) {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(mCacheFileName, 0);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putString("dailyRating_" + appID, jsonString);
        edit.commit();
    }

    /**
     * Serialises the array with toString and then stores it; a null jsonArray throws
     * NullPointerException here before anything is written.
     */
    public void storeDailyRating(int appID, JSONArray jsonArray) {
        storeDailyRating(appID, jsonArray.toString());
    }

    public String getDailyRating(int appID) {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(mCacheFileName, 0);
        String defaulValue = null;
        return sharedPreferences.getString("dailyRating_" + appID, defaulValue);
    }


    public void removeDailyRating(int appID) {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(mCacheFileName, 0);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.remove("dailyRating_" + appID);
        edit.commit();
    }
    
	/**
	 * Stores under "differenceRating_" + appID, with the same store, get and remove shape as the
	 * daily ratings.
	 */
	public void storeDifferenceRating(int appID, String jsonString) {
		SharedPreferences sharedPreferences = mContext.getSharedPreferences(mCacheFileName, 0);
		SharedPreferences.Editor edit = sharedPreferences.edit();
		edit.putString("differenceRating_" + appID, jsonString);
		edit.commit();
	}


    /**
     * Serialises through toString like the daily overload, so both rating kinds end up stored as
     * JSON text.
     */
    public void storeDifferenceRating(int appID, JSONArray jsonArray) {
        storeDifferenceRating(appID, jsonArray.toString());
    }

    public String getDifferenceRating(int appID) {
		SharedPreferences sharedPreferences = mContext.getSharedPreferences(mCacheFileName, 0);
		String defaulValue = null;
		return sharedPreferences.getString("differenceRating_" + appID, defaulValue);
    }

    public void removeDifferenceRating(int appID) {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(mCacheFileName, 0);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.remove("differenceRating_" + appID);
        edit.commit();
    }

    /**
     * Today's events are keyed "todayEvents_" + appID; the rankings, prices and versions families
     * below follow the same pattern with their own prefixes.
     */
    public void storeTodayEventList(int appID, String jsonString) {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(mCacheFileName, 0);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putString("todayEvents_" + appID, jsonString);
        edit.commit();
    }

    public String getTodayEventList(int appID) {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(mCacheFileName, 0);
        String defaulValue = null;
        return sharedPreferences.getString("todayEvents_" + appID, defaulValue);
    }


    public void removeTodayEventList(int appID) {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(mCacheFileName, 0);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.remove("todayEvents_" + appID);
        edit.commit();
    }


    public void storeTodayRankingList(int appID, String jsonString) {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(mCacheFileName, 0);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putString("todayRankings_" + appID, jsonString);
        edit.commit();
    }

    public String getTodayRankingList(int appID) {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(mCacheFileName, 0);
        String defaulValue = null;
        return sharedPreferences.getString("todayRankings_" + appID, defaulValue);
    }


    public void removeTodayRankingList(int appID) {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(mCacheFileName, 0);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.remove("todayRankings_" + appID);
        edit.commit();
    }

    public void storeTodayPriceList(int appID, String jsonString) {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(mCacheFileName, 0);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putString("todayPrices_" + appID, jsonString);
        edit.commit();
    }

    public String getTodayPriceList(int appID) {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(mCacheFileName, 0);
        String defaulValue = null;
        return sharedPreferences.getString("todayPrices_" + appID, defaulValue);
    }


    public void removeTodayPriceList(int appID) {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(mCacheFileName, 0);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.remove("todayPrices_" + appID);
        edit.commit();
    }

    public void storeTodayVersionList(int appID, String jsonString) {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(mCacheFileName, 0);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putString("todayVersions_" + appID, jsonString);
        edit.commit();
    }

    public String getTodayVersionList(int appID) {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(mCacheFileName, 0);
        String defaulValue = null;
        return sharedPreferences.getString("todayVersions_" + appID, defaulValue);
    }


    public void removeTodayVersionList(int appID) {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(mCacheFileName, 0);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.remove("todayVersions_" + appID);
        edit.commit();
    }

    /**
     * Drops the seven ID-keyed entries for one app: history, difference and daily ratings, plus
     * today's events, rankings, prices and versions. Each removal is its own commit, so they are
     * not applied as one atomic change. Package-keyed entries and the shared lists are left in
     * place; removeFeedCache handles the package-keyed ones.
     */
    public void removeAppCacheData(int appID) {
        removeHistoryRating(appID);
        removeDifferenceRating(appID);
        removeDailyRating(appID);

        removeTodayEventList(appID);
        removeTodayRankingList(appID);
        removeTodayPriceList(appID);
        removeTodayVersionList(appID);

    }

    /**
     * Replaces the whole notification set under one key; an empty set is stored as empty, and a
     * null set removes the key.
     */
    public void storeNotification(Set<String> notifications) {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(mCacheFileName, 0);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putStringSet("notification", notifications);
        edit.commit();
    }

    /**
     * Returns null when no set has been stored. The returned set belongs to the preferences
     * object, so copy it before modifying it.
     */
    public Set<String> getNotification() {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(mCacheFileName, 0);
        Set<String> defaultValue = null;
        return sharedPreferences.getStringSet("notification", defaultValue);
    }

    /**
     * Removes only the notification key, leaving the lists and per-app data in place.
     */
    public void clearNotification() {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(mCacheFileName, 0);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.remove("notification");
        edit.commit();
    }

    /**
     * Clears every key in this preferences file in one commit, including lists, notifications and
     * all per-app entries.
     */
    public void clearAll() {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(mCacheFileName, 0);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.clear();
        edit.commit();
    }

    /**
     * Starts the package-keyed family: the key is "app_" plus the package name, e.g.
     * "app_com.example.foo". A null pkgName becomes the key "app_null" through string
     * concatenation.
     */
    public void storeApp(String pkgName, String jsonString) {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(mCacheFileName, 0);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putString("app_" + pkgName, jsonString);
        edit.commit();
    }

    /**
     * Returns null when nothing is cached for this package.
     */
    public String getApp(String pkgName) {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(mCacheFileName, 0);
        String defaulValue = null;
        return sharedPreferences.getString("app_" + pkgName, defaulValue);
    }

    public void removeApp(String pkgName) {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(mCacheFileName, 0);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.remove("app_" + pkgName);
        edit.commit();
    }

	/**
	 * Package-keyed ratings are stored under "ratings_" + pkgName, kept apart from the ID-keyed
	 * rating families above.
	 */
	public void storeRatings(String pkgName, String jsonString) {
		SharedPreferences sharedPreferences = mContext.getSharedPreferences(mCacheFileName, 0);
		SharedPreferences.Editor edit = sharedPreferences.edit();
		edit.putString("ratings_" + pkgName, jsonString);
		edit.commit();
	}

    public String getRatings(String pkgName) {
		SharedPreferences sharedPreferences = mContext.getSharedPreferences(mCacheFileName, 0);
		String defaulValue = null;
		return sharedPreferences.getString("ratings_" + pkgName, defaulValue);
    }

    public void removeRatings(String pkgName) {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(mCacheFileName, 0);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.remove("ratings_" + pkgName);
        edit.commit();
    }


    /**
     * Events, rankings, versions and prices below share the same store, get and remove shape, each
     * with its own prefix.
     */
    public void storeEvents(String pkgName, String jsonString) {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(mCacheFileName, 0);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putString("events_" + pkgName, jsonString);
        edit.commit();
    }

    public String getEvents(String pkgName) {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(mCacheFileName, 0);
        String defaulValue = null;
        return sharedPreferences.getString("events_" + pkgName, defaulValue);
    }

    public void removeEvents(String pkgName) {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(mCacheFileName, 0);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.remove("events_" + pkgName);
        edit.commit();
    }

    public void storeRankings(String pkgName, String jsonString) {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(mCacheFileName, 0);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putString("rankings_" + pkgName, jsonString);
        edit.commit();
    }

    public String getRankings(String pkgName) {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(mCacheFileName, 0);
        String defaulValue = null;
        return sharedPreferences.getString("rankings_" + pkgName, defaulValue);
    }

    public void removeRankings(String pkgName) {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(mCacheFileName, 0);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.remove("rankings_" + pkgName);
        edit.commit();
    }

    public void storeVersions(String pkgName, String jsonString) {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(mCacheFileName, 0);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putString("versions_" + pkgName, jsonString);
        edit.commit();
    }

    public String getVersions(String pkgName) {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(mCacheFileName, 0);
        String defaulValue = null;
        return sharedPreferences.getString("versions_" + pkgName, defaulValue);
    }

    public void removeVersions(String pkgName) {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(mCacheFileName, 0);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.remove("versions_" + pkgName);
        edit.commit();
    }

    public void storePrices(String pkgName, String jsonString) {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(mCacheFileName, 0);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putString("prices_" + pkgName, jsonString);
        edit.commit();
    }

    public String getPrices(String pkgName) {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(mCacheFileName, 0);
        String defaulValue = null;
        return sharedPreferences.getString("prices_" + pkgName, defaulValue);
    }

    public void removePrices(String pkgName) {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(mCacheFileName, 0);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.remove("prices_" + pkgName);
        edit.commit();
    }

    /**
     * Removes the six package-keyed entries for one package (app, ratings, rankings, events,
     * versions, prices), each with its own commit. The ID-keyed entries need removeAppCacheData.
     */
    public void removeFeedCache(String pkgName) {
        removeApp(pkgName);
        removeRatings(pkgName);
        removeRankings(pkgName);
        removeEvents(pkgName);
        removeVersions(pkgName);
        removePrices(pkgName);
    }

}

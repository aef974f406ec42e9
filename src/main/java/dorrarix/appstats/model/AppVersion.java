/*
 * Holds one recorded version of an app as a Realm object, with an updated date and the time it was
 * recorded, and turns it into event text, JSON and filtered lists. fromJsonArray runs fromJson on
 * each element and drops any record that isIgnored finds on the same date and within two hours of
 * one already kept, judged by the recorded timestamp and not by the updated date.
 * sortAppVersionListByDate returns a copy with the newest timestamp first, which
 * getTodayLatestEvent and getEventsByDate read when they pair a version with the one before it.
 * All accessors pass through the realmGet$/realmSet$ methods at the bottom.
 */
package dorrarix.appstats.model;

import android.content.Context;

import dorrarix.appstats.helper.DateFormats;
import dorrarix.appstats.shared.R;

import io.realm.AppVersionRealmProxyInterface;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppVersion extends RealmObject implements Serializable, AppVersionRealmProxyInterface {

    private static final long serialVersionUID = 1;

    @PrimaryKey
    protected int mID;
    protected int mAppID;
    /**
     * Starts as an empty string in the no-argument constructor and is only carried into event text
     * and JSON.
     */
    protected String mVersion;
    /**
     * Read from "updated_date" by fromJson with the same digit-or-date fallback as the timestamp;
     * none of the filtering or sorting here looks at it.
     */
    protected long mUpdatedDate;
    protected long mTimestamp;

    public AppVersion() {
        setID(0);
        setAppID(0);
        setVersion("");
        setUpdatedDate(0);
        setTimestamp(0);
    }

    public AppVersion(AppVersion appVersion) {
        setID(appVersion.getID());
        setAppID(appVersion.getAppID());
        setVersion(appVersion.getVersion());
        setUpdatedDate(appVersion.getUpdatedDate());
        setTimestamp(appVersion.getTimestamp());
    }

    public int getID() {
        return realmGet$mID();
    }

    public void setID(int id) {
        realmSet$mID(id);
    }

    public int getAppID() {
        return realmGet$mAppID();
    }

    public void setAppID(int appID) {
        realmSet$mAppID(appID);
    }

    public String getVersion() {
        return realmGet$mVersion();
    }

    public void setVersion(String version) {
        realmSet$mVersion(version);
    }

    public long getUpdatedDate() {
        return realmGet$mUpdatedDate();
    }

    public void setUpdatedDate(long updatedDate) {
        realmSet$mUpdatedDate(updatedDate);
    }

    public long getTimestamp() {
        return realmGet$mTimestamp();
    }

    public void setTimestamp(long timestamp) {
        realmSet$mTimestamp(timestamp);
    }

    /**
     * Reads only the previous version, so lastAppVersion must not be null; a previous "1.2" gives
     * R.string.from, a space, then 1.2.
     */
    public String getEventText(Context context, AppVersion lastAppVersion) {
        return context.getString(R.string.from) + " " + lastAppVersion.getVersion();
    }

    public String getEventTypeIcon() {
        return "ic_event_app_update";
    }

    /**
     * Returns GOOD_EVENT for any argument, including null.
     */
    public EventCategory getEventCategory(AppVersion lastAppVersion) {
        return EventCategory.GOOD_EVENT;
    }

    /**
     * String.valueOf turns a null version into the text "null" rather than throwing.
     */
    public String getEventValue(AppVersion lastAppVersion) {
        return String.valueOf(getVersion());
    }

    public String getEventTopic(Context context) {
        return context.getString(R.string.app_update);
    }

    /**
     * Puts the previous version first: 1.2 and 1.3 give 1.2, R.string.to, 1.3.
     */
    public String getShortEventText(Context context, AppVersion lastAppVersion) {
        return lastAppVersion.getVersion() + " " + context.getString(R.string.to) + " " + getVersion();
    }

    public String getShortEventText(Context context) {
        return context.getString(R.string.ver) + ": " + getVersion();
    }

    /**
     * Writes both time values as raw longs and adds no formatted local time.
     */
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("id", getID());
            jsonObject.put("app_id", getAppID());
            jsonObject.put("version", getVersion());
            jsonObject.put("updated_date", getUpdatedDate());
            jsonObject.put("timestamp", getTimestamp());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    public static JSONArray toJsonArray(List<AppVersion> listAppVersion) {
        JSONArray jsonArray = new JSONArray();
        if (listAppVersion != null) {
            for (int i = 0; i < listAppVersion.size(); i++) {
                jsonArray.put(listAppVersion.get(i).toJson());
            }
        }
        return jsonArray;
    }

    public static AppVersion fromJson(JSONObject jObject) {
        try {
            AppVersion appVersion = null;
            // Without a non-null id no object is built, and null is returned.
            if (!jObject.isNull("id")) {

                appVersion = new AppVersion();
                appVersion.setID(jObject.getInt("id"));
                // A missing app_id or version throws; the outer catch logs it and returns null.
                appVersion.setAppID(jObject.getInt("app_id"));
                appVersion.setVersion(jObject.getString("version"));

                String updatedDate = jObject.getString("updated_date");
                try {
                    // A digit string parses directly; text that Long.parseLong rejects is handed
                    // to DateFormats.getTimeinMillis instead.
                    appVersion.setUpdatedDate(Long.parseLong(updatedDate));
                }
                catch (Exception e) {
                    appVersion.setUpdatedDate(DateFormats.getTimeinMillis(updatedDate));
                }

                String timestamp = jObject.getString("timestamp");
                try {
                    // Uses the same fallback for the recorded time; if the date parser also
                    // throws, the outer catch returns null for the whole record.
                    appVersion.setTimestamp(Long.parseLong(timestamp));
                }
                catch (Exception e) {
                    appVersion.setTimestamp(DateFormats.getTimeinMillis(jObject.getString("timestamp")));
                }
            }
            return appVersion;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static AppVersion fromJson(String jsonString) {

        AppVersion appVersion = null;
        try {
            JSONObject jObject = new JSONObject(jsonString);
            appVersion = fromJson(jObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return appVersion;
    }

    /**
     * A null on either side counts as within the window; otherwise the absolute hour difference is
     * tested against 2 inclusive, so argument order does not matter.
     */
    protected static boolean isWithin2Hrs(AppVersion lastAppVersion, AppVersion appVersion) {

        boolean isSameHrSlot = false;

        if (lastAppVersion == null || appVersion == null) {
            isSameHrSlot = true;
        }
        else {
            long diffInHours = Math.abs(DateFormats.calculateDiffInHours(appVersion.getTimestamp(),
                    lastAppVersion.getTimestamp()));

            if (diffInHours <= 2) {
                isSameHrSlot = true;
            }
        }
        return isSameHrSlot;
    }

    /**
     * Returns true at the first kept record that shares the calendar date and is within two hours.
     * Two versions minutes apart across midnight are both kept, because the date test fails;
     * listApps must not be null.
     */
    protected static boolean isIgnored(List<AppVersion> listApps, AppVersion appVersion) {
        boolean ignore = false;
        for (AppVersion apprep: listApps) {

            if (DateFormats.isSameDate(apprep.getTimestamp(), appVersion.getTimestamp())
                    && AppVersion.isWithin2Hrs(apprep, appVersion)) {
                ignore = true;
                break;
            }
        }
        return ignore;
    }

    /**
     * The first record in each window wins and input order is kept: after keeping 08:00, a
     * same-day 09:00 is dropped even if its version differs, since only timestamps are compared. A
     * JSONException stops the loop and returns what was kept so far.
     */
    public static List<AppVersion> fromJsonArray(JSONArray jsonArray) {
        List<AppVersion> listAppVersion = new ArrayList<AppVersion>();

        try {

            for (int i = 0; i < jsonArray.length(); i++) {

                AppVersion appVersion = fromJson(jsonArray.getJSONObject(i));
                if (appVersion != null && !isIgnored(listAppVersion, appVersion)) {
                    listAppVersion.add(appVersion);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return listAppVersion;
    }

    public static List<AppVersion> fromJsonArray(String jsonString) {
        List<AppVersion> listAppVersion = new ArrayList<AppVersion>();

        try {
            JSONArray jsonArray = new JSONArray(jsonString);
            listAppVersion = fromJsonArray(jsonArray);


        } catch (JSONException e) {
            e.printStackTrace();
        }

        return listAppVersion;
    }

    // Util functions
    public static List<AppVersion> sortAppVersionListByDate(List<AppVersion> listAppVersion, int order) {
        List<AppVersion> copy = null;
        if (listAppVersion != null) {
            copy = new ArrayList<AppVersion>(listAppVersion);
            Comparator<AppVersion> comparator = new Comparator<AppVersion>() {

                public int compare(AppVersion object1,
                                   AppVersion object2) {

                    int cmp = -1;
                    try {
                        cmp = Long.compare(object2.getTimestamp(), object1.getTimestamp());
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                        cmp = 0;
                    }
                    return cmp;
                }
            };
            Collections.sort(copy, comparator);
        }

        return copy;
    }

    /**
     * Needs at least two entries, with the first dated today; it then returns a new list of the
     * latest version and the one before it, and otherwise null.
     */
    public static List<AppVersion> getTodayLatestEvent(List<AppVersion> listAppVersion) {

        List<AppVersion> sublistAppVersion = null;

        if (listAppVersion != null &&listAppVersion.size() > 1) {
            AppVersion latestEvent = listAppVersion.get(0);
            if (DateFormats.isToday(latestEvent.getTimestamp())) {
                sublistAppVersion = new ArrayList<AppVersion>(listAppVersion.subList(0, 2));
            }
        }
        return sublistAppVersion;
    }

    /**
     * Walks a newest-first list, taking each entry on the given date and, while the count is odd,
     * the next entry of any date, so each update is paired with the version it replaced. For [day
     * 8, day 6, day 2] and day 8 the result is [day 8, day 6]; day 2 ends the walk because the
     * count is even and it is older. Newer entries on other dates are skipped.
     */
    public static List<AppVersion> getEventsByDate(long date, List<AppVersion> listAppVersion) {

        List<AppVersion> sublistAppVersion = new ArrayList<AppVersion>();

        if (listAppVersion != null && listAppVersion.size() > 1) {
            for (AppVersion model: listAppVersion) {

                if (DateFormats.isSameDate(date, model.getTimestamp()) || sublistAppVersion.size() % 2 != 0) {
                    sublistAppVersion.add(model);
                }
                else if (date > model.getTimestamp()) {
                    break;
                }
            }

            // Only the entries on that date leave the caller's list, which must be modifiable; the
            // paired older entry stays. A list with fewer than two entries gives an empty result
            // and is not changed.
            for (AppVersion model : sublistAppVersion) {
                if (DateFormats.isSameDate(date, model.getTimestamp())) {
                    listAppVersion.remove(model);
                }
            }
        }
        return sublistAppVersion;
    }

    /**
     * Implements AppVersionRealmProxyInterface; in this class each method reads or writes only its
     * own field.
     */
    @Override
    public int realmGet$mAppID() {
        return mAppID;
    }

    @Override
    public int realmGet$mID() {
        return mID;
    }

    @Override
    public long realmGet$mTimestamp() {
        return mTimestamp;
    }

    @Override
    public long realmGet$mUpdatedDate() {
        return mUpdatedDate;
    }

    @Override
    public String realmGet$mVersion() {
        return mVersion;
    }

    @Override
    public void realmSet$mAppID(int appID) {
        mAppID = appID;
    }

    @Override
    public void realmSet$mID(int id) {
        mID = id;
    }

    @Override
    public void realmSet$mTimestamp(long timestamp) {
        mTimestamp = timestamp;
    }

    @Override
    public void realmSet$mUpdatedDate(long updatedDate) {
        mUpdatedDate = updatedDate;
    }

    @Override
    public void realmSet$mVersion(String version) {
        mVersion = version;
    }
}

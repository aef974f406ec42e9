/*
 * Holds one recorded price of an app at a point in time as a Realm object and turns it into event
 * text, JSON and filtered lists. fromJsonArray parses each element with fromJson and keeps it only
 * if isIgnored finds no kept record on the same date within two hours, so the first record of each
 * such window wins. sortAppPriceListByDate returns a newest-first copy, the order that
 * getTodayLatestEvent and getEventsByDate rely on when they pair a price with the entry after it.
 * Every getter and setter goes through the realmGet$/realmSet$ methods at the end.
 */
package dorrarix.appstats.model;

import android.content.Context;

import dorrarix.appstats.helper.DateFormats;
import dorrarix.appstats.shared.R;

import io.realm.AppPriceRealmProxyInterface;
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

public class AppPrice extends RealmObject implements Serializable, AppPriceRealmProxyInterface {

    private static final long serialVersionUID = 1;

    @PrimaryKey
    protected int mID;
    protected int mAppID;
    /**
     * Starts at -1 in the no-argument constructor; fromJson narrows the JSON double to float.
     */
    protected float mPrice;
    /**
     * Compared through the DateFormats helpers; fromJson reads it from a digit string or, if that
     * fails, from a date string.
     */
    protected long mTimestamp;

    public AppPrice() {
        setID(0);
        setAppID(0);
        setPrice(-1);
        setTimestamp(0);
    }

    public AppPrice(AppPrice appPrice) {
        setID(appPrice.getID());
        setAppID(appPrice.getAppID());
        setPrice(appPrice.getPrice());
        setTimestamp(appPrice.getTimestamp());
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

    public float getPrice() {
        return realmGet$mPrice();
    }

    public void setPrice(float price) {
        realmSet$mPrice(price);
    }

    public long getTimestamp() {
        return realmGet$mTimestamp();
    }

    public void setTimestamp(long timestamp) {
        realmSet$mTimestamp(timestamp);
    }

    /**
     * Reads only the previous price, so lastAppPrice must not be null; a previous price of 1.99
     * gives R.string.from, a space, then 1.99.
     */
    public String getEventText(Context context, AppPrice lastAppPrice) {
        return context.getString(R.string.from) + " " + lastAppPrice.getPrice();
    }

    public String getEventTypeIcon() {
        return "ic_event_price";
    }

    public EventCategory getEventCategory(AppPrice lastAppPrice) {
        return EventCategory.GOOD_EVENT;
    }

    public String getEventValue(AppPrice lastAppPrice) {
        return String.valueOf(getPrice());
    }

    /**
     * Puts the old price first: a previous 0.99 and a current 1.99 give 0.99, R.string.to, 1.99.
     */
    public String getShortEventText(Context context, AppPrice lastAppPrice) {
        return lastAppPrice.getPrice() + " " + context.getString(R.string.to) + " " + getPrice();
    }

    public String getShortEventText(Context context) {
        return context.getString(R.string.price) + ": " + getPrice();
    }

    public String getEventTopic(Context context) {
        return context.getString(R.string.price_change);
    }

    // JSON
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("id", getID());
            jsonObject.put("app_id", getAppID());
            jsonObject.put("price", getPrice());
            jsonObject.put("timestamp", getTimestamp());
            // Adds local-time text beside the raw timestamp; fromJson never reads local_time back.
            jsonObject.put("local_time", DateFormats.getLocalDateAsString(getTimestamp(), "yyyy-MM-dd HH:mm:ss"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    public static JSONArray toJsonArray(List<AppPrice> listAppPrice) {
        JSONArray jsonArray = new JSONArray();
        if (listAppPrice != null) {
            for (int i = 0; i < listAppPrice.size(); i++) {
                jsonArray.put(listAppPrice.get(i).toJson());
            }
        }
        return jsonArray;
    }

    public static AppPrice fromJson(JSONObject jObject) {
        try {
            AppPrice appPrice = null;
            // A missing or null id returns null without an exception, and fromJsonArray skips such
            // elements.
            if (!jObject.isNull("id")) {

                appPrice = new AppPrice();
                appPrice.setID(jObject.getInt("id"));
                // A missing app_id or price throws here; the outer catch logs it and returns null.
                appPrice.setAppID(jObject.getInt("app_id"));
                appPrice.setPrice((float) jObject.getDouble("price"));

                String timestamp = jObject.getString("timestamp");
                try {
                    // A digit string such as "1500000000000" parses directly; any text that
                    // Long.parseLong rejects is passed to the date parser instead.
                    appPrice.setTimestamp(Long.parseLong(timestamp));
                } catch (Exception e) {
                    long millis = DateFormats.getTimeinMillis(jObject.getString("timestamp"));
                    appPrice.setTimestamp(millis);
                }
            }
            return appPrice;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static AppPrice fromJson(String jsonString) {

        AppPrice appPrice = null;
        try {
            JSONObject jObject = new JSONObject(jsonString);
            appPrice = fromJson(jObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return appPrice;
    }

    /**
     * A null on either side counts as within the window; otherwise the absolute hour difference is
     * used, so argument order does not matter and a difference of exactly 2 still counts.
     */
    protected static boolean isWithin2Hrs(AppPrice lastAppPrice, AppPrice appPrice) {

        boolean isSameHrSlot = false;

        if (lastAppPrice == null || appPrice == null) {
            isSameHrSlot = true;
        }
        else {
            long diffInHours = Math.abs(DateFormats.calculateDiffInHours(appPrice.getTimestamp(),
                    lastAppPrice.getTimestamp()));

            if (diffInHours <= 2) {
                isSameHrSlot = true;
            }
        }
        return isSameHrSlot;
    }

    /**
     * Stops at the first kept record that shares the calendar date and lies within two hours.
     * Records on either side of midnight are never ignored, because the date test fails first;
     * listApps must not be null.
     */
    protected static boolean isIgnored(List<AppPrice> listApps, AppPrice appPrice) {
        boolean ignore = false;
        for (AppPrice apprep: listApps) {

            if (DateFormats.isSameDate(apprep.getTimestamp(), appPrice.getTimestamp())
                    && AppPrice.isWithin2Hrs(apprep, appPrice)) {
                ignore = true;
                break;
            }
        }
        return ignore;
    }

    /**
     * Keeps input order and compares each record only with those already kept: after keeping
     * 09:00, a same-day 10:30 is dropped, and a later 12:00 is then tested against 09:00 alone. A
     * JSONException part way through returns whatever was collected up to that point.
     */
    public static List<AppPrice> fromJsonArray(JSONArray jsonArray) {
        List<AppPrice> listAppPrice = new ArrayList<AppPrice>();

        try {

            for (int i = 0; i < jsonArray.length(); i++) {

                AppPrice appPrice = fromJson(jsonArray.getJSONObject(i));
                if (appPrice != null && !isIgnored(listAppPrice, appPrice)) {
                    listAppPrice.add(appPrice);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return listAppPrice;
    }

    public static List<AppPrice> fromJsonArray(String jsonString) {
        List<AppPrice> listAppPrice = new ArrayList<AppPrice>();

        try {
            JSONArray jsonArray = new JSONArray(jsonString);
            listAppPrice = fromJsonArray(jsonArray);


        } catch (JSONException e) {
            e.printStackTrace();
        }

        return listAppPrice;
    }

    // Util functions
    public static List<AppPrice> sortAppPriceListByDate(List<AppPrice> listAppPrice, int order) {
        List<AppPrice> copy = null;
        if (listAppPrice != null) {
            copy = new ArrayList<AppPrice>(listAppPrice);
            Comparator<AppPrice> comparator = new Comparator<AppPrice>() {

                public int compare(AppPrice object1,
                                   AppPrice object2) {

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
     * Returns a copy of the first two entries, the latest price and the one before it, only when
     * at least two entries exist and the first is dated today; otherwise it returns null.
     */
    public static List<AppPrice> getTodayLatestEvent(List<AppPrice> listAppPrice) {

        List<AppPrice> sublistAppPrice = null;

        if (listAppPrice != null && listAppPrice.size() > 1) {
            AppPrice latestEvent = listAppPrice.get(0);
            if (DateFormats.isToday(latestEvent.getTimestamp())) {
                sublistAppPrice = new ArrayList<AppPrice>(listAppPrice.subList(0, 2));
            }
        }
        return sublistAppPrice;
    }

    /**
     * Walks a newest-first list, collecting each entry on the given date and, whenever the count
     * is odd, the next entry of any date, so each change is paired with the older price it came
     * from. For [day 5, day 4, day 3] and day 5 the result is [day 5, day 4]; day 3 ends the walk
     * because the count is even and it is older.
     */
    public static List<AppPrice> getEventsByDate(long date, List<AppPrice> listAppPrice) {

        List<AppPrice> sublistAppPrice = new ArrayList<AppPrice>();

        if (listAppPrice != null && listAppPrice.size() > 1) {
            for (AppPrice model: listAppPrice) {

                if (DateFormats.isSameDate(date, model.getTimestamp()) || sublistAppPrice.size() % 2 != 0) {
                    sublistAppPrice.add(model);
                }
                else if (date > model.getTimestamp()) {
                    break;
                }
            }

            // Removes only the entries on that date from the caller's list, so the paired older
            // entry remains available for an earlier date; the list must be modifiable.
            for (AppPrice model : sublistAppPrice) {
                if (DateFormats.isSameDate(date, model.getTimestamp())) {
                    listAppPrice.remove(model);
                }
            }
        }
        return sublistAppPrice;
    }

    /**
     * Implements AppPriceRealmProxyInterface; in this class each of these methods reads or writes
     * its own field directly.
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
    public float realmGet$mPrice() {
        return mPrice;
    }

    @Override
    public long realmGet$mTimestamp() {
        return mTimestamp;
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
    public void realmSet$mPrice(float price) {
        mPrice = price;
    }

    @Override
    public void realmSet$mTimestamp(long timestamp) {
        mTimestamp = timestamp;
    }
}

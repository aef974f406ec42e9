/*
 * Models one tracked app as a Realm record holding its listing details and five dated histories:
 * ratings, events, rankings, prices and versions. Each list setter sorts its input by date with
 * direction -1 and stores it in a fresh RealmList. It then derives @Ignore summaries from the
 * stored list, such as today's and the overall rating, the latest event and today's rankings,
 * prices and versions. Event categories are also kept as persisted int codes, and their getters
 * rebuild them from those codes. fromJson sends every history through these setters, so a parsed
 * App has its summaries filled in. History lookups run on new threads and report back through the
 * nested listener interfaces.
 */
package dorrarix.appstats.model;

import android.content.Context;
import android.util.Log;

import dorrarix.appstats.helper.VersionUtils;
import dorrarix.appstats.shared.R;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class App extends RealmObject implements Serializable {

    /**
     * Equality and hashCode depend only on this key. The Realm delete query filters on the literal
     * field name "mID", so renaming the field breaks that query.
     */
    @PrimaryKey
    private int mID;
    private String mPackageName;
    private String mAppName;
    private String mDeveloperName;
    /**
     * Each persisted history is replaced as a whole by its setter, never appended to. Apps built
     * by fromJson always get non-null lists, empty when the key is absent.
     */
    private RealmList<Rating> mRatings;
    private RealmList<Event> mEvents;
    private RealmList<Ranking> mRankings;
    private RealmList<AppPrice> mAppPrices;
    private RealmList<AppVersion> mAppVersions;
    private String mDescription;
    private int mCategoryRanking;
    private String mVersion;
    private String mUpdatedDate;
    private int mSequence;
    private String mIconUrl;
    private boolean mTopDeveloper;
    private boolean mEditorsChoice;
    private String mCategory;
    private boolean mFeaturedApp;
    private String mInstallation;
    private int mOverallRanking;
    private String mChartUrl;
    private float mPrice;
    private boolean mInAppPurchase;
    private boolean mNotify;

    // Extra attributes
    @Ignore
    private Rating mDailyRating;
    @Ignore
    private Rating mOverallRating;
    @Ignore
    private Event mLatestEvent;
    @Ignore
    private RealmList<Ranking> mListRankings;
    @Ignore
    private RealmList<AppPrice> mListAppPrices;
    @Ignore
    private RealmList<AppVersion> mListAppVersions;
    @Ignore
    private Ranking mOverallRank;
    /**
     * Persisted int codes of the matching EventCategory, where -1 means none recorded. Passing
     * null to a setter leaves the previous code in place.
     */
    private int mInstallationEventValue = -1;
    private int mOverallRankEventValue = -1;
    private int mOverallRatingEventValue = -1;
    @Ignore
    private EventCategory mInstallationEvent;
    @Ignore
    private EventCategory mOverallRankEvent;
    @Ignore
    private EventCategory mOverallRatingEvent;

    /**
     * Copies the scalar fields and builds every history from element copy constructors into new
     * lists, giving an unmanaged App detached from Realm. Histories go through the setters, so
     * summaries, the installation code and the overall-rank code are recomputed, but only for
     * lists that are non-null on the source.
     */
    public App(App app) {
        // Set before the copy so the flag has its default; setNotify below then overwrites it with
        // the source's value.
        mNotify = true;

        setID(app.getID());
        setPackageName(app.getPackageName());
        setAppName(app.getAppName());
        setDeveloperName(app.getDeveloperName());
        setDescription(app.getDescription());

        setVersion(app.getVersion());
        setUpdatedDate(app.getUpdatedDate());
        setSequence(app.getSequence());
        setIconUrl(app.getIconUrl());
        setTopDeveloper(app.isTopDeveloper());
        setEditorsChoice(app.isEditorsChoice());

        setCategory(app.getCategory());
        setCategoryRanking(app.getCategoryRanking());
        setFeaturedApp(app.isFeaturedApp());
        setInstallation(app.getInstallation());
        setOverallRanking(app.getOverallRanking());
        setChartUrl(app.getChartUrl());
        setPrice(app.getPrice());
        setInAppPurchase(app.getInAppPurchase());

        setNotify(app.isNotifyOn());
        // No history setter derives the overall-rating category, so it is copied directly.
        // Installation and overall-rank categories come out of setEvents and setRankings below.
        setOverallRatingEvent(app.getOverallRatingEvent());
        // A null source list is skipped, so the copy's list stays null and its summaries stay
        // unset.
        if (app.getRatings() != null) {
            RealmList<Rating> newRatings = new RealmList<>();
            for (Rating r : app.getRatings()) {
                newRatings.add(new Rating(r));
            }
            setRatings(newRatings);
        }

        if (app.getEvents() != null) {
            RealmList<Event> newEvents = new RealmList<>();
            for (Event e : app.getEvents()) {
                newEvents.add(new Event(e));
            }
            setEvents(newEvents);
        }

        if (app.getRankings() != null) {
            RealmList<Ranking> newRankings = new RealmList<>();
            for (Ranking r : app.getRankings()) {
                newRankings.add(new Ranking(r));
            }
            setRankings(newRankings);
        }

        if (app.getAppPrices() != null) {
            RealmList<AppPrice> appPrices = new RealmList<>();
            for (AppPrice prices : app.getAppPrices()) {
                appPrices.add(new AppPrice(prices));
            }
            setAppPrices(appPrices);
        }

        if (app.getAppVersions() != null) {
            RealmList<AppVersion> appVersions = new RealmList<>();
            for (AppVersion versions : app.getAppVersions()) {
                appVersions.add(new AppVersion(versions));
            }
            setAppVersions(appVersions);
        }
    }

    /**
     * Rebuilds mRatings in date order with direction -1. Unlike setRatings, it does not refresh
     * the daily or overall rating.
     */
    public void sortRatings() {
        RealmList<Rating> ratings = mRatings;
        mRatings = new RealmList<Rating>();
        mRatings.addAll(Rating.sortRatingListByDate(ratings, -1));
    }

    public App() {
        mNotify = true;
    }

    public int getID() {
        return mID;
    }

    public void setID(int mID) {
        this.mID = mID;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public void setPackageName(String packageName) {
        mPackageName = packageName;
    }

    public String getAppName() {
        return mAppName;
    }

    public void setAppName(String appName) {
        this.mAppName = appName;
    }

    public String getDeveloperName() {
        return mDeveloperName;
    }

    public void setDeveloperName(String developerName) {
        mDeveloperName = developerName;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    /**
     * Returns the abbreviated form from VersionUtils, not the raw stored string. toJson writes the
     * raw mVersion.
     */
    public String getVersion() {
        return VersionUtils.abbrVersionName(mVersion);
    }

    /**
     * The "Varies" check runs on the abbreviated version. A match is replaced by the app's
     * localized string resource; any other value, or null, is returned unchanged.
     */
    public String getLocalVersionName(Context context) {
        String version = getVersion();
        if (version != null && version.equals("Varies")) {
            version = context.getResources().getString(R.string.varies);
        }
        return version;
    }

    public void setVersion(String mVersion) {
        this.mVersion = mVersion;
    }

    public String getUpdatedDate() {
        return mUpdatedDate;
    }

    public void setUpdatedDate(String mUpdatedDate) {
        this.mUpdatedDate = mUpdatedDate;
    }

    public int getSequence() {
        return mSequence;
    }

    public void setSequence(int mSequence) {
        this.mSequence = mSequence;
    }

    public String getIconUrl() {
        if (mIconUrl.startsWith("//")) {
            return "https:" + mIconUrl;
        }
        return mIconUrl;
    }

    public void setIconUrl(String mIconUrl) {
        this.mIconUrl = mIconUrl;
    }

    public boolean isTopDeveloper() {
        return mTopDeveloper;
    }

    public void setTopDeveloper(boolean mTopDeveloper) {
        this.mTopDeveloper = mTopDeveloper;
    }

    public boolean isEditorsChoice() {
        return mEditorsChoice;
    }

    public void setEditorsChoice(boolean mEditorsChoice) {
        this.mEditorsChoice = mEditorsChoice;
    }

    public String getCategory() {
        return mCategory;
    }

    public void setCategory(String mCategory) {
        this.mCategory = mCategory;
    }

    public int getCategoryRanking() {
        return mCategoryRanking;
    }

    public void setCategoryRanking(int mCategoryRanking) {
        this.mCategoryRanking = mCategoryRanking;
    }

    public boolean isFeaturedApp() {
        return mFeaturedApp;
    }

    public void setFeaturedApp(boolean mFeaturedApp) {
        this.mFeaturedApp = mFeaturedApp;
    }

    public String getInstallation() {
        return mInstallation;
    }

    /**
     * Takes the text before the first dash, trimmed. For example, "1,000 - 5,000" gives "1,000",
     * and a value with no dash comes back whole, trimmed. Requires the installation string to be
     * set.
     */
    public String getLowerInstallationLimit() {
        return getInstallation().split("-")[0].trim();
    }

    public void setInstallation(String installation) {
        mInstallation = installation;
    }

    public int getOverallRanking() {
        return mOverallRanking;
    }

    public void setOverallRanking(int mOverallRanking) {
        this.mOverallRanking = mOverallRanking;
    }

    public String getChartUrl() {
        return mChartUrl;
    }

    public void setChartUrl(String mChartUrl) {
        this.mChartUrl = mChartUrl;
    }

    public float getPrice() {
        return mPrice;
    }

    public void setPrice(float mPrice) {
        this.mPrice = mPrice;
    }

    public void setInAppPurchase(boolean inAppPurchase) {
        mInAppPurchase = inAppPurchase;
    }

    public boolean getInAppPurchase() {
        return mInAppPurchase;
    }

    /**
     * Parses the array, then delegates to the list overload so sorting and the derived ratings are
     * applied the same way.
     */
    public void setRatings(JSONArray ratingsJson) {
        List<Rating> listRatings = Rating.fromJsonArray(ratingsJson);
        setRatings(listRatings);
    }

    /**
     * Stores the sorted list, then computes the daily and overall ratings from plain ArrayList
     * snapshots of the stored RealmList.
     */
    public void setRatings(List<Rating> listRatings) {
        mRatings = new RealmList<>();
        mRatings.addAll(Rating.sortRatingListByDate(listRatings, -1));
        setDailyRating(Rating.getTodayRating(new ArrayList<>(mRatings)));
        setOverallRating(Rating.getOverallRating(new ArrayList<>(mRatings)));
    }


    /**
     * Returns a copy, so changes by the caller don't touch the stored list. null is passed
     * through, letting callers tell "never set" apart from empty.
     */
    public List<Rating> getRatings() {
        return mRatings == null ? mRatings : new ArrayList<>(mRatings);
    }

    public void setEvents(JSONArray eventsJson) {
        List<Event> listEvents = Event.fromJsonArray(eventsJson);
        setEvents(listEvents);
    }

    public void setEvents(List<Event> listEvents) {
        // Sorting comes before duplicate removal, which reverses the list, so the deduplicated list
        // is sorted newest first again. The latest and installation events are then read from it.
        listEvents = Event.sortEventsListByDate(listEvents, -1);

        mEvents = new RealmList<>();
        // Removing duplicates before the second sort means the stored list holds no duplicates;
        // the summaries below are read from that list.
        mEvents.addAll(Event.sortEventsListByDate(Event.removeDuplicateEvent(listEvents), -1));
        setLatestEvent(Event.getTodayLatestEvent(new ArrayList<>(mEvents)));
        // setInstallationEvent updates the persisted code only when this lookup returns a
        // category.
        setInstallationEvent(Event.getEventCategory(new ArrayList<>(mEvents), EventType.INSTALLATIONS));
    }

    public List<Event> getEvents() {
        return mEvents == null ? mEvents : new ArrayList<>(mEvents);
    }

    public void setRankings(JSONArray rankingsJson) {
        List<Ranking> listRankings = Ranking.fromJsonArray(rankingsJson);
        setRankings(listRankings);
    }

    /**
     * The input is sorted first, then removeDumpRanking filters it before storing. Today's
     * rankings, the latest overall rank and the overall-rank category are all computed from the
     * stored, filtered list.
     */
    public void setRankings(List<Ranking> listRankings) {
        listRankings = Ranking.sortRankingListByDate(listRankings, -1);
        mRankings = new RealmList<>();
        mRankings.addAll(Ranking.removeDumpRanking(new ArrayList<>(listRankings)));
        setListRankings(Ranking.getTodayLatestEvents(new ArrayList<>(mRankings)));

        setOverallRank(Ranking.getLatestRankings(new ArrayList<>(mRankings), RankType.OVERALL));
        setOverallRankEvent(Ranking.getRankingEventCategory(new ArrayList<>(mRankings), RankType.OVERALL));
    }

    public List<Ranking> getRankings() {
        return mRankings == null ? mRankings : new ArrayList<>(mRankings);
    }

    public void setAppPrices(JSONArray appPricesJson) {
        List<AppPrice> listPrices = AppPrice.fromJsonArray(appPricesJson);
        setAppPrices(listPrices);
    }

    /**
     * Stores the date-sorted prices and keeps today's entries, as chosen by
     * AppPrice.getTodayLatestEvent, in the ignored mListAppPrices.
     */
    public void setAppPrices(List<AppPrice> listPrices) {
        mAppPrices = new RealmList<>();
        mAppPrices.addAll(AppPrice.sortAppPriceListByDate(listPrices, -1));
        setListAppPrices(AppPrice.getTodayLatestEvent(new ArrayList<>(mAppPrices)));
    }

    public List<AppPrice> getAppPrices() {
        return mAppPrices == null ? mAppPrices : new ArrayList<>(mAppPrices);
    }

    public void setAppVersions(JSONArray appVersionsJson) {
        List<AppVersion> listVersions = AppVersion.fromJsonArray(appVersionsJson);
        setAppVersions(listVersions);
    }

    /**
     * Same pattern as setAppPrices: store the date-sorted versions, then keep today's entries in
     * the ignored list.
     */
    public void setAppVersions(List<AppVersion> listVersions) {
        mAppVersions = new RealmList<>();
        mAppVersions.addAll(AppVersion.sortAppVersionListByDate(listVersions, -1));
        setListAppVersions(AppVersion.getTodayLatestEvent(new ArrayList<>(mAppVersions)));
    }

    public List<AppVersion> getAppVersions() {
        return mAppVersions == null ? mAppVersions : new ArrayList<>(mAppVersions);
    }

    public Rating getDailyRating() {
        return mDailyRating;
    }

    public void setDailyRating(Rating dailyrating) {
        mDailyRating = dailyrating;
    }

    public Rating getOverallRating() {
        return mOverallRating;
    }

    public void setOverallRating(Rating overallrating) {
        mOverallRating = overallrating;
    }


    public Event getLatestEvent() {
        return mLatestEvent;
    }

    public void setLatestEvent(Event latestEvent) {
        mLatestEvent = latestEvent;
    }

    public List<Ranking> getListRankings() {
        return mListRankings;
    }

    /**
     * Always installs a fresh list, left empty when given null. After this setter runs,
     * getListRankings does not return null.
     */
    public void setListRankings(List<Ranking> listRankings) {
        mListRankings = new RealmList<>();
        if (listRankings != null) {
            mListRankings.addAll(listRankings);
        }
    }

    public List<AppPrice> getListAppPrices() {
        return mListAppPrices;
    }

    public void setListAppPrices(List<AppPrice> listAppPrices) {
        mListAppPrices = new RealmList<>();
        if (listAppPrices != null) {
            mListAppPrices.addAll(listAppPrices);
        }
    }

    public List<AppVersion> getListAppVersions() {
        return mListAppVersions;
    }

    public void setListAppVersions(List<AppVersion> listAppVersions) {
        mListAppVersions = new RealmList<>();
        if (listAppVersions != null) {
            mListAppVersions.addAll(listAppVersions);
        }
    }

    public Ranking getOverallRank() {
        return mOverallRank;
    }

    public void setOverallRank(Ranking overallRank) {
        mOverallRank = overallRank;
    }

    /**
     * Rebuilds the category from the persisted code instead of reading mInstallationEvent. It
     * returns null while the code is still -1.
     */
    public EventCategory getInstallationEvent() {
        return mInstallationEventValue >= 0 ? EventCategory.getEventCategory(mInstallationEventValue) : null;
    }

    public void setInstallationEvent(EventCategory installationEvent) {
        mInstallationEvent = installationEvent;
        if (installationEvent != null) {
            mInstallationEventValue = installationEvent.getCategory();
        }
    }

    public EventCategory getOverallRankEvent() {
        return mOverallRankEventValue >= 0 ? EventCategory.getEventCategory(mOverallRankEventValue) : null;
    }

    public void setOverallRankEvent(EventCategory overallRankEvent) {
        mOverallRankEvent = overallRankEvent;
        if (overallRankEvent != null) {
            mOverallRankEventValue = overallRankEvent.getCategory();
        }
    }

    public EventCategory getOverallRatingEvent() {
        return mOverallRatingEventValue >= 0 ? EventCategory.getEventCategory(mOverallRatingEventValue) : null;
    }

    public void setOverallRatingEvent(EventCategory overallEvent) {
        mOverallRatingEvent = overallEvent;
        if (overallEvent != null) {
            mOverallRatingEventValue = overallEvent.getCategory();
        }
    }

    public void setNotify(boolean notify) {
        mNotify = notify;
    }

    public boolean isNotifyOn() {
        return mNotify;
    }

    /**
     * Keys match the ones fromJson reads. Histories are written from getter copies, and any
     * failure is printed while the partly filled object is still returned. Derived summaries and
     * event codes are not written; fromJson recomputes them from the histories, but it does not
     * restore the overall-rating category.
     */
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("id", mID);
            jsonObject.put("package_name", mPackageName);
            jsonObject.put("app_name", mAppName);
            jsonObject.put("developer_name", mDeveloperName);
            jsonObject.put("version", mVersion);
            jsonObject.put("updated_date", mUpdatedDate);
            jsonObject.put("sequence", mSequence);
            jsonObject.put("icon_url", mIconUrl);
            jsonObject.put("top_developer", mTopDeveloper);
            jsonObject.put("editors_choice", mEditorsChoice);
            jsonObject.put("category", mCategory);
            jsonObject.put("category_ranking", mCategoryRanking);
            jsonObject.put("featured_app", mFeaturedApp);
            jsonObject.put("installation", mInstallation);
            jsonObject.put("overall_ranking", mOverallRanking);
            jsonObject.put("chart_url", mChartUrl);
            jsonObject.put("price", mPrice);
            jsonObject.put("in_app_purchase", mInAppPurchase);
            jsonObject.put("ratings", Rating.toJsonArray(getRatings()));
            jsonObject.put("events", Event.toJsonArray(getEvents()));
            jsonObject.put("rankings", Ranking.toJsonArray(getRankings()));
            jsonObject.put("prices", AppPrice.toJsonArray(getAppPrices()));
            jsonObject.put("versions", AppVersion.toJsonArray(getAppVersions()));
            jsonObject.put("notify", mNotify);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * Builds one JSON object per app, in list order, using toJson. listApps must be non-null.
     */
    public static JSONArray toJsonArray(List<App> listApps) {
        JSONArray jsonArray = new JSONArray();
        for (int i = 0; i < listApps.size(); i++) {
            jsonArray.put(listApps.get(i).toJson());
        }
        return jsonArray;
    }

    /**
     * Required keys use the throwing getters, so a missing key or a wrong type makes the whole
     * parse return null and log it. chart_url falls back to an empty string, in_app_purchase to
     * false and notify to true. Absent history keys become empty arrays, so the summaries are
     * computed over empty lists.
     */
    public static App fromJson(JSONObject jsonObject) {
        App app;
        try {
            app = new App();
            app.setID(jsonObject.getInt("id"));
            app.setPackageName(jsonObject.getString("package_name"));
            app.setAppName(jsonObject.getString("app_name"));
            app.setDeveloperName(jsonObject.getString("developer_name"));
            app.setVersion(jsonObject.getString("version"));
            app.setUpdatedDate(jsonObject.getString("updated_date"));
            app.setSequence(jsonObject.getInt("sequence"));
            app.setIconUrl(jsonObject.getString("icon_url"));
            app.setTopDeveloper(jsonObject.getBoolean("top_developer"));
            app.setEditorsChoice(jsonObject.getBoolean("editors_choice"));
            app.setCategory(jsonObject.getString("category"));
            app.setCategoryRanking(jsonObject.getInt("category_ranking"));
            app.setFeaturedApp(jsonObject.getBoolean("featured_app"));
            app.setInstallation(jsonObject.getString("installation"));
            app.setOverallRanking(jsonObject.getInt("overall_ranking"));
            app.setChartUrl(jsonObject.optString("chart_url"));
            app.setPrice((float) jsonObject.getDouble("price"));
            app.setInAppPurchase(jsonObject.optBoolean("in_app_purchase", false));
            app.setRatings(jsonObject.has("ratings") ? jsonObject.getJSONArray("ratings") : new JSONArray());
            app.setEvents(jsonObject.has("events") ? jsonObject.getJSONArray("events") : new JSONArray());
            app.setRankings(jsonObject.has("rankings") ? jsonObject.getJSONArray("rankings") : new JSONArray());
            app.setAppPrices(jsonObject.has("prices") ? jsonObject.getJSONArray("prices") : new JSONArray());
            app.setAppVersions(jsonObject.has("versions") ? jsonObject.getJSONArray("versions") : new JSONArray());
            app.setNotify(jsonObject.optBoolean("notify", true));
        } catch (Exception e) {
            app = null;
            Log.e("App", "App - fromJson - Can not parse App");
            e.printStackTrace();
        }
        return app;
    }

    /**
     * Returns null when the string is not a valid JSON object, or when the object-level parse
     * fails.
     */
    public static App fromJson(String jsonString) {
        App app = null;
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            app = App.fromJson(jsonObject);
        } catch (JSONException e) {
            Log.e("App", "App - fromJson - String - Can not parse App");
            e.printStackTrace();
        }
        return app;
    }

    /**
     * Entries that fail to parse are logged and skipped. A JSONException ends the loop and returns
     * the apps parsed up to that point.
     */
    public static List<App> fromJsonArray(JSONArray jsonArray) {
        List<App> listApps = new ArrayList<>();

        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                App app = App.fromJson(jsonArray.getJSONObject(i));
                if(app != null) {
                    listApps.add(app);
                }
                else {
                    Log.d("APP", "[fromJsonArray] json:" + jsonArray.getJSONObject(i));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return listApps;
    }

    /**
     * Malformed input yields an empty list, never null.
     */
    public static List<App> fromJsonArray(String jsonString) {
        List<App> listApps = new ArrayList<>();
        try {
            JSONArray jsonArray = new JSONArray(jsonString);
            listApps = App.fromJsonArray(jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return listApps;
    }

    /**
     * Parsing runs on a new thread, and onSuccess is called on that thread, not the caller's. With
     * a null listener the thread does nothing.
     */
    public static void fromJsonArray(final String jsonString, final AppJsonListener listener) {
        Thread thread = new Thread() {
            public void run() {
                if (listener != null) {
                    listener.onSuccess(fromJsonArray(jsonString));
                }
            }
        };
        thread.start();
    }

    public static interface AppJsonListener {
        void onSuccess(List<App> listApps);
    }

    /**
     * this is captured in a final local for use inside the thread. The listener must be non-null,
     * and both callbacks run on the worker thread. Any exception is reported as onFailure with
     * status 0 and the exception message.
     */
    public void getHistoryRating(final OnHistoryRatingListener listener) {
        final App app = this;
        Thread thread = new Thread() {
            public void run() {
                try {
                    List<AppHistoryRating> listAppHistoryRatings = AppHistoryRating.getHistoryRatingsList(
                            app);
                    listener.onSuccess(listAppHistoryRatings);
                } catch (Exception e) {
                    e.printStackTrace();
                    listener.onFailure(0, e.getMessage());
                }
            }
        };
        thread.start();
    }

    /**
     * Uses a 30-day window by default.
     */
    public void getAppHistoryRating(final OnAppHistoryRatingListener listener) {
        getAppHistoryRating(listener, 30);
    }

    public void getAppHistoryRating(final OnAppHistoryRatingListener listener, final int noOfDays) {
        final App app = this;
        Thread thread = new Thread() {
            public void run() {
                try {
                    List<AppHistoryRatingRanking> listHistoryRatings = AppHistoryRatingRanking.getHistoryRatingsList(
                            app, noOfDays);
                    listener.onSuccess(listHistoryRatings);
                } catch (Exception e) {
                    e.printStackTrace();
                    listener.onFailure(0, e.getMessage());
                }
            }
        };
        thread.start();
    }

    public static interface OnHistoryRatingListener {
        void onSuccess(List<AppHistoryRating> listAppHistoryRatings);

        void onFailure(int status, String detail);
    }

    public static interface OnAppHistoryRatingListener {
        void onSuccess(List<AppHistoryRatingRanking> listAppHistoryRatingRanks);

        void onFailure(int status, String detail);
    }

    /**
     * Same threading and failure pattern as getHistoryRating. Results come from AppHistoryRanking
     * for the requested day count and filter flag.
     */
    public void getRankHistoryList(final int noOfDays, final boolean appsAndGrossingOnly, final OnRankHistoryListener listener) {
        final App app = this;
        new Thread() {
            public void run() {
                try {
                    List<AppHistoryRanking> listAppHistoryRanking = AppHistoryRanking.getRankHistoryList(app,
                            noOfDays, appsAndGrossingOnly);
                    listener.onSuccess(listAppHistoryRanking);
                } catch (Exception e) {
                    e.printStackTrace();
                    listener.onFailure(0, e.getMessage());
                }
            }
        }.start();
    }

    /**
     * Two App objects with the same ID are equal even if every other field differs. hashCode
     * returns that ID, which keeps the two consistent.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof App) {
            App app = (App) obj;
            if (getID() == app.getID()) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return getID();
    }

    /**
     * Callback used by DeleteAppRunnable. onDeleted carries the result of deleteAllFromRealm, and
     * onFailed carries an exception message.
     */
    public interface OnDeleteAppListener {
        void onDeleted(boolean success);

        void onFailed(String reason);
    }

    public static interface OnRankHistoryListener {
        void onSuccess(List<AppHistoryRanking> listLatestAppRanking);

        void onFailure(int status, String detail);
    }


    /**
     * Callback used by SaveAppRunnable. On success it receives a detached copy of the saved app.
     */
    public interface onSaveAppListener {
        void onAppSaved(App app);

        void onFailed(String message);
    }

}

/*
 * Shows one app's rating screen: its icon, name and version, the overall and today's average
 * rating with vote counts, a rating chart, and a table with one row per day. init binds the views,
 * fills them from mApp through setData, then calls startRefreshing. setData fills the header, the
 * ratings and the chart from mApp, then builds the daily table when the history request returns.
 * getAppFeed fetches a newer App, caches it, and on the UI thread swaps it into mApp and runs
 * setData again. The table rows read mOverallrating, so setRatings must have run before the table
 * is built.
 */
package dorrarix.appstats.fragments;

import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TextView;

import dorrarix.appstats.global.AppStatsCacher;
import dorrarix.appstats.helper.DateFormats;
import dorrarix.appstats.helper.network.ServerManager;
import dorrarix.appstats.helper.util.AppStatsUtil;
import dorrarix.appstats.model.App;
import dorrarix.appstats.model.AppHistoryRating;
import dorrarix.appstats.model.AppPrice;
import dorrarix.appstats.model.AppVersion;
import dorrarix.appstats.model.Event;
import dorrarix.appstats.model.EventCategory;
import dorrarix.appstats.model.Rating;
import dorrarix.appstats.ui.RatingChartCardView;
import dorrarix.util.L;
import dorrarix.util.Util;

import com.android.volley.toolbox.NetworkImageView;
import com.appstats.android.R;

import java.util.List;

public class RatingHistoryFragment extends DetailBaseFragment {

    /**
     * Views bound once in initControls; setData and the rating setters write into them and need it
     * to have run first.
     */
    protected RatingChartCardView mRatingChartCardView;
    protected TextView mOverallRating;
    protected TextView mOverallVotes;
    protected TextView mTodayRating;
    protected TextView mTodayVotes;

    /**
     * Ratings taken from mApp's rating list by setRatings; mOverallrating is also read by every
     * table row for its fallback value and its difference.
     */
    protected Rating mOverallrating;
    protected Rating mTodayrating;

    /**
     * Created in init and used by getAppFeed to request a newer copy of the app.
     */
    protected ServerManager mServerManager;
    protected Handler mHandler;

    public RatingHistoryFragment() {
        super();
    }

    /**
     * Uses the app's name as the title when an app is set, otherwise the generic rating-history
     * string.
     */
    @Override
    public void setActionBar() {
        super.setActionBar();
        if (mApp != null) {
            setTitle(mApp.getAppName());
        } else {
            setTitle(getString(R.string.rating_history));
        }
    }

    @Override
    protected int getViewRes() {
        return R.layout.fragment_rating_history;
    }

    /**
     * Views are bound before setData writes to them, and setData runs before startRefreshing so
     * the screen shows the current mApp before any newer data arrives.
     */
    @Override
    public void init() {
        super.init();
        mServerManager = new ServerManager();
        mHandler = new Handler();

        initControls();
        setData();
        startRefreshing();
    }

    protected void initControls() {
        // The chart view must be initialized before setData hands it rating data.
        mRatingChartCardView = (RatingChartCardView) mView.findViewById(R.id.ratingChartCardView);
        mRatingChartCardView.initialize();

        mTodayRating = (TextView)mView.findViewById(R.id.todayRating);
        mTodayVotes = (TextView)mView.findViewById(R.id.todayVotes);

        mOverallRating = (TextView)mView.findViewById(R.id.overallRating);
        mOverallVotes = (TextView)mView.findViewById(R.id.overallVotes);

        ((TextView)mView.findViewById(R.id.tableTitle)).setText(R.string.rating_daily_difference);
    }

    /**
     * setAppDetails runs before the null check so that a missing app still leaves the screen;
     * setRatings runs before the history request because the table it triggers reads
     * mOverallrating.
     */
    protected void setData() {
        setAppDetails();
        if (mApp == null) return;
        setRatings();
        // The chart gets the full rating list, while the labels above show only the overall and
        // today's values picked from it.
        mRatingChartCardView.setRatingData(mApp.getRatings());

        // The daily history comes back through a listener rather than as a return value, so the
        // table is filled later.
        mApp.getHistoryRating(new App.OnHistoryRatingListener() {
            @Override
            public void onSuccess(final List<AppHistoryRating> listAppHistoryRatings) {
                // A detached fragment has no activity to post to, so the result is dropped.
                if (getActivity() == null) return;
                // Posted to the UI thread because the table rebuild changes views.
                getCoreActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        createRatingHistoryTable(listAppHistoryRatings);
                    }
                });
            }

            @Override
            public void onFailure(int code, String message) {
                // On failure the result is only logged, and whatever rows the table already holds
                // stay on screen.
                L.e("Could not load history data: " + message);
            }
        });



    }

    /**
     * Derives the overall and today's ratings, plus the overall event category used for coloring,
     * from the same list.
     */
    protected void setRatings() {
        List<Rating> listRatings = mApp.getRatings();

        // Assigned before setTodayRating, which compares today's value against it.
        mOverallrating = Rating.getOverallRating(listRatings);
        EventCategory overallEvent = Rating.getOverallRatingEventCategory(listRatings);
        setOverallRating(overallEvent);

        mTodayrating = Rating.getTodayRating(listRatings);
        setTodayRating();
    }

    /**
     * Both values are rounded to the user's precision before comparing. For example, today 4.3
     * against overall 4.1 is shown green and 4.0 against 4.1 red; equal values keep the current
     * color. A daily value of 0.0 counts as no rating today, and the overall value is shown
     * instead.
     */
    protected void setTodayRating() {
        if (mTodayrating != null && mOverallrating != null) {
            double daily = AppStatsUtil.parseFormatDouble(mTodayrating.getAverageRating(), getPrefs().getCurrentPrecisionFormat());
            double overall = AppStatsUtil.parseFormatDouble(mOverallrating.getAverageRating(), getPrefs().getCurrentPrecisionFormat());

            if (daily > 0.0) {
                mTodayRating.setText(AppStatsUtil.parseDecimalFormat(daily, getPrefs().getCurrentPrecisionFormat()));
                if (daily > overall) {
                    mTodayRating.setTextColor(getResources().getColor(R.color.event_positive));
                } else if (daily < overall) {
                    mTodayRating.setTextColor(getResources().getColor(R.color.event_negative));
                }
            } else {
                mTodayRating.setText(AppStatsUtil.parseDecimalFormat(overall, getPrefs().getCurrentPrecisionFormat()));
            }
            // Today's vote count is shown in parentheses in summarized form.
            mTodayVotes.setText("(" + Util.getSummaryNumber(mTodayrating.getAverageVotes()) + ")");
        }
    }

    /**
     * Requests a newer copy of the current app; on success it is stored in the cache under
     * mUniqueId and then shown, and on failure the refresh indicator is stopped.
     */
    @Override
    protected void getAppFeed() {
        mServerManager.getAppFeed(getApp(), mApp, new ServerManager.OnAppFeedListener() {
            @Override
            public void onSuccess(final App app) {
                if (getActivity() != null) {
                    // The cached app list is updated before the UI is touched, and only while the
                    // fragment is attached.
                    AppStatsCacher.updateAppList(getCoreActivity(), mUniqueId, app);
                    // UI thread
                    getCoreActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            stopRefreshing();
                            // mApp is replaced before setData so the rebuild reads the new data.
                            mApp = app;
                            setData();
                        }
                    });
                }
            }

            @Override
            public void onFailure(int code, String message) {
                L.e("Could not retrieve app details: " + message);
                // The refresh indicator is stopped only while still attached, since the fragment
                // may already be gone.
                if (getActivity() != null) {
                    stopRefreshing();
                }
            }
        });
    }

    /**
     * Fills the icon, name and local version name from mApp; with no app there is nothing to show,
     * so the screen is left.
     */
    protected void setAppDetails() {
        if (mApp != null) {
            NetworkImageView appIcon = (NetworkImageView) mView.findViewById(R.id.appIcon);
            appIcon.setImageUrl(mApp.getIconUrl(), getApp().getImageLoader());
            ((TextView) mView.findViewById(R.id.appName)).setText(mApp.getAppName());
            ((TextView) mView.findViewById(R.id.appVersion)).setText(mApp.getLocalVersionName(getAppContext()));
        } else {
            // Goes back instead of showing an empty screen; setData then returns on the same null.
            getCoreActivity().onBackPressed();
        }
    }

    /**
     * Shows the overall rating, its vote count and its time in 12-hour form; nothing is written
     * when no overall rating exists.
     */
    protected void setOverallRating(EventCategory overallEvent) {
        if (mOverallrating != null) {
            mOverallRating.setText(AppStatsUtil.parseDecimalFormat(mOverallrating.getAverageRating(), getPrefs().getCurrentPrecisionFormat()));
            mOverallVotes.setText("(" + Util.getSummaryNumber(mOverallrating.getAverageVotes()) + ")");
            ((TextView)mView.findViewById(R.id.refreshTime)).setText(getString(dorrarix.lib.R.string.updated_icon) + " " + DateFormats.getTimeAs12(mOverallrating.getTimestamp()));

            // A GOOD_EVENT category turns the rating positive, any other category negative, and a
            // null category leaves the color unchanged.
            if (overallEvent != null) {
                if (overallEvent.equals(EventCategory.GOOD_EVENT)) {
                    mOverallRating.setTextColor(getResources().getColor(R.color.event_positive));
                } else {
                    mOverallRating.setTextColor(getResources().getColor(R.color.event_negative));
                }
            }
        }
    }

    /**
     * Rebuilds the history table: a header row, then one row per entry with date, daily rating,
     * that day's overall rating, difference and events.
     */
    protected void createRatingHistoryTable(List<AppHistoryRating> listRating) {
        // An empty or null list returns before clearing, so the previous table stays.
        if (listRating == null || listRating.size() == 0) return;
        TableLayout historyTable = (TableLayout) mView.findViewById(R.id.historyTable);
        // Cleared first so a rebuild after a refresh does not stack rows on top of the old ones.
        historyTable.removeAllViews();

        LayoutInflater inflater = LayoutInflater.from(getAppContext());
        View headerRow = inflater.inflate(R.layout.table_header_history, null);

        ((TextView) headerRow.findViewById(R.id.column1)).setText("");
        ((TextView) headerRow.findViewById(R.id.column2)).setText(R.string.daily);
        ((TextView) headerRow.findViewById(R.id.column3)).setText(R.string.rating);
        ((TextView) headerRow.findViewById(R.id.column4)).setText(R.string.diff);
        ((TextView) headerRow.findViewById(R.id.column5)).setText(R.string.events);

        // The header sits at index 0, and every data row is later inserted at index 1, just below
        // it.
        historyTable.addView(headerRow);

        for (AppHistoryRating ratingHistory : listRating) {

            View dataRow = inflater.inflate(R.layout.table_row_history, null);

            Rating dailyRating = ratingHistory.getDailyrating();
            Rating dailyOverallRating = ratingHistory.getDailyOverallRating();

            // daily is the rating given that day; overall is the overall average as it stood that
            // day.
            double daily = dailyRating.getAverageRating();
            double overall = dailyOverallRating.getAverageRating();
            long currTimestamp = dailyRating.getTimestamp();
            ((TextView) dataRow.findViewById(R.id.column1)).setText(DateFormats.getLocalDateAsString(currTimestamp, "MM/dd"));

            TextView tvDailyRating = (TextView) dataRow.findViewById(R.id.column2);

            // As in setTodayRating, a positive daily rating is colored against that day's overall,
            // and 0.0 means no rating. The fallback, however, shows the current overall rating,
            // not that day's.
            if (daily > 0.0) {
                tvDailyRating.setText(AppStatsUtil.parseDecimalFormat(daily, getPrefs().getCurrentPrecisionFormat()));
                if (daily > overall) {
                    tvDailyRating.setTextColor(getResources().getColor(R.color.event_positive));
                } else if (daily < overall) {
                    tvDailyRating.setTextColor(getResources().getColor(R.color.event_negative));
                }
            } else {
                tvDailyRating.setText(AppStatsUtil.parseDecimalFormat(mOverallrating.getAverageRating(), getPrefs().getCurrentPrecisionFormat()));
            }

            ((TextView) dataRow.findViewById(R.id.column3)).setText(AppStatsUtil.parseDecimalFormat(overall, getPrefs().getCurrentPrecisionFormat()));

            TextView ratingDifference = (TextView) dataRow.findViewById(R.id.column4);
            // round both ratings to the current precision before comparing
            double overallAvgRating = Double.parseDouble(AppStatsUtil.parseDecimalFormat(mOverallrating.getAverageRating(), getPrefs().getCurrentPrecisionFormat()));
            double appAvgRating = Double.parseDouble(AppStatsUtil.parseDecimalFormat(daily, getPrefs().getCurrentPrecisionFormat()));

            String strDifferenceValue;
            // Measured against the current overall rating, not the day's. For example, 4.6 minus
            // 4.4 is about 0.2; above the threshold it shows with a leading plus in the positive
            // color.
            double difference = appAvgRating - overallAvgRating;
            if (daily > 0.0) {
                // The precision format string is parsed as a number and used as the threshold on
                // both sides.
                if (difference > Double.parseDouble(getPrefs().getCurrentPrecisionFormat())) {
                    strDifferenceValue = ("+" + AppStatsUtil.parseDecimalFormat(difference, getPrefs().getCurrentPrecisionFormat()));
                    ratingDifference.setTextColor(getResources().getColor(R.color.event_positive));
                } else if (difference < Double.parseDouble(getPrefs().getCurrentPrecisionFormat())) {
                    strDifferenceValue = AppStatsUtil.parseDecimalFormat(difference, getPrefs().getCurrentPrecisionFormat());
                    ratingDifference.setTextColor(getResources().getColor(R.color.event_negative));
                } else {
                    // A difference equal to the threshold is shown without a sign or color.
                    strDifferenceValue = AppStatsUtil.parseDecimalFormat(difference, getPrefs().getCurrentPrecisionFormat());
                }
            } else {
                // With no daily rating, the precision format string itself is shown as the
                // difference.
                strDifferenceValue = getPrefs().getCurrentPrecisionFormat();
            }

            ratingDifference.setText(strDifferenceValue);

            // set events
            StringBuilder builder = new StringBuilder();
            // Event texts are joined with ", " and no trailing separator.
            List<Event> events = ratingHistory.getDailyEventList();
            for (int i = 0; i < events.size(); i++) {
                builder.append(events.get(i).getEventText());
                if (i < events.size() - 1) builder.append(", ");
            }

            List<AppVersion> versions = ratingHistory.getDailyVersionList();
            // A separator is added only when something already precedes this list and the list
            // holds more than the version before the change.
            if (versions.size() > 1 && builder.length() > 0){
                builder.append(", ");
            }
            // The last entry is never shown. With three versions, the text gets v0, ", ", v1; with
            // one version or none, nothing is added.
            for (int i = 0; i < versions.size() - 1; i++) {
                AppVersion version = versions.get(i);
                builder.append(version.getShortEventText(getAppContext()));
                if (i + 1 < versions.size() - 1) builder.append(", ");
            }
            List<AppPrice> prices = ratingHistory.getDailyPriceList();
            if (prices.size() > 1 && builder.length() > 0){
                builder.append(", ");
            }
            // Prices follow the same rule as versions: the last entry is skipped and the
            // separators go between the shown entries.
            for (int i = 0; i < prices.size() - 1; i++) {
                AppPrice price = prices.get(i);
                builder.append(price.getShortEventText(getAppContext()));
                if(i + 1 < prices.size() - 1) builder.append(", ");
            }

            // With no events, versions or prices, the column keeps the layout's default text.
            if (builder.length() > 0) {
                ((TextView) dataRow.findViewById(R.id.column5)).setText(builder.toString());
            }

            // On a week's first day an empty row is inserted at index 1 before the data row, so it
            // ends up just below that day's row.
            if (DateFormats.isWeekStartDay(dailyRating.getTimestamp())) {
                View spilt = inflater.inflate(R.layout.table_row_history, null);
                historyTable.addView(spilt,1);

            }
            // Inserting each row at index 1 reverses the list order, so the last entry in the list
            // appears first below the header.
            historyTable.addView(dataRow,1);

        }
    }
}

/*
 * Shows an app's ranking history screen. It has a header with the icon, name, version and last
 * update time, the latest overall rank, a ranking chart, and a table of daily ranks and events. On
 * init the controls are bound, setData fills the screen from the current mApp, and refreshing
 * starts. getAppFeed fetches a fresh App, stores it through AppStatsCacher and reruns setData on
 * the UI thread. setData asks mApp for up to 30 days of history and passes the result, with one
 * fallback ranking per rank type, to createDailyRankTable. Server callbacks check getActivity()
 * before touching views, because the fragment may have been detached while a request ran.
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
import dorrarix.appstats.model.App;
import dorrarix.appstats.model.AppHistoryRanking;
import dorrarix.appstats.model.AppPrice;
import dorrarix.appstats.model.AppVersion;
import dorrarix.appstats.model.Event;
import dorrarix.appstats.model.EventCategory;
import dorrarix.appstats.model.RankType;
import dorrarix.appstats.model.Ranking;
import dorrarix.appstats.model.Rating;
import dorrarix.appstats.ui.RankingChartCardView;
import dorrarix.util.L;

import com.android.volley.toolbox.NetworkImageView;
import com.appstats.android.R;

import java.util.Calendar;
import java.util.List;

public class RankHistoryFragment extends DetailBaseFragment {

    protected Handler mHandler;
    /**
     * Overall rating of mApp, recomputed by setAppDetails and setData. setRefreshTime shows its
     * timestamp and shows nothing while it is null.
     */
    protected Rating mOverallrating;
    /**
     * Bound and initialized once in initControls. Each later setData call only feeds it new data.
     */
    protected RankingChartCardView mRankingChartCardView;

    protected ServerManager mServerManager;

    @Override
    protected int getViewRes() {
        return R.layout.fragment_rank_history;
    }

    @Override
    public void setActionBar() {
        super.setActionBar();
        // Falls back to a generic title when no app is set.
        if (mApp != null)
            setTitle(mApp.getAppName());
        else
            setTitle(getString(R.string.rank_history));
    }

    @Override
    public void init() {
        super.init();
        // Order matters here. initControls binds the chart card that setData fills, and setData
        // runs before refreshing starts so the screen first shows what mApp already holds.
        mServerManager = new ServerManager();
        mHandler = new Handler();
        initControls();
        setData();
        startRefreshing();
    }

    protected void initControls() {
        mRankingChartCardView = (RankingChartCardView) mView
                .findViewById(R.id.rankingChartCardView);
        mRankingChartCardView.initialize();
        ((TextView) mView.findViewById(R.id.tableTitle))
                .setText(R.string.daily_rank);
    }

    protected void setData() {
        // setAppDetails closes the screen when mApp is null, but it returns normally, so the null
        // check below is still needed.
        setAppDetails();
        if (mApp == null)
            return;

        mOverallrating = Rating.getOverallRating(mApp.getRatings());

        setRefreshTime();

        List<Ranking> listRankings = Ranking.getLatestOrderedRankings(mApp.getRankings());
        setLatestRank(listRankings);

        setTopCategoryCard(listRankings);

        // The history window is the age in days of the oldest stored ranking, capped at 30. An
        // oldest ranking 12 days back gives 12; one 45 days back gives 30.
        int noOfDays = 30;
        Ranking oldestRanking = Ranking.getOldestRanking(mApp.getRankings());
        // With no stored ranking, neither the chart nor the daily table is filled.
        if (oldestRanking != null) {
            int diffInDays = DateFormats.calculateDiffInDays(
                    DateFormats.getTodayTimeInMillis(),
                    oldestRanking.getTimestamp());

            if (diffInDays >= noOfDays)
                diffInDays = noOfDays;

            Calendar calOlder = Calendar.getInstance();
            // calOlder is now minus the window, for example 12 days earlier. It is the time bound
            // for the three fallback lookups below.
            calOlder.add(Calendar.DAY_OF_MONTH, diffInDays * -1);

            // Each lookup uses one rank type and the calOlder bound. createDailyRankTable shows
            // these values for days whose own list holds fewer than two rankings.
            final Ranking appsRank = Ranking.getLatestRankings(mApp.getRankings(),
                    RankType.OVERALL, calOlder.getTimeInMillis());

            final Ranking grossRank = Ranking.getLatestRankings(mApp.getRankings(),
                    RankType.GROSSING, calOlder.getTimeInMillis());

            final Ranking newRank = Ranking.getLatestRankings(mApp.getRankings(),
                    RankType.NEW, calOlder.getTimeInMillis());

            // The chart always shows the OVERALL type and is given the app's full ranking list,
            // not the capped window.
            mRankingChartCardView.setRankingData(RankType.OVERALL, mApp.getRankings());

            mApp.getRankHistoryList(diffInDays, false,
                    new App.OnRankHistoryListener() {

                        @Override
                        public void onSuccess(final List<AppHistoryRanking> listAppHistoryRanking) {
                            // The result can arrive after the fragment has been detached. With no
                            // activity there is nothing to draw into, so the result is dropped.
                            if (getActivity() == null)
                                return;
                            // Table views are changed on the UI thread, so the build is posted
                            // there.
                            getCoreActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    createDailyRankTable(listAppHistoryRanking, appsRank,
                                            grossRank, newRank);
                                }
                            });
                        }

                        @Override
                        public void onFailure(int code, String message) {
                            // A failure only logs; the table keeps whatever rows it already had.
                            L.e("Couldn't retrive rank history : "
                                    + message);
                        }
                    });
        }

    }

    @Override
    protected void getAppFeed() {
        // On success the cache is updated first. Then, on the UI thread, refreshing stops, mApp is
        // replaced and setData redraws every section from the new app.
        mServerManager.getAppFeed(getApp(), mApp, new ServerManager.OnAppFeedListener() {

            @Override
            public void onSuccess(final App app) {
                // Skips both the cache update and the redraw once the fragment is detached.
                if (getActivity() != null) {
                    AppStatsCacher.updateAppList(getCoreActivity(),
                            mUniqueId, app);
                    getCoreActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            stopRefreshing();
                            mApp = app;
                            setData();
                        }
                    });
                }
            }

            @Override
            public void onFailure(int code, String message) {
                L.e("Could not retrieve app details: "
                        + message);
                // Refreshing also ends on failure, but only while attached, even though no new
                // data arrived.
                if (getActivity() != null)
                    stopRefreshing();
            }

        });
    }

    protected void setAppDetails() {
        if (mApp == null) {
            // With no app there is nothing to show, so the screen is closed instead of filled.
            getCoreActivity().onBackPressed();
        } else {
            NetworkImageView appIcon = (NetworkImageView) mView
                    .findViewById(R.id.appIcon);
            // The icon loads through the application's shared image loader.
            appIcon.setImageUrl(mApp.getIconUrl(), getApp()
                    .getImageLoader());

            ((TextView) mView.findViewById(R.id.appName)).setText(mApp
                    .getAppName());

            ((TextView) mView.findViewById(R.id.appVersion)).setText(mApp
                    .getLocalVersionName(getAppContext()));

            mOverallrating = Rating.getOverallRating(mApp.getRatings());
        }

    }

    protected void setRefreshTime() {
        // The time text is the updated-icon string, a space, then the rating timestamp in 12-hour
        // form.
        if (mOverallrating != null) {
            ((TextView) mView.findViewById(R.id.refreshTime))
                    .setText(getString(dorrarix.lib.R.string.updated_icon)
                    + " "
                    + DateFormats.getTimeAs12(mOverallrating
                    .getTimestamp()));
        }
    }

    protected void setLatestRank(List<Ranking> listRankings) {

        // Only the OVERALL entry changes the view; other rank types hit the default branch and are
        // ignored.
        for (Ranking ranking : listRankings) {
            EventCategory rankingEvent = Ranking.getRankingEventCategory(
                    mApp.getRankings(), ranking.getRankType());
            switch (ranking.getRankType()) {
                case OVERALL:
                    // A rank of -1 leaves the text at its layout value. GOOD_EVENT colours the
                    // rank with event_positive, any other category uses event_negative, and a null
                    // category keeps the current colour.
                    if (ranking.getRank() != -1) {
                        ((TextView) mView.findViewById(R.id.topAppsRank))
                                .setText(String.valueOf(ranking.getRank()));
                        if (rankingEvent != null) {
                            if (rankingEvent
                                    .equals(EventCategory.GOOD_EVENT))
                                ((TextView) mView
                                        .findViewById(R.id.topAppsRank))
                                        .setTextColor(getResources()
                                                .getColor(
                                                        R.color.event_positive));
                            else
                                ((TextView) mView
                                        .findViewById(R.id.topAppsRank))
                                        .setTextColor(getResources()
                                                .getColor(
                                                        R.color.event_negative));
                        }
                    }
                    break;
                default:
                    break;
            }
        }

    }

    protected void createDailyRankTable(final List<AppHistoryRanking> listAppHistoryRanking,
                                        Ranking appsRank, Ranking grossRank, Ranking newRank) {
        // A null or empty history leaves the existing table untouched, including rows from an
        // earlier call.
        if (listAppHistoryRanking != null && listAppHistoryRanking.size() != 0) {
            TableLayout historyTable = (TableLayout) mView
                    .findViewById(R.id.historyTable);
            // Cleared first because setData runs again after each refresh; without this, duplicate
            // rows would stack.
            historyTable.removeAllViews();
            LayoutInflater inflater = LayoutInflater.from(getAppContext());
            View header = inflater.inflate(R.layout.table_header_history, null);
            ((TextView) header.findViewById(R.id.column1)).setText("");
            ((TextView) header.findViewById(R.id.column2))
                    .setText(R.string.top_apps_short);
            ((TextView) header.findViewById(R.id.column3))
                    .setText(R.string.top_grossing_short);
            ((TextView) header.findViewById(R.id.column4))
                    .setText(R.string.top_new_short);
            ((TextView) header.findViewById(R.id.column5))
                    .setText(R.string.events);
            // The header sits at index 0, and every later row is inserted below it.
            historyTable.addView(header);
            for (AppHistoryRanking appHistoryRanking : listAppHistoryRanking) {
                View row = inflater.inflate(R.layout.table_row_history, null);

                final long currTimestamp = appHistoryRanking.getTimestamp();

                ((TextView) row.findViewById(R.id.column1))
                        .setText(DateFormats.getLocalDateAsString(
                                currTimestamp,
                                "MM/dd"));

                List<Ranking> dateRanking = appHistoryRanking.getAppsList();
                EventCategory appsEventCategory = null;
                // If the day has at least two rankings, the first is the day's rank and its event
                // category is taken against the second. Otherwise appsRank keeps its previous
                // value: the rank from the last earlier row that had two or more, or the fallback
                // passed in.
                if (dateRanking.size() > 1) {
                    appsRank = dateRanking.get(0);
                    appsEventCategory = appsRank
                            .getEventCategory(dateRanking.get(1));
                }
                // A -1 rank renders as 480+. Only in the uncoloured branch below does a null rank
                // also render as 480+.
                if (appsEventCategory != null) {
                    if (appsEventCategory == EventCategory.GOOD_EVENT) {
                        ((TextView) row.findViewById(R.id.column2)).setText(
                                appsRank != null && appsRank.getRank() == -1
                                        ? "480+"
                                        : appsRank.getRank() + "");
                        ((TextView) row.findViewById(R.id.column2))
                                .setTextColor(getResources().getColor(
                                        R.color.event_positive));
                    } else {
                        ((TextView) row.findViewById(R.id.column2)).setText(
                                appsRank != null && appsRank.getRank() == -1
                                        ? "480+"
                                        : appsRank.getRank() + "");
                        ((TextView) row.findViewById(R.id.column2))
                                .setTextColor(getResources().getColor(
                                        R.color.event_negative));
                    }
                } else {
                    ((TextView) row.findViewById(R.id.column2)).setText(appsRank != null
                            && appsRank.getRank() != -1 ? appsRank.getRank()
                            + "" : "480+");
                }

                // Same rules as the top-apps column, applied to the grossing list. grossRank
                // carries over between rows in the same way.
                List<Ranking> grossRanking = appHistoryRanking.getGrossList();
                EventCategory grossEventCategory = null;
                if (grossRanking.size() > 1) {
                    grossRank = grossRanking.get(0);
                    grossEventCategory = grossRank
                            .getEventCategory(grossRanking.get(1));
                }
                if (grossEventCategory != null) {
                    if (grossEventCategory == EventCategory.GOOD_EVENT) {
                        ((TextView) row.findViewById(R.id.column3)).setText(
                                grossRank != null && grossRank.getRank() == -1
                                        ? "480+"
                                        : grossRank.getRank() + "");
                        ((TextView) row.findViewById(R.id.column3))
                                .setTextColor(getResources().getColor(
                                        R.color.event_positive));
                    } else {
                        ((TextView) row.findViewById(R.id.column3)).setText(
                                grossRank != null && grossRank.getRank() == -1
                                        ? "480+"
                                        : grossRank.getRank() + "");
                        ((TextView) row.findViewById(R.id.column3))
                                .setTextColor(getResources().getColor(
                                        R.color.event_negative));
                    }
                } else {
                    ((TextView) row.findViewById(R.id.column3)).setText(grossRank != null
                            && grossRank.getRank() != -1 ? grossRank.getRank()
                            + "" : "480+");
                }

                // Same rules again for the new-apps list, with newRank carried over between rows.
                List<Ranking> newRanking = appHistoryRanking.getNewList();
                EventCategory newEventCategory = null;
                if (newRanking.size() > 1) {
                    newRank = newRanking.get(0);
                    newEventCategory = newRank.getEventCategory(newRanking
                            .get(1));
                }
                if (newEventCategory != null) {
                    if (newEventCategory == EventCategory.GOOD_EVENT) {
                        ((TextView) row.findViewById(R.id.column4)).setText(
                                newRank != null && newRank.getRank() == -1 ? "480+"
                                        : newRank.getRank() + "");
                        ((TextView) row.findViewById(R.id.column4))
                                .setTextColor(getResources().getColor(
                                        R.color.event_positive));
                    } else {
                        ((TextView) row.findViewById(R.id.column4)).setText(
                                newRank != null && newRank.getRank() == -1 ? "480+"
                                        : newRank.getRank() + "");
                        ((TextView) row.findViewById(R.id.column4))
                                .setTextColor(getResources().getColor(
                                        R.color.event_negative));
                    }
                } else {
                    ((TextView) row.findViewById(R.id.column4)).setText(newRank != null
                            && newRank.getRank() != -1 ? newRank.getRank()
                            + "" : "480+");
                }

                StringBuilder builder = new StringBuilder();
                List<Event> events = appHistoryRanking.getEventList();
                // Events are joined with ", ", so three events give "a, b, c" with no trailing
                // separator.
                for (int i = 0; i < events.size(); i++) {
                    builder.append(events.get(i).getEventText());
                    if (i < events.size() - 1)
                        builder.append(", ");
                }

                // The comma joining versions to earlier text is added only when at least one
                // version will follow and the builder already holds text.
                List<AppVersion> versions = appHistoryRanking.getVersionList();
                if (versions.size() > 1 && builder.length() > 0)
                    builder.append(", ");
                // Only the first size-1 versions are listed, so a single version adds nothing. One
                // event plus three versions gives "e, v0, v1".
                for (int i = 0; i < versions.size() - 1; i++) {
                    builder.append(versions.get(i).getShortEventText(getAppContext()));
                    if (i + 1 < versions.size() - 1)
                        builder.append(", ");
                }

                List<AppPrice> prices = appHistoryRanking.getPriceList();
                // Prices follow the version rules: the joining comma only when one will be listed,
                // and the last entry is never shown.
                if (prices.size() > 1 && builder.length() > 0)
                    builder.append(", ");
                for (int i = 0; i < prices.size() - 1; i++) {
                    builder.append(prices.get(i).getShortEventText(getAppContext()));
                    if (i + 1 < prices.size() - 1)
                        builder.append(", ");
                }

                // An empty summary leaves column5 with its layout text.
                if (builder.length() > 0)
                    ((TextView) row.findViewById(R.id.column5))
                            .setText(builder.toString());

                // On a week's start day an empty row is inserted as a separator. Since it goes to
                // index 1 just before this day's row also goes to index 1, it ends up directly
                // below that row.
                if (DateFormats
                        .isWeekStartDay(appHistoryRanking.getTimestamp())) {
                    View spilt = inflater.inflate(
                            R.layout.table_row_history, null);
                    historyTable.addView(spilt, 1);
                }

                // Every row is inserted at index 1, right under the header, so rows appear in
                // reverse list order. Days d1, d2, d3 show as header, d3, d2, d1.
                historyTable.addView(row, 1);
            }
        }
    }
}

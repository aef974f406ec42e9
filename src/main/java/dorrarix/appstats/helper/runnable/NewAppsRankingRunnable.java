/*
 * Walks the Play Store new paid or new free collection page by page, parses each page into ranked
 * entries, and records a NEW ranking row for each tracked app whose position changed. run loads
 * the tracked apps from the database into mListApps. For each page it fetches the HTML, passes the
 * parsed list to checkAndUpdateNewRanking, and announces an update when that method reports an
 * insert. Apps matched on a page are dropped from mListApps afterwards, so later pages do not
 * compare them again. A 503 response or any exception ends the run through an error callback; only
 * a pass over every page stores the last-update timestamp and calls onSuccess.
 */
package dorrarix.appstats.helper.runnable;

import android.content.Context;

import dorrarix.appstats.constants.Constants;
import dorrarix.appstats.helper.DatabaseHelper;
import dorrarix.appstats.helper.DateFormats;
import dorrarix.appstats.helper.HtmlHelper;
import dorrarix.appstats.helper.data.SqliteDatabase;
import dorrarix.appstats.helper.network.HttpFetcher;
import dorrarix.appstats.helper.util.AppStatsUtil;
import dorrarix.appstats.model.App;
import dorrarix.appstats.model.FeaturedApp;
import dorrarix.appstats.model.RankType;
import dorrarix.appstats.model.Ranking;
import dorrarix.util.L;

import com.appstats.android.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * This class fetches the New Paid/Free apps.
 */
public class NewAppsRankingRunnable extends AppStatsRunnable {

    public static final String TAG = "NewAppsRankingRunnable";
    /**
     * Chooses between the paid and free collection URLs and sets the label returned by toString.
     */
    protected boolean mPaidApps;
    protected DatabaseHelper mDatabaseHelper;
    /**
     * Holds the tracked apps from the database that have not yet been matched in the current run;
     * run fills it, so checkAndUpdateNewRanking depends on run having set it first.
     */
    protected List<App> mListApps;

    /**
     * Constructor
     * 
     * @param paidApps true if paid apps, false if free apps
     */
    public NewAppsRankingRunnable(Context context, boolean paidApps) {
        super(context);
        mContext = context;
        mPaidApps = paidApps;
        mDatabaseHelper = SqliteDatabase.getDatabaseHelper(mContext);
        L.d(TAG, "Constructor Called. Paid : " + mPaidApps);

    }

    @Override
    public void run() {
        L.d(TAG, "Paid : " + mPaidApps + " run method called.");

        // Pages are requested while start is below 480; if APPS_PER_PAGE were 60, starts 0, 60,
        // ..., 420 would give eight requests with page numbers 0 to 7.
        int START_MAX = 480;
        int interval = Constants.APPS_PER_PAGE;

        String urlPattern = null;

        // Fetch the list of apps from play store
        List<FeaturedApp> listNewApps;
        listNewApps = new ArrayList<FeaturedApp>();
        mListApps = mDatabaseHelper.getApps();
        int start = 0;
        // num stays equal to the page size, so every request asks for one page's worth of entries
        // beginning at start.
        int number = interval;
        while (start < START_MAX) {
            try {
                String urlPatternNewApps = null;

                if (mPaidApps) {
                    urlPatternNewApps = "https://play.google.com/store/apps/collection/topselling_new_paid?start=%s&num=%s";
                } else {
                    urlPatternNewApps = "https://play.google.com/store/apps/collection/topselling_new_free?start=%s&num=%s";
                }

                // The %s slots receive the int values as decimals, for example start=60&num=60
                // when interval is 60.
                urlPattern = String.format(urlPatternNewApps, start, number);
                L.d(TAG, "NewAppsRankingRunnable Url : " + urlPattern);

                HtmlHelper htmlHelper = HttpFetcher.fetch(urlPattern);

                // A 503 response ends the whole run at once through onBlockedError.
                if (htmlHelper.getStatusCode() != 503) {
                    L.d(TAG, "HtmlHelper object created");

                    // The parser takes the page number, not the start offset
                    List<FeaturedApp> listTempNewApps = htmlHelper.getNewAppList(start / interval);

                    // A null parse result is only logged; the loop still moves on to the next
                    // page.
                    if (listTempNewApps == null) {
                        L.d(TAG, "NewAppsRankingRunnable List Size : null");
                    } else {
                        L.d(TAG, "List Size : " + listTempNewApps.size());
                        listNewApps.addAll(listTempNewApps);

                        L.d(TAG, "---------- Top New Free START-----------");
                        for (FeaturedApp featuredApp : listTempNewApps) {
                            L.d(TAG, "Featured App Index.: " + featuredApp.getOrdinal() +
                                    " Name : " + featuredApp.getAppName() +
                                    "pkg name: " + featuredApp.getPackageName());
                        }
                        L.d(TAG, "---------- Top New Free END-----------");
                        // The update announcement is sent at most once per page, and only when
                        // that page caused at least one ranking row to be inserted.
                        if (checkAndUpdateNewRanking(listTempNewApps)) {
                            AppStatsUtil.announceAppUpdate(mContext);
                        }
                    }
                } else {
                    // Rows already inserted for earlier pages stay in the database, but no
                    // last-update timestamp is stored.
                    onBlockedError();
                    return;
                }
                // The offset advances whether or not the page parsed, so a page with no entries
                // cannot stall the loop.
                start += interval;
            } catch (Exception e) {
                // Any exception from fetching, parsing, or the database calls inside
                // checkAndUpdateNewRanking lands here and stops the run without storing a
                // timestamp.
                onUnknownError(getContext().getString(R.string.error_parser_breakup));
                L.e(TAG, "Exception Occured");
                e.printStackTrace();
                return;
            }
        }
        // Reached only after every page was fetched without a 503 response or an exception.
        getPrefs().storeNRLastUpdateTimestamp(Calendar.getInstance().getTimeInMillis());
        onSuccess();
    }

    /**
     * This method checks whether new ranking is available for any of the apps.
     * If there is ranking available, then ranking change happens.
     * 
     * @param listNewApps list from Play Store
     */
    protected boolean checkAndUpdateNewRanking(List<FeaturedApp> listNewApps) {
        // It returns true only if at least one ranking row was inserted.
        boolean isUpdateRequired = false;
        // Matched apps are collected here and removed after both loops finish, because removing
        // from mListApps while iterating over it would throw ConcurrentModificationException.
        List<App> listAppRemoved = new ArrayList<App>();

        for (FeaturedApp featuredApp : listNewApps) {
            for (App app : mListApps) {
                // Tracked apps are matched to store entries by package name, ignoring case.
                if (featuredApp.getPackageName().equalsIgnoreCase(app.getPackageName())) {
                    Ranking currRanking = mDatabaseHelper.getLatestRankingByRankType(
                            app.getID(),
                            RankType.NEW);

                    // A value of 0 stands for no stored NEW ranking; a stored rank of 0 also takes
                    // the first-time branch below.
                    int currNewRanking = 0;
                    if (null == currRanking) {
                        currNewRanking = 0;
                    } else {
                        currNewRanking = currRanking.getRank();
                    }
                    int newNewRanking = featuredApp.getOrdinal();

                    L.d(TAG, app.getAppName() + " : App New Ranking : "
                            + newNewRanking);

                    // An ordinal of -1 writes nothing, yet the app is still queued for removal, so
                    // later pages in this run will not rank it.
                    if (newNewRanking == -1) {
                        // No ranking change here.
                    } else if (newNewRanking != currNewRanking) {

                        L.d(TAG, "App : "
                                + app.getAppName()
                                + " currNewRanking: "
                                + currNewRanking
                                + " newNewRanking: "
                                + newNewRanking);

                        Ranking newRanking = new Ranking();

                        newRanking.setAppID(app.getID());

                        Date currDate = DateFormats.getCurrentTimeInGMT();

                        newRanking.setTimestamp(currDate.getTime());

                        newRanking.setRankType(RankType.NEW);
                        newRanking.setRank(newNewRanking);

                        // For an app's first ranking, the rank becomes its milestone and no
                        // notification is sent; for example, a first sighting at rank 12 inserts a
                        // row with rank 12 and stores milestone 12.
                        if (currNewRanking == 0) {
                            mDatabaseHelper.insertRanking(newRanking);
                            // If first time, then store the top rank milestone
                            getPrefs().storeNewRankMilestone(app.getID(), newNewRanking);
                        } else {
                            // App is still coming in ranking list so update it
                            // in database.
                            mDatabaseHelper.insertRanking(newRanking);
                            // Check whether its rank milestone achieved for
                            // first time.
                            boolean updateRankMilestone = AppStatsUtil.isRankMilestoneChanged(
                                    getPrefs().getNewRankMilestone(app.getID()), AppStatsUtil.getRankMilestone(newNewRanking));
                            L.d(TAG, "updateRankMilestone : " + updateRankMilestone);

                            // The check compares the stored milestone with the milestone bucket of
                            // the new rank; when they differ, the raw new rank is stored as the
                            // new milestone.
                            if (updateRankMilestone) {
                                getPrefs().storeNewRankMilestone(app.getID(), newNewRanking);
                            }
                            // currRanking is non-null here, because a missing ranking yields 0 and
                            // takes the first branch; the notification also requires the user's
                            // NEW ranking notification setting.
                            if (updateRankMilestone && getPrefs().isNewAppRankingUpdateNotificationOn()) {
                                // Now send notification to user about new highest achievement on ranking
                                AppStatsUtil.notifyRankingEvent(mContext, currRanking, newRanking, app);
                            }
                        }

                        // Set only when a row was inserted; an unchanged rank or an ordinal of -1
                        // leaves it false.
                        isUpdateRequired = true;
                    }
                    // Added to list so that it can be removed.
                    listAppRemoved.add(app);
                }
            }
        }

        // Now remove all apps from the list for which ranking has been updated.
        mListApps.removeAll(listAppRemoved);
        return isUpdateRequired;
    }

    @Override
    public String toString() {
        // For a paid runnable this yields "New Paid Apps  - ", with two spaces produced by the
        // concatenation.
        String string = mPaidApps ? "New Paid Apps " : "New Free Apps ";

        string += " - ";
        return string;
    }
}

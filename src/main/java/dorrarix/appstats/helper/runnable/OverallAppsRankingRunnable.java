/*
 * Collects the Play Store top paid or top free charts page by page and records an OVERALL ranking
 * row for each tracked app whose chart position differs from its latest stored one. run takes a
 * snapshot of the tracked apps into mListApps, fetches each page over http, and parses it with
 * getOverallAppList. It then passes the entries to checkAndUpdateOverallRanking and announces an
 * update whenever that method reports an insert. Apps matched on a page are removed from
 * mListApps, so later pages skip them. A 503 response or any exception stops the run through an
 * error callback; a complete pass stores the overall last-update timestamp and then calls
 * onSuccess.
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

public class OverallAppsRankingRunnable extends AppStatsRunnable{
    private static final String mTag = "OverallAppsRankingRunnable";

    /**
     * Selects the paid or free chart URL and the label returned by toString.
     */
    protected boolean mPaidApps;
    protected DatabaseHelper mDatabaseHelper;
    /**
     * Holds the tracked apps still unmatched in this run; run must set it before
     * checkAndUpdateOverallRanking iterates over it.
     */
    protected List<App> mListApps;

    /**
     * Constructor
     * 
     * @param paidApps true if paid apps, false if free apps
     */
    public OverallAppsRankingRunnable(Context context, boolean paidApps) {
        super(context);
        mContext = context;
        mPaidApps = paidApps;
        mDatabaseHelper = SqliteDatabase.getDatabaseHelper(mContext);
        L.d(mTag, "Constructor Called. Paid : " + mPaidApps);
    }

    @Override
    public void run() {
        L.d(mTag, "Paid : " + mPaidApps + " run method called.");

        // Requests continue while start is below 480; with a page size of 60, for instance, starts
        // 0 through 420 give eight fetches with page numbers 0 to 7.
        int START_MAX = 480;
        int interval = Constants.APPS_PER_PAGE;

        String urlPattern = null;

        // Fetch the list of apps from play store
        List<FeaturedApp> listTopApps;

        listTopApps = new ArrayList<FeaturedApp>();

        mListApps = mDatabaseHelper.getApps();
        int start = 0;
        // The requested count always equals one page, so every URL asks for a single page
        // beginning at start.
        int number = interval;
        while (start < START_MAX) {
            try {
                String urlPatternTopApp = null;

                if (mPaidApps) {
                    urlPatternTopApp = "http://play.google.com/store/apps/collection/topselling_paid?start=%s&num=%s";
                } else {
                    urlPatternTopApp = "http://play.google.com/store/apps/collection/topselling_free?start=%s&num=%s";
                }

                // Both placeholders receive decimal ints, for example start=120&num=60 when
                // interval is 60.
                urlPattern = String.format(urlPatternTopApp, start, number);
                L.d(mTag, "TopAppsRunnable Url : " + urlPattern);

                HtmlHelper htmlHelper = HttpFetcher.fetch(urlPattern);

                // A 503 response ends the whole run at once through onBlockedError.
                if (htmlHelper.getStatusCode() != 503) {
                    L.d(mTag, "HtmlHelper object created");

                    // The parser takes the page number, not the start offset
                    List<FeaturedApp> listTempTopApps = htmlHelper.getOverallAppList(start / interval);

                    // An unparsable page is logged and skipped; the offset still advances below.
                    if (listTempTopApps == null) {
                        L.d(mTag, "TopAppsRunnable List Size : null");
                    } else {
                        L.d(mTag, "List Size : " + listTempTopApps.size());
                        listTopApps.addAll(listTempTopApps);

                        L.d(mTag, "---------- OverallApp START-----------");
                        for (FeaturedApp featuredApp : listTempTopApps) {
                            L.d(mTag,
                                    "Featured App Index.: " + featuredApp.getOrdinal() + " Name : "
                                            + featuredApp.getAppName() + "pkg name: "
                                            + featuredApp.getPackageName());
                        }
                        L.d(mTag, "---------- OverallApp Free END-----------");
                        // An update is announced at most once per page, and only when that page
                        // produced at least one inserted OVERALL row.
                        if (checkAndUpdateOverallRanking(listTempTopApps)) {
                            AppStatsUtil.announceAppUpdate(mContext);
                        }
                    }
                } else {
                    // Earlier pages keep their inserted rows, but the overall last-update
                    // timestamp is not written.
                    onBlockedError();
                    return;
                }

                // The offset advances even when parsing returned null, so the loop always ends
                // after the last start below 480.
                start += interval;
            } catch (Exception e) {
                // Exceptions from the fetch, the parser, or the database work inside
                // checkAndUpdateOverallRanking all end the run here, before any timestamp is
                // stored.
                onUnknownError(getContext().getString(R.string.error_parser_breakup));
                L.e(mTag, "Exception Occured");
                e.printStackTrace();
                return;
            }

        }
        // Runs only when every page was processed without a 503 response or an exception.
        getPrefs().storeORLastUpdateTimestamp(Calendar.getInstance().getTimeInMillis());
        onSuccess();
    }

    /**
     * This method checks whether new ranking is available for any of the apps.
     * If there is ranking available, then ranking change happens.
     * 
     * @param listOverallApps list from Play Store
     */
    protected boolean checkAndUpdateOverallRanking(List<FeaturedApp> listOverallApps) {
        // It returns true only if at least one OVERALL ranking row was inserted.
        boolean isUpdateRequired = false;
        // Removal from mListApps is deferred until after both loops, since modifying the list
        // while iterating over it would throw ConcurrentModificationException.
        List<App> listAppRemoved = new ArrayList<App>();

        for (FeaturedApp featuredApp : listOverallApps) {
            for (App app : mListApps) {
                // Matching uses the package name, compared without regard to case.
                if (featuredApp.getPackageName().equalsIgnoreCase(app.getPackageName())) {

                    Ranking currRanking = mDatabaseHelper.getLatestRankingByRankType(
                            app.getID(),
                            RankType.OVERALL);

                    // Zero means no OVERALL ranking is stored yet; a stored rank of 0 falls into
                    // the same first-time branch.
                    int currOverallRanking = 0;
                    if (null == currRanking) {
                        currOverallRanking = 0;
                    } else {
                        currOverallRanking = currRanking.getRank();
                    }
                    int newOverallRanking = featuredApp.getOrdinal();

                    L.d(mTag,
                            app.getAppName() + " : App Overall Ranking : "
                                    + newOverallRanking);

                    // An ordinal of -1 inserts nothing, but the app is still added to the removal
                    // list, so later pages in this run will not rank it.
                    if (newOverallRanking == -1) {
                        // No ranking change here.
                    } else if (newOverallRanking != currOverallRanking) {

                        L.d(mTag, "App : "
                                + app.getAppName()
                                + " currOverallRanking: "
                                + currOverallRanking
                                + " newOverallRanking: "
                                + newOverallRanking);

                        Ranking newRanking = new Ranking();

                        newRanking.setAppID(app.getID());

                        Date currDate = DateFormats.getCurrentTimeInGMT();

                        newRanking.setTimestamp(currDate.getTime());

                        newRanking.setRankType(RankType.OVERALL);
                        newRanking.setRank(newOverallRanking);

                        // For a first recorded ranking, the rank is stored as the milestone with
                        // no notification; a first chart position of 30 inserts rank 30 and stores
                        // milestone 30.
                        if (currOverallRanking == 0) {
                            mDatabaseHelper.insertRanking(newRanking);
                            // If first time, then store the top rank milestone
                            getPrefs().storeOverallRankMilestone(app.getID(), newOverallRanking);
                        } else {
                            // App is still coming in ranking list so update it
                            // in database.
                            mDatabaseHelper.insertRanking(newRanking);
                            // Check whether its rank milestone achieved for
                            // first time.
                            boolean updateRankMilestone = AppStatsUtil.isRankMilestoneChanged(getPrefs()
                                    .getOverallRankMilestone(app.getID()), AppStatsUtil.getRankMilestone(newOverallRanking));
                            L.d(mTag, "updateRankMilestone : " + updateRankMilestone);

                            // The milestone bucket of the new rank is compared with the stored
                            // milestone; on a change, the raw rank, not the bucket, is written
                            // back as the milestone.
                            if (updateRankMilestone) {
                                getPrefs().storeOverallRankMilestone(app.getID(), newOverallRanking);
                            }
                            // currRanking cannot be null in this branch, because null gives 0 and
                            // takes the first branch; the overall ranking notification setting
                            // must also be on.
                            if (updateRankMilestone && getPrefs().isOverallAppRankingUpdateNotificationOn()) {
                                // Now send notification to user about new highest achievement on
                                // ranking
                                AppStatsUtil.notifyRankingEvent(mContext, currRanking, newRanking,
                                        app);
                            }
                        }

                        // Set only after an insert, so an unchanged position or an ordinal of -1
                        // keeps the result false.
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
        // A free runnable returns "Overall Free Apps  - ", with the trailing space and the
        // appended dash giving two spaces.
        String string = mPaidApps ? "Overall Paid Apps " : "Overall Free Apps ";

        string += " - ";
        return string;
    }
}

/*
 * Tracks each stored app's rank in the Play Store top-grossing list. run() pages through the list
 * until every stored app is matched, a page fails to parse or throws, or PAGES_TO_TRAVERSE pages
 * are read. Each page goes to checkAndUpdateGrossingRanking, which stores changed ranks. After a
 * full traversal, apps that were never ranked get a default rank. Only a 503 or a missing network
 * keeps the last-update timestamp from being stored.
 */
package dorrarix.appstats.helper.runnable;

import android.content.Context;

import dorrarix.appstats.constants.Constants;
import dorrarix.appstats.helper.DatabaseHelper;
import dorrarix.appstats.helper.DateFormats;
import dorrarix.appstats.helper.HtmlHelper;
import dorrarix.appstats.helper.data.SqliteDatabase;
import dorrarix.appstats.helper.network.HttpFetcher;
import dorrarix.appstats.helper.network.NetworkHelper;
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

public class GrossingAppsRankingRunnable extends AppStatsRunnable {
	private static final String mTag = "GrossingAppsRankingRunnable";
	
	protected DatabaseHelper mDatabaseHelper;
	protected List<App> mListApps;
	
	public GrossingAppsRankingRunnable(Context context) {
		super(context);
		mContext = context;
		mDatabaseHelper = SqliteDatabase.getDatabaseHelper(mContext);
		L.d(mTag,  "Constructor called");
	}
	
	@Override
	public void run() {
		L.d(mTag,  "run method called");
		if(NetworkHelper.isNetworkAvailable(mContext)) {
			mListApps = mDatabaseHelper.getApps();
			int pageNum = 0;
			boolean isConnectionError = false;
			
			// The loop also ends once mListApps is empty. For example, if every app matches on
			// page 0, pageNum ends at 1 and the default-rank pass below is skipped.
			while(isConnectionError == false && mListApps.size() > 0 && pageNum < Constants.PAGES_TO_TRAVERSE) {
				List<FeaturedApp> listGrossingApps = new ArrayList<FeaturedApp>();
				try {
					String grossingUrl = String.format("https://play.google.com/store/apps/collection/topgrossing?start=%s&num=%s", Integer.valueOf(pageNum * Constants.APPS_PER_PAGE), Integer.valueOf(Constants.APPS_PER_PAGE));
					L.d(mTag, "GrossingAppsRankingRunnable Url : " + grossingUrl);				
					
					HtmlHelper htmlHelper = HttpFetcher.fetch(grossingUrl);
					if (htmlHelper.getStatusCode() != 503) {
						L.d(mTag, "HtmlHelper object created");
						List<FeaturedApp> list = htmlHelper.getGrossingAppList(pageNum);
						if (list == null) {
							L.d(mTag, "GrossingAppsRankingRunnable List Size : null");								
							// A null page sets the stop flag, but pageNum still advances and the
							// match step still runs, on an empty list.
							isConnectionError = true;
						} else {
							L.d(mTag, "List Size : " + list.size());
							listGrossingApps.addAll(list);
						}
						pageNum++;
					} else {
						onBlockedError();
						return;
					}
					
				} catch(Exception e) {
					onUnknownError(getContext().getString(R.string.error_parser_breakup));
					L.d(mTag, "Exception Occured");
					e.printStackTrace();
					isConnectionError = true;
				}
				
				// Runs once per iteration, including iterations that ended in an error.
				if(checkAndUpdateGrossingRanking(listGrossingApps)) {
					AppStatsUtil.announceAppUpdate(mContext);
				}
			}
			
			// pageNum reaches the constant only when the loop was not stopped early by an empty
			// mListApps or an error, so the defaults are written only after a full traversal.
			if (pageNum==Constants.PAGES_TO_TRAVERSE){
				
				boolean isUpdateRequired = false;
				for(App app : mListApps) {
					/* If the Application is not found in the GrossingApp List, as the result of API call 
					 * then enter that record with 480 Rank. */
					int rank = 480;
					
					// Get the Latest and the fetch the Rankings
					Ranking latestRanking = mDatabaseHelper.getLatestRankingByRankType(app.getID(), RankType.GROSSING);
					// Only apps that have no grossing row at all get the default; apps with an
					// earlier rank keep it.
					int currRank = latestRanking==null?0 : latestRanking.getRank();
					if(currRank == 0){
						Ranking ranking = new Ranking();
						ranking.setAppID(app.getID());
						Date currDate = DateFormats.getCurrentTimeInGMT();
						ranking.setTimestamp(currDate.getTime());
						ranking.setRankType(RankType.GROSSING);
						ranking.setRank(rank);
						mDatabaseHelper.insertRanking(ranking);
						getPrefs().storeGrossingRankMilestone(app.getID(), rank);
						isUpdateRequired = true;
					}
					
				}
				if(isUpdateRequired) {
					AppStatsUtil.announceAppUpdate(mContext);
				}
			}
			// Stored even when the loop stopped on a null page or an exception. Only the 503
			// return and the no-network branch skip it.
			getPrefs().storeGRLastUpdateTimestamp(Calendar.getInstance().getTimeInMillis());
			onSuccess();
		} else {
			onConnectionError();
		}
	}
	
	/**
	 * Matches each page entry to mListApps by package name, ignoring case. A rank of -1, or one
	 * equal to the latest stored rank, removes the app without writing a row. Otherwise a new
	 * ranking row is inserted. A first rank sets the milestone silently, while a later rank
	 * updates the milestone and may notify. Returns true when at least one row was inserted.
	 */
	protected boolean checkAndUpdateGrossingRanking(List<FeaturedApp> listGrossingApps) {
		boolean isUpdateRequired = false;
		List<App> listAppRemoved = new ArrayList<App>();		
		
		for(FeaturedApp featuredApp : listGrossingApps){
			for(App app : mListApps) {
				if(featuredApp.getPackageName().equalsIgnoreCase(app.getPackageName())) {
					
					Ranking latestGrossingRanking = mDatabaseHelper.getLatestRankingByRankType(app.getID(), RankType.GROSSING);
					int currGrossingRank = latestGrossingRanking==null ? 0 : latestGrossingRanking.getRank();
					
					int newRank = featuredApp.getOrdinal();
					L.d(mTag, app.getAppName() + " : App Grossing Ranking : " + newRank);
					// For example, new rank 35 with 35 stored, or an ordinal of -1, only drops the
					// app from further matching.
					if(newRank == -1 || newRank ==currGrossingRank){
						listAppRemoved.add(app);
						continue;
					}
					
					L.d(mTag, "App : "+app.getAppName()+" currGrossingRanking: "+currGrossingRank+ " newGrossingRanking: "+newRank);
					
					
					Ranking newRanking = new Ranking();
					newRanking.setAppID(app.getID());
					Date currDate = DateFormats.getCurrentTimeInGMT();
					newRanking.setTimestamp(currDate.getTime());
					newRanking.setRankType(RankType.GROSSING);
					newRanking.setRank(newRank);
					
					if(currGrossingRank == 0) {
						//No need for raising a notification										
						mDatabaseHelper.insertRanking(newRanking);
						getPrefs().storeGrossingRankMilestone(app.getID(), newRank);
					} else {
						mDatabaseHelper.insertRanking(newRanking);
						
						// The stored milestone is compared with the milestone of the new rank.
						// Only a change updates it, and a notification also needs the grossing
						// notification setting.
						boolean updateRankMilestone = AppStatsUtil.isRankMilestoneChanged(getPrefs().getGrossingRankMilestone(app.getID()), AppStatsUtil.getRankMilestone(newRank));
						L.d(mTag, "updateRankMilestone : "+updateRankMilestone);
						if(updateRankMilestone){
							getPrefs().storeGrossingRankMilestone(app.getID(), newRank);
						}
												
						if(updateRankMilestone && getPrefs().isGrossingAppRankingUpdateNotificationOn()) {
							AppStatsUtil.notifyRankingEvent(mContext, latestGrossingRanking, newRanking, app);
						}
					}
					isUpdateRequired = true;
					listAppRemoved.add(app);
				}
			}
		}
		// Matched apps are removed after the loops so the iteration over mListApps is not
		// disturbed, and run() stops paging once none remain.
		mListApps.removeAll(listAppRemoved);
		
		return isUpdateRequired;
	}
}

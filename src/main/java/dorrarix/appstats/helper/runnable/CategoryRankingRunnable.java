/*
 * Scrapes the Play Store top-selling lists of each category that holds a stored app, paid or free
 * as chosen at construction. run() gathers the distinct category names and submits one inner
 * RankingFinderRunnable per name through the executor. Each finder pages through its list,
 * compares the rank of each stored app with the latest category rank in SQLite and writes a new
 * ranking row when it differs. The finders reach the outer instance's database helper because they
 * are non-static inner classes.
 */
package dorrarix.appstats.helper.runnable;

import android.content.Context;

import dorrarix.appstats.constants.Category;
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
import java.util.List;

/**
 * Submits a ranking task for each category, which scrapes the paid or free top-selling lists of that category.
 */
public class CategoryRankingRunnable extends AppStatsRunnable {
	private static final String mTag = "CategoryRankingRunnable";
	/**
	 * Passed to every finder this runnable submits, so one run covers only paid lists or only free
	 * lists.
	 */
	protected boolean mPaid;	
	/**
	 * Shared with the inner finders, which use it for app lookup and rank storage.
	 */
	protected DatabaseHelper mDatabaseHelper;
	
	public CategoryRankingRunnable(Context context, boolean paid) {
		super(context);
		mPaid = paid;
		mDatabaseHelper = SqliteDatabase.getDatabaseHelper(context);
		L.d(mTag, "Constructor Called. Paid : "+mPaid);
	}
	
	/**
	 * Submits one ranking task per category of the apps stored in SQLite, spaced 500 ms apart. An
	 * interrupt only cuts a pause short, and the loop goes on.
	 */
	@Override
	public void run() {		
		if(NetworkHelper.isNetworkAvailable(getContext())) {			
			List<String> listCategory = new ArrayList<String>();
			// Apps without a category are skipped, and contains() removes duplicates while keeping
			// the first-seen order. For example, three apps in two categories give two finders.
			for(App app : mDatabaseHelper.getApps()) {
				if(app.getCategory() == null) {
					continue;
				}
				String category = Category.getPlayStoreCategoryName(app.getCategory());
				if(!listCategory.contains(category)) {
					listCategory.add(category);
				}
			}
			
			L.d("Category list size: %s", listCategory.size()); 
			for(String category : listCategory) {
				new RankingFinderRunnable(getContext(), category, mPaid).submitRequest();
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {					
					e.printStackTrace();
				}
			}
			
		} else {
			// Without a network no finder is submitted; the connection error is announced instead.
			onConnectionError();
		}
}

	/**
	 * Scrapes the paid or free top-selling list of one category and stores the category ranks of
	 * the apps it finds.
	 */
	class RankingFinderRunnable extends AppStatsRunnable {
		
		String mCategory;
		boolean mPaidApps;
		
		/**
		 * Loaded fresh at the start of each run and shrunk as apps are matched, so an app found on
		 * one page is not compared again on a later page.
		 */
		List<App> mListApps;
		
		public RankingFinderRunnable(Context context, String category, boolean paidApps) {
			super(context);
			mCategory = category;
			mPaidApps = paidApps;
		}

		@Override
		public void run() {
			int pageNum = 0;
			mListApps = mDatabaseHelper.getApps();
			try {
				// Pages are requested by offset. If APPS_PER_PAGE were 24, page 2 would ask for
				// start=48&num=24.
				while (pageNum < Constants.PAGES_TO_TRAVERSE) {
					// Recreated on every page, so each update pass sees only that page's entries.
					List<FeaturedApp> listCategoryApps = new ArrayList<FeaturedApp>();
					String categoryRankingUrl = null;
					if (mPaidApps) {
						categoryRankingUrl = String.format("http://play.google.com/store/apps/category/%s/collection/topselling_paid?start=%s&num=%s", mCategory, Integer.valueOf(pageNum * Constants.APPS_PER_PAGE), Integer.valueOf(Constants.APPS_PER_PAGE));
					} else {
						categoryRankingUrl = String.format("http://play.google.com/store/apps/category/%s/collection/topselling_free?start=%s&num=%s", mCategory, Integer.valueOf(pageNum * Constants.APPS_PER_PAGE), Integer.valueOf(Constants.APPS_PER_PAGE));
					}
	
					HtmlHelper htmlHelper = HttpFetcher.fetch(categoryRankingUrl);
					L.d("%s Status code: %s - Url : %s", toString(), new Object[]{Integer.valueOf(htmlHelper.getStatusCode()), categoryRankingUrl});
					// A 503 is treated as a block. onBlockedError turns off polling, and the
					// return skips both the timestamp and onSuccess.
					if (htmlHelper.getStatusCode() != 503) {
						L.d(mTag, "HtmlHelper object created");
						
						List<FeaturedApp> list = htmlHelper.getCatgoryAppList(pageNum);
						// A page that parses to null still advances pageNum, so the traversal goes
						// on to the next page.
						if (list == null) {
							L.d(mTag, "CategoryRankingRunnable - CategoryApps List Size : null");
						} else {
							L.d(mTag, "CategoryRankingRunnable - CategoryApps List Size : " + list.size());
							listCategoryApps.addAll(list);
							
							L.d(mTag, "---------- Category - " + mCategory + " START-----------");
							for (FeaturedApp app : list) {
								L.d(mTag, "Featured App Index.: " + app.getOrdinal() + " Name : " + app.getAppName() + "pkg name: " + app.getPackageName());
							}
							L.d(mTag, "---------- Category - " + mCategory + "  END-----------");							
							// The update is announced only for a page on which at least one new
							// rank was stored.
							if(checkAndUpdateCategoryRanking(listCategoryApps)) {
								AppStatsUtil.announceAppUpdate(getContext());
							}
						}
						pageNum++;
					} else {
						onBlockedError();
						return;
					}
				}
				// Reached only after every page was fetched without a block or an exception.
				getPrefs().storeCRLastUpdateTimestamp(Calendar.getInstance().getTimeInMillis());
				onSuccess();
			} catch(Exception e) {
				onUnknownError(getContext().getString(R.string.error_parser_breakup));
				L.e(mTag, "Exception Occured - CategoryRankingRunnable[" + mCategory + "]");
				e.printStackTrace();
			}
		}

		/**
		 * For each tracked app found on the page, stores a new category rank when it differs from
		 * the latest one, and notifies when its milestone changes. Matched apps leave mListApps.
		 */
		protected boolean checkAndUpdateCategoryRanking(List<FeaturedApp> listCategoryApps) {
			boolean isUpdateRequired = false;
			List<App> listAppRemoved = new ArrayList<App>();

			for(FeaturedApp featuredApp : listCategoryApps){
				for(App app : mListApps) {
					if(featuredApp.getPackageName().equalsIgnoreCase(app.getPackageName())) {
						// The app is queued for removal before the skip check, so even an app
						// whose rank is unchanged leaves mListApps.
						listAppRemoved.add(app);
						Ranking latestCategoryRanking = mDatabaseHelper.getLatestRankingByRankType(app.getID(), RankType.CATEGORY);
						// A missing earlier rank counts as 0. An ordinal of -1, or one equal to
						// the stored rank (12 found, 12 stored), writes nothing.
						int currCategoryRank = latestCategoryRanking==null ? 0 : latestCategoryRanking.getRank();
						int newRank = featuredApp.getOrdinal();
						if(newRank == -1 || newRank == currCategoryRank){
							continue;
						}

						Ranking newRanking = new Ranking();
						newRanking.setAppID(app.getID());
						newRanking.setTimestamp(DateFormats.getCurrentTimeInGMT().getTime());
						newRanking.setRankType(RankType.CATEGORY);
						newRanking.setRank(newRank);
						mDatabaseHelper.insertRanking(newRanking);

						// No earlier rank: set the first milestone without notifying.
						if(currCategoryRank == 0) {
							getPrefs().storeCategoryRankMilestone(app.getID(), newRank);
						} else if(AppStatsUtil.isRankMilestoneChanged(getPrefs().getCategoryRankMilestone(app.getID()), AppStatsUtil.getRankMilestone(newRank))) {
							getPrefs().storeCategoryRankMilestone(app.getID(), newRank);
							if(getPrefs().isCategoryRankingNotificationOn()) {
								AppStatsUtil.notifyRankingEvent(getContext(), latestCategoryRanking, newRanking, app);
							}
						}
						isUpdateRequired = true;
					}
				}
			}
			// Removal is deferred until after the loops, because removing from mListApps while
			// iterating it would throw ConcurrentModificationException.
			mListApps.removeAll(listAppRemoved);

			return isUpdateRequired;
		}

		@Override
		public String toString() {
			// Used as the prefix in the status log and in the onSuccess message.
			return "Category : " + mCategory + " - " + (mPaidApps?"Paid Apps":"Free Apps") + " - ";
		}
		
		
	}
	
	
}

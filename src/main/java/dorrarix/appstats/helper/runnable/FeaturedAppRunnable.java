/*
 * Checks whether stored apps appear in the Play Store featured collection for phones or for
 * tablets. run() fetches a fixed number of pages, passes each parsed page to
 * checkAndUpdateFeaturedApps and announces an update when an app was newly marked featured. A 503
 * reply stops the run as blocked, and an exception stops it as an unknown error. The last-update
 * timestamp is stored only after all pages are done.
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
import dorrarix.appstats.model.Event;
import dorrarix.appstats.model.EventCategory;
import dorrarix.appstats.model.EventType;
import dorrarix.appstats.model.FeaturedApp;
import dorrarix.util.L;

import com.appstats.android.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Computes the Featured Applications both for Tablet and Phone.
 */
public class FeaturedAppRunnable extends AppStatsRunnable {
	private static final String mTag = "FeaturedAppRunnable";
	protected boolean mPhoneFeaturedApps;	
	protected DatabaseHelper mDatabaseHelper;
	protected List<App> mListApps;	
	/**
	 * Set to 4 in the constructor rather than taken from Constants.PAGES_TO_TRAVERSE as the
	 * ranking runnables do.
	 */
	protected int pagesToTraverse;
	
	public FeaturedAppRunnable(Context context, boolean phone) {
		super(context);
		mPhoneFeaturedApps = phone;
		pagesToTraverse = 4;
		mDatabaseHelper = SqliteDatabase.getDatabaseHelper(mContext);
		L.d(mTag, "FeaturedAppRunnable - Constructor Called. Phone/Tablet : "+mPhoneFeaturedApps);
	}
	
	@Override
	public void run() {
		L.d(mTag, "PhoneFeaturedApps : " + mPhoneFeaturedApps + " run method called.");
		if(NetworkHelper.isNetworkAvailable(mContext)) {
			int pageNum = 0;
			// Loaded once per run; checkAndUpdateFeaturedApps shrinks it page by page.
			mListApps = mDatabaseHelper.getApps();
			
			while (pageNum < pagesToTraverse) {
				List<FeaturedApp> listFeaturedApps = new ArrayList<FeaturedApp>();
				try {
					// The flag picks the phone or the tablet collection. With APPS_PER_PAGE at 24,
					// page 1 would request start=24&num=24.
					String featuredUrl = String.format(mPhoneFeaturedApps?"http://play.google.com/store/apps/collection/featured?start=%s&num=%s":"http://play.google.com/store/apps/collection/tablet_featured?start=%s&num=%s",  Integer.valueOf(pageNum * Constants.APPS_PER_PAGE), Integer.valueOf(Constants.APPS_PER_PAGE));
					L.d(mTag, "Featured Url : " + featuredUrl);
					HtmlHelper htmlHelper = HttpFetcher.fetch(featuredUrl);
					
					// A 503 is handled as a block, which disables polling and ends the run without
					// a timestamp.
					if (htmlHelper.getStatusCode() != 503) {
						L.d(mTag, "HtmlHelper object created");
						List<FeaturedApp> list = htmlHelper.featuredApp();
						// A null page is logged and skipped, and the page counter still advances.
						if (list == null) {
							L.d(mTag, "List Size : null");
						} else {
							L.d(mTag, "List Size : " + list.size());
							listFeaturedApps.addAll(list);
							L.d(mTag, "---------- Featured apps START-----------");
							for (FeaturedApp app : list) {
								L.d(mTag, "Featured App Index: " + app.getOrdinal() + " Name: " + app.getAppName() + "pkg name: " + app.getPackageName());
							}
							L.d(mTag, "---------- Featured apps END-----------");
							if(checkAndUpdateFeaturedApps(listFeaturedApps)) {
								AppStatsUtil.announceAppUpdate(mContext);
							}
						}						
						pageNum++;
					} else {
						onBlockedError();
						return;
					}
				} catch(Exception e) {
					onUnknownError(getContext().getString(R.string.error_parser_breakup));
					L.e(mTag, "Exception Occured - FeaturedAppRunnable");
					e.printStackTrace();
					return;
				}
			}
			
			L.d(mTag, "PhoneFeaturedApps : " + mPhoneFeaturedApps + " run method called.");
			// Reached only when all pages passed without a 503 or an exception.
			getPrefs().storeFALastUpdateTimestamp(Calendar.getInstance().getTimeInMillis());
			onSuccess();
		} else {
			onConnectionError();
		}
	}
	
	/**
	 * Matches featured entries to mListApps by package name, ignoring case. A matched app not yet
	 * featured is marked featured and gets a Featured event, notified when that setting is on.
	 * Returns true if such an app was found. Matched apps are removed from mListApps after the
	 * loop, so later calls do not compare them again.
	 */
	protected boolean checkAndUpdateFeaturedApps(List<FeaturedApp> listFeaturedApps) {
		boolean isUpdateRequired = false;
		List<App> listAppsRemoved = new ArrayList<App>();
		
		for(FeaturedApp featuredApp : listFeaturedApps){
			for(App app : mListApps) {
				if(featuredApp.getPackageName().equalsIgnoreCase(app.getPackageName())) {
					// An app already flagged featured gets no new event but is still removed from
					// mListApps below.
					boolean isFeaturedApp = app.isFeaturedApp();
					if(!isFeaturedApp){
						Event e = new Event();
						e.setAppID(app.getID());
						Date currDate = DateFormats.getCurrentTimeInGMT();
						e.setTimestamp(currDate.getTime());
						e.setEventCategory(EventCategory.GOOD_EVENT);
						e.setEventType(EventType.FEATURED_APP);
						e.setEventText("Featured");
						// The featured flag is written before the event insert. Notification
						// requires both a successful insert and the featured-app notification
						// setting.
						mDatabaseHelper.updateApp(app, "featured_app", String.valueOf(true));
						if(mDatabaseHelper.insertEvent(e) && getPrefs().isFeaturedAppUpdateNotificationOn()) {
							AppStatsUtil.notifyEvent(mContext, e, app);
						}
						isUpdateRequired = true;
						L.d(mTag,app.getAppName() + " is Featured App");
					}
					listAppsRemoved.add(app);
					L.d(mTag,"listAppsRemoved.size() : " +listAppsRemoved.size());
				}
			}
		}
		// Deferred removal avoids modifying mListApps while iterating it.
		mListApps.removeAll(listAppsRemoved);
		return isUpdateRequired;
	}

	@Override
	public String toString() {
		return (mPhoneFeaturedApps ? "Phone" : "Tablet") + " Featured Apps - ";
	}

}

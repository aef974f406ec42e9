/*
 * Fetches the watched apps' list once per service creation and turns today's changes in their
 * rankings, events, versions and prices into feed entries and system notifications. onCreate
 * starts a PollStream load for the WATCHING tab. On success each app is saved to Realm, each saved
 * app starts a NotifierThread, and the service stops itself straight after the loop. Each thread
 * stores the app and its overall rating in SQLite, then runs the four notify steps in order.
 * Preferences hold per-item notified timestamps and rank milestones, so an item already notified
 * is skipped on later polls.
 */
package dorrarix.appstats.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import dorrarix.appstats.AppStatsAppImpl;
import dorrarix.appstats.PollStream;
import dorrarix.appstats.fragments.HomeFragment;
import dorrarix.appstats.helper.DatabaseHelper;
import dorrarix.appstats.helper.DateFormats;
import dorrarix.appstats.helper.IUserPreference;
import dorrarix.appstats.helper.data.FeedManager;
import dorrarix.appstats.helper.data.PrefsCacheStore;
import dorrarix.appstats.helper.data.PrefsDataStore;
import dorrarix.appstats.helper.data.RealmHelper;
import dorrarix.appstats.helper.data.SqliteDatabase;
import dorrarix.appstats.helper.network.ServerManager;
import dorrarix.appstats.helper.util.AppStatsUtil;
import dorrarix.appstats.model.App;
import dorrarix.appstats.model.AppPrice;
import dorrarix.appstats.model.AppStatsTab;
import dorrarix.appstats.model.AppVersion;
import dorrarix.appstats.model.Event;
import dorrarix.appstats.model.Feed;
import dorrarix.appstats.model.Ranking;
import dorrarix.util.L;

import java.util.List;

public class PollingService extends Service implements IUserPreference {

	private static final String mTag = "PollingService";
	
	protected static boolean isRunning = Boolean.FALSE;

	protected ServerManager mServerManager;

	protected FeedManager mFeedManager;

	protected PollStream mStream;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// All polling starts in onCreate, so a start request while the service is alive does not
		// poll again.
		return START_NOT_STICKY;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		L.d(mTag,"PollingService - Oncreate called.");
		mServerManager = new ServerManager();
		mFeedManager = FeedManager.getInstance(getApplicationContext());

		// A fresh HomeFragment is built only to supply its unique id to the stream.
		mStream = new PollStream(getApplicationContext(), mServerManager, AppStatsTab.WATCHING, new HomeFragment().getUniqueId());
		
			mStream.load((AppStatsAppImpl) getApplication(), new PollStream.AppsUpdatedListener() {
				@Override
				public void onPopulated(List<App> apps) {
					L.d(mTag, "PollingService - setAppList -- Tab : " + AppStatsTab.WATCHING.name());
					L.d(mTag, "PollingService - Apps.size : " + apps.size());
					for (final App app : apps) {
						// The notifications look the app up in Realm, so its thread starts once the
						// app is saved there. Plain threads keep running after the stopSelf below.
						// The service stops right away, not after they finish.
						RealmHelper.saveApp(app, new RealmHelper.onSaveAppListener() {
							@Override
							public void onAppSaved(App savedApp) {
								new NotifierThread(app).start();
							}

							@Override
							public void onFailed(String error) {
								L.e(mTag, "PollingService - Could not save app: " + error);
							}
						});
					}
					PollingService.this.stopSelf();									
				}

				@Override
				public void onFailure(int code, String message) {
					L.e("PollingService - Could not retrieve app list: " + message);
					L.e(mTag, "PollingService - onFailure -- Tab : " + AppStatsTab.WATCHING.name());					
					PollingService.this.stopSelf();
				}
			});		
	}

	class NotifierThread extends Thread {

		private App mApp;

		public NotifierThread(App app) {
			mApp = app;
		}

		/**
		 * Seeds a baseline for each latest ranking. When the stored current milestone is 0, both
		 * current and old get the present rank's milestone, and when only the old one is 0, it
		 * copies the current one.
		 */
		private void setInitialRankMilestone(List<Ranking> listRanking) {
			for (Ranking ranking : listRanking) {
				if (getPrefs().getRankMileStone(ranking) == 0) {
					getPrefs().storeRankMileStone(ranking, AppStatsUtil.getRankMilestone(ranking.getRank()));
					getPrefs().storeOldRankMileStone(ranking, AppStatsUtil.getRankMilestone(ranking.getRank()));
				}
				if (getPrefs().getOldRankMileStone(ranking) == 0) {
					getPrefs().storeOldRankMileStone(ranking, getPrefs().getRankMileStone(ranking));
				}
			}
		}

		protected void notifyRankingEvent() {
			setInitialRankMilestone(Ranking.getLatestRankings(mApp.getRankings()));
			// Pairs element i with element i+1, treating i as the new ranking and i+1 as the old,
			// so n rankings from today give n-1 pairs and zero or one give none. Only pairs for
			// which getEventCategory returns a category are checked.
			List<Ranking> listRankings = Ranking.getEventsByDate(DateFormats.getTodayTimeInMillis(), mApp.getRankings());
			int size = listRankings.size();
			for (int i = 0; i < (size - 1); i++) {
				Ranking newRanking = listRankings.get(i);
				Ranking oldRanking = listRankings.get(i + 1);
				if (newRanking.getEventCategory(oldRanking) != null) {
					// Read before the update below, so the notify check uses the old milestone as
					// it was before this pair.
					int oldRankMilestone = getPrefs().getOldRankMileStone(newRanking);
					int currRankMilestone = getPrefs().getRankMileStone(newRanking);
					int newRankMilestone = AppStatsUtil.getRankMilestone(newRanking.getRank());

					boolean updateRankMilestone = AppStatsUtil.isRankMilestoneChanged(currRankMilestone, newRankMilestone);
					if (updateRankMilestone) {
						getPrefs().storeRankMileStone(newRanking, newRankMilestone);
						getPrefs().storeOldRankMileStone(newRanking, currRankMilestone);
					}
					boolean isRankMilsestoneChanged = false;

					// With milestones A and B: stored old A, current A, rank now at B; if the
					// change test passes, current becomes B, old becomes A, and since A differs
					// from B a notification is due. With stored old B, current A, rank back at B,
					// current becomes B and old A, but old B equals new B, so there is no
					// notification.
					if (updateRankMilestone && oldRankMilestone != newRankMilestone) {
						isRankMilsestoneChanged = true;
					} else {
						isRankMilsestoneChanged = false;
					}

					long notifiedTimestamp = getPrefs().getNotifiedTimestamp(newRanking);
					// The stored timestamp for this ranking is compared with the ranking's own and
					// is written only after notifying, so the same entry is not notified twice
					// across polls.
					boolean isAlreadyNotified = DateFormats.isSameDateAndTime(newRanking.getTimestamp(), notifiedTimestamp);

					// All four must hold: the per-app notify switch, a milestone change, not yet
					// notified, and the user's setting for this rank type.
					if (mApp.isNotifyOn() && isRankMilsestoneChanged && !isAlreadyNotified && getPrefs().isRankingUpdateNotificationOn(newRanking.getRankType())) {
						mFeedManager.addNotification(new Feed(mApp, oldRanking, newRanking));
						AppStatsUtil.notifyRankingEvent(getApplicationContext(), oldRanking, newRanking, mApp);
						getPrefs().storeNotifiedTimestamp(newRanking);
					}
				}
			}
		}

		protected void notifyEvent() {
			List<Event> listEvents = Event.getEventsByDate(DateFormats.getTodayTimeInMillis(), mApp.getEvents());
			// Unlike the other steps, each of today's events is checked alone rather than paired
			// with the next entry.
			for (Event event : listEvents) {
				long notifiedTimestamp = getPrefs().getNotifiedTimestamp(event);
				boolean isAlreadyNotified = DateFormats.isSameDateAndTime(event.getTimestamp(), notifiedTimestamp);

				if (mApp.isNotifyOn() && !isAlreadyNotified && getPrefs().isAppEventNotificationOn(event)) {
					mFeedManager.addNotification(new Feed(mApp, event));
					AppStatsUtil.notifyEvent(getApplicationContext(), event, mApp);
					getPrefs().storeNotifiedTimestamp(event);
				}
			}
		}

		protected void notifyAppVersion() {
			List<AppVersion> listAppVersions = AppVersion.getEventsByDate(DateFormats.getTodayTimeInMillis(), mApp.getAppVersions());
			int size = listAppVersions.size();
			// Same pairing as rankings, with i as the new version and i+1 as the old, but with no
			// category check, so every pair from today is a candidate.
			for (int i = 0; i < (size - 1); i++) {
				AppVersion newAppVersion = listAppVersions.get(i);
				AppVersion oldAppVersion = listAppVersions.get(i + 1);

				long notifiedTimestamp = getPrefs().getNotifiedTimestamp(newAppVersion);
				boolean isAlreadyNotified = DateFormats.isSameDateAndTime(newAppVersion.getTimestamp(), notifiedTimestamp);

				if (mApp.isNotifyOn() && !isAlreadyNotified && getPrefs().isAppUpdateNotificationOn()) {
					mFeedManager.addNotification(new Feed(mApp, oldAppVersion, newAppVersion));
					AppStatsUtil.notifyEvent(getApplicationContext(), oldAppVersion, newAppVersion, mApp);
					getPrefs().storeNotifiedTimestamp(newAppVersion);
				}
			}
		}

		protected void notifyAppPrice() {
			List<AppPrice> listAppPrices = AppPrice.getEventsByDate(DateFormats.getTodayTimeInMillis(), mApp.getAppPrices());
			int size = listAppPrices.size();
			for (int i = 0; i < (size - 1); i++) {
				AppPrice newAppPrice = listAppPrices.get(i);
				AppPrice oldAppPrice = listAppPrices.get(i + 1);

				long notifiedTimestamp = getPrefs().getNotifiedTimestamp(newAppPrice);
				boolean isAlreadyNotified = DateFormats.isSameDateAndTime(newAppPrice.getTimestamp(), notifiedTimestamp);

				if (mApp.isNotifyOn() && !isAlreadyNotified && getPrefs().isAppPriceChangedNotificationOn()) {
					mFeedManager.addNotification(new Feed(mApp, oldAppPrice, newAppPrice));
					AppStatsUtil.notifyEvent(getApplicationContext(), oldAppPrice, newAppPrice, mApp);
					getPrefs().storeNotifiedTimestamp(newAppPrice);
				}
			}
		}

		@Override
		public void run() {
			// The widget and the app-summary notification read the app and its latest rating from
			// SQLite.
			DatabaseHelper databaseHelper = SqliteDatabase.getDatabaseHelper(getApplicationContext());
			// The app is inserted only when no row has this package name, so repeated polls do not
			// add it again, while the overall rating is inserted on every run.
			if (!databaseHelper.isAppExists(mApp.getPackageName())) {
				databaseHelper.insertApp(mApp);
			}
			if (mApp.getOverallRating() != null) {
				databaseHelper.insertRating(mApp.getOverallRating());
			}
			notifyRankingEvent();
			notifyEvent();
			notifyAppVersion();
			notifyAppPrice();
		}
	}

	@Override
	public PrefsDataStore getPrefs() {
		return new PrefsDataStore(getApplicationContext(), "dorrarix.appstats_preferences");
	}

	@Override
	public PrefsCacheStore getCachePrefs() {
		return new PrefsCacheStore(getApplicationContext(), "dorrarix.appstats_cache");
	}
}

/*
 * Shows one watched app's ratings, rankings and install range as an ongoing foreground
 * notification. A start request must carry the app's sequence number. onStartCommand hands that
 * number to an AppDetailLoader on a new thread, which reads the app, its latest daily and overall
 * ratings, its latest rankings and its icon. The loader then posts showNotification to the Handler
 * made in onCreate, so the notification is built on the main thread. Stopping the service removes
 * the notification through stopForeground.
 */
package dorrarix.appstats.services;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import dorrarix.appstats.activities.SplashActivity;
import dorrarix.appstats.constants.Constants;
import dorrarix.appstats.helper.DatabaseHelper;
import dorrarix.appstats.helper.DateFormats;
import dorrarix.appstats.helper.NumberFormats;
import dorrarix.appstats.helper.data.PrefsDataStore;
import dorrarix.appstats.helper.data.SqliteDatabase;
import dorrarix.appstats.helper.util.AppStatsUtil;
import dorrarix.appstats.model.App;
import dorrarix.appstats.model.Ranking;
import dorrarix.appstats.model.Rating;
import dorrarix.util.L;

import com.appstats.android.R;

import java.util.List;

public class NotificationService extends Service {

	private static final String mTag = "NotificationService";

	/**
	 * Created in onCreate on the main thread, so runnables the loader thread posts to it run on
	 * the main thread.
	 */
	protected Handler mHandler;

	@Override
	public void onCreate() {
		super.onCreate();
		mHandler = new Handler();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		Bundle bundle = intent.getExtras();
		if (bundle == null || !bundle.containsKey("APP_SEQ_NO")) {
			L.e(mTag, "Bundle is null or not contains selected app object");
			stopSelf();
		} else {
			int appSeqNo = intent.getIntExtra("APP_SEQ_NO", 0);
			// Database reads and the icon download run off the main thread, and each start request
			// gets its own loader and thread.
			Thread thread = new Thread(new AppDetailLoader(appSeqNo));
			thread.start();
		}
		
		// If the process is killed, the system does not restart the service, so a new start
		// request is needed.
		return Service.START_NOT_STICKY;
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
		// Passing true also removes the notification posted by startForeground.
		stopForeground(Boolean.TRUE);
	}

	/**
	 * Loads the details of one app, selected by its sequence number, from the database on a worker thread and then
	 * shows them as an ongoing notification.
	 * 
	 */
	class AppDetailLoader implements Runnable {

		/**
		 * These fields are set by run on the worker thread before the post, then read by
		 * showNotification on the main thread.
		 */
		int appSeqNo;
		App app;
		Rating overallRating;

		Rating todayRating;
		List<Ranking> listLatestRankings;

		Bitmap appIcon;
		
		public AppDetailLoader(int seqNo) {
			appSeqNo = seqNo;
		}

		@Override
		public void run() {

			DatabaseHelper mDatabaseHelper = SqliteDatabase.getDatabaseHelper(NotificationService.this);
			app = mDatabaseHelper.getAppBySequenceNo(appSeqNo);
			if (app == null) {
				// No app has this sequence number, so the service stops without posting a
				// notification.
				NotificationService.this.stopSelf();
			} else {

				todayRating = mDatabaseHelper.getLatestDailyRating(app.getID());
				overallRating = mDatabaseHelper.getLatestRating(app.getID());

				// A failed icon download is only logged, and appIcon stays null, so
				// showNotification keeps the bundled notification_icon as the large icon.
				try {
					appIcon = AppStatsUtil.loadImageFromUrl(app.getIconUrl());
				} catch (Exception e) {
					L.e(mTag, "Exception occure - AppDetailLoader");
					e.printStackTrace();
				}

				listLatestRankings = mDatabaseHelper.getLatestRanking(app.getID());
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						showNotification();
					}
				});
				
			}

		}

		public void showNotification() {
			PrefsDataStore prefsDataStore = new PrefsDataStore(NotificationService.this, "dorrarix.appstats_preferences");

			// Each average falls back to "(N/A)" when the database returned no rating of that
			// kind.
			String todayAverage = "(N/A)";
			String overallAverage = "(N/A)";

			if (todayRating != null) {
				todayAverage = String.valueOf(AppStatsUtil.formatDecimalFormat(todayRating.getAverageRating(),
						prefsDataStore.getCurrentPrecisionFormat()));
			}
			if (overallRating != null) {
				overallAverage = String.valueOf(AppStatsUtil.formatDecimalFormat(overallRating.getAverageRating(),
						prefsDataStore.getCurrentPrecisionFormat()));
			}

			// A rank type missing from the list, or with rank 0, stays "-", and if a type appears
			// twice the later entry wins. For example, OVERALL 12 and CATEGORY 0 give "OR: #12 /
			// CR: - / GR: -".
			String categoryRanking = "-";
			String overallRanking = "-";
			String grossingRanking = "-";

			// A rank of 480 is shown as "#480+"
			for (Ranking ranking : listLatestRankings) {
				switch (ranking.getRankType()) {
					case OVERALL:
						int or = ranking.getRank();
						if (or == 480) {
							overallRanking = "#" + or + "+";
						} else if (or != 0) {
							overallRanking = "#" + or;
						}
						break;
					case CATEGORY:
						int cr = ranking.getRank();
						if (cr == 480) {
							categoryRanking = "#" + cr + "+";
						} else if (cr != 0) {
							categoryRanking = "#" + cr;
						}
						break;
					case GROSSING:
						int gr = ranking.getRank();
						if (gr == 480) {
							grossingRanking = "#" + gr + "+";
						} else if (gr != 0) {
							grossingRanking = "#" + gr;
						}
						break;
					default:
						break;
				}
			}

			// Uses the stored update time for this app id, falling back to the overall rating's
			// timestamp, or to 0 when there is no overall rating.
			long lastRatingUpdated = prefsDataStore.getAppUpdateTimeStamp(String.valueOf(app.getID()),
					overallRating != null ? overallRating.getTimestamp() : 0L);
			CharSequence contentTitle = String.format("%s (%s)", app.getAppName(), app.getLocalVersionName(getApplicationContext()));
			CharSequence contentText = String.format("Today: %s / Overall: %s", todayAverage, overallAverage);
			CharSequence subText = String.format("OR: %s / CR: %s / GR: %s, %s", overallRanking, categoryRanking, grossingRanking,
					NumberFormats.abbrRange(app.getInstallation(), 0));

			Intent notificationIntent = new Intent(NotificationService.this, SplashActivity.class);

			notificationIntent.putExtra("SELECTED_APP_ID", app.getID());

			notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			// Request code 1 is shared by every start, and FLAG_UPDATE_CURRENT replaces the extras
			// of an existing pending intent, so a tap opens the splash screen with the latest app
			// id.
			PendingIntent pIntent = PendingIntent.getActivity(NotificationService.this, 1, notificationIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);

			NotificationCompat.Builder ncBuilder = new NotificationCompat.Builder(NotificationService.this).setOngoing(Boolean.TRUE)
					.setOnlyAlertOnce(Boolean.TRUE).setWhen(0)
					.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.notification_icon)).setSmallIcon(R.drawable.ic_status_bar)
					.setContentTitle(contentTitle).setContentText(contentText).setSubText(subText).setContentInfo(DateFormats.getTimeAs12(lastRatingUpdated));

			ncBuilder.setContentIntent(pIntent);
			
			if (appIcon != null) {
				ncBuilder.setLargeIcon(appIcon);
			}

			Notification notification = ncBuilder.build();
			// Reusing the same notification id replaces the notification already shown, so a later
			// start for another app updates that one notification.
			startForeground(Constants.NOFT_APP_DETAILS, notification);
		}
	}
}

package dorrarix.appstats.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import dorrarix.appstats.helper.AlarmHelper;
import dorrarix.appstats.helper.IUserPreference;
import dorrarix.appstats.helper.data.PrefsCacheStore;
import dorrarix.appstats.helper.data.PrefsDataStore;
import dorrarix.util.L;

/**
 * This class uses AlarmHelper to schedule the app's background polling alarms.
 * 
 */
public class PollingSchedulerService extends Service implements IUserPreference {

	private static final String mTag = "PollingSchedulerService";

	protected PrefsDataStore mPrefs;

	/**
	 * Set in onCreate and cleared in onDestroy. It lives only in this process's static state.
	 */
	public static boolean isRunning = Boolean.FALSE;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		isRunning = Boolean.TRUE;
		mPrefs = new PrefsDataStore(getApplicationContext(), "dorrarix.appstats_preferences");
	}

	public static boolean isSchedulerServiceRunning() {
		return isRunning;
	}

	public static void startService(final Context ctx) {

		// No start request is sent while the flag says the service exists.
		if (!isSchedulerServiceRunning()) {
			// Running on a separate worker thread
			new Thread() {
				public void run() {
					ctx.startService(new Intent(ctx, PollingSchedulerService.class));
					L.d(mTag, "PollingSchedulerService service started.");
				}
			}.start();
		} else {
			L.d(mTag, "PollingSchedulerService service already running!");
		}
	}

	public static void stopService(final Context ctx) {
		if (isSchedulerServiceRunning()) {
			// Running on a separate worker thread
			new Thread() {
				public void run() {
					ctx.stopService(new Intent(ctx, PollingSchedulerService.class));
					L.d(mTag, "PollingSchedulerService service stopped.");
				}
			}.start();
		} else {
			L.d(mTag, "PollingSchedulerService service already stopped!");
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		handleStart(intent);
		// Sticky, so after a kill the service is recreated and the polling alarm is set again. The
		// intent may then be null; handleStart ignores it.
		return START_STICKY;

	}

	@Override
	public void onStart(Intent intent, int startId) {
		// On platforms that call onStartCommand, this is not reached, because the override above
		// does not call super.
		handleStart(intent);
	}

	protected void handleStart(Intent intent) {
		setPollingAlarms(this);
		setOverallPollingAlarms(this);
		setCategoryPollingAlarms(this);
		setGrossingPollingAlarms(this);
		setNewPollingAlarms(this);
		setFeaturePollingAlarms(this);
	}

	/**
	 * Set the recurring polling alarm, using the refresh interval from the preferences. Any existing polling alarm is
	 * cancelled first.
	 * 
	 * @param ctx
	 */
	
	public static void setPollingAlarms(Context ctx) {
		cancelPollingAlarms(ctx);
		// The interval is read fresh each time, so calling this again after a preference change
		// applies the new interval.
		int refreshInterval = getPrefs(ctx).getRefreshInterval();
		AlarmHelper.setPollingAlarm(ctx, refreshInterval);
	}

	/**
	 * Cancel the app's recurring polling alarm, if it exists.
	 * 
	 * @param ctx
	 */
	public static void cancelPollingAlarms(Context ctx) {
		AlarmHelper.cancelPollingAlarm(ctx);
	}	
	
	/**
	 * Set the midnight polling alarm.
	 * 
	 * @param ctx
	 */
	public static void setMidnightPollingAlarm(Context ctx) {
		cancelMidnightPollingAlarm(ctx);
		AlarmHelper.setMidnightPollingAlarm(ctx);
	}

	/**
	 * Cancel the app's recurring midnight alarm, if it exists.
	 * 
	 * @param ctx
	 */
	public static void cancelMidnightPollingAlarm(Context ctx) {
		AlarmHelper.cancelMidnightPollingAlarm(ctx);
	}
	
	/**
	 * Set polling alarm to poll overall top apps list at specified time.
	 * 
	 * @param ctx
	 */
	public static void setOverallPollingAlarms(Context ctx) {
		cancelOverallPollingAlarms(ctx);
		String overallPollingTime = getPrefs(ctx).getOverallAppsUpdateTime();
		// The action string names the alarm. cancelOverallPollingAlarms must pass the same string
		// to remove it.
		AlarmHelper.setDailyAlarm(ctx, overallPollingTime, "dorrarix.appstats.alarm.overall_ranking");
	}

	/**
	 * Cancel the app's polling alarm, if it exists.
	 * 
	 * @param ctx
	 */
	public static void cancelOverallPollingAlarms(Context ctx) {
		AlarmHelper.cancelAlarm(ctx, "dorrarix.appstats.alarm.overall_ranking");
	}
	
	
	/**
	 * Set polling alarm to poll Category Top apps list at specified time.
	 * 
	 * @param ctx
	 */
	public static void setCategoryPollingAlarms(Context ctx) {
		cancelCategoryPollingAlarms(ctx);
		String categoryPollingTime = getPrefs(ctx).getCatgoryAppsUpdateTime();
		AlarmHelper.setDailyAlarm(ctx, categoryPollingTime, "dorrarix.appstats.alarm.category_ranking");
	}

	/**
	 * Cancel the app's polling alarm, if it exists.
	 * 
	 * @param ctx
	 */
	public static void cancelCategoryPollingAlarms(Context ctx) {
		AlarmHelper.cancelAlarm(ctx, "dorrarix.appstats.alarm.category_ranking");
	}
	
	/**
	 * Set polling alarm to poll Grossing Top apps list at specified time.
	 * 
	 * @param ctx
	 */
	public static void setGrossingPollingAlarms(Context ctx) {
		cancelGrossingPollingAlarms(ctx);
		String grossingPollingTime = getPrefs(ctx).getGrossingAppsUpdateTime();
		AlarmHelper.setDailyAlarm(ctx, grossingPollingTime, "dorrarix.appstats.alarm.grossing_ranking");
	}

	/**
	 * Cancel the app's polling alarm, if it exists.
	 * 
	 * @param ctx
	 */
	public static void cancelGrossingPollingAlarms(Context ctx) {
		AlarmHelper.cancelAlarm(ctx, "dorrarix.appstats.alarm.grossing_ranking");
	}
	
	/**
	 * Set polling alarm to poll New apps list at specified time.
	 * 
	 * @param ctx
	 */
	public static void setNewPollingAlarms(Context ctx) {
		cancelNewPollingAlarms(ctx);
		String newPollingTime = getPrefs(ctx).getNewAppsUpdateTime();
		AlarmHelper.setDailyAlarm(ctx, newPollingTime, "dorrarix.appstats.alarm.new_ranking");
	}

	/**
	 * Cancel the app's polling alarm, if it exists.
	 * 
	 * @param ctx
	 */
	public static void cancelNewPollingAlarms(Context ctx) {
		AlarmHelper.cancelAlarm(ctx, "dorrarix.appstats.alarm.new_ranking");
	}
	
	/**
	 * Set weekly polling alarm to poll featured apps list at specified day and time.
	 * 
	 * @param ctx
	 */
	public static void setFeaturePollingAlarms(Context ctx) {
		String day = getPrefs(ctx).getFeaturedAppsDay();
		String time = getPrefs(ctx).getFeaturedAppsUpdateTime();
		AlarmHelper.setWeeklyAlarm(ctx, day, time, "dorrarix.appstats.alarm.featured_apps");
	}

	/**
	 * Cancel the app's polling alarm, if it exists.
	 * 
	 * @param ctx
	 */
	public static void cancelFeaturePollingAlarms(Context ctx) {
		AlarmHelper.cancelAlarm(ctx, "dorrarix.appstats.alarm.featured_apps");
	}

	/**
	 * Cancel the alarms for this application. Any new alarms will need to be set to restart polling for updates.
	 * 
	 * @param ctx
	 */
	protected static void cancelAllAlarms(Context ctx) {
		// Only the recurring polling alarm is cancelled. The midnight, daily and weekly alarms
		// stay set.
		cancelPollingAlarms(ctx);
	}

	@Override
	public void onDestroy() {
		L.d(mTag, "PollingSchedulerService Destroyed...");
		// Destroying the service stops polling. The flag is cleared afterwards so startService can
		// start it again.
		cancelAllAlarms(this);
		isRunning = Boolean.FALSE;
		super.onDestroy();
	}

	/**
	 * Builds a new store on each call over the shared "dorrarix.appstats_preferences" file.
	 */
	public static PrefsDataStore getPrefs(Context ctx) {
		return new PrefsDataStore(ctx, "dorrarix.appstats_preferences");
	}

	@Override
	public PrefsDataStore getPrefs() {
		return new PrefsDataStore(this, "dorrarix.appstats_preferences");
	}

	public static PrefsCacheStore getCachePrefs(Context ctx) {
		return new PrefsCacheStore(ctx, "dorrarix.appstats_cache");
	}

	@Override
	public PrefsCacheStore getCachePrefs() {
		return new PrefsCacheStore(this, "dorrarix.appstats_cache");
	}
}

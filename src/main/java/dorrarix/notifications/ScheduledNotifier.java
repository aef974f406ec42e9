package dorrarix.notifications;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import dorrarix.util.L;
import dorrarix.util.SharedPrefDataStore;
import dorrarix.util.Util;

import java.util.Calendar;
import java.util.Date;

import org.apache.http.client.HttpClient;

/**
 * Top level super class for a scheduling alarm to check for
 * notifications.  You will need to write all the specific
 * check-for-updates logic above this.
 * 
 * After you extend this class, register a receiver in the manifest
 * that listens for the check intent and starts the update check
 * when it arrives.
 *
 */
public class ScheduledNotifier extends Notifier implements IUserPreference {

	public static final int TIMEOUT = 12000;	
	
	protected HttpClient mClient;
	protected String mDataStoreName;
	protected String mUrl;
	protected String mCheckIntent;
	protected int mDaysUntilReminded = 0;
	/**
	 * Hours of day, 0-23, in ascending order: the scheduler takes the first entry later than the
	 * current hour, and after the last entry wraps to the first entry tomorrow. An empty array
	 * schedules nothing.
	 */
	protected int[] mTimesToCheck;
	protected boolean mDebugMode = false;

	/**
	 * 
	 * @param ctx
	 * @param timesToCheck (an array of hours to check for updates during the day -- 0-24)
	 * @param dataStoreName (the pref name or xml shared preferences)
	 * @param prefName (the preference we use to determine if notifications
	 * 				    should be checked or not)
	 * @param checkUrl (the url to check for available updates)
	 * @param checkIntent (the intent to send out the broadcaster)
	 *				     action.equals(<childclass>.INTENT) <-- in the broadcaster
	 */
	public ScheduledNotifier(Context ctx, int[] timesToCheck, String dataStoreName, 
			String prefName, String checkUrl, String checkIntent, int daysUntilReminded) {
		super(ctx, dataStoreName, prefName, checkUrl);
		mTimesToCheck = timesToCheck;
		mCheckIntent = checkIntent;
		mDaysUntilReminded = daysUntilReminded;
	}
	
	/**
	 * Sets the alarm clock
	 * @param ctx
	 * @param forceSchedule (if the alarm clock is already set it won't reset it unless
	 * 						 we set forceSchedule to true)
	 */
	public void scheduleNextCheck(Context ctx, boolean forceSchedule) {
		if (mPrefs.isNotificationsEnabled()) {
			Intent intent = new Intent(mCheckIntent);
						
			if (mDebugMode == true) {
				// set to +30 seconds for testing
				Calendar alarmTime = Calendar.getInstance();
				// Calendar is lenient, so seconds past 59 roll into the next minute: second 45
				// plus 30 becomes :15 of the following minute.
				alarmTime.set( Calendar.SECOND, alarmTime.get(Calendar.SECOND) + (30) );
				setAlarm(ctx, intent, alarmTime);
				
			} else {
				// check isAlarmScheduled & forceSchedule only on production builds,
				// let the debug builds continually schedule the alarm intent, it's easier
				// to debug
				if (Util.isAlarmScheduled(ctx, intent) == false || forceSchedule) {
					L.d("schedule alarm");
			
					// set the alarm time -- each time we check
					Calendar date = Calendar.getInstance();
					int currHour = date.get(Calendar.HOUR_OF_DAY);
					
					SharedPrefDataStore dataStore = getDataStore(ctx);
					// With {9, 21}: at 14:xx the alarm is today 21:00; at 21:xx or 22:xx it is
					// tomorrow 09:00, because an hour equal to the current one does not count as
					// later.
					for (int i=0; i<mTimesToCheck.length; i++) {
						int hourToCheck = mTimesToCheck[i];
						
						// find the next time that passes
						if (hourToCheck > currHour) {
		
							Calendar tm = Calendar.getInstance();
							
							// if remind me later has been clicked, push the alarm out by the reminder delay
							if (dataStore.getBoolean("remindMeLater", false)) {
								// The flag is cleared once used, so only the next check is
								// delayed. With a 3-day delay and the 21:00 slot, the alarm lands
								// at 21:00 three days out.
								tm.add(Calendar.DAY_OF_YEAR, mDaysUntilReminded);
								dataStore.remove("remindMeLater");
							}
							tm.set(Calendar.HOUR_OF_DAY, hourToCheck);
							// Only minutes are zeroed; seconds and milliseconds carry over from
							// now.
							tm.set(Calendar.MINUTE, 0);
							setAlarm(ctx, intent, tm);
							return;
		
						} else if (i == mTimesToCheck.length - 1) {
		
							Calendar tm = Calendar.getInstance();
							int newHour = mTimesToCheck[0];
							
							// if remind me later has been clicked, push the alarm out by the reminder delay
							if (dataStore.getBoolean("remindMeLater", false)) {
								// The extra day covers the wrap to tomorrow's first hour: with a
								// 3-day delay at 22:00 and first hour 9, the alarm is 09:00 four
								// days out.
								tm.add(Calendar.DAY_OF_YEAR, mDaysUntilReminded + 1);
								dataStore.remove("remindMeLater");
							} else {
								// add a day and set tomorrows alarm earlier
								tm.add(Calendar.DAY_OF_YEAR, 1);
							}
							
							// use the first check hour of the day
							tm.set(Calendar.HOUR_OF_DAY, newHour);
							tm.set(Calendar.MINUTE, 0);
							setAlarm(ctx, intent, tm);
							return;
						}
					}
				} else {
					L.d("already scheduled");
				}
			}
		}
	}
	
	/**
	 * Turn the alarm off
	 * @param ctx
	 */
	public void cancelAlarm(Context ctx) {
		Intent intent = new Intent(mCheckIntent);
		// Must build the same PendingIntent as setAlarm (same action, request code 0), otherwise
		// it will not match and the alarm stays set.
		PendingIntent pIntent = PendingIntent.getBroadcast(ctx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);
		am.cancel(pIntent);
		pIntent.cancel();
	}
	
	/**
	 * 
	 * @param ctx
	 * @param intent
	 * @param tm (time to update)
	 */
	protected void setAlarm(Context ctx, Intent intent, Calendar tm) {
		PendingIntent pIntent = PendingIntent.getBroadcast(ctx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		Date gmtDate = tm.getTime();
		
		// set the alarm!
		AlarmManager am = (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);
		
		// cancel, just so if one set before, it's overwritten
		am.cancel(pIntent);
		// RTC takes wall-clock epoch milliseconds and does not wake a sleeping device; the
		// broadcast waits until it is awake.
		am.set(AlarmManager.RTC, gmtDate.getTime(), pIntent);
	}

	/**
	 * Call this when user clicks "remind me later"
	 */
	public void remindMeLater(Context ctx) {
		
		// reschedule the next check on a delayed date
		SharedPrefDataStore dataStore = getDataStore(ctx);
		// The flag must be stored before rescheduling, which reads it; forcing replaces an alarm
		// that is already set. The debug path neither reads nor clears the flag.
		dataStore.putBoolean("remindMeLater", true);
		scheduleNextCheck(ctx, true);
	}
}

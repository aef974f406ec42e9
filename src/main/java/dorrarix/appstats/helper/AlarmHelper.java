package dorrarix.appstats.helper;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.format.DateUtils;

import java.util.Calendar;

import dorrarix.appstats.constants.Constants;
import dorrarix.util.DorrarixAlarmHelper;

/**
 * The app's alarms. Each broadcasts an intent holding only its action, so cancelAlarm, which
 * matches by action, removes it.
 */
public class AlarmHelper extends DorrarixAlarmHelper {

	/**
	 * Repeats the polling broadcast every refreshInterval minutes, the first one refreshInterval
	 * minutes from now.
	 */
	public static void setPollingAlarm(Context context, int refreshInterval) {
		long intervalMillis = refreshInterval * DateUtils.MINUTE_IN_MILLIS;
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
				new Intent(Constants.ACTION_POLLING_ALARM), PendingIntent.FLAG_CANCEL_CURRENT);
		AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		mgr.setRepeating(AlarmManager.RTC, System.currentTimeMillis() + intervalMillis,
				intervalMillis, pendingIntent);
	}

	public static void cancelPollingAlarm(Context context) {
		cancelAlarm(context, Constants.ACTION_POLLING_ALARM);
	}

	/**
	 * Repeats the midnight polling broadcast every day at local midnight, the first one at the
	 * coming midnight.
	 */
	public static void setMidnightPollingAlarm(Context context) {
		Calendar nextMidnight = Calendar.getInstance();
		nextMidnight.setTimeInMillis(DateFormats.getTimestampStartOfDay(System.currentTimeMillis()));
		nextMidnight.add(Calendar.DATE, 1);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
				new Intent(Constants.ACTION_POLLING_MIDNIGHT), PendingIntent.FLAG_CANCEL_CURRENT);
		AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		mgr.setRepeating(AlarmManager.RTC, nextMidnight.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
	}

	public static void cancelMidnightPollingAlarm(Context context) {
		cancelAlarm(context, Constants.ACTION_POLLING_MIDNIGHT);
	}

	public static void setDailyAlarm(Context context, String alarmTime, String action) {
		setDailyAlarm(context, alarmTime, new Intent(action));
	}

	public static void setWeeklyAlarm(Context context, String day, String alarmTime, String action) {
		setWeeklyAlarm(context, day, alarmTime, new Intent(action));
	}
}

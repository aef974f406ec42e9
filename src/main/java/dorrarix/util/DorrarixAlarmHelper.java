package dorrarix.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

/**
 * Helper class for managing alarms
 */
public class DorrarixAlarmHelper {
    /**
     * Set a repeting alarm for the specified alarmTime every 24hours.
     *
     * @param context        Context
     * @param alarmTime      String representing the time of the alarm
     * @param deliverIntent  Intent that is broadcast when the alarm is triggered
     */
    public static void setDailyAlarm(Context context, String alarmTime, Intent deliverIntent) {
        // time[0] is the hour of day and time[1] the minute. Seconds and milliseconds keep their
        // current values, and a time already past today moves the first trigger to tomorrow.
        int[] time = DateTimeUtil.getHoursAndMinutes(alarmTime);
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, time[0]);
        calendar.set(Calendar.MINUTE, time[1]);
        if (calendar.before(Calendar.getInstance())) {
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }

        // Request code 0 with FLAG_CANCEL_CURRENT replaces any pending intent that matches
        // deliverIntent under Intent.filterEquals, so each matching intent has only one alarm.
        // Extras do not count toward that match.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, deliverIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager mgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        // RTC does not wake the device; a due alarm is delivered on the next wake.
        mgr.setRepeating(AlarmManager.RTC, calendar.getTimeInMillis(),
                AlarmManager.INTERVAL_DAY, pendingIntent);
    }

    /**
     * Cancel an alarm.
     * @param intentAction The action of the intent (will not remove alarms with different
     *                     intent.actions)
     */
    public static void cancelAlarm(Context context, String intentAction) {
        // Builds an intent with only the action set. Cancel matches by Intent.filterEquals, so an
        // alarm whose intent also set data, type, component or categories is not matched.
        Intent intent = new Intent(intentAction);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager mgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        mgr.cancel(pendingIntent);
    }

    /**
     * Set a repeting alarm for the specified day and alarmTime every week.
     *
     * @param context        Context
     * @param day            String representing the day of the week
     * @param alarmTime      String representing the time of the alarm
     * @param deliverIntent  Intent that is broadcast when the alarm is triggered
     */
    public static void setWeeklyAlarm(Context context, String day, String alarmTime, Intent deliverIntent) {
        int[] time = DateTimeUtil.getHoursAndMinutes(alarmTime);
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, time[0]);
        calendar.set(Calendar.MINUTE, time[1]);
        // Moves the date within the current week; a first trigger that falls before now, e.g.
        // Monday while it is Wednesday, moves to next week.
        calendar.set(Calendar.DAY_OF_WEEK, DateTimeUtil.getStandardDayIndex(context, day) + 1);
        if (calendar.before(Calendar.getInstance())) {
            calendar.add(Calendar.WEEK_OF_YEAR, 1);
        }

        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, deliverIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager mgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        mgr.setRepeating(AlarmManager.RTC, calendar.getTimeInMillis(),
                AlarmManager.INTERVAL_DAY * 7, pendingIntent);
    }

    public static void setAlarm(Context context, int alarmType, Calendar calendar,  Intent deliverIntent) {

        // One-shot alarm. The calendar time is wall-clock milliseconds, which is the clock the RTC
        // alarm types use.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, deliverIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(alarmType, calendar.getTimeInMillis(), pendingIntent);
    }

}

/*
 * Checks how DorrarixAlarmHelper schedules daily, weekly and one-shot alarms and cancels them, by
 * reading back what the system alarm service holds through Robolectric's ShadowAlarmManager. Each
 * test sets an alarm with the application context and then reads that alarm right away. It then
 * checks the alarm type, the trigger time as a local Calendar, the repeat interval, or the intent
 * saved in the alarm's PendingIntent. One test also fires the alarm and lets the main looper run
 * so a registered receiver gets the broadcast.
 */
package dorrarix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** Alarms a caller sets through DorrarixAlarmHelper, as the system then holds and fires them. */
@RunWith(RobolectricTestRunner.class)
public class AlarmsTest {

    /**
     * Action of the caller's broadcast: the receiver filters on it and cancelAlarm removes alarms
     * by it. Second alarms use ACTION + ".2" so the two intents differ.
     */
    private static final String ACTION = "example.caller.REFRESH";

    private Application app;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Shadow of the real AlarmManager service, so alarms the helper sets through the context
        // show up here.
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * Reads epoch millis back in the default time zone, the same zone in which a local time such
     * as "7:30" is meant.
     */
    private static Calendar at(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        return calendar;
    }

    /**
     * The alarm must be RTC rather than RTC_WAKEUP, repeat every INTERVAL_DAY, and fall on 7:30
     * local time whatever day it is.
     */
    @Test
    public void aDailyAlarmFiresTheCallersBroadcastAtItsTimeEveryDay() throws Exception {
        final List<String> received = new ArrayList<>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent.getAction());
            }
        }, new IntentFilter(ACTION));

        DorrarixAlarmHelper.setDailyAlarm(app, "7:30", new Intent(ACTION));

        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, alarm.getType());
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        assertEquals(7, at(alarm.getTriggerAtMs()).get(Calendar.HOUR_OF_DAY));
        assertEquals(30, at(alarm.getTriggerAtMs()).get(Calendar.MINUTE));
        // send() only queues the broadcast, and idling the main looper delivers it. Without the
        // idle, received stays empty and get(0) throws IndexOutOfBoundsException.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ACTION, received.get(0));
    }

    @Test
    public void aWeeklyAlarmFallsOnTheDayNamed() {
        // A full day name and a short lower-case one ("sat") must both be understood.
        DorrarixAlarmHelper.setWeeklyAlarm(app, "Sunday", "9:00", new Intent(ACTION));
        ShadowAlarmManager.ScheduledAlarm sunday = alarms.getNextScheduledAlarm();
        DorrarixAlarmHelper.setWeeklyAlarm(app, "sat", "9:00", new Intent(ACTION + ".2"));
        ShadowAlarmManager.ScheduledAlarm saturday = alarms.getNextScheduledAlarm();

        assertEquals(Calendar.SUNDAY, at(sunday.getTriggerAtMs()).get(Calendar.DAY_OF_WEEK));
        assertEquals(Calendar.SATURDAY, at(saturday.getTriggerAtMs()).get(Calendar.DAY_OF_WEEK));
        assertEquals(9, at(sunday.getTriggerAtMs()).get(Calendar.HOUR_OF_DAY));
        // A weekly alarm repeats every seven days, 7 * INTERVAL_DAY.
        assertEquals(7 * AlarmManager.INTERVAL_DAY, sunday.getIntervalMs());
    }

    @Test
    public void aTimeAlreadyPastFirstTriggersAtItsNextOccurrence() {
        long now = System.currentTimeMillis();
        // Midnight has passed today, and Sunday midnight this week (weeks start on Sunday in en-US).
        DorrarixAlarmHelper.setDailyAlarm(app, "0:00", new Intent(ACTION));
        long daily = alarms.getNextScheduledAlarm().getTriggerAtMs();
        DorrarixAlarmHelper.setWeeklyAlarm(app, "Sunday", "0:00", new Intent(ACTION + ".2"));
        long weekly = alarms.getNextScheduledAlarm().getTriggerAtMs();

        // A time already past today moves to its next occurrence instead of firing at once. If the
        // test runs at 10:00, "0:00" falls tomorrow at midnight, 14 hours ahead, inside the
        // one-day bound.
        assertTrue(daily > now && daily <= now + AlarmManager.INTERVAL_DAY);
        assertEquals(Calendar.SUNDAY, at(weekly).get(Calendar.DAY_OF_WEEK));
        // The weekly case has the same rule with a seven-day bound: the Sunday midnight already
        // past moves to next Sunday.
        assertTrue(weekly > now && weekly <= now + 7 * AlarmManager.INTERVAL_DAY);
    }

    @Test
    public void aOneShotAlarmIsSetForItsCalendarAndSettingItAgainReplacesIt() {
        Calendar first = Calendar.getInstance();
        first.add(Calendar.HOUR_OF_DAY, 2);
        Calendar second = Calendar.getInstance();
        second.add(Calendar.HOUR_OF_DAY, 3);

        DorrarixAlarmHelper.setAlarm(app, AlarmManager.RTC_WAKEUP, first, new Intent(ACTION));
        // The extra "n" does not take part in Intent.filterEquals, so this intent matches the
        // first one. One alarm remains, with the second trigger time.
        DorrarixAlarmHelper.setAlarm(app, AlarmManager.RTC_WAKEUP, second, new Intent(ACTION).putExtra("n", 2));

        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(second.getTimeInMillis(), alarm.getTriggerAtMs());
        // An interval of 0 marks the alarm as one-shot rather than repeating.
        assertEquals(0, alarm.getIntervalMs());
    }

    @Test
    public void cancellingByActionRemovesOnlyThatActionsAlarm() {
        DorrarixAlarmHelper.setDailyAlarm(app, "7:30", new Intent(ACTION));
        DorrarixAlarmHelper.setDailyAlarm(app, "8:00", new Intent("example.caller.OTHER"));

        // Cancelling goes by the action string alone, with no Intent or PendingIntent from the
        // caller.
        DorrarixAlarmHelper.cancelAlarm(app, ACTION);

        assertEquals(1, alarms.getScheduledAlarms().size());
        PendingIntent left = alarms.getNextScheduledAlarm().operation;
        // The shadow PendingIntent keeps the Intent it was built from, so the surviving alarm can
        // be identified by action.
        assertEquals("example.caller.OTHER", shadowOf(left).getSavedIntent().getAction());
    }
}

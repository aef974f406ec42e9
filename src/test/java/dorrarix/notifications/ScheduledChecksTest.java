/*
 * Tests the scheduled notifier. scheduleNextCheck sets an RTC alarm at a listed hour,
 * remindMeLater pushes that alarm back, cancelAlarm removes it, and checkForUpdate fetches the
 * update JSON and records lastCheck in the data store. The alarm manager's shadow lets a test read
 * and fire the alarm. Firing broadcasts ACTION, which a receiver registered by the test turns into
 * a check, as a caller's receiver would. Check results cross threads through blocking queues with
 * a 20-second limit.
 */
package dorrarix.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.Calendar;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import dorrarix.HttpClientRunner;
import dorrarix.appstats.Screens;
import dorrarix.util.SharedPrefDataStore;
import stubserver.StubServer;

/**
 * Checks on a schedule: the alarm at the next listed hour, the caller's receiver running the check
 * when it fires, remind-me-later and cancelling. The listed hour is two hours from now, so the
 * next check is one to two hours away.
 */
@RunWith(HttpClientRunner.class)
public class ScheduledChecksTest {

    static final String ACTION = "dorrarix.appstats.CHECK_FOR_UPDATES";
    static final String URL = "http://updates.example/hd-update-v2.json";
    /**
     * One hour is 3,600,000 ms and DAY is 86,400,000 ms.
     */
    static final long HOUR = 60 * 60 * 1000L;
    static final long DAY = 24 * HOUR;

    @Test
    public void theAlarmAtTheNextHourRunsTheCheckWhenItFires() throws Exception {
        Application app = Screens.device();
        StubServer.setLatestVersion(6, "1.6", 5, "");
        final ScheduledNotifier notifier = notifier(app);
        final BlockingQueue<JSONObject> replies = new LinkedBlockingQueue<>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Does what a caller's receiver would do: runs the check with the application
                // context when the alarm's broadcast arrives.
                notifier.checkForUpdate(context.getApplicationContext(), new Notifier.NotifierListener() {
                    @Override
                    public void onSuccess(Context ctx, JSONObject json) {
                        replies.add(json);
                    }

                    @Override
                    public void onError() {
                    }
                });
            }
        }, new IntentFilter(ACTION));

        long now = System.currentTimeMillis();
        // Unforced scheduling; with no alarm set yet, it sets one at the listed hour.
        notifier.scheduleNextCheck(app, false);
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, alarm.getType());
        // The listed hour is two clock hours ahead, so the alarm lies more than one hour and under
        // about two hours away.
        assertAt(alarm, now, nextHour(), HOUR);

        // Firing sends the alarm's intent. Idling the main looper delivers the broadcast to the
        // registered receiver.
        alarms.fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(6, replies.poll(20, TimeUnit.SECONDS).getInt("latestVersionCode"));
        // The successful check stored a lastCheck no earlier than the time taken before
        // scheduling.
        assertTrue(new SharedPrefDataStore(app, "checks-ds").getLong("lastCheck", 0) >= now);
    }

    @Test
    public void remindMeLaterPushesTheCheckBackAndAnUnforcedScheduleKeepsIt() {
        Application app = Screens.device();
        ScheduledNotifier notifier = notifier(app);
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        long now = System.currentTimeMillis();
        notifier.scheduleNextCheck(app, false);

        // The alarm is replaced rather than added: still one alarm, at the same hour, three days
        // later.
        notifier.remindMeLater(app);
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertAt(alarms.peekNextScheduledAlarm(), now, nextHour(), 3 * DAY + HOUR);

        // An unforced schedule keeps the later reminder. A forced one brings the alarm back to the
        // next listed hour.
        notifier.scheduleNextCheck(app, false);
        assertAt(alarms.peekNextScheduledAlarm(), now, nextHour(), 3 * DAY + HOUR);
        notifier.scheduleNextCheck(app, true);
        assertAt(alarms.peekNextScheduledAlarm(), now, nextHour(), HOUR);
    }

    @Test
    public void cancelledChecksCanBeScheduledAgain() {
        Application app = Screens.device();
        ScheduledNotifier notifier = notifier(app);
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        notifier.scheduleNextCheck(app, false);

        // After cancelling, no alarm remains, and an unforced schedule sets a new one as if none
        // had existed.
        notifier.cancelAlarm(app);
        assertNull(alarms.peekNextScheduledAlarm());
        long now = System.currentTimeMillis();
        notifier.scheduleNextCheck(app, false);
        assertNotNull(alarms.peekNextScheduledAlarm());
        assertAt(alarms.peekNextScheduledAlarm(), now, nextHour(), HOUR);
    }

    @Test
    public void withNotificationsTurnedOffNothingIsScheduled() {
        Application app = Screens.device();
        ScheduledNotifier notifier = notifier(app);
        notifier.getPrefs(app).setNotificationsEnabled(false);
        // Even a forced schedule sets nothing when notifications are off.
        notifier.scheduleNextCheck(app, true);
        assertNull(shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm());
    }

    @Test
    public void aCheckThatFailsOrGetsABadStatusReportsAnError() throws Exception {
        Application app = Screens.device();
        ScheduledNotifier notifier = notifier(app);
        StubServer.setFailure(500);
        // A 500 reply reaches onError.
        assertEquals("error", check(notifier, app));
        StubServer.setFailure(0);
        // With the server stopped, the connection fails and that also reaches onError. The server
        // is restarted in finally so it is running again even if the assertion fails.
        StubServer.stop();
        try {
            assertEquals("error", check(notifier, app));
        } finally {
            StubServer.start();
        }
        // Neither failed check recorded a lastCheck.
        assertEquals(0, new SharedPrefDataStore(app, "checks-ds").getLong("lastCheck", 0));
    }

    @Test
    public void errorRepliesWithABodyKeepReportingAnErrorOnTheSameNotifier() throws Exception {
        Application app = Screens.device();
        // A path the server does not know answers 404 with a body.
        ScheduledNotifier notifier = new ScheduledNotifier(app, new int[] {nextHour()}, "checks-ds", "checks-prefs",
                "http://updates.example/missing.json", ACTION, 3);
        long start = System.currentTimeMillis();
        for (int i = 0; i < 3; i++) {
            // Each of the three checks on the same notifier gets the 404 and reports an error.
            assertEquals("error", check(notifier, app));
        }
        // A connection still held by an earlier reply makes the third check wait out the 12 second timeout.
        assertTrue(System.currentTimeMillis() - start < 8000);
    }

    private static ScheduledNotifier notifier(Application app) {
        // A single listed hour, two clock hours from now.
        return new ScheduledNotifier(app, new int[] {nextHour()}, "checks-ds", "checks-prefs", URL, ACTION, 3);
    }

    private static int nextHour() {
        // Wraps past midnight: at 23:15, (23 + 2) % 24 = 1, so the alarm is at 01:00 the next day.
        return (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + 2) % 24;
    }

    /** The alarm is at hour:00 (seconds carry over), more than offset and at most an hour more from now. */
    private static void assertAt(ScheduledAlarm alarm, long now, int hour, long offset) {
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        // The hour must be the listed one and the minute zero.
        assertEquals(hour, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, at.get(Calendar.MINUTE));
        long ahead = alarm.getTriggerAtMs() - now;
        // Example with offset HOUR: at 10:40 the 12:00 alarm is 80 minutes ahead, inside the 60 to
        // 121 minute window; the extra minute covers the carried-over seconds.
        assertTrue("alarm " + ahead + " ms ahead", ahead > offset && ahead < offset + HOUR + 60000);
    }

    private static String check(Notifier notifier, Application app) throws InterruptedException {
        // A new queue per check, holding "ok" or "error" from whichever callback fires.
        final BlockingQueue<String> results = new LinkedBlockingQueue<>();
        notifier.checkForUpdate(app, new Notifier.NotifierListener() {
            @Override
            public void onSuccess(Context ctx, JSONObject json) {
                results.add("ok");
            }

            @Override
            public void onError() {
                results.add("error");
            }
        });
        String result = results.poll(20, TimeUnit.SECONDS);
        // No callback within 20 seconds is reported as a failed assertion instead of a hang.
        if (result == null) {
            throw new AssertionError("the check did not answer");
        }
        return result;
    }
}

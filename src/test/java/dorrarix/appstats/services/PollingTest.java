/*
 * Checks polling from end to end against the stub backend. A boot or connectivity broadcast starts
 * PollingSchedulerService, which sets a repeating polling alarm. Firing that alarm starts
 * PollingService, which notifies today's changes and stores apps and ratings in SQLite. Other
 * tests bypass the backend: they run a PollingService's NotifierThread directly on hand-built app
 * JSON and count the notify_event broadcasts it sends. The static helpers newProcess, app and
 * startedService are also used by the other notification tests.
 */
package dorrarix.appstats.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.appstats.android.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import dorrarix.HttpClientRunner;
import dorrarix.appstats.Screens;
import dorrarix.appstats.helper.DatabaseHelper;
import dorrarix.appstats.helper.data.FeedManager;
import dorrarix.appstats.helper.data.PrefsDataStore;
import dorrarix.appstats.helper.data.SqliteDatabase;
import dorrarix.appstats.model.App;
import dorrarix.appstats.model.Feed;
import stubserver.StubServer;

/**
 * Job 1, polling: the system starts the scheduler, its alarm fires, AppStatsReceiver starts
 * PollingService, which notifies today's new changes of the watched apps.
 */
@RunWith(HttpClientRunner.class)
public class PollingTest {

    /**
     * The action of the broadcast that announces a change to notify; notifyEvents counts intents
     * with it.
     */
    static final String NOTIFY_EVENT = "dorrarix.appstats.notify_event";
    /**
     * One day in milliseconds, 86,400,000, used to date history entries days before now.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    private Application app;

    @Before
    public void setUp() {
        app = Screens.device();
        // Static singletons survive from one test to the next in the same JVM, so each test starts
        // as a fresh process would.
        newProcess();
    }

    /** The statics a new process starts without: the scheduler's flag, the feed and the database. */
    public static void newProcess() {
        // Set directly so the scheduler does not believe it is already running from an earlier
        // test.
        PollingSchedulerService.isRunning = false;
        // Reflection sets the singleton fields whatever their access, so the next getInstance or
        // getDatabaseHelper builds a new one.
        ReflectionHelpers.setStaticField(FeedManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(SqliteDatabase.class, "INSTANCE", null);
    }

    /** Waits for the app to ask for a service to be started and returns that request. */
    static Intent startedService(Application app, Class<?> service) {
        // A one-element array, because the lambda may not assign a local variable directly.
        Intent[] started = new Intent[1];
        // getNextStartedService removes the request it returns, so each call waits for a new one.
        Screens.waitFor(() -> (started[0] = shadowOf(app).getNextStartedService()) != null);
        assertEquals(service.getName(), started[0].getComponent().getClassName());
        return started[0];
    }

    /** The polling alarm among the scheduled ones (the scheduler also sets the chart alarms), or null. */
    static ShadowAlarmManager.ScheduledAlarm pollingAlarm(ShadowAlarmManager alarms) {
        // The scheduler also sets chart alarms, so the polling alarm is picked out by the action
        // of the intent its PendingIntent carries.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if ("dorrarix.appstats.alarm_polling".equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm;
            }
        }
        return null;
    }

    @Test
    public void bootStartsPollingWhoseAlarmNotifiesTodaysChangesOfTheWatchedApps() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Robolectric.buildService(PollingSchedulerService.class, startedService(app, PollingSchedulerService.class))
                .create().startCommand(0, 1);

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = pollingAlarm(alarms);
        // The alarm repeats every refresh interval, read in minutes and turned into milliseconds.
        // An interval of 30 would give 30 × 60000 = 1,800,000 ms.
        assertEquals(new PrefsDataStore(app, "dorrarix.appstats_preferences").getRefreshInterval() * 60000L,
                alarm.getIntervalMs());
        // Firing the alarm delivers its PendingIntent, and the receiver then requests
        // PollingService.
        alarms.fireAlarm(alarm);
        // Only create() is called, so the poll this test expects starts without onStartCommand.
        Robolectric.buildService(PollingService.class, startedService(app, PollingService.class)).create();

        // Of the watched apps (101, 102, 104) only Sky Weather Pro changed today: version and price.
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Two changes of one app make a grouped notification, titled "2 " plus new_events.
        String title = "2 " + app.getString(R.string.new_events);
        Screens.waitFor(() -> shadowOf(notifications).getNotification(1) != null
                && title.equals(shadowOf(shadowOf(notifications).getNotification(1)).getContentTitle()));
        CharSequence[] lines = shadowOf(notifications).getNotification(1).extras
                .getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
        List<String> texts = new ArrayList<>();
        for (CharSequence line : lines) {
            texts.add(line.toString());
        }
        // A version change reads as the app name, ": ", then old and new values joined by " to ".
        assertTrue(texts.toString(), texts.contains("Sky Weather Pro: 3.2.0 to 3.3.0"));
        assertTrue(texts.toString(), texts.contains("Sky Weather Pro: 2.49 to 1.99"));
        // Each notified change is also kept as a feed entry, newest app first.
        List<Feed> feeds = FeedManager.getInstance(app).getFeeds();
        assertEquals(2, feeds.size());
        assertEquals("Sky Weather Pro", feeds.get(0).getFeedAppName());

        // The polled apps and their latest ratings reach SQLite, for the widget and the summary.
        DatabaseHelper database = SqliteDatabase.getDatabaseHelper(app);
        // Polls until all three watched apps are written and app 104's latest rating is present.
        Screens.waitFor(() -> database.getApps().size() == 3 && database.getLatestRating(104) != null);
        // In the stub data, sequence number 2 belongs to Garden Solitaire Plus.
        assertEquals("Garden Solitaire Plus", database.getAppBySequenceNo(2).getAppName());
    }

    @Test
    public void connectivityStartsPollingAndWifiOnlyWithoutWifiStopsItAndCancelsTheAlarm() throws Exception {
        PrefsDataStore prefs = new PrefsDataStore(app, "dorrarix.appstats_preferences");
        // With start at boot off, the boot broadcast must not start the scheduler.
        app.getSharedPreferences("dorrarix.appstats_preferences", 0).edit()
                .putBoolean(app.getString(R.string.key_check_start_at_boot), false).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Gives the broadcast time to be handled, so the check that nothing started is not
        // vacuous.
        Screens.waitFor(() -> true);
        Thread.sleep(200);
        assertNull(shadowOf(app).getNextStartedService());

        // A connectivity change starts the scheduler even with start at boot off.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ServiceController<PollingSchedulerService> scheduler = Robolectric.buildService(PollingSchedulerService.class,
                startedService(app, PollingSchedulerService.class)).create().startCommand(0, 1);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        assertNotNull(pollingAlarm(alarms));

        // Wi-Fi only is now on, and no Wi-Fi network has been set. The next connectivity change is
        // expected to ask the scheduler to stop.
        prefs.setPollWifiOnly(true);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Intent[] stopped = new Intent[1];
        Screens.waitFor(() -> (stopped[0] = shadowOf(app).getNextStoppedService()) != null);
        assertEquals(PollingSchedulerService.class.getName(), stopped[0].getComponent().getClassName());
        // The stop is only recorded, so destroying the service is what runs its teardown. That
        // teardown is expected to cancel the alarm and clear isRunning.
        scheduler.destroy();
        assertNull(pollingAlarm(alarms));
        assertFalse(PollingSchedulerService.isRunning);

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi network satisfies Wi-Fi only, so the next change must start the
        // scheduler again.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        startedService(app, PollingSchedulerService.class);
    }

    @Test
    public void unreachableBackendEndsThePollWithNothingNotified() {
        // With the stub server down, the poll cannot reach the backend. The finally block restarts
        // the server so later tests still have it.
        StubServer.stop();
        try {
            // Built and created without a start command, as with the alarm-started poll above.
            ServiceController<PollingService> poll = Robolectric.buildService(PollingService.class).create();
            Screens.waitFor(() -> shadowOf(poll.get()).isStoppedBySelf());
            assertTrue(notifyEvents().isEmpty());
        } finally {
            StubServer.start();
        }
    }

    @Test
    public void aChangeIsNotifiedOnceAndOnlyWhenTheAppsNotifyFlagAndItsToggleAreOn() throws Exception {
        long now = System.currentTimeMillis();
        // One version three days old and one from now; only the newer one falls on today.
        JSONArray versions = new JSONArray().put(version(1, 900, "1.0", now - 3 * DAY)).put(version(2, 900, "1.1", now));

        // run() executes the thread's work on the test thread, so its broadcasts exist once it
        // returns. The app's notify flag is false here.
        notifier().new NotifierThread(App.fromJson(app(900, false).put("versions", versions))).run();
        assertTrue(notifyEvents().isEmpty());

        // With the app flag on but the update-notification toggle off, still nothing may be sent.
        app.getSharedPreferences("dorrarix.appstats_preferences", 0).edit()
                .putBoolean(app.getString(R.string.key_app_update_notification), false).commit();
        notifier().new NotifierThread(App.fromJson(app(900, true).put("versions", versions))).run();
        assertTrue(notifyEvents().isEmpty());

        app.getSharedPreferences("dorrarix.appstats_preferences", 0).edit()
                .putBoolean(app.getString(R.string.key_app_update_notification), true).commit();
        // Running the same data twice must send one broadcast: a change already notified is not
        // notified again.
        notifier().new NotifierThread(App.fromJson(app(900, true).put("versions", versions))).run();
        notifier().new NotifierThread(App.fromJson(app(900, true).put("versions", versions))).run();
        assertEquals(1, notifyEvents().size());
        assertEquals(900, notifyEvents().get(0).getIntExtra("SELECTED_APP_ID", 0));
        // The extra's presence marks the broadcast as a version change.
        assertTrue(notifyEvents().get(0).hasExtra("NEW_VERSION"));
    }

    @Test
    public void todaysEventIsFoundAmongOlderOnesAndNotified() throws Exception {
        long now = System.currentTimeMillis();
        // Three events, with only the middle one stamped today; the others are five and two days
        // old.
        JSONArray events = new JSONArray()
                .put(event(11, 910, "featured app", "Featured", now - 5 * DAY))
                .put(event(12, 910, "installations", "10000 - 50000", now))
                .put(event(13, 910, "top developer", "Top Developer", now - 2 * DAY));

        notifier().new NotifierThread(App.fromJson(app(910, true).put("events", events))).run();

        assertEquals(1, notifyEvents().size());
        assertTrue(notifyEvents().get(0).hasExtra("EVENT_OCCURE"));
        // The stored feed shows an installations event as "Installs " plus its text.
        assertEquals("Installs 10000 - 50000", FeedManager.getInstance(app).getFeeds().get(0).getEventText(app));
    }

    @Test
    public void aRankChangeIsNotifiedOnlyWhenItCrossesARankMilestone() throws Exception {
        long now = System.currentTimeMillis();
        // 70 and 60 share the milestone 75: nothing to tell.
        notifier().new NotifierThread(App.fromJson(app(920, true).put("rankings", new JSONArray()
                .put(ranking(21, 920, 70, now - DAY)).put(ranking(22, 920, 60, now))))).run();
        assertTrue(notifyEvents().isEmpty());

        // 45 passes into the milestone 50.
        notifier().new NotifierThread(App.fromJson(app(920, true).put("rankings", new JSONArray()
                .put(ranking(22, 920, 60, now - DAY)).put(ranking(23, 920, 45, now))))).run();
        assertEquals(1, notifyEvents().size());
        assertTrue(notifyEvents().get(0).hasExtra("NEW_RANKING"));
        // The feed keeps the old and current ranks as strings.
        assertArrayEquals(new String[]{"60", "45"}, new String[]{
                FeedManager.getInstance(app).getFeeds().get(0).getOldState(),
                FeedManager.getInstance(app).getFeeds().get(0).getCurrState()});
    }

    /** A PollingService that has not polled, whose NotifierThread the test runs on the app's data. */
    private PollingService notifier() {
        // get() without create(), so the service has not polled; the test only needs its
        // NotifierThread.
        PollingService service = Robolectric.buildService(PollingService.class).get();
        // Set directly, since the service was never created.
        service.mFeedManager = FeedManager.getInstance(app);
        return service;
    }

    private List<Intent> notifyEvents() {
        List<Intent> sent = new ArrayList<>();
        // The shadow keeps every broadcast sent during the test, so this counts all notify_event
        // broadcasts so far.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (NOTIFY_EVENT.equals(intent.getAction())) {
                sent.add(intent);
            }
        }
        return sent;
    }

    /** A watched app as the backend sends it, without history. */
    public static JSONObject app(int id, boolean notify) throws JSONException {
        // Every app gets version "1.1", sequence 0, category rank 3 and overall rank 45. Only the
        // id, and with it the name and package, and the notify flag vary.
        return new JSONObject().put("id", id).put("package_name", "com.example.app" + id).put("app_name", "App " + id)
                .put("developer_name", "Example Developer").put("version", "1.1").put("updated_date", "March 05, 2015")
                .put("sequence", 0).put("icon_url", "http://play.google.com/icon/com.example.app" + id + ".png")
                .put("top_developer", false).put("editors_choice", false).put("category", "Tools")
                .put("category_ranking", 3).put("featured_app", false).put("installation", "10000 - 50000")
                .put("overall_ranking", 45).put("price", 0).put("notify", notify);
    }

    private static JSONObject version(int id, int appId, String version, long timestamp) throws JSONException {
        // The timestamp doubles as updated_date, so the version's date matches its day.
        return new JSONObject().put("id", id).put("app_id", appId).put("version", version)
                .put("updated_date", timestamp).put("timestamp", timestamp);
    }

    private static JSONObject event(int id, int appId, String type, String text, long timestamp) throws JSONException {
        return new JSONObject().put("id", id).put("app_id", appId).put("event_type", type).put("event_category", 1)
                .put("event_text", text).put("timestamp", timestamp);
    }

    private static JSONObject ranking(int id, int appId, int rank, long timestamp) throws JSONException {
        // Rank type is always 1, so consecutive rankings here are always of the same type.
        return new JSONObject().put("id", id).put("app_id", appId).put("rank_type", 1).put("rank", rank)
                .put("timestamp", timestamp);
    }
}

/*
 * Checks the ongoing summary notification that NotificationService shows for a watched app stored
 * in SQLite. AppStatsUtil.startNotificationService only requests a start. Each test therefore
 * takes that request from Robolectric, builds, creates and starts the service itself, and later
 * destroys it to see the notification removed. With the preference off, the one-argument call
 * requests nothing. The three-argument call still starts the service, which is expected to stop
 * itself without showing anything.
 */
package dorrarix.appstats.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;

import com.appstats.android.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import dorrarix.HttpClientRunner;
import dorrarix.appstats.Screens;
import dorrarix.appstats.helper.DatabaseHelper;
import dorrarix.appstats.helper.data.SqliteDatabase;
import dorrarix.appstats.helper.util.AppStatsUtil;
import dorrarix.appstats.model.App;

/**
 * Job 3, ongoing app-summary notification: with the app-notification preference on,
 * AppStatsUtil.startNotificationService starts NotificationService, which shows the app's summary
 * from SQLite; stopNotificationService removes it.
 */
@RunWith(HttpClientRunner.class)
public class AppSummaryNotificationTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = Screens.device();
        // Clears the cached SQLite helper, the feed manager and the scheduler flag, so the
        // database helper below is built afresh for this test's application.
        PollingTest.newProcess();
        // The first watched app and its latest rating, stored as a poll stores them.
        JSONObject rating = new JSONObject().put("id", 41).put("app_id", 940).put("average_rating", 4.25)
                .put("average_votes", 4).put("onestar_votes", 0).put("twostar_votes", 0).put("threestar_votes", 1)
                .put("fourstar_votes", 1).put("fivestar_votes", 2).put("timestamp", System.currentTimeMillis());
        // Only this one rating is stored, so the summary's today and overall figures are both its
        // average, 4.25.
        App watched = App.fromJson(PollingTest.app(940, true).put("ratings", new JSONArray().put(rating)));
        DatabaseHelper database = SqliteDatabase.getDatabaseHelper(app);
        database.insertApp(watched);
        database.insertRating(watched.getOverallRating());
    }

    @Test
    public void theAppNotificationShowsTheFirstAppsSummaryUntilItIsStopped() {
        // commit writes synchronously, so the preference is already set when
        // startNotificationService reads it.
        app.getSharedPreferences("dorrarix.appstats_preferences", 0).edit()
                .putBoolean(app.getString(R.string.key_app_notification), true).commit();

        AppStatsUtil.startNotificationService(app);
        // Taking the request also removes it from the shadow's queue of started services.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(NotificationService.class.getName(), start.getComponent().getClassName());
        // onStartCommand runs only because the test calls startCommand, with flags 0 and start id
        // 1.
        ServiceController<NotificationService> summary =
                Robolectric.buildService(NotificationService.class, start).create().startCommand(0, 1);
        // Polls until the service has called startForeground.
        Screens.waitFor(() -> shadowOf(summary.get()).getLastForegroundNotification() != null);

        Notification shown = shadowOf(summary.get()).getLastForegroundNotification();
        // Id 2 keeps the summary apart from notification 1, which holds events.
        assertEquals(2, shadowOf(summary.get()).getLastForegroundNotificationId());
        // The title is app_name with the version in brackets, both from PollingTest.app: "App 940"
        // and "1.1".
        assertEquals("App 940 (1.1)", shadowOf(shown).getContentTitle());
        assertEquals("Today: 4.25 / Overall: 4.25", shadowOf(shown).getContentText());
        assertEquals(940, shadowOf(shown.contentIntent).getSavedIntent().getIntExtra("SELECTED_APP_ID", 0));

        AppStatsUtil.stopNotificationService(app);
        assertEquals(NotificationService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // The stop request is only recorded, so the test destroys the service itself to run its
        // teardown.
        summary.destroy();
        assertTrue(shadowOf(summary.get()).isForegroundStopped());
        // The foreground notification must be removed along with leaving the foreground, not left
        // behind.
        assertTrue(shadowOf(summary.get()).getNotificationShouldRemoved());
    }

    @Test
    public void nothingIsShownWhenThePreferenceIsOffOrNoAppHasTheSequence() {
        // This test never sets the preference, and with it unset the call must request no start.
        AppStatsUtil.startNotificationService(app);
        assertNull(shadowOf(app).getNextStartedService());

        // PollingTest.app stores app 940 with sequence 0.
        AppStatsUtil.startNotificationService(app, 7, true);
        ServiceController<NotificationService> summary = Robolectric.buildService(NotificationService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // The service is expected to end by calling stopSelf, having shown no foreground
        // notification first.
        Screens.waitFor(() -> shadowOf(summary.get()).isStoppedBySelf());
        assertNull(shadowOf(summary.get()).getLastForegroundNotification());
    }
}

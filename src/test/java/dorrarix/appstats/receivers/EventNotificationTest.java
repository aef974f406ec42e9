/*
 * Checks that AppStatsUtil.notifyEvent posts notification 1 for an app saved in Realm. A first
 * event shows as a single notification with the app's name and the event text. After a second
 * event, the same notification becomes a grouped one, titled with the count and holding one line
 * per event. setUp saves app 930 and waits until Realm returns it, because notifyEvent is expected
 * to post nothing for an app it cannot find there. The second test expects an unsaved app, and two
 * rankings of different rank types, to leave no notification and no cached "notification" set.
 */
package dorrarix.appstats.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.appstats.android.R;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import dorrarix.HttpClientRunner;
import dorrarix.appstats.Screens;
import dorrarix.appstats.activities.SplashActivity;
import dorrarix.appstats.helper.data.RealmHelper;
import dorrarix.appstats.helper.util.AppStatsUtil;
import dorrarix.appstats.model.App;
import dorrarix.appstats.model.Event;
import dorrarix.appstats.model.Ranking;
import dorrarix.appstats.services.PollingTest;

/**
 * Job 2, event notification: the notify_event broadcast makes AppUpdateReceiver post one
 * notification that groups the events; its tap opens the app on the event's app.
 */
@RunWith(HttpClientRunner.class)
public class EventNotificationTest {

    private Application app;
    private NotificationManager notifications;
    private App watched;

    @Before
    public void setUp() throws Exception {
        app = Screens.device();
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The name has 26 characters, more than the 20 a grouped line keeps. That lets the
        // grouped-line check see it shortened.
        watched = App.fromJson(PollingTest.app(930, true).put("app_name", "Sky Weather Widget Edition"));
        RealmHelper.saveApp(watched);
        // The test polls until getApp returns the app rather than assuming saveApp has finished
        // when it returns.
        Screens.waitFor(() -> RealmHelper.getApp(930) != null);
    }

    @Test
    public void notifyEventPostsTheGroupedNotificationWhoseTapOpensTheApp() throws Exception {
        AppStatsUtil.notifyEvent(app, event(31, "installations", "10000 - 50000"), watched);
        // The post is not assumed to be done when notifyEvent returns, so the test waits until
        // notification id 1 exists.
        Screens.waitFor(() -> shadowOf(notifications).getNotification(1) != null);

        Notification single = shadowOf(notifications).getNotification(1);
        assertEquals("Sky Weather Widget Edition", shadowOf(single).getContentTitle());
        // An installations event is shown as "Installs " followed by its event_text.
        assertEquals("Installs 10000 - 50000", shadowOf(single).getContentText());
        // The PendingIntent's saved intent is the one a tap would launch.
        Intent tap = shadowOf(single.contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(930, tap.getIntExtra("SELECTED_APP_ID", 0));

        // A second event for the same app is expected to replace notification 1 rather than add
        // another. So the wait is for its title to change to "2 " plus the new_events string.
        AppStatsUtil.notifyEvent(app, event(32, "featured app", "Featured"), watched);
        Screens.waitFor(() -> ("2 " + app.getString(R.string.new_events))
                .equals(shadowOf(shadowOf(notifications).getNotification(1)).getContentTitle()));
        // Grouped notifications carry their lines in the inbox-style EXTRA_TEXT_LINES extra, one
        // per event.
        CharSequence[] lines = shadowOf(notifications).getNotification(1).extras
                .getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
        assertEquals(2, lines.length);
        // In a grouped line the app name keeps its first 20 characters, "Sky Weather Widget E",
        // followed by "...". Then comes " : " and the event text.
        assertTrue(String.join("|", lines).contains("Sky Weather Widget E... : Installs 10000 - 50000"));
    }

    @Test
    public void nothingIsPostedForAnAppNotSavedOrRankingsOfDifferentTypes() throws Exception {
        // App 931 is built but never saved to Realm, so this event must be dropped.
        AppStatsUtil.notifyEvent(app, event(33, "installations", "10000 - 50000"),
                App.fromJson(PollingTest.app(931, true)));
        // An old ranking of rank type 1 and a new one of rank type 2 are expected to give no
        // notification.
        AppStatsUtil.notifyRankingEvent(app, ranking(34, 1), ranking(35, 2), watched);
        // Runs whatever is queued on the main looper, so a late post would appear before the
        // checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, shadowOf(notifications).size());
        // The cache preferences must hold no "notification" set at all, not even an empty one.
        assertNull(app.getSharedPreferences("dorrarix.appstats_cache", 0).getStringSet("notification", null));
    }

    /**
     * Rank 12 for app 930, stamped now; only the id and rank type vary between calls.
     */
    private static Ranking ranking(int id, int rankType) throws JSONException {
        return Ranking.fromJson(new JSONObject().put("id", id).put("app_id", 930).put("rank_type", rankType)
                .put("rank", 12).put("timestamp", System.currentTimeMillis()));
    }

    /**
     * Always app 930, category 1 and stamped now, so the event counts as today's and belongs to
     * the app saved in setUp.
     */
    private static Event event(int id, String type, String text) throws JSONException {
        return Event.fromJson(new JSONObject().put("id", id).put("app_id", 930).put("event_type", type)
                .put("event_category", 1).put("event_text", text).put("timestamp", System.currentTimeMillis()));
    }
}

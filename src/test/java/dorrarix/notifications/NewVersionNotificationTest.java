/*
 * Checks the new-version notifier against the stub server's latest-version reply, with the
 * installed version code set through the shadow package manager. checkServerForUpdates answers off
 * the main thread. Tests that expect a notification poll until it appears; tests that expect none
 * pause and idle the main looper, then check that nothing was posted.
 */
package dorrarix.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNotificationManager;

import dorrarix.HttpClientRunner;
import dorrarix.appstats.Screens;
import dorrarix.util.PrefsUtil;
import stubserver.StubServer;

/**
 * The new-version notification: the latest version on the server against the installed one, whose
 * version code ends in its short code (1001005 → 5).
 */
@RunWith(HttpClientRunner.class)
public class NewVersionNotificationTest {

    @Test
    public void aNewerVersionIsNotifiedAndOpensTheMarketPage() {
        Application app = Screens.device();
        installedVersionCode(app, 1001005);
        // The server's version 6 is newer than the installed short code 5, so a notification is
        // due.
        StubServer.setLatestVersion(6, "1.6", 5, "Faster charts");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        NewVersionNotifier.checkServerForUpdates(activity);
        ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));
        // The check replies on another thread, so the test polls instead of asserting at once.
        Screens.waitFor(() -> notifications.getNotification(NewVersionNotifier.NOTIFICATION_ID) != null);

        Notification notification = notifications.getNotification(NewVersionNotifier.NOTIFICATION_ID);
        assertEquals("Version 1.6", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Faster charts", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, opens.getAction());
        // Tapping the notification opens the market details page for the app.
        assertEquals("market://details?id=dorrarix.appstats", opens.getDataString());
    }

    @Test
    public void notAgainWithinTheIntervalEvenForALaterVersion() throws Exception {
        Application app = Screens.device();
        installedVersionCode(app, 1001005);
        StubServer.setLatestVersion(6, "1.6", 5, "Faster charts");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        NewVersionNotifier.checkServerForUpdates(activity);
        Screens.waitFor(() -> shadowOf(manager).getNotification(NewVersionNotifier.NOTIFICATION_ID) != null);
        // Cancelling the first notification makes a non-null result below mean the second check
        // posted again.
        manager.cancel(NewVersionNotifier.NOTIFICATION_ID);

        // Version 7 is newer still, but this check comes right after the first notification,
        // inside the interval, so nothing is posted.
        StubServer.setLatestVersion(7, "1.7", 5, "");
        NewVersionNotifier.checkServerForUpdates(activity);
        settle();
        assertNull(shadowOf(manager).getNotification(NewVersionNotifier.NOTIFICATION_ID));
    }

    @Test
    public void noNotificationForTheSameVersionWithNotificationsOffOrForAVersionCodeTooShort() throws Exception {
        Application app = Screens.device();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        installedVersionCode(app, 1001005);
        // The server's version equals the installed short code, so nothing is due.
        StubServer.setLatestVersion(5, "1.5", 5, "");
        NewVersionNotifier.checkServerForUpdates(activity);
        settle();

        StubServer.setLatestVersion(6, "1.6", 5, "");
        // A newer version, but update notifications are saved as off.
        PrefsUtil.saveUpdatesNotification(app, false);
        NewVersionNotifier.checkServerForUpdates(activity);
        settle();

        PrefsUtil.saveUpdatesNotification(app, true);
        // The code 5 is too short to carry the long form the other tests install (1001005), so
        // nothing is posted even with notifications back on.
        installedVersionCode(app, 5);
        NewVersionNotifier.checkServerForUpdates(activity);
        settle();
        // Zero after all three checks proves each one stayed silent.
        assertEquals(0, shadowOf(manager).size());
    }

    private static void installedVersionCode(Application app, int versionCode) {
        // Changes the package info the shadow package manager hands out, which is where the
        // notifier reads the installed version code.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = versionCode;
    }

    /** Gives the check's thread time to ask the local server and answer. */
    private static void settle() throws InterruptedException {
        // An absence cannot be polled for, so a fixed pause lets the background check finish
        // before the main looper runs whatever it posted.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
    }
}

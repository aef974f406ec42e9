/*
 * Tests the promo notifier, which fetches a promo item from the stub server at URL, decides
 * whether to show it, and shows a dialog whose buttons open the promoted app's store link. Each
 * PromoNotifier takes a data store name, a prefs name, the URL and an interval in hours. The data
 * store keeps the time of the last check, so notifiers built on the same store name share that
 * timing. Events records listener calls in order. Several tests wait on it because the fetch
 * answers on another thread.
 */
package dorrarix.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import dorrarix.HttpClientRunner;
import dorrarix.appstats.Screens;
import stubserver.StubServer;

/**
 * The promo popup: the promo item from the server, the rules that keep it from showing, and the
 * dialog whose buttons open the promoted app's link.
 */
@RunWith(HttpClientRunner.class)
public class PromoPopupTest {

    static final String URL = "http://updates.example/promo.json";
    static final String PROMOTED = "com.example.skyweather";
    /**
     * The store details link for the promoted package, which the dialog's link buttons open.
     */
    static final String LINK = "https://play.google.com/store/apps/details?id=" + PROMOTED;
    /**
     * Ends with the encoded content key, so the clicked item's name is appended as its value, for
     * example "yes" or "more-info".
     */
    static final String REFERRER = "&referrer=utm_source%3Ddorrarix.appstats%26utm_medium%3Dpromo%26utm_content%3D";

    @Test
    public void thePromoIsShownAndGetItOpensTheLinkWithTheReferrer() {
        Screens.device();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Events events = new Events();
        // A fresh store with a 24-hour interval, so this first attempt still asks the server.
        notifier(activity, "promo-ds", 24, events).attemptToShowPopup(activity);

        // Waits until the dialog is both created and showing.
        AlertDialog dialog = waitForDialog();
        View window = dialog.getWindow().getDecorView();
        assertNotNull(Screens.findText(window, "New from us"));
        assertNotNull(Screens.findText(window, "Sky Weather"));
        // The stub server's initial promo has id 1, and the listener hears it was shown.
        assertEquals(List.of("shown 1"), events.list);

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        // "Get it" is the positive button, and it appends "yes" to the referrer.
        assertEquals(LINK + REFERRER + "yes", opened.getDataString());
        assertEquals(List.of("shown 1", "clicked 1 yes"), events.list);
    }

    @Test
    public void moreInfoAlsoOpensTheLinkAndNoOpensNothing() {
        Screens.device();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Events events = new Events();
        // An interval of 0 asks the server on every attempt.
        PromoNotifier promo = notifier(activity, "promo-ds", 0, events);
        promo.attemptToShowPopup(activity);
        waitForDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The neutral button also opens the link, with "more-info" as the clicked item.
        assertEquals(LINK + REFERRER + "more-info", shadowOf(activity).getNextStartedActivity().getDataString());

        // Switches the server to promo 2, live, so the next attempt has a new promo to show.
        StubServer.setPromo(2, PROMOTED, true);
        promo.attemptToShowPopup(activity);
        Screens.waitFor(() -> events.list.contains("shown 2"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The negative button starts no activity, yet the click is still reported as "no".
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(List.of("shown 1", "clicked 1 more-info", "shown 2", "clicked 2 no"), events.list);
    }

    @Test
    public void theServerIsAskedAgainOnlyAfterTheHoursGiven() {
        Screens.device();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Events daily = new Events();
        PromoNotifier everyDay = notifier(activity, "daily-ds", 24, daily);
        everyDay.attemptToShowPopup(activity);
        Screens.waitFor(() -> daily.list.contains("shown 1"));
        StubServer.setPromo(2, PROMOTED, true);
        // This is asserted without waiting. Within 24 hours of the first check the server is not
        // asked, so promo 2 is never seen and not shown is reported straight away.
        everyDay.attemptToShowPopup(activity);
        assertEquals(List.of("shown 1", "not shown"), daily.list);

        Events always = new Events();
        // A separate store with a 0-hour interval has its own timing, so it sees promo 2 at once
        // and then promo 3 on the next attempt.
        PromoNotifier everyTime = notifier(activity, "always-ds", 0, always);
        everyTime.attemptToShowPopup(activity);
        Screens.waitFor(() -> always.list.contains("shown 2"));
        StubServer.setPromo(3, PROMOTED, true);
        everyTime.attemptToShowPopup(activity);
        Screens.waitFor(() -> always.list.contains("shown 3"));
    }

    @Test
    public void aCheckByTheNotifierOnTheSameStoreCountsAsTheLastCheck() throws Exception {
        Screens.device();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BlockingQueue<JSONObject> replies = new LinkedBlockingQueue<>();
        // A plain Notifier on the same "promo-ds" store and URL; its successful check records the
        // check time in that store.
        new Notifier(activity, "promo-ds", "promo-prefs", URL).checkForUpdate(activity.getApplicationContext(),
                new Notifier.NotifierListener() {
                    @Override
                    public void onSuccess(Context ctx, JSONObject json) {
                        replies.add(json);
                    }

                    @Override
                    public void onError() {
                    }
                });
        assertEquals(1, replies.poll(20, TimeUnit.SECONDS).getInt("id"));

        Events events = new Events();
        notifier(activity, "promo-ds", 24, events).attemptToShowPopup(activity);
        // The 24-hour promo notifier finds that recent check in the shared store and does not ask
        // the server.
        assertEquals(List.of("not shown"), events.list);
    }

    @Test
    public void aPromoAlreadyShownNotLiveOrForAnInstalledAppIsNotShown() {
        Screens.device();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Events events = new Events();
        PromoNotifier promo = notifier(activity, "promo-ds", 0, events);
        promo.attemptToShowPopup(activity);
        Screens.waitFor(() -> events.list.size() == 1);
        // The same promo id 1 a second time is not shown again.
        promo.attemptToShowPopup(activity);
        Screens.waitFor(() -> events.list.size() == 2);

        // A promo that is not live is not shown.
        StubServer.setPromo(2, PROMOTED, false);
        promo.attemptToShowPopup(activity);
        Screens.waitFor(() -> events.list.size() == 3);

        PackageInfo installed = new PackageInfo();
        installed.packageName = PROMOTED;
        installed.applicationInfo = new ApplicationInfo();
        installed.applicationInfo.packageName = PROMOTED;
        // Once the promoted package is installed, even a new live promo 3 is not shown.
        shadowOf(activity.getPackageManager()).installPackage(installed);
        StubServer.setPromo(3, PROMOTED, true);
        promo.attemptToShowPopup(activity);
        Screens.waitFor(() -> events.list.size() == 4);
        assertEquals(List.of("shown 1", "not shown", "not shown", "not shown"), events.list);
    }

    @Test
    public void aServerErrorOrACallerRuleThatDeclinesTellsTheListenerItWasNotShown() {
        Screens.device();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Events events = new Events();
        // A server error is reported as not shown. The failure is cleared afterwards so the next
        // part gets real replies.
        StubServer.setFailure(500);
        notifier(activity, "promo-ds", 0, events).attemptToShowPopup(activity);
        Screens.waitFor(() -> events.list.size() == 1);
        StubServer.setFailure(0);

        // A caller's shouldShowPopup that refuses the promoted package leads to not shown, and no
        // dialog is created.
        PromoNotifier declining = new PromoNotifier(activity, "promo-ds", "promo-prefs", URL, 0) {
            @Override
            protected boolean shouldShowPopup(JSONObject appJson) {
                return !appJson.optString("package_name").equals(PROMOTED);
            }
        };
        declining.setListener(events);
        declining.attemptToShowPopup(activity);
        Screens.waitFor(() -> events.list.size() == 2);
        assertEquals(List.of("not shown", "not shown"), events.list);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void withNotificationsTurnedOffNothingIsAskedOrShown() {
        Screens.device();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Events events = new Events();
        PromoNotifier promo = notifier(activity, "promo-ds", 0, events);
        // With notifications off, the listener is never called, unlike every other refusal in this
        // file.
        promo.getPrefs(activity).setNotificationsEnabled(false);
        promo.attemptToShowPopup(activity);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(), events.list);
        // A new data store on the same name shows that no check time was written, so the server
        // was never asked.
        assertFalse(new dorrarix.util.SharedPrefDataStore(activity, "promo-ds").containsKey("lastCheck"));
    }

    private static PromoNotifier notifier(Activity activity, String dataStoreName, int hours, Events events) {
        PromoNotifier promo = new PromoNotifier(activity, dataStoreName, "promo-prefs", URL, hours);
        promo.setListener(events);
        return promo;
    }

    private static AlertDialog waitForDialog() {
        // Requires isShowing as well, since the latest dialog may exist before it is shown.
        Screens.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The caller's listener, in the order it was told. */
    static class Events implements PromoNotifier.PromoNotifierListener {
        /**
         * Synchronized because listener calls arrive from the fetch's callbacks while the test
         * polls the list.
         */
        final List<String> list = Collections.synchronizedList(new ArrayList<String>());

        @Override
        public void popupShown(int promoId) {
            list.add("shown " + promoId);
        }

        @Override
        public void popupNotShown() {
            list.add("not shown");
        }

        @Override
        public void itemClicked(int promoId, String clickedItem) {
            list.add("clicked " + promoId + " " + clickedItem);
        }
    }
}

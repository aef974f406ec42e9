/*
 * Drives PrefsActivity, both opened from Home (through the toolbar menu or the API-blocked banner)
 * and on its own. Each preference is checked by what it stores, the services it starts or stops,
 * and the alarm it schedules. When Settings is opened from Home, the test pauses and stops Home by
 * hand, then gives it Settings' result and restarts it to inspect Home afterwards. choose opens a
 * list preference by tapping its current value and then taps a choice in the new dialog.
 * startedService and stoppedService each take one queued service intent per call, which is why
 * they are used inside waits.
 */
package dorrarix.appstats.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.widget.Toolbar;
import android.text.format.DateUtils;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import com.appstats.android.R;

import dorrarix.HttpClientRunner;
import dorrarix.appstats.Screens;
import dorrarix.appstats.helper.data.PrefsDataStore;
import dorrarix.appstats.services.PollingSchedulerService;
import dorrarix.appstats.widget.UpdateWidgetService;

/**
 * Settings: opened from Home's menu item or the API-blocked banner; polling, its interval, Wi-Fi
 * only, the rating precision, the version line and the link preferences.
 */
@RunWith(HttpClientRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class SettingsTest {

    @Test
    public void menuItemOpensSettingsWherePrecisionReformatsTheListAndUpdatesWidgets() {
        Application app = Screens.device();
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        View homeScreen = home.get().getWindow().getDecorView();
        // ★4.43 shows the rating with two decimals, the precision set before the test changes it
        // to one.
        Screens.waitFor(homeScreen, () -> Screens.findText(homeScreen, "★4.43") != null);

        ((Toolbar) home.get().findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.settings, 0);
        // The captured intent builds PrefsActivity and is later passed back to Home together with
        // Settings' result.
        Intent opened = shadowOf(home.get()).getNextStartedActivity();
        home.pause().stop();
        PrefsActivity settings = Robolectric.buildActivity(PrefsActivity.class, opened).setup().get();
        View screen = settings.getWindow().getDecorView();
        assertEquals("Settings", ((Toolbar) settings.findViewById(R.id.toolbar)).getTitle());

        // Picking 0.0 instead of 0.00 drops a decimal and starts UpdateWidgetService; Home later
        // shows the same rating as ★4.4.
        choose(screen, "0.00", "0.0");
        assertNotNull(Screens.findText(screen, "0.0"));
        assertEquals(UpdateWidgetService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        settings.onBackPressed();
        // Home receives Settings' result before it restarts, so on resume it shows the list with
        // the new precision.
        shadowOf(home.get()).receiveResult(opened, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        home.restart().resume();
        Screens.waitFor(homeScreen, () -> Screens.findText(homeScreen, "★4.4") != null);
        assertNull(Screens.findText(homeScreen, "★4.43"));
    }

    @Test
    public void apiBlockedBannerOpensSettingsWhereTurningPollingOnReleasesTheBlock() {
        Application app = Screens.device();
        // isRunning is static, so each polling test sets it itself instead of inheriting a value
        // from an earlier test.
        PollingSchedulerService.isRunning = false;
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        View homeScreen = home.get().getWindow().getDecorView();
        // What AppStatsRunnable.onBlockedError does when the store answers 503.
        PrefsDataStore prefs = new PrefsDataStore(app, "dorrarix.appstats_preferences");
        prefs.setApiCallBlocked(true);
        prefs.setPollingMode(false);
        String banner = app.getString(R.string.error_api_call_blocked);
        Screens.waitFor(homeScreen, () -> Screens.findText(homeScreen, banner) != null);

        // Tapping the banner starts PrefsActivity; the captured intent shows which screen was
        // asked for.
        Screens.tap(homeScreen, banner);
        Intent opened = shadowOf(home.get()).getNextStartedActivity();
        assertEquals(PrefsActivity.class.getName(), opened.getComponent().getClassName());
        home.pause().stop();
        PrefsActivity settings = Robolectric.buildActivity(PrefsActivity.class, opened).setup().get();
        View screen = settings.getWindow().getDecorView();
        // Turning polling on also clears the block and starts PollingSchedulerService, which the
        // next three checks confirm.
        Screens.tap(screen, app.getString(R.string.pref_polling_title));

        assertTrue(prefs.isPollingModeOn());
        assertFalse(prefs.isApiCallBlocked());
        Screens.waitFor(() -> startedService(app, PollingSchedulerService.class));
        settings.onBackPressed();
        home.restart().resume();
        assertNull(Screens.findText(homeScreen, banner));
    }

    @Test
    public void pollingOffStopsTheSchedulerAndTheIntervalReschedulesItsAlarm() {
        Application app = Screens.device();
        // With the scheduler marked running, turning polling off must stop it.
        PollingSchedulerService.isRunning = true;
        PrefsActivity settings = Robolectric.buildActivity(PrefsActivity.class).setup().get();
        View screen = settings.getWindow().getDecorView();

        Screens.tap(screen, app.getString(R.string.pref_polling_title));
        assertFalse(new PrefsDataStore(app, "dorrarix.appstats_preferences").isPollingModeOn());
        Screens.waitFor(() -> stoppedService(app, PollingSchedulerService.class));

        // The interval starts at 1 hour, and each pick reschedules the alarm: 30 minutes gives
        // 1,800,000 ms and 2 hours gives 7,200,000 ms.
        choose(screen, "1 hour", "30 minutes");
        assertNotNull(Screens.findText(screen, "30 minutes"));
        assertEquals(30 * DateUtils.MINUTE_IN_MILLIS, pollingInterval(app));
        choose(screen, "30 minutes", "2 hours");
        assertNotNull(Screens.findText(screen, "2 hours"));
        assertEquals(120 * DateUtils.MINUTE_IN_MILLIS, pollingInterval(app));
    }

    @Test
    public void wifiOnlyStopsPollingOffWifiAndRestartsItWhenTurnedOff() {
        Application app = Screens.device();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Wi-Fi is set disconnected and mobile connected, so the device is online but not on
        // Wi-Fi.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        PollingSchedulerService.isRunning = true;
        PrefsActivity settings = Robolectric.buildActivity(PrefsActivity.class).setup().get();
        View screen = settings.getWindow().getDecorView();
        String wifiOnly = app.getString(R.string.pref_poll_wifi_only_title);

        // Turning Wi-Fi only on while off Wi-Fi stops the running scheduler.
        Screens.tap(screen, wifiOnly);
        assertTrue(new PrefsDataStore(app, "dorrarix.appstats_preferences").isPollWifiOnly());
        Screens.waitFor(() -> stoppedService(app, PollingSchedulerService.class));

        // Marking the scheduler stopped lets turning Wi-Fi only off start it again.
        PollingSchedulerService.isRunning = false;
        Screens.tap(screen, wifiOnly);
        assertFalse(new PrefsDataStore(app, "dorrarix.appstats_preferences").isPollWifiOnly());
        Screens.waitFor(() -> startedService(app, PollingSchedulerService.class));
    }

    @Test
    public void versionLineAndLinksThatOpenTheirPageAndLeaveSettings() {
        Application app = Screens.device();
        PrefsActivity settings = Robolectric.buildActivity(PrefsActivity.class).setup().get();
        View screen = settings.getWindow().getDecorView();
        assertNotNull(Screens.findText(screen, "Version 1.0 (1)"));

        // Each link starts its page and finishes Settings, so a fresh PrefsActivity is built for
        // the second link.
        Screens.tap(screen, app.getString(R.string.pref_web_link_title));
        Intent page = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("http://appmaker.example", page.getDataString());
        assertTrue(settings.isFinishing());

        settings = Robolectric.buildActivity(PrefsActivity.class).setup().get();
        Screens.tap(settings.getWindow().getDecorView(), app.getString(R.string.pref_get_support_title));
        // The mail intent is read from the application's started activities rather than from the
        // Settings activity's own.
        Intent mail = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("feedback@appmaker.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(settings.isFinishing());
    }

    /** Opens the list preference shown as current and picks choice in its dialog. */
    private static void choose(View screen, String current, String choice) {
        // The dialog that was latest before the tap is kept, so the wait can tell a newly opened
        // dialog from an older one.
        Dialog before = ShadowDialog.getLatestDialog();
        Screens.tap(screen, current);
        Screens.waitFor(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
        Screens.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), choice);
        // Waiting until the dialog closes makes sure the choice has been applied before the caller
        // asserts.
        Screens.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    private static boolean startedService(Application app, Class<?> service) {
        // getNextStartedService removes the intent it returns, so inside a wait, repeated calls
        // step past earlier starts until the wanted service appears.
        Intent started = shadowOf(app).getNextStartedService();
        return started != null && service.getName().equals(started.getComponent().getClassName());
    }

    private static boolean stoppedService(Application app, Class<?> service) {
        Intent stopped = shadowOf(app).getNextStoppedService();
        return stopped != null && service.getName().equals(stopped.getComponent().getClassName());
    }

    private static long pollingInterval(Application app) {
        // The interval of the next scheduled alarm, in milliseconds, as set by the polling
        // interval preference.
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().interval;
    }
}

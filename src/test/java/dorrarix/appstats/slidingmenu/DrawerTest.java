/*
 * Checks MainActivity's navigation drawer on a tall screen. Switching between the device's Google
 * accounts in the drawer header reloads the watched-app list for that account. Each link item
 * starts a VIEW intent with its expected URI. Settings starts PrefsActivity for result with
 * request code 2, and Support & Feedback shows SupportFragment. The last test, on a dense screen,
 * checks that the slider keeps its dimension width, narrower than the window. setUp grants the
 * accounts permission and clears the cached watched list before each test.
 */
package dorrarix.appstats.slidingmenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Intent;
import android.view.View;

import com.appstats.android.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import dorrarix.HttpClientRunner;
import dorrarix.appstats.Screens;
import dorrarix.appstats.activities.MainActivity;
import dorrarix.appstats.activities.PrefsActivity;
import dorrarix.appstats.fragments.SupportFragment;
import dorrarix.appstats.global.AppStatsCacher;
import dorrarix.appstats.helper.data.AppStatsAccountManager;
import dorrarix.global.DorrarixConstants;

/** Job 11: the drawer's account header and its link items. */
@RunWith(HttpClientRunner.class)
@Config(qualifiers = "w411dp-h2000dp")
public class DrawerTest {

    /**
     * A second Google account, besides the one the drawer header shows first.
     */
    private static final String OTHER = "other@example.com";

    private Application app;

    @Before
    public void setUp() {
        app = Screens.device();
        // Granted so the app may read the device's accounts.
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        // Clears the cached watched list, so each test loads its list afresh.
        AppStatsCacher.clearWatching(app);
    }

    @Test
    public void switchingTheAccountReloadsTheWatchedListForIt() {
        AccountManager accounts = AccountManager.get(app);
        // One Google account and one of another type; only the Google one is expected in the list.
        shadowOf(accounts).addAccount(new Account(OTHER, "com.google"));
        shadowOf(accounts).addAccount(new Account("someone@work.example", "com.example.work"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View screen = main.getWindow().getDecorView();
        // The default account's list is loaded once this stub app name appears.
        Screens.waitFor(screen, () -> Screens.findText(screen, "Garden Solitaire Plus") != null);

        // The header's account opens the list of the device's Google accounts.
        Screens.tap(screen, Screens.ACCOUNT);
        Screens.waitFor(screen, () -> Screens.findText(screen, OTHER) != null);
        assertNull(Screens.findText(screen, "someone@work.example"));

        // The other account has no watched apps, so the list must show no_apps_found and none of
        // the first account's apps.
        Screens.tap(screen, OTHER);
        String none = app.getString(R.string.no_apps_found);
        Screens.waitFor(screen, () -> Screens.findText(screen, none) != null);
        assertNull(Screens.findText(screen, "Sky Weather"));
        // The choice is stored as the current account.
        assertEquals(OTHER, new AppStatsAccountManager().getCurrentAccount(app));

        // Tapping the header, which now shows the other account, reopens the account list. There
        // the first account can be chosen again.
        Screens.tap(screen, OTHER);
        Screens.waitFor(screen, () -> Screens.findText(screen, Screens.ACCOUNT) != null);
        Screens.tap(screen, Screens.ACCOUNT);
        Screens.waitFor(screen, () -> Screens.findText(screen, "Garden Solitaire Plus") != null);
        assertNotNull(Screens.findText(screen, "Sky Weather"));
        assertEquals(Screens.ACCOUNT, new AppStatsAccountManager().getCurrentAccount(app));
    }

    @Test
    public void linkItemsSendTheirIntents() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View drawer = main.getDrawer().getRecyclerView();
        ShadowActivity shadow = shadowOf(main);

        // Each label paired with the exact URI its VIEW intent must carry.
        String[][] links = {
                {"News & Updates", "http://blog.vendor.example"},
                {"Play Store", DorrarixConstants.MARKET_DORRARIX_URI.toString()},
                {"HD Widgets", DorrarixConstants.MARKET_HDWIDGETS_URI.toString()},
                {"DayFrame", DorrarixConstants.MARKET_DAYFRAME_URI.toString()},
                {"CloudSkipper", DorrarixConstants.MARKET_CLOUDSKIPPER_URI.toString()}};
        for (String[] link : links) {
            Screens.tap(drawer, link[0]);
            Intent sent = shadow.getNextStartedActivity();
            // The label is the assertion message, so a failure names the item.
            assertEquals(link[0], Intent.ACTION_VIEW, sent.getAction());
            assertEquals(link[0], link[1], sent.getDataString());
        }

        Screens.tap(drawer, "Settings");
        ShadowActivity.IntentForResult settings = shadow.getNextStartedActivityForResult();
        assertEquals(PrefsActivity.class.getName(), settings.intent.getComponent().getClassName());
        // Request code 2 is what the activity receives back with the settings result.
        assertEquals(2, settings.requestCode);

        Screens.tap(drawer, "Support & Feedback");
        // The fragment is shown by a transaction that may run later, so the test waits for it.
        Screens.waitFor(() -> main.getTopFragment() instanceof SupportFragment);
        assertTrue(main.getTopFragment().isVisible());
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp-xxhdpi")
    public void theDrawerKeepsItsWidthOnADenseScreen() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View slider = main.getDrawer().getSlider();
        // At xxhdpi one dp is three pixels, so the window is 1233 px wide. The slider must keep
        // its own dimension, not fill that width.
        assertEquals(app.getResources().getDimensionPixelSize(R.dimen.slidingmenu_width), slider.getWidth());
        assertTrue(slider.getWidth() < main.getWindow().getDecorView().getWidth());
    }
}

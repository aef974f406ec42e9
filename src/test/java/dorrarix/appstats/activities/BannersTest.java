/*
 * Drives MainActivity's banner area through stored preference changes and AppStatsUtil broadcasts,
 * and checks by each banner's text on the decor view which banner is showing. setUp grants the
 * account permission before any screen is built. It also reads the two banner strings from
 * resources, so the tests compare against the text the app shows. After each change the tests wait
 * for the screen to catch up instead of asserting at once.
 */
package dorrarix.appstats.activities;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.view.View;

import com.appstats.android.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import dorrarix.HttpClientRunner;
import dorrarix.appstats.Screens;
import dorrarix.appstats.constants.Constants;
import dorrarix.appstats.helper.data.PrefsDataStore;
import dorrarix.appstats.helper.util.AppStatsUtil;

/** Job 12: the banners the app's broadcasts put over the screen. */
@RunWith(HttpClientRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class BannersTest {

    private Application app;
    private String blocked;
    private String noConnection;

    @Before
    public void setUp() {
        // Granting GET_ACCOUNTS here means every Home built by these tests starts with the account
        // permission already held.
        app = Screens.device();
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        blocked = app.getString(R.string.error_api_call_blocked);
        noConnection = app.getString(R.string.no_internet_connection_available);
    }

    private View openHome() {
        // setup() takes MainActivity through create, start and resume, so the returned decor view
        // is the attached hierarchy that findText searches.
        return Robolectric.buildActivity(MainActivity.class).setup().get().getWindow().getDecorView();
    }

    @Test
    public void eachBroadcastShowsItsBannerAndTheReleaseRemovesIt() {
        View screen = openHome();
        PrefsDataStore prefs = new PrefsDataStore(app, Constants.PREF_FILE_NAME);

        // The blocked banner follows the stored flag alone: setting it shows the banner and
        // clearing it hides it, with no AppStatsUtil broadcast involved.
        prefs.setApiCallBlocked(true);
        Screens.waitFor(screen, () -> Screens.findText(screen, blocked) != null);
        prefs.setApiCallBlocked(false);
        Screens.waitFor(screen, () -> Screens.findText(screen, blocked) == null);

        // The unknown-error banner shows the message it is given, so the test looks for that exact
        // sentence; the release broadcast removes it, as it does the connection banner below.
        AppStatsUtil.announceUnknownError(app, "The store page could not be read");
        Screens.waitFor(screen, () -> Screens.findText(screen, "The store page could not be read") != null);
        AppStatsUtil.announceApiCallReleased(app);
        Screens.waitFor(screen, () -> Screens.findText(screen, "The store page could not be read") == null);

        AppStatsUtil.announceOnConnectionError(app);
        Screens.waitFor(screen, () -> Screens.findText(screen, noConnection) != null);
        AppStatsUtil.announceApiCallReleased(app);
        Screens.waitFor(screen, () -> Screens.findText(screen, noConnection) == null);
    }

    @Test
    public void aBlockSetWhileAwayShowsAtStartAndHoldsTheOnlyBannerPlace() {
        // The flag is stored before Home exists, so the banner must come from what Home reads at
        // start, not from a change it saw happen.
        new PrefsDataStore(app, Constants.PREF_FILE_NAME).setApiCallBlocked(true);
        View screen = openHome();
        Screens.waitFor(screen, () -> Screens.findText(screen, blocked) != null);

        AppStatsUtil.announceOnConnectionError(app);
        AppStatsUtil.announceUnknownError(app, "The store page could not be read");
        // An always-true condition only gives the two broadcasts a chance to be handled before the
        // absence checks. Waiting for the texts to be absent would pass at once and prove nothing.
        Screens.waitFor(() -> true);
        assertNull(Screens.findText(screen, noConnection));
        assertNull(Screens.findText(screen, "The store page could not be read"));
        // Neither announced banner appears and the blocked one stays, so while the block holds it
        // keeps the single banner place.
        assertNotNull(Screens.findText(screen, blocked));
    }
}

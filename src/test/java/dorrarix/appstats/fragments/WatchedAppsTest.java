/*
 * Drives MainActivity's home screen under Robolectric against the backend that StubServer answers
 * for. It checks the watched apps the screen lists and each row's details, a pull-to-refresh
 * picking up an app watched meanwhile, the no-apps and failure views, and the list kept in the
 * cache file. Before each test, setUp prepares the device through Screens, grants GET_ACCOUNTS and
 * empties AppStatsCacher's static watched list, so one test's list never shows in the next. The
 * list arrives from a background request, so each test opens the screen with openHome and polls
 * with Screens.waitFor until the expected text is drawn. Tests that stop StubServer start it again
 * in a finally block.
 */
package dorrarix.appstats.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.appstats.android.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;

import dorrarix.HttpClientRunner;
import dorrarix.appstats.AppStatsAppImpl;
import dorrarix.appstats.Screens;
import dorrarix.appstats.activities.MainActivity;
import dorrarix.appstats.constants.Constants;
import dorrarix.appstats.global.AppStatsCacher;
import dorrarix.appstats.helper.data.AppStatsAccountManager;
import dorrarix.appstats.helper.data.PrefsCacheStore;
import dorrarix.appstats.helper.network.ServerManager;
import dorrarix.appstats.helper.util.AppStatsUtil;
import dorrarix.appstats.model.App;
import stubserver.StubServer;

/** Job 2: Home lists the account's watched apps from the backend. */
@RunWith(HttpClientRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class WatchedAppsTest {

    /**
     * The application Screens.device() returns; tests read string resources from it, shadow it and
     * pass it to ServerManager.
     */
    private Application app;

    @Before
    public void setUp() {
        // This assignment comes first because every later line of setUp and each test works on
        // this application.
        app = Screens.device();
        // Granted before any activity starts, so code that reads the device's accounts is not
        // refused.
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        // The watched list is kept in a static across tests; this device has seen none yet.
        AppStatsCacher.clearWatching(app);
    }

    /**
     * setup() takes MainActivity through create, start and resume; the decor view is returned so
     * tests can search the whole window, fragment list included, for text.
     */
    private View openHome() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        return main.getWindow().getDecorView();
    }

    /** The list row that shows the app's name. */
    private static View row(View screen, String name) {
        // Screens.findText returns the view that shows the name, or null when the name is absent;
        // a null here makes getId throw, which fails the test.
        View view = Screens.findText(screen, name);
        // The loop has no other stop, so the name must sit inside a view with id appName.
        while (view.getId() != R.id.appName) {
            view = (View) view.getParent();
        }
        // Climbing on until the parent is appSummaryList returns that list's direct child, the
        // whole row, so findViewById on it reaches companyName, price and the other fields.
        while (((View) view.getParent()).getId() != R.id.appSummaryList) {
            view = (View) view.getParent();
        }
        return view;
    }

    /**
     * A missing id makes findViewById return null and the cast call throw, failing the test.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void homeShowsEachWatchedAppWithItsDetails() {
        View screen = openHome();
        // Waiting on one name shows the response has been bound; the rows checked below come from
        // that same response.
        Screens.waitFor(screen, () -> Screens.findText(screen, "Garden Solitaire Plus") != null);

        View free = row(screen, "Sky Weather");
        assertEquals("Cloudline Labs", text(free, R.id.companyName));
        assertEquals(app.getString(R.string.free), text(free, R.id.price));
        assertEquals("1M+", text(free, R.id.installCount));
        assertEquals("#1", text(free, R.id.rank));
        // Rating values vary, so only their shape is checked: a star, one digit, a dot and two
        // digits, as in ★4.25; the overall rating has the same shape in parentheses, as in (4.25).
        assertTrue(text(free, R.id.dailyRating).matches("★\\d\\.\\d\\d"));
        assertTrue(text(free, R.id.overallRating).matches("\\(\\d\\.\\d\\d\\)"));
        assertEquals(View.VISIBLE, free.findViewById(R.id.eventIcon).getVisibility());

        View paid = row(screen, "Garden Solitaire Plus");
        assertEquals("Quiet Deck Games", text(paid, R.id.companyName));
        // A paid row shows the bare amount 0.99, while the free row above shows the free string
        // resource.
        assertEquals("0.99", text(paid, R.id.price));
        assertEquals("50K+", text(paid, R.id.installCount));
        // Sky Weather Pro only has to be listed; its row is not inspected.
        assertNotNull(Screens.findText(screen, "Sky Weather Pro"));
    }

    @Test
    public void pullToRefreshShowsAnAppWatchedMeanwhile() throws Exception {
        View screen = openHome();
        Screens.waitFor(screen, () -> Screens.findText(screen, "Garden Solitaire Plus") != null);

        // Meanwhile the account starts watching Rain Radar, through the call the add screen makes.
        boolean[] watched = {false};
        // The open screen is not updated by this call, as the assertNull below checks, so Rain
        // Radar can only appear after a refresh.
        new ServerManager().watchApp((AppStatsAppImpl) app, "com.example.rainradar",
                new ServerManager.OnWatchAppsListener() {
                    @Override
                    public void onSuccess(App added) {
                        // Set on the listener's callback; onFailure leaves it false, so a failed
                        // call never satisfies the wait below.
                        watched[0] = true;
                    }

                    @Override
                    public void onFailure(int errCode, String errText) {
                    }
                });
        // The anonymous listener and this lambda may only capture effectively final locals, so the
        // flag lives in a one-element array.
        Screens.waitFor(() -> watched[0]);
        assertNull(Screens.findText(screen, "Rain Radar"));

        // pullDown both drags the layout and calls its refresh listener, which loads the list
        // again.
        pullDown(screen.findViewById(R.id.swipeContainer));
        Screens.waitFor(screen, () -> Screens.findText(screen, "Rain Radar") != null);
        // The refreshed list still holds the apps loaded before, not only the new one.
        assertNotNull(Screens.findText(screen, "Sky Weather"));
    }

    /**
     * A finger dragging the list down from its top and letting go. The spinner then runs an
     * animation that calls the refresh listener at its end; Robolectric draws no frames, so that
     * end is played here by calling the listener the layout holds.
     */
    private static void pullDown(SwipeRefreshLayout list) throws Exception {
        // Every event shares the down time start, so the layout reads them as one gesture.
        long start = SystemClock.uptimeMillis();
        // The touch runs down the horizontal middle of the layout; its width follows the screen
        // qualifier in @Config.
        float x = list.getWidth() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, x, 10, 0));
        // Ten moves, 10 ms apart and 80 px lower each: y runs 90, 170 and on up to 810, an 800 px
        // drag, long enough that the layout starts refreshing, as checked below.
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(start, start + i * 10, MotionEvent.ACTION_MOVE, x, 10 + i * 80, 0));
        }
        // Letting go at the last move's y, 810, 120 ms after the down, ends the gesture.
        list.dispatchTouchEvent(MotionEvent.obtain(start, start + 120, MotionEvent.ACTION_UP, x, 810, 0));
        // Fails early if the drag did not start a refresh, before the listener is called by hand.
        assertTrue(list.isRefreshing());
        // The layout offers no getter for its listener, so reflection reads the private field; a
        // support library naming it differently makes getDeclaredField throw NoSuchFieldException.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(list)).onRefresh();
    }

    @Test
    public void anAccountWatchingNothingSeesNoAppsFound() {
        // Adds an account that watches no apps and makes it the current account before the home
        // screen opens.
        shadowOf(AccountManager.get(app)).addAccount(new Account("new@example.com", "com.google"));
        new AppStatsAccountManager().setCurrentAccountName(app, "new@example.com");

        View screen = openHome();
        String none = app.getString(R.string.no_apps_found);
        Screens.waitFor(screen, () -> Screens.findText(screen, none) != null);
        assertNull(Screens.findText(screen, "Sky Weather"));
    }

    @Test
    public void unreachableBackendShowsTheFailure() {
        // With the server stopped the request cannot connect.
        StubServer.stop();
        try {
            View screen = openHome();
            TextView failure = screen.findViewById(R.id.failureView);
            // Only that the failure view shows with some text is checked; the message comes from
            // the connection error, and getFailureMessage, checked at the end of this file,
            // decides it.
            Screens.waitFor(screen, () -> failure.isShown() && failure.getText().length() > 0);
            assertNull(Screens.findText(screen, "Sky Weather"));
        } finally {
            // Restarted in finally so a failed assertion does not leave later tests without a
            // server.
            StubServer.start();
        }
    }

    /** An error status comes with no message: the failure view says the apps could not be loaded. */
    @Test
    public void backendErrorStatusShowsTheFailure() {
        // A 500 with no message is the case getFailureMessage, checked below, maps to null.
        StubServer.setFailure(500);
        View screen = openHome();
        TextView failure = screen.findViewById(R.id.failureView);
        // Waits only for the view to show; its text is compared once it is visible.
        Screens.waitFor(screen, failure::isShown);
        assertEquals(app.getString(R.string.apps_not_loaded), failure.getText().toString());
        assertNull(Screens.findText(screen, "Sky Weather"));
    }

    @Test
    public void watchedListKeptFromTheLastRunShowsWhileTheBackendIsDown() {
        View first = openHome();
        Screens.waitFor(first, () -> Screens.findText(first, "Garden Solitaire Plus") != null);

        // The app's process ends: what it held in memory is gone, its cache file stays.
        PrefsCacheStore cache = new PrefsCacheStore(app, Constants.CACHE_FILE_NAME);
        // The kept list is read before clearWatching and stored back after it, so the cache file
        // holds the first run's list while the in-memory one is cleared.
        String kept = cache.getWatchedAppList();
        AppStatsCacher.clearWatching(app);
        cache.storeWatchedAppList(kept);

        // From here the backend is down, so whatever the second screen lists comes from the cache
        // file.
        StubServer.stop();
        try {
            View screen = openHome();
            Screens.waitFor(screen, () -> Screens.findText(screen, "Garden Solitaire Plus") != null);
            // The kept list is shown as it is; no request is sent whose failure would replace it.
            long later = System.currentTimeMillis() + 1000;
            Screens.waitFor(() -> System.currentTimeMillis() > later);
            assertFalse(screen.findViewById(R.id.failureView).isShown());
            assertNotNull(Screens.findText(screen, "Sky Weather"));
        } finally {
            StubServer.start();
        }
    }

    @Test
    public void failureMessagesNameALostConnectionAndPassOthersOn() {
        // Codes 0, 1 and 111 map to the no-connection string whatever text they carry, null
        // included; 404 passes its own text through; 500 with no text gives null.
        String noConnection = app.getString(R.string.no_internet_connection_available);
        assertEquals(noConnection, AppStatsUtil.getFailureMessage(app, 0, "Connection reset"));
        assertEquals(noConnection, AppStatsUtil.getFailureMessage(app, 1, null));
        assertEquals(noConnection, AppStatsUtil.getFailureMessage(app, 111, "NetworkError"));
        assertEquals("Not Found", AppStatsUtil.getFailureMessage(app, 404, "Not Found"));
        assertNull(AppStatsUtil.getFailureMessage(app, 500, null));
    }
}

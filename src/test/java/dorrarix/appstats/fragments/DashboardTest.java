package dorrarix.appstats.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MenuItem;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import dorrarix.HttpClientRunner;
import dorrarix.appstats.AppStatsAppImpl;
import dorrarix.appstats.Screens;
import dorrarix.appstats.activities.MainActivity;
import dorrarix.appstats.constants.Constants;
import dorrarix.appstats.global.AppStatsCacher;
import dorrarix.appstats.helper.data.PrefsCacheStore;
import dorrarix.appstats.helper.network.ServerManager;
import dorrarix.appstats.ui.BaseChartView;
import stubserver.StubServer;

import com.appstats.android.R;

/** Job 5: an app's dashboard, opened from a row, with its menu's Watch and View in Play Store. */
@RunWith(HttpClientRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class DashboardTest {

    private MainActivity mMain;
    private View mScreen;

    @Before
    public void setUp() {
        Screens.device();
        // As at a fresh start: no watched list in memory and no limit from the backend yet.
        AppStatsCacher.clearWatching(RuntimeEnvironment.getApplication());
        AppStatsCacher.setMaxWatched(0);
        mMain = Screens.home("Sky Weather Pro").get();
        mScreen = mMain.getWindow().getDecorView();
    }

    @Test
    public void aRowOpensTheDashboardOfTheApp() {
        Screens.tap(mScreen, "Sky Weather Pro");
        Screens.waitFor(mScreen, () -> Screens.findText(dashboard(), "Daily Rating") != null
                && Screens.findText(dashboard(), "3.3.0") != null);
        View dashboard = dashboard();

        // Overall rating, the daily average and difference tables, the rankings, and today's
        // events: the overall rank and the version changed today.
        for (String shown : Arrays.asList("Cloudline Labs", "4.54", "1 day", "7 days", "Category Rank", "#1",
                "Daily Rank", "Top Apps (Paid)", "from #3", "App Update", "from 3.2.0")) {
            assertNotNull(shown + " in " + Screens.visibleText(dashboard), Screens.findText(dashboard, shown));
        }
        assertTrue(dashboard.findViewById(R.id.dailyAvgRow5).isShown());

        // The two chart cards redraw for the duration picked.
        View ratingCard = dashboard.findViewById(R.id.ratingChartCardView);
        View rankingCard = dashboard.findViewById(R.id.categoryRankingChartCardView);
        ratingCard.findViewById(R.id.rb3Months).performClick();
        rankingCard.findViewById(R.id.rbAll).performClick();
        Screens.waitFor(dashboard, () -> !ratingCard.findViewById(R.id.chartProgressBar).isShown()
                && !rankingCard.findViewById(R.id.chartProgressBar).isShown());
        assertEquals(3, ((BaseChartView) ratingCard.findViewById(R.id.ratingChart)).getSelectedDuration());
        assertEquals(-1, ((BaseChartView) rankingCard.findViewById(R.id.categoryRankingChart)).getSelectedDuration());

        // Pulled down, it asks for the app feed again and stops turning when the answer is in.
        SwipeRefreshLayout refresh = dashboard.findViewById(R.id.swipeContainer);
        Screens.pullToRefresh(refresh);
        Screens.waitFor(dashboard, () -> !refresh.isRefreshing());
        assertNotNull(Screens.findText(dashboard, "Sky Weather Pro"));

        // View in Play Store sends the market intent for the app.
        menu(R.id.viewInPlayStore);
        Intent market = shadowOf(mMain).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.example.skyweather.pro", market.getDataString());
    }

    @Test
    public void watchAddsTheAppWithinTheBackendsLimit() {
        openChartApp("2. Garden Solitaire");
        // The limit is the one the backend gives (5 here); the account watches 3 apps.
        Screens.waitFor(() -> AppStatsCacher.getMaxWatched() == 5);

        MenuItem watch = menu(R.id.watchApp);
        assertEquals(mMain.getString(R.string.watched_apps), watch.getTitle().toString());
        assertFalse(watch.isEnabled());
        Screens.waitFor(() -> StubServer.watchedPackages(Screens.ACCOUNT).contains("com.example.gardensolitaire"));
    }

    @Test
    public void watchIsRefusedAtTheBackendsLimit() {
        StubServer.setMaxWatched(3);
        openChartApp("2. Garden Solitaire");
        Screens.waitFor(() -> AppStatsCacher.getMaxWatched() == 3);

        MenuItem watch = menu(R.id.watchApp);
        assertEquals(mMain.getString(R.string.max_limit), ShadowToast.getTextOfLatestToast());
        assertEquals(mMain.getString(R.string.view_watch_app), watch.getTitle().toString());
        assertEquals(3, StubServer.watchedPackages(Screens.ACCOUNT).size());
    }

    @Test
    public void aConflictShowsTheAppWatchedAndAFailedWatchIsUndone() {
        openChartApp("2. Garden Solitaire");
        Screens.waitFor(() -> AppStatsCacher.getMaxWatched() == 5);

        // Another device of the account watches it meanwhile, so the backend answers 409: the app
        // is shown as watched, here and when its dashboard opens again.
        new ServerManager().watchApp((AppStatsAppImpl) mMain.getApplication(), "com.example.gardensolitaire", null);
        Screens.waitFor(() -> StubServer.watchedPackages(Screens.ACCOUNT).contains("com.example.gardensolitaire"));
        assertEquals(mMain.getString(R.string.watched_apps), menu(R.id.watchApp).getTitle().toString());
        mMain.onBackPressed();
        openChartApp("2. Garden Solitaire");
        assertEquals(mMain.getString(R.string.watched_apps), watchItem().getTitle().toString());
        assertFalse(watchItem().isEnabled());

        // The backend fails: the item goes back to Watch App and the app is not taken as watched.
        mMain.onBackPressed();
        openChartApp("2. Unit Converter & Calc");
        StubServer.setFailure(500);
        MenuItem watch = menu(R.id.watchApp);
        Screens.waitFor(mScreen, () -> mMain.getString(R.string.view_watch_app).equals(watch.getTitle().toString()));
        assertTrue(watch.isEnabled());
        assertFalse(new PrefsCacheStore(mMain, Constants.CACHE_FILE_NAME).getWatchedAppList()
                .contains("com.example.unitconverter"));
        StubServer.setFailure(0);
        mMain.onBackPressed();
        Screens.pullToRefresh(((TabsFragment) mMain.getTopFragment()).getSelectedAppFragment().getView()
                .findViewById(R.id.swipeContainer));
        openChartApp("2. Unit Converter & Calc");
        assertEquals(mMain.getString(R.string.view_watch_app), watchItem().getTitle().toString());
        assertTrue(watchItem().isEnabled());
        assertFalse(StubServer.watchedPackages(Screens.ACCOUNT).contains("com.example.unitconverter"));
    }

    /** The dashboard's view, once it is the top screen. */
    private View dashboard() {
        CoreFragment top = mMain.getTopFragment();
        return top instanceof DashboardFragment ? top.getView() : null;
    }

    /** Opens Top Apps from the drawer and, from its chart, the dashboard of the app in the row named row. */
    private void openChartApp(String row) {
        if (!(mMain.getTopFragment() instanceof TopAppsFragment)) {
            Screens.tap(mScreen, "Top Apps");
        }
        Screens.waitFor(mScreen, () -> Screens.findText(mScreen, row) != null);
        Screens.tap(mScreen, row);
        Screens.waitFor(mScreen, () -> dashboard() != null && Screens.findText(dashboard(), "Daily Rating") != null);
    }

    private MenuItem watchItem() {
        return mMain.getTopFragment().getToolbar().getMenu().findItem(R.id.watchApp);
    }

    /** Picks the item of the dashboard's menu, as a tap on it in the toolbar's menu does. */
    private MenuItem menu(int id) {
        MenuItem item = mMain.getTopFragment().getToolbar().getMenu().findItem(id);
        mMain.getTopFragment().getToolbar().getMenu().performIdentifierAction(id, 0);
        Screens.waitFor(() -> true);
        return item;
    }
}

/*
 * Checks the top charts opened from the drawer's Top Apps item. It covers the five tabs with their
 * numbered rows, a reload of the shown list through the selected chart fragment, and the next page
 * being loaded when the end of a short list is in sight. setUp empties each chart list that
 * AppStatsCacher keeps, so every test starts from the backend's answer unless it stores a list of
 * its own. openTopApps sets the activity controller that chart() and the rotation step read, so it
 * must be called first in each test.
 */
package dorrarix.appstats.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import dorrarix.HttpClientRunner;
import dorrarix.appstats.AppStatsAppImpl;
import dorrarix.appstats.Screens;
import dorrarix.appstats.activities.MainActivity;
import dorrarix.appstats.global.AppStatsCacher;
import dorrarix.appstats.helper.network.AuthenticatedJsonRequest;
import dorrarix.appstats.helper.network.ServerManager;
import dorrarix.appstats.model.App;

import com.appstats.android.R;

/** Job 3: the top charts, opened from the drawer's "Top Apps". */
@RunWith(HttpClientRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class TopChartsTest {

    /**
     * The chart keys under which AppStatsCacher keeps each chart's list.
     */
    private static final String[] CHARTS = {"overall:paid", "overall:free", "grossing", "new:paid", "new:free"};

    private Application app;

    @Before
    public void setUp() {
        app = Screens.device();
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        // The chart lists are kept in statics across tests; this device has loaded none yet.
        for (String chart : CHARTS) {
            // A null list for every key means no chart is taken as already loaded.
            AppStatsCacher.setAppList(app, chart, null);
        }
    }

    /**
     * Set by openTopApps. chart() and the rotation read it, so they need openTopApps to have run
     * first.
     */
    private ActivityController<MainActivity> main;

    /**
     * Builds a new activity and taps Top Apps without waiting, so each caller waits for the rows
     * it needs.
     */
    private View openTopApps() {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        View screen = main.get().getWindow().getDecorView();
        Screens.tap(screen, "Top Apps");
        return screen;
    }

    @Test
    public void topAppsShowsFiveChartsWithRankNumbers() {
        View screen = openTopApps();
        Screens.waitFor(screen, () -> Screens.findText(screen, "3. Garden Solitaire Plus") != null);
        assertNotNull(Screens.findText(screen, "1. Sky Weather Pro"));
        assertNotNull(Screens.findText(screen, "2. Unit Converter & Calc"));
        // The five tab labels, one per key in CHARTS.
        for (String tab : new String[]{"TOP PAID", "TOP FREE", "TOP GROSSING", "TOP NEW PAID", "TOP NEW FREE"}) {
            assertNotNull(tab, Screens.findText(screen, tab));
        }

        Screens.tap(screen, "TOP GROSSING");
        Screens.waitFor(screen, () -> Screens.findText(screen, "1. Garden Solitaire") != null);
        assertNotNull(Screens.findText(screen, "4. Garden Solitaire Plus"));
        Screens.tap(screen, "TOP NEW FREE");
        Screens.waitFor(screen, () -> Screens.findText(screen, "1. Rain Radar") != null);
        assertNotNull(Screens.findText(screen, "2. Garden Solitaire"));
    }

    @Test
    public void aReloadOfTheRowsShownShowsTheirNewData() {
        View screen = openTopApps();
        Screens.waitFor(screen, () -> Screens.findText(screen, "1. Sky Weather Pro") != null);
        // The chart's list as a reload brings it: the same apps, the first now under another name.
        List<App> reloaded = AppStatsCacher.getAppList(app, "overall:paid");
        // The copy is renamed and put back in the list, so only the first row's data differs from
        // what is shown.
        App renamed = new App(reloaded.get(0));
        renamed.setAppName("Sky Weather Classic");
        reloaded.set(0, renamed);

        chart().setAppList(reloaded);
        Screens.waitFor(screen, () -> Screens.findText(screen, "1. Sky Weather Classic") != null);
        // The old name gone shows the row was bound again, not left with its earlier text.
        assertNull(Screens.findText(screen, "1. Sky Weather Pro"));
    }

    private AppsFragment chart() {
        return ((TabsFragment) main.get().getTopFragment()).getSelectedAppFragment();
    }

    @Test
    public void reachingTheEndOfTheChartLoadsTheNextPage() {
        // The last run kept the first page of the paid chart, two apps long, as the backend sent it.
        List<App> firstPage = new ArrayList<>();
        // Asks the backend for the paid chart from offset 0 with limit 2, so the listener collects
        // exactly two apps.
        new ServerManager().getApps((AppStatsAppImpl) app, new AuthenticatedJsonRequest(
                        "https://api.stats-service.example:8080/api/v1/charts/overall:paid/?offset=0&limit=2",
                        Screens.ACCOUNT), true,
                new ServerManager.AppsListener() {
                    @Override
                    public void onSuccess(Context ctx, List<App> apps, boolean isFirstPage) {
                        firstPage.addAll(apps);
                    }

                    @Override
                    public void onFailure(Context ctx, int errCode, String errText) {
                    }
                });
        Screens.waitFor(() -> firstPage.size() == 2);
        // Stored as the kept list, so the chart opens with two rows.
        AppStatsCacher.setAppList(app, "overall:paid", firstPage);

        // The two rows leave the end of the list in sight, so the next page is asked for at once.
        View screen = openTopApps();
        Screens.waitFor(screen, () -> Screens.findText(screen, "3. Garden Solitaire Plus") != null);
        assertNotNull(Screens.findText(screen, "1. Sky Weather Pro"));
        assertNotNull(Screens.findText(screen, "2. Unit Converter & Calc"));
        // Three kept apps means the load-more step added the third app to the two stored.
        assertEquals(3, AppStatsCacher.getAppList(app, "overall:paid").size());
        // A first app repeated as row 4 would mean the next page was appended starting over from
        // the start.
        assertNull(Screens.findText(screen, "4. Sky Weather Pro"));

        // Turned, the list keeps one load-more listener beside the FAB's.
        Configuration landscape = new Configuration(main.get().getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        main.configurationChange(landscape);
        RecyclerView list = (RecyclerView) chart().getView().findViewById(R.id.appSummaryList);
        // Reads RecyclerView's private listener list through reflection. Two entries means the
        // turn did not add a second load-more listener.
        assertEquals(2, ReflectionHelpers.<List<?>>getField(list, "mScrollListeners").size());
    }
}

/*
 * Drives MainActivity's navigation drawer under Robolectric to check how categories are picked.
 * Tapping the Apps or Games header lists that group's categories on the main screen, and tapping
 * one there adds it to or removes it from the drawer. A category in the drawer opens its paid and
 * free charts. setUp builds a new activity for each test and keeps both its whole window and the
 * drawer's RecyclerView, so a search can cover either the whole screen or the drawer alone.
 * Loading is asynchronous, so each step waits for its text before the next tap.
 */
package dorrarix.appstats.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.view.View;
import android.widget.CheckedTextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.List;

import dorrarix.HttpClientRunner;
import dorrarix.appstats.Screens;
import dorrarix.appstats.activities.MainActivity;

/**
 * Job 4: categories. The drawer's Apps and Games headers open the list of categories to choose the
 * drawer's ones from; a category in the drawer opens its paid and free charts.
 */
@RunWith(HttpClientRunner.class)
@Config(qualifiers = "w411dp-h2000dp")
public class CategoriesTest {

    /**
     * Kept, not only the activity, so that a test can recreate the activity through it.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private View screen;
    private View drawer;

    @Before
    public void setUp() {
        Application app = Screens.device();
        // Granted before the activity is built, so the permission is already in place when setup
        // runs the lifecycle.
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        screen = main.getWindow().getDecorView();
        // The drawer is searched on its own, so a category name in the drawer can be told from the
        // same name in the category list on screen.
        drawer = main.getDrawer().getRecyclerView();
    }

    @Test
    public void aCategoryPickedUnderAppsShowsInTheDrawerAndOpensItsCharts() {
        // Weather starts outside the drawer, so its later appearance there can only come from the
        // pick below.
        assertNull(Screens.findText(drawer, "Weather"));
        Screens.tap(drawer, "Apps");
        Screens.waitFor(screen, () -> Screens.findText(screen, "Weather") != null);
        assertNotNull(Screens.findText(screen, "Tools"));

        Screens.tap(screen, "Weather");
        Screens.waitFor(drawer, () -> Screens.findText(drawer, "Weather") != null);

        Screens.tap(drawer, "Weather");
        Screens.waitFor(screen, () -> Screens.findText(screen, "1. Sky Weather Pro") != null);
        // The free tab of the Weather category shows Weather apps but not the first app of another
        // chart, so its rows come from this category.
        Screens.tap(screen, "TOP FREE CATEGORY");
        Screens.waitFor(screen, () -> Screens.findText(screen, "2. Rain Radar") != null);
        assertNotNull(Screens.findText(screen, "1. Sky Weather"));
        assertNull(Screens.findText(screen, "1. Unit Converter & Calc"));
    }

    @Test
    public void aCategorysChartsRecreatedByTheSystemOpenOnHome() {
        Screens.tap(drawer, "Apps");
        Screens.waitFor(screen, () -> Screens.findText(screen, "Tools") != null);
        Screens.tap(drawer, "Action");
        Screens.waitFor(screen, () -> Screens.findText(screen, "TOP FREE CATEGORY") != null);

        // Stands in for the system rebuilding the activity. The old window belongs to the
        // destroyed instance, so the wait reads the new instance's decor view.
        controller.recreate();
        View recreated = controller.get().getWindow().getDecorView();
        Screens.waitFor(recreated, () -> Screens.findText(recreated, "Garden Solitaire Plus") != null);
    }

    @Test
    public void gamesHeaderListsTheGameCategoriesWithTheDrawersOnesTicked() {
        Screens.tap(drawer, "Apps");
        Screens.waitFor(screen, () -> Screens.findText(screen, "Weather") != null);
        Screens.tap(drawer, "Games");
        Screens.waitFor(screen, () -> Screens.findText(screen, "Card") != null);
        assertNull(Screens.findText(screen, "Weather"));
        // A ticked CheckedTextView marks a category that is already in the drawer. Action was
        // tapped in the drawer in another test, so it starts there.
        assertTrue(((CheckedTextView) Screens.findText(screen, "Action")).isChecked());
        assertFalse(((CheckedTextView) Screens.findText(screen, "Card")).isChecked());

        // Tapping a ticked category removes it from the drawer.
        Screens.tap(screen, "Action");
        Screens.waitFor(drawer, () -> Screens.findText(drawer, "Action") == null);
        List<String> drawerText = Screens.visibleText(drawer);
        // With Action gone, Adventure directly follows the Games header: index of Games plus one
        // equals index of Adventure.
        assertEquals(drawerText.indexOf("Games") + 1, drawerText.indexOf("Adventure"));
        assertTrue(drawerText.contains("Arcade"));
    }
}

/*
 * Runs the home-screen widget end to end under Robolectric: each test puts apps and ratings in a
 * fresh SQLite database, creates a widget through the shadow AppWidgetManager, opens the
 * configuration screen and taps Done, then reads the views the widget was drawn with. The helpers
 * stand in for the launcher and the system: configure and done record a widget's choice, and
 * update sends the update broadcast and runs the service it starts, which redraws from that stored
 * choice. setUp clears the database singleton so each test starts with no rows. widgetText and
 * widgetColor read the rendered widget back for the asserts.
 */
package dorrarix.appstats.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Color;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import com.appstats.android.R;

import java.lang.reflect.Field;
import java.util.ArrayList;

import dorrarix.HttpClientRunner;
import dorrarix.appstats.Screens;
import dorrarix.appstats.activities.AppStatsActivity;
import dorrarix.appstats.activities.ConfigurationActivity;
import dorrarix.appstats.helper.DatabaseHelper;
import dorrarix.appstats.helper.data.PrefsDataStore;
import dorrarix.appstats.helper.data.SqliteDatabase;
import dorrarix.appstats.model.App;
import dorrarix.appstats.model.Rating;

/**
 * The home-screen widget: placed and configured with an app and a rating type from SQLite, redrawn
 * by its update, opening the app when tapped. Apps and ratings are put in SQLite with
 * DatabaseHelper.insertApp and insertRating, the calls the polling writes them with.
 */
@RunWith(HttpClientRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class WidgetTest {

    /**
     * The device built by Screens.device() in setUp, a new one for each test.
     */
    private Application app;
    /**
     * Opened only after the singleton is cleared, so it belongs to this test's device.
     */
    private DatabaseHelper database;
    /**
     * Its shadow creates the widgets and returns the view each one was drawn into.
     */
    private AppWidgetManager widgets;

    @Before
    public void setUp() throws Exception {
        // The device comes first so the database helper below is built on this test's application.
        app = Screens.device();
        // The database is a static of the app; each test has a new device and so a new file.
        Field instance = SqliteDatabase.class.getDeclaredField("INSTANCE");
        instance.setAccessible(true);
        // With the static set to null, the next getDatabaseHelper builds a new helper instead of
        // returning the previous test's one.
        instance.set(null, null);
        database = SqliteDatabase.getDatabaseHelper(app);
        widgets = AppWidgetManager.getInstance(app);
    }

    @Test
    public void configuredWidgetShowsTheLatestRatingRedrawsOnUpdateAndOpensTheApp() {
        // storeApp returns the id the database assigned, which is the id a rating has to
        // reference.
        int skyWeather = storeApp(101, "com.example.skyweather", "Sky Weather", 1);
        // Stored second with sequence 2; the asserts below expect it in the spinner's second row.
        storeApp(104, "com.example.solitaireplus", "Garden Solitaire Plus", 2);
        // An average of 4.4321 with no votes; the widget is expected to show it to two decimals,
        // as 4.43.
        storeRating(skyWeather, System.currentTimeMillis(), 4.4321, 0, 0);
        int widgetId = shadowOf(widgets).createWidget(AppStateWidgetProvider.class, R.layout.widget_initial_layout);

        ConfigurationActivity configuration = configure(widgetId);
        Spinner apps = configuration.findViewById(R.id.spnAppNameConfiguration);
        Spinner ratingTypes = configuration.findViewById(R.id.spnRatingTypeConfiguration);
        assertEquals("Sky Weather", ((App) apps.getItemAtPosition(0)).getAppName());
        assertEquals("Garden Solitaire Plus", ((App) apps.getItemAtPosition(1)).getAppName());
        assertEquals(2, apps.getCount());
        assertEquals("Average Rating", ratingTypes.getItemAtPosition(0));
        assertEquals("Daily Rating", ratingTypes.getItemAtPosition(1));
        // No selection was changed, so Done takes the first app and the first rating type, Average
        // Rating.
        done(configuration);

        // A finishing screen means the choice was accepted; a refused choice leaves it open, as
        // the next test shows.
        assertTrue(configuration.isFinishing());
        // The default of 0 would show if the result carried no widget id.
        assertEquals(widgetId, shadowOf(configuration).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        assertEquals("Sky Weather", widgetText(widgetId, R.id.tvAppNameWidget));
        assertEquals("4.43", widgetText(widgetId, R.id.tvAppCurrentRatingWidget));

        // Tapping the widget's root view should start the stats screen, read back as the next
        // started activity.
        shadowOf(widgets).getViewFor(widgetId).performClick();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(AppStatsActivity.class.getName(), opened.getComponent().getClassName());

        // A newer rating is only picked up by an update; 4.5 is expected with a trailing zero, as
        // 4.50.
        storeRating(skyWeather, System.currentTimeMillis(), 4.5, 0, 0);
        update(widgetId);
        assertEquals("4.50", widgetText(widgetId, R.id.tvAppCurrentRatingWidget));

        // The intent the widget sent starts the stats screen, which is expected to list the other
        // stored app too, not only the widget's.
        AppStatsActivity stats = Robolectric.buildActivity(AppStatsActivity.class, opened).setup().get();
        View screen = stats.getWindow().getDecorView();
        Screens.waitFor(screen, () -> Screens.findText(screen, "Garden Solitaire Plus") != null);
    }

    @Test
    public void appWithoutRatingsIsRefusedWithItsMessageAndUpdatesShowNotAvailable() {
        // An app with no rating at all, so the widget has nothing to show.
        storeApp(104, "com.example.solitaireplus", "Garden Solitaire Plus", 1);
        int widgetId = shadowOf(widgets).createWidget(AppStateWidgetProvider.class, R.layout.widget_initial_layout);

        ConfigurationActivity configuration = configure(widgetId);
        done(configuration);
        // The refusal is a toast with the app's own string, and the screen stays open.
        assertEquals(app.getString(R.string.error_no_enough_rating), ShadowToast.getTextOfLatestToast());
        assertFalse(configuration.isFinishing());

        // The update still runs for the unconfigured widget: it shows the app's name, N/A for the
        // rating, and a toast with the English message.
        update(widgetId);
        assertEquals("Garden Solitaire Plus", widgetText(widgetId, R.id.tvAppNameWidget));
        assertEquals("N/A", widgetText(widgetId, R.id.tvAppCurrentRatingWidget));
        assertEquals("Sorry, Not enough data of rating.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void dailyRatingIsTheAverageOfTheLatestDaysVotesInDarkTextAndAverageRatingGrey() {
        int skyWeather = storeApp(101, "com.example.skyweather", "Sky Weather", 1);
        long now = System.currentTimeMillis();
        // Two days back: 100 one-star and 100 five-star votes, so 200 votes in all with an average
        // of 4.0.
        storeRating(skyWeather, now - 2 * DateUtils.DAY_IN_MILLIS, 4.0, 100, 100);
        // Since then: 30 more five-star votes and 10 more one-star votes, an average of 4.
        storeRating(skyWeather, now, 4.1, 110, 130);
        // Two widgets on the same app, one set to the daily rating and one left on the average.
        int daily = shadowOf(widgets).createWidget(AppStateWidgetProvider.class, R.layout.widget_initial_layout);
        int average = shadowOf(widgets).createWidget(AppStateWidgetProvider.class, R.layout.widget_initial_layout);

        ConfigurationActivity configuration = configure(daily);
        Spinner ratingTypes = configuration.findViewById(R.id.spnRatingTypeConfiguration);
        // The spinner's own selection, which calls its listener with the selected row on layout.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        try {
            // Row 1 is Daily Rating; the wait below holds until the spinner shows it as the
            // selected row.
            ratingTypes.setSelection(1);
            Screens.waitFor(() -> "Daily Rating".contentEquals(((TextView) ratingTypes.getSelectedView()).getText()));
        } finally {
            // Cleared in finally so the real-selection mode does not carry over into later tests.
            System.clearProperty("robolectric.useRealSpinnerSelection");
        }
        done(configuration);
        // Configured with the defaults, so this widget keeps Average Rating.
        done(configure(average));

        // The daily figure uses only the new votes: (10 × 1 + 30 × 5) / 40 = 160 / 40 = 4.00.
        assertEquals("4.00", widgetText(daily, R.id.tvAppCurrentRatingWidget));
        // The daily rating is drawn in dark text and the average in grey.
        assertEquals(Color.parseColor("#151515"), widgetColor(daily));
        // The average widget shows the latest stored average, 4.1, as 4.10.
        assertEquals("4.10", widgetText(average, R.id.tvAppCurrentRatingWidget));
        assertEquals(Color.parseColor("#A4A4A4"), widgetColor(average));
    }

    @Test
    public void deletedWidgetForgetsItsApp() {
        int skyWeather = storeApp(101, "com.example.skyweather", "Sky Weather", 1);
        storeRating(skyWeather, System.currentTimeMillis(), 4.4321, 0, 0);
        int widgetId = shadowOf(widgets).createWidget(AppStateWidgetProvider.class, R.layout.widget_initial_layout);
        done(configure(widgetId));
        // The preferences file the configuration is expected to keep each widget's choice in.
        PrefsDataStore prefs = new PrefsDataStore(app, "dorrarix.appstats_preferences");
        assertNotNull(prefs.getWidgetInfo(widgetId));

        // The provider is sent the delete broadcast directly, with the id of the widget being
        // removed.
        new AppStateWidgetProvider().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
        assertNull(prefs.getWidgetInfo(widgetId));
    }

    @Test
    public void doneWithNoAppStoredKeepsTheScreenOpen() {
        // The intent is built here rather than through configure, which also waits for a selected
        // row, and an empty list never has one.
        int widgetId = shadowOf(widgets).createWidget(AppStateWidgetProvider.class, R.layout.widget_initial_layout);
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .setClass(app, ConfigurationActivity.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        ConfigurationActivity configuration = Robolectric.buildActivity(ConfigurationActivity.class, intent).setup().get();
        Spinner apps = configuration.findViewById(R.id.spnAppNameConfiguration);
        // Only the adapter is awaited; with no apps it is set but holds no rows.
        Screens.waitFor(configuration.getWindow().getDecorView(), () -> apps.getAdapter() != null);
        assertEquals(0, apps.getCount());

        done(configuration);
        // With nothing to choose, Done neither closes the screen nor stores anything for the
        // widget.
        assertFalse(configuration.isFinishing());
        assertNull(new PrefsDataStore(app, "dorrarix.appstats_preferences").getWidgetInfo(widgetId));
    }

    /** Starts the configuration screen as the launcher does for a new widget, once its lists are filled. */
    private ConfigurationActivity configure(int widgetId) {
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .setClass(app, ConfigurationActivity.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        ConfigurationActivity configuration = Robolectric.buildActivity(ConfigurationActivity.class, intent).setup().get();
        Spinner apps = configuration.findViewById(R.id.spnAppNameConfiguration);
        // Both the adapter and a selected row must be present before a caller reads the spinner
        // rows or taps Done.
        Screens.waitFor(configuration.getWindow().getDecorView(), () -> apps.getAdapter() != null && apps.getSelectedView() != null);
        return configuration;
    }

    /** Taps the action bar's Done icon. */
    private static void done(ConfigurationActivity configuration) {
        ArrayList<View> done = new ArrayList<>();
        // The Done icon is found by its content description, which matches the done string.
        configuration.getWindow().getDecorView().findViewsWithText(done, configuration.getString(R.string.done),
                View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        // Taps the first match; an empty list would throw an IndexOutOfBoundsException here.
        done.get(0).performClick();
    }

    /** The system's periodic update: the provider is told to update, and the service it starts runs. */
    private void update(int widgetId) {
        // Addressed to the provider component, with an id array holding just this widget.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .setComponent(new ComponentName(app, AppStateWidgetProvider.class))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{widgetId}));
        // Called with a condition that is already true; the started services are read only after
        // it returns.
        Screens.waitFor(() -> true);
        // Drains the queue of started services and keeps the last one; if none was started, last
        // stays null and the assert below fails with a NullPointerException.
        Intent started = shadowOf(app).getNextStartedService();
        Intent last = started;
        while (started != null) {
            last = started;
            started = shadowOf(app).getNextStartedService();
        }
        assertEquals(UpdateWidgetService.class.getName(), last.getComponent().getClassName());
        // Runs the service in the test's thread with its own intent, flags 0 and start id 1, so
        // its redraw is done when this returns.
        Robolectric.buildService(UpdateWidgetService.class, last).create().startCommand(0, 1);
    }

    private String widgetText(int widgetId, int viewId) {
        // Finds the view by id inside the widget's rendered layout and returns its text as a
        // String.
        return ((TextView) shadowOf(widgets).getViewFor(widgetId).findViewById(viewId)).getText().toString();
    }

    private int widgetColor(int widgetId) {
        // The rating view's current text colour, compared in the tests with the dark and grey
        // values.
        return ((TextView) shadowOf(widgets).getViewFor(widgetId).findViewById(R.id.tvAppCurrentRatingWidget)).getCurrentTextColor();
    }

    private int storeApp(int id, String packageName, String name, int sequence) {
        App stored = new App();
        stored.setID(id);
        stored.setPackageName(packageName);
        stored.setAppName(name);
        stored.setSequence(sequence);
        // The icon URL is built from the package name, so each app gets its own.
        stored.setIconUrl("//icon.example/" + packageName + ".png");
        database.insertApp(stored);
        // The id is read back by package name instead of returning the id passed in, in case the
        // database assigned another.
        return database.getAppByPackageName(packageName).getID();
    }

    private void storeRating(int appId, long timestamp, double average, int oneStar, int fiveStar) {
        Rating rating = new Rating();
        rating.setAppID(appId);
        rating.setAverageRating(average);
        rating.setOnestarVotes(oneStar);
        rating.setFivestarVotes(fiveStar);
        // The vote total is the sum of the one-star and five-star counts, so the daily test's
        // figures depend only on those two.
        rating.setAverageVotes(oneStar + fiveStar);
        rating.setTimestamp(timestamp);
        database.insertRating(rating);
    }
}

/*
 * Fetches Play Store pages with HttpFetcher.fetch, which returns an HtmlHelper holding the page,
 * and checks what that helper builds from them. The app under test is first stored from its own
 * details page; then the stored copy or the page is changed so that updateAppDetails has
 * differences to write and broadcast. setUp resets the database through Screens before taking the
 * DatabaseHelper, so each test reads only rows it wrote. updateFromEditedPage builds an HtmlHelper
 * by hand from an edited page body, for page shapes the server does not send. The last tests cover
 * search and chart lists, date parsing under another locale, and PlayStoreTest's ranking log.
 */
package dorrarix.appstats.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.function.UnaryOperator;

import dorrarix.HttpClientRunner;
import dorrarix.appstats.Screens;
import dorrarix.appstats.constants.Constants;
import dorrarix.appstats.helper.data.SqliteDatabase;
import dorrarix.appstats.helper.listener.AndroidScraperEventListener;
import dorrarix.appstats.helper.network.HttpFetcher;
import dorrarix.appstats.helper.network.HttpWrapper;
import dorrarix.appstats.helper.parser.AndroidHtmlEscaper;
import dorrarix.appstats.model.App;
import dorrarix.appstats.model.AppPrice;
import dorrarix.appstats.model.AppVersion;
import dorrarix.appstats.model.Event;
import dorrarix.appstats.model.EventType;
import dorrarix.appstats.model.FeaturedApp;
import dorrarix.appstats.test.PlayStoreTest;
import dorrarix.util.L;

/**
 * The Play Store pages as HttpFetcher and HtmlHelper read them: an app's details and rating, which
 * updateAppDetails stores in SQLite and reports; the search results and chart pages; and
 * PlayStoreTest's checks.
 */
@RunWith(HttpClientRunner.class)
public class StorePagesTest {

    /**
     * Details page URL; %s takes the package name.
     */
    private static final String DETAILS = "https://play.google.com/store/apps/details?id=%s";
    /**
     * One day in milliseconds, used to date seeded rows in the past.
     */
    private static final long DAY = 24 * 3600000L;

    private Application app;
    /**
     * The helper over the reset database; tests seed and read back through it.
     */
    private DatabaseHelper db;

    @Before
    public void setUp() throws Exception {
        app = Screens.device();
        // The reset runs before the helper is taken, so the helper works on the emptied database.
        Screens.resetDatabase();
        db = SqliteDatabase.getDatabaseHelper(app);
    }

    /**
     * The stored app lags its page: it is not yet a top developer, its price and version are older.
     * updateAppDetails stores what changed and announces each change for the stored app.
     */
    @Test
    public void updateAppDetailsStoresThePagesChangesAndNotifiesThem() throws Exception {
        // The stored app comes from the same page it is later updated from, so only what is
        // changed below differs.
        String pkg = "com.example.skyweather.pro";
        App stored = HttpFetcher.fetch(String.format(DETAILS, pkg)).createApplication(pkg);
        // Cleared so the page's top developer flag counts as a change and yields an event.
        stored.setTopDeveloper(false);
        db.insertApp(stored);
        // Read back to get the id SQLite assigned; the price and version rows need it.
        stored = db.getAppByPackageName(pkg);
        long now = Calendar.getInstance().getTimeInMillis();
        // The price row of 2.49 is dated 20 days back and the version row of 3.2.0 nine days back;
        // the page carries 1.99 and 3.3.0, so both differ.
        db.insertAppPrice(price(stored.getID(), 2.49f, now - 20 * DAY));
        db.insertAppVersion(version(stored.getID(), "3.2.0", now - 9 * DAY));

        // A second fetch of the same page runs the update, with a listener that broadcasts each
        // change.
        HttpFetcher.fetch(String.format(DETAILS, pkg)).updateAppDetails(stored, db, new AndroidScraperEventListener(app));

        assertTrue(db.getAppByPackageName(pkg).isTopDeveloper());
        // The event is looked up by today's date in yyyy-MM-dd form.
        Event event = db.getLatestEventByAppID(stored.getID(), DateFormats.getLocalDateAsString(now, "yyyy-MM-dd"));
        assertEquals(EventType.TOP_DEVELOPER.getType(), event.getEventType().getType());
        assertEquals(1.99f, db.getLatestAppPrice(stored.getID()).getPrice(), 0.001f);
        assertEquals("3.3.0", db.getLatestAppVersion(stored.getID()).getVersion());
        // A rating row is written at update time; the 60000 ms tolerance allows for how long the
        // update took.
        assertEquals(now, db.getLatestRating(stored.getID()).getTimestamp(), 60000);

        List<String> notified = new ArrayList<>();
        // Only notify_event broadcasts count; each is labelled by its extra, EVENT_OCCURE as
        // event, NEW_PRICE as price, and any other as version.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ("dorrarix.appstats.notify_event".equals(intent.getAction())) {
                assertEquals(stored.getID(), intent.getIntExtra("SELECTED_APP_ID", -1));
                notified.add(intent.hasExtra("EVENT_OCCURE") ? "event" : intent.hasExtra("NEW_PRICE") ? "price" : "version");
            }
        }
        // The order matters as well: event, then price, then version.
        assertEquals(Arrays.asList("event", "price", "version"), notified);
    }

    /** A page that answers 404 only records the attempt. */
    @Test
    public void anAppMissingFromTheStoreOnlyRecordsTheFetch() throws Exception {
        // Sky Weather's page is stored under a package the server answers 404 for, so a stored row
        // exists whose page is missing.
        App stored = HttpFetcher.fetch(String.format(DETAILS, "com.example.skyweather")).createApplication("com.example.skyweather");
        stored.setPackageName("com.example.gone");
        db.insertApp(stored);
        stored = db.getAppByPackageName("com.example.gone");

        HtmlHelper page = HttpFetcher.fetch(String.format(DETAILS, "com.example.gone"));
        // HttpFetcher returns the 404 page instead of throwing, keeping its status on the helper.
        assertEquals(404, page.getStatusCode());
        page.updateAppDetails(stored, db, new AndroidScraperEventListener(app));

        // Neither a rating nor a version row was written, and nothing was broadcast.
        assertNull(db.getLatestRating(stored.getID()));
        assertNull(db.getLatestAppVersion(stored.getID()));
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
    }

    /** A details page without its publish date leaves the version alone and still stores the rating. */
    @Test
    public void aPageWithoutItsDateStillStoresTheRating() throws Exception {
        // The regex removes the whole datePublished div, its text included.
        App stored = updateFromEditedPage("com.example.skyweather",
                page -> page.replaceAll("<div class=\"content\" itemprop=\"datePublished\">[^<]*</div>", ""));

        assertNull(db.getLatestAppVersion(stored.getID()));
        assertNotNull(db.getLatestRating(stored.getID()));
    }

    @Test
    public void aPriceWithThousandsSeparatorAndDecimalCommaIsStored() throws Exception {
        App stored = updateFromEditedPage("com.example.skyweather.pro",
                page -> page.replace("itemprop=\"price\" content=\"$1.99\"", "itemprop=\"price\" content=\"1.299,99 \u20ac\""));

        assertEquals(1299.99f, db.getLatestAppPrice(stored.getID()).getPrice(), 0.001f);
    }

    /** Stores the app, then updates it from its details page as edited, and returns the stored app. */
    private App updateFromEditedPage(String pkg, UnaryOperator<String> edit) throws Exception {
        String url = String.format(DETAILS, pkg);
        db.insertApp(HttpFetcher.fetch(url).createApplication(pkg));
        App stored = db.getAppByPackageName(pkg);
        // The body is fetched as text with HttpWrapper's client and a plain HttpGet, because the
        // edit has to run before HtmlHelper parses it.
        String page = edit.apply(EntityUtils.toString(HttpWrapper.wrapClient().execute(new HttpGet(url)).getEntity()));

        // Status 200 is passed by hand; the currency symbol and escaper are the ones the app
        // itself uses.
        new HtmlHelper(url, 200, page, Constants.getLocalCurrencySymbol(), AndroidHtmlEscaper.INSTANCE)
                .updateAppDetails(stored, db, new AndroidScraperEventListener(app));
        return stored;
    }

    @Test
    public void searchAndChartPagesListTheirApps() throws Exception {
        // The search page lists two apps, in page order.
        List<FeaturedApp> found = HttpFetcher.fetch("https://play.google.com/store/search?q=sky+weather&c=apps&start=0&num=24").searchApp();
        assertEquals(Arrays.asList("com.example.skyweather", "com.example.skyweather.pro"), packages(found));
        assertEquals("Sky Weather Pro", found.get(1).getAppName());

        // The argument 0 matches start=0 and the 1 below matches start=24, pages of 24; the third
        // app's ordinal is 3, so ordinals count from 1.
        List<FeaturedApp> chart = HttpFetcher.fetch("http://play.google.com/store/apps/collection/topselling_free?start=0&num=24").getOverallAppList(0);
        assertEquals(Arrays.asList("com.example.skyweather", "com.example.gardensolitaire", "com.example.rainradar"), packages(chart));
        assertEquals(3, chart.get(2).getOrdinal());
        // The page at start=24 gives null, not an empty list.
        assertNull(HttpFetcher.fetch("http://play.google.com/store/apps/collection/topselling_free?start=24&num=24").getOverallAppList(1));
    }

    /**
     * updateAppDetails reads back the dates it formats with "MMMM dd, yyyy" in the device's
     * language, and the store page's English date parses as well.
     */
    @Test
    public void versionDatesAreReadInTheDevicesLanguage() {
        // The default locale is process-wide, so it is swapped to German here and restored in
        // finally to keep it out of later tests.
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            Calendar published = Calendar.getInstance();
            // clear() zeroes every field, so day is midnight of the set day in the default zone.
            published.clear();
            published.set(2015, Calendar.MARCH, 5);
            long day = published.getTimeInMillis();
            // Round trip: an hour past midnight is formatted as a German MMMM dd, yyyy string and
            // parsed back to midnight, so the hour is dropped.
            assertEquals(day, HtmlHelper.getVersionUpdatedDate(HtmlHelper.getVersionUpdatedDate(day + 3600000L)));
            // The store page's English form parses to the same midnight despite the German
            // default.
            assertEquals(day, HtmlHelper.getVersionUpdatedDate("March 5, 2015"));
        } finally {
            Locale.setDefault(locale);
        }
    }

    /**
     * PlayStoreTest's ranking check reads a chart page by page, from each page's first position,
     * and logs the ranks it finds.
     */
    @Test
    public void playStoreTestLogsAChartsRanks() {
        // L.maxLogLevel is static, so it is set to 1 for this test and restored in finally.
        int level = L.maxLogLevel;
        L.maxLogLevel = 1;
        try {
            // The template takes start and then num.
            PlayStoreTest.logRanking("http://play.google.com/store/apps/collection/topselling_free?start=%s&num=%s");

            // Waits for logRanking's exception line as the sign it has finished.
            Screens.waitFor(() -> logged("Exception Occurred - logRanking") != null);
            assertNotNull(logged("Rank : 1, App Name : Sky Weather, pkg name: com.example.skyweather"));
            assertNotNull(logged("Rank : 3, App Name : Rain Radar, pkg name: com.example.rainradar"));
            // No rank from a second page: only the first page's three apps are logged.
            assertNull(logged("Rank : 25, "));
        } finally {
            L.maxLogLevel = level;
        }
    }

    /**
     * Returns the first message under any tag that contains start, or null.
     */
    private static String logged(String start) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg != null && item.msg.contains(start)) {
                return item.msg;
            }
        }
        return null;
    }

    private static List<String> packages(List<FeaturedApp> apps) {
        List<String> packages = new ArrayList<>();
        for (FeaturedApp app : apps) {
            packages.add(app.getPackageName());
        }
        return packages;
    }

    private static AppPrice price(int appId, float price, long timestamp) {
        AppPrice appPrice = new AppPrice();
        appPrice.setAppID(appId);
        appPrice.setPrice(price);
        appPrice.setTimestamp(timestamp);
        return appPrice;
    }

    /**
     * Both the updated date and the timestamp take the same time.
     */
    private static AppVersion version(int appId, String name, long timestamp) {
        AppVersion version = new AppVersion();
        version.setAppID(appId);
        version.setVersion(name);
        version.setUpdatedDate(timestamp);
        version.setTimestamp(timestamp);
        return version;
    }
}

/*
 * Tests SqliteDatabase and DatabaseHelper on a database file that Screens.resetDatabase resets
 * before each test. One test builds an old install by running the migration steps up to version 16
 * straight on that file. It then takes the helper so SqliteDatabase upgrades the file, and checks
 * where the old rows went. The others write through DatabaseHelper and read back with raw SQL
 * through column, showing how ratings merge and how same-day events are refused. The exported copy
 * is read with the static DatabaseHelper.getApps on its own SQLiteDatabase, apart from the helper.
 */
package dorrarix.appstats.helper.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import dorrarix.HttpClientRunner;
import dorrarix.appstats.Screens;
import dorrarix.appstats.helper.DatabaseHelper;
import dorrarix.appstats.helper.DateFormats;
import dorrarix.appstats.helper.parser.YamlParser;
import dorrarix.appstats.helper.util.AppStatsUtil;
import dorrarix.appstats.model.App;
import dorrarix.appstats.model.Event;
import dorrarix.appstats.model.EventCategory;
import dorrarix.appstats.model.EventType;
import dorrarix.appstats.model.Rating;

/**
 * The SQLite database: its schema made and upgraded from res/raw/db_migration, DatabaseHelper's
 * writes and reads, and the exported copy.
 */
@RunWith(HttpClientRunner.class)
public class DatabaseTest {

    /**
     * One hour in milliseconds; ratings merge within 30 of these.
     */
    private static final long HOUR = 3600000L;

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Screens.resetDatabase();
    }

    @Test
    public void createsTheSchemaKeepsAnAppsDataAndExportsACopy() throws Exception {
        DatabaseHelper db = SqliteDatabase.getDatabaseHelper(app);
        // Taking the helper creates the schema; 21 is the version both a new schema and the
        // upgrade below reach.
        assertEquals(21, SqliteDatabase.getInstance(app).getCurrentVersion());

        db.insertApp(app("com.example.skyweather", "Sky Weather"));
        App stored = db.getAppByPackageName("com.example.skyweather");
        // The rating needs the stored app's id, read back after the insert.
        db.insertRating(rating(stored.getID(), now(), 500));

        assertEquals("Sky Weather", db.getApps().get(0).getAppName());
        assertEquals(500, db.getLatestRating(stored.getID()).getAverageVotes());

        // Both paths go through getSanitizePath the same way; the backup name carries the schema
        // version 21.
        String current = AppStatsUtil.getSanitizePath("/.dorrarix/appstats/appstats.sqlite");
        String backup = AppStatsUtil.getSanitizePath("/.dorrarix/appstats/appstats_v21_1.sqlite");
        // Copies the live file to the backup path; the copy is then opened read-only and read with
        // the static getApps, so the result comes from the copy alone.
        DatabaseExtractor.extractFromDevice(current, backup);
        SQLiteDatabase copy = SQLiteDatabase.openDatabase(backup, null, SQLiteDatabase.OPEN_READONLY);
        try {
            assertEquals("Sky Weather", DatabaseHelper.getApps(copy).get(0).getAppName());
        } finally {
            copy.close();
        }
    }

    /**
     * An install at version 16 is upgraded by the migration file's later steps: rankings move to
     * the table by rank type, a row for each rank that changed, and each app's price and version
     * events become rows of their own tables.
     */
    @Test
    public void upgradeMovesEveryAppsVersionAndPriceEventsToTheirTables() throws Exception {
        // The same path the helper opens, so this hand-built old file is the one it upgrades.
        String path = AppStatsUtil.getSanitizePath("/.dorrarix/appstats/appstats.sqlite");
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(path, null);
        // getApplyQueries yields one list of steps per migration from 0 to 16; only String entries
        // are SQL and run, others are skipped.
        for (Object steps : YamlParser.getApplyQueries(app, 0, 16)) {
            for (Object step : (List<?>) steps) {
                if (step instanceof String) {
                    old.execSQL((String) step);
                }
            }
        }
        // Marked as version 16 so that, on opening, the helper runs only the later steps.
        old.setVersion(16);
        long day = 24 * HOUR;
        long start = now() - 10 * day;
        for (String pkg : Arrays.asList("com.example.skyweather", "com.example.rainradar")) {
            // The two inserts into the empty table get ids 1 and 2 in order, which the event loop
            // below uses; the package string fills both package and name.
            old.execSQL("INSERT INTO apps (package_name, app_name, version, updated_date, price, icon_url)"
                    + " VALUES (?, ?, '1.1', 'March 05, 2015', 0.99, '')", new Object[]{pkg, pkg});
        }
        for (int appId = 1; appId <= 2; appId++) {
            // Each app gets, over four days, two updates, a price change from 1.99 to 0.99 and a
            // top developer event; the upgrade must make versions rows 1.0, 1.1, prices rows 1.99,
            // 0.99, and leave only top developer in events.
            event(old, appId, "app update", "1.0", start);
            event(old, appId, "app update", "1.1", start + day);
            event(old, appId, "price changed", "0.99 from 1.99", start + 2 * day);
            event(old, appId, "top developer", "Top Dev", start + 3 * day);
        }
        // One step changes both ranks: overall 50 to 40 and category 5 to 3.
        old.execSQL("INSERT INTO rankings (app_id, overall, category, timestamp) VALUES (1, 50, 5, ?), (1, 40, 3, ?)",
                new Object[]{start, start + day});
        // Closed so the helper opens the file itself.
        old.close();

        // Taking the helper opens the file at 16 and runs the steps up to 21.
        SQLiteDatabase db = SqliteDatabase.getDatabaseHelper(app).getSQLiteDatabase();

        assertEquals(21, db.getVersion());
        for (int appId = 1; appId <= 2; appId++) {
            assertEquals(Arrays.asList("1.0", "1.1"), column(db, "SELECT version FROM versions WHERE app_id = ? ORDER BY timestamp", appId));
            // round(price, 2) keeps stored floats comparable as two-place text.
            assertEquals(Arrays.asList("1.99", "0.99"), column(db, "SELECT round(price, 2) FROM prices WHERE app_id = ? ORDER BY id", appId));
            assertEquals(Arrays.asList("top developer"), column(db, "SELECT event_type FROM events WHERE app_id = ?", appId));
        }
        assertEquals(2, DatabaseHelper.getApps(db).size());
        // The old row pair splits into two series by rank_type: 50 then 40 under 1, 5 then 3 under
        // 2.
        assertEquals(Arrays.asList("50", "40"), column(db, "SELECT rank FROM rankings WHERE app_id = ? AND rank_type = 1 ORDER BY timestamp", 1));
        assertEquals(Arrays.asList("5", "3"), column(db, "SELECT rank FROM rankings WHERE app_id = ? AND rank_type = 2 ORDER BY timestamp", 1));
    }

    /**
     * A rating sample overwrites the app's newest row while that row is younger than 30 hours,
     * and starts a new row otherwise.
     */
    @Test
    public void ratingsWithin30HoursOfTheNewestRowAreCombined() {
        DatabaseHelper db = SqliteDatabase.getDatabaseHelper(app);
        // Worked case: the row at 40 hours ago is past 30 hours, so 120 starts a new row; 130
        // falls within 30 hours of that row and overwrites it, leaving 100 and 130.
        db.insertRating(rating(7, now() - 40 * HOUR, 100));
        db.insertRating(rating(7, now(), 120));
        db.insertRating(rating(7, now(), 130));

        assertEquals(Arrays.asList("100", "130"), column(db.getSQLiteDatabase(),
                "SELECT average_votes FROM ratings WHERE app_id = ? ORDER BY timestamp", 7));
    }

    /** An event repeated on the same day is skipped; the day's latest event is the newest one. */
    @Test
    public void sameDayEventsAreKeptOnceAndTheNewestIsTheLatest() {
        DatabaseHelper db = SqliteDatabase.getDatabaseHelper(app);
        long now = now();
        // One second past local midnight today, so it shares its day with now.
        long morning = DateFormats.getTimestampStartOfDay(now) + 1000;
        assertTrue(db.insertEvent(event(7, EventType.TOP_DEVELOPER, "Top Dev", morning)));
        // The same type and text later the same day is refused and returns false; a different type
        // that day is accepted.
        assertFalse(db.insertEvent(event(7, EventType.TOP_DEVELOPER, "Top Dev", now)));
        assertTrue(db.insertEvent(event(7, EventType.EDITORS_CHOICE, "GEC", now)));

        // Of the day's two stored events the newest timestamp wins, so GEC is the latest.
        Event latest = db.getLatestEventByAppID(7, DateFormats.getLocalDateAsString(now, "yyyy-MM-dd"));
        assertEquals("GEC", latest.getEventText());
    }

    private static long now() {
        return Calendar.getInstance().getTimeInMillis();
    }

    private static App app(String packageName, String name) {
        App app = new App();
        app.setPackageName(packageName);
        app.setAppName(name);
        app.setIconUrl("//play.google.com/icon/" + packageName + ".png");
        app.setInstallation("0");
        return app;
    }

    private static Rating rating(int appId, long timestamp, int votes) {
        Rating rating = new Rating();
        rating.setAppID(appId);
        rating.setTimestamp(timestamp);
        rating.setAverageVotes(votes);
        // All votes go into the last of five star counts, from which the average is computed.
        rating.setStarVotes(new int[]{0, 0, 0, 0, votes});
        rating.setAverageRating(Rating.calculateAverageRating(rating));
        return rating;
    }

    private static Event event(int appId, EventType type, String text, long timestamp) {
        Event event = new Event();
        event.setAppID(appId);
        event.setEventType(type);
        event.setEventCategory(EventCategory.GOOD_EVENT);
        event.setEventText(text);
        event.setTimestamp(timestamp);
        return event;
    }

    /**
     * Writes an old-schema event row straight in SQL with event_category 1, bypassing
     * DatabaseHelper.
     */
    private static void event(SQLiteDatabase db, int appId, String type, String text, long timestamp) {
        db.execSQL("INSERT INTO events (app_id, event_type, event_text, event_category, timestamp) VALUES (?, ?, ?, 1, ?)",
                new Object[]{appId, type, text, timestamp});
    }

    private static List<String> column(SQLiteDatabase db, String sql, int appId) {
        List<String> values = new ArrayList<>();
        // rawQuery binds only strings, so appId is passed as one.
        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(appId)});
        try {
            while (cursor.moveToNext()) {
                // Reads column 0 as text, so numbers compare as strings such as "50".
                values.add(cursor.getString(0));
            }
        } finally {
            cursor.close();
        }
        return values;
    }
}

/*
 * Checks DateTimeUtil's formatting against the date display type saved through PrefsUtil, its
 * parsing of 12-hour times and its relative time phrases. It also checks that three preference
 * stores (PrefsUtil, NewPrefsUtil and SharedPrefDataStore) read back what they save. Each test
 * writes through the application context and then reads through the same context.
 */
package dorrarix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.Date;

/**
 * Dates as a caller shows them, in the date format the user picked (a value of the
 * date_display_type arrays kept by PrefsUtil), and the preference stores read back.
 */
@RunWith(RobolectricTestRunner.class)
public class DatesAndPreferencesTest {

    private Application app;
    /** Tuesday, 5 March 2024, 14:07. */
    private Calendar tuesday;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        tuesday = Calendar.getInstance();
        // Set in the default time zone with seconds zeroed; the milliseconds of now stay, but no
        // format shows them.
        tuesday.set(2024, Calendar.MARCH, 5, 14, 7, 0);
    }

    @Test
    public void datesFollowTheUsersDateFormat() {
        PrefsUtil.saveDateDisplayType(app, "d/M/yyyy");

        // The weekday form puts the short day name and a newline before the date.
        assertEquals("5/3/2024", DateTimeUtil.getDateString(app, false, tuesday));
        assertEquals("Tue\n5/3/2024", DateTimeUtil.getDateString(app, true, tuesday));
        // Abbreviated forms drop the year, and the weekday form splits day and month onto two
        // lines.
        assertEquals("5/3", DateTimeUtil.getAbbreviatedDateString(app, false, tuesday));
        assertEquals("5\n3", DateTimeUtil.getAbbreviatedDateString(app, true, tuesday));
        assertEquals("Tue, 5/3", DateTimeUtil.getSemiDateString(app, false, tuesday));
        assertEquals("Tuesday, 5/3", DateTimeUtil.getSemiFormalDateString(app, false, tuesday));
        assertEquals("5 Mar", DateTimeUtil.getAbbreviatedMonthString(app, tuesday.getTime()));
        // The day/month pattern follows the saved type's order, day first here.
        assertEquals("d/M", DateTimeUtil.getDaySlashMonthFormat(app));
    }

    @Test
    public void anUnknownDateFormatFallsBackToTheFirstOne() {
        // Not one of the known display types.
        PrefsUtil.saveDateDisplayType(app, "dd.MM.yy");

        assertEquals("M/d", DateTimeUtil.getDaySlashMonthFormat(app));
        assertEquals("Tuesday\nMarch 5", DateTimeUtil.getDateString(app, true, tuesday));
        // The unknown value is not what reads back: the first type, "EEEE, MMMM d", replaces it
        // and sets "M/d" as the day/month order.
        assertEquals("EEEE, MMMM d", PrefsUtil.getDateDisplayType(app));
    }

    @Test
    public void twelveHourTimesBecomeTwentyFourHourTimes() {
        assertEquals("15:05", DateTimeUtil.getTimeString("3:05 PM", false));
        assertEquals("12:05", DateTimeUtil.getTimeString("12:05 PM", false));
        // 12 AM becomes hour 0 and 12 PM stays 12, the two cases a plain +12 for PM would get
        // wrong.
        assertEquals("0:05", DateTimeUtil.getTimeString("12:05 AM", false));
        assertEquals("9:05", DateTimeUtil.getTimeString("9:05 AM", false));
        // With true the 12-hour text is returned unchanged.
        assertEquals("9:05 AM", DateTimeUtil.getTimeString("9:05 AM", true));

        assertEquals(0, DateTimeUtil.getDateFromTimeString("12:30 AM").getHours());
        assertEquals(12, DateTimeUtil.getDateFromTimeString("12:30 PM").getHours());
        assertEquals(13, DateTimeUtil.getDateFromTimeString("1:30 pm").getHours());
        // Lower-case "pm" is accepted, but a minute that is not a number gives null rather than an
        // exception.
        assertNull(DateTimeUtil.getDateFromTimeString("1:xx pm"));
    }

    @Test
    public void relativeTimesReadAsTheFeedShowsThem() {
        long now = System.currentTimeMillis();

        assertEquals("just now", DateTimeUtil.getRelativeTimeSpanString(now - 5000));
        assertEquals("an hour ago", DateTimeUtil.getRelativeTimeSpanString(now - 75 * 60 * 1000));
        // A timestamp in seconds is also accepted. Fifty hours back reads as "2 days ago".
        assertEquals("2 days ago", DateTimeUtil.getRelativeTimeSpanString((now - 50 * 60 * 60 * 1000) / 1000));
        // A time in the future has no phrase and gives null.
        assertNull(DateTimeUtil.getRelativeTimeSpanString(now + 60 * 60 * 1000));
    }

    @Test
    public void prefsUtilReadsTheOldFileUntilAValueIsSaved() {
        // Writes straight into the old preferences file to stand for a value saved before the
        // current file existed.
        app.getSharedPreferences(PrefsUtil.PREFS_NAME_OLD, 0).edit().putString("tempUnitPref", "k").commit();

        assertEquals("k", PrefsUtil.getTempUnit(app));
        // Once saved, the new value wins over the one in the old file.
        PrefsUtil.saveTempUnit(app, "c");
        assertEquals("c", PrefsUtil.getTempUnit(app));

        assertEquals(PrefsUtil.BRIGHTNESS_NIGHT_DEFAULT, PrefsUtil.getNightBrightness(app));
        PrefsUtil.saveNightBrightness(app, 40);
        assertEquals(40, PrefsUtil.getNightBrightness(app));
    }

    @Test
    public void newPrefsUtilStoresInTheFileNamed() {
        // The name is static, so every later NewPrefsUtil call uses this file.
        NewPrefsUtil.setPrefName("caller-prefs");

        NewPrefsUtil.putString(app, "city", "Oslo");
        NewPrefsUtil.putInt(app, "count", 3);
        NewPrefsUtil.putLong(app, "since", 42L);
        NewPrefsUtil.putBoolean(app, "metric", true);

        // Reads the file directly to show the value really went into "caller-prefs".
        assertEquals("Oslo", app.getSharedPreferences("caller-prefs", 0).getString("city", null));
        assertEquals("Oslo", NewPrefsUtil.getString(app, "city", null));
        assertEquals(3, NewPrefsUtil.getInt(app, "count", 0));
        assertEquals(42L, NewPrefsUtil.getLong(app, "since", 0));
        assertTrue(NewPrefsUtil.getBoolean(app, "metric", false));
        NewPrefsUtil.clear(app);
        assertEquals("none", NewPrefsUtil.getString(app, "city", "none"));
    }

    @Test
    public void sharedPrefDataStoreStoresAndReadsBack() throws Exception {
        SharedPrefDataStore store = new SharedPrefDataStore(app, "caller-store");

        store.putString("name", "Sky Weather");
        store.putBoolean("watched", true);
        store.putInt("rank", 4);
        store.putLong("checked", 1700000000000L);

        // A second instance over the same name sees the values, so they live in the preferences
        // file and not only in the first object.
        SharedPrefDataStore again = new SharedPrefDataStore(app, "caller-store");
        assertEquals("Sky Weather", again.getString("name", null));
        assertTrue(again.getBoolean("watched", false));
        assertEquals(4, again.getInt("rank", 0));
        assertEquals(1700000000000L, again.getLong("checked", 0));
        // toJson carries the stored int as a JSON number.
        assertEquals(4, again.toJson().getInt("rank"));
        again.remove("name");
        assertFalse(again.containsKey("name"));
        again.clear();
        assertFalse(again.contains("rank"));
    }
}

/*
 * Wraps the app's Android shared preferences in static save/get pairs, each tied to a fixed key
 * string. Writes always go to the PREFS_NAME file and are committed synchronously. Each typed
 * getter first checks that file; only when the key is absent there does it read the same key from
 * the PREFS_NAME_OLD file, so values kept in the older file still show until they are overwritten.
 * Defaults come from the public static fields, literals, the system 12/24-hour setting, the
 * default locale or a string resource. Time-zone offsets are stored per location under keys built
 * from rounded coordinates.
 */
package dorrarix.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import dorrarix.lib.R;

import java.util.Locale;

/**
 * Class encapsulating getters and setters for variables stored in the shared preferences 
 */
public class PrefsUtil {
	/** Key for the shared preferences name that will be used to read the preferences */
	public static final String PREFS_NAME = "hdweather";
	/** Key for the shared preferences name used in prior versions of the app */
	public static final String PREFS_NAME_OLD = "dorrarix-preferences";
	/** The default brightness in the night mode */
	public static int BRIGHTNESS_NIGHT_DEFAULT = 15;
	
	/** By default hotspot is enabled for weather */
	public static Boolean HOTSPOT_ENABLE_WEATHER_DEFAULT = true;
	
	/** By default hotspot is enabled for forecast */
	public static Boolean HOTSPOT_ENABLE_FORECAST_DEFAULT = true;
	
	/** By default hotspot is enabled for clock */
	public static Boolean HOTSPOT_ENABLE_CLOCK_DEFAULT = true;
	
	/** By default hotspot is enabled for date */
	public static Boolean HOTSPOT_ENABLE_DATE_DEFAULT = true;

	/** Uses system date/time format as default */
	public static String HOTSPOT_CLOCK_DEFAULT = "system";
	
	/** Uses system date/time format as default */
	public static String HOTSPOT_DATE_DEFAULT = "system";
	
	/** Uses the system setting as default */
	public static String HOTSPOT_WEATHER_DEFAULT = "system";
	
	/** Uses the system setting as default */
	public static String HOTSPOT_FORECAST_DEFAULT = "system";
	
	/** By default send crash report setting is on */
	public static Boolean sendCrashReportDefault = true;
	
	/** By default update popup is enabled */
	public static Boolean updatePopupDefault = true;
	
	/** By default update notification will be shown */
	public static Boolean updatesNotificationDefault = true;
	
	/** By default update reminder setting will be enabled */
	public static Boolean updatesReminderDefault = true;
	
	/**
	 * Empties only the PREFS_NAME file. Keys that also exist in PREFS_NAME_OLD are still returned
	 * afterwards, because the getters fall back to the old file whenever a key is missing from the
	 * current one.
	 */
	public static void clear(Context ctx) {
		SharedPreferences customSharedPreference = ctx.getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);
	    SharedPreferences.Editor editor = customSharedPreference.edit();

	    editor.clear();
	    editor.commit();
	}

	public static void saveClockDisplayType(Context ctx, String value) {
		putString(ctx, "clockDisplayTypePref", value);
	}

	/**
	 * Gives the 12/24-hour default used when nothing is saved. A failure reading the system
	 * setting is logged and leaves "12" in place. A null result, or any value other than "12" or
	 * "24", is also replaced with "12", so the result is always exactly one of those two strings.
	 */
	public static String getDefaultClockDisplayType(Context ctx) {
		String defaultTimeFormat = "12";
		try {
			defaultTimeFormat = Settings.System.getString(ctx.getContentResolver(), Settings.System.TIME_12_24);
		} catch (Exception e) {
			ExceptionLogger.log(e);
		}
		if (!"12".equals(defaultTimeFormat) && !"24".equals(defaultTimeFormat)) {
			defaultTimeFormat = "12";
		}
		return defaultTimeFormat;
	}

	public static String getClockDisplayType(Context ctx) {
		// The system default is looked up on every call, even when a saved value exists and the
		// default goes unused.
		String defaultTimeFormat = getDefaultClockDisplayType(ctx);
		return getString(ctx, "clockDisplayTypePref", defaultTimeFormat);
	}

	public static void savePassiveClock(Context ctx, boolean show) {
		putBoolean(ctx, "passiveClockPref", show);
	}

	public static boolean isPassiveClock(Context ctx) {
		return getBoolean(ctx, "passiveClockPref", false);
	}

	public static void savePassiveWeather(Context ctx, boolean show) {
		putBoolean(ctx, "passiveWeatherPref", show);
	}

	public static boolean isPassiveWeather(Context ctx) {
		return getBoolean(ctx, "passiveWeatherPref", false);
	}
	
	public static void saveNoGPS(Context ctx, boolean value) {
		putBoolean(ctx, "noGPSPref", value);
	}

	public static boolean isNoGPS(Context ctx) {
		return getBoolean(ctx, "noGPSPref", false);
	}
	public static void saveDateDisplayType(Context ctx, String value) {
		putString(ctx, "dateDisplayTypePref", value);
	}

	public static String getDateDisplayType(Context ctx) {
		return getString(ctx, "dateDisplayTypePref", "EEEE, MMMM d");
	}

	public static boolean isClockType12Hour(Context ctx) {
		// True only for the exact string "12"; "24" or any other saved value yields false.
		return "12".equals(getClockDisplayType(ctx));
	}

	public static void saveGmtOffset(Context ctx, String gmtOffset, String lat, String lon) {
		// The offset is stored directly under the coordinate key from getKey, in the same file as
		// every other setting. Its timestamp goes under that key prefixed with "time_", so both
		// must be written with the same lat and lon strings to line up.
		putString(ctx, getKey(lat, lon), gmtOffset);
	}

	public static void saveGmtOffsetUpdatedDate(Context ctx, long date, String lat, String lon) {
		putLong(ctx, "time_" + getKey(lat, lon), date);
	}

	public static long getGmtOffsetUpdatedDate(Context ctx, String lat, String lon) {
		// Returns 0 when no timestamp was saved for this location, whether in the current or the
		// old file.
		return getLong(ctx, "time_" + getKey(lat, lon), 0);
	}

	public static String getGmtOffset(Context ctx, String lat, String lon) {
		// Returns the empty string when no offset was saved for this location.
		return getString(ctx, getKey(lat, lon), "");
	}

	/**
	 * Builds a location key by parsing both coordinates and formatting each to three decimals, so
	 * coordinates that round alike share a key: lat "52.52" and lon "13.4" give "52.520_13.400".
	 * If either string fails to parse (null or not a number), the exception is logged and the raw
	 * strings are joined instead, e.g. "abc_13.4". Such a key never matches the rounded form of
	 * other inputs.
	 */
	private static String getKey(String lat, String lon) {
		String s;
		try {
			s = getProperNo(Double.parseDouble(lat)) + "_" + getProperNo(Double.parseDouble(lon));
		} catch (Exception e) {
			ExceptionLogger.log(e);
			s = lat + "_" + lon;
		}
		return s;
	}

	public static boolean isDevReportsEnable(Context ctx) {
		// Defaults to true when neither file holds the key.
		return getBoolean(ctx, "isDevReportsEnable", true);
	}

	public static void setDevReportsEnable(Context ctx, boolean isEnable) {
		putBoolean(ctx, "isDevReportsEnable", isEnable);
	}

	/**
	 * String.format uses the default locale, which may write a decimal comma ("52,520" rather than
	 * "52.520"). Replacing commas with dots keeps keys identical across locales; %.3f adds no
	 * grouping separators, so the only comma is the decimal one.
	 */
	private static String getProperNo(double no) {
		return String.format("%.3f", no).replaceAll(",", ".");
	}

	public static void saveNightBrightness(Context ctx, int value) {
		putInt(ctx, "nightBrightnessPref", value);
	}

	public static int getNightBrightness(Context ctx) {
		// Falls back to BRIGHTNESS_NIGHT_DEFAULT. That field is not final, so reassigning it
		// changes the default for every later read.
		return getInt(ctx, "nightBrightnessPref", BRIGHTNESS_NIGHT_DEFAULT);
	}
	
	public static void saveHotspotEnableClock(Context ctx, boolean checked){
		putBoolean(ctx, "hotspotEnableClockPref", checked);
	}
	
	public static boolean getHotspotEnableClock(Context ctx){
		// The Boolean default field is passed where a primitive boolean is expected, so it is
		// unboxed on each call; the other Boolean defaults below are used the same way.
		return getBoolean(ctx, "hotspotEnableClockPref", HOTSPOT_ENABLE_CLOCK_DEFAULT);
	}

	public static void saveHotspotClock(Context ctx, String value) {
		putString(ctx, "hotspotClockPref", value);
	}

	public static String getHotspotClock(Context ctx) {
		return getString(ctx, "hotspotClockPref", HOTSPOT_CLOCK_DEFAULT);
	}
	
	public static boolean isHotspotClockDefaultVal(Context ctx) {
		// True when the clock hotspot holds the value of HOTSPOT_CLOCK_DEFAULT. That includes the
		// case where nothing is stored at all, since the getter then returns that same default.
		return HOTSPOT_CLOCK_DEFAULT.equals(PrefsUtil.getHotspotClock(ctx));
	}

	public static boolean getHotspotEnableDate(Context ctx){
		return getBoolean(ctx, "hotspotEnableDatePref", HOTSPOT_ENABLE_DATE_DEFAULT);
	}
	
	public static void saveHotspotEnableDate(Context ctx, boolean checked) {
		putBoolean(ctx, "hotspotEnableDatePref", checked);
	}

	public static void saveHotspotDate(Context ctx, String value) {
		putString(ctx, "hotspotDatePref", value);
	}
	
	public static boolean isHotspotDateDefaultVal(Context ctx) {
		// Same rule as the clock check, compared against HOTSPOT_DATE_DEFAULT.
		return HOTSPOT_DATE_DEFAULT.equals(PrefsUtil.getHotspotDate(ctx));
	}

	public static String getHotspotDate(Context ctx) {
		return getString(ctx, "hotspotDatePref", HOTSPOT_DATE_DEFAULT);
	}

	public static void saveTempUnit(Context ctx, String val){
		putString(ctx, "tempUnitPref", val);
	}
	
	public static String getTempUnit(Context ctx){
		// The default is "f" only when the default locale's country is US, in any letter case. Any
		// other country, including an empty one, gives "c". A stored value always takes precedence
		// over this default.
		String defaultTempUnit = "f";
		try {
			if(!Locale.getDefault().getCountry().equalsIgnoreCase("us")) {
				defaultTempUnit = "c";
			}
		} catch (Exception e) {
			ExceptionLogger.log(e);
		}

		return getString(ctx, "tempUnitPref", defaultTempUnit);
	}

	public static void saveSendCrashReports(Context ctx, boolean checked) {
		putBoolean(ctx, "sendCrashReportPref", checked);
	}
	
	public static boolean getSendCrashReports(Context ctx) {
		return getBoolean(ctx, "sendCrashReportPref", sendCrashReportDefault);
	}

	public static void saveShowUpdatePopup(Context ctx, boolean checked) {
		putBoolean(ctx, "updatePopupPref", checked);
	}
	
	public static boolean getShowUpdatePopup(Context ctx) {
		return getBoolean(ctx, "updatePopupPref", updatePopupDefault);
	}
	
	public static void saveUpdatesNotification(Context ctx, boolean checked) {
		putBoolean(ctx, "updatesNotificationPref", checked);
	}

	public static boolean getUpdatesNotification(Context ctx) {
		return getBoolean(ctx, "updatesNotificationPref", updatesNotificationDefault);
	}

	public static void saveUpdatesReminder(Context ctx, boolean checked) {
		putBoolean(ctx, "updatesReminderPref", checked);
	}

	public static boolean getUpdatesReminder(Context ctx) {
		return getBoolean(ctx, "updatesReminderPref", updatesReminderDefault);
	}
	
	public static boolean getHotspotEnableWeather(Context ctx){
		return getBoolean(ctx, "hotspotEnableWeatherPref", 
				HOTSPOT_ENABLE_WEATHER_DEFAULT);
	}
	
	public static void saveHotspotEnableWeather(Context ctx, boolean checked){
		putBoolean(ctx, "hotspotEnableWeatherPref", checked);
	}
	
	public static String getHotspotWeather(Context ctx){
		return getString(ctx, "hotspotWeatherPref", 
				HOTSPOT_WEATHER_DEFAULT);
	}
	
	public static boolean isHotspotWeatherDefaultVal(Context ctx){
		// Reads the preference twice: once for the debug log and once for the comparison.
		L.d("HotspotWeather: %s", getHotspotWeather(ctx));
		return HOTSPOT_WEATHER_DEFAULT.equals(getHotspotWeather(ctx));
	}
	
	public static void saveHotspotEnableForecast(Context ctx, boolean checked){
		putBoolean(ctx, "hotspotEnableForecastPref", checked);
	}
	
	public static boolean getHotspotEnableForecast(Context ctx){
		return getBoolean(ctx, "hotspotEnableForecastPref", 
				HOTSPOT_ENABLE_FORECAST_DEFAULT);
	}
	
	public static String getHotspotForecast(Context ctx){
		return getString(ctx, "hotspotForecastPref", 
				HOTSPOT_FORECAST_DEFAULT);
	}
	
	public static boolean isHotspotForecastDefaultVal(Context ctx){
		return HOTSPOT_FORECAST_DEFAULT.equals(getHotspotForecast(ctx));
	}
	
	public static void saveBatteryNotificationEnabled(Context ctx, boolean isEnable) {
		putBoolean(ctx, "batteryNotificationEnabled", isEnable);
	}
	
	public static boolean getBatteryNotificationEnabled(Context ctx) {
		// The battery notification stays off unless it has been explicitly saved as true.
		return getBoolean(ctx, "batteryNotificationEnabled", false);
	}
	
	public static void saveBatteryNotificationExpandable(Context ctx, boolean isEnable) {
		putBoolean(ctx, "batteryNotificationExpandable", isEnable);
	}
	
	public static boolean getBatteryNotificationExpandable(Context ctx) {
		return getBoolean(ctx, "batteryNotificationExpandable", true);
	}
	
	public static void setBatteryNoficationPriority(Context ctx, String priority) {
		putString(ctx, "batteryNotificationPriority", priority);
	}
	
	public static String getBatteryNotificationPriority(Context ctx) {
		// When neither file holds a value, the default is the text of the priority_low string
		// resource, resolved through ctx on every call.
		return getString(ctx, "batteryNotificationPriority", 
				ctx.getResources().getString(R.string.priority_low));
	}
	
	public static void saveMaxScreenTimeOut(Context ctx, int value) {
		putInt(ctx, "maxScreenTimeOutPref", value);
	}
	
	public static int getMaxScreenTimeOut(Context ctx) {
		return getInt(ctx, "maxScreenTimeOutPref", 
				600000);
	}
	
	// Shared preference utility methods; getters fall back to the old preferences file
	// when the key is missing from the current one

	public static String getString(Context ctx, String preference, String defaultVal) {
		SharedPreferences sp = ctx.getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);
		// Reads from the current file only when the key is present there. Otherwise the old file
		// is consulted with the same default, so a key missing from both yields defaultVal. If the
		// key exists under a different type, SharedPreferences throws ClassCastException.
		if (sp.contains(preference)) {
			return sp.getString(preference, defaultVal);
		} else {
			sp = ctx.getSharedPreferences(PREFS_NAME_OLD, Activity.MODE_PRIVATE);
			return sp.getString(preference, defaultVal);
		}
	}

	public static long getLong(Context ctx, String preference, long defaultVal) {
		SharedPreferences sp = ctx.getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);
		// Same current-then-old lookup as getString, for long values.
		if (sp.contains(preference)) {
			return sp.getLong(preference, defaultVal);
		} else {
			sp = ctx.getSharedPreferences(PREFS_NAME_OLD, Activity.MODE_PRIVATE);
			return sp.getLong(preference, defaultVal);
		}
	}

	/**
	 * Returns a boxed Boolean; the boolean getters above unbox it. Uses the same current-then-old
	 * lookup as getString.
	 */
	public static Boolean getBoolean(Context ctx, String preference, boolean defaultVal) {
		SharedPreferences sp = ctx.getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);
		if (sp.contains(preference)) {
			return sp.getBoolean(preference, defaultVal);
		} else {
			sp = ctx.getSharedPreferences(PREFS_NAME_OLD, Activity.MODE_PRIVATE);
			return sp.getBoolean(preference, defaultVal);
		}
	}

	public static int getInt(Context ctx, String preference, int defaultVal) {
		SharedPreferences sp = ctx.getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);
		// Same current-then-old lookup as getString, for int values.
		if (sp.contains(preference)) {
			return sp.getInt(preference, defaultVal);
		} else {
			sp = ctx.getSharedPreferences(PREFS_NAME_OLD, Activity.MODE_PRIVATE);
			return sp.getInt(preference, defaultVal);
		}
	}
	
	public static void putString(Context ctx, String preference, String value) {
		// The key and value are written to the debug log on every string save.
		L.d("Saving pref - preference: %s, value: %s", preference, value);
		SharedPreferences customSharedPreference = ctx.getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);
	    SharedPreferences.Editor editor = customSharedPreference.edit();

	    editor.putString(preference, value);
	    // commit writes synchronously on the calling thread, and its success result is not passed
	    // back to callers; the other put methods do the same.
	    editor.commit();
	}
	
	public static void putLong(Context ctx, String preference, long value) {
		SharedPreferences customSharedPreference = ctx.getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);
	    SharedPreferences.Editor editor = customSharedPreference.edit();

	    editor.putLong(preference, value);
	    editor.commit();
	}
	
	public static void putBoolean(Context ctx, String preference, Boolean value) {
		SharedPreferences customSharedPreference = ctx.getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);
	    SharedPreferences.Editor editor = customSharedPreference.edit();

	    // The Boolean parameter is unboxed for editor.putBoolean.
	    editor.putBoolean(preference, value);
	    editor.commit();		
	}
	
	public static void putInt(Context ctx, String preference, int value) {
		SharedPreferences customSharedPreference = ctx.getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);
	    SharedPreferences.Editor editor = customSharedPreference.edit();

	    editor.putInt(preference, value);
	    editor.commit();		
	}
}

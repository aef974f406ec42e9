/*
 * Gathers the app's shared keys: intent actions and extras, alarm actions, store page URL
 * templates, file and database names, and paging sizes. It also holds two lookup helpers. The
 * first turns a category title into a store code through a fixed table and falls back to
 * upper-casing the title. The second swaps the default locale's currency symbol for a replacement
 * where one is registered. Both maps are filled once in static initialisers and only read
 * afterwards.
 */
package dorrarix.appstats.constants;

import android.net.Uri;

import java.util.Currency;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class Constants {

	public static final String TAG = "AppStats";

	// Application Intent Actions
	public static final String ACTION_UPDATE_ACTIVITY = "dorrarix.appstats.updateactivity";
	public static final String ACTION_NOTIFY_EVENT = "dorrarix.appstats.notify_event";

	// Intent EXTRAs
	public static final String EXTRA_PACKAGE_NAME = "PACKAGE_NAME";
	// Ranking constants
	public static final String EXTRA_OLD_RANKING = "OLD_RANKING";
	public static final String EXTRA_NEW_RANKING = "NEW_RANKING";
	public static final String EXTRA_RANKING_REFRESH = "RANKING_REFRESH";

	public static final String EXTRA_OLD_VERSION = "OLD_VERSION";
	public static final String EXTRA_NEW_VERSION = "NEW_VERSION";

	public static final String EXTRA_OLD_PRICE = "OLD_PRICE";
	public static final String EXTRA_NEW_PRICE = "NEW_PRICE";

	public static final String EXTRA_MANUAL_REFRESH = "MANUAL_REFRESH";
	public static final String EXTRA_OCCURED_EVENT = "EVENT_OCCURE";

	public static final String EXTRA_APP_SEQ_NO = "APP_SEQ_NO";
	public static final String EXTRA_NEW_ADDED_APP_ID = "NEW_ADDED_APP_ID";
	public static final String EXTRA_OVERALL_APP_RATING = "OVERALL_APP_RATING";
	public static final String EXTRA_TODAY_APP_RATING = "TODAY_APP_RATING";
	public static final String EXTRA_SELECTED_APP_ID = "SELECTED_APP_ID";

	public static final String EXTRA_CACHING_UID = "CACHING_UID";
	public static final String EXTRA_BLOCK_KEY = "BLOCK_KEY";

	public static final String EXTRA_SELECTED_TAB = "SELECTED_TAB";

	// Alarms
	public static final String ACTION_GROSSING_APPS_ALARM = "dorrarix.appstats.alarm.grossing_ranking";
	public static final String ACTION_NEW_APPS_ALARM = "dorrarix.appstats.alarm.new_ranking";
	public static final String ACTION_OVERALL_APPS_ALARM = "dorrarix.appstats.alarm.overall_ranking";
	public static final String ACTION_CATEGORY_APPS_ALARM = "dorrarix.appstats.alarm.category_ranking";
	public static final String ACTION_FEATURED_APPS_ALARM = "dorrarix.appstats.alarm.featured_apps";
	public static final String ACTION_API_CALL_RELEASED = "dorrarix.appstats.alarm.api_call_release";
	public static final String ACTION_API_CALL_BLOCKED = "dorrarix.appstats.alarm.api_call_blocked";
	public static final String ACTION_POLLING_ALARM = "dorrarix.appstats.alarm_polling";
	public static final String ACTION_POLLING_MIDNIGHT = "dorrarix.appstats.alarm_polling_midnight";
	public static final String ACTION_ON_CONNECTION_ERROR = "dorrarix.appstats.alarm.on_connection_error";
	public static final String ACTION_UNKNOWN_ERROR = "dorrarix.appstats.alarm.unknown_error";

	// Alarm EXTRAs
	public static final String EXTRA_UNKNOWN_ERROR = "UNKNOWN_ERROR";

	// URLs
	public static final String APP_FEATURED_TABLET_WEB_URL = "http://play.google.com/store/apps/collection/tablet_featured?start=%s&num=%s";
	/**
	 * Each collection template takes two %s values for String.format, a start offset and then a
	 * count.
	 */
	public static final String APP_FEATURED_PHONE_WEB_URL = "http://play.google.com/store/apps/collection/featured?start=%s&num=%s";
	public static final String APP_GROSSING_WEB_URL = "https://play.google.com/store/apps/collection/topgrossing?start=%s&num=%s";
	public static final String APP_NEW_PAID_WEB_URL = "https://play.google.com/store/apps/collection/topselling_new_paid?start=%s&num=%s";
	public static final String APP_NEW_FREE_WEB_URL = "https://play.google.com/store/apps/collection/topselling_new_free?start=%s&num=%s";
	public static final String APP_OVERALL_PAID_WEB_URL = "http://play.google.com/store/apps/collection/topselling_paid?start=%s&num=%s";
	public static final String APP_OVERALL_FREE_WEB_URL = "http://play.google.com/store/apps/collection/topselling_free?start=%s&num=%s";
	/**
	 * Category templates take three values in order: the category code, the start offset and the
	 * count.
	 */
	public static final String APP_CATEGORY_PAID_WEB_URL = "http://play.google.com/store/apps/category/%s/collection/topselling_paid?start=%s&num=%s";
	public static final String APP_CATEGORY_FREE_WEB_URL = "http://play.google.com/store/apps/category/%s/collection/topselling_free?start=%s&num=%s";
	/**
	 * The search template takes the query first, then the start offset and the count.
	 */
	public static final String APP_SEARCH_WEB_URL = "https://play.google.com/store/search?q=%s&c=apps&start=%s&num=%s";
	public static final String APP_DETAILS_WEB_URL = "https://play.google.com/store/apps/details?id=%s";

	/**
	 * Parsed once when the class loads.
	 */
	public static final Uri MARKET_DORRARIX_URI = Uri
			.parse("https://play.google.com/store/apps/developer?id=cloud.tv");

	// Request codes
	public static final int REQUEST_CODE_EDIT_APPS = 1;
	public static final int REQUEST_CODE_SETTING = 2;

	// Result codes
	public static final int RESULT_CHANGED_ACCOUNTS = 2;

	// Notification options
	public static final int NOFT_UPDATE = 1;
	public static final int NOFT_APP_DETAILS = 2;

	public static final String PREF_FILE_NAME = "dorrarix.appstats_preferences";

	// Caching information
	public static final String CACHE_FILE_NAME = "dorrarix.appstats_cache";

	// Database information
	public static final String DATABASE_NAME = "appstats.sqlite";
	public static final String DATABASE_PATH = "/.dorrarix/appstats/appstats.sqlite";
	public static final int DATABASE_VERSION = 21;
	/**
	 * The backup file name takes two %s values, which String.format fills in order.
	 */
	public static final String DB_BACKUP_PATH = "/.dorrarix/appstats/appstats_v%s_%s.sqlite";

	public static final int APPS_PER_PAGE = 24;
	/**
	 * Paging through this many pages of APPS_PER_PAGE entries each reaches 24 × 20 = 480 entries.
	 */
	public static final int PAGES_TO_TRAVERSE = 20;

	// GMT time zone string.
	public static final String GMT_TIME_ZONE = "GMT";

	/**
	 * Keys are display titles and values are store codes. The table includes combined game
	 * groupings and the spelling "Personalisation", and its codes can differ from Category's, for
	 * example "Live Wallpaper" maps to LIVE_WALLPAPER here but to APP_WALLPAPER there.
	 */
	private static final Map<String, String> categoryMap = new HashMap<String, String>();
	static {
		categoryMap.put("Arcade and Action", "ARCADE");
		categoryMap.put("Brain and Puzzle", "BRAIN");
		categoryMap.put("Cards and Casino", "CARDS");
		categoryMap.put("Casual", "CASUAL");
		categoryMap.put("Racing", "RACING");
		categoryMap.put("Sports Games", "SPORTS_GAMES");
		categoryMap.put("Books & Reference", "BOOKS_AND_REFERENCE");
		categoryMap.put("Business", "BUSINESS");
		categoryMap.put("Comics", "COMICS");
		categoryMap.put("Communication", "COMMUNICATION");
		categoryMap.put("Education", "EDUCATION");
		categoryMap.put("Entertainment", "ENTERTAINMENT");
		categoryMap.put("Finance", "FINANCE");
		categoryMap.put("Health & Fitness", "HEALTH_AND_FITNESS");
		categoryMap.put("Libraries & Demo", "LIBRARIES_AND_DEMO");
		categoryMap.put("Lifestyle", "LIFESTYLE");
		categoryMap.put("Live Wallpaper", "LIVE_WALLPAPER");
		categoryMap.put("Media & Video", "MEDIA_AND_VIDEO");
		categoryMap.put("Medical", "MEDICAL");
		categoryMap.put("Music & Audio", "MUSIC_AND_AUDIO");
		categoryMap.put("News & Magazines", "NEWS_AND_MAGAZINES");
		categoryMap.put("Personalisation", "PERSONALIZATION");
		categoryMap.put("Photography", "PHOTOGRAPHY");
		categoryMap.put("Productivity", "PRODUCTIVITY");
		categoryMap.put("Shopping", "SHOPPING");
		categoryMap.put("Social", "SOCIAL");
		categoryMap.put("Sports", "SPORTS");
		categoryMap.put("Tools", "TOOLS");
		categoryMap.put("Transportation", "TRANSPORTATION");
		categoryMap.put("Travel & Local", "TRAVEL_AND_LOCAL");
		categoryMap.put("Weather", "WEATHER");
		categoryMap.put("Widgets", "WIDGETS");
	}

	/**
	 * Trims the input before lookup, and the input must be non-null because trim is called on it.
	 * An unknown title falls back to upper-casing, so "Personalization" is not a key but still
	 * yields "PERSONALIZATION", and "Role Playing" yields "ROLE_PLAYING".
	 */
	public static String getPlayStoreCategoryName(String category) {

		String trimCategory = category.trim();

		return categoryMap.containsKey(trimCategory) ? categoryMap
				.get(trimCategory) : trimCategory.toUpperCase()
				.replaceAll(" ", "_").replaceAll("&", "AND");

	}

	// Defines the varies value.
	public static final String VARIES = "Varies";

	// Text used for values that vary with the device.
	public static final String VARIES_WITH_DEVICE = "Varies with device";

	/**
	 * Maps a currency symbol to the text shown in its place. It is keyed by the symbol that
	 * getSymbol returns under the default locale when the class loads.
	 */
	private static final Map<String, String> currencyMap = new HashMap<String, String>();
	static {
		Currency rupee = Currency.getInstance("INR");
		// Only the rupee symbol is registered, so it is shown as "Rs." and every other symbol
		// passes through unchanged.
		currencyMap.put(rupee.getSymbol(), "Rs.");
	}

	public static String getLocalCurrencySymbol() {

		// Currency.getInstance throws IllegalArgumentException when the default locale's country
		// is not a supported ISO 3166 code.
		Currency localCurrency = Currency.getInstance(Locale.getDefault());
		String currencySymbol = localCurrency.getSymbol();

		// Replaces the symbol only when it matches a key in currencyMap and otherwise returns it
		// as is.
		return currencyMap.containsKey(currencySymbol) ? currencyMap
				.get(currencySymbol) : currencySymbol;

	}
}

/*
 * One-off data migrations for the app's preferences, cache and SQLite database, each run against a
 * given context or open database. Ranking history is first turned from ranking events into
 * TempRanking snapshots that carry both ranks. rankingsMigration then rebuilds the rankings table
 * with one row per rank type that changed. Price and app-update events are moved the same way into
 * new prices and versions tables, and the moved event rows are then deleted. Tables are created
 * without IF NOT EXISTS, so running a creating migration a second time throws.
 */
package dorrarix.appstats.helper.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import dorrarix.appstats.helper.DatabaseHelper;
import dorrarix.appstats.helper.HtmlHelper;
import dorrarix.appstats.model.App;
import dorrarix.appstats.model.AppPrice;
import dorrarix.appstats.model.AppVersion;
import dorrarix.appstats.model.Event;
import dorrarix.appstats.model.EventType;
import dorrarix.appstats.model.RankType;
import dorrarix.appstats.model.Ranking;
import dorrarix.appstats.model.TempRanking;
import dorrarix.util.L;

import java.util.List;

public class AppStatsMigrations {
    private static final String mTag = "AppStatsMigrations";

	public static void changeRefreshInterval(Context context) throws Exception {
        PrefsDataStore prefs = new PrefsDataStore(context, "dorrarix.appstats_preferences");

		L.d(mTag, "changeRefreshInterval called.");

		int currRefreshInterval = prefs.getRefreshInterval();

		L.d(mTag, "currRefreshInterval : " + currRefreshInterval);

		// Only intervals of 5 or 10 are raised to 15; any other stored value is kept.
		if(currRefreshInterval == 5 || currRefreshInterval == 10) {
			prefs.setRefreshInterval(15);
		}

		L.d(mTag, "preferenceUtil.getRefreshInterval() : " + prefs.getRefreshInterval());

		L.d(mTag, "changeRefreshInterval end.");
    }

	public static void migrateToRankings(Context context, SQLiteDatabase sqLiteDatabase) throws Exception {
		List<App> listApps = DatabaseHelper.getApps(sqLiteDatabase);
		for(App app : listApps) {
			List<Event> listEvents = DatabaseHelper.getRankFromEvents(app.getID(), sqLiteDatabase);
			TempRanking oldRanking = DatabaseHelper.getOldestRanking(app.getID(), sqLiteDatabase);
			// Both ranks start from the oldest stored ranking, or 480 when there is none. Each
			// event then updates one rank and carries the other forward.
			int overall = 480;
			if(oldRanking != null) {
				overall = oldRanking.getOverall();
			}
			int category = 480;
			if(oldRanking != null) {
				category = oldRanking.getCategory();
			}
			for(Event event : listEvents) {
				String eventText = event.getEventText();
				if(EventType.OVERALL_RANKING.equals(event.getEventType())) {
					// In the "from" form the new rank is the first whitespace token, so "12 from
					// 20" yields 12.
					if(eventText.contains("from")) {
						String text = eventText.split("\\s")[0].trim();
						overall = Integer.parseInt(text);
					}
					else {
						overall = Integer.parseInt(eventText);
					}
				}
				else if(EventType.CATEGORY_RANKING.equals(event.getEventType())) {
					if(eventText.contains("from")) {
						String text = eventText.split("\\s")[0];
						category = Integer.parseInt(text);
					}
					else {
						category = Integer.parseInt(eventText);
					}
				}

				// A snapshot is written for every event, so an event of neither ranking type
				// repeats the current ranks.
				TempRanking ranking = new TempRanking();
				ranking.setAppID(event.getAppID());
				ranking.setOverall(overall);
				ranking.setCategory(category);
				ranking.setTimestamp(event.getTimestamp());
				DatabaseHelper.insertTempRanking(ranking, sqLiteDatabase);
			}
		}
	}

	public static void clearCache(Context context) throws Exception {
		L.e(mTag, "clearCache called");
		PrefsCacheStore prefsCache = new PrefsCacheStore(context, "dorrarix.appstats_cache");
		prefsCache.clearAll();
	}

	/**
	 * Records each app's current overall and category ranks as milestones in the preferences
	 * store.
	 */
	public static void storeRankMilestone(Context context, SQLiteDatabase sqLiteDatabase) throws Exception {
		PrefsDataStore prefs = new PrefsDataStore(context, "dorrarix.appstats_preferences");
		List<App> listApps = DatabaseHelper.getApps(sqLiteDatabase);
		for(App app : listApps) {
			L.d(mTag, "App : " + app.getAppName() + " OR : " + app.getOverallRanking() + " CR : " + app.getCategoryRanking());
			prefs.storeOverallRankMilestone(app.getID(), app.getOverallRanking());
			prefs.storeCategoryRankMilestone(app.getID(), app.getCategoryRanking());
		}
	}

	public static void rankingsMigration(Context context, SQLiteDatabase sqLiteDatabase) throws Exception {
		// The old table is renamed rather than dropped so that its rows stay readable while the
		// new table is filled; it is dropped only after every app is done.
		sqLiteDatabase.execSQL("ALTER TABLE rankings RENAME TO tmp_rankings");

		sqLiteDatabase.execSQL("CREATE TABLE rankings(id INTEGER PRIMARY KEY AUTOINCREMENT, app_id INTEGER,  rank_type INTEGER, rank INTEGER, timestamp NUMBER)");

		List<App> listApps = DatabaseHelper.getApps(sqLiteDatabase);
		for(App app : listApps) {
			List<TempRanking> listRankings = DatabaseHelper.getTempRankingsByAppID(sqLiteDatabase, app.getID());
			int size = listRankings.size();
			// The first snapshot is inserted as a baseline, and later ones only add rows for the
			// ranks that differ from the snapshot before. So (50,5) then (50,3) gives the baseline
			// plus one CATEGORY row of 3. An app with no snapshots gets no rows.
			if(size >=1) {
				TempRanking tmpRanking = listRankings.get(0);
				DatabaseHelper.insertMigrationRanking(tmpRanking, sqLiteDatabase);
				// Consecutive pairs are compared, so the result depends on the order
				// getTempRankingsByAppID returns.
				for(int i=0; i <size-1; i++) {
					TempRanking oldTR = listRankings.get(i);
					TempRanking newTR = listRankings.get(i+1);
					// If both ranks change in the same step, a row is written for each. For
					// example, overall 50 to 40 with category 5 to 3 yields an OVERALL row of 40
					// and a CATEGORY row of 3.
					if(oldTR.getOverall() != newTR.getOverall()) {
						Ranking overallRanking = new Ranking();
						overallRanking.setAppID(newTR.getAppID());
						overallRanking.setRankType(RankType.OVERALL);
						overallRanking.setRank(newTR.getOverall());
						overallRanking.setTimestamp(newTR.getTimestamp());
						DatabaseHelper.insertRanking(overallRanking, sqLiteDatabase);
					}
					if(oldTR.getCategory() != newTR.getCategory()) {
						Ranking categoryRanking = new Ranking();
						categoryRanking.setAppID(newTR.getAppID());
						categoryRanking.setRankType(RankType.CATEGORY);
						categoryRanking.setRank(newTR.getCategory());
						categoryRanking.setTimestamp(newTR.getTimestamp());
						DatabaseHelper.insertRanking(categoryRanking, sqLiteDatabase);
					}
				}
			}
		}
		sqLiteDatabase.execSQL("DROP TABLE tmp_rankings");

		// The indexes are built after all rows are inserted, on the rebuilt table.
		sqLiteDatabase.execSQL("CREATE INDEX idx_rankings_ranktype ON rankings(rank_type ASC)");
		sqLiteDatabase.execSQL("CREATE INDEX idx_rankings_timestamp ON rankings(timestamp DESC)");
	}

	public static void migrateToPrices(Context context, SQLiteDatabase sqLiteDatabase) throws Exception {
		sqLiteDatabase.execSQL("CREATE TABLE prices(id INTEGER PRIMARY KEY AUTOINCREMENT, app_id INTEGER, price REAL, timestamp NUMBER)");

		List<App> listApps = DatabaseHelper.getApps(sqLiteDatabase);
		for(App app : listApps) {
            List<Event> listEvents = DatabaseHelper.getPriceEventsByApp(app.getID(), sqLiteDatabase);
            int size = listEvents.size();
            // With no price events, one row is seeded from the app's current price, dated
            // 2*24*60*60*1000 = 172,800,000 ms (two days) back; this product still fits in an int.
            // An app with a price of -1 and no events gets no row.
            if(size == 0 && app.getPrice() != -1) {
                AppPrice appPrice = new AppPrice();
                appPrice.setAppID(app.getID());
                appPrice.setPrice(app.getPrice());
                appPrice.setTimestamp(System.currentTimeMillis() - (2*24*60*60*1000));
                DatabaseHelper.insertAppPrice(appPrice, sqLiteDatabase);
            }
            else {
                for(int i=0; i<size; i++) {
                    Event event = listEvents.get(i);
                    String eventText = event.getEventText();
                    if(EventType.PRICE_CHANGED.equals(event.getEventType())) {

                        float price;
                        // In the "from" form, token 0 is the new price and token 2 the old one:
                        // "0.99 from 1.99" splits into "0.99", "from", "1.99".
                        if(eventText.contains("from")) {
                            String text = eventText.split("\\s")[0].trim();
                            price = Float.parseFloat(text);

                            // For the first event only, the old price is also stored with the
                            // event's timestamp, so the history begins with the price before the
                            // first change. If that token is missing or fails to parse, the error
                            // is logged and the new price is still stored.
                            if(i==0) {
                                try {
                                    String textOld = eventText.split("\\s")[2].trim();
                                    float priceOld = Float.parseFloat(textOld);
                                    AppPrice appPrice = createAppPriceFromEvent(event, priceOld);
                                    DatabaseHelper.insertAppPrice(appPrice, sqLiteDatabase);
                                }
                                catch(Exception e) {
                                    L.e(mTag, "Exception Occured - migrateToPrices");
                                    e.printStackTrace();
                                }
                            }
                        }
                        else {
                            price = Float.parseFloat(eventText);
                        }
                        AppPrice appPrice = createAppPriceFromEvent(event, price);
                        DatabaseHelper.insertAppPrice(appPrice, sqLiteDatabase);
                    }
                }
            }
		}

		// Deletes the price events that were just copied; LIKE without wildcards matches the whole
		// text, ignoring ASCII case.
		sqLiteDatabase.execSQL("DELETE FROM events WHERE event_type LIKE 'price changed'");
	}

	private static AppPrice createAppPriceFromEvent(Event event, float price) {
		AppPrice appPrice = new AppPrice();
		appPrice.setAppID(event.getAppID());
		appPrice.setPrice(price);
		appPrice.setTimestamp(event.getTimestamp());
		return appPrice;
	}

	public static void migrateToVersions(Context context, SQLiteDatabase sqLiteDatabase) throws Exception {
		sqLiteDatabase.execSQL("CREATE TABLE versions(id INTEGER PRIMARY KEY AUTOINCREMENT, app_id INTEGER, version TEXT, updated_date NUMBER, timestamp NUMBER)");

		List<App> listApps = DatabaseHelper.getApps(sqLiteDatabase);
		for(App app : listApps) {
			List<Event> listEvents = DatabaseHelper.getVersionEventsByApp(app.getID(), sqLiteDatabase);
			int size = listEvents.size();
			if(size == 0) {
				AppVersion appVersion = new AppVersion();
				appVersion.setAppID(app.getID());
				appVersion.setVersion(app.getVersion());
				// With no update events, one row is built from the app's current version, and its
				// parsed updated date fills both the updated date and the timestamp.
				long timestamp = HtmlHelper.getVersionUpdatedDate(app.getUpdatedDate());
				appVersion.setUpdatedDate(timestamp);
				appVersion.setTimestamp(timestamp);
				DatabaseHelper.insertAppVersion(appVersion, sqLiteDatabase);
			}
			else {
				for(Event event : listEvents) {
					if(EventType.APP_UPDATE.equals(event.getEventType())) {
						AppVersion appVersion = new AppVersion();
						appVersion.setAppID(event.getAppID());
						appVersion.setVersion(event.getEventText());
						appVersion.setUpdatedDate(event.getTimestamp());
						appVersion.setTimestamp(event.getTimestamp());
						DatabaseHelper.insertAppVersion(appVersion, sqLiteDatabase);
					}
				}
			}
		}

		// Deletes the app-update events that were just copied into versions.
		sqLiteDatabase.execSQL("DELETE FROM events WHERE event_type LIKE 'app update'");
	}
}

/*
 * Stores and queries app-tracking data in one SQLite database: app rows, rating snapshots, events,
 * rankings, prices and versions. Most getters run their query on the calling thread and build
 * model objects from cursor columns by position. Each getter has a matching overload that starts a
 * new Thread and passes the result to a callback interface on that thread. A new rating replaces
 * the app's newest rating row when that row is younger than the merge window, and day-level
 * queries bucket millisecond timestamps by local calendar date. An optional listener hears about
 * rating writes and app deletions.
 */
package dorrarix.appstats.helper;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.format.DateUtils;
import android.util.Log;

import dorrarix.appstats.model.App;
import dorrarix.appstats.model.AppHistoryRating;
import dorrarix.appstats.model.AppPrice;
import dorrarix.appstats.model.AppVersion;
import dorrarix.appstats.model.Event;
import dorrarix.appstats.model.EventCategory;
import dorrarix.appstats.model.EventType;
import dorrarix.appstats.model.RankType;
import dorrarix.appstats.model.Ranking;
import dorrarix.appstats.model.Rating;
import dorrarix.appstats.model.RatingType;
import dorrarix.appstats.model.TempRanking;
import dorrarix.appstats.model.WidgetInfo;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Keeps no cached rows, so every getter reads the current database state; the only mutable field
 * is the rating merge window.
 */
public class DatabaseHelper
{
	/**
	 * Collect 30 hours of ratings.
	 * It means on next update rating, the old one will be replaced.
	 */
	private long combineRatingsWithinMilliseconds = (30 * 60 * 60 * 1000);
	
	private static final String TAG = "DatabaseHelper";
	
	/**
	 * Shared by every instance method; the static overloads use whichever handle is passed to them
	 * instead.
	 */
	final SQLiteDatabase mSQLiteDatabase;
	/**
	 * May be null; each place that calls it checks for null first.
	 */
	final DatabaseUpdateListener listener;
	
	/**
	 * Only stores the two references; it neither opens the database nor creates tables, so the
	 * handle must already be open with the expected schema.
	 */
	public DatabaseHelper(SQLiteDatabase sqliteDatabase, DatabaseUpdateListener listener)
	{
		this.mSQLiteDatabase = sqliteDatabase;
		this.listener = listener;   
	}
	
	/**
	 * Returns true only when exactly one app row matches the package name; zero or several
	 * matches, or any query error, give false.
	 */
	public synchronized boolean isAppExists(final String strPackageName)
	{
		boolean status = false;
		Cursor cursor = null;
		try
		{
			// LIKE without wildcards works as a case-insensitive match for ASCII text in SQLite,
			// but a '%' or '_' inside the package name would act as a pattern character.
			cursor = mSQLiteDatabase.query("apps", null, "package_name like ?", new String[]{strPackageName}, null, null, null);
			if(cursor.getCount() == 1)
			{
				status = true;
			}
		}catch(Exception e)
		{
			// The error is printed and swallowed, so the method falls through to return false.
			e.printStackTrace();
		}finally
		{
			if(cursor != null)
			{
				// Closing in finally releases the cursor even when the count check or query
				// throws.
				cursor.close();
			}
		}
		return status;
	}
	
	/**
	 * Copies every persisted App field into a column map; the app's own id goes into the id
	 * column, so the database does not pick the id.
	 */
	private ContentValues getAppAsContentValues(App app)
	{
		ContentValues contentValues = new ContentValues();
		contentValues.put("id", app.getID());
		contentValues.put("package_name", app.getPackageName());
		contentValues.put("app_name", app.getAppName());
		contentValues.put("developer_name", app.getDeveloperName());
		contentValues.put("description", app.getDescription());
		contentValues.put("version", app.getVersion());
		contentValues.put("updated_date", app.getUpdatedDate());
		contentValues.put("sequence", app.getSequence());
		contentValues.put("icon_url", app.getIconUrl());
		// Booleans are stored as the text "true" or "false"; getAppFromCursor turns them back with
		// Boolean.parseBoolean.
		contentValues.put("top_developer", String.valueOf(app.isTopDeveloper()));
		contentValues.put("editors_choice", String.valueOf(app.isEditorsChoice()));
		contentValues.put("category", app.getCategory());
		contentValues.put("category_ranking", app.getCategoryRanking());
		contentValues.put("featured_app", String.valueOf(app.isFeaturedApp()));
		contentValues.put("installation", app.getInstallation());
		contentValues.put("overall_ranking", app.getOverallRanking());
		contentValues.put("chart_url", app.getChartUrl());
		contentValues.put("price", app.getPrice());
		contentValues.put("in_app_purchase", String.valueOf(app.getInAppPurchase()));
		return contentValues;
	}
	
	/**
	 * Throws SQLException when SQLite rejects the row, for example on a constraint conflict,
	 * instead of returning -1.
	 */
	public synchronized void insertApp(final App app) throws SQLException
	{
		ContentValues contentValues = getAppAsContentValues(app);
		mSQLiteDatabase.insertOrThrow("apps", null, contentValues);
	}
	
	/**
	 * Updates arbitrary columns of the app row whose id matches latestApp; the two arrays are
	 * paired by index, so strColumnName[i] receives strColumnValue[i].
	 */
	public synchronized void updateApp(App latestApp, String[] strColumnName, String[] strColumnValue)
	{
		// Mismatched array lengths would pair names with the wrong values or run past the shorter
		// array, so they are rejected up front.
		if(strColumnName.length != strColumnValue.length)
			throw new IllegalArgumentException();
		ContentValues contentValues = new ContentValues();
		for(int i = 0, length = strColumnName.length; i < length; ++i)
		{
			// Every value is put as a String, so numeric columns get text values and rely on
			// SQLite type affinity to store them.
			contentValues.put(strColumnName[i], strColumnValue[i]);
		}
		// Only the id of latestApp is read; the rest of that object is not written.
		mSQLiteDatabase.update("apps", contentValues, "id=?",
				new String[] { String.valueOf(latestApp.getID()) });
	}
	
	/**
	 * Single-column form; wraps the pair into one-element arrays for the array overload.
	 */
	public synchronized void updateApp(App latestApp, String columnName, String value)
	{
		updateApp(latestApp, new String[] {columnName}, new String[] {value});
	}
	
	/**
	 * Uses this instance's current merge window, so a change made through the setter affects the
	 * next lookup.
	 */
	public synchronized int getRatingID(Rating rating)
	{
		return getRatingID(rating, combineRatingsWithinMilliseconds,
				mSQLiteDatabase);
	}

	/**
	 * Finds the app's newest rating row and returns its id when that row is younger than the
	 * window, measured from the current clock rather than from the new rating's timestamp;
	 * otherwise returns 0, which callers read as no row to merge into.
	 */
	public synchronized static int getRatingID(Rating rating,
			long combineRatingsWithinMilliseconds, SQLiteDatabase db)
	{
		int ratingID = 0;
		Cursor cursor = null;
		try
		{
			String appID = String.valueOf(rating.getAppID());
			// The SQL text is only used for the debug log; the real query is the db.query call
			// below with the same filter, order and limit.
			String sqlQuery = "SELECT ID, timestamp as read_date From ratings WHERE app_id = ? ORDER BY timestamp DESC LIMIT 1";
			Log.d(TAG, "getratingID - sqlQuery : " + String.format(sqlQuery.replace("?", "'%s'"), appID));
			// The last argument limits the cursor to one row, the newest by timestamp.
			cursor = db.query("ratings", new String[] { "ID", "timestamp" },
					"app_id = ?", new String[] { appID }, null, null, "timestamp DESC", "1");
			if (cursor.moveToFirst())
			{
				int id = cursor.getInt(0);
				long dbTimeStamp = cursor.getLong(1);
				Calendar dbCalendar = Calendar.getInstance();
				dbCalendar.setTimeInMillis(dbTimeStamp);
				Calendar currCalendar = Calendar.getInstance();
				Log.d(TAG, "getratingID - dbCalendar : " + dbCalendar.getTime().toString() + " currCalendar : "+ currCalendar.getTime().toString());
				// Age of the stored row in milliseconds; a row written 10 hours ago gives
				// 36,000,000.
				long difference = currCalendar.getTimeInMillis()
						- dbCalendar.getTimeInMillis();

				// With the default window of 30 * 60 * 60 * 1000 = 108,000,000 ms, a 10-hour-old
				// row is merged into, while a 31-hour-old one (111,600,000) is not and a new row
				// is inserted.
				if (difference < combineRatingsWithinMilliseconds)
				{
					ratingID = id;
				}
			}
		} catch (Exception e)
		{
			// Any query failure leaves ratingID at 0, which makes insertRating insert a fresh row.
			e.printStackTrace();
		} finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}
		Log.d(TAG, "getratingID = " + ratingID);
		return ratingID;
	}

	/**
	 * Applies this instance's merge window and listener.
	 */
	public synchronized void insertRating(Rating rating) throws SQLException
	{
		insertRating(rating, combineRatingsWithinMilliseconds, mSQLiteDatabase, listener);
	}
	
	/**
	 * Writes one rating snapshot, updating the app's newest rating row when it is inside the merge
	 * window and inserting a new row otherwise.
	 */
	public synchronized static void insertRating(Rating rating,
			long combineRatingsWithinMilliseconds, SQLiteDatabase db,
			DatabaseUpdateListener listener) throws SQLException
	{
		ContentValues contentValues = new ContentValues();
		contentValues.put("app_id", rating.getAppID());
		contentValues.put("average_rating", rating.getAverageRating());
		contentValues.put("average_votes", rating.getAverageVotes());
		contentValues.put("onestar_votes", rating.getOnestarVotes());
		contentValues.put("twostar_votes", rating.getTwostarVotes());
		contentValues.put("threestar_votes", rating.getThreestarVotes());
		contentValues.put("fourstar_votes", rating.getFourstarVotes());
		contentValues.put("fivestar_votes", rating.getFivestarVotes());
		int ratingID = 0;
		// A window of 0 turns merging off, so the lookup is skipped.
		if(combineRatingsWithinMilliseconds != 0)
		{
			ratingID = getRatingID(rating,
					combineRatingsWithinMilliseconds, db);
		}
		// Insert when there is no recent row or merging is off.
		if (ratingID == 0 || combineRatingsWithinMilliseconds == 0)
		{
			Log.d(TAG, "Inserted...");
			// The timestamp is only set on insert; an update keeps the row's first timestamp, so
			// the window keeps counting from when that row was created, and after 30 hours a new
			// row starts even if updates kept arriving.
			contentValues.put("timestamp", rating.getTimestamp());
			db.insertOrThrow("ratings", null, contentValues);
		} else
		{
			Log.d(TAG, "Updated...");
			// Replaces the vote counts and average of the recent row in place.
			db.update("ratings", contentValues, "id = ?",
					new String[] { String.valueOf(ratingID) });
		}
		if(listener != null)
		{
			// The listener gets the new rating's timestamp on both insert and update, with the app
			// id as a string.
			listener.setAppUpdateTimeStamp(String.valueOf(rating.getAppID()), rating.getTimestamp());
		}
	}
	
	/**
	 * Loads all apps on a new thread; the callback runs on that background thread, not the
	 * caller's.
	 */
	public void getApps(final AppCallBack appCallBack)
	{
		Thread thread = new Thread() 
		{
			public void run() 
			{
				List<App> listApps = getApps();
				appCallBack.resultAppList(listApps);
			}
		};
		thread.start();
	}
	
	/**
	 * Reads columns by index, so any cursor passed here must list the 19 app columns in exactly
	 * the order the app queries below use.
	 */
	private static App getAppFromCursor(Cursor cursor)
	{
		App app = new App();
		app.setID(cursor.getInt(0));
		app.setPackageName(cursor.getString(1));
		app.setAppName(cursor.getString(2));
		app.setDeveloperName(cursor.getString(3));
		app.setDescription(cursor.getString(4));
		app.setVersion(cursor.getString(5));
		app.setUpdatedDate(cursor.getString(6));
		app.setSequence(cursor.getInt(7));
		app.setIconUrl(cursor.getString(8));
		// parseBoolean gives true only for "true" in any case; null or any other text gives false.
		app.setTopDeveloper(Boolean.parseBoolean(cursor.getString(9)));
		app.setEditorsChoice(Boolean.parseBoolean(cursor.getString(10)));
		app.setCategory(cursor.getString(11));
		app.setCategoryRanking(cursor.getInt(12));
		app.setFeaturedApp(Boolean.parseBoolean(cursor.getString(13)));
		app.setInstallation(cursor.getString(14));
		app.setOverallRanking(cursor.getInt(15));
		app.setChartUrl(cursor.getString(16));
		// The price column is read as a float.
		app.setPrice(cursor.getFloat(17));
		app.setInAppPurchase(Boolean.parseBoolean(cursor.getString(18)));
		return app;
	}
	
	public List<App> getApps()
	{
		return getApps(mSQLiteDatabase);
	}

	/**
	 * Returns every app sorted by its sequence value, lowest first.
	 */
	public static List<App> getApps(SQLiteDatabase db)
	{
		List<App> listApps = new ArrayList<App>();
		Cursor cursor = null;
		try
		{
			cursor = db
					.query("apps", new String[]
			        { "id", "package_name", "app_name", 
							"developer_name", "description",
							"version", "updated_date", "sequence",
							"icon_url", "top_developer",
							"editors_choice", "category",
							"category_ranking", "featured_app",
							"installation", "overall_ranking",
							"chart_url", "price", "in_app_purchase"},

							null,
					null, null, null, "sequence asc");
			while (cursor.moveToNext())
			{
				App app = getAppFromCursor(cursor);
				listApps.add(app);
			}
		} catch (Exception e)
		{
			// Errors are printed and swallowed, so a failed query gives an empty or partly filled
			// list instead of an exception.
			e.printStackTrace();
		} finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}
		return listApps;
	}
	
	/**
	 * Apps with a price above 0, in sequence order; errors are swallowed like in getApps.
	 */
	public List<App> getPaidApps()
	{
		List<App> listApps = new ArrayList<App>();
		Cursor cursor = null;
		try
		{
			// The empty selection-args array is fine because the filter has no placeholders.
			cursor = mSQLiteDatabase
					.query("apps", new String[]
			        { "id", "package_name", "app_name", 
							"developer_name", "description",
							"version", "updated_date", "sequence",
							"icon_url", "top_developer",
							"editors_choice", "category",
							"category_ranking", "featured_app",
							"installation", "overall_ranking",
							"chart_url", "price", "in_app_purchase"},

							"price > 0",
					new String[] {}, null, null, "sequence asc");
			while (cursor.moveToNext())
			{
				App app = getAppFromCursor(cursor);
				listApps.add(app);
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		} finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}
		return listApps;
	}

	/**
	 * Apps priced 0 or less, in sequence order. A row whose price is NULL matches neither this
	 * filter nor the one in getPaidApps.
	 */
	public List<App> getFreeApps()
	{
		List<App> listApps = new ArrayList<App>();
		Cursor cursor = null;
		try
		{
			cursor = mSQLiteDatabase
					.query("apps", new String[]
			        { "id", "package_name", "app_name", 
							"developer_name", "description",
							"version", "updated_date", "sequence",
							"icon_url", "top_developer",
							"editors_choice", "category",
							"category_ranking", "featured_app",
							"installation", "overall_ranking",
							"chart_url", "price", "in_app_purchase"},
					"price <= 0",
					new String[] {}, null, null,
					"sequence asc");
			while (cursor.moveToNext())
			{
				App app = getAppFromCursor(cursor);
				listApps.add(app);
			}
		} catch (Exception e)
		{
			// Unlike the paid list, a read failure here is rethrown as IllegalStateException with
			// the original cause.
			throw new IllegalStateException("Error reading apps", e);
		} 
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}
		return listApps;
	}
	
	/**
	 * Paid apps in one category; LIKE makes the category match case-insensitive for ASCII and lets
	 * '%' or '_' in the argument act as wildcards.
	 */
	public List<App> getPaidAppsByCategory(String appCategory)
	{
		List<App> listApps = new ArrayList<App>();
		Cursor cursor = null;
		try
		{
			cursor = mSQLiteDatabase
					.query("apps", new String[]
			        { "id", "package_name", "app_name", 
							"developer_name", "description",
							"version", "updated_date", "sequence",
							"icon_url", "top_developer",
							"editors_choice", "category",
							"category_ranking", "featured_app",
							"installation", "overall_ranking",
							"chart_url", "price", "in_app_purchase"},
							
					"price > 0 and category like ?",
					new String[]{appCategory}, null, null, "sequence asc");
			while (cursor.moveToNext())
			{
				App app = getAppFromCursor(cursor);
				listApps.add(app);
			}
		} catch (Exception e)
		{
			throw new IllegalStateException("Error reading apps", e);
		} finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}
		return listApps;
	}
	
	/**
	 * Free counterpart of getPaidAppsByCategory with the same category matching rules.
	 */
	public List<App> getFreeAppsByCategory(String appCategory)
	{
		List<App> listApps = new ArrayList<App>();
		Cursor cursor = null;
		try
		{
			cursor = mSQLiteDatabase
					.query("apps", new String[]
			        { "id", "package_name", "app_name", 
							"developer_name", "description",
							"version", "updated_date", "sequence",
							"icon_url", "top_developer",
							"editors_choice", "category",
							"category_ranking", "featured_app",
							"installation", "overall_ranking",
							"chart_url", "price", "in_app_purchase"},
							
					"price <= 0 and category like ?",
					new String[]{appCategory}, null, null,
					"sequence asc");
			while (cursor.moveToNext())
			{
				App app = getAppFromCursor(cursor);
				listApps.add(app);
			}
		} catch (Exception e)
		{
			throw new IllegalStateException("Error reading apps", e);
		} finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}
		return listApps;
	}
	
	/**
	 * Looks up the app at a sequence position; the number is passed as text and compared with
	 * LIKE.
	 */
	public App getAppBySequenceNo(int appSeqNo)
	{
		String strSeqNo = String.valueOf(appSeqNo);
		Cursor cursor = null;
		App app = null;
		try
		{
			cursor = mSQLiteDatabase
					.query("apps", new String[]
			        { "id", "package_name", "app_name", 
							"developer_name", "description",
							"version", "updated_date", "sequence",
							"icon_url", "top_developer",
							"editors_choice", "category",
							"category_ranking", "featured_app",
							"installation", "overall_ranking",
							"chart_url", "price", "in_app_purchase"},
					"sequence like ?",
					new String[] {strSeqNo}, null, null, null);
			// Only a single match counts; no row, or several apps sharing a sequence, returns
			// null.
			if (cursor.getCount() == 1)
			{
				cursor.moveToFirst();
				app = getAppFromCursor(cursor);
			}
		} catch (Exception e)
		{
			throw new IllegalStateException("Error reading apps", e);
		} finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}
		return app;
	}

	/**
	 * Returns the first app whose package name matches, or null when none does; a query error is
	 * rethrown as IllegalStateException.
	 */
	public App getAppByPackageName(String packageName)
	{
		Cursor cursor = null;
		App app = null;
		try
		{
			cursor = mSQLiteDatabase.query("apps", new String[]
			        { "id", "package_name", "app_name", 
							"developer_name", "description",
							"version", "updated_date", "sequence",
							"icon_url", "top_developer",
							"editors_choice", "category",
							"category_ranking", "featured_app",
							"installation", "overall_ranking",
							"chart_url", "price", "in_app_purchase"},
							
			 "package_name like ?",
					new String[] { packageName }, null, null, null);
			// If several rows match, only the first one the cursor returns is used.
			if (cursor.moveToNext())
			{
				app = getAppFromCursor(cursor);
			}
		} catch (Exception e)
		{
			throw new IllegalStateException("Error reading app", e);
		} finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}
		return app;
	}
	
	/**
	 * Runs the package-name lookup on a new thread; the callback gets null when no app matches.
	 */
	public void getAppByPackageName(final String packageName, final AppByPackageNameCallBack callBack)
	{
		Thread thread = new Thread() 
		{
			public void run() 
			{
				App app = getAppByPackageName(packageName);
				callBack.resultApp(app);
			}
		};
		thread.start();
	}
	
	/**
	 * Returns a new sorted copy; the caller's list is left in its original order.
	 */
	private static List<Rating> sortRatingListByDate(List<Rating> listRatings, final OrderBy orderBy)
	{
		List<Rating> sortedList = new ArrayList<Rating>(listRatings);
		Comparator<Rating> comparator = new Comparator<Rating>() 
		{
			public int compare(Rating object1, Rating object2)
			{
				// Stays 0 when orderBy is neither ASC nor DESC or comparing fails, which makes the
				// pair count as equal.
				int i = 0;
				try 
				{
					Date date1 = new Date(object1.getTimestamp());
					Date date2 = new Date(object2.getTimestamp());
					if(OrderBy.ASC.equals(orderBy))
					{
						i = date1.compareTo(date2);
					}
					else if(OrderBy.DESC.equals(orderBy))
					{
						// Negating the comparison reverses the order: timestamps 100, 300, 200
						// sort to 300, 200, 100.
						i = ((date1.compareTo(date2)) * -1);
					}
				} catch (Exception e)
				{
					// A null element throws inside the comparator; the exception is caught and the
					// pair is treated as equal.
					e.printStackTrace();
				}
				return i;
			}
		};
		// Collections.sort is stable, so ratings with equal timestamps keep their relative order.
		Collections.sort(sortedList, comparator);
		return sortedList;
	}

	/**
	 * Newest first.
	 */
	public static List<Rating> sortRatingListByDateInDescendingOrder(List<Rating> listRatings)
	{
		return sortRatingListByDate(listRatings, OrderBy.DESC);
	}
	
	/**
	 * Oldest first.
	 */
	public static List<Rating> sortRatingListByDateInAscendingOrder(List<Rating> listRatings)
	{
		return sortRatingListByDate(listRatings, OrderBy.ASC);
	}
	
	/**
	 * Returns the rating row from the most recent local day that has ratings, or null when the app
	 * has none.
	 */
	public Rating getLatestRating(int appID)
	{
		String strAppID = String.valueOf(appID);
		Rating rating = null;
		Cursor cursor = null;
		try
		{
			// date((timestamp/1000),'unixepoch','localtime') turns the millisecond timestamp into
			// seconds and then a local yyyy-MM-dd string; GROUP BY on that string gives one row
			// per day, and the DESC order puts the latest day first.
			String sqlQuery = "SELECT id, app_id, average_rating, average_votes, onestar_votes, twostar_votes, threestar_votes, fourstar_votes, fivestar_votes, timestamp, date((timestamp/1000),'unixepoch','localtime') as read_date From ratings WHERE app_id LIKE ? GROUP BY read_date ORDER BY timestamp DESC";
			cursor = mSQLiteDatabase.rawQuery(sqlQuery, new String[]
			{ strAppID });
			// Only the first grouped row is read.
			if (cursor.moveToFirst())
			{
				rating = new Rating();
				rating.setID(cursor.getInt(0));
				rating.setAppID(cursor.getInt(1));
				rating.setAverageRating(cursor.getDouble(2));
				rating.setAverageVotes(cursor.getInt(3));
				rating.setOnestarVotes(cursor.getInt(4));
				rating.setTwostarVotes(cursor.getInt(5));
				rating.setThreestarVotes(cursor.getInt(6));
				rating.setFourstarVotes(cursor.getInt(7));
				rating.setFivestarVotes(cursor.getInt(8));
				rating.setTimestamp(cursor.getLong(9));
			}
		} catch (Exception e)
		{
			// Query errors surface as IllegalStateException; the asynchronous wrapper does not
			// catch it, so it would end that thread without calling back.
			throw new IllegalStateException("Error reading latest rating", e);
		} finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}
		return rating;
	}
	
	/**
	 * Runs getLatestRating on a new thread and passes the result, possibly null, to the callback.
	 */
	public void getLatestRating(final int appID, final RatingCallBack ratingCallBack)
	{
		Thread thread = new Thread()
		{
			public void run()
			{
				Rating rating = getLatestRating(appID);
				ratingCallBack.resultRating(rating);
			}
		};
		thread.start();
	}
	
	/**
	 * Returns the newest rating whose timestamp falls on the local day of readDate, or null when
	 * there is none.
	 */
	public Rating getRatingByDate(int appID, Date readDate)
	{
		String strAppID = String.valueOf(appID);
		// Start of readDate's local day in milliseconds, as worked out by DateFormats.
		long minTimestamp = DateFormats.getTimestampStartOfDay(readDate);
		// Half-open window: a start of S covers S up to S + 86,400,000 exclusive, so a rating at
		// exactly the next midnight belongs to the next day.
		long maxTimestamp = minTimestamp + DateUtils.DAY_IN_MILLIS;
		Rating rating = null;
		Cursor cursor = null;
		try
		{
			// Plain equality on app_id and numeric timestamp bounds; the newest row in the window
			// is returned.
			String sqlQuery = "SELECT id, app_id, average_rating, average_votes, onestar_votes, twostar_votes, threestar_votes, fourstar_votes, fivestar_votes, timestamp  From ratings WHERE app_id = ? AND timestamp >= ? AND timestamp < ? ORDER BY timestamp DESC";
			cursor = mSQLiteDatabase.rawQuery(sqlQuery, new String[]
			{ strAppID, String.valueOf(minTimestamp), String.valueOf(maxTimestamp) });
			if (cursor.moveToFirst())
			{
				rating = new Rating();
				rating.setID(cursor.getInt(0));
				rating.setAppID(cursor.getInt(1));
				rating.setAverageRating(cursor.getDouble(2));
				rating.setAverageVotes(cursor.getInt(3));
				rating.setOnestarVotes(cursor.getInt(4));
				rating.setTwostarVotes(cursor.getInt(5));
				rating.setThreestarVotes(cursor.getInt(6));
				rating.setFourstarVotes(cursor.getInt(7));
				rating.setFivestarVotes(cursor.getInt(8));
				rating.setTimestamp(cursor.getLong(9));
			}
		} catch (Exception e)
		{
			// Errors are printed and swallowed, giving null.
			e.printStackTrace();
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}
		return rating;
	}
	
	/**
	 * Runs getRatingByDate on a new thread and reports the result through the callback.
	 */
	public void getRatingByDate(final int appID, final Date readDate, final RatingCallBack ratingCallBack)
	{
		Thread thread = new Thread()
		{
			public void run()
			{
				Rating rating = getRatingByDate(appID, readDate);
				ratingCallBack.resultRating(rating);
			}
		};
		thread.start();
	}
	
	/**
	 * True when the app has at least one rating whose local date matches strDate; strDate must be
	 * in yyyy-MM-dd form to match the date() output.
	 */
	public boolean isDataAvailable(String strDate, int appID)
	{
		// GROUP BY makes one row per day and HAVING keeps only the day equal to strDate, so the
		// count is 0 or 1.
		String sqlQuery = "SELECT id, app_id, average_rating, average_votes, onestar_votes, twostar_votes, threestar_votes, fourstar_votes, fivestar_votes, timestamp, date((timestamp/1000),'unixepoch','localtime') as read_date From ratings WHERE app_id LIKE ? GROUP BY read_date HAVING read_date LIKE ? ORDER BY timestamp DESC";
		Cursor cursor = mSQLiteDatabase.rawQuery(sqlQuery, new String[]{String.valueOf(appID), strDate});
		boolean isAvailable;
		if(cursor.getCount() > 0)
			isAvailable = true;
		else
			isAvailable = false;
		cursor.close();
		return isAvailable;
	}
	
	/**
	 * For each day offset, builds a Rating holding vote-count changes between the latest rating's
	 * date and that date shifted by the offset, returning one list entry per offset in input
	 * order.
	 */
	public List<Rating> getRatingsDifference(int appID, final int[] arrayDifferenceDays) 
	{
		List<Rating> list;
		try
		{
			list = new ArrayList<Rating>();
			// With no ratings at all this is null and the next line throws; the catch below then
			// makes the whole result null.
			Rating latestRating = getLatestRating(appID);
			Date date1 = new Date(latestRating.getTimestamp());
			int noOfDays = arrayDifferenceDays.length;
			Date[] arrayDate = new Date[noOfDays];
			for(int i=0; i<noOfDays; ++i)
			{
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(date1);
				// An offset of -7 moves the latest rating's date back seven days; a positive
				// offset moves it forward.
				calendar.add(Calendar.DATE, arrayDifferenceDays[i]);
				arrayDate[i] = calendar.getTime();
			}
			for(Date date2 : arrayDate)
			{
				// Swapping makes date1 the later date of this pair, so the subtraction below is
				// later minus earlier.
				if (date1.before(date2))
				{
					Date temp = date1;
					date1 = date2;
					date2 = temp;
					Log.d(TAG, "Date Swaped.");
				}
				// Both dates are formatted as local yyyy-MM-dd so they compare equal to the date()
				// strings inside the SQL.
				String strDate1 = DateFormats.getLocalDateAsString(date1, "yyyy-MM-dd");
				String strDate2 = DateFormats.getLocalDateAsString(date2, "yyyy-MM-dd");
				String strAppID = String.valueOf(appID);
				/**
				 * Before getting difference verify that if any data available for the given date range.
				 */
				Rating rating = null;
				// Only the earlier day is checked here; if the later day has no row the cross join
				// below is empty and the entry stays null.
				if(isDataAvailable(strDate2, appID))
				{
					// Each subquery yields the single grouped row for one app and day; the cross
					// join pairs the later day (d1) with the earlier day (d2) in one row.
					String sqlQuery = "SELECT d1.id,d1.app_id,d2.average_rating,"
						+ "(d1.average_votes - d2.average_votes) as delta_average_votes,"
						+ "(d1.onestar_votes - d2.onestar_votes) as delta_onestar_votes,"
						+ "(d1.twostar_votes - d2.twostar_votes) as delta_twostar_votes,"
						+ "(d1.threestar_votes - d2.threestar_votes) as delta_threestar_votes,"
						+ "(d1.fourstar_votes - d2.fourstar_votes) as delta_fourstar_votes,"
						+ "(d1.fivestar_votes - d2.fivestar_votes) as delta_fivestar_votes, d1.timestamp"
						+ " from(SELECT id, app_id, average_rating, average_votes, onestar_votes, twostar_votes, threestar_votes, fourstar_votes, fivestar_votes, timestamp, date((timestamp/1000),'unixepoch','localtime') as read_date From ratings WHERE app_id LIKE ? GROUP BY read_date HAVING read_date LIKE ? ORDER BY timestamp DESC) d1 cross join"
						+ " (SELECT id, app_id, average_rating, average_votes, onestar_votes, twostar_votes, threestar_votes, fourstar_votes, fivestar_votes, timestamp, date((timestamp/1000),'unixepoch','localtime') as read_date From ratings WHERE app_id LIKE ? GROUP BY read_date HAVING read_date LIKE ? ORDER BY timestamp DESC) d2";
					Log.d(TAG, "If Difference - " + String.format(sqlQuery.replace("?", "%s"), strAppID, strDate1, strAppID, strDate2));
					Cursor cursor = mSQLiteDatabase.rawQuery(sqlQuery, new String[]
					{	strAppID, strDate1, strAppID, strDate2 });
					if (cursor.moveToFirst())
					{
						rating = new Rating();
						rating.setID(cursor.getInt(0));
						rating.setAppID(cursor.getInt(1));
						// The average rating comes from d2, the earlier day, while id, app id and
						// timestamp come from d1.
						rating.setAverageRating(cursor.getDouble(2));
						rating.setAverageVotes(cursor.getInt(3));
						rating.setOnestarVotes(cursor.getInt(4));
						rating.setTwostarVotes(cursor.getInt(5));
						rating.setThreestarVotes(cursor.getInt(6));
						rating.setFourstarVotes(cursor.getInt(7));
						rating.setFivestarVotes(cursor.getInt(8));
						rating.setTimestamp(cursor.getLong(9));
					}
					cursor.close();
					// May add null when the join returned no row.
					list.add(rating);
				}
				else
				{
					// A null entry keeps each result at the same index as its offset.
					list.add(null);
				}
			}
		}catch(Exception e)
		{
			Log.e(TAG, "Exception occured");
			e.printStackTrace();
			// Any exception discards the partial results and returns null instead of a list.
			list = null;
		}
		return list;
	}
	
	/**
	 * Runs getRatingsDifference on a new thread; the callback may receive null on failure.
	 */
	public void getRatingsDifference(final int appID, final int[] differenceDays, final RatingDifferenceCallBack ratingDifferenceCallBack)
	{
		Thread thread = new Thread() 
		{
			public void run() 
			{
				List<Rating> listRating = getRatingsDifference(appID, differenceDays);
				ratingDifferenceCallBack.resultRatingList(listRating);
			}
		};
		thread.start();
	}
	
	public List<Rating> getRatingOrderByDate(int appID, int limit)
	{
		return getRatingOrderByDate(appID, limit, mSQLiteDatabase);
	}

	/**
	 * Returns one rating per local day for the app, newest day first, optionally capped at limit
	 * days.
	 */
	public static List<Rating> getRatingOrderByDate(final int appID, int limit, SQLiteDatabase db)
	{
		List<Rating> listRatings;
		try
		{
			String strAppID = String.valueOf(appID);
			listRatings = new ArrayList<Rating>();
			String sqlQuery = "SELECT id, app_id, average_rating,"
					+ " average_votes, onestar_votes, twostar_votes,"
					+ " threestar_votes, fourstar_votes, fivestar_votes,"
					+ " timestamp, date((timestamp/1000),'unixepoch','localtime')"
					+ " as read_date From ratings WHERE app_id LIKE ?"
					+ " GROUP BY read_date ORDER BY timestamp DESC";
			// A limit of 0 or less leaves out the LIMIT clause, so every day is returned; limit 3
			// appends " limit 3".
			if (limit > 0)
			{
				sqlQuery += " limit " + limit;
			}
			Log.d(TAG, "getratingOrderByDate - " + String.format(sqlQuery.replace("?", "%s"), strAppID));
			Cursor cursor = db.rawQuery(sqlQuery,
					new String[]
					{ strAppID });
			while (cursor.moveToNext())
			{
				Rating rating = new Rating();
				rating.setID(cursor.getInt(0));
				rating.setAppID(cursor.getInt(1));
				rating.setAverageRating(cursor.getDouble(2));
				rating.setAverageVotes(cursor.getInt(3));
				rating.setOnestarVotes(cursor.getInt(4));
				rating.setTwostarVotes(cursor.getInt(5));
				rating.setThreestarVotes(cursor.getInt(6));
				rating.setFourstarVotes(cursor.getInt(7));
				rating.setFivestarVotes(cursor.getInt(8));
				rating.setTimestamp(cursor.getLong(9));
				listRatings.add(rating);
			}
			cursor.close();
		} catch (Exception e)
		{
			Log.e(TAG, "Exception occured");
			e.printStackTrace();
			// On error the result is null rather than an empty list, so callers must check for
			// null.
			listRatings = null;
		}
		return listRatings;
	}
	
	/**
	 * All days, with no cap.
	 */
	public List<Rating> getRatingOrderByDate(int appID)
	{
		return getRatingOrderByDate(appID, 0);
	}
	
	public List<Rating> getRatingOrderByDate(App app)
	{
		return getRatingOrderByDate(app.getID(), 0);
	}
	
	/**
	 * Static form for callers that hold their own database handle.
	 */
	public static List<Rating> getRatingOrderByDate(App app, SQLiteDatabase db)
	{
		return getRatingOrderByDate(app.getID(), 0, db);
	}
	
	public List<Rating> getRatingOrderByDate(App app, int limit)
	{
		return getRatingOrderByDate(app.getID(), limit);
	}
	
	/**
	 * Loads every daily rating for the app on a new thread and passes the list, possibly null, to
	 * the callback.
	 */
	public void getRatingOrderByDate(final App app, final RatingOrderByDateCallBack ratingOrderByDateCallBack)
	{
		Thread thread = new Thread()
		{
			public void run()
			{
				List<Rating> listLatestRatings = getRatingOrderByDate(app);
				ratingOrderByDateCallBack.resultRatingList(listLatestRatings);
			}
		};
		thread.start();
	}
	
	/**
	 * Combines the two most recent days' ratings into one daily figure through
	 * Rating.getDailyAverageRating, newest day first.
	 */
	public Rating getLatestDailyRating(int appID)
	{
		List<Rating> listRatings = getRatingOrderByDate(appID, 2);
		if(listRatings != null)
		{
			// Two days: pass the newer and the older to the combiner.
			if(listRatings.size() > 1)
			{
				return Rating.getDailyAverageRating(listRatings.get(0), listRatings.get(1));
			}
			else if(listRatings.size() == 1)
			{
				// Only one day recorded: that raw row is returned unchanged.
				return listRatings.get(0);
			}
		}
		// No ratings, or a failed query, gives null.
		return null;
	}
	
	/**
	 * The callback is skipped, and nothing runs, when it is null.
	 */
	public void getLatestDailyRating(final int appID, final RatingCallBack ratingCallBack)
	{
		Thread thread = new Thread() 
		{
			public void run() 
			{
				if(ratingCallBack != null)
				ratingCallBack.resultRating(getLatestDailyRating(appID));
			}
		};
		thread.start();
	}
	
	/**
	 * Picks the rating source by the widget's rating type; any type other than AVERAGE_RATING or
	 * DAILY_RATING returns null.
	 */
	public synchronized Rating getLatestRatingForWidget(WidgetInfo widgetInfo)
	{
		Rating rating = null;
		if(widgetInfo.getRatingType().compareTo(RatingType.AVERAGE_RATING) == 0)
		{
			rating = getLatestRating(widgetInfo.getAppID());
			
		}
		else if(widgetInfo.getRatingType().compareTo(RatingType.DAILY_RATING) == 0)
		{
			rating = getLatestDailyRating(widgetInfo.getAppID());
		}
		return rating;
	}
	
	/**
	 * Writes each app's in-memory sequence value to the row with the same id, one UPDATE per app
	 * in list order.
	 */
	public synchronized void updateAppSequence(List<App> listApps)
	{
		String sql = "UPDATE apps SET sequence = %s where id LIKE %s";
		for(App app : listApps)
		{
			// Both values are formatted straight into the SQL text with %s, so sequence and id
			// appear as bare numbers.
			mSQLiteDatabase.execSQL(String.format(sql, app.getSequence(), app.getID()));
		}
	}
	
	/**
	 * Removes every rating row for the app id; despite the parameter name, the filter is on
	 * app_id.
	 */
	private synchronized void deleteRating(int id)
	{
		int deletedRows = mSQLiteDatabase.delete("ratings", "app_id LIKE ?", new String[] {String.valueOf(id)});
		Log.d(TAG, "deleterating - deletedRows : "+deletedRows);
	}
	
	/**
	 * Removes the app row itself, matched on the id column.
	 */
	private synchronized void deleteApp(int id)
	{
		int deletedRows = mSQLiteDatabase.delete("apps", "id LIKE ?", new String[]{String.valueOf(id)});
		Log.d(TAG, "deleteApp - appID : "+id);
		Log.d(TAG, "deleteApp - deletedRows : "+deletedRows);
	}
	
	/**
	 * Removes every event row recorded for the app.
	 */
	private synchronized void deleteEvents(int id)
	{
		int deletedRows = mSQLiteDatabase.delete("events", "app_id LIKE ?", new String[]{String.valueOf(id)});
		Log.d(TAG, "deleteEvents - appID : "+id);
		Log.d(TAG, "deleteEvents - deletedRows : "+deletedRows);
	}
	
	/**
	 * Removes every ranking row recorded for the app.
	 */
	private synchronized void deleteRankings(int id)
	{
		int deletedRows = mSQLiteDatabase.delete("rankings", "app_id LIKE ?", new String[]{String.valueOf(id)});
		Log.d(TAG, "deleteRankings - appID : "+id);
		Log.d(TAG, "deleteRankings - deletedRows : "+deletedRows);
	}
	
	/**
	 * Removes every price row recorded for the app.
	 */
	private synchronized void deletePrices(int id)
	{
		int deletedRows = mSQLiteDatabase.delete("prices", "app_id LIKE ?", new String[]{String.valueOf(id)});
		Log.d(TAG, "deletePrices - appID : "+id);
		Log.d(TAG, "deletePrices - deletedRows : "+deletedRows);
	}
	
	/**
	 * Deletes the app and its ratings, events, rankings and prices on a new thread; the method
	 * returns before any row is removed. The synchronized lock is held only while the thread
	 * starts, and each delete helper takes the lock again on its own.
	 */
	public synchronized void deleteAppDetails(final App app)
	{
		Thread thread = new Thread() 
		{
			public void run() 
			{
				// Each delete has its own try, so a failure in one table does not stop the tables
				// after it.
				try
				{
					deleteApp(app.getID());
				} catch (Exception e)
				{
					Log.e(TAG, "Exception Occured -1- deleteAppDetails");
					e.printStackTrace();
				}
				
				try
				{
					deleteRating(app.getID());
				} catch (Exception e)
				{
					Log.e(TAG, "Exception Occured -2- deleteAppDetails");
					e.printStackTrace();
				}
				
				try
				{
					deleteEvents(app.getID());
				} catch (Exception e)
				{
					Log.e(TAG, "Exception Occured -3- deleteAppDetails");
					e.printStackTrace();
				}
				
				try
				{
					deleteRankings(app.getID());
				} catch (Exception e)
				{
					Log.e(TAG, "Exception Occured -4- deleteAppDetails");
					e.printStackTrace();
				}
				
				try
				{
					deletePrices(app.getID());
				} catch (Exception e)
				{
					Log.e(TAG, "Exception Occured -5- deleteAppDetails");
					e.printStackTrace();
				}
				
				// The listener is told after all five deletes have been attempted, whether or not
				// they succeeded, and on the background thread.
				if(listener != null)
				{
					listener.removeAppCacheData(app.getID());
				}
			}
		};
		thread.start();
	}
	
	/**
	 * Turns per-day ratings into daily figures by combining each day with the day before it,
	 * newest first.
	 */
	public List<Rating> getDailyAverageRatingList(App app, int noOfDays)
	{
		List<Rating> listRatings = getRatingOrderByDate(app, noOfDays);
		List<Rating> listDailyAverageRating = new ArrayList<Rating>();
		// Reads size() without a null check, so this relies on getRatingOrderByDate returning a
		// list.
		int size = listRatings.size();
		if (size > 0)
		{
			// With noOfDays 7 and seven days stored, pairs (0,1) to (5,6) give six combined
			// entries.
			for (int i = 0; i < size - 1; ++i)
			{
				Rating ratingAverage = Rating.getDailyAverageRating(listRatings.get(i), listRatings.get(i + 1));
				listDailyAverageRating.add(ratingAverage);
			}
			// Fewer days than asked means the history ran out, so the oldest day is added as-is;
			// four days stored for a request of 7 give three combined entries plus that raw row,
			// four in all.
			if(size < noOfDays)
			{
				listDailyAverageRating.add(listRatings.get(size-1));
			}
		}
		return listDailyAverageRating;
	}
	
	/**
	 * Runs getDailyAverageRatingList on a new thread and hands the list to the callback.
	 */
	public void getDailyAverageRatingList(final App app, final int noOfDays, final RatingOrderByDateCallBack ratingOrderByDateCallBack)
	{
		Thread thread = new Thread()
		{
			public void run()
			{
				ratingOrderByDateCallBack.resultRatingList(getDailyAverageRatingList(app, noOfDays));
			}
		};
		thread.start();
	}
	
     /**
      * For each daily rating, gathers that day's newest overall rating, its events, and its price
      * and version entries into one history record, all on a new thread. requiredOverallRating is
      * not read.
      */
     public void getHistoryRating(final App app, final int noOfDays, final boolean requiredOverallRating, final HistoryRatingCallBack historyRatingCallBack)
    {
		Thread thread = new Thread()
		{
			public void run()
			{
				List<Rating> listRating = getDailyAverageRatingList(app,noOfDays);
				List<AppHistoryRating> listAppHistoryRatings = new ArrayList<AppHistoryRating>();
				int appID = app.getID();
				for (Rating dailyRating : listRating)
				{
					AppHistoryRating appHistoryRating = new AppHistoryRating(dailyRating);
					Date readDate = new Date(dailyRating.getTimestamp());
					// The local yyyy-MM-dd string of the rating's timestamp is used as the key for
					// the event, price and version lookups.
					String readDateString = DateFormats.getLocalDateAsString(dailyRating.getTimestamp(), "yyyy-MM-dd");
					// Each day triggers four more queries, so the cost grows with noOfDays.
					appHistoryRating.setDailyOverallRating(getRatingByDate(appID,readDate));
					appHistoryRating.setEventList(getEventsByDate(appID, readDateString));
					appHistoryRating.setDailyPriceList(getAppPriceEventByDate(appID, readDateString));
					appHistoryRating.setDailyVersionList(getAppVersionEventByDate(appID, readDateString));
					listAppHistoryRatings.add(appHistoryRating);
				}
				// The callback gets the whole list once every day is done.
				historyRatingCallBack.resultHistoryRatingList(listAppHistoryRatings);
			}
		};
		thread.start();
    };
	
	/**
	 * Returns each distinct category value stored on an app row, in whatever order SQLite yields
	 * them.
	 */
	public List<String> getDistinctAppCategoryList()
	{
		List<String> listCategory = new ArrayList<String>();
		String query = "SELECT DISTINCT category From apps";
		// The query runs before the try, so a failure here propagates; only errors while reading
		// rows are caught.
		Cursor cursor = mSQLiteDatabase.rawQuery(query, null);
		try
		{
			while(cursor.moveToNext())
			{
				String category = cursor.getString(0);
				listCategory.add(category);
			}
		} catch (Exception e)
		{
			// The catch only logs, so a partly read list is returned.
			Log.e(TAG, "Exception Occured - getDistinctAppCategoryList");
			//Silent Catch.
		}
		finally
		{
			if(cursor != null && !cursor.isClosed())
			{
				cursor.close();
			}
		}
		return listCategory;
	}
	
	/**
	 * Treats an event as a duplicate when one with the same app, type, category and text already
	 * exists on the same local day.
	 */
	public synchronized boolean isEventAlreadyExist(Event event)
	{
		String strAppID = String.valueOf(event.getAppID());
		long timestamp = event.getTimestamp();
		// Day bounds come from DateFormats; the window is [start of day, start + 86,400,000).
		long minTimestamp = DateFormats.getTimestampStartOfDay(timestamp);
		long maxTimestamp = minTimestamp + DateUtils.DAY_IN_MILLIS;
		String strEventType = event.getEventType().getType();
		// The category is compared as text built from its numeric code.
		String strEventCategory = String.valueOf(event.getEventCategory().getCategory());
		String strEventText = event.getEventText();
		String sqlQuery = "SELECT * FROM events WHERE app_id = ? AND timestamp >= ? AND timestamp < ?AND event_type = ? AND event_category = ? AND event_text = ?";
		Cursor cursor = mSQLiteDatabase.rawQuery(sqlQuery, new String[]
		{ strAppID, String.valueOf(minTimestamp), String.valueOf(maxTimestamp), strEventType, strEventCategory, strEventText});
		try
		{
			if (cursor.moveToNext())
			{
				return true;
			}
		} catch (Exception e)
		{
			Log.e(TAG, "Error Occured - isEventAlreadyExist");
			e.printStackTrace();
		}
		finally
		{
			if(cursor != null && !cursor.isClosed())
			{
				cursor.close();
			}
		}
		return false;
	}
	
	/**
	 * Inserts the event unless a same-day duplicate exists; returns true only when a row was
	 * written.
	 */
	public synchronized boolean insertEvent(Event event)
	{
		boolean status = false;
		// Because this and isEventAlreadyExist are synchronized on the same instance, two inserts
		// through this helper cannot both pass the check for the same event.
		if (!isEventAlreadyExist(event))
		{
			ContentValues contentValues = new ContentValues();
			contentValues.put("app_id", event.getAppID());
			contentValues.put("event_type", event.getEventType().getType());
			contentValues.put("event_text", event.getEventText());
			contentValues.put("event_category", event.getEventCategory().getCategory());
			contentValues.put("timestamp", event.getTimestamp());
			// Throws SQLException if SQLite rejects the row; status then never becomes true.
			mSQLiteDatabase.insertOrThrow("events", null, contentValues);
			Log.d(TAG, "Event inserted - " + event.getEventText());
			status = true;
		}
		return status;
	}
	
	/**
	 * Returns events for the app on one local day, keeping one row per event type.
	 */
	public List<Event> getEventsByGroupByDate(int appID, String strReadDate)
	{
		List<Event> listEvents = new ArrayList<Event>();
		Cursor cursor = null;
		String strAppID = String.valueOf(appID);
		try
		{
			// GROUP BY event_type collapses several events of the same type on that day to one
			// row; strReadDate must be yyyy-MM-dd.
			String sqlQuery = "SELECT id,app_id,event_type,event_text,event_category,timestamp From events WHERE app_id like ? AND date((timestamp/1000),'unixepoch','localtime') like ? GROUP BY event_type ORDER BY timestamp desc";
			cursor = mSQLiteDatabase.rawQuery(sqlQuery, new String[]
			{ strAppID, strReadDate });
			while (cursor.moveToNext())
			{
				Event event = new Event();
				event.setID(cursor.getInt(0));
				event.setAppID(cursor.getInt(1));
				event.setEventType(EventType.getEventType(cursor.getString(2)));
				event.setEventText(cursor.getString(3));
				event.setEventCategory(EventCategory.getEventCategory(cursor.getInt(4)));
				event.setTimestamp(cursor.getLong(5));
				listEvents.add(event);
			}
		} catch (Exception e)
		{
			Log.e(TAG, "Exception Occured - getEventsByDate");
			e.printStackTrace();
		}
		finally
		{
			if(cursor != null && !cursor.isClosed())
			{
				cursor.close();
			}
		}
		return listEvents;
	}
	
	/**
	 * Runs getEventsByGroupByDate on a new thread and passes the list to the callback.
	 */
	public void getEventsByGroupByDate(final int appID, final String readDate, final EventListCallBack eventsCallBack)
	{
		Thread thread = new Thread() 
		{
			public void run() 
			{
				List<Event> listEvents = getEventsByGroupByDate(appID, readDate);
				eventsCallBack.resultEvents(listEvents);
			}
		};
		thread.start();
	}
	
	/**
	 * Returns every event for the app on one local day, newest first; errors give an empty or
	 * partial list.
	 */
	public List<Event> getEventsByDate(int appID, String strReadDate)
	{
		List<Event> listEvents = new ArrayList<Event>();
		Cursor cursor = null;
		String strAppID = String.valueOf(appID);
		try
		{
			String sqlQuery = "SELECT id,app_id,event_type,event_text,event_category,timestamp From events WHERE app_id like ? AND date((timestamp/1000),'unixepoch','localtime') like ? ORDER BY timestamp desc";
			cursor = mSQLiteDatabase.rawQuery(sqlQuery, new String[]
			{ strAppID, strReadDate });
			while (cursor.moveToNext())
			{
				Event event = new Event();
				event.setID(cursor.getInt(0));
				event.setAppID(cursor.getInt(1));
				event.setEventType(EventType.getEventType(cursor.getString(2)));
				event.setEventText(cursor.getString(3));
				event.setEventCategory(EventCategory.getEventCategory(cursor.getInt(4)));
				event.setTimestamp(cursor.getLong(5));
				listEvents.add(event);
			}
		} catch (Exception e)
		{
			Log.e(TAG, "Exception Occured - getEventsByDate");
			e.printStackTrace();
		}
		finally
		{
			if(cursor != null && !cursor.isClosed())
			{
				cursor.close();
			}
		}
		return listEvents;
	}
	
	/**
	 * Runs getEventsByDate on a new thread and passes the list to the callback.
	 */
	public void getEventsByDate(final int appID, final String readDate, final EventListCallBack eventsCallBack)
	{
		Thread thread = new Thread() 
		{
			public void run() 
			{
				List<Event> listEvents = getEventsByDate(appID, readDate);
				eventsCallBack.resultEvents(listEvents);
			}
		};
		thread.start();
	}
	
	/**
	 * The newest event of that day, the first row in timestamp desc order. Null when the day has no
	 * events.
	 */
	public Event getLatestEventByAppID(int appID, String readDate)
	{
		Cursor cursor = null;
		Event latestEvent = null;
		String strAppID = String.valueOf(appID);
		try
		{
			String sqlQuery = "SELECT id,app_id,event_type,event_text,event_category,timestamp From events WHERE app_id like ?  AND date((timestamp/1000),'unixepoch','localtime') like ? ORDER BY timestamp desc";
			cursor = mSQLiteDatabase.rawQuery(sqlQuery, new String[]
			{ strAppID, readDate });
			while (cursor.moveToNext())
			{
				latestEvent = new Event();
				latestEvent.setID(cursor.getInt(0));
				latestEvent.setAppID(cursor.getInt(1));
				latestEvent.setEventType(EventType.getEventType(cursor.getString(2)));
				latestEvent.setEventText(cursor.getString(3));
				latestEvent.setEventCategory(EventCategory.getEventCategory(cursor.getInt(4)));
				latestEvent.setTimestamp(cursor.getLong(5));
				break;
			}
		} catch (Exception e)
		{
			Log.e(TAG, "Exception Occured - getEventsByDate");
			e.printStackTrace();
		}
		finally
		{
			if(cursor != null && !cursor.isClosed())
			{
				cursor.close();
			}
		}
		return latestEvent;
	}
	
	/**
	 * Only the thread start is synchronized; the lookup itself runs outside the lock.
	 */
	public synchronized void getLatestEventByAppID(final int appID, final String readDate, final EventCallBack eventCallBack)
	{
		Thread thread = new Thread() 
		{
			public void run() 
			{
				Event latestEvent = getLatestEventByAppID(appID, readDate);
				eventCallBack.resultEvent(latestEvent);
			}
		};
		thread.start();
	}
	
	/**
	 * Returns the newest ranking of one rank type for the app, or null when none is stored.
	 */
	public Ranking getLatestRankingByRankType(int id, RankType rankType)
	{
		Cursor cursor = null;
		Ranking latestRanking = null;
		String strAppID = String.valueOf(id);
		String strType = String.valueOf(rankType.getType());
		try
		{
			String sqlQuery = "SELECT id,app_id,rank_type,rank,timestamp FROM rankings"
			+ " WHERE app_id = ? AND rank_type = ? ORDER BY timestamp desc limit 1";
			cursor = mSQLiteDatabase.rawQuery(sqlQuery, new String[]{strAppID, strType});
			while (cursor.moveToNext())
			{
				latestRanking = new Ranking();
				latestRanking.setID(cursor.getInt(0));
				latestRanking.setAppID(cursor.getInt(1));
				latestRanking.setRankType(RankType.getRankType(cursor.getInt(2)));
				latestRanking.setRank(cursor.getInt(3));
				latestRanking.setTimestamp(cursor.getLong(4));
				break;
			}
		} catch (Exception e)
		{
			Log.e(TAG, "Exception Occured - getLatestRankings");
			e.printStackTrace();
		}
		finally
		{
			if(cursor != null && !cursor.isClosed())
			{
				cursor.close();
			}
		}
		return latestRanking;
	}
	
	/**
	 * A static synchronized method locks on the DatabaseHelper class, not on an instance, so it
	 * does not exclude concurrent instance-synchronized writes.
	 */
	public synchronized static void insertRanking(Ranking ranking, SQLiteDatabase sqLiteDatabase)
	{
		ContentValues values = new ContentValues();
		values.put("app_id", ranking.getAppID());
		values.put("rank_type", ranking.getRankType().getType());
		values.put("rank", ranking.getRank());
		values.put("timestamp", ranking.getTimestamp());
		// Throws SQLException when the row is rejected.
		sqLiteDatabase.insertOrThrow("rankings", null, values);
		Log.d(TAG, "Rankings inserted - App ID : "+ranking.getAppID());
	}
	
	public synchronized void insertRanking(Ranking ranking)
	{
		insertRanking(ranking, mSQLiteDatabase);
	}
	
	/**
	 * Splits one combined record into up to two typed ranking rows that share its timestamp; a
	 * value of 0 is treated as no rank and skipped.
	 */
	public synchronized static void insertMigrationRanking(TempRanking ranking, SQLiteDatabase sqLiteDatabase)
	{
		// Overall 12 and category 0 produce just one OVERALL row with rank 12.
		if(ranking.getOverall() != 0)
		{
			Ranking overallRanking = new Ranking();
			overallRanking.setAppID(ranking.getAppID());
			overallRanking.setRankType(RankType.OVERALL);
			overallRanking.setRank(ranking.getOverall());
			overallRanking.setTimestamp(ranking.getTimestamp());
			insertRanking(overallRanking, sqLiteDatabase);
		}
		
		if(ranking.getCategory() != 0)
		{
			Ranking categoryRanking = new Ranking();
			categoryRanking.setAppID(ranking.getAppID());
			categoryRanking.setRankType(RankType.CATEGORY);
			categoryRanking.setRank(ranking.getCategory());
			categoryRanking.setTimestamp(ranking.getTimestamp());
			insertRanking(categoryRanking, sqLiteDatabase);
		}
	}
	
	/**
	 * Writes overall and category columns into the rankings table in one row, the same layout that
	 * getOldestRanking and updateRanking read and change.
	 */
	public synchronized static void insertTempRanking(TempRanking ranking, SQLiteDatabase sqLiteDatabase)
	{
		ContentValues values = new ContentValues();
		values.put("app_id", ranking.getAppID());
		values.put("overall", ranking.getOverall());
		values.put("category", ranking.getCategory());
		values.put("timestamp", ranking.getTimestamp());
		// insert reports failure only by returning -1, which this method does not read, so a
		// rejected row goes unnoticed here.
		sqLiteDatabase.insert("rankings", null, values);
		Log.d(TAG, "Rankings updated - App ID : "+ranking.getAppID());
	}
	
	public synchronized void insertTempRanking(TempRanking ranking)
	{
		insertTempRanking(ranking, mSQLiteDatabase);
	}
	
	/**
	 * Overwrites overall, category and timestamp on every rankings row with this app id, not just
	 * the newest one.
	 */
	public synchronized static void updateRanking(TempRanking ranking, SQLiteDatabase sqLiteDatabase)
	{
		ContentValues values = new ContentValues();
		values.put("overall", ranking.getOverall());
		values.put("category", ranking.getCategory());
		values.put("timestamp", ranking.getTimestamp());
		sqLiteDatabase.update("rankings", values, "app_id=?", new String[]{String.valueOf(ranking.getAppID())});
		Log.d(TAG, "Rankings updated - App ID : "+ranking.getAppID());
	}
	
	public synchronized void updateRanking(TempRanking ranking)
	{
		updateRanking(ranking, mSQLiteDatabase);
	}
	
	/**
	 * Today's rankings use the device's current local date and the grouped limit of 2.
	 */
	public List<Ranking> getTodayRanking(int appID)
	{
		String readDate = DateFormats.getLocalDateAsString(System.currentTimeMillis(),"yyyy-MM-dd");
		return getGroupedRankingByDate(appID,readDate);
	}
	
	/**
	 * The callback is skipped when null; otherwise it runs on the new thread.
	 */
	public void getTodayRanking(final int appID, final RankingsListCallBack callBack)
	{
		Thread thread = new Thread()
		{
			public void run()
			{
				if(callBack != null)
				callBack.resultRankings(getTodayRanking(appID));
			}
		};
		thread.start();
	}
	
	/**
	 * Lists the rank types that have at least one row on the given local day; appID already
	 * arrives as a string.
	 */
	private List<RankType> getRankTypeByDate(String appID, String readDate)
	{
		List<RankType> listRankType = new ArrayList<RankType>();
		Cursor cursor = null;
		String strAppID = String.valueOf(appID);
		try
		{
			String sqlQuery = "SELECT distinct rank_type FROM rankings WHERE"
					+ " app_id LIKE ? AND date((timestamp/1000),'unixepoch','localtime') LIKE ?"
					+ " ORDER BY timestamp DESC";
			cursor = mSQLiteDatabase.rawQuery(sqlQuery, new String[] {strAppID, readDate});
			while (cursor.moveToNext())
			{
				RankType rankType = RankType.getRankType(cursor.getInt(0));
				listRankType.add(rankType);
			}
		} catch (Exception e)
		{
			Log.e(TAG, "Exception Occured - getRankTypeByDate");
			e.printStackTrace();
		}
		finally
		{
			if(cursor != null && !cursor.isClosed())
			{
				cursor.close();
			}
		}
		return listRankType;
	}
	
	/**
	 * For each rank type seen on readDate, returns up to limit rows dated on or before that day,
	 * newest first, stopping after the first row from an earlier day.
	 */
	public List<Ranking> getRankingsByDate(int appID, String readDate, int limit)
	{
		List<Ranking> listRankings = new ArrayList<Ranking>();
		Cursor cursor = null;
		String strAppID = String.valueOf(appID);
		// Types with no row on readDate are left out, even if they have older rows.
		List<RankType> listRankTypes = getRankTypeByDate(strAppID,readDate);
		for(RankType rankType : listRankTypes)
		{
			try
			{
				// The <= test compares yyyy-MM-dd strings, which sort in calendar order because
				// every part is fixed-width and zero-padded.
				String sqlQuery = "SELECT id, app_id, rank_type, rank, timestamp FROM rankings WHERE"
						+ " app_id LIKE ? AND rank_type LIKE ? AND date((timestamp/1000),'unixepoch','localtime') <= ?"
						+ " ORDER BY timestamp DESC limit " + limit;
				// The cursor variable is reused for each type and closed in that iteration's
				// finally.
				cursor = mSQLiteDatabase.rawQuery(sqlQuery, new String[]{strAppID,String.valueOf(rankType.getType()), readDate});
				while (cursor.moveToNext())
				{
					// With limit 2, a type with three rows on readDate gives its two newest; a
					// type with one row that day gives it plus the newest earlier row, the break
					// stopping there.
					Ranking rankings = new Ranking();
					rankings.setID(cursor.getInt(0));
					rankings.setAppID(cursor.getInt(1));
					rankings.setRankType(RankType.getRankType(cursor.getInt(2)));
					rankings.setRank(cursor.getInt(3));
					rankings.setTimestamp(cursor.getLong(4));
					listRankings.add(rankings);
					// Stop after the first ranking from an earlier day
					if (!readDate.equals(DateFormats.getLocalDateAsString(rankings.getTimestamp(), "yyyy-MM-dd")))
					{
						break;
					}
				}
			} catch (Exception e)
			{
				// A failure for one type is logged and the loop moves on to the next type.
				Log.e(TAG, "Exception Occured - getRankingsByDate");
				e.printStackTrace();
			}
			finally
			{
				if(cursor != null && !cursor.isClosed())
				{
					cursor.close();
				}
			}
		}
		return listRankings;
	}
	
	/**
	 * Runs getRankingsByDate on a new thread; nothing runs when the callback is null.
	 */
	public void getRankingsByDate(final int appID, final String readDate, final int limit, final RankingsListCallBack rankingsListCallBack)
	{
		Thread thread = new Thread()
		{
			public void run()
			{
				if(rankingsListCallBack != null)
				{
				List<Ranking> listRankings = getRankingsByDate(appID, readDate, limit);
				rankingsListCallBack.resultRankings(listRankings);
				}
			}
		};
		thread.start();
	}
	
	/**
	 * Limit 2: the day's latest ranking per type plus, when the day has only one, the one before
	 * it.
	 */
	public List<Ranking> getGroupedRankingByDate(int appID, String readDate)
	{
		return getRankingsByDate(appID,readDate,2);
	}
	
	public void getGroupedRankingByDate(final int appID, final String readDate, final RankingsListCallBack rankingsListCallBack)
	{
		Thread thread = new Thread()
		{
			public void run()
			{
				if(rankingsListCallBack != null)
				{
				List<Ranking> listRankings = getGroupedRankingByDate(appID, readDate);
				rankingsListCallBack.resultRankings(listRankings);
				}
			}
		};
		thread.start();
	}
	
	/**
	 * Limit 5 allows up to five rows per type for history views.
	 */
	public List<Ranking> getHistoryRankingByDate(int appID, String readDate)
	{
		return getRankingsByDate(appID, readDate, 5);
	}
	
	public void getHistoryRankingByDate(final int appID, final String readDate, final RankingsListCallBack rankingsListCallBack)
	{
		Thread thread = new Thread() 
		{
			public void run() 
			{
				if(rankingsListCallBack != null)
				{
				List<Ranking> listRankings = getHistoryRankingByDate(appID, readDate);
				rankingsListCallBack.resultRankings(listRankings);
				}
			}
		};
		thread.start();
	}
	
	/**
	 * Returns one row per rank type for the app; GROUP BY collapses each type to a single row.
	 */
	public List<Ranking> getLatestRanking(int appID)
	{
		Cursor cursor = null;
		List<Ranking> listRankings = new ArrayList<Ranking>();
		String strAppID = String.valueOf(appID);
		try
		{
			String sqlQuery = "SELECT id, app_id, rank_type, rank, timestamp FROM rankings"
					+ " WHERE app_id LIKE ? GROUP BY rank_type ORDER BY timestamp DESC";
			cursor = mSQLiteDatabase.rawQuery(sqlQuery, new String[] {strAppID});
			while(cursor.moveToNext())
			{
				Ranking ranking = new Ranking();
				ranking.setID(cursor.getInt(0));
				ranking.setAppID(cursor.getInt(1));
				ranking.setRankType(RankType.getRankType(cursor.getInt(2)));
				ranking.setRank(cursor.getInt(3));
				ranking.setTimestamp(cursor.getLong(4));
				listRankings.add(ranking);
			}
		} 
		catch (Exception e)
		{
			Log.e(TAG, "Exception Occured - getLatestRankingList");
			e.printStackTrace();
		}
		finally
		{
			if(cursor != null && !cursor.isClosed())
			{
				cursor.close();
			}
		}
		return listRankings;
	}
	
	/**
	 * The callback is skipped when null; otherwise it gets the list on the new thread.
	 */
	public void getLatestRanking(final int appID, final RankingsListCallBack callBack)
	{
		Thread thread = new Thread()
		{
			public void run()
			{
				if(callBack != null)
				{
				callBack.resultRankings(getLatestRanking(appID));
				}
			}
		};
		thread.start();
	}
	
	/**
	 * Returns the app's ranking-change events, oldest first, matching the two event type strings
	 * with case-insensitive LIKE.
	 */
	public static List<Event> getRankFromEvents(int appID, SQLiteDatabase sqLiteDatabase)
	{
		List<Event> listEvents = new ArrayList<Event>();
		Cursor cursor = null;
		String strAppID = String.valueOf(appID);
		try
		{
			String sqlQuery = "SELECT id,app_id,event_type,event_text,event_category,timestamp FROM events"
			+ " WHERE app_id LIKE ? AND (event_type LIKE 'overall ranking' OR event_type LIKE 'category ranking') ORDER BY timestamp";
			cursor = sqLiteDatabase.rawQuery(sqlQuery, new String[] {strAppID});
			while (cursor.moveToNext())
			{
				Event event = new Event();
				event.setID(cursor.getInt(0));
				event.setAppID(cursor.getInt(1));
				event.setEventType(EventType.getEventType(cursor.getString(2)));
				event.setEventText(cursor.getString(3));
				event.setEventCategory(EventCategory.getEventCategory(cursor.getInt(4)));
				event.setTimestamp(cursor.getLong(5));
				listEvents.add(event);
			}
		} catch (Exception e)
		{
			Log.e(TAG, "Exception Occured - getRankFromEvents");
			e.printStackTrace();
		}
		finally
		{
			if(cursor != null && !cursor.isClosed())
			{
				cursor.close();
			}
		}
		return listEvents;
	}
	
	/**
	 * Reads the earliest row from the rankings table in the combined overall and category layout;
	 * null when the app has none.
	 */
	public static TempRanking getOldestRanking(int appID, SQLiteDatabase sqLiteDatabase)
	{
		Cursor cursor = null;
		TempRanking ranking = null;
		String strAppID = String.valueOf(appID);
		try
		{
			// ORDER BY timestamp defaults to ascending, so LIMIT 1 picks the oldest row.
			String sqlQuery = "SELECT id,app_id,overall,category,timestamp FROM rankings WHERE app_id like ? ORDER BY timestamp limit 1";
			cursor = sqLiteDatabase.rawQuery(sqlQuery, new String[] { strAppID });
			while(cursor.moveToNext())
			{
				ranking = new TempRanking();
				ranking.setID(cursor.getInt(0));
				ranking.setAppID(cursor.getInt(1));
				ranking.setOverall(cursor.getInt(2));
				ranking.setCategory(cursor.getInt(3));
				ranking.setTimestamp(cursor.getLong(4));
				break;
			}
		} catch (Exception e)
		{
			Log.e(TAG, "Exception Occured - getOldestRanking");
			e.printStackTrace();
		}
		finally
		{
			if(cursor != null && !cursor.isClosed())
			{
				cursor.close();
			}
		}
		return ranking;
	}
	
	/**
	 * Returns one row per rank type holding the smallest rank number stored for the app, which is
	 * the best position.
	 */
	public List<Ranking> getHighestRank(int appID)
	{
		List<Ranking> listHighestRank = new ArrayList<Ranking>();
		Cursor cursor = null;
		String strAppID = String.valueOf(appID);
		try
		{
			// With a single min() aggregate, SQLite takes the other columns from the row holding
			// that minimum, so id and timestamp belong to the best rank.
			String sqlQuery = "SELECT id,app_id,rank_type,min(rank),timestamp FROM rankings WHERE app_id like ? GROUP By rank_type";
			cursor = mSQLiteDatabase.rawQuery(sqlQuery, new String[] {strAppID});
			while(cursor.moveToNext())
			{
				Ranking ranking = new Ranking();
				ranking.setID(cursor.getInt(0));
				ranking.setAppID(cursor.getInt(1));
				ranking.setRankType(RankType.getRankType(cursor.getInt(2)));
				ranking.setRank(cursor.getInt(3));
				ranking.setTimestamp(cursor.getLong(4));
				listHighestRank.add(ranking);
			}
		} catch (Exception e)
		{
			Log.e(TAG, "Exception Occured - getHighestRank");
			e.printStackTrace();
		}
		finally
		{
			if(cursor != null && !cursor.isClosed())
			{
				cursor.close();
			}
		}
		return listHighestRank;
	}
	
	/**
	 * Runs getHighestRank on a new thread; nothing runs when the callback is null.
	 */
	public void getHighestRank(final int appID, final RankingsListCallBack callback)
	{
		Thread thread = new Thread() 
		{
			@Override
			public void run() 
			{
				if(callback != null)
				{
				callback.resultRankings(getHighestRank(appID));
				}
			}				
		};
		thread.start();
	}
	
	/**
	 * Reads every tmp_rankings row for the app, oldest first.
	 */
	public static List<TempRanking> getTempRankingsByAppID(SQLiteDatabase db, int appID)
	{
		List<TempRanking> listRankings = new ArrayList<TempRanking>();
		Cursor cursor = null;
		String strAppID = String.valueOf(appID);
		try
		{
			String sqlQuery = "SELECT id,app_id,overall,category,timestamp FROM tmp_rankings WHERE app_id like ? ORDER BY timestamp asc";
			cursor = db.rawQuery(sqlQuery, new String[] { strAppID });
			while(cursor.moveToNext())
			{
				TempRanking ranking;
				ranking = new TempRanking();
				ranking = new TempRanking();
				ranking.setID(cursor.getInt(0));
				ranking.setAppID(cursor.getInt(1));
				ranking.setOverall(cursor.getInt(2));
				ranking.setCategory(cursor.getInt(3));
				ranking.setTimestamp(cursor.getLong(4));
				listRankings.add(ranking);
			}
		} catch (Exception e)
		{
			Log.e(TAG, "Exception Occured - getTempRankingsByAppID");
			e.printStackTrace();
		}
		finally
		{
			if(cursor != null && !cursor.isClosed())
			{
				cursor.close();
			}
		}
		return listRankings;
	}
	
	/**
	 * Returns the app's price-change events, oldest first.
	 */
	public static List<Event> getPriceEventsByApp(int appID, SQLiteDatabase sqLiteDatabase)
	{
		List<Event> listEvents = new ArrayList<Event>();
		Cursor cursor = null;
		String strAppID = String.valueOf(appID);
		try
		{
			String sqlQuery = "SELECT id,app_id,event_type,event_text,event_category,timestamp FROM events"
			+ " WHERE app_id LIKE ? AND event_type LIKE 'price changed' ORDER BY timestamp";
			cursor = sqLiteDatabase.rawQuery(sqlQuery, new String[] {strAppID});
			while (cursor.moveToNext())
			{
				Event event = new Event();
				event.setID(cursor.getInt(0));
				event.setAppID(cursor.getInt(1));
				event.setEventType(EventType.getEventType(cursor.getString(2)));
				event.setEventText(cursor.getString(3));
				event.setEventCategory(EventCategory.getEventCategory(cursor.getInt(4)));
				event.setTimestamp(cursor.getLong(5));
				listEvents.add(event);
			}
		} catch (Exception e)
		{
			Log.e(TAG, "Exception Occured - getPriceEventsByApp");
			e.printStackTrace();
		}
		finally
		{
			if(cursor != null && !cursor.isClosed())
			{
				cursor.close();
			}
		}
		return listEvents;
		
	}
	
	/**
	 * Records one price snapshot; throws SQLException when the row is rejected.
	 */
	public synchronized static void insertAppPrice(AppPrice appPrice, SQLiteDatabase sqLiteDatabase)
	{
		ContentValues values = new ContentValues();
		values.put("app_id", appPrice.getAppID());
		values.put("price", appPrice.getPrice());
		values.put("timestamp", appPrice.getTimestamp());
		sqLiteDatabase.insertOrThrow("prices", null, values);
		Log.d(TAG, "AppPrice inserted - App ID : "+appPrice.getAppID());
	}
	
	public synchronized void insertAppPrice(AppPrice appPrice)
	{
		insertAppPrice(appPrice, mSQLiteDatabase);
	}
	
	/**
	 * Returns the newest price row for the app, or null when none exists or the query fails.
	 */
	public AppPrice getLatestAppPrice(int appID)
	{
		Cursor cursor = null;
		AppPrice latestAppPrice = null;
		String strAppID = String.valueOf(appID);
		try
		{
			String sqlQuery = "SELECT id,app_id,price,timestamp FROM prices WHERE app_id = ? ORDER BY timestamp DESC LIMIT 1";
			cursor = mSQLiteDatabase.rawQuery(sqlQuery, new String[] {strAppID});
			while (cursor.moveToNext())
			{
				latestAppPrice = new AppPrice();
				latestAppPrice.setID(cursor.getInt(0));
				latestAppPrice.setAppID(cursor.getInt(1));
				latestAppPrice.setPrice(cursor.getFloat(2));
				latestAppPrice.setTimestamp(cursor.getLong(3));
				break;
			}
		} catch (Exception e)
		{
			Log.e(TAG, "Exception Occured - getLastestAppPrice");
			e.printStackTrace();
		}
		finally
		{
			if(cursor != null && !cursor.isClosed())
			{
				cursor.close();
			}
		}
		return latestAppPrice;
	}
	
	/**
	 * Returns up to the two newest price rows dated on or before readDate, but only when the app
	 * has a price row on readDate itself.
	 */
	public List<AppPrice> getAppPriceEventByDate(int appID, String readDate)
	{
		Cursor cursor = null;
		List<AppPrice> listAppPrices = new ArrayList<AppPrice>();
		String strAppID = String.valueOf(appID);
		try
		{
			// The IN subquery is empty unless a price row exists on readDate, which makes the
			// whole result empty; otherwise the outer query returns that day's newest row and the
			// one before it, which may be from the same day.
			String sqlQuery = "SELECT id,app_id,price,timestamp FROM prices WHERE app_id IN (SELECT app_id FROM prices WHERE app_id LIKE ? AND date((timestamp/1000),'unixepoch','localtime') LIKE ?) AND date((timestamp/1000),'unixepoch','localtime') <= ? ORDER BY timestamp DESC LIMIT 2";
			cursor = mSQLiteDatabase.rawQuery(sqlQuery, new String[] {strAppID, readDate, readDate});
			while (cursor.moveToNext())
			{
				AppPrice appPrice = new AppPrice();
				appPrice.setID(cursor.getInt(0));
				appPrice.setAppID(cursor.getInt(1));
				appPrice.setPrice(cursor.getFloat(2));
				appPrice.setTimestamp(cursor.getLong(3));
				listAppPrices.add(appPrice);
			}
		} catch (Exception e)
		{
			// Errors are logged and an empty or partial list is returned.
			Log.e(TAG, "Exception Occured - getTodayAppPriceEvent");
			e.printStackTrace();
		}
		finally
		{
			if(cursor != null && !cursor.isClosed())
			{
				cursor.close();
			}
		}
		return listAppPrices;
	}
	
	/**
	 * Runs getAppPriceEventByDate on a new thread; skipped when the callback is null.
	 */
	public void getAppPriceEventByDate(final int appID, final String readDate, final AppPricesListCallBack callBack)
	{
		Thread thread = new Thread()
		{
			public void run()
			{
				if(callBack != null)
				{
				callBack.resultAppPrices(getAppPriceEventByDate(appID, readDate));
				}
			}
		};
		thread.start();
	}
	
	/**
	 * Uses the device's current local date as readDate.
	 */
	public List<AppPrice> getTodayAppPriceEvent(int appID)
	{
		String readDate = DateFormats.getLocalDateAsString(System.currentTimeMillis(),"yyyy-MM-dd");
		return getAppPriceEventByDate(appID,readDate);
	}
	
	/**
	 * Runs getTodayAppPriceEvent on a new thread; skipped when the callback is null.
	 */
	public void getTodayAppPriceEvent(final int appID, final AppPricesListCallBack callBack)
	{
		Thread thread = new Thread()
		{
			public void run()
			{
				if(callBack != null)
				{
				callBack.resultAppPrices(getTodayAppPriceEvent(appID));
				}
			}
		};
		thread.start();
	}
	
	/**
	 * Returns the app's update events, oldest first.
	 */
	public static List<Event> getVersionEventsByApp(int appID, SQLiteDatabase sqLiteDatabase)
	{
		List<Event> listEvents = new ArrayList<Event>();
		Cursor cursor = null;
		String strAppID = String.valueOf(appID);
		try
		{
			String sqlQuery = "SELECT id,app_id,event_type,event_text,event_category,timestamp FROM events"
			+ " WHERE app_id LIKE ? AND event_type LIKE 'app update' ORDER BY timestamp";
			cursor = sqLiteDatabase.rawQuery(sqlQuery, new String[] {strAppID});
			while (cursor.moveToNext())
			{
				Event event = new Event();
				event.setID(cursor.getInt(0));
				event.setAppID(cursor.getInt(1));
				event.setEventType(EventType.getEventType(cursor.getString(2)));
				event.setEventText(cursor.getString(3));
				event.setEventCategory(EventCategory.getEventCategory(cursor.getInt(4)));
				event.setTimestamp(cursor.getLong(5));
				listEvents.add(event);
			}
		} catch (Exception e)
		{
			Log.e(TAG, "Exception Occured - getVersionEventsByApp");
			e.printStackTrace();
		}
		finally
		{
			if(cursor != null && !cursor.isClosed())
			{
				cursor.close();
			}
		}
		return listEvents;
		
	}
	
	/**
	 * Records one version snapshot; throws SQLException when the row is rejected.
	 */
	public synchronized static void insertAppVersion(AppVersion appVersion, SQLiteDatabase sqLiteDatabase)
	{
		ContentValues values = new ContentValues();
		values.put("app_id", appVersion.getAppID());
		values.put("version", appVersion.getVersion());
		values.put("updated_date", appVersion.getUpdatedDate());
		values.put("timestamp", appVersion.getTimestamp());
		sqLiteDatabase.insertOrThrow("versions", null, values);
		Log.d(TAG, "AppVersion inserted - App ID : "+appVersion.getAppID());
	}
	
	public synchronized void insertAppVersion(AppVersion appVersion)
	{
		insertAppVersion(appVersion, mSQLiteDatabase);
	}
	
	/**
	 * Returns the newest version row for the app, or null when none exists or the query fails.
	 */
	public AppVersion getLatestAppVersion(int appID)
	{
		Cursor cursor = null;
		AppVersion latestAppVersion = null;
		String strAppID = String.valueOf(appID);
		try
		{
			String sqlQuery = "SELECT id,app_id,version,updated_date,timestamp FROM versions WHERE app_id = ? ORDER BY timestamp DESC LIMIT 1";
			cursor = mSQLiteDatabase.rawQuery(sqlQuery, new String[] {strAppID});
			while (cursor.moveToNext())
			{
				latestAppVersion = new AppVersion();
				latestAppVersion.setID(cursor.getInt(0));
				latestAppVersion.setAppID(cursor.getInt(1));
				latestAppVersion.setVersion(cursor.getString(2));
				// updated_date is read back as a long.
				latestAppVersion.setUpdatedDate(cursor.getLong(3));
				latestAppVersion.setTimestamp(cursor.getLong(4));
				break;
			}
		} catch (Exception e)
		{
			Log.e(TAG, "Exception Occured - getLastestAppVersion");
			e.printStackTrace();
		}
		finally
		{
			if(cursor != null && !cursor.isClosed())
			{
				cursor.close();
			}
		}
		return latestAppVersion;
	}
	
	/**
	 * Same rule as the price lookup: up to two newest version rows on or before readDate, and only
	 * when a version row exists on readDate.
	 */
	public List<AppVersion> getAppVersionEventByDate(int appID, String readDate)
	{
		Cursor cursor = null;
		List<AppVersion> listAppVersions = new ArrayList<AppVersion>();
		String strAppID = String.valueOf(appID);
		try
		{
			String sqlQuery = "SELECT id,app_id,version,updated_date,timestamp FROM versions WHERE app_id IN (SELECT app_id FROM versions WHERE app_id LIKE ? AND date((timestamp/1000),'unixepoch','localtime') LIKE ?) AND date((timestamp/1000),'unixepoch','localtime') <= ? ORDER BY timestamp DESC LIMIT 2";
			cursor = mSQLiteDatabase.rawQuery(sqlQuery, new String[] {strAppID,readDate,readDate});
			while (cursor.moveToNext())
			{
				AppVersion appVersion = new AppVersion();
				appVersion.setID(cursor.getInt(0));
				appVersion.setAppID(cursor.getInt(1));
				appVersion.setVersion(cursor.getString(2));
				appVersion.setUpdatedDate(cursor.getLong(3));
				appVersion.setTimestamp(cursor.getLong(4));
				listAppVersions.add(appVersion);
			}
		} catch (Exception e)
		{
			Log.e(TAG, "Exception Occured - getAppVersionEventByDate");
			e.printStackTrace();
		}
		finally
		{
			if(cursor != null && !cursor.isClosed())
			{
				cursor.close();
			}
		}
		return listAppVersions;
	}
	
	/**
	 * Runs getAppVersionEventByDate on a new thread; skipped when the callback is null.
	 */
	public void getAppVersionEventByDate(final int appID, final String readDate, final AppVersionsListCallBack callBack)
	{
		Thread thread = new Thread()
		{
			public void run()
			{
				if(callBack != null)
				{
				callBack.resultAppVersions(getAppVersionEventByDate(appID, readDate));
				}
			}
		};
		thread.start();
	}
	
	/**
	 * Uses the device's current local date as readDate.
	 */
	public List<AppVersion> getTodayAppVersionEvent(int appID)
	{
		String readDate = DateFormats.getLocalDateAsString(System.currentTimeMillis(),"yyyy-MM-dd");
		return getAppVersionEventByDate(appID,readDate);
	}
	
	/**
	 * Runs getTodayAppVersionEvent on a new thread; skipped when the callback is null.
	 */
	public void getTodayAppVersionEvent(final int appID, final AppVersionsListCallBack callBack)
	{
		Thread thread = new Thread()
		{
			public void run()
			{
				if(callBack != null)
				{
				callBack.resultAppVersions(getTodayAppVersionEvent(appID));
				}
			}
		};
		thread.start();
	}
	
	/**
	 * Exposes the shared handle, for example for the static overloads that take a database.
	 */
	public SQLiteDatabase getSQLiteDatabase()
	{
		return mSQLiteDatabase;
	}
	
	public long getCombineRatingsWithinMilliseconds()
	{
		return combineRatingsWithinMilliseconds;
	}

	/**
	 * A value of 0 turns merging off so that every insertRating call adds a row; any positive
	 * value sets the merge window in milliseconds, measured against the current clock.
	 */
	public void setCombineRatingsWithinMilliseconds(long combineRatingsWithinMilliseconds)
	{
		this.combineRatingsWithinMilliseconds = combineRatingsWithinMilliseconds;
	}
	
	/**
	 * Receives notifications from write paths; it is called on whatever thread did the write.
	 */
	public interface DatabaseUpdateListener
	{
		/**
		 * Called once per deleteAppDetails run, after the deletes, with the deleted app's id.
		 */
		public abstract void removeAppCacheData(int id);
		
		/**
		 * Called after every insertRating, whether it inserted or updated, with the app id as a
		 * string and the rating's timestamp.
		 */
		public abstract void setAppUpdateTimeStamp(String appID, long timestamp);
	}
	
	/**
	 * Sort direction for sortRatingListByDate; package-private, so only the public ascending and
	 * descending wrappers are open to other packages.
	 */
	enum OrderBy
	{
		ASC,DESC
	}
	
	public interface TempRankingsListCallBack
	{
		public abstract void resultRankings(List<TempRanking> listRankings);
	}
	
	/**
	 * Implemented by callers of the asynchronous ranking getters; invoked on the worker thread.
	 */
	public interface RankingsListCallBack
	{
		public abstract void resultRankings(List<Ranking> listRankings);
	}
	
	/**
	 * Receives the offset-aligned difference list, which may be null or contain null entries.
	 */
	public interface RatingDifferenceCallBack
	{
		public abstract void resultRatingList(List<Rating> listRating);
	}
	
	/**
	 * Receives a single rating that may be null when no data exists.
	 */
	public interface RatingCallBack
	{
		public abstract void resultRating(Rating rating);
	}
	
	public interface HistoryRatingCallBack
	{
		public abstract void resultHistoryRatingList(List<AppHistoryRating> listRating);
	}
	
	/**
	 * Receives per-day rating lists; the list may be null when the query fails.
	 */
	public interface RatingOrderByDateCallBack
	{
		public abstract void resultRatingList(List<Rating> listRating);
	}
	
	public interface EventCallBack
	{
		public abstract void resultEvent(Event event);
	}
	
	public interface EventListCallBack
	{
		public abstract void resultEvents(List<Event> listEvent);
	}
	
	public interface AppByPackageNameCallBack
	{
		public abstract void resultApp(App app);
	}
	
	public interface AppCallBack
	{
		public abstract void resultAppList(List<App> listApps);
	}
	
	public interface AppPricesListCallBack
	{
		public abstract void resultAppPrices(List<AppPrice> listAppPrices);
	}
	
	public interface AppVersionsListCallBack
	{
		public abstract void resultAppVersions(List<AppVersion> listAppVersions);
	}
}

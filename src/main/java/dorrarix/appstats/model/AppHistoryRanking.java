/*
 * Builds and serializes a day-by-day history of an app's chart ranks, events, versions and prices.
 * getRankHistoryList walks from noOfDays days ago up to today and makes one AppHistoryRanking per
 * day, filling it by passing that day's timestamp and the app's full lists to the daily lookup
 * helpers of Ranking, Event, AppVersion and AppPrice. toJson and toJsonArray write each entry
 * under fixed keys, and fromJson and fromJsonArray read the same keys back. Keys that are absent
 * or JSON null are left unset. The listener form of fromJsonArray parses on a new thread and
 * delivers the list on that thread.
 */
package dorrarix.appstats.model;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppHistoryRanking {

	/**
	 * Milliseconds since the epoch; when set by getRankHistoryList it keeps the current time of
	 * day shifted back by whole days, not midnight.
	 */
	protected long 					mTimestamp;
	/**
	 * Every list below stays null until its setter runs, and toJson hands a null list to the
	 * matching toJsonArray helper unchanged.
	 */
	protected List<Ranking> 		mAppsList;
	protected List<Ranking> 		mGrossList;
	protected List<Ranking> 		mNewList;
	protected List<AppVersion>		mVersionList;
	protected List<AppPrice>		mPriceList;
	protected List<Event> 			mEventList;
	
	/**
	 * fromJson starts from this instance, so any key it skips leaves the matching list null.
	 */
	public AppHistoryRanking() {

		mTimestamp		= 0;
		mAppsList	 	= null;
		mGrossList	 	= null;
		mNewList 		= null;
		mVersionList	= null;
		mPriceList 		= null;
		mEventList 		= null;	
	}
	
	/**
	 * Only the timestamp is set; the lists keep their default null.
	 */
	public AppHistoryRanking(long timestamp) {

		mTimestamp = timestamp;
	}
	
	public long getTimestamp() {
		
		return mTimestamp;
	}

	public void setTimestamp(long timestamp) {
		
		mTimestamp = timestamp;
	}

	public List<Ranking> getAppsList() {
		
		return mAppsList;
	}
	
	public void setAppsList(List<Ranking> appsList) {
		
		mAppsList = appsList;
	}
	
	public List<Ranking> getGrossList() {
		
		return mGrossList;
	}
	
	public void setGrossList(List<Ranking> grossList) {
		
		mGrossList = grossList;
	}
	
	public List<Ranking> getNewList() {
		
		return mNewList;
	}
	
	public void setNewList(List<Ranking> newList) {
		
		mNewList = newList;
	}
	
	public List<AppVersion> getVersionList() {
		
		return mVersionList;
	}
	
	public void setVersionList(List<AppVersion> versionList) {
		
		mVersionList = versionList;
	}

	public List<AppPrice> getPriceList() {
		
		return mPriceList;
	}
	
	public void setPriceList(List<AppPrice> priceList) {
		
		mPriceList = priceList;
	}
	
	public List<Event> getEventList() {
		
		return mEventList;
	}

	public void setEventList(List<Event> events) {
		
		mEventList = events;
	}

	/**
	 * provide rank multiple history for app in list
	 * @param app
	 * @param noOfDays
	 * @param appsAndGrossingOnly
	 */
	public static List<AppHistoryRanking> getRankHistoryList(App app, int noOfDays, boolean appsAndGrossingOnly) throws Exception {
		
		List<AppHistoryRanking> listAppHistoryRanking = new ArrayList<AppHistoryRanking>();
		
		// Events are fetched once and reused for every day, while rankings, versions and prices
		// are fetched from the app again on each pass.
		List<Event> listEvents = app.getEvents();
		// Counts down, so the result holds noOfDays + 1 entries, oldest first, ending with today;
		// for noOfDays 2 the entries are two days ago, yesterday and today, and a negative value
		// yields an empty list.
		for (int i = noOfDays; i >= 0; i--) {
		
			
			// daily timestamp
			Calendar date = Calendar.getInstance();
			// Shifting the current instant keeps the time of day, so each helper receives a moment
			// inside the target day rather than its start.
			date.add(Calendar.DATE, i * -1);
			AppHistoryRanking appHistoryRanking = new AppHistoryRanking(date.getTimeInMillis());
			appHistoryRanking.setAppsList(Ranking.getDailyRank(date.getTimeInMillis(), app.getRankings(), RankType.OVERALL));
			appHistoryRanking.setGrossList(Ranking.getDailyRank(date.getTimeInMillis(), app.getRankings(), RankType.GROSSING));
			appHistoryRanking.setEventList(Event.getEventsByDate(date.getTimeInMillis(), listEvents));
			
			// When only apps and grossing are wanted, the new-rank, version and price lists stay
			// null and are serialized as whatever the helpers produce for null.
			if(!appsAndGrossingOnly) {
				
				appHistoryRanking.setNewList(Ranking.getDailyRank(date.getTimeInMillis(), app.getRankings(), RankType.NEW));
				appHistoryRanking.setVersionList(AppVersion.getEventsByDate(date.getTimeInMillis(), app.getAppVersions()));
				appHistoryRanking.setPriceList(AppPrice.getEventsByDate(date.getTimeInMillis(), app.getAppPrices()));
			}
			
			// add entry in list
			listAppHistoryRanking.add(appHistoryRanking);
		}

		// return result
		return listAppHistoryRanking;
	}
	
	/**
	 * provide complete json object for current model object
	 */
	public JSONObject toJson() {
		
		JSONObject jobjectRanking = new JSONObject();
		// An exception from any helper is printed and the partly filled object is still returned,
		// missing the failing key and every key after it.
		try {
			jobjectRanking.put("timestamp", getTimestamp());
			jobjectRanking.put("apps_rank", Ranking.toJsonArray(getAppsList()));
			jobjectRanking.put("gross_rank", Ranking.toJsonArray(getGrossList()));
			jobjectRanking.put("new_rank", Ranking.toJsonArray(getNewList()));
			jobjectRanking.put("version_list", AppVersion.toJsonArray(getVersionList()));
			jobjectRanking.put("price_list", AppPrice.toJsonArray(getPriceList()));
			jobjectRanking.put("event_list", Event.toJsonArray(getEventList()));
		} 
		catch (Exception e) {

			e.printStackTrace();
		}
		
		return jobjectRanking;
	}
	
	/**
	 * provide complete model list for model objects
	 * @param listAppHistoryRanking
	 */
	public static String toJsonArray(List<AppHistoryRanking> listAppHistoryRanking) {
		
		// create json array
		JSONArray jarray = new JSONArray();
		// Returns the array's text rather than a JSONArray, which is the form
		// fromJsonArray(String) reads back.
		for (int i = 0; i < listAppHistoryRanking.size(); i++) 
			jarray.put(listAppHistoryRanking.get(i).toJson());
		
		return jarray.toString();
	}
	
	/**
	 * provide model object from json object
	 * @param jobjectRanking
	 */
	public static AppHistoryRanking fromJson(JSONObject jobjectRanking) {
		
		AppHistoryRanking appHistoryRanking = null;
		try {
			
			appHistoryRanking = new AppHistoryRanking();
			// getLong throws when timestamp is missing or not numeric; the catch below then turns
			// the whole entry into null.
			appHistoryRanking.setTimestamp(jobjectRanking.getLong("timestamp"));
			// check for null values
			if(!jobjectRanking.isNull("apps_rank"))
				appHistoryRanking.setAppsList(Ranking.fromJsonArray(jobjectRanking.getJSONArray("apps_rank")));
			if(!jobjectRanking.isNull("gross_rank"))
				appHistoryRanking.setGrossList(Ranking.fromJsonArray(jobjectRanking.getJSONArray("gross_rank")));
			if(!jobjectRanking.isNull("new_rank"))
				appHistoryRanking.setNewList(Ranking.fromJsonArray(jobjectRanking.getJSONArray("new_rank")));
			if(!jobjectRanking.isNull("version_list"))
				appHistoryRanking.setVersionList(AppVersion.fromJsonArray(jobjectRanking.getJSONArray("version_list")));
			if(!jobjectRanking.isNull("price_list"))
				appHistoryRanking.setPriceList(AppPrice.fromJsonArray(jobjectRanking.getJSONArray("price_list")));
			if(!jobjectRanking.isNull("event_list"))
				appHistoryRanking.setEventList(Event.fromJsonArray(jobjectRanking.getJSONArray("event_list")));

		} catch (Exception e) {
			
			e.printStackTrace();
			// Any failure discards the partly built object, so callers get either a complete parse
			// or null.
			appHistoryRanking = null;
		}
		
		return appHistoryRanking;
	}
	
	/**
	 * provide model from json string
	 * @param strJsonObject
	 */
	public static AppHistoryRanking fromJson(String strJsonObject) {
		
		AppHistoryRanking appHistoryRanking = null;
		try {

			// create json object
			JSONObject jsonObject = new JSONObject(strJsonObject);
			// The object overload catches its own errors, so only a string that is not a JSON
			// object reaches this catch.
			appHistoryRanking = fromJson(jsonObject);		
		} 
		catch (JSONException e) {
			
			e.printStackTrace();
			appHistoryRanking = null;
		}
		
		return appHistoryRanking;
	}

	/**
	 * provide model list from json array string
	 * @param strJsonArray
	 */
	public static List<AppHistoryRanking> fromJsonArray(String strJsonArray) {
		
		// create list 
		List<AppHistoryRanking> listRankings = new ArrayList<AppHistoryRanking>();
		try {
			
			// create json array
			JSONArray jsonArray = new JSONArray(strJsonArray);
			// Entries that parse to null are dropped, so the list can be shorter than the array; a
			// malformed string or a non-object element stops the loop, and the entries read so far
			// are returned.
			for (int i = 0; i < jsonArray.length(); i++) {
				
				// add model in list
				AppHistoryRanking rnk = fromJson(jsonArray.getJSONObject(i));
				if(rnk != null)
					listRankings.add(rnk);
			}
		}
		catch (JSONException e) {
			
			e.printStackTrace();
		}
		
		return listRankings;
	}

	/**
	 * provide model list from json array string in background thread
	 * @param strJsonArray
	 * @param listener
	 */
	public static void fromJsonArray(final String strJsonArray, final RankHistoryListerner listener) {
		
		// handle in background thread
		new Thread() {
			
			// Runs on the new thread, so onSuccess is called there, not on the caller's thread;
			// with a null listener nothing is parsed.
			@Override
			public void run() {
				
				// notify to listener
				if(listener != null)
					listener.onSuccess(fromJsonArray(strJsonArray));
			}
		}.start();
	}

	/**
	 * Receives the parsed list from the threaded fromJsonArray.
	 */
	public static interface RankHistoryListerner {
		
		public void onSuccess(List<AppHistoryRanking> listAppHistoryRanking);
	}
}

/*
 * Combines a per-day rating history with the app's overall chart rank for the same day.
 * getHistoryRatingsList asks Rating for daily average ratings over dayCount days, defaulting to
 * 30, reverses that list, and for each day uses the rating's timestamp to gather the overall
 * rating as of that date, events, overall-rank entries, prices and versions. toJson nests both
 * ratings as objects and writes four lists under fixed keys. fromJson requires both ratings and
 * treats the lists as optional. reverseHistoryRatingList returns a reversed copy, and the callback
 * form of fromJsonArray parses on a new thread.
 */
package dorrarix.appstats.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppHistoryRatingRanking {

	/**
	 * Daily average rating; its timestamp keys each lookup for this entry.
	 */
	protected Rating 				mDailyrating;
	/**
	 * Rating as of this entry's date, from Rating.getOverallRatingByDate.
	 */
	protected Rating				mDailyOverallRating;

	protected List<Event> 			mDailyEventList;
	/**
	 * Only RankType.OVERALL entries for the day are stored here; grossing and new ranks are not
	 * kept.
	 */
	protected List<Ranking>			mAppsRankList;
	protected List<AppPrice>		mDailyPriceList;
	protected List<AppVersion>		mDailyVersionList;

	
	public AppHistoryRatingRanking() {

		mDailyrating 		= null;
		mDailyOverallRating	= null;
		mDailyEventList		= null;
		mAppsRankList		= null;
		mDailyPriceList		= null;
		mDailyVersionList	= null;
	}
	
	/**
	 * Sets just the daily rating; every list stays null.
	 */
	public AppHistoryRatingRanking(Rating dailyRating) {

		mDailyrating = dailyRating;
	}
		
	public Rating getDailyrating() {
		
		return mDailyrating;
	}

	public void setDailyrating(Rating dailyRating) {
		
		mDailyrating = dailyRating;
	}
	
	public Rating getDailyOverallRating() {
		
		return mDailyOverallRating;
	}
	
	public void setDailyOverallRating(Rating dailyRating) {
		
		mDailyOverallRating = dailyRating;
	}
	
	public List<Event> getDailyEventList() {
		
		return mDailyEventList;
	}

	/**
	 * Fills mDailyEventList; both the builder and fromJson use this name.
	 */
	public void setEventList(List<Event> dailyEvents) {
		
		mDailyEventList = dailyEvents;
	}
	
	public List<Ranking> getAppsRankList() {
		
		return mAppsRankList;
	}

	public void setAppsRankList(List<Ranking> appsRankingList) {
		
		mAppsRankList = appsRankingList;
	}
	
	public List<AppPrice> getDailyPriceList() {
		
		return mDailyPriceList;
	}
	
	public void	setDailyPriceList(List<AppPrice> dailyPrices) {
		
		mDailyPriceList = dailyPrices;
	}
	
	public List<AppVersion> getDailyVersionList() {
		
		return mDailyVersionList;
	}
	
	public void	setDailyVersionList(List<AppVersion> dailyVersions) {
		
		mDailyVersionList = dailyVersions;
	}
	
	/**
	 * Reverses a copy, leaving the argument untouched; [a, b, c] becomes [c, b, a].
	 */
	public static List<AppHistoryRatingRanking> reverseHistoryRatingList(List<AppHistoryRatingRanking> listHistoryRatings) {
		
		List<AppHistoryRatingRanking> listAscHistoryRatings = new ArrayList<AppHistoryRatingRanking>();
		listAscHistoryRatings.addAll(listHistoryRatings);
		Collections.reverse(listAscHistoryRatings);
		
		return listAscHistoryRatings;
	}
	
	
	/**
	 * provide history rating ranking for app at 30 days
	 * @param app
	 */
	public static List<AppHistoryRatingRanking> getHistoryRatingsList(App app) throws Exception {
		
		// Fixes the window at 30 days by delegating to the two-argument form.
		return getHistoryRatingsList(app, 30);
	}

	/**
	 * 
	 * provide history rating and ranking for app against each date
	 * i.e rating , ranking, events, prices, versions
	 * @param app
	 * @param dayCount
	 */
	public static List<AppHistoryRatingRanking> getHistoryRatingsList(App app, int dayCount) throws Exception {

		// list to hold all rating against each date
		List<Rating> listDailyRating = Rating.getDailyAverageRatingList(app.getRatings(), dayCount);
		// Reversed in place, so entries come out in the opposite order from Rating's list.
		Collections.reverse(listDailyRating);
		
		// The same ratings feed the averages above and the per-day overall lookup below.
		List<Rating> 						listRatings 		= app.getRatings();
		List<Event> 						listEvents 			= app.getEvents();
		List<AppHistoryRatingRanking> 		listHistoryRatings 	= new ArrayList<AppHistoryRatingRanking>();
		for (Rating rating : listDailyRating) {

			AppHistoryRatingRanking historyRating = new AppHistoryRatingRanking(rating);
			historyRating.setDailyOverallRating(Rating.getOverallRatingByDate(rating.getTimestamp(), listRatings));
			historyRating.setEventList(Event.getEventsByDate(rating.getTimestamp(), listEvents));
			// Looks up the overall rank for the day from the rating's timestamp, so rank and
			// rating refer to the same date.
			historyRating.setAppsRankList(Ranking.getDailyRank(rating.getTimestamp(), app.getRankings(), RankType.OVERALL));
			historyRating.setDailyPriceList(AppPrice.getEventsByDate(rating.getTimestamp(), app.getAppPrices()));
			historyRating.setDailyVersionList(AppVersion.getEventsByDate(rating.getTimestamp(), app.getAppVersions()));

			// add in list
			listHistoryRatings.add(historyRating);
		}
		
		// return final history
		return listHistoryRatings;
	}

	/**
	 * provide complete json object for current model object
	 */
	public JSONObject toJson() {

		JSONObject jobjectRating = new JSONObject();
		try {

			// Ratings are nested as objects; a throwing call leaves out its key and each later
			// key, and the partial object is returned.
			jobjectRating.put("daily_rating", getDailyrating().toJson());
			jobjectRating.put("overall_rating", getDailyOverallRating().toJson());
			jobjectRating.put("events", Event.toJsonArray(getDailyEventList()));
			jobjectRating.put("apps_rank", Ranking.toJsonArray(getAppsRankList()));
			jobjectRating.put("prices", AppPrice.toJsonArray(getDailyPriceList()));
			jobjectRating.put("versions", AppVersion.toJsonArray(getDailyVersionList()));
		} 
		catch (Exception e) {

			e.printStackTrace();
		}

		return jobjectRating;
	}

	/**
	 * provide complete model list for model objects
	 * @param listHistoryRatings
	 */
	public static String toJsonArray(List<AppHistoryRatingRanking> listHistoryRatings) {

		// create json array
		JSONArray jarray = new JSONArray();
		// Produces the array text that fromJsonArray(String) parses.
		for (int i = 0; i < listHistoryRatings.size(); i++) 
			jarray.put(listHistoryRatings.get(i).toJson());

		return jarray.toString();
	}

	/**
	 * provide model object from json object
	 * @param jobjectRating
	 */
	public static AppHistoryRatingRanking fromJson(JSONObject jobjectRating) {

		AppHistoryRatingRanking appHistoryRating = null;
		try {
			
			appHistoryRating = new AppHistoryRatingRanking();
			// Both ratings are required: getString throws on a missing key and the entry becomes
			// null.
			appHistoryRating.setDailyrating(Rating.fromJson(jobjectRating.getString("daily_rating")));
			appHistoryRating.setDailyOverallRating(Rating.fromJson(jobjectRating.getString("overall_rating")));
			
			// check for null values
			if(!jobjectRating.isNull("events"))
				appHistoryRating.setEventList(Event.fromJsonArray(jobjectRating.getJSONArray("events")));
			// Each list key is optional; when it is absent or JSON null the field stays null.
			if(!jobjectRating.isNull("apps_rank"))
				appHistoryRating.setAppsRankList(Ranking.fromJsonArray(jobjectRating.getJSONArray("apps_rank")));
			if(!jobjectRating.isNull("prices"))
				appHistoryRating.setDailyPriceList(AppPrice.fromJsonArray(jobjectRating.getJSONArray("prices")));
			if(!jobjectRating.isNull("versions"))
				appHistoryRating.setDailyVersionList(AppVersion.fromJsonArray(jobjectRating.getJSONArray("versions")));

		} catch (Exception e) {

			e.printStackTrace();
			// Any failure yields null instead of a partly filled entry.
			appHistoryRating = null;
		}

		return appHistoryRating;
	}

	/**
	 * provide model from json string
	 * @param strJsonObject
	 */
	public static AppHistoryRatingRanking fromJson(String strJsonObject) {

		AppHistoryRatingRanking appHistoryRating = null;
		try {

			// create json object
			JSONObject jsonObject = new JSONObject(strJsonObject);
			// Errors inside the object overload are already caught there, so this catch sees only
			// unparsable strings.
			appHistoryRating = fromJson(jsonObject);		
		} 
		catch (JSONException e) {

			e.printStackTrace();
			appHistoryRating = null;
		}

		return appHistoryRating;
	}

	/**
	 * provide model list from json array string
	 * @param strJsonArray
	 */
	public static List<AppHistoryRatingRanking> fromJsonArray(String strJsonArray) {

		// create list 
		List<AppHistoryRatingRanking> listHistoryRatings = new ArrayList<AppHistoryRatingRanking>();
		try {

			// create json array
			JSONArray jsonArray = new JSONArray(strJsonArray);
			// Null entries are skipped; a non-object element throws out of the loop, and the
			// entries already read are kept.
			for (int i = 0; i < jsonArray.length(); i++) {

				// add model in list
				AppHistoryRatingRanking rnk = fromJson(jsonArray.getJSONObject(i));
				if(rnk != null)
					listHistoryRatings.add(rnk);
			}
		}
		catch (JSONException e) {

			e.printStackTrace();
		}

		return listHistoryRatings;
	}

	/**
	 * provide model list from json array string in background thread
	 * @param strJsonArray
	 * @param callback
	 */
	public static void fromJsonArray(final String strJsonArray, final HistoryRatingCallback callback) {

		// handle in background thread
		new Thread() {

			// The callback runs on the worker thread; a null callback means no parsing is done.
			@Override
			public void run() {

				// notify to listener
				if(callback != null)
					callback.resultHistoryRatingList(fromJsonArray(strJsonArray));
			}
		}.start();
	}

	/**
	 * notify list of all history rating
	 */
	public static interface HistoryRatingCallback {

		/**
		 * Called once with the parsed list, possibly empty, from the worker thread.
		 */
		public void resultHistoryRatingList(List<AppHistoryRatingRanking> listHistoryRatings);
	}

}

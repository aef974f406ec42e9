/*
 * Builds and serializes a per-day rating history for an app. getHistoryRatingsList asks Rating for
 * a 30-day list of daily average ratings, reverses it, and for each day uses that rating's
 * timestamp to look up the overall rating as of that date, the day's events, prices and versions.
 * toJson nests both ratings as objects and writes the three lists under fixed keys. fromJson
 * requires both ratings and treats the lists as optional. reverseHistoryRatingList returns a
 * reversed copy, and the callback form of fromJsonArray parses on a new thread.
 */
package dorrarix.appstats.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppHistoryRating {

	/**
	 * Daily average rating; its timestamp is the date that keys every other lookup for this entry.
	 */
	protected Rating 				mDailyrating;
	/**
	 * Rating as of the entry's date, taken from Rating.getOverallRatingByDate over all of the
	 * app's ratings.
	 */
	protected Rating				mDailyOverallRating;

	protected List<Event> 			mDailyEventList;
	protected List<AppPrice>		mDailyPriceList;
	protected List<AppVersion>		mDailyVersionList;

	
	public AppHistoryRating() {

		mDailyrating 		= null;
		mDailyOverallRating	= null;
		mDailyEventList		= null;
		mDailyPriceList		= null;
		mDailyVersionList	= null;
	}
	
	/**
	 * Only the daily rating is set; the other fields stay null until their setters run.
	 */
	public AppHistoryRating(Rating dailyRating) {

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
	 * Writes mDailyEventList despite the shorter name; getHistoryRatingsList and fromJson both
	 * fill events through it.
	 */
	public void setEventList(List<Event> dailyEvents) {
		
		mDailyEventList = dailyEvents;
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
	 * Copies into a new list before reversing, so the caller's list keeps its order; [a, b, c]
	 * comes back as [c, b, a].
	 */
	public static List<AppHistoryRating> reverseHistoryRatingList(List<AppHistoryRating> listAppHistoryRatings) {
		
		List<AppHistoryRating> listAscAppHistoryRatings = new ArrayList<AppHistoryRating>();
		listAscAppHistoryRatings.addAll(listAppHistoryRatings);
		Collections.reverse(listAscAppHistoryRatings);
		
		return listAscAppHistoryRatings;
	}
	
	
	/**
	 * provide history ratings for app
	 * @param app
	 */
	public static List<AppHistoryRating> getHistoryRatingsList(App app) throws Exception {

		// list to hold all rating against each date
		List<Rating> listDailyRating = Rating.getDailyAverageRatingList(app.getRatings(), 30);
		// Reverses in place the list returned by Rating, so the output order is the opposite of
		// that helper's order.
		Collections.reverse(listDailyRating);
		
		// Same ratings list that fed the daily averages, now searched per day for the overall
		// rating.
		List<Rating> 			listRatings 		= app.getRatings();
		List<Event> 			listEvents 			= app.getEvents();
		List<AppHistoryRating> 	listAppHistoryRatings = new ArrayList<AppHistoryRating>();
		for (Rating rating : listDailyRating) {

			AppHistoryRating historyRating = new AppHistoryRating(rating);
			// The daily rating's timestamp is the only date source, so each entry's lookups line
			// up with its average.
			historyRating.setDailyOverallRating(Rating.getOverallRatingByDate(rating.getTimestamp(), listRatings));
			historyRating.setEventList(Event.getEventsByDate(rating.getTimestamp(), listEvents));
			historyRating.setDailyPriceList(AppPrice.getEventsByDate(rating.getTimestamp(), app.getAppPrices()));
			historyRating.setDailyVersionList(AppVersion.getEventsByDate(rating.getTimestamp(), app.getAppVersions()));

			// add in list
			listAppHistoryRatings.add(historyRating);
		}
		
		// return final history
		return listAppHistoryRatings;
	}


	/**
	 * provide complete json object for current model object
	 */
	public JSONObject toJson() {

		JSONObject jobjectRating = new JSONObject();
		try {

			// If a rating or list helper throws, the exception is printed and the object is
			// returned without that key and those after it.
			jobjectRating.put("daily_rating", getDailyrating().toJson());
			jobjectRating.put("overall_rating", getDailyOverallRating().toJson());
			jobjectRating.put("events", Event.toJsonArray(getDailyEventList()));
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
	 * @param listAppHistoryRatings
	 */
	public static String toJsonArray(List<AppHistoryRating> listAppHistoryRatings) {

		// create json array
		JSONArray jarray = new JSONArray();
		for (int i = 0; i < listAppHistoryRatings.size(); i++) 
			jarray.put(listAppHistoryRatings.get(i).toJson());

		return jarray.toString();
	}

	/**
	 * provide model object from json object
	 * @param jobjectRating
	 */
	public static AppHistoryRating fromJson(JSONObject jobjectRating) {

		AppHistoryRating appHistoryRating = null;
		try {
			
			appHistoryRating = new AppHistoryRating();
			// Both ratings are read with getString and are required; a missing key throws and the
			// whole entry becomes null.
			appHistoryRating.setDailyrating(Rating.fromJson(jobjectRating.getString("daily_rating")));
			appHistoryRating.setDailyOverallRating(Rating.fromJson(jobjectRating.getString("overall_rating")));
			
			// check for null values
			if(!jobjectRating.isNull("events"))
				appHistoryRating.setEventList(Event.fromJsonArray(jobjectRating.getJSONArray("events")));
			if(!jobjectRating.isNull("prices"))
				appHistoryRating.setDailyPriceList(AppPrice.fromJsonArray(jobjectRating.getJSONArray("prices")));
			if(!jobjectRating.isNull("versions"))
				appHistoryRating.setDailyVersionList(AppVersion.fromJsonArray(jobjectRating.getJSONArray("versions")));

		} catch (Exception e) {

			e.printStackTrace();
			// Drops the partly built object so a bad entry is never half filled.
			appHistoryRating = null;
		}

		return appHistoryRating;
	}

	/**
	 * provide model from json string
	 * @param strJsonObject
	 */
	public static AppHistoryRating fromJson(String strJsonObject) {

		AppHistoryRating appHistoryRating = null;
		try {

			// create json object
			JSONObject jsonObject = new JSONObject(strJsonObject);
			// Only an unparsable string reaches this catch, since the object overload handles its
			// own errors.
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
	public static List<AppHistoryRating> fromJsonArray(String strJsonArray) {

		// create list 
		List<AppHistoryRating> listAppHistoryRatings = new ArrayList<AppHistoryRating>();
		try {

			// create json array
			JSONArray jsonArray = new JSONArray(strJsonArray);
			// Null entries are skipped; a non-object element throws and ends the loop, keeping the
			// entries already read.
			for (int i = 0; i < jsonArray.length(); i++) {

				// add model in list
				AppHistoryRating rnk = fromJson(jsonArray.getJSONObject(i));
				if(rnk != null)
					listAppHistoryRatings.add(rnk);
			}
		}
		catch (JSONException e) {

			e.printStackTrace();
		}

		return listAppHistoryRatings;
	}

	/**
	 * provide model list from json array string in background thread
	 * @param strJsonArray
	 * @param callback
	 */
	public static void fromJsonArray(final String strJsonArray, final HistoryRatingCallback callback) {

		// handle in background thread
		new Thread() {

			// The callback runs on this new thread; with a null callback nothing is parsed.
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
		 * Gets the parsed list, which may be empty, on the worker thread.
		 */
		public void resultHistoryRatingList(List<AppHistoryRating> listAppHistoryRatings);
	}

}

/*
 * Builds one activity-feed entry for an app, either from a pair of before/after records (ranking,
 * version or price) or from a single event. Each entry keeps a snapshot of the app in the nested
 * FeedApp, old and current state strings, an event type, a category and a timestamp. getEventText
 * turns an entry into a localized line, choosing the wording by event type and, for rankings, by
 * rank type. toJson and fromJson round-trip entries through JSON, with list forms for arrays;
 * reading back starts from the private FeedApp-only constructor and fills every other field
 * through setters. Equality covers the app, event type, timestamp and both states, and
 * fromJsonArray uses it to drop duplicates.
 */
package dorrarix.appstats.model;

import android.content.Context;
import android.text.TextUtils;

import dorrarix.appstats.helper.VersionUtils;
import dorrarix.util.L;

import com.appstats.android.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Feed implements Serializable {
	private static final long serialVersionUID = 1L;
	protected FeedApp mFeedApp;
	protected EventType mEventType;
	/**
	 * Before and after values as display strings (ranks, version names or prices); for single
	 * events the old state is empty and the current one holds the event text.
	 */
	protected String mOldState;
	protected String mCurrState;
	protected long mTimestamp;
	protected EventCategory mEventCategory;
	/**
	 * Set only by the ranking constructor, or by fromJson when rank_type is present; it stays null
	 * for version, price and plain events, and toJson then omits it.
	 */
	protected RankType mRankType = null;
	
	/**
	 * Leaves every field but the app unset; the public constructors call it and then fill the
	 * rest, and fromJson fills the rest through setters.
	 */
	private Feed(FeedApp feedApp) {
		this.mFeedApp = feedApp;
	}
	
	public Feed(App app, Ranking prevRanking, Ranking currRanking) {
		this(new FeedApp(app));
		this.mRankType = currRanking.getRankType();
		// A rank of -1 is shown as the fixed text "480+"; e.g. previous -1 and current 35 give old
		// state "480+" and current state "35".
		this.mOldState = (prevRanking.getRank() != -1) ? String.valueOf(prevRanking.getRank()) : "480+";
		this.mCurrState = (currRanking.getRank() != -1) ? String.valueOf(currRanking.getRank()) : "480+";
		this.mEventCategory = currRanking.getEventCategory(prevRanking);
		this.mTimestamp = currRanking.getTimestamp();
		// The event type follows the current ranking's rank type: CATEGORY gives CATEGORY_RANKING,
		// and every other rank type gives OVERALL_RANKING.
		if(RankType.CATEGORY.equals(mRankType)){
			this.mEventType = EventType.CATEGORY_RANKING;
		}else{
			this.mEventType = EventType.OVERALL_RANKING;
		}
	}
	
	public Feed(App app,Event event){
		this(new FeedApp(app));
		// Single events have no before value; the empty old state goes with getEventText's default
		// branch, which shows only the current state.
		this.mOldState = "";
		this.mCurrState = event.getEventText();
		this.mEventCategory = event.getEventCategory();
		this.mTimestamp = event.getTimestamp();
		this.mEventType = event.getEventType();
	}
	
	public Feed(App app, AppVersion prev_app_version, AppVersion curr_app_version) {
		this(new FeedApp(app));
		this.mOldState = prev_app_version.getVersion();
		this.mCurrState = curr_app_version.getVersion();
		this.mEventCategory = curr_app_version.getEventCategory(prev_app_version);
		this.mTimestamp = curr_app_version.getTimestamp();
		this.mEventType = EventType.APP_UPDATE;
	}

	public Feed(App app, AppPrice prevAppPrice, AppPrice currentAppPrice) {
		this(new FeedApp(app));
		this.mOldState = String.valueOf(prevAppPrice.getPrice());
		this.mCurrState = String.valueOf(currentAppPrice.getPrice());
		this.mEventCategory = currentAppPrice.getEventCategory(prevAppPrice);
		this.mTimestamp = currentAppPrice.getTimestamp();
		this.mEventType = EventType.PRICE_CHANGED;
	}
	public FeedApp getFeedApp(){
		return mFeedApp;
	}
	
	public EventType getEventType() {
		return mEventType;
	}
	
	public String getEventIcon() {
		return mEventType.getTypeIcon();
	}

	public void setEventType(EventType eventType) {
		this.mEventType = eventType;
	}
	
	public String getOldState() {
		return mOldState;
	}
	
	public void setOldState(String stateInfo) {
		this.mOldState = stateInfo;
	}

	public void setCurrState(String stateInfo) {
		this.mCurrState = stateInfo;
	}
	
	public String getCurrState() {
		return mCurrState;
	}

	public EventCategory getEventCategory() {
		return mEventCategory;
	}

	public void setEventCategory(EventCategory eventCategory) {
		this.mEventCategory = eventCategory;
	}

	public long getTimestamp() {
		return mTimestamp;
	}

	public void setTimestamp(long timestamp) {
		this.mTimestamp = timestamp;
	}

	/**
	 * @param rankType the mRankType to set
	 */
	public void setRankType(RankType rankType) {
		this.mRankType = rankType;
	}

	/**
	 * @return the mRankType
	 */
	public RankType getRankType() {
		return mRankType;
	}
	
	// Rank type text, with a paid/free suffix for new and overall ranks
	private String getRankingEventText(Context context, FeedApp feedApp) {
		String rankEventText = getRankType().getTypeText(context);
		if (feedApp != null) {
			// The suffix depends on the stored price: above 0 reads paid, 0 or less reads free;
			// rank types other than NEW and OVERALL get no suffix.
			if (getRankType().equals(RankType.NEW))
				if (feedApp.getPrice() > 0)
					rankEventText += " (" + context.getString(R.string.paid)
							+ ")";
				else
					rankEventText += " (" + context.getString(R.string.free)
							+ ")";
			else if (getRankType().equals(RankType.OVERALL))
				if (feedApp.getPrice() > 0)
					rankEventText += " (" + context.getString(R.string.paid)
							+ ")";
				else
					rankEventText += " (" + context.getString(R.string.free)
							+ ")";
		}
		return rankEventText;
	}
	
	public String getEventText(Context context){
		// Ranking events need a non-null rank type, since getRankingEventText dereferences it.
		// E.g. an OVERALL move from 12 to 8 for a paid app gives "<top apps> (<paid>): 12 <to> 8"
		// with localized words.
		if(getEventType().equals(EventType.OVERALL_RANKING) || 
				getEventType().equals(EventType.CATEGORY_RANKING))
			return getRankingEventText(context,getFeedApp()) + ": " + getOldState() + " "
			+ context.getString(R.string.to) + " " + getCurrState();
		else if(getEventType().equals(EventType.APP_UPDATE))
			return getEventType().getTypeText(context) + " " + getOldState() + " "
			+ context.getString(R.string.to) + " " + getCurrState();
		else if(getEventType().equals(EventType.PRICE_CHANGED))
			return getEventType().getTypeText(context) + " " + getOldState() + " "
			+ context.getString(R.string.to) + " " + getCurrState();
		else{
			// Every other event type shows only its type text and current state, matching single
			// events that carry no old state.
			return getEventType().getTypeText(context) + " " + getCurrState();
		}
	}
	
	
	/**
	 * A JSON error is printed and the partly filled object is returned. version is written raw,
	 * not in the abbreviated form FeedApp.getVersion returns, so fromJson gets back the full name.
	 */
	public JSONObject toJson() {
		JSONObject json_event = new JSONObject();
		try {
			json_event.put("feed_app",getFeedApp().toJson());
			json_event.put("event_type", getEventType().getType());
			json_event.put("event_category", getEventCategory().getCategory());
			json_event.put("old_state", getOldState());
			json_event.put("curr_state", getCurrState());
			json_event.put("timestamp", getTimestamp());
			if(getRankType()!=null)
				json_event.put("rank_type", getRankType().getType());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return json_event;
	}

	/**
	 * A null list yields an empty array.
	 */
	public static JSONArray toJsonArray(List<Feed> eventList) {
		JSONArray json_array = new JSONArray();
		if(eventList!=null){
			for (int i = 0; i < eventList.size(); i++) {
				json_array.put(eventList.get(i).toJson());
			}
		}
		return json_array;
	}

	/**
	 * Required keys are feed_app, event_type, event_category, old_state, curr_state and timestamp;
	 * a missing or mistyped one, or any other exception, makes the whole result null. rank_type is
	 * optional, and the rank type stays null when it is absent.
	 */
	public static Feed fromJson(JSONObject json) {
		Feed feed = null;
		try {
			FeedApp feedApp = FeedApp.fromJson(json.getJSONObject("feed_app"));
			feed = new Feed(feedApp);
			String str_event_type = json.getString("event_type");
			EventType event_type = EventType.getEventType(str_event_type);
			feed.setEventType(event_type);
			EventCategory event_category = EventCategory.getEventCategory(json.getInt("event_category"));
			feed.setEventCategory(event_category);
			feed.setOldState(json.getString("old_state"));
			feed.setCurrState(json.getString("curr_state"));
			long timestamp =json.getLong("timestamp");
			feed.setTimestamp(timestamp);
			if(json.has("rank_type")){
				RankType ranking_type = RankType.getRankType(json.getInt("rank_type"));
				feed.setRankType(ranking_type);
			}
		} catch (Exception e) {
			e.printStackTrace();
			feed = null;
		}

		return feed;
	}

	/**
	 * Returns null when the string is not a JSON object or when the object fails fromJson.
	 */
	public static Feed fromJson(String str_json) {
		Feed feed = null;
		try {
			JSONObject json = new JSONObject(str_json);
			feed = fromJson(json);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return feed;
	}
	
	public static List<Feed> fromJsonArray(JSONArray json) {
		List<Feed> listFeeds = new ArrayList<Feed>();
		try {
			for (int i = 0; i < json.length(); i++) {
				Feed feed = Feed.fromJson(json.getJSONObject(i));
				// Null entries and entries equal to one already kept are dropped, so the first one
				// wins; contains scans the list, so each check costs a pass over it. A
				// JSONException from getJSONObject ends the loop, and the entries collected so far
				// are returned.
				if(feed!=null && !listFeeds.contains(feed))
					listFeeds.add(feed);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return listFeeds;
	}
	
	public static List<Feed> fromJsonArray(String jsonString) {
		try {
			// Never returns null: a null or empty string, or a parse failure, gives an empty list.
			if (!TextUtils.isEmpty(jsonString)) {
				JSONArray jsonArrayFeed = new JSONArray(jsonString);
				L.d("jsonArray.length = :%s", jsonArrayFeed.length());
				return Feed.fromJsonArray(jsonArrayFeed);
			} else {
				L.e("jsonString is null, No feed found.");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return new ArrayList<Feed>();
	}
	
	

	@Override
	public String toString() {
		// Prints the JSON form, so it carries the same fields as toJson.
		return this.toJson().toString();
	}
	

	public int getFeedAppID() {
		return getFeedApp().getID();
	}
	
	public String getFeedAppName() {
		return getFeedApp().getAppName();
	}
	
	public String getFeedAppPackageName() {
		return getFeedApp().getPackageName();
	}
	
	/**
	 * Goes through FeedApp.getVersion, so this is the abbreviated version name from VersionUtils.
	 */
	public String getFeedAppVersion() {
		return getFeedApp().getVersion();
	}
	
	public String getFeedAppIconUrl() {
		return getFeedApp().getIconUrl();
	}
	
	@Override
	public boolean equals(Object object){
		// Category and rank type are not compared, so two entries differing only there count as
		// equal; on the app side only ID and package name are compared.
		boolean isEqual = false;
		if ((object != null) && (object instanceof Feed)) {
			Feed feed = (Feed) object;
			if (getFeedApp().equals(feed.getFeedApp()) &&
					getEventType().equals(feed.getEventType()) &&
					getTimestamp() == feed.getTimestamp() &&
					getOldState().equals(feed.getOldState()) &&
					getCurrState().equals(feed.getCurrState())){
				 isEqual = true;
			}
		}
		return isEqual;
	}
	
	
	//Static class FeedApp -- a simple app information only for feed usage
	private static class FeedApp implements Serializable {
		/**
		 * Holds the App fields the feed shows, taken from the App when the entry is built; it is
		 * Serializable because Feed serializes it with its other fields.
		 */
		private int mID;
		private String mPackageName;
		private String mAppName;
		private String mVersion;
		private String mIconUrl;
		private float mPrice; 
		
		/**
		 * Empty constructor for fromJson, which sets each field through setters.
		 */
		public FeedApp(){}
		
		public FeedApp(App app){
			this.mID =app.getID();
			this.mPackageName = app.getPackageName();
			this.mAppName = app.getAppName();
			this.mVersion = app.getVersion();
			this.mIconUrl = app.getIconUrl();
			this.mPrice = app.getPrice();
		}
		
		/**
		 * @return the mID
		 */
		public int getID() {
			return mID;
		}
		
		/**
		 * @param iD the mID to set
		 */
		public void setID(int iD) {
			mID = iD;
		}
		
		/**
		 * @return the mPackageName
		 */
		public String getPackageName() {
			return mPackageName;
		}
		
		/**
		 * @param packageName the mPackageName to set
		 */
		public void setPackageName(String packageName) {
			mPackageName = packageName;
		}
		
		/**
		 * @return the mAppName
		 */
		public String getAppName() {
			return mAppName;
		}
		
		/**
		 * @param appName the mAppName to set
		 */
		public void setAppName(String appName) {
			mAppName = appName;
		}
		
		/**
		 * @return the mVersion
		 */
		public String getVersion() {
			// Returns the abbreviated form of the stored version, while toJson writes the stored
			// one unchanged.
			return VersionUtils.abbrVersionName(mVersion);
		}
		
		/**
		 * @param version the mVersion to set
		 */
		public void setVersion(String version) {
			this.mVersion = version;
		}
		
		/**
		 * @return the mIconUrl
		 */
		public String getIconUrl() {
			return mIconUrl;
		}
		
		/**
		 * @param iconUrl the mIconUrl to set
		 */
		public void setIconUrl(String iconUrl) {
			this.mIconUrl = iconUrl;
		}
		
		/**
		 * @return the mPrice
		 */
		public float getPrice() {
			return mPrice;
		}

		/**
		 * @param price the mPrice to set
		 */
		public void setPrice(float price) {
			this.mPrice = price;
		}

		public JSONObject toJson(){
			JSONObject json = new JSONObject();
			try {
				json.put("id",mID);
				json.put("package_name", mPackageName);
				json.put("app_name", mAppName);
				json.put("version", mVersion);
				json.put("icon_url", mIconUrl);
				json.put("price", mPrice);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return json;
		}
		
		public static FeedApp fromJson(JSONObject json) throws Exception{
			FeedApp feedApp = new FeedApp();
			feedApp.setID(json.getInt("id"));
			feedApp.setPackageName(json.getString("package_name"));
			feedApp.setAppName(json.getString("app_name"));
			feedApp.setVersion(json.getString("version"));
			feedApp.setIconUrl(json.getString("icon_url"));
			// Price is optional and reads as 0 when missing, which getRankingEventText treats as
			// free; the other keys are required and throw when absent.
			feedApp.setPrice((float)json.optDouble("price", 0));
			return feedApp;
		}
		
		@Override
		public boolean equals(Object object){
			boolean isEqual = false;
			if ((object != null) && (object instanceof FeedApp)) {
				FeedApp feedApp = (FeedApp) object;
				// Only ID and package name decide equality; name, version, icon and price may
				// differ.
				if (getID() == feedApp.getID() && getPackageName().equals(feedApp.getPackageName())) {
					isEqual = true;
				}
			}
			return isEqual;
		}
	}
	
}

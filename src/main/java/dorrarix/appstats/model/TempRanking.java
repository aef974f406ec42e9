/*
 * Holds one app's overall and category ranking at a timestamp and compares it with an earlier
 * ranking to describe the change. Lower numbers count as better, so a move from 10 to 7 is a
 * GOOD_EVENT and a rise is a BAD_EVENT. Every comparison method takes the older ranking, which
 * must be non-null. getEventText and getEventRanking give the overall ranking priority over the
 * category ranking. toJson and fromJson map the fields to the keys id, app_id, overall, category
 * and timestamp, and the array helpers apply them element by element.
 */
package dorrarix.appstats.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TempRanking implements Serializable {

    private static final long serialVersionUID = 1L;

    protected int mID = 0;
    protected int mAppID = 0;
    protected int mOverall = 0;
    protected int mCategory = 0;
    protected long mTimestamp = 0;

    public int getID() {
        return this.mID;
    }

    public void setID(int mID) {
        this.mID = mID;
    }

    public int getAppID() {
        return this.mAppID;
    }

    public void setAppID(int mAppID) {
        this.mAppID = mAppID;
    }

    public int getOverall() {
        return this.mOverall;
    }

    public void setOverall(int mOverall) {
        this.mOverall = mOverall;
    }

    public int getCategory() {
        return this.mCategory;
    }

    public void setCategory(int mCategory) {
        this.mCategory = mCategory;
    }

    public long getTimestamp() {
        return this.mTimestamp;
    }

    public void setTimestamp(long mTimestamp) {
        this.mTimestamp = mTimestamp;
    }

    /**
     * returns a json representation of ranking
     * object
     */
    public JSONObject toJson() {

        // A JSONException from put is printed, and the partly filled object is still returned.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("id", this.mID);
            jsonObject.put("app_id", this.mAppID);
            jsonObject.put("overall", this.mOverall);
            jsonObject.put("category", this.mCategory);
            jsonObject.put("timestamp", this.mTimestamp);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * listRankings must not be null; an empty list gives an empty array.
     */
    public static JSONArray toJsonArray(List<TempRanking> listRankings) {

        JSONArray jsonArray = new JSONArray();
        for (int i = 0; i < listRankings.size(); i++) {
            jsonArray.put(listRankings.get(i).toJson());
        }
        return jsonArray;
    }

    /**
     * Overall changes take priority: old (10, 30) to new (7, 25) yields "Overall Ranking: 10 to
     * 7". Only when the overall rankings are equal does the category decide, and equal rankings
     * give null. Both directions build the same text, so getEventCategory is what tells them
     * apart.
     */
    public String getEventText(TempRanking oldRanking) {
        String eventText = null;
        if (this.getOverall() < oldRanking.getOverall()) {
            // display good event message
            eventText = "Overall Ranking: " + oldRanking.getOverall()
                    + " to " + this.getOverall();
        } else if (this.getOverall() > oldRanking.getOverall()) {
            // display bad event message
            eventText = "Overall Ranking: " + oldRanking.getOverall()
                    + " to " + this.getOverall();
        } else if (this.getCategory() < oldRanking.getCategory()) {
            // display good event message
            eventText = "Category Ranking: " + oldRanking.getCategory()
                    + " to " + this.getCategory();
        } else if (this.getCategory() > oldRanking.getCategory()) {
            // display bad event message
            eventText = "Category Ranking: " + oldRanking.getCategory()
                    + " to " + this.getCategory();
        }
        return eventText;
    }

    public String getShortEventText(TempRanking oldRanking) {
        String eventText = getEventText(oldRanking);
        String shortEventText = null;
        if (eventText != null) {
            // Shortens the labels, so "Overall Ranking: 10 to 7" becomes "OR: 10 to 7"; a null
            // text stays null.
            shortEventText = eventText.replace("Overall Ranking", "OR").replace("Category Ranking", "CR");
        }
        return shortEventText;
    }

    /**
     * Checks for improvement in either field before checking for decline. So overall 5 to 8 with
     * category 20 to 15 gives GOOD_EVENT, even though getEventText reports the overall change.
     * Returns null when both fields are equal.
     */
    public EventCategory getEventCategory(TempRanking oldRanking) {
        EventCategory eventCategory = null;
        // any improvement counts as good, otherwise any decline counts as bad
        if (this.getOverall() < oldRanking.getOverall()
                || this.getCategory() < oldRanking.getCategory()) {
            eventCategory = EventCategory.GOOD_EVENT;
        } else if (this.getOverall() > oldRanking.getOverall()
                || this.getCategory() > oldRanking.getCategory()) {
            eventCategory = EventCategory.BAD_EVENT;
        }
        return eventCategory;
    }

    /**
     * Looks at the overall field only and returns null when it is unchanged.
     */
    public EventCategory getOverallEventCategory(TempRanking oldRanking) {
        EventCategory eventCategory = null;
        if (this.getOverall() < oldRanking.getOverall()) {
            eventCategory = EventCategory.GOOD_EVENT;
        } else if (this.getOverall() > oldRanking.getOverall()) {
            eventCategory = EventCategory.BAD_EVENT;
        }
        return eventCategory;
    }

    /**
     * Looks at the category field only and returns null when it is unchanged.
     */
    public EventCategory getCategoryEventCategory(TempRanking oldRanking) {
        EventCategory eventCategory = null;
        if (this.getCategory() < oldRanking.getCategory()) {
            eventCategory = EventCategory.GOOD_EVENT;
        } else if (this.getCategory() > oldRanking.getCategory()) {
            eventCategory = EventCategory.BAD_EVENT;
        }
        return eventCategory;
    }

    /**
     * Returns the new value of the field that getEventText reports, for example 7 for overall 10
     * to 7, or 0 when nothing changed.
     */
    public int getEventRanking(TempRanking oldRanking) {
        int eventRanking = 0;
        if (this.getOverall() < oldRanking.getOverall()) {
            eventRanking = this.getOverall();
        } else if (this.getOverall() > oldRanking.getOverall()) {
            eventRanking = this.getOverall();
        } else if (this.getCategory() < oldRanking.getCategory()) {
            eventRanking = this.getCategory();
        } else if (this.getCategory() > oldRanking.getCategory()) {
            eventRanking = this.getCategory();
        }
        return eventRanking;
    }

    public static TempRanking fromJson(JSONObject jsonObject) {
        TempRanking ranking = null;
        try {
            // isNull is true both for a missing key and for an explicit JSON null, so either one
            // yields a null ranking.
            if (jsonObject.isNull("id")) {
                // no ranking found for the specified app,
                // so return null value
            } else {
                ranking = new TempRanking();
                ranking.setID(jsonObject.getInt("id"));
                ranking.setAppID(jsonObject.getInt("app_id"));
                ranking.setOverall(jsonObject.getInt("overall"));
                ranking.setCategory(jsonObject.getInt("category"));
                ranking.setTimestamp(jsonObject.getLong("timestamp"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A missing or non-numeric field lands here and discards the partly built object, so
            // callers get either a complete ranking or null.
            ranking = null;
        }
        return ranking;
    }

    public static TempRanking fromJson(String jsonString) {
        TempRanking ranking = null;
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            ranking = fromJson(jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ranking;
    }

    public static List<TempRanking> fromJsonArray(JSONArray jsonArray) {
        List<TempRanking> listRankings = new ArrayList<TempRanking>();
        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                // Objects without an id are added as null entries, so the list keeps one slot per
                // array element. An element that is not an object throws and ends the loop, and
                // the entries read so far are returned.
                listRankings.add(fromJson(jsonArray.getJSONObject(i)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return listRankings;
    }

    public static List<TempRanking> fromJsonArray(String jsonString) {
        List<TempRanking> listRankings = new ArrayList<TempRanking>();
        try {
            // Text that is not a JSON array yields an empty list.
            JSONArray jsonArray = new JSONArray(jsonString);
            listRankings = fromJsonArray(jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return listRankings;
    }


}

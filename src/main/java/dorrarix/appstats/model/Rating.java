/*
 * Holds one app-rating snapshot as a Realm-persisted, serializable object: per-star vote counts, a
 * separate average-votes count, an average rating and a timestamp. Static helpers work on lists of
 * such snapshots and treat index 0 as the newest and index i+1 as the one before it, the order
 * sortRatingListByDate returns. Daily and period figures come from subtracting an older snapshot's
 * counts from a newer one's, and calculateAverageRating rebuilds a star average from those
 * differences. JSON helpers convert single snapshots and arrays both ways, and an asynchronous
 * variant reports its result through RatingCallback on a new thread.
 */
package dorrarix.appstats.model;

import android.os.Environment;

import dorrarix.appstats.helper.DateFormats;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An instance read from storage or JSON holds cumulative totals, but the static helpers also
 * return instances that hold differences between two snapshots, whose counts can be negative.
 */
public class Rating extends RealmObject implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Realm primary key; difference objects built by the static helpers reuse the older snapshot's
     * ID.
     */
    @PrimaryKey
    private int mID;
    private int mAppID;
    private double mAverageRating;
    private int mOnestarVotes;
    private int mTwostarVotes;
    private int mThreestarVotes;
    private int mFourstarVotes;
    private int mFivestarVotes;
    /**
     * Stored and subtracted on its own; nothing here derives it from the five star counts.
     */
    private int mAverageVotes;
    /**
     * Treated as milliseconds: formatted by DateFormats, compared by calendar date in the list
     * helpers, and accepted by fromJson as either a numeric string or a date string.
     */
    private long mTimestamp;

    public Rating(){}

    /**
     * Copies every persisted field through the getters, ID included, so the new object carries the
     * same values as the source.
     */
    public Rating(Rating rating) {
        this.setID(rating.getID());
        this.setAppID(rating.getAppID());
        this.setAverageRating(rating.getAverageRating());
        this.setAverageVotes(rating.getAverageVotes());
        this.setOnestarVotes(rating.getOnestarVotes());
        this.setTwostarVotes(rating.getTwostarVotes());
        this.setThreestarVotes(rating.getThreestarVotes());
        this.setFourstarVotes(rating.getFourstarVotes());
        this.setFivestarVotes(rating.getFivestarVotes());
        this.setTimestamp(rating.getTimestamp());
    }


    public int getID() {
        return mID;
    }

    public void setID(int iD) {
        this.mID = iD;
    }

    public int getAppID() {
        return mAppID;
    }

    public void setAppID(int mAppID) {
        this.mAppID = mAppID;
    }

    public double getAverageRating() {
        return mAverageRating;
    }

    public void setAverageRating(double mAverageRating) {
        this.mAverageRating = mAverageRating;
    }

    public void setStarVotes(int[] mStar_votes) {
        // Arrays of any other length are ignored and leave all five counts unchanged; index 0 maps
        // to one star and index 4 to five stars.
        if (mStar_votes.length == 5) {
            setOnestarVotes(mStar_votes[0]);
            setTwostarVotes(mStar_votes[1]);
            setThreestarVotes(mStar_votes[2]);
            setFourstarVotes(mStar_votes[3]);
            setFivestarVotes(mStar_votes[4]);
        }
    }

    public int getOnestarVotes() {
        return mOnestarVotes;
    }

    public void setOnestarVotes(int mOnestarVotes) {
        this.mOnestarVotes = mOnestarVotes;
    }

    public int getTwostarVotes() {
        return mTwostarVotes;
    }

    public void setTwostarVotes(int mTwostarVotes) {
        this.mTwostarVotes = mTwostarVotes;
    }

    public int getThreestarVotes() {
        return mThreestarVotes;
    }

    public void setThreestarVotes(int mThreestarVotes) {
        this.mThreestarVotes = mThreestarVotes;
    }

    public int getFourstarVotes() {
        return mFourstarVotes;
    }

    public void setFourstarVotes(int mFourstarVotes) {
        this.mFourstarVotes = mFourstarVotes;
    }

    public int getFivestarVotes() {
        return mFivestarVotes;
    }

    public void setFivestarVotes(int mFivestarVotes) {
        this.mFivestarVotes = mFivestarVotes;
    }

    public int getAverageVotes() {
        return mAverageVotes;
    }

    public void setAverageVotes(int mAverageVotes) {
        this.mAverageVotes = mAverageVotes;
    }

    public long getTimestamp() {
        return mTimestamp;
    }

    public void setTimestamp(long mTimestamp) {
        this.mTimestamp = mTimestamp;
    }

    public String toString() {
        // Each label is followed by its value and a space, in a fixed order; the timestamp is
        // formatted in local time as year-month-day hours:minutes:seconds.
        StringBuffer strBuffer = new StringBuffer();
        //ID
        strBuffer.append("ID : ").append(this.mID)
                .append(" ");
        //App ID
        strBuffer.append("App ID : ").append(this.mAppID)
                .append(" ");
        //One star
        strBuffer.append("One Star : ").append(this.mOnestarVotes)
                .append(" ");
        //Two star
        strBuffer.append("Two Star : ").append(this.mTwostarVotes)
                .append(" ");
        //Three star
        strBuffer.append("Three Star : ").append(this.mThreestarVotes)
                .append(" ");
        //Four star
        strBuffer.append("Four Star : ").append(this.mFourstarVotes)
                .append(" ");
        //Five star
        strBuffer.append("Five Star : ").append(this.mFivestarVotes)
                .append(" ");

        strBuffer.append("AverareVotes : ").append(this.mAverageVotes)
                .append(" ");

        strBuffer.append("Average Rating : ").append(this.mAverageRating)
                .append(" ");

        strBuffer.append("Timestamp : ").append(DateFormats.getLocalDateAsString(this.mTimestamp, "yyyy-MM-dd HH:mm:ss"));

        return strBuffer.toString();
    }

    public static List<Rating> getDailyAverageRatingList(List<Rating> listRatings, int noOfDays) {
        // Delegates with isUsingForChart false, so negative daily differences are returned as
        // computed.
        return getDailyAverageRatingList(listRatings, noOfDays, false);
    }

    /**
     * Builds per-interval differences from a newest-first list of cumulative snapshots, using at
     * most noOfDays+1 of them; each entry pairs snapshot i with snapshot i+1 and takes the older
     * one's timestamp. Example: 5 snapshots with noOfDays 7 are not truncated and give 4 entries,
     * the last being a copy of snapshot 3's totals dated like snapshot 4. A null input yields an
     * empty list.
     */
    public static List<Rating> getDailyAverageRatingList(List<Rating> listRatings, int noOfDays, boolean isUsingForChart) {
        List<Rating> listDailyAverageRating = new ArrayList<Rating>();

        if (listRatings != null) {
            int originalListSize = listRatings.size();
            int size = listRatings.size();
            // With -1, noOfDays becomes size-2 and the next check cuts the list to size-1
            // snapshots, dropping the oldest; so 5 snapshots yield 3 differences and no cumulative
            // tail entry.
            if (noOfDays == -1 && size > 0) {
                noOfDays = size - 2;
            }

            // Only a longer list is cut; after a cut, originalListSize stays above noOfDays+1,
            // which disables the cumulative tail entry in the loop below.
            if (size > (noOfDays + 1)) {
                listRatings = listRatings.subList(0, (noOfDays + 1));
                size = listRatings.size();
            }

            // A single snapshot is returned as the same object, since there is nothing to subtract
            // from it.
            if (size == 1) {
                listDailyAverageRating.add(listRatings.get(size - 1));

            } else if (size == 2) {
                // Two snapshots on the same calendar date give no difference entry; either way the
                // older snapshot itself is appended after any difference, so the result has one or
                // two entries.
                if (!DateFormats.isSameDate(listRatings.get(0).getTimestamp(), listRatings.get(1).getTimestamp())) {
                    Rating ratingAverage = Rating.getDailyAverageRating(
                            listRatings.get(0),
                            listRatings.get(1));

                    listDailyAverageRating.add(ratingAverage);
                }
                listDailyAverageRating.add(listRatings.get(size - 1));

            } else {
                // An empty list reaches this loop with size-1 equal to -1 and produces no entries.
                for (int i = 0; i < size - 1; i++) {
                    // The last pair becomes a cumulative copy only when the input was not
                    // truncated, so the oldest snapshot shown is the start of the given history.
                    if (originalListSize <= (noOfDays + 1) && (i == size - 2)) {
                        listDailyAverageRating.add(Rating.getLastAvgRating(listRatings.get(size - 2), listRatings.get(size - 1)));

                    } else {
                        // For example, one-star counts of 10 (newer) and 8 (older) give 2 for this
                        // interval; a count that went down gives a negative value.
                        Rating ratingAverage = Rating.getDailyAverageRating(listRatings.get(i), listRatings.get(i + 1));

                        // Negative daily votes are replaced by the next older non-negative value, or 0
                        if (isUsingForChart && (ratingAverage.getOnestarVotes() < 0
                            || ratingAverage.getTwostarVotes() < 0
                            || ratingAverage.getThreestarVotes() < 0
                            || ratingAverage.getFourstarVotes() < 0
                            || ratingAverage.getFivestarVotes() < 0)) {

                            // A star that is still negative in ratingAverage is overwritten with
                            // pair j's count, and the loop does not stop early.
                            for (int j = i + 1; j < size - 1; j++) {
                                // Each older pair is recomputed as a plain difference here,
                                // including the final pair that the outer loop itself turns into
                                // cumulative totals.
                                Rating prevDailyAvgRating = Rating.getDailyAverageRating(listRatings.get(j), listRatings.get(j + 1));
                                // Only the five star counts are repaired; a negative average-votes
                                // difference is kept as it is.
                                if (ratingAverage.getOnestarVotes() < 0) {
                                    ratingAverage.setOnestarVotes(prevDailyAvgRating.getOnestarVotes());
                                }
                                if (ratingAverage.getTwostarVotes() < 0) {
                                    ratingAverage.setTwostarVotes(prevDailyAvgRating.getTwostarVotes());
                                }
                                if (ratingAverage.getThreestarVotes() < 0) {
                                    ratingAverage.setThreestarVotes(prevDailyAvgRating.getThreestarVotes());
                                }
                                if (ratingAverage.getFourstarVotes() < 0) {
                                    ratingAverage.setFourstarVotes(prevDailyAvgRating.getFourstarVotes());
                                }
                                if (ratingAverage.getFivestarVotes() < 0) {
                                    ratingAverage.setFivestarVotes(prevDailyAvgRating.getFivestarVotes());
                                }
                            }
                            // A star that is still negative after the oldest pair checked ends at
                            // 0. The average rating is not recomputed after these
                            // substitutions; it was computed with negative counts treated as 0.
                            if (ratingAverage.getOnestarVotes() < 0) {
                                ratingAverage.setOnestarVotes(0);
                            }
                            if (ratingAverage.getTwostarVotes() < 0) {
                                ratingAverage.setTwostarVotes(0);
                            }
                            if (ratingAverage.getThreestarVotes() < 0) {
                                ratingAverage.setThreestarVotes(0);
                            }
                            if (ratingAverage.getFourstarVotes() < 0) {
                                ratingAverage.setFourstarVotes(0);
                            }
                            if (ratingAverage.getFivestarVotes() < 0) {
                                ratingAverage.setFivestarVotes(0);
                            }
                        }

                        // Entries are appended in input order, so the result stays newest first.
                        listDailyAverageRating.add(ratingAverage);
                    }
                }
            }
        }

        return listDailyAverageRating;
    }

    /**
     * Subtracts older from latest for each count, and takes the ID, app ID and timestamp from
     * older. Example: five-star 20 vs 15 and one-star 10 vs 8 give 5 and 2, and the recomputed
     * average is (2 + 25) / 7, about 3.86.
     */
    public static Rating getDailyAverageRating(Rating latest, Rating older) {
        Rating rating = new Rating();
        rating.setID(older.getID());
        rating.setAppID(older.getAppID());

        rating.setTimestamp(older.getTimestamp());

        int onestar_votes = latest.getOnestarVotes() - older.getOnestarVotes();
        rating.setOnestarVotes(onestar_votes);

        int twostar_votes = latest.getTwostarVotes() - older.getTwostarVotes();
        rating.setTwostarVotes(twostar_votes);

        int threestar_votes = latest.getThreestarVotes() - older.getThreestarVotes();
        rating.setThreestarVotes(threestar_votes);

        int fourstar_votes = latest.getFourstarVotes() - older.getFourstarVotes();
        rating.setFourstarVotes(fourstar_votes);

        int fivestar_votes = latest.getFivestarVotes() - older.getFivestarVotes();
        rating.setFivestarVotes(fivestar_votes);

        int average_votes = latest.getAverageVotes() - older.getAverageVotes();
        rating.setAverageVotes(average_votes);

        // Recomputed from the differences to give the average of only the votes added in this
        // interval; negative differences count as zero in that calculation.
        double average_rating = calculateAverageRating(rating);
        rating.setAverageRating(average_rating);

        return rating;
    }


    /**
     * Copies the votes and rating of lastSecond, with the timestamp of last.
     *
     * @param lastSecond
     * @param last
     * @return rating
     */
    protected static Rating getLastAvgRating(Rating lastSecond, Rating last) {
        // getDailyAverageRatingList uses this for the oldest slot when the input was not
        // truncated, so that slot holds cumulative totals instead of a difference.
        Rating rating = new Rating();
        rating.setID(lastSecond.getID());
        rating.setAppID(lastSecond.getAppID());

        rating.setOnestarVotes(lastSecond.getOnestarVotes());

        rating.setTwostarVotes(lastSecond.getTwostarVotes());

        rating.setThreestarVotes(lastSecond.getThreestarVotes());

        rating.setFourstarVotes(lastSecond.getFourstarVotes());

        rating.setFivestarVotes(lastSecond.getFivestarVotes());

        rating.setAverageVotes(lastSecond.getAverageVotes());

        rating.setAverageRating(lastSecond.getAverageRating());

        rating.setTimestamp(last.getTimestamp());
        return rating;
    }

    public static double calculateAverageRating(Rating rating) {

        // Negative counts, which occur in differences, are clamped to 0 so they lower neither the
        // weighted sum nor the divisor.
        int mOnestarVotes = rating.getOnestarVotes() > 0 ? rating.getOnestarVotes() : 0;
        int mTwostarVotes = rating.getTwostarVotes() > 0 ? rating.getTwostarVotes() : 0;
        int mThreeStarVotes = rating.getThreestarVotes() > 0 ? rating.getThreestarVotes() : 0;
        int mFourstarVotes= rating.getFourstarVotes() > 0 ? rating.getFourstarVotes() : 0;
        int mFivestarVotes = rating.getFivestarVotes() > 0 ? rating.getFivestarVotes() : 0;

        // Weighted sum of stars; for example, 2 one-star and 5 five-star votes give 2 + 25 = 27.
        int sumMulitplyVotes = (1 * mOnestarVotes) + (2 * mTwostarVotes) + (3 * mThreeStarVotes) + (4 * mFourstarVotes) + (5 * mFivestarVotes);
        float avgRatingOverall = sumMulitplyVotes + 0f;

        float avgRatingDivideBy = (mOnestarVotes + mTwostarVotes + mThreeStarVotes + mFourstarVotes + mFivestarVotes);

        // The division runs in float and is then widened to double, so results carry float
        // precision; with no positive counts it returns 0 instead of dividing by zero.
        return (avgRatingDivideBy != 0) ? (avgRatingOverall / avgRatingDivideBy) : 0;
    }

    public JSONObject toJson() {
        // The keys match those read by fromJson, so output round-trips, with the timestamp written
        // as a number.
        JSONObject obj = new JSONObject();
        try {
            obj.put("id", this.mID);
            obj.put("app_id", this.mAppID);

            obj.put("onestar_votes", this.mOnestarVotes);
            obj.put("twostar_votes", this.mTwostarVotes);
            obj.put("threestar_votes", this.mThreestarVotes);
            obj.put("fourstar_votes", this.mFourstarVotes);
            obj.put("fivestar_votes", this.mFivestarVotes);
            obj.put("average_votes", this.mAverageVotes);
            obj.put("average_rating", this.mAverageRating);
            obj.put("timestamp", this.mTimestamp);
        }
        catch (Exception ex) {
            // A failed put leaves the keys written so far, and that partial object is still
            // returned.
            ex.printStackTrace();
        }
        return obj;

    }

    public static JSONArray toJsonArray(List<Rating> listRatings) {
        JSONArray jsonArray = new JSONArray();

        if (listRatings != null) {
            for (int i = 0; i < listRatings.size(); i++) {
                Rating rating = listRatings.get(i);
                // A null element becomes an empty object, keeping array positions aligned with
                // list positions.
                JSONObject obj = (rating == null) ? new JSONObject() : rating.toJson();
                jsonArray.put(obj);
            }
        }
        return jsonArray;
    }

    public static Rating fromJson(JSONObject obj) {
        Rating rating = null;
        try {
            // A missing or JSON-null id makes the whole object count as absent and returns null
            // without an exception.
            if (!obj.isNull("id")) {
                rating = new Rating();
                rating.setID(obj.getInt("id"));
                // Any other missing or non-numeric key throws, and the outer catch then returns
                // null rather than a partly filled object.
                rating.setAppID(obj.getInt("app_id"));
                rating.setOnestarVotes(obj.getInt("onestar_votes"));
                rating.setTwostarVotes(obj.getInt("twostar_votes"));
                rating.setThreestarVotes(obj.getInt("threestar_votes"));
                rating.setFourstarVotes(obj.getInt("fourstar_votes"));
                rating.setFivestarVotes(obj.getInt("fivestar_votes"));
                rating.setAverageVotes(obj.getInt("average_votes"));
                rating.setAverageRating(obj.getDouble("average_rating"));
                // getString also returns numeric values as text, so both a JSON number and a
                // numeric string take the Long.parseLong path.
                String milisecond = obj.getString("timestamp");
                try {
                    long l = Long.parseLong(milisecond);
                    rating.setTimestamp(l);
                }
                catch (Exception ex) {
                    // Fallback for non-numeric timestamps, which DateFormats parses as a date
                    // string; any exception from it reaches the outer catch and gives null.
                    long time = DateFormats.getTimeinMillis(obj.getString("timestamp"));
                    rating.setTimestamp(time);
                }

            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            rating = null;
        }
        return rating;
    }

    public static Rating fromJson(String jsonStr) {
        JSONObject obj = null;
        Rating rating = null;
        try {
            // Malformed JSON is logged and gives null, the same result as an object without an id.
            obj = new JSONObject(jsonStr);
            rating = Rating.fromJson(obj);
        }
        catch (JSONException ex) {
            ex.printStackTrace();
        }
        return rating;
    }

    public static List<Rating> fromJsonArray(String jsonStr) {

        List<Rating> listRatings = new ArrayList<Rating>();
        JSONArray jsonArray;
        try {
            // Malformed JSON text yields an empty list instead of an exception.
            jsonArray = new JSONArray(jsonStr);
            listRatings = Rating.fromJsonArray(jsonArray);
        }
        catch (JSONException ex) {
            ex.printStackTrace();
        }
        return listRatings;
    }

    public static List<Rating> fromJsonArray(JSONArray jsonArray) {

        List<Rating> listRatings = new ArrayList<Rating>();
        try {
            // Entries for which fromJson returns null are skipped, so the result can be shorter
            // than the array; a non-object element throws and ends the loop, keeping the ratings
            // parsed so far.
            for (int i = 0; i < jsonArray.length(); i++) {
                Rating rating = Rating.fromJson(jsonArray.getJSONObject(i));
                if (rating != null) {
                    listRatings.add(rating);
                }
            }
        }
        catch (JSONException ex) {
            ex.printStackTrace();
        }
        return listRatings;
    }

    public static void fromJsonArray(String jsonStr, final RatingCallback ratingCallback) {
        // Each call starts a new thread and returns at once; the callback runs on that worker
        // thread, so any Android UI work in it has to be posted to the main thread. With a null
        // callback the thread parses nothing.
        Thread t = new Thread() {
            public void run() {
                if (ratingCallback != null) {
                    ratingCallback.resultRatingList(Rating.fromJsonArray(jsonStr));
                }

            }
        };
        t.start();
    }

    public static List<Rating> sortRatingListByDate(List<Rating> listRatings, int orderBy) {
        ArrayList<Rating> sortedList = null;
        Comparator<Rating> orderByDateComparator ;
        if (listRatings != null) {
            // Sorting a copy leaves the caller's list order unchanged; a null input returns null
            // rather than an empty list.
            sortedList = new ArrayList<Rating>(listRatings);
            // Newest first
            orderByDateComparator = new Comparator<Rating>() {
                public int compare(Rating object1, Rating object2) {
                    int i = 0;
                    try {
                        // The arguments are reversed so that larger timestamps sort first;
                        // Collections.sort is stable, so equal timestamps keep their input order.
                        i = Long.compare(object2.getTimestamp(), object1.getTimestamp());
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    return i;
                }
            };
            Collections.sort(sortedList, orderByDateComparator);
        }
        return sortedList;
    }

    public static Rating getOverallRating(List<Rating> listRatings) {
        Rating overallRating = null;
        if (listRatings != null) {
            if (listRatings.size() > 0) {
                // In a newest-first list this is the latest cumulative snapshot; the element
                // itself is returned, not a copy.
                overallRating = listRatings.get(0);
            }
        }
        return overallRating;
    }

    public static EventCategory getOverallRatingEventCategory(List<Rating> listRatings) {
        EventCategory eventCategory = null;

        if (listRatings != null && listRatings.size() > 1) {
            // Compares the stored averages of the two newest snapshots. For example, 4.30 vs 4.20
            // gives GOOD_EVENT and 4.20 vs 4.30 gives BAD_EVENT; a gap strictly between -0.01 and
            // 0.01, or a list with fewer than two entries, gives null.
            double ratingDiff = listRatings.get(0).getAverageRating() - listRatings.get(1).getAverageRating();

            if (ratingDiff >= 0.01) {
                eventCategory = EventCategory.GOOD_EVENT;
            } else if (ratingDiff <= -0.01) {
                eventCategory = EventCategory.BAD_EVENT;
            }
        }
        return eventCategory;
    }

    public static Rating getTodayRating(List<Rating> listRatings) {
        Rating todayRating = null;
        if (listRatings != null) {
            if (listRatings.size() > 0) {
                if (listRatings.size() > 1) {
                    // With two or more snapshots, today's figure is the difference between the two
                    // newest, timestamped with the second; with one snapshot it is that snapshot's
                    // cumulative values.
                    todayRating = getDailyAverageRating(listRatings.get(0), listRatings.get(1));
                } else {
                    todayRating = listRatings.get(0);
                }
            }
        }
        return todayRating;
    }

    /**
     * Unlike getDailyAverageRating, this takes the timestamp from latest and copies older's
     * average rating instead of recomputing it from the differences.
     */
    public static Rating getDifferenceAverageRating(Rating latest, Rating older) {
        Rating rating = new Rating();
        rating.setID(older.getID());
        rating.setAppID(older.getAppID());

        rating.setTimestamp(latest.getTimestamp());

        int onestar_votes = latest.getOnestarVotes() - older.getOnestarVotes();
        rating.setOnestarVotes(onestar_votes);

        int twostar_votes = latest.getTwostarVotes() - older.getTwostarVotes();
        rating.setTwostarVotes(twostar_votes);

        int threestar_votes = latest.getThreestarVotes() - older.getThreestarVotes();
        rating.setThreestarVotes(threestar_votes);

        int fourstar_votes = latest.getFourstarVotes() - older.getFourstarVotes();
        rating.setFourstarVotes(fourstar_votes);

        int fivestar_votes = latest.getFivestarVotes() - older.getFivestarVotes();
        rating.setFivestarVotes(fivestar_votes);

        int average_votes = latest.getAverageVotes() - older.getAverageVotes();
        rating.setAverageVotes(average_votes);

        double average_rating = older.getAverageRating();
        rating.setAverageRating(average_rating);

        return rating;
    }

    public static List<Rating> getDifferenceRatingList(List<Rating> listRatings) {
        List<Rating> listDifference = new ArrayList<Rating>();
        if (listRatings != null) {
            Rating overallRating = getOverallRating(listRatings);
            int size = listRatings.size();
            // Offsets 1, 7, 30, 180 and 365 pick snapshots that many positions behind the newest,
            // and each offset is used only when size exceeds it, so every index is valid. For
            // example, 40 snapshots give three entries, for offsets 1, 7 and 30, and 0 or 1
            // snapshot gives an empty list.
            if (size > 365) {
                listDifference.add(getDifferenceAverageRating(overallRating, listRatings.get(1)));
                listDifference.add(getDifferenceAverageRating(overallRating, listRatings.get(7)));
                listDifference.add(getDifferenceAverageRating(overallRating, listRatings.get(30)));
                listDifference.add(getDifferenceAverageRating(overallRating, listRatings.get(180)));
                listDifference.add(getDifferenceAverageRating(overallRating, listRatings.get(365)));

            } else if (size > 180) {
                listDifference.add(getDifferenceAverageRating(overallRating, listRatings.get(1)));
                listDifference.add(getDifferenceAverageRating(overallRating, listRatings.get(7)));
                listDifference.add(getDifferenceAverageRating(overallRating, listRatings.get(30)));
                listDifference.add(getDifferenceAverageRating(overallRating, listRatings.get(180)));

            } else if (size > 30) {
                listDifference.add(getDifferenceAverageRating(overallRating, listRatings.get(1)));
                listDifference.add(getDifferenceAverageRating(overallRating, listRatings.get(7)));
                listDifference.add(getDifferenceAverageRating(overallRating, listRatings.get(30)));

            } else if (size > 7) {
                listDifference.add(getDifferenceAverageRating(overallRating, listRatings.get(1)));
                listDifference.add(getDifferenceAverageRating(overallRating, listRatings.get(7)));

            } else if (size > 1) {
                listDifference.add(getDifferenceAverageRating(overallRating, listRatings.get(1)));
            }
        }
        return listDifference;
    }

    public static Rating getOverallRatingByDate(long date, List<Rating> listRatings) {
        Rating overallRating = null;
        if (listRatings != null) {
            for (Rating rating : listRatings) {
                // Returns the first match in iteration order, which in a newest-first list is the
                // latest snapshot of that date; null if none matches.
                if (DateFormats.isSameDate(date, rating.getTimestamp())) {
                    overallRating = rating;
                    break;
                }
            }
        }
        return overallRating;
    }

    public static List<Rating> collapseByDate(List<Rating> listRatings) {
        List<Rating> collapsedRatings = new ArrayList<Rating>();
        // There is no null check, so a null list throws NullPointerException; an empty list
        // returns an empty result.
        int size = listRatings.size();
        for (int i = 0; i < size; i++) {
            Rating rating = listRatings.get(i);
            if (i == 0) {
                collapsedRatings.add(rating);
            } else {
                // Compares against the last kept entry, so each run of consecutive same-date
                // snapshots keeps only its first; equal dates that are not adjacent are kept
                // separately.
                if (!DateFormats.isSameDate(collapsedRatings.get(collapsedRatings.size() - 1).getTimestamp(), rating.getTimestamp())) {
                    collapsedRatings.add(rating);
                }
            }
        }
        return collapsedRatings;
    }


    /**
     *
     * @param filePath
     *
     * @return absolute path on external storage; parent folders are created
     */
    public static String getSanitizePath(String filePath) {
        // A leading slash is added when missing, so "stats/r.json" and "/stats/r.json" map to the
        // same file under external storage.
        File sdCard = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + (filePath.startsWith("/") ? filePath : ("/" + filePath)));
        String sdCardFilePath = sdCard.getAbsolutePath();

        File folder = new File(sdCardFilePath.substring(0, sdCardFilePath.lastIndexOf("/")));
        // The path is returned whether or not mkdirs succeeds.
        if (!folder.exists()) folder.mkdirs();
        return sdCard.getAbsolutePath();
    }

    /**
     * Implemented by callers of the asynchronous fromJsonArray; resultRatingList receives an empty
     * list for malformed input and is called on the worker thread.
     */
    public static interface RatingCallback {
        public void resultRatingList(List<Rating> listRatings);
    }
}

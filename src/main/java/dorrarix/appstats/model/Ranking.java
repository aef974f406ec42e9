/*
 * Holds one app's chart position for one rank type at one moment, stored with Realm and converted
 * to and from JSON, with static helpers that pick, pair and filter lists of these entries. The
 * rank type is stored as an int and decoded on each read; a rank of -1 means unranked, is treated
 * as 480 in rank comparisons and is shown as "480+" in event text. Most list helpers walk from
 * index 0 and take the first match, so they expect entries sorted newest first, as
 * sortRankingListByDate produces. The grouping helpers pair an entry from a given day with the
 * next older entry of the same type so the two can be compared. Those helpers also remove the
 * entries they take from the list passed in (getGroupRankingByRankType removes only those on the
 * target day).
 */
package dorrarix.appstats.model;

import android.content.Context;

import dorrarix.appstats.helper.DateFormats;
import dorrarix.appstats.shared.R;

import io.realm.RankingRealmProxyInterface;
import io.realm.RealmObject;
import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Persisted fields are read and written through the realmGet$/realmSet$ accessors, including
 * inside this class, rather than by touching the fields directly.
 */
public class Ranking extends RealmObject implements Serializable, RankingRealmProxyInterface {

    private static final long serialVersionUID = 1L;
    /**
     * Unique per stored row; fromJson builds an entry only when the JSON carries a non-null "id".
     */
    @PrimaryKey
    protected int mID;
    protected int mAppID;
    /**
     * Realm does not persist this field. getRankType always rebuilds the type from mRankTypeValue,
     * which setRankType fills with the type's int code.
     */
    @Ignore
    protected RankType mRankType;
    protected int mRank;
    /**
     * Epoch milliseconds. getRankingByType compares this value with Calendar.getTimeInMillis, and
     * toJson formats it as a GMT date.
     */
    protected long mTimestamp;
    protected int mRankTypeValue;

    public Ranking() {
        super();
        this.realmSet$mID(0);
        this.realmSet$mAppID(0);
        this.mRankType = null;
        this.realmSet$mRank(0);
        this.realmSet$mTimestamp(0);
    }

    /**
     * Reads the source through its getters and writes primitive copies, so the new instance holds
     * its own values. The rank type is set through setRankType so that mRankTypeValue is filled as
     * well.
     */
    public Ranking(Ranking ranking) {
        super();
        this.realmSet$mID(ranking.getID());
        this.realmSet$mAppID(ranking.getAppID());
        this.setRankType(ranking.getRankType());
        this.realmSet$mRank(ranking.getRank());
        this.realmSet$mTimestamp(ranking.getTimestamp());
    }

    public int getID() {
        return realmGet$mID();
    }

    public void setID(int id) {
        this.realmSet$mID(id);
    }

    public int getAppID() {
        return realmGet$mAppID();
    }

    public void setAppID(int appID) {
        this.realmSet$mAppID(appID);
    }

    public RankType getRankType() {
        return RankType.getRankType(realmGet$mRankTypeValue());
    }

    /**
     * A null rankType throws a NullPointerException when its int code is read.
     */
    public void setRankType(RankType rankType) {
        this.mRankType = rankType;
        realmSet$mRankTypeValue(rankType.getType());
    }

    public int getRank() {
        return realmGet$mRank();
    }

    public void setRank(int rank) {
        this.realmSet$mRank(rank);
    }

    public long getTimestamp() {
        return realmGet$mTimestamp();
    }

    public void setTimestamp(long timestamp) {
        this.realmSet$mTimestamp(timestamp);
    }

    /**
     * Lower rank numbers are better, so a drop in number or an unchanged rank is GOOD. Example:
     * old 15, new 10 gives GOOD; new -1 becomes 480, so against old 300 it gives BAD. Returns null
     * when the two entries have different rank types.
     */
    public EventCategory getEventCategory(Ranking rankingOld) {
        if (this.getRankType().equals(rankingOld.getRankType())) {
            int rRank = getRank() == -1 ? 480 : getRank();
            int oRank = rankingOld.getRank() == -1 ? 480 : rankingOld.getRank();

            if (rRank <= oRank) {
                return EventCategory.GOOD_EVENT;
            } else {
                return EventCategory.BAD_EVENT;
            }
        } else {
            return null;
        }
    }

    /**
     * Counts a move only when it exceeds 5% of the old rank. Example: old 100, new 94 gives a
     * difference of 6, which is more than 5.0, so GOOD; new 96 gives 4, so null. An unchanged rank
     * always yields null.
     */
    public EventCategory getImportantEventCategory(Ranking rankingOld) {
        if (this.getRankType().equals(rankingOld.getRankType())) {
            int rRank = getRank() == -1 ? 480 : getRank();
            int oRank = rankingOld.getRank() == -1 ? 480 : rankingOld.getRank();

            if (rRank <= oRank && Math.abs(oRank - rRank) > oRank * 0.05) {
                return EventCategory.GOOD_EVENT;
            } else if (rRank > oRank && Math.abs(oRank - rRank) > oRank * 0.05) {
                return EventCategory.BAD_EVENT;
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Builds "old to new" with the localized "to" string in between. Example: old -1 and new 12
     * gives "480+", the "to" text, then "12".
     */
    private String getText(Context context, Ranking rankingOld) {
        return (rankingOld.getRank() != -1 ? rankingOld.getRank() : "480+") + " " + context.getString(R.string.to) + " " + (getRank() != -1 ? getRank() : "480+");
    }

    /**
     * Only the old rank appears here, after the localized "from" string and "#"; the new rank is
     * supplied separately by getEventValue.
     */
    public String getEventText(Context context, Ranking rankingOld) {
        return context.getString(R.string.from) + " #" + (rankingOld.getRank() != -1 ? rankingOld.getRank() : "480+");
    }

    public String getEventValue(Ranking rankingOld) {
        return getRank() != -1 ? String.valueOf(getRank()) : "480+";
    }

    public String getEventTopic(Context context) {
        return this.getRankType().getTypeText(context);
    }

    /**
     * For the NEW and OVERALL types only, appends the localized paid or free label, chosen by
     * whether the app's price is above 0. With a null app, or with any other type, the result is
     * the plain type text.
     */
    public String getEventTopic(Context context, App app) {
        String topic = this.getRankType().getTypeText(context);

        if (app != null) {
            if (this.getRankType().equals(RankType.NEW)) {
                if (app.getPrice() > 0) {
                    topic += " (" + context.getString(R.string.paid) + ")";
                } else {
                    topic += " (" + context.getString(R.string.free) + ")";
                }
            } else if (this.getRankType().equals(RankType.OVERALL)) {
                if (app.getPrice() > 0) {
                    topic += " (" + context.getString(R.string.paid) + ")";
                } else {
                    topic += " (" + context.getString(R.string.free) + ")";
                }
            }
        }

        return topic;
    }

    public String getEventTypeIcon() {
        return this.getRankType().getTypeIcon();
    }

    /**
     * Joins the short type text directly to the "old to new" text from getText, with no separator
     * added here.
     */
    public String getShortEventText(Context context, Ranking rankingOld) {
        return getRankType().getShortTypeText(context) + getText(context, rankingOld);
    }

    /**
     * Writes the rank type as its int code and the raw rank, so -1 is kept as -1. If a put fails,
     * the stack trace is printed and the object is returned holding only the keys written so far.
     */
    public JSONObject toJson() {
        JSONObject jObject = new JSONObject();
        try {
            jObject.put("id", this.getID());
            jObject.put("app_id", this.getAppID());
            jObject.put("rank_type", this.getRankType().getType());
            jObject.put("rank", this.getRank());
            jObject.put("timestamp", this.getTimestamp());
            // A formatted copy of the timestamp; fromJson does not read this key.
            jObject.put("local_timestamp", DateFormats.getGMTDateAsString(realmGet$mTimestamp(), "yyyy-MM-dd HH:mm:ss"));
        } catch (JSONException e) {
            e.printStackTrace();
        }


        return jObject;
    }

    public static JSONArray toJsonArray(List<Ranking> list) {
        JSONArray jArray = new JSONArray();
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                jArray.put(list.get(i).toJson());
            }
        }

        return jArray;
    }

    /**
     * Returns null when "id" is missing or JSON null, since org.json's isNull is true in both
     * cases. Any other missing or mistyped key throws inside the try, and the method then also
     * returns null.
     */
    public static Ranking fromJson(JSONObject jObject) {
        Ranking ranking = null;
        try {
            if (!jObject.isNull("id")) {
                ranking = new Ranking();
                ranking.setID(jObject.getInt("id"));
                ranking.setAppID(jObject.getInt("app_id"));
                ranking.setRankType(RankType.getRankType(jObject.getInt("rank_type")));
                ranking.setRank(jObject.getInt("rank"));

                String timestamp = jObject.getString("timestamp");
                // Accepts the timestamp either as a number of milliseconds or as a date string. If
                // the text is not a long, it is handed to DateFormats.getTimeinMillis instead.
                try {
                    ranking.setTimestamp(Long.parseLong(timestamp));
                } catch (Exception e) {
                    ranking.setTimestamp(DateFormats.getTimeinMillis(jObject.getString("timestamp")));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            ranking = null;
        }
        return ranking;
    }

    /**
     * Returns null when the text is not a JSON object or when the object-level fromJson rejects
     * it.
     */
    public static Ranking fromJson(String jObjectStr) {
        Ranking ranking = null;
        try {
            JSONObject jobject = new JSONObject(jObjectStr);

            ranking = fromJson(jobject);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return ranking;
    }

    /**
     * Entries that fromJson rejects are skipped. An element that is not an object throws from
     * getJSONObject and ends the loop, so the list holds only the entries before it.
     */
    public static List<Ranking> fromJsonArray(JSONArray jArray) {
        List<Ranking> list = new ArrayList<Ranking>();
        try {
            for (int i = 0; i < jArray.length(); i++) {
                Ranking ranking = fromJson(jArray.getJSONObject(i));
                if (ranking != null) {
                    list.add(ranking);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return list;
    }

    /**
     * Text that is not a JSON array yields an empty list rather than null.
     */
    public static List<Ranking> fromJsonArray(String jArrayStr) {
        List<Ranking> list = new ArrayList<Ranking>();
        try {
            JSONArray jArray = new JSONArray(jArrayStr);
            list = fromJsonArray(jArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Parses on a newly started thread, and the callback runs on that thread, not the caller's.
     * With a null callback the thread does nothing.
     */
    public static void fromJsonArray(final String jArrayStr, final RankingCallBack rankingCallBack) {

        new java.lang.Thread() {

            @Override
            public void run() {
                if (rankingCallBack != null) {
                    rankingCallBack.resultRankingList(Ranking.fromJsonArray(jArrayStr));
                }
            }

        }.start();


    }

    public interface RankingCallBack {
        public void resultRankingList(List<Ranking> rankings);
    }

    /**
     * Sorts a copy, so the caller's list keeps its order. A null list gives null.
     */
    public static List<Ranking> sortRankingListByDate(List<Ranking> list, int order) {
        ArrayList<Ranking> sortedList = null;
        if (list != null) {
            sortedList = new ArrayList<Ranking>(list);
            Comparator<Ranking> comparator = new Comparator<Ranking>() {
                @Override
                public int compare(Ranking ranking1, Ranking ranking2) {
                    int rtnValue = 0;

                    try {
                        // The arguments are swapped to sort newest first. For example, timestamps
                        // 100 and 200 come out as 200, 100.
                        rtnValue = Long.compare(ranking2.getTimestamp(), ranking1.getTimestamp());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    return rtnValue;
                }
            };
            Collections.sort(sortedList, comparator);
        }

        return sortedList;
    }

    // An unranked entry (-1) is a dump when most earlier entries of its type were ranked
    protected static boolean isDumpRanking(List<Ranking> list, Ranking ranking, int rankingPosition) {
        Ranking tmpRanking;
        int rLength = 0;
        int dumpRank = 0;
        boolean isDumpRanking = false;

        // Only unranked entries can be dumps. The backward walk includes the entry itself, which
        // adds one to dumpRank because -1 counts as 480.
        if (ranking.getRank() == -1) {
            for (int i = rankingPosition; i >= 0; i--) {
                tmpRanking = list.get(i);
                if (tmpRanking.getRankType().equals(ranking.getRankType())) {
                    int rRank = tmpRanking.getRank() == -1 ? 480 : tmpRanking.getRank();

                    // Entries above 475 count toward dumpRank, and better ranks count against it,
                    // so dumpRank is the number of near-bottom entries minus the ranked ones.
                    if (rRank > 475) {
                        dumpRank++;
                    } else {
                        dumpRank--;
                    }
                    rLength++;
                }
            }

            // rLength / 2 is integer division. Example: ranks 10, 12, 15, then -1 at position 3
            // give dumpRank -2 and a threshold of 2, so it is a dump. Four -1 entries give 4,
            // which is not below 2, so they are kept.
            if (dumpRank < rLength / 2) {
                isDumpRanking = true;
            }
        }

        return isDumpRanking;
    }

    /**
     * Dumps are collected first and removed afterwards, so isDumpRanking sees unchanged indices
     * during the loop. The caller's list is changed in place and returned. The list must not be
     * null.
     */
    public static List<Ranking> removeDumpRanking(List<Ranking> appRankingList) {
        Ranking ranking;
        List<Ranking> dumpRankingList = null;
        int length = appRankingList.size();
        dumpRankingList = new ArrayList<Ranking>();

        for (int i = 0; i < length; i++) {
            ranking = appRankingList.get(i);

            if (isDumpRanking(appRankingList, ranking, i)) {
                dumpRankingList.add(ranking);
            }
        }

        appRankingList.removeAll(dumpRankingList);


        return appRankingList;
    }


    /**
     * Because getLatestRankings keeps at most one entry per type, reaching one entry per RankType
     * value means nothing more can be added.
     */
    private static boolean isAllRankTypeAdded(List<Ranking> rankings) {
        return rankings.size() == RankType.values().length;
    }

    private static boolean isAdded(List<Ranking> rankings, RankType rankType) {
        boolean isAdded = false;

        for (Ranking ranking : rankings) {
            if (ranking.getRankType().equals(rankType)) {
                isAdded = true;
                break;
            }
        }

        return isAdded;
    }

    /**
     * Keeps the first entry seen for each rank type, which is the newest when the list is newest
     * first. Stops early once every type is covered. A null list gives an empty list.
     */
    public static List<Ranking> getLatestRankings(List<Ranking> rankings) {
        List<Ranking> latestRankings = new ArrayList<Ranking>();

        if (rankings != null) {
            for (Ranking ranking : rankings) {
                if (!isAdded(latestRankings, ranking.getRankType())) {
                    latestRankings.add(ranking);
                } else {
                    continue;
                }

                if (isAllRankTypeAdded(latestRankings)) {
                    break;
                }
            }
        }
        return latestRankings;
    }

    /**
     * Orders the one-per-type entries by rank, best first, with -1 sorted as 480. For example,
     * ranks 30, -1 and 5 come out as 5, 30, -1.
     */
    public static List<Ranking> getLatestOrderedRankings(List<Ranking> rankings) {
        List<Ranking> latestOrderRankings = getLatestRankings(rankings);

        List<Ranking> sortedList = new ArrayList<Ranking>(latestOrderRankings);
        Comparator<Ranking> comparator = new Comparator<Ranking>() {
            @Override
            public int compare(Ranking ranking1, Ranking ranking2) {
                int rtnValue = 0;

                try {
                    int rankValue1 = ranking1.getRank() != -1 ? ranking1.getRank() : 480;
                    int rankValue2 = ranking2.getRank() != -1 ? ranking2.getRank() : 480;

                    rtnValue = Integer.compare(rankValue1, rankValue2);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return rtnValue;
            }
        };
        Collections.sort(sortedList, comparator);

        return sortedList;
    }


    /**
     * Scans entries of one type in list order. An entry is taken when it falls on the same day as
     * date, or when the group so far has an odd size, which pairs it with the next older entry.
     * number 0 never matches foundNo, because foundNo is at least 1 when checked, so 0 means no
     * limit.
     */
    protected static List<Ranking> getGroupRankingByRankType(List<Ranking> rankingList, RankType rankType, int number, long date) {
        List<Ranking> groupRanking = new ArrayList<Ranking>();
        int foundNo = 0;

        if (rankingList != null) {
            int length = rankingList.size();

            for (int i = 0; i < length; i++) {
                Ranking ranking = rankingList.get(i);
                if (ranking.getRankType().equals(rankType)) {
                    // Example, newest first: A today, then B and C yesterday. A is taken (same
                    // day, size becomes 1), and then B is taken because the size is odd. With
                    // number 2 the loop stops there, giving [A, B].
                    if (DateFormats.isSameDate(date, ranking.getTimestamp()) || groupRanking.size() % 2 > 0) {
                        groupRanking.add(ranking);
                    } else if (date > ranking.getTimestamp()) {
                        break;
                    } else {
                        continue;
                    }
                } else {
                    continue;
                }

                foundNo++;

                if (foundNo == number) {
                    break;
                }
            }
        }
        // Removes only the entries on the target day from the caller's list. The older partner
        // stays, so later calls can pair with it again.
        for (Ranking r : groupRanking) {
            if (DateFormats.isSameDate(date, r.getTimestamp())) {
                rankingList.remove(r);
            }
        }


        return groupRanking;
    }

    /**
     * Takes the first number entries of the type (0 means all) and removes every one of them from
     * the caller's list, after the loop ends so the iteration is not disturbed.
     */
    protected static List<Ranking> getGroupRanking(List<Ranking> rankingList, RankType rankType, int number) {
        List<Ranking> groupRanking = new ArrayList<Ranking>();
        int foundNo = 0;

        if (rankingList != null) {
            for (Ranking ranking : rankingList) {
                if (ranking.getRankType().equals(rankType)) {
                    groupRanking.add(ranking);
                } else {
                    continue;
                }

                foundNo++;

                if (foundNo == number) {
                    break;
                }
            }
        }
        for (Ranking r : groupRanking) {
            rankingList.remove(r);
        }

        return groupRanking;
    }

    /**
     * Each type's today pair is removed from the rankings list in turn, so the caller's list loses
     * today's entries.
     */
    public static List<Ranking> getTodayDistinctEvents(List<Ranking> rankings) {
        List<Ranking> rankingEvents = new ArrayList<Ranking>();

        if (rankings != null && rankings.size() > 0) {
            List<RankType> rankTypes = RankType.getTodayEventsRankType(rankings);

            for (RankType rankType : rankTypes) {
                rankingEvents.addAll(getGroupRankingByRankType(rankings, rankType, 2, DateFormats.getTodayTimeInMillis()));
            }
        }
        return rankingEvents;
    }

    /**
     * Unlike getTodayDistinctEvents, this pairs only the single type returned by
     * getTodayLatestEventsRankType, and adds nothing when that type is null.
     */
    public static List<Ranking> getTodayLatestEvents(List<Ranking> rankings) {
        List<Ranking> rankingEvents = new ArrayList<Ranking>();

        if (rankings != null && rankings.size() > 0) {
            RankType rankType = RankType.getTodayLatestEventsRankType(rankings);

            if (rankType != null) {
                rankingEvents.addAll(getGroupRankingByRankType(rankings, rankType, 2, DateFormats.getTodayTimeInMillis()));
            }
        }
        return rankingEvents;
    }

    /**
     * number 0 takes every entry of the type on that date. When their count is odd, the next older
     * entry of the type is added as well.
     */
    public static List<Ranking> getEventsByDate(long date, List<Ranking> rankings) {
        List<Ranking> rankingEvents = new ArrayList<Ranking>();
        if (rankings != null) {
            List<RankType> rankTypes = RankType.getRankTypeByDate(date, rankings);

            for (RankType rankType : rankTypes) {
                rankingEvents.addAll(getGroupRankingByRankType(rankings, rankType, 0, date));
            }
        }

        return rankingEvents;
    }

    private static boolean isAllDailyRankTypeAdded(List<Ranking> rankings) {
        return rankings.size() == 3;
    }

    /**
     * Any type other than OVERALL, NEW or GROSSING counts as already added, so only those three
     * can be reported missing; this matches the count of three in isAllDailyRankTypeAdded.
     */
    private static boolean isDailyRankTypeAdded(List<Ranking> rankings, RankType rankType) {
        boolean isAdded = false;

        if (RankType.OVERALL.equals(rankType) || RankType.NEW.equals(rankType) || RankType.GROSSING.equals(rankType)) {
            for (Ranking ranking : rankings) {
                if (ranking.getRankType().equals(rankType)) {
                    isAdded = true;
                    break;
                } else {
                    continue;
                }
            }
        } else {
            isAdded = true;
        }
        return isAdded;
    }

    /**
     * Returns the first entry of the type that falls on the same day as timeInMills or before it.
     * With newest-first order, this is the latest entry up to the end of that day. Returns null
     * when none qualifies.
     */
    public static Ranking getLatestRankings(List<Ranking> rankings, RankType rankType, long timeInMills) {
        Ranking latestRanking = null;

        if (rankings != null) {
            for (Ranking ranking : rankings) {
                if (ranking.getRankType().equals(rankType)) {
                    if (DateFormats.isSameDate(timeInMills, ranking.getTimestamp()) || ranking.getTimestamp() < timeInMills) {
                        latestRanking = ranking;
                        break;
                    }
                } else {
                    continue;
                }
            }
        }

        return latestRanking;
    }

    /**
     * Returns the first entry of the type in list order, or null when the type is absent or the
     * list is null.
     */
    public static Ranking getLatestRankings(List<Ranking> rankings, RankType rankType) {
        Ranking latestRanking = null;

        if (rankings != null) {
            for (Ranking ranking : rankings) {
                if (ranking.getRankType().equals(rankType)) {
                    latestRanking = ranking;
                    break;
                } else {
                    continue;
                }
            }
        }

        return latestRanking;
    }


    /**
     * Collects entries of the type in list order up to length. A length of 0 or below never equals
     * the size, which is at least 1 when checked, so every entry of the type is returned.
     */
    public static List<Ranking> getRankings(List<Ranking> rankings, RankType rankType, int length) {
        List<Ranking> typeRankigs = new ArrayList<Ranking>();

        if (rankings != null) {
            for (Ranking ranking : rankings) {
                if (ranking.getRankType().equals(rankType)) {
                    typeRankigs.add(ranking);
                } else {
                    continue;
                }

                if (typeRankigs.size() == length) {
                    break;
                }
            }
        }

        return typeRankigs;
    }

    /**
     * Index 0 is today's entry and index 1 its older partner, and they are compared as in
     * getEventCategory. Returns null unless a pair was found. The rankings list is changed,
     * because today's entry is removed from it.
     */
    public static EventCategory getRankingEventCategory(List<Ranking> rankings, RankType rankType) {
        List<Ranking> typeRankings = getGroupRankingByRankType(rankings, rankType, 2, DateFormats.getTodayTimeInMillis());

        if (typeRankings.size() == 2) {
            int rRank = typeRankings.get(0).getRank() == -1 ? 480 : typeRankings.get(0).getRank();
            int oRank = typeRankings.get(1).getRank() == -1 ? 480 : typeRankings.get(1).getRank();

            if (rRank <= oRank) {
                return EventCategory.GOOD_EVENT;
            } else if (rRank > oRank) {
                return EventCategory.BAD_EVENT;
            }
        }
        return null;
    }

    /**
     * Works on a copy, so the removal done by getGroupRankingByRankType leaves typeRankings
     * untouched.
     */
    public static List<Ranking> getDailyRank(long date, List<Ranking> typeRankings, RankType rankType) {
        List<Ranking> rankingEvents = new ArrayList<Ranking>();

        if (typeRankings != null) {
            rankingEvents.addAll(getGroupRankingByRankType(new ArrayList<Ranking>(typeRankings), rankType, 2, date));
        }

        return rankingEvents;
    }


    /**
     * The last element is the oldest when the list is newest first.
     */
    public static Ranking getOldestRanking(List<Ranking> rankings) {
        Ranking ranking = null;
        if (rankings != null && rankings.size() > 0) {
            ranking = rankings.get(rankings.size() - 1);
        }

        return ranking;
    }

    /**
     * Reverses the caller's list in place, which leaves it reversed afterwards. The first entry
     * found per type is then the oldest one.
     */
    public static List<Ranking> getOldestRankingList(List<Ranking> rankings) {
        Collections.reverse(rankings);
        return getLatestRankings(rankings);
    }

    public static List<Ranking> getRanking(List<Ranking> appRankingList, int numberOfDayes) throws Exception {
        return Ranking.getRankingByType(appRankingList, (RankType) null, numberOfDayes);
    }

    /**
     * Keeps one entry per day, namely the first seen whose day differs from the last kept entry.
     * It stops after keeping an entry on or before the cutoff day, numberOfDayes days before now.
     * The list must not be null.
     */
    public static List<Ranking> getRankingByType(List<Ranking> appRankingList, RankType rankType, int numberOfDayes) throws Exception {
        List<Ranking> rankingList = new ArrayList<Ranking>();
        Ranking ranking;
        int length = appRankingList.size();
        long dayTimeinMills = 0;
        // -1 sets the window to the list length in days.
        if (numberOfDayes == -1) {
            numberOfDayes = length;
        }
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, -1 * numberOfDayes);
        for (int i = 0; i < length; i++) {
            ranking = appRankingList.get(i);
            if (rankType == null || ranking.getRankType().equals(rankType)) {
                // Only the last kept day is compared, so this collapses same-day runs, which
                // covers every same-day entry when the list is sorted. dayTimeinMills starts at 0,
                // the epoch, before the first entry is kept.
                if (!DateFormats.isSameDate(dayTimeinMills, ranking.getTimestamp())) {
                    dayTimeinMills = ranking.getTimestamp();
                    rankingList.add(ranking);

                    // The cutoff day itself is included. Example: with numberOfDayes 7 and one
                    // entry per day, today through seven days ago are kept, which is 8 entries.
                    if (dayTimeinMills < cal.getTimeInMillis() || DateFormats.isSameDate(dayTimeinMills, cal.getTimeInMillis())) {
                        break;
                    }
                }
            }
        }
        // The list is built newest first and returned oldest first.
        Collections.reverse(rankingList);
        return rankingList;
    }

    /**
     * For Realm-managed objects, Realm's proxy subclass overrides these accessors to read and
     * write the database. On an unmanaged instance, such as one built by fromJson, they use the
     * plain fields shown here.
     */
    @Override
    public int realmGet$mAppID() {
        return mAppID;
    }

    @Override
    public int realmGet$mID() {
        return mID;
    }

    @Override
    public int realmGet$mRank() {
        return mRank;
    }

    @Override
    public int realmGet$mRankTypeValue() {
        return mRankTypeValue;
    }

    @Override
    public long realmGet$mTimestamp() {
        return mTimestamp;
    }

    @Override
    public void realmSet$mAppID(int value) {
        mAppID = value;
    }

    @Override
    public void realmSet$mID(int value) {
        mID = value;
    }

    @Override
    public void realmSet$mRank(int value) {
        mRank = value;
    }

    @Override
    public void realmSet$mRankTypeValue(int value) {
        mRankTypeValue = value;
    }

    @Override
    public void realmSet$mTimestamp(long value) {
        mTimestamp = value;
    }
}

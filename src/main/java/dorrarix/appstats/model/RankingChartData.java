/*
 * Builds a day-by-day series of rankings for a chart, pairing calendar days from noOfDays ago up
 * to today with rankings of one type. getRankingChartData does the matching on the calling thread.
 * loadRankingChartData runs it on a new thread and reports through the listener, and isNoRanking
 * reuses it to test whether any charted day has a rank other than -1.
 */
package dorrarix.appstats.model;

import dorrarix.appstats.helper.DateFormats;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class RankingChartData {
    protected long mTimestamp;
    protected Ranking mRanking;

    private RankingChartData(long timeStamp) {
        this.mTimestamp = timeStamp;
    }

    public RankingChartData(long timestamp, Ranking ranking) {
        this.mTimestamp = timestamp;
        this.mRanking = ranking;
    }

    public long getTimestamp() {
        return this.mTimestamp;
    }

    public Ranking getRanking() {
        return this.mRanking;
    }

    public RankType getRankType() {
        return mRanking != null ? mRanking.getRankType() : null;
    }

    public static List<RankingChartData> getRankingChartData(List<Ranking> appRankingList, RankType rankType, int noOfDays)
            throws Exception {
        List<RankingChartData> listRatingChartData = new ArrayList<>();
        int listSize = appRankingList.size();
        // A value of -1, or one at least the list size, is capped to size minus one, so 5 rankings
        // give at most day offsets 4 down to 0; an empty list gives -1 and the loop runs no days.
        if (noOfDays == -1 || noOfDays >= listSize)
            noOfDays = listSize - 1;
        List<Ranking> listRanking = Ranking.getRankingByType(appRankingList, rankType, noOfDays);
        // rankingListIndex only moves forward as the days get later, so listRanking has to run
        // from oldest to newest.
        int rankingListIndex = 0;
        // Walk day by day from the oldest day up to today, matching each day to a ranking
        for (int i = noOfDays; i >= 0; i--) {
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.DATE, i * -1);
            if (rankingListIndex < listRanking.size()) {
                Ranking ranking = listRanking.get(rankingListIndex);
                // Example with rankings from 3 and 1 days ago and noOfDays 3: day 3 matches, day 2
                // repeats day 3's ranking, day 1 takes the next one, and day 0 adds nothing
                // because the index has passed the end.
                if (DateFormats.isSameDate(calendar.getTimeInMillis(), ranking.getTimestamp())) {
                    listRatingChartData.add(new RankingChartData(calendar.getTimeInMillis(), ranking));
                    rankingListIndex++;
                } else if (calendar.getTimeInMillis() >= ranking.getTimestamp()) {
                    if (rankingListIndex + 1 < listRanking.size() && DateFormats.isSameDate(calendar.getTimeInMillis(), listRanking.get(rankingListIndex + 1).getTimestamp())) {
                        listRatingChartData.add(new RankingChartData(calendar.getTimeInMillis(), listRanking.get(rankingListIndex + 1)));
                        rankingListIndex++;
                    } else {
                        listRatingChartData.add(new RankingChartData(calendar.getTimeInMillis(), ranking));
                    }
                }
            }
        }
        return listRatingChartData;
    }

    public static void loadRankingChartData(final List<Ranking> appRankingList, final RankType rankType, final int noOfDays,
                                         final RankingChartData.OnRankingChartDataLoaderListener listener) {
        new Thread() {
            public void run() {
                try {
                    List<RankingChartData> listRatingChartData = getRankingChartData(appRankingList, rankType, noOfDays);
                    // Both callbacks run on the worker thread, not on the caller's thread, and a
                    // failure always reports status 0.
                    listener.onSuccess(rankType, listRatingChartData);
                } catch (Exception e) {
                    e.printStackTrace();
                    listener.onFailure(0, e.getMessage());
                }
            }
        }.start();
    }

    public static boolean isNoRanking(List<Ranking> appRankingList, RankType rankType, int noOfDays) throws Exception {
		boolean noRanking = true;
		List<RankingChartData> listRatingChartData = getRankingChartData(appRankingList, rankType, noOfDays);
		for(RankingChartData rcd : listRatingChartData) {
			// A rank of -1 counts as no ranking, and an empty series returns true.
			if(rcd.getRanking().getRank() != -1) {
				noRanking = false;
				break;
			}
		}
		return noRanking;
	}

    public interface OnRankingChartDataLoaderListener {
        void onSuccess(RankType rankType, List<RankingChartData> listRatingChartData);

        void onFailure(int status, String error);
    }
}

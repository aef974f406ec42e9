/*
 * Builds day-by-day chart rows of category rankings, where each row holds a timestamp and at most
 * one Ranking per RankType. loadCategoryRankingChartData starts a thread that takes the rank types
 * in Ranking.getLatestOrderedRankings order and, for each one, walks the days from oldest to
 * today. It writes that type's ranking into the row at the same day index, and
 * getCategoryRankingChartData creates the rows on the first pass. Rows are therefore shared across
 * rank types by position, and the listener receives the rank types and rows on that background
 * thread.
 */
package dorrarix.appstats.model;

import dorrarix.appstats.helper.DateFormats;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class CategoryRankingChartData {

    /**
     * Both callbacks run on the loader's worker thread; onFailure gets error code 0 and the
     * exception message, which may be null.
     */
    public static interface OnRankingChartDataLoaderListener {
        void onSuccess(List<RankType> rankTypeList, List<CategoryRankingChartData> categoryRankingChartDataList);
        void onFailure(int errorCode, String errorMessage);
    }

    protected long mTimestamp;
    protected HashMap<RankType, Ranking> mCategoriesRankingMap;

    public CategoryRankingChartData(long timestamp) {
        mTimestamp = timestamp;
        mCategoriesRankingMap = new HashMap<RankType, Ranking>();
    }

    public long getTimestamp() {
        return mTimestamp;
    }

    public void setTimestamp(long timestamp) {
        mTimestamp = timestamp;
    }

    public HashMap<RankType, Ranking> getCategoriesRankingMap() {
        return mCategoriesRankingMap;
    }

    public void setCategoriesRankingMap(HashMap<RankType, Ranking> categoriesRankingMap) {
        mCategoriesRankingMap = categoriesRankingMap;
    }

    public void setCategoriesRanking(Ranking rankingModel) {
        if (mCategoriesRankingMap == null) {
            mCategoriesRankingMap = new HashMap<RankType, Ranking>();
        }
        // A later ranking of the same type replaces the earlier one.
        mCategoriesRankingMap.put(rankingModel.getRankType(), rankingModel);
    }

    /**
     * Appends a row only when the index has reached the end of the list, so callers must step the
     * index one at a time from 0; an index past the size still throws from get. The timestamp is
     * used only for a new row, so each row keeps the date set during the first rank type's pass.
     */
    public static CategoryRankingChartData getCategoryRankingChartData(List<CategoryRankingChartData> categoryRankingChartDataList,
                                                              int rankingChartListIndex, long timestamp) {

        if (rankingChartListIndex >= categoryRankingChartDataList.size()) {
            categoryRankingChartDataList.add(new CategoryRankingChartData(timestamp));
        }

        return categoryRankingChartDataList.get(rankingChartListIndex);
    }

    public static void loadCategoryRankingChartData(final List<Ranking> appRankingList, final int noOfDays,
                                                final OnRankingChartDataLoaderListener categpryRankingChartDataLoaderListener) {

        Thread t = new Thread() {
            @Override
            public void run() {
                try {
                    List<CategoryRankingChartData> categoryRankingChartDataList = new ArrayList<CategoryRankingChartData>();
                    int noOfAvailableDays = appRankingList.size();

                    int maxNoOfDays;

                    // The total number of rankings is taken as the available day count. With 10
                    // rankings, noOfDays 30 or -1 gives 9, which covers 10 days up to today, while
                    // noOfDays 5 gives six days. An empty list gives -1 and no rows.
                    if (noOfDays == -1 || noOfDays >= noOfAvailableDays) {
                        maxNoOfDays = noOfAvailableDays - 1;
                    }
                    else {
                        maxNoOfDays = noOfDays;
                    }

                    List<RankType> rankTypeList = new ArrayList<RankType>();
                    List<Ranking> latestRanking = Ranking.getLatestOrderedRankings(appRankingList);
                    for (Ranking lRanking : latestRanking) {
                        int rankingChartListIndex = 0;
                        int rankingListIndex = 0;
                        List<Ranking> rankingList = Ranking.getRankingByType(appRankingList, lRanking.getRankType(),
                                maxNoOfDays);

                        rankTypeList.add(lRanking.getRankType());

                        // Counts i down so that row 0 is the oldest day; the matching below moves
                        // forward through rankingList, so it expects that list oldest first.
                        for (int i = maxNoOfDays; i >= 0; i--) {

                            Calendar date = Calendar.getInstance();
                            date.add(Calendar.DAY_OF_MONTH, i * -1);

                            CategoryRankingChartData chartData = CategoryRankingChartData.getCategoryRankingChartData
                                    (categoryRankingChartDataList, rankingChartListIndex,
                                            date.getTimeInMillis());

                            if (rankingListIndex < rankingList.size()) {
                                Ranking r = rankingList.get(rankingListIndex);

                                if (DateFormats.isSameDate(date.getTimeInMillis(), r.getTimestamp())) {

                                    chartData.setCategoriesRanking(r);
                                    rankingListIndex++;
                                } else {

                                    // A ranking older than this day is carried forward unless the
                                    // next one falls on this day. With rankings on day -5 and day
                                    // -1 over three days, days -3 and -2 reuse day -5, day -1
                                    // takes its own ranking and skips both, and today gets
                                    // nothing. A ranking newer than the day leaves this row
                                    // without that type.
                                    if (date.getTimeInMillis() >= r.getTimestamp()) {

                                        if (rankingListIndex + 1 < rankingList.size()) {
                                            Ranking nextR = rankingList.get(rankingListIndex + 1);

                                            if (DateFormats.isSameDate(date.getTimeInMillis(), nextR.getTimestamp())) {

                                                chartData.setCategoriesRanking(nextR);
                                                rankingListIndex += 2;
                                            }
                                            else {
                                                chartData.setCategoriesRanking(r);
                                            }
                                        }
                                        else {
                                            chartData.setCategoriesRanking(r);
                                        }
                                    }
                                }
                            }

                            // Advances for every day, filled or not, so each day keeps the same
                            // row index for every rank type.
                            rankingChartListIndex++;
                        }

                    }

                    categpryRankingChartDataLoaderListener.onSuccess(rankTypeList, categoryRankingChartDataList);
                }
                catch (Exception e) {
                    e.printStackTrace();
                    categpryRankingChartDataLoaderListener.onFailure(0, e.getMessage());
                }
            }
        };
        t.start();
    }
}

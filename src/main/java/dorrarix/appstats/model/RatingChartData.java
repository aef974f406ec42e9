/*
 * Builds chart rows from a list of ratings: getRatingChartData turns the ratings into per-day
 * averages, reverses their order and, for any day whose average is below 1, also attaches the
 * overall rating for that day's timestamp. loadRatingData does the same work on a new background
 * thread and reports the result to an OnRatingChartDataLoaderListener, so the listener's callbacks
 * run on that thread, not on the caller's.
 */
package dorrarix.appstats.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Pairs one day's average rating with an optional overall rating; mDailyOverallRating stays null
 * unless it is set.
 */
public class RatingChartData {
    protected Rating mDailyRating;
    protected Rating mDailyOverallRating;

    public RatingChartData(Rating dailyrating) {
        this.mDailyRating = dailyrating;
    }

    public Rating getDailyRating() {
        return mDailyRating;
    }

    public void setDailyRating(Rating dailyrating) {
        this.mDailyRating = dailyrating;
    }

    public Rating getDailyOverallRating() {
        return mDailyOverallRating;
    }

    public void setDailyOverallRating(Rating dailyOverallRating) {
        this.mDailyOverallRating = dailyOverallRating;
    }

    public static List<RatingChartData> getRatingChartData(List<Rating> listRatings, int noOfDays) throws Exception {

        // create new list to fill with daily average ratings
        List<Rating> listDailyRating = Rating.getDailyAverageRatingList(listRatings, noOfDays, true);
        // reverse list
        Collections.reverse(listDailyRating);
        List<RatingChartData> ratingChartDataList = new ArrayList<RatingChartData>();
        for (Rating dailyRating : listDailyRating) {
            RatingChartData ratingChartData = new RatingChartData(dailyRating);
            // check if daily average is below one
            // if it is one or more, no need to set daily overall rating
            if (ratingChartData.getDailyRating().getAverageRating() < 1) {
                Rating overallRating = Rating
                        .getOverallRatingByDate(dailyRating.getTimestamp(), listRatings);
                ratingChartData.setDailyOverallRating(overallRating);
            }
            ratingChartDataList.add(ratingChartData);
        }
        return ratingChartDataList;
    }

    public static void loadRatingData(final List<Rating> listRatings, final int noOfDays, final OnRatingChartDataLoaderListener listener) {

        new Thread() {
            @Override
            public void run() {
                try {
                    List<RatingChartData> listRatingChartData = RatingChartData.getRatingChartData(listRatings, noOfDays);
                    listener.onSuccess(listRatingChartData);
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any exception, including one thrown by getRatingChartData, becomes onFailure
                    // with error code 0 and the exception's message, which can be null.
                    listener.onFailure(0, e.getMessage());
                }
            }
        }.start();
    }

    public interface OnRatingChartDataLoaderListener {
        void onSuccess(List<RatingChartData> ratingChartDataList);

        void onFailure(int errorCode, String errorMessage);
    }

}

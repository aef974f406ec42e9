/*
 * Chart view that turns a list of RatingChartData into MPAndroidChart line series and draws them
 * in one of two modes. A caller first stores the data with setRatingData and then calls drawChart
 * with a ChartType. The daily mode plots one averaged rating line on a fixed one-to-five axis. The
 * other mode plots five vote-count lines, one per star level, on an axis fitted to the data, and
 * both modes take line width from the base view.
 */
package dorrarix.appstats.ui;

import android.content.Context;
import android.util.AttributeSet;

import dorrarix.appstats.model.Rating;
import dorrarix.appstats.model.RatingChartData;
import dorrarix.util.Util;

import com.appstats.android.R;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.AxisValueFormatter;

import java.util.ArrayList;
import java.util.List;

public class RatingChartView extends BaseChartView {
    /**
     * Held by reference, not copied; null until setRatingData, and drawChart does nothing while it
     * is null.
     */
    protected List<RatingChartData> ratingChartDataList;

    public RatingChartView(Context context) {
        super(context);
    }

    public RatingChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RatingChartView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setRatingData(List<RatingChartData> ratingList) {
        ratingChartDataList = ratingList;
    }

    @Override
    protected void initialize(int lineColor, float lineWidth) {
        super.initialize(lineColor, lineWidth);
    }

    /**
     * Every call starts from an empty chart with the axis bounds reset, so fixed or fitted limits
     * from the previous mode do not carry over.
     */
    public void drawChart(RatingChartCardView.ChartType chartType) {
        if (ratingChartDataList != null) {
            clear();

            getAxisLeft().resetAxisMaxValue();
            getAxisLeft().resetAxisMinValue();
            getXAxis().resetAxisMinValue();
            getXAxis().resetAxisMaxValue();

            CombinedData combinedData = new CombinedData();
            if (RatingChartCardView.ChartType.DAILY_RATING.equals(chartType)) {
                combinedData.setData(generateDailyRatingData());
                setData(combinedData);

                YAxis leftAxis = getAxisLeft();
                // Pinned to 1..5 with whole-step labels, so a star average is read against the
                // rating scale rather than the data's own range.
                leftAxis.setAxisMinValue(1);
                leftAxis.setAxisMaxValue(5);
                leftAxis.setGranularity(1f);
                leftAxis.setGranularityEnabled(true);
            } else {
                combinedData.setData(generateStartRatingData());
                setData(combinedData);

                YAxis leftAxis = getAxisLeft();
                // Bounds follow the data, e.g. vote counts between 12 and 340 give an axis from 12
                // to 340 with exactly five evenly spaced labels, each cast to int and passed
                // through Util.getSummaryNumber.
                leftAxis.setAxisMinValue(combinedData.getYMin());
                leftAxis.setAxisMaxValue(combinedData.getYMax());
                leftAxis.setLabelCount(5, true);
                leftAxis.setValueFormatter(new AxisValueFormatter() {
                    @Override
                    public String getFormattedValue(float value, AxisBase axis) {
                        return Util.getSummaryNumber((int) value);
                    }

                    @Override
                    public int getDecimalDigits() {
                        return 0;
                    }
                });
            }

            // fitScreen resets any zoom or pan so the new data is shown whole; invalidate
            // schedules the redraw.
            fitScreen();
            invalidate();
        }
    }

    /**
     * Each item must have a non-null daily rating; its timestamp is the x value and its average
     * the y value.
     */
    protected LineData generateDailyRatingData() {
        LineData lineData = new LineData();

        ArrayList<Entry> ratingEntries = new ArrayList<>();
        for (RatingChartData ratingChartData : ratingChartDataList) {
            float avgRating = (float) ratingChartData.getDailyRating().getAverageRating();
            // A daily average below 1 is off the 1..5 scale, so the overall average replaces it
            // when present, e.g. 0.0 daily with 4.3 overall plots 4.3; with no overall rating the
            // low value is plotted as is.
            if (avgRating < 1 && null != ratingChartData.getDailyOverallRating()) {
                avgRating = (float) ratingChartData.getDailyOverallRating().getAverageRating();
            }
            ratingEntries.add(new Entry(ratingChartData.getDailyRating().getTimestamp(), avgRating));
        }

        LineDataSet ratingDataSet = new LineDataSet(ratingEntries, "Rating");
        ratingDataSet.setAxisDependency(YAxis.AxisDependency.LEFT);
        ratingDataSet.setFillAlpha(110);
        ratingDataSet.setColor(getLineColor());
        ratingDataSet.setLineWidth(getLineWidth());
        ratingDataSet.setDrawCircles(false);
        ratingDataSet.setDrawValues(false);
        ratingDataSet.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);
        ratingDataSet.setDrawHighlightIndicators(true);
        lineData.addDataSet(ratingDataSet);

        return lineData;
    }

    /**
     * Builds five series sharing the same x values, each holding one star level's vote count from
     * the daily rating.
     */
    protected LineData generateStartRatingData() {
        LineData lineData = new LineData();

        ArrayList<Entry> oneStartEntries = new ArrayList<>();
        ArrayList<Entry> twoStartEntries = new ArrayList<>();
        ArrayList<Entry> threeStartEntries = new ArrayList<>();
        ArrayList<Entry> fourStartEntries = new ArrayList<>();
        ArrayList<Entry> fiveStartEntries = new ArrayList<>();
        for (RatingChartData ratingChartData : ratingChartDataList) {
            Rating dailyRating = ratingChartData.getDailyRating();
            oneStartEntries.add(new Entry(dailyRating.getTimestamp(), dailyRating.getOnestarVotes()));
            twoStartEntries.add(new Entry(dailyRating.getTimestamp(), dailyRating.getTwostarVotes()));
            threeStartEntries.add(new Entry(dailyRating.getTimestamp(), dailyRating.getThreestarVotes()));
            fourStartEntries.add(new Entry(dailyRating.getTimestamp(), dailyRating.getFourstarVotes()));
            fiveStartEntries.add(new Entry(dailyRating.getTimestamp(), dailyRating.getFivestarVotes()));
        }

        // Series are added in the order 3, 2, 4, 1, 5 stars, and that order is the data set order
        // inside the returned LineData.
        LineDataSet threeStartLineDataSet = createLineDataSet(threeStartEntries, "3*", getResources().getColor(R.color.star3));
        lineData.addDataSet(threeStartLineDataSet);

        LineDataSet twoStartLineDataSet = createLineDataSet(twoStartEntries, "2*", getResources().getColor(R.color.star2));
        lineData.addDataSet(twoStartLineDataSet);

        LineDataSet fourStartLineDataSet = createLineDataSet(fourStartEntries, "4*", getResources().getColor(R.color.star4));
        lineData.addDataSet(fourStartLineDataSet);

        LineDataSet oneStartLineDataSet = createLineDataSet(oneStartEntries, "1*", getResources().getColor(R.color.star1));
        lineData.addDataSet(oneStartLineDataSet);

        LineDataSet fiveStartLineDataSet = createLineDataSet(fiveStartEntries, "5*", getResources().getColor(R.color.star5));
        lineData.addDataSet(fiveStartLineDataSet);

        return lineData;
    }

    /**
     * colorID receives an already resolved color value, not a resource id; all other styling
     * matches the daily rating series.
     */
    protected LineDataSet createLineDataSet(List<Entry> entries, String title, int colorID) {
        LineDataSet lineDataSet = new LineDataSet(entries, title);
        lineDataSet.setAxisDependency(YAxis.AxisDependency.LEFT);
        lineDataSet.setFillAlpha(110);
        lineDataSet.setColor(colorID);
        lineDataSet.setLineWidth(getLineWidth());
        lineDataSet.setDrawCircles(false);
        lineDataSet.setDrawValues(false);
        lineDataSet.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);
        lineDataSet.setDrawHighlightIndicators(true);

        return lineDataSet;
    }
}

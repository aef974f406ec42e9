/*
 * Draws one rank type over time as a single smoothed line on BaseChartView, using MPAndroidChart
 * classes. initialize sets the zoom limits and an inverted left axis so that better ranks appear
 * higher. setRankingData only stores the data, and drawChart must be called afterwards to clear
 * the chart and rebuild it from that data. generateRankingData turns each point into an entry of
 * timestamp against rank and sets the axis maximum from the worst rank.
 */
package dorrarix.appstats.ui;

import android.content.Context;
import android.util.AttributeSet;

import dorrarix.appstats.model.RankType;
import dorrarix.appstats.model.Ranking;
import dorrarix.appstats.model.RankingChartData;
import dorrarix.util.L;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

import java.util.ArrayList;
import java.util.List;

public class RankingChartView extends BaseChartView {

    protected RankType rankType;
    protected List<RankingChartData> rankings;

    public RankingChartView(Context context) {
        super(context);
    }

    public RankingChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RankingChartView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setRankingData(RankType rankType, List<RankingChartData> rankingList) {
        this.rankType = rankType;
        this.rankings = rankingList;
    }

    @Override
    protected void initialize(int color, float width) {
        super.initialize(color, width);
        // Users can zoom in up to 5 times horizontally and 3 times vertically.
        getViewPortHandler().setMaximumScaleX(5);
        getViewPortHandler().setMaximumScaleY(3);

        YAxis leftAxis = getAxisLeft();
        // The axis starts at rank 1, with exactly 5 evenly spaced labels.
        leftAxis.setAxisMinValue(1);
        leftAxis.setLabelCount(5, true);
        // inverse the Y value for ranking, 1st rank should be on top.
        leftAxis.setInverted(true);

    }

    public void drawChart(Context context) {
        // Clearing first means that missing data leaves an empty chart rather than a stale one.
        clear();
        //do not draw chart when there are no data
        // or when necessary data is missing
        if (rankings == null || rankType == null) {
            L.d("Ranking chart data error. Unable to process.");
            return;
        }
        CombinedData combinedData = new CombinedData();

        // add the ranking data
        LineData rankingData = generateRankingData(context);
        combinedData.setData(rankingData);

        setData(combinedData);
        fitScreen();
        invalidate();

    }

    public LineData generateRankingData(Context context) {
        LineData rankingData = new LineData();
        ArrayList<Entry> rankingEntries = new ArrayList<>();
        // Declared outside the loop, so a point with a null ranking repeats the previous value,
        // and points before any ranking use 480. For example, ranks 12, null, 15 plot as 12, 12,
        // 15.
        int rank = 480;
        for (int index = 0; index < rankings.size(); index++) {
            RankingChartData rankingChartData = rankings.get(index);
            Ranking ranking = rankingChartData.getRanking();
            if (ranking != null) {
                rank = ranking.getRank();
                if (rank == -1) {
                    rank = 480; // if -1, set it at the bottom of the screen
                }
            }
            // The x value is the point's timestamp, so the spacing follows the actual time between
            // points.
            rankingEntries.add(new Entry(rankingChartData.getTimestamp(), rank));
        }

        LineDataSet rankSet = new LineDataSet(rankingEntries, rankType.getTypeText(context));
        rankSet.setAxisDependency(YAxis.AxisDependency.LEFT);

        // Fill transparency
        rankSet.setFillAlpha(110);
        rankSet.setLineWidth(getLineWidth());
        rankSet.setColor(getLineColor());
        rankSet.setDrawCircles(false);
        rankSet.setDrawValues(false);
        rankSet.setDrawHighlightIndicators(true);
        rankSet.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);

        // getYMax is the largest rank number, which is the worst rank and sits lowest on the
        // inverted axis. A worst rank of 120 gives a maximum of 130, while a worst rank of 470 or
        // more fixes the maximum at 480.
        int ymaxval = (int) rankSet.getYMax();
        getAxisLeft().setAxisMaxValue(ymaxval >= 470 ? 480 : ymaxval + 10);

        rankingData.addDataSet(rankSet);
        return rankingData;
    }

}

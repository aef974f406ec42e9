/*
 * Draws one line per rank type showing how an app's ranking changed over time, on a left axis that
 * is inverted so rank 1 sits at the top. A caller first hands over the rank types and the
 * time-ordered data points with setCategoryRankingData, then calls drawChart, which clears the
 * chart and builds the lines through generateRankingData. Gaps in a type's data are filled by
 * carrying its last known rank forward, and 480 stands for "no rank". Types with no real rank at
 * any point are left out, except OVERALL and CATEGORY, which are always drawn. generateRankingData
 * also reverses the stored rank type list in place.
 */
package dorrarix.appstats.ui;

import android.content.Context;
import android.util.AttributeSet;

import dorrarix.appstats.model.CategoryRankingChartData;
import dorrarix.appstats.model.RankType;
import dorrarix.appstats.model.Ranking;
import dorrarix.util.L;

import com.appstats.android.R;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class CategoryRankingChartView extends BaseChartView {

    protected List<RankType> rankTypeList;
    protected List<CategoryRankingChartData> rankings;


    public CategoryRankingChartView(Context context) {
        super(context);
    }

    public CategoryRankingChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CategoryRankingChartView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Only stores the two list references and does not redraw, so drawChart must be called
     * afterwards to show the new data.
     */
    public void setCategoryRankingData(List<RankType> rankTypeList,
                                       List<CategoryRankingChartData> rankingList) {
        this.rankTypeList = rankTypeList;
        this.rankings = rankingList;
    }

    @Override
    protected void initialize(int lineColor, float lineWidth) {
        super.initialize(lineColor, lineWidth);
        // Limits zooming to 5x horizontally and 3x vertically.
        this.getViewPortHandler().setMaximumScaleX(5);
        this.getViewPortHandler().setMaximumScaleY(3);

        // Make Ranking Label for Y Axis only display 4 labels
        YAxis yAxisLeft = this.getAxisLeft();
        // Inverting the axis with a minimum of 1 puts the best rank at the top edge, and larger
        // rank numbers fall further down.
        yAxisLeft.setAxisMinValue(1f);
        yAxisLeft.setLabelCount(4, true);
        yAxisLeft.setInverted(true);
        createLegend();
    }

    public void drawChart(Context context, String appCategoryName) {
        this.clear();

        // If either list is missing, the chart stays cleared and only a debug message is logged.
        if (this.rankings == null || this.rankTypeList == null) {
            L.d("Ranking chart data error. Unable to process.");

        } else {
            CombinedData combinedData = new CombinedData();
            combinedData.setData(generateRankingData(context, appCategoryName));

            // setData runs before createLegend and fitScreen, so the legend and the zoom reset use
            // the new datasets.
            this.setData(combinedData);
            createLegend();
            fitScreen();
            invalidate();
        }
    }

    /**
     * Builds one Entry per data point for every rank type, so each dataset has exactly as many
     * points as rankings, with the timestamp as x and the rank as y. It also sets the left axis
     * maximum from the largest y value that is drawn.
     */
    public LineData generateRankingData(Context context, String appCategoryName) {
        LineData rankingData = new LineData();
        HashMap<RankType, List<Entry>> typeChartValuesMap = new HashMap<>();
        HashMap<RankType, Integer> typeChartPreviousRank = new HashMap<>();
        // Store the types that needs no data available result
        // Set Y Axis value for type not present to be 480(out of chart) for this moment.
        List<RankType> rankType480PlusList = new ArrayList<>(rankTypeList);
        // Special Remove of OVERALL & CATEGORY
        rankType480PlusList.remove(RankType.OVERALL);
        rankType480PlusList.remove(RankType.CATEGORY);

        // Store each type of ranking into ranking type key
        for (RankType rankType : this.rankTypeList) {
            typeChartValuesMap.put(rankType, new ArrayList<Entry>());
            // Seeding with 480 places every point before a type's first known rank at 480.
            typeChartPreviousRank.put(rankType, new Integer(480));
        }
        for (int i = 0; i < this.rankings.size(); i++) {
            CategoryRankingChartData categoryRankingChartData = this.rankings.get(i);
            for (RankType rankType : this.rankTypeList) {
                // A type missing from this data point keeps its previous value, whether that is a
                // real rank or 480.
                int rank = typeChartPreviousRank.get(rankType);

                Ranking rt = categoryRankingChartData.getCategoriesRankingMap().get(rankType);
                if (rt != null) {
                    rank = rt.getRank();

                    // A rank of -1 is stored as 480 and does not count as real data. For example,
                    // NEW with inputs missing, 12, -1, missing gives y values 480, 12, 480, 480,
                    // and stays drawn because of the 12.
                    if (rank == -1) {
                        rank = 480;
                    } else {
                        rankType480PlusList.remove(rankType);
                    }
                    typeChartPreviousRank.put(rankType, rank);
                }

                typeChartValuesMap.get(rankType).add(new Entry(categoryRankingChartData.getTimestamp(), rank));
            }
        }

        // Generate all line for ranking type in order, OVERALL & CATEGORY will be on top
        int maxRankValue = 1;
        // This reverses the list held by the view, the same one passed to setCategoryRankingData,
        // so the types at its front are added last.
        Collections.reverse(this.rankTypeList);
        for (RankType rankType : this.rankTypeList) {
            // Skip the type with no data at all
            if (rankType480PlusList.contains(rankType)) {
                continue;
            }
            List<Entry> typeChartValues = typeChartValuesMap.get(rankType);
            LineDataSet lineDataSet = new LineDataSet(typeChartValues, rankType.getTypeText(context, appCategoryName));
            lineDataSet.setAxisDependency(YAxis.AxisDependency.LEFT);
            lineDataSet.setFillAlpha(110);
            lineDataSet.setLineWidth(this.getLineWidth());
            lineDataSet.setColor(getTypeChartColor(context, rankType));
            lineDataSet.setDrawCircles(false);
            lineDataSet.setDrawValues(false);
            lineDataSet.setDrawHighlightIndicators(true);
            lineDataSet.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);

            // The axis maximum comes from the largest y value drawn. If that is 470 or more, the
            // axis is pinned to 480. For example, a highest value of 475 gives 480, and a highest
            // value of 120 gives 120.
            maxRankValue = Math.max(maxRankValue, (int) lineDataSet.getYMax());
            rankingData.addDataSet(lineDataSet);
        }
        // To ensure the line with max 480 will be in 480, remember to reduce the setAxisMaxValue
        // to let the orignial 480 OUT of the canvas.
        this.getAxisLeft().setAxisMaxValue((maxRankValue >= 480 - 10) ? 480 : maxRankValue);
        return rankingData;
    }

    protected static int getResColor(Context context, int colorID) {
        return context.getResources().getColor(colorID);
    }

    /**
     * Free and paid variants share one color. Every listed case replaces the graph1 starting
     * value, and any type not listed gets graph10.
     */
    protected static int getTypeChartColor(Context context, RankType rankType) {
        int color = getResColor(context, R.color.graph1);

        switch (rankType) {
            case OVERALL:
                color = getResColor(context, R.color.graph2);
                break;
            case CATEGORY:
                color = getResColor(context, R.color.graph3);
                break;
            case NEW:
                color = getResColor(context, R.color.graph4);
                break;
            case GROSSING:
                color = getResColor(context, R.color.graph5);
                break;
            case APP_WIDGETS_FREE:
            case APP_WIDGETS_PAID:
                color = getResColor(context, R.color.graph6);
                break;
            case APP_WALLPAPER_FREE:
            case APP_WALLPAPER_PAID:
                color = getResColor(context, R.color.graph7);
                break;
            case GAME_FREE:
            case GAME_PAID:
                color = getResColor(context, R.color.graph8);
                break;
            case APPLICATION_FREE:
            case APPLICATION_PAID:
                color = getResColor(context, R.color.graph9);
                break;
            default:
                color = getResColor(context, R.color.graph10);
                break;
        }
        return color;
    }
}

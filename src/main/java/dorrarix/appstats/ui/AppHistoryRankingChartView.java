/*
 * Draws an app's daily ranking history as a combined chart: lines for app rank and gross rank,
 * with scatter markers for events, price entries and version entries on top. A caller stores the
 * history with setRankingData and then calls drawChart. The lines are built before the markers
 * because the marker heights are bounded by the axis range that the line step sets. The left axis
 * is inverted so that rank 1 sits at the top, and the x axis labels each timestamp with its day of
 * the month.
 */
package dorrarix.appstats.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

import dorrarix.appstats.model.AppHistoryRanking;
import dorrarix.appstats.model.AppPrice;
import dorrarix.appstats.model.AppVersion;
import dorrarix.appstats.model.Event;
import dorrarix.appstats.model.EventCategory;
import dorrarix.appstats.model.Ranking;
import dorrarix.util.Util;

import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.charts.ScatterChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.data.ScatterData;
import com.github.mikephil.charting.data.ScatterDataSet;
import com.github.mikephil.charting.formatter.AxisValueFormatter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AppHistoryRankingChartView extends CombinedChart {

    /**
     * History entries, one x position per entry. While this is null, drawChart does nothing. The
     * list is held by reference, so later changes to the caller's list show up on the next
     * drawChart.
     */
    protected List<AppHistoryRanking> rankings;

    public AppHistoryRankingChartView(Context context) {
        super(context);
        initialize();
    }

    public AppHistoryRankingChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public AppHistoryRankingChartView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }

    /**
     * All three constructors call this to set the fixed chart behaviour and axis formatting. The
     * axis maximum depends on the data, so it is set later, in generateRankingData.
     */
    protected void initialize() {
        //Remove Description in Chart
        setDescription("");
        // allow scaling both axes together with a pinch
        setPinchZoom(true);
        // enable touch, dragging and scaling
        setTouchEnabled(true);
        setDragEnabled(true);
        setScaleEnabled(true);
        setDoubleTapToZoomEnabled(false);

        // Reset any zoom so the chart fits the screen
        fitScreen();

        // The "dd" pattern shows only the day of the month, so points exactly a month apart get
        // the same label.
        final SimpleDateFormat fmt = new SimpleDateFormat("dd");

        XAxis xAxis = getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawAxisLine(true);
        xAxis.setDrawGridLines(true);

        xAxis.setValueFormatter(new AxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                // The x value is read as epoch milliseconds, the same scale as the getTimestamp
                // values used as entry x values.
                final String dateString = fmt.format(new Date((long) value));
                return dateString;
            }

            @Override
            public int getDecimalDigits() {
                return 0;
            }
        });

        YAxis leftAxis = getAxisLeft();
        // The axis starts at rank 1 and gets exactly six evenly spaced labels up to the maximum
        // chosen in generateRankingData.
        leftAxis.setAxisMinValue(1);
        leftAxis.setLabelCount(6, true);
        leftAxis.setDrawGridLines(true);

        leftAxis.setValueFormatter(new AxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                // Labels are truncated to whole ranks, so 48.7 shows as 48.
                return String.valueOf((int) value);
            }

            @Override
            public int getDecimalDigits() {
                return 0;
            }
        });

        leftAxis.setInverted(true); //Invert Y Axis, to show the higher rank at the top

        YAxis rightAxis = getAxisRight();
        // Every data set in this class is bound to the left axis, so the right axis is not needed.
        rightAxis.setEnabled(false);

    }

    public void setRankingData(List<AppHistoryRanking> rankings) {
        this.rankings = rankings;
    }

    public void drawChart() {
        if (rankings != null) {
            // Clearing first means repeated calls replace the old series rather than adding to
            // them.
            clear();

            Legend l = getLegend();
            l.setWordWrapEnabled(true);
            l.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
            l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.CENTER);
            l.setOrientation(Legend.LegendOrientation.HORIZONTAL);
            l.setDrawInside(false);

            //Draw Ranking Lines
            CombinedData data = new CombinedData();
            data.setData(generateRankingData());

            //Draw Events as markers on the Ranking Chart.
            ScatterData scatterData = generateEventsData();
            data.setData(scatterData);

            setData(data);
            invalidate();
        }
    }

    /**
     * Builds the app-rank line and, when any day has gross data, the gross-rank line. It then sets
     * the left axis maximum from the highest value plotted. A rank of -1 is plotted as 480.
     */
    public LineData generateRankingData() {
        LineData lineData = new LineData();
        ArrayList<Entry> appRanking = new ArrayList<Entry>();
        ArrayList<Entry> grossRanking = new ArrayList<Entry>();

        //Load last Ranking if no ranking found in the day.
        int lastAppRank = 480;

        for (int i=0; i<rankings.size(); i++) {
            AppHistoryRanking history = rankings.get(i);
            if (history.getAppsList().size() > 0) {
                //Use only first Ranking in the day.
                int rank = history.getAppsList().get(0).getRank();
                if (rank == -1) {
                    rank = 480;
                }

                lastAppRank = rank;
            }

            appRanking.add(new Entry(history.getTimestamp(), lastAppRank));

            if (history.getGrossList().size() > 0) {
                //Use only first Ranking in the day.
                int rank = history.getGrossList().get(0).getRank();
                if (rank == -1) {
                    rank = 480;
                }

                // Unlike app rank, a day with no gross entry adds no point, so the gross line
                // joins the neighbouring days and can be shorter than the app line.
                grossRanking.add(new Entry(history.getTimestamp(), rank));
            }
        }

        LineDataSet rankingDataSet = new LineDataSet(appRanking, "App Rank");
        rankingDataSet.setAxisDependency(YAxis.AxisDependency.LEFT);
        rankingDataSet.setFillAlpha(110);
        rankingDataSet.setLineWidth(1.5f);
        rankingDataSet.setDrawCircles(false);
        rankingDataSet.setDrawValues(false);
        lineData.addDataSet(rankingDataSet);

        // The largest number plotted is the worst rank, which appears lowest on the inverted axis.
        int maxYValue = (int) rankingDataSet.getYMax();

        if (grossRanking.size() > 0) {
            LineDataSet grossRankingDataSet = new LineDataSet(grossRanking, "Gross Rank");
            grossRankingDataSet.setAxisDependency(YAxis.AxisDependency.LEFT);
            grossRankingDataSet.setFillAlpha(110);
            grossRankingDataSet.setColor(Color.parseColor("#DC143C"));
            grossRankingDataSet.setLineWidth(1.5f);
            grossRankingDataSet.setDrawCircles(false);
            grossRankingDataSet.setDrawValues(false);
            lineData.addDataSet(grossRankingDataSet);

            if (grossRankingDataSet.getYMax() > maxYValue) {
                maxYValue = (int) grossRankingDataSet.getYMax();
            }
        }
        
        //Set AxisMaxValue
        if (maxYValue < 470) {
            getAxisLeft().setAxisMaxValue(maxYValue + 10);  //Max Ordinal Rank is 480
        } else {
            getAxisLeft().setAxisMaxValue(maxYValue);
        }

        return lineData;
    }

    /**
     * Collects up to four marker series and skips any that come back null because they have no
     * entries. If every series is null, the result is an empty ScatterData.
     */
    public ScatterData generateEventsData() {
        // This reads the maximum set by the latest generateRankingData. Called on its own, it uses
        // whatever maximum the axis last had.
        int maxYValue = (int) getAxisLeft().getAxisMaximum();
        ScatterData scatterData = new ScatterData();

        ScatterDataSet goodEventDataSet = generateGoodEventDataSet(maxYValue);
        if (goodEventDataSet != null) {
            scatterData.addDataSet(goodEventDataSet);
        }

        ScatterDataSet badEventDataSet = generateBadEventDataSet(maxYValue);
        if (badEventDataSet != null) {
            scatterData.addDataSet(badEventDataSet);
        }

        ScatterDataSet priceEventDataSet = generatePriceEventDataSet(maxYValue);
        if (priceEventDataSet != null) {
            scatterData.addDataSet(priceEventDataSet);
        }

        ScatterDataSet versionEventDataSet = generateVersionEventDataSet(maxYValue);
        if (versionEventDataSet != null) {
            scatterData.addDataSet(versionEventDataSet);
        }

        return scatterData;
    }

    /**
     * Adds one up-chevron for each GOOD_EVENT on each day, at that day's x. The height comes from
     * Util.getRandom(1, maxYValue) and does not depend on the rank. Several events on one day give
     * several markers. Returns null, not an empty set, when no day has a good event.
     */
    protected ScatterDataSet generateGoodEventDataSet(int maxYValue){
        ArrayList<Entry> goodEvents = new ArrayList<Entry>();
        for (int i = 0; i < rankings.size(); i++) {
            AppHistoryRanking history = rankings.get(i);

            List<Event> eventList = history.getEventList();
            for (int j=0; j<eventList.size(); j++) {
                Event event = eventList.get(j);
                if (EventCategory.GOOD_EVENT.equals(event.getEventCategory())) {
                    // The comparison starts from the constant, so an event with a null category is
                    // not counted and does not throw.
                    goodEvents.add(new Entry(history.getTimestamp(), Util.getRandom(1, maxYValue)));
                }
            }
        }

        ScatterDataSet dataSet = null;
        if (goodEvents.size() > 0) {
            dataSet = new ScatterDataSet(goodEvents, "Good Events");
            dataSet.setAxisDependency(YAxis.AxisDependency.LEFT);
            dataSet.setColor(Color.GREEN);
            dataSet.setScatterShape(ScatterChart.ScatterShape.CHEVRON_UP);
            dataSet.setDrawValues(false);
            dataSet.setScatterShapeSize(7f);
        }

        return dataSet;
    }

    /**
     * Works like the good-event set but for BAD_EVENT, drawn as red down-chevrons.
     */
    protected ScatterDataSet generateBadEventDataSet(int maxYValue){
        ArrayList<Entry> badEvents = new ArrayList<Entry>();
        for (int i = 0; i < rankings.size(); i++) {
            AppHistoryRanking history = rankings.get(i);

            List<Event> eventList = history.getEventList();
            for (int j=0; j<eventList.size(); j++) {
                Event event = eventList.get(j);
                if (EventCategory.BAD_EVENT.equals(event.getEventCategory())) {
                    badEvents.add(new Entry(history.getTimestamp(), Util.getRandom(1, maxYValue)));
                }
            }
        }

        ScatterDataSet dataSet = null;
        if (badEvents.size() > 0) {
            dataSet = new ScatterDataSet(badEvents, "Bad Events");
            dataSet.setAxisDependency(YAxis.AxisDependency.LEFT);
            dataSet.setColor(Color.RED);
            dataSet.setScatterShape(ScatterChart.ScatterShape.CHEVRON_DOWN);
            dataSet.setDrawValues(false);
            dataSet.setScatterShapeSize(7f);
        }

        return dataSet;
    }

    /**
     * Adds one blue circle for each price entry of each day, whatever its content, so a day with
     * two price entries gets two markers at its timestamp.
     */
    protected ScatterDataSet generatePriceEventDataSet(int maxYValue){
        ArrayList<Entry> priceEvents = new ArrayList<Entry>();
        for (int i = 0; i < rankings.size(); i++) {
            AppHistoryRanking history = rankings.get(i);

            List<AppPrice> priceList = history.getPriceList();

            for (int j=0; j<priceList.size(); j++) {
                priceEvents.add(new Entry(history.getTimestamp(), Util.getRandom(1, maxYValue)));
            }
        }

        ScatterDataSet dataSet = null;
        if (priceEvents.size() > 0) {
            dataSet = new ScatterDataSet(priceEvents, "Price");
            dataSet.setAxisDependency(YAxis.AxisDependency.LEFT);
            dataSet.setColor(Color.BLUE);
            dataSet.setDrawValues(false);
            dataSet.setScatterShape(ScatterChart.ScatterShape.CIRCLE);
            dataSet.setScatterShapeSize(7f);
        }

        return dataSet;
    }

    /**
     * Follows the same pattern for version entries, drawn as magenta triangles, and returns null
     * when no day has any.
     */
    protected ScatterDataSet generateVersionEventDataSet(int maxYValue){
        ArrayList<Entry> versionEvents = new ArrayList<Entry>();
        for (int i = 0; i < rankings.size(); i++) {
            AppHistoryRanking history = rankings.get(i);

            List<AppVersion> versionList = history.getVersionList();

            for (int j=0; j<versionList.size(); j++) {
                versionEvents.add(new Entry(history.getTimestamp(), Util.getRandom(1, maxYValue)));
            }
        }

        ScatterDataSet dataSet = null;
        if (versionEvents.size() > 0) {
            dataSet = new ScatterDataSet(versionEvents, "Version");
            dataSet.setAxisDependency(YAxis.AxisDependency.LEFT);
            dataSet.setColor(Color.MAGENTA);
            dataSet.setDrawValues(false);
            dataSet.setScatterShape(ScatterChart.ScatterShape.TRIANGLE);
            dataSet.setScatterShapeSize(7f);
        }

        return dataSet;
    }
}

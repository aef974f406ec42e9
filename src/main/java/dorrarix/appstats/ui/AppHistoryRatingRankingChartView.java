/*
 * Draws a daily rating history as a zoomable combined chart, adding to the rating line a second
 * line for each day's rank, plotted on an inverted right axis so that rank 1 sits at the top.
 * setRatingData stores the list, and drawChart rebuilds everything: generateRatingData returns the
 * rating line and, when any day has a rank, the rank line, and generateEventsData returns up to
 * four marker series at fixed heights on the 1–5 left axis. generateRatingData also turns the
 * right axis on or off, so it has to run before setData for the axis state to match the data. All
 * series take each item's daily rating timestamp as x.
 */
package dorrarix.appstats.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

import dorrarix.appstats.model.AppHistoryRatingRanking;
import dorrarix.appstats.model.AppPrice;
import dorrarix.appstats.model.AppVersion;
import dorrarix.appstats.model.Event;
import dorrarix.appstats.model.EventCategory;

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

public class AppHistoryRatingRankingChartView extends CombinedChart {

    /**
     * Assigned only by setRatingData and dereferenced by every generate method without a null
     * check; only drawChart guards against null.
     */
    protected List<AppHistoryRatingRanking> ratings;

    /**
     * All three constructors finish with initialize, so layout-inflated and code-built charts
     * share one configuration.
     */
    public AppHistoryRatingRankingChartView(Context context) {
        super(context);
        initialize();
    }

    public AppHistoryRatingRankingChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public AppHistoryRatingRankingChartView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }

    /**
     * Configures interaction and both axes up front; whether the right axis is shown is decided
     * later, per data set, in generateRatingData.
     */
    protected void initialize() {
        setDescription("");
        setTouchEnabled(true);
        setDragEnabled(true);
        setScaleEnabled(true);
        setPinchZoom(true);
        setDoubleTapToZoomEnabled(false);

        // Clears any zoom or pan so the chart starts fully zoomed out.
        this.fitScreen();

        // Labels show only the day of the month in the default locale and time zone; month and
        // year are not shown.
        final SimpleDateFormat fmt = new SimpleDateFormat("dd");

        XAxis xAxis = getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawAxisLine(true);
        xAxis.setDrawGridLines(true);
        xAxis.setValueFormatter(new AxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                // The float x is cast back to long milliseconds, so for example a timestamp
                // falling on the 21st is labelled 21.
                return fmt.format(new Date((long)value));
            }

            @Override
            public int getDecimalDigits() {
                return 0;
            }
        });

        YAxis leftAxis = getAxisLeft();
        // The rating scale is pinned to 1–5 with whole-number steps; the markers sit on the half
        // steps between gridlines.
        leftAxis.setAxisMinValue(1f);
        leftAxis.setAxisMaxValue(5f);
        leftAxis.setDrawGridLines(true);
        leftAxis.setGranularity(1f);
        leftAxis.setGranularityEnabled(true);

        YAxis rightAxis = getAxisRight();
        // With the minimum fixed at 1 and no maximum set, the top of the rank range follows the
        // largest plotted rank.
        rightAxis.setAxisMinValue(1f);
        // Forcing six evenly spaced labels lets them land on fractions, which the formatter
        // truncates; with a range of 1 to 480 the step is 95.8, so 96.8 is shown as 96 and 192.6
        // as 192.
        rightAxis.setLabelCount(6, true);
        rightAxis.setDrawGridLines(true);
        rightAxis.setValueFormatter(new AxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                return String.valueOf((int) value);
            }

            @Override
            public int getDecimalDigits() {
                return 0;
            }
        });
        // Inverting puts small ranks near the top, so a better rank makes the line rise, as a
        // higher rating does.
        rightAxis.setInverted(true);
    }

    /**
     * Keeps the reference without copying or drawing; call drawChart to show it.
     */
    public void setRatingData(List<AppHistoryRatingRanking> ratingList) {
        this.ratings = ratingList;
    }

    public void drawChart() {
        // A null list leaves the current chart as it is.
        if (this.ratings != null) {
            // Clears the old data so series from an earlier call do not remain.
            clear();
            Legend l = this.getLegend();
            l.setWordWrapEnabled(true);
            l.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
            l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.CENTER);
            l.setOrientation(Legend.LegendOrientation.HORIZONTAL);
            l.setDrawInside(false);

            CombinedData combinedData = new CombinedData();
            // The rating and rank lines share one LineData and the markers go in the scatter slot,
            // so all of them are drawn together.
            combinedData.setData(generateRatingData());

            ScatterData scatterData = generateEventsData();
            combinedData.setData(scatterData);

            setData(combinedData);

            invalidate();
        }
    }

    /**
     * Walks the list once, building a rating entry for every item and a rank entry only for items
     * that have a rank; the rating set is always added, even if empty, while the rank set is added
     * only when it has entries.
     */
    public LineData generateRatingData() {
        LineData lineData = new LineData();
        ArrayList<Entry> ratingEntries = new ArrayList<>();
        ArrayList<Entry> rankingEntries = new ArrayList<>();

        for(int i = 0; i < this.ratings.size(); i++) {
            AppHistoryRatingRanking rating = this.ratings.get(i);

            float avgRating = (float)rating.getDailyrating().getAverageRating();
            // A daily average below 1 would sit under the left axis minimum, so the overall rating
            // is plotted instead; for example, 0.0 daily with 3.8 overall plots 3.8.
            if (avgRating < 1) {
                // use overall rating
                avgRating = (float) rating.getDailyOverallRating().getAverageRating();
            }

            ratingEntries.add(new Entry(rating.getDailyrating().getTimestamp(), avgRating));

            // Days with an empty rank list get no rank point, so the rank line may have fewer
            // points than the rating line and joins only the days that have one.
            if (rating.getAppsRankList().size() > 0) {
                // Only the first element of each day's rank list is plotted.
                int rank = rating.getAppsRankList().get(0).getRank();

                // A rank of -1 would fall outside the right axis minimum of 1, so the fixed value
                // 480 is plotted instead, which puts the point low on the inverted axis.
                if (rank == -1) {
                    rank = 480;
                }
                rankingEntries.add(new Entry(rating.getDailyrating().getTimestamp(), rank));
            }
        }

        LineDataSet ratingDataSet = new LineDataSet(ratingEntries, "Daily Rating");
        ratingDataSet.setAxisDependency(YAxis.AxisDependency.LEFT);
        ratingDataSet.setFillAlpha(110);
        ratingDataSet.setLineWidth(1.5f);
        ratingDataSet.setDrawCircles(false);
        ratingDataSet.setDrawValues(false);
        lineData.addDataSet(ratingDataSet);

        // Turning the right axis on or off here also overrides whatever an earlier drawChart left,
        // so an older rank scale does not remain once ranks disappear.
        if (rankingEntries.size() > 0) {
            LineDataSet rankDataSet = new LineDataSet(rankingEntries, "Overall Rank");
            rankDataSet.setAxisDependency(YAxis.AxisDependency.RIGHT);
            rankDataSet.setFillAlpha(110);
            rankDataSet.setColor(Color.parseColor("#DC143C"));
            rankDataSet.setLineWidth(1.5f);
            rankDataSet.setDrawCircles(false);
            rankDataSet.setDrawValues(false);
            lineData.addDataSet(rankDataSet);

            YAxis rightAxis = getAxisRight();
            rightAxis.setEnabled(true);
        } else {
            YAxis rightAxis = getAxisRight();
            rightAxis.setEnabled(false);
        }

        return lineData;
    }

    /**
     * Adds the four marker series in a fixed order, leaving out any builder's null result, so an
     * event category without entries adds nothing to the chart or legend.
     */
    public ScatterData generateEventsData() {
        ScatterData scatterData = new ScatterData();
        ScatterDataSet dataSet;

        dataSet = generateGoodEventDataSet();
        if (dataSet != null) {
            scatterData.addDataSet(dataSet);
        }

        dataSet = generateBadEventDataSet();
        if (dataSet != null) {
            scatterData.addDataSet(dataSet);
        }

        dataSet = generatePriceEventDataSet();
        if (dataSet != null) {
            scatterData.addDataSet(dataSet);
        }

        dataSet = generateVersionEventDataSet();
        if (dataSet != null) {
            scatterData.addDataSet(dataSet);
        }

        return scatterData;
    }

    /**
     * One marker at y 4.5 per GOOD_EVENT event; several on one day stack on the same point, and
     * the method returns null when none exist.
     */
    protected ScatterDataSet generateGoodEventDataSet() {
        ScatterDataSet dataSet = null;
        ArrayList<Entry> entries = new ArrayList<>();

        for(int i = 0; i < this.ratings.size(); i++) {
            List<Event> events;
            Event event;
            AppHistoryRatingRanking rating = this.ratings.get(i);
            events = rating.getDailyEventList();

            for(int j=0; j<events.size(); j++) {
                event = events.get(j);
                // Comparing from the constant skips events whose category is null rather than
                // throwing.
                if (EventCategory.GOOD_EVENT.equals(event.getEventCategory())) {
                    entries.add(new Entry(rating.getDailyrating().getTimestamp(), 4.5f));
                }
            }
        }

        if (entries.size() > 0) {
            dataSet = new ScatterDataSet(entries, "Good Events");
            dataSet.setAxisDependency(YAxis.AxisDependency.LEFT);
            dataSet.setColor(Color.GREEN);
            dataSet.setScatterShape(ScatterChart.ScatterShape.CHEVRON_UP);
            dataSet.setDrawValues(false);
            dataSet.setScatterShapeSize(7);
        }

        return dataSet;
    }

    /**
     * Same scan as the good-event builder, matching BAD_EVENT and placing markers at y 1.5;
     * returns null when no event matches.
     */
    protected ScatterDataSet generateBadEventDataSet() {
        ScatterDataSet dataSet = null;
        ArrayList<Entry> entries = new ArrayList<>();

        for(int i = 0; i < this.ratings.size(); i++) {
            List<Event> events;
            Event event;
            AppHistoryRatingRanking rating = this.ratings.get(i);
            events = rating.getDailyEventList();

            for(int j=0; j<events.size(); j++) {
                event = events.get(j);
                if (EventCategory.BAD_EVENT.equals(event.getEventCategory())) {
                    entries.add(new Entry(rating.getDailyrating().getTimestamp(), 1.5f));
                }
            }
        }

        if (entries.size() > 0) {
            dataSet = new ScatterDataSet(entries, "Bad Events");
            dataSet.setAxisDependency(YAxis.AxisDependency.LEFT);
            dataSet.setColor(Color.RED);
            dataSet.setScatterShape(ScatterChart.ScatterShape.CHEVRON_DOWN);
            dataSet.setDrawValues(false);
            dataSet.setScatterShapeSize(7);
        }

        return dataSet;
    }

    /**
     * Each element of a day's price list adds a marker at y 2.5 whatever its content; returns null
     * if every list is empty.
     */
    protected ScatterDataSet generatePriceEventDataSet() {
        ScatterDataSet dataSet = null;
        ArrayList<Entry> entries = new ArrayList<>();

        for(int i = 0; i < this.ratings.size(); i++) {
            List<AppPrice> priceEvents;
            AppHistoryRatingRanking rating = this.ratings.get(i);
            priceEvents = rating.getDailyPriceList();

            for(int j=0; j<priceEvents.size(); j++) {
                entries.add(new Entry(rating.getDailyrating().getTimestamp(), 2.5f));
            }
        }

        if (entries.size() > 0) {
            dataSet = new ScatterDataSet(entries, "Price");
            dataSet.setAxisDependency(YAxis.AxisDependency.LEFT);
            dataSet.setColor(Color.BLUE);
            dataSet.setDrawValues(false);
            dataSet.setScatterShape(ScatterChart.ScatterShape.CIRCLE);
            dataSet.setScatterShapeSize(7);

        }

        return dataSet;
    }

    /**
     * Each element of a day's version list adds a marker at y 3.5; returns null if every list is
     * empty.
     */
    protected ScatterDataSet generateVersionEventDataSet() {
        ScatterDataSet dataSet = null;
        ArrayList<Entry> entries = new ArrayList<>();

        for(int i = 0; i < this.ratings.size(); i++) {
            List<AppVersion> versionEvents;
            AppHistoryRatingRanking rating = this.ratings.get(i);
            versionEvents = rating.getDailyVersionList();

            for(int j=0; j<versionEvents.size(); j++) {
                entries.add(new Entry(rating.getDailyrating().getTimestamp(), 3.5f));
            }
        }

        if (entries.size() > 0) {
            dataSet = new ScatterDataSet(entries, "Version");
            dataSet.setAxisDependency(YAxis.AxisDependency.LEFT);
            dataSet.setColor(Color.MAGENTA);
            dataSet.setDrawValues(false);
            dataSet.setScatterShape(ScatterChart.ScatterShape.TRIANGLE);
            dataSet.setScatterShapeSize(7);
        }

        return dataSet;
    }
}

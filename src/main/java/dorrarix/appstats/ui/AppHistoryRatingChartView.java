/*
 * Renders a daily rating history as a zoomable combined chart: a line of average ratings on a
 * fixed 1–5 left axis, overlaid with scatter markers at fixed heights for good events, bad events,
 * price entries and version entries. Callers pass the list with setRatingData and then call
 * drawChart, which clears the chart, takes line data from generateRatingData and marker data from
 * generateEventsData, and redraws. Every series uses each item's daily rating timestamp as its x
 * value, so a marker lines up with that day's rating point. Touch, zoom and axis settings are
 * applied once by initialize, which every constructor calls.
 */
package dorrarix.appstats.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

import dorrarix.appstats.model.AppHistoryRating;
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

public class AppHistoryRatingChartView extends CombinedChart {

    /**
     * Set by setRatingData and read directly by every generate method, which all dereference it,
     * so it must be non-null before any of them runs; drawChart checks this, but direct callers of
     * the public generate methods must check it themselves.
     */
    protected List<AppHistoryRating> ratings;

    /**
     * Each constructor calls initialize after the superclass constructor, so the chart is
     * configured the same way whether it is created in code or inflated from a layout.
     */
    public AppHistoryRatingChartView(Context context) {
        super(context);
        initialize();
    }

    public AppHistoryRatingChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public AppHistoryRatingChartView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }

    /**
     * Only options are set here and no data is attached, so the chart stays empty until drawChart
     * runs; drag, scale and pinch zoom are on, but double-tap zoom is off.
     */
    protected void initialize() {
        setDescription("");
        setTouchEnabled(true);
        setDragEnabled(true);
        setScaleEnabled(true);
        setPinchZoom(true);
        setDoubleTapToZoomEnabled(false);

        // Resets any zoom or pan so the view starts at the full data range.
        this.fitScreen();

        // One formatter instance serves every x label and prints only the day of the month in the
        // default locale and time zone, so labels repeat from one month to the next.
        final SimpleDateFormat fmt = new SimpleDateFormat("dd");

        XAxis xAxis = getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawAxisLine(true);
        xAxis.setDrawGridLines(true);
        xAxis.setValueFormatter(new AxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                // The float x value is cast back to a long millisecond count for Date; for
                // example, a timestamp falling on the 7th of a month is labelled 07.
                return fmt.format(new Date((long)value));
            }

            @Override
            public int getDecimalDigits() {
                return 0;
            }
        });

        YAxis leftAxis = getAxisLeft();
        // A fixed 1 to 5 range with granularity 1 puts gridlines at whole ratings, and the event
        // markers sit on the half steps between them (1.5, 2.5, 3.5, 4.5).
        leftAxis.setAxisMinValue(1f);
        leftAxis.setAxisMaxValue(5f);
        leftAxis.setDrawGridLines(true);
        leftAxis.setGranularity(1f);
        leftAxis.setGranularityEnabled(true);

        YAxis rightAxis = getAxisRight();
        // All data sets built here depend on the left axis, so the right one is hidden.
        rightAxis.setEnabled(false);
    }

    /**
     * Stores the reference only and draws nothing; drawChart must be called afterwards, and
     * changes made to the same list show only at the next drawChart.
     */
    public void setRatingData(List<AppHistoryRating> ratingList) {
        this.ratings = ratingList;
    }

    public void drawChart() {
        // With a null list the call does nothing and any chart already shown stays as it was.
        if (this.ratings != null) {
            // Removes the previous data first so a redraw does not mix old and new series.
            clear();
            Legend l = this.getLegend();
            l.setWordWrapEnabled(true);
            l.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
            l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.CENTER);
            l.setOrientation(Legend.LegendOrientation.HORIZONTAL);
            l.setDrawInside(false);

            CombinedData combinedData = new CombinedData();
            // Line data and scatter data go into separate slots of CombinedData, so both are drawn
            // together on the shared axes.
            combinedData.setData(generateRatingData());

            ScatterData scatterData = generateEventsData();
            combinedData.setData(scatterData);

            setData(combinedData);

            invalidate();
        }
    }

    /**
     * Builds one line entry per list item in list order, so the line reads left to right only if
     * the list is sorted by timestamp; an empty list still yields a data set, just with no
     * entries.
     */
    public LineData generateRatingData() {
        LineData lineData = new LineData();
        ArrayList<Entry> ratingEntries = new ArrayList<>();

        for(int i = 0; i < this.ratings.size(); i++) {
            AppHistoryRating rating = this.ratings.get(i);

            float avgRating = (float)rating.getDailyrating().getAverageRating();
            // Values below the axis minimum of 1 would fall out of view; for example, a daily
            // average of 0.0 with an overall average of 4.2 plots 4.2.
            if (avgRating < 1) {
                // use overall rating
                avgRating = (float)rating.getDailyOverallRating().getAverageRating();
            }

            // The x value stays the daily rating's timestamp even when the overall value is
            // plotted.
            ratingEntries.add(new Entry(rating.getDailyrating().getTimestamp(), avgRating));
        }

        LineDataSet ratingDataSet = new LineDataSet(ratingEntries, "Daily Rating");
        ratingDataSet.setAxisDependency(YAxis.AxisDependency.LEFT);
        ratingDataSet.setFillAlpha(110);
        ratingDataSet.setLineWidth(1.5f);
        ratingDataSet.setDrawCircles(false);
        ratingDataSet.setDrawValues(false);

        lineData.addDataSet(ratingDataSet);

        return lineData;
    }

    /**
     * Each marker series is added only when its builder returns non-null, that is, when it has at
     * least one entry, so categories with no data add nothing to the chart or legend.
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
     * Adds one marker at y 4.5 for each event in the GOOD_EVENT category, so two such events on
     * one day give two markers on the same point; returns null when no item has one.
     */
    protected ScatterDataSet generateGoodEventDataSet() {
        ScatterDataSet dataSet = null;
        ArrayList<Entry> entries = new ArrayList<>();

        for(int i = 0; i < this.ratings.size(); i++) {
            List<Event> events;
            Event event;
            AppHistoryRating rating = this.ratings.get(i);
            events = rating.getDailyEventList();

            for(int j=0; j<events.size(); j++) {
                event = events.get(j);
                // Calling equals on the constant means an event with a null category is skipped
                // instead of throwing.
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
     * Mirrors the good-event builder for BAD_EVENT, at y 1.5 just above the axis floor; returns
     * null when nothing matches.
     */
    protected ScatterDataSet generateBadEventDataSet() {
        ScatterDataSet dataSet = null;
        ArrayList<Entry> entries = new ArrayList<>();

        for(int i = 0; i < this.ratings.size(); i++) {
            List<Event> events;
            Event event;
            AppHistoryRating rating = this.ratings.get(i);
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
     * Every element of each daily price list counts, unfiltered, as one marker at y 2.5; returns
     * null when all price lists are empty.
     */
    protected ScatterDataSet generatePriceEventDataSet() {
        ScatterDataSet dataSet = null;
        ArrayList<Entry> entries = new ArrayList<>();

        for(int i = 0; i < this.ratings.size(); i++) {
            List<AppPrice> priceEvents;
            AppHistoryRating rating = this.ratings.get(i);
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
     * Each element of each daily version list becomes one marker at y 3.5; returns null when all
     * version lists are empty.
     */
    protected ScatterDataSet generateVersionEventDataSet() {
        ScatterDataSet dataSet = null;
        ArrayList<Entry> entries = new ArrayList<>();

        for(int i = 0; i < this.ratings.size(); i++) {
            List<AppVersion> versionEvents;
            AppHistoryRating rating = this.ratings.get(i);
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

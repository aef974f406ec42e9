/*
 * Configures a CombinedChart from the MPAndroidChart library with defaults shared by the app's
 * charts: touch, drag and pinch zoom, a date axis at the bottom, a gridded left axis, and a hidden
 * right axis and legend. Subclasses call initialize once before use; it stores the line color and
 * width they read back and resets the selected duration to 1. The x-axis formatter reads that
 * duration each time it formats a label, to choose between day and month labels.
 */
package dorrarix.appstats.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

import com.appstats.android.R;
import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.formatter.AxisValueFormatter;

import java.text.SimpleDateFormat;
import java.util.Date;

public class BaseChartView extends CombinedChart {

    protected int mLineColor;
    protected float mLineWidth;
    protected int mSelectedDuration; // default one month

    public BaseChartView(Context context) {
        super(context);
    }

    public BaseChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaseChartView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Uses the graph1 color resource and a line width of 1.
     */
    protected void initialize() {
        initialize(getResources().getColor(R.color.graph1), 1f);
    }

    protected void initialize(int lineColor, float lineWidth) {

        mLineColor = lineColor;
        mLineWidth = lineWidth;
        mSelectedDuration = 1;

        // no description text
        setDescription("");

        // enable touch gestures
        setTouchEnabled(true);
        // enable scaling and dragging
        setDragEnabled(true);
        setScaleEnabled(true);

        // if disabled, scaling can be done on x- and y-axis separately
        setPinchZoom(true);

        setDoubleTapToZoomEnabled(false);
        // fit screen
        fitScreen();

        setExtraRightOffset(20f);

        setXAxis();
        setYAxis();

        // The legend stays hidden unless a subclass calls createLegend.
        getLegend().setEnabled(false);
    }

    protected void setXAxis() {

        final SimpleDateFormat monthDayFormat = new SimpleDateFormat("MMM d");
        final SimpleDateFormat monthYearFormat = new SimpleDateFormat("MMM yyyy");

        XAxis xAxis = getXAxis();
        xAxis.resetAxisMinValue();
        xAxis.resetAxisMaxValue();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setLabelCount(5, true); // Five dates are shown on horizontal axis
        xAxis.setDrawAxisLine(true);
        xAxis.setDrawGridLines(false);
        xAxis.setTextColor(Color.GRAY); // Date text color
        // X values are read as epoch milliseconds: with a duration of 1 a label shows month and
        // day, with any other duration month and year, both in the default locale. The field is
        // read on each call, so setSelectedDuration changes the labels on the next redraw without
        // rebuilding the formatter.
        xAxis.setValueFormatter(new AxisValueFormatter() {

            @Override
            public String getFormattedValue(float value, AxisBase axis) {

                String formattedValue;
                if(mSelectedDuration == 1) {
                    formattedValue = monthDayFormat.format(new Date((long) value));
                } else {
                    formattedValue = monthYearFormat.format( new Date((long) value));
                }
                return formattedValue;
            }

            @Override
            public int getDecimalDigits() {
                return 0;
            }
        });
    }

    public void setYAxis() {

        YAxis leftAxis = getAxisLeft();
        leftAxis.setDrawAxisLine(false);
        leftAxis.setDrawGridLines(true);
        leftAxis.setGridColor(getResources().getColor(R.color.VeryLightGrey)); // Grid color
        leftAxis.setTextColor(Color.GRAY); // Number color

        YAxis rightAxis = getAxisRight();
        // Only the left axis carries values and grid lines.
        rightAxis.setEnabled(false);
    }

    /**
     * Re-enables and styles the legend that initialize hides: below the chart, centered,
     * horizontal and wrapping across lines. It returns the legend so the caller can set it up
     * further.
     */
    protected Legend createLegend() {

        Legend legend = getLegend();
        legend.setWordWrapEnabled(true);
        legend.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
        legend.setHorizontalAlignment(Legend.LegendHorizontalAlignment.CENTER);
        legend.setOrientation(Legend.LegendOrientation.HORIZONTAL);
        legend.setDrawInside(false);
        legend.setEnabled(true);

        return legend;
    }

    // =============================================================================================

    public int getSelectedDuration() {
        return mSelectedDuration;
    }

    /**
     * Does not redraw; the axis formatter picks up the new value the next time labels are
     * formatted.
     */
    public void setSelectedDuration(int selectedDuration) {
        mSelectedDuration = selectedDuration;
    }

    public int getLineColor() {
        return mLineColor;
    }

    public void setLineColor(int lineColor) {
        this.mLineColor = lineColor;
    }

    public float getLineWidth() {
        return mLineWidth;
    }

    public void setLineWidth(float mLineWidth) {
        this.mLineWidth = mLineWidth;
    }
}

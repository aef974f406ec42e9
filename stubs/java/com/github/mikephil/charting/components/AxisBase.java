/*
 * Stand-in for the chart library's axis base (com.github.mikephil.charting, not served here):
 * holds the styling and range the app sets on an x or y axis. Nothing is drawn from it.
 */
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.AxisValueFormatter;

public abstract class AxisBase {

    protected boolean mEnabled = true;
    protected int mTextColor;
    protected boolean mDrawAxisLine = true;
    protected boolean mDrawGridLines = true;
    protected int mLabelCount;
    protected boolean mForceLabels;
    protected AxisValueFormatter mValueFormatter;
    protected boolean mCustomAxisMin;
    protected boolean mCustomAxisMax;
    protected float mAxisMinimum;
    protected float mAxisMaximum;

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public void setTextColor(int color) {
        mTextColor = color;
    }

    public void setDrawAxisLine(boolean enabled) {
        mDrawAxisLine = enabled;
    }

    public void setDrawGridLines(boolean enabled) {
        mDrawGridLines = enabled;
    }

    /**
     * Stored as given; the library clamps the count to 2 through 25.
     */
    public void setLabelCount(int count, boolean force) {
        mLabelCount = count;
        mForceLabels = force;
    }

    public void setValueFormatter(AxisValueFormatter formatter) {
        mValueFormatter = formatter;
    }

    public void setAxisMinValue(float min) {
        mCustomAxisMin = true;
        mAxisMinimum = min;
    }

    public void setAxisMaxValue(float max) {
        mCustomAxisMax = true;
        mAxisMaximum = max;
    }

    public void resetAxisMinValue() {
        mCustomAxisMin = false;
    }

    public void resetAxisMaxValue() {
        mCustomAxisMax = false;
    }

    /**
     * Gives the last set value or 0; the library computes it from data when unset.
     */
    public float getAxisMaximum() {
        return mAxisMaximum;
    }
}

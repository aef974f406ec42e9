/*
 * Stand-in for the chart library's data set base (com.github.mikephil.charting, not served
 * here): the entries and label of one line or marker series, the axis it is plotted against and
 * its styling.
 */
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.components.YAxis;

import java.util.List;

public abstract class DataSet {

    protected List<Entry> mEntries;
    protected String mLabel;
    protected YAxis.AxisDependency mAxisDependency = YAxis.AxisDependency.LEFT;
    protected int mColor;
    protected boolean mDrawValues = true;

    public DataSet(List<Entry> entries, String label) {
        mEntries = entries;
        mLabel = label;
    }

    public void setAxisDependency(YAxis.AxisDependency dependency) {
        mAxisDependency = dependency;
    }

    public void setColor(int color) {
        mColor = color;
    }

    public void setDrawValues(boolean enabled) {
        mDrawValues = enabled;
    }

    /**
     * The smallest y of the entries, 0 when there are none.
     */
    public float getYMin() {
        float min = 0;
        for (int i = 0; i < mEntries.size(); i++) {
            float y = mEntries.get(i).getY();
            if (i == 0 || y < min) {
                min = y;
            }
        }
        return min;
    }

    /**
     * The largest y of the entries, 0 when there are none.
     */
    public float getYMax() {
        float max = 0;
        for (int i = 0; i < mEntries.size(); i++) {
            float y = mEntries.get(i).getY();
            if (i == 0 || y > max) {
                max = y;
            }
        }
        return max;
    }
}

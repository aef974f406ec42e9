/*
 * Stand-in for the chart library's y axis (com.github.mikephil.charting, not served here): one
 * for each side of a chart, holding grid colour, granularity and inversion besides what AxisBase
 * holds.
 */
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {

    protected AxisDependency mAxisDependency;
    protected int mGridColor;
    protected float mGranularity;
    protected boolean mGranularityEnabled;
    protected boolean mInverted;

    public YAxis(AxisDependency axisDependency) {
        mAxisDependency = axisDependency;
    }

    public void setGridColor(int color) {
        mGridColor = color;
    }

    public void setGranularity(float granularity) {
        mGranularity = granularity;
    }

    public void setGranularityEnabled(boolean enabled) {
        mGranularityEnabled = enabled;
    }

    public void setInverted(boolean inverted) {
        mInverted = inverted;
    }

    /**
     * The side of the chart an axis sits on, and the axis a data set is plotted against.
     */
    public enum AxisDependency {
        LEFT, RIGHT
    }
}

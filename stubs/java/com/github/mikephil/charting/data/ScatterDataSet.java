/*
 * Stand-in for the chart library's marker series (com.github.mikephil.charting, not served
 * here): holds the marker shape and size the app sets.
 */
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.charts.ScatterChart;

import java.util.List;

public class ScatterDataSet extends DataSet {

    protected ScatterChart.ScatterShape mScatterShape;
    protected float mScatterShapeSize;

    public ScatterDataSet(List<Entry> entries, String label) {
        super(entries, label);
    }

    public void setScatterShape(ScatterChart.ScatterShape shape) {
        mScatterShape = shape;
    }

    public void setScatterShapeSize(float size) {
        mScatterShapeSize = size;
    }
}

/*
 * Stand-in for the chart library's data base (com.github.mikephil.charting, not served here):
 * the series of one kind that a chart shows, with the y range they span.
 */
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

public abstract class ChartData<T extends DataSet> {

    protected List<T> mDataSets = new ArrayList<>();

    public void addDataSet(T dataSet) {
        mDataSets.add(dataSet);
    }

    List<T> getDataSets() {
        return mDataSets;
    }
}

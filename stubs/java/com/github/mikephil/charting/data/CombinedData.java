/*
 * Stand-in for the chart library's combined data (com.github.mikephil.charting, not served
 * here): the line and marker data of one chart, and the y range of all their series together.
 */
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

public class CombinedData {

    protected LineData mLineData;
    protected ScatterData mScatterData;

    public void setData(LineData data) {
        mLineData = data;
    }

    public void setData(ScatterData data) {
        mScatterData = data;
    }

    /**
     * The smallest y over the series that have entries, 0 when none has.
     */
    public float getYMin() {
        float min = 0;
        boolean first = true;
        for (DataSet dataSet : getDataSets()) {
            if (!dataSet.mEntries.isEmpty() && (first || dataSet.getYMin() < min)) {
                min = dataSet.getYMin();
                first = false;
            }
        }
        return min;
    }

    /**
     * The largest y over the series that have entries, 0 when none has.
     */
    public float getYMax() {
        float max = 0;
        boolean first = true;
        for (DataSet dataSet : getDataSets()) {
            if (!dataSet.mEntries.isEmpty() && (first || dataSet.getYMax() > max)) {
                max = dataSet.getYMax();
                first = false;
            }
        }
        return max;
    }

    protected List<DataSet> getDataSets() {
        List<DataSet> dataSets = new ArrayList<>();
        if (mLineData != null) {
            dataSets.addAll(mLineData.getDataSets());
        }
        if (mScatterData != null) {
            dataSets.addAll(mScatterData.getDataSets());
        }
        return dataSets;
    }
}

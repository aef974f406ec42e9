/*
 * Stand-in for the chart library's marker data (com.github.mikephil.charting, not served here):
 * the marker series of a chart.
 */
package com.github.mikephil.charting.data;

public class ScatterData extends ChartData<ScatterDataSet> {
}

/*
 * Stand-in for the chart library's line data (com.github.mikephil.charting, not served here):
 * the line series of a chart.
 */
package com.github.mikephil.charting.data;

public class LineData extends ChartData<LineDataSet> {
}

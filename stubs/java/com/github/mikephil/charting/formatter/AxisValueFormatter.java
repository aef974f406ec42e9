/*
 * Stand-in for the chart library's axis label formatter (com.github.mikephil.charting, not served
 * here). The app's chart views implement it; the stand-in charts only hold it.
 */
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.components.AxisBase;

public interface AxisValueFormatter {

    String getFormattedValue(float value, AxisBase axis);

    int getDecimalDigits();
}

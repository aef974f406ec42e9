/*
 * Stand-in for the chart library's marker chart (com.github.mikephil.charting, not served here).
 * The app uses only its marker shapes; the view itself draws nothing.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.view.View;

public class ScatterChart extends View {

    public ScatterChart(Context context) {
        super(context);
    }

    /**
     * The shape drawn for each entry of a marker series.
     */
    public enum ScatterShape {
        CHEVRON_UP, CHEVRON_DOWN, CIRCLE, TRIANGLE
    }
}

/*
 * Stand-in for the chart library's x axis (com.github.mikephil.charting, not served here): adds
 * the label position to what AxisBase holds.
 */
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {

    protected XAxisPosition mPosition;

    public void setPosition(XAxisPosition position) {
        mPosition = position;
    }

    public enum XAxisPosition {
        BOTTOM
    }
}

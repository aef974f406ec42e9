/*
 * Stand-in for the chart library's view port (com.github.mikephil.charting, not served here):
 * holds the zoom limits the app sets. The stand-in chart does not zoom.
 */
package com.github.mikephil.charting.utils;

public class ViewPortHandler {

    protected float mMaxScaleX;
    protected float mMaxScaleY;

    public void setMaximumScaleX(float scale) {
        mMaxScaleX = scale;
    }

    public void setMaximumScaleY(float scale) {
        mMaxScaleY = scale;
    }
}

/*
 * Stand-in for the chart library's data point (com.github.mikephil.charting, not served here):
 * one x, y pair. The app's charts put epoch milliseconds in x.
 */
package com.github.mikephil.charting.data;

public class Entry {

    protected float mX;
    protected float mY;

    public Entry(float x, float y) {
        mX = x;
        mY = y;
    }

    float getY() {
        return mY;
    }
}

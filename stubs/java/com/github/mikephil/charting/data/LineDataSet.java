/*
 * Stand-in for the chart library's line series (com.github.mikephil.charting, not served here):
 * holds the line styling the app sets.
 */
package com.github.mikephil.charting.data;

import java.util.List;

public class LineDataSet extends DataSet {

    protected int mFillAlpha;
    protected float mLineWidth;
    protected boolean mDrawCircles = true;
    protected Mode mMode;
    protected boolean mDrawHighlightIndicators;

    public LineDataSet(List<Entry> entries, String label) {
        super(entries, label);
    }

    public void setFillAlpha(int alpha) {
        mFillAlpha = alpha;
    }

    public void setLineWidth(float width) {
        mLineWidth = width;
    }

    public void setDrawCircles(boolean enabled) {
        mDrawCircles = enabled;
    }

    public void setMode(Mode mode) {
        mMode = mode;
    }

    public void setDrawHighlightIndicators(boolean enabled) {
        mDrawHighlightIndicators = enabled;
    }

    /**
     * How the line between two entries is drawn.
     */
    public enum Mode {
        HORIZONTAL_BEZIER
    }
}

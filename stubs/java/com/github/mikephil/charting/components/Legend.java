/*
 * Stand-in for the chart library's legend (com.github.mikephil.charting, not served here): holds
 * the layout the app sets. Nothing is drawn from it.
 */
package com.github.mikephil.charting.components;

public class Legend {

    protected boolean mEnabled = true;
    protected boolean mWordWrapEnabled;
    /**
     * These start null here; the library starts at bottom, left and horizontal, and its enums have
     * more values.
     */
    protected LegendVerticalAlignment mVerticalAlignment;
    protected LegendHorizontalAlignment mHorizontalAlignment;
    protected LegendOrientation mOrientation;
    protected boolean mDrawInside;

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public void setWordWrapEnabled(boolean enabled) {
        mWordWrapEnabled = enabled;
    }

    public void setVerticalAlignment(LegendVerticalAlignment alignment) {
        mVerticalAlignment = alignment;
    }

    public void setHorizontalAlignment(LegendHorizontalAlignment alignment) {
        mHorizontalAlignment = alignment;
    }

    public void setOrientation(LegendOrientation orientation) {
        mOrientation = orientation;
    }

    public void setDrawInside(boolean drawInside) {
        mDrawInside = drawInside;
    }

    public enum LegendVerticalAlignment {
        BOTTOM
    }

    public enum LegendHorizontalAlignment {
        CENTER
    }

    public enum LegendOrientation {
        HORIZONTAL
    }
}

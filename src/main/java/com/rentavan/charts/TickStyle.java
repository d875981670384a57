// Plain stand-in for a missing part of the chart library (com.rentavan.charts): written from its
// callers in this package and the app, it keeps the chart model and draws it plainly.
package com.rentavan.charts;

import android.graphics.Color;

/** Colour and size (in sp) of an axis' tick labels. */
public final class TickStyle {
    private int labelColor = Color.DKGRAY;
    private float labelTextSize = 12f;

    TickStyle() {
    }

    public int getLabelColor() {
        return labelColor;
    }

    public void setLabelColor(int color) {
        labelColor = color;
    }

    public float getLabelTextSize() {
        return labelTextSize;
    }

    public void setLabelTextSize(float size) {
        labelTextSize = size;
    }
}

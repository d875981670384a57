// Plain stand-in for a missing part of the chart library (com.rentavan.charts): written from its
// callers in this package and the app, it keeps the chart model and draws it plainly.
package com.rentavan.charts;

import android.graphics.Color;

/** Style of a {@link LineSeries}: line colour and width, and how its points are drawn. */
public final class LineSeriesStyle extends SeriesStyle {
    /**
     * The line is black and 1 wide until it is set or copied.
     */
    final StyleProperty<Integer> lineColor = new StyleProperty<>(Color.BLACK);
    final StyleProperty<Float> lineWidth = new StyleProperty<>(1f);
    /**
     * Point settings report their changes through this style, so editing a point style notifies
     * the same listeners as editing the line.
     */
    private final PointStyle pointStyle = new PointStyle(this);

    LineSeriesStyle() {
    }

    @Override
    void copyFrom(SeriesStyle other) {
        // The whole copy runs under the chart lock, so no reader sees a half-copied style.
        synchronized (ChartLock.lock) {
            // Base fields are copied first, then the line fields. The cast throws
            // ClassCastException if other is not a LineSeriesStyle.
            super.copyFrom(other);
            LineSeriesStyle otherStyle = (LineSeriesStyle) other;
            // assign is used rather than set, and no notifyChanged follows, so copying a style
            // fires no change.
            lineColor.assign(otherStyle.getLineColor());
            lineWidth.assign(otherStyle.getLineWidth());
            pointStyle.copyFrom(otherStyle.getPointStyle());
        }
    }

    public int getLineColor() {
        return lineColor.value;
    }

    /**
     * Each setter stores its value and notifies within one hold of the lock.
     */
    public void setLineColor(int color) {
        synchronized (ChartLock.lock) {
            lineColor.set(color);
            notifyChanged();
        }
    }

    public float getLineWidth() {
        return lineWidth.value;
    }

    public void setLineWidth(float width) {
        synchronized (ChartLock.lock) {
            lineWidth.set(width);
            notifyChanged();
        }
    }

    public PointStyle getPointStyle() {
        return pointStyle;
    }
}

// Plain stand-in for a missing part of the chart library (com.rentavan.charts): written from its
// callers in this package and the app, it keeps the chart model and draws it plainly.
package com.rentavan.charts;

import android.graphics.Color;

/** How the points of a line series are drawn: shown or not, outer and inner colour. */
public final class PointStyle {
    /**
     * This is the style whose listeners hear point changes, because the point style has none of
     * its own.
     */
    private final SeriesStyle parent;
    /**
     * Points are hidden by default and are drawn black with a white inside.
     */
    final StyleProperty<Boolean> pointsShown = new StyleProperty<>(false);
    final StyleProperty<Integer> color = new StyleProperty<>(Color.BLACK);
    final StyleProperty<Integer> innerColor = new StyleProperty<>(Color.WHITE);

    PointStyle(SeriesStyle parent) {
        this.parent = parent;
    }

    void copyFrom(PointStyle other) {
        // assign is used, not the setters, so copying notifies nothing. LineSeriesStyle.copyFrom
        // runs this under the chart lock.
        pointsShown.assign(other.arePointsShown());
        color.assign(other.getColor());
        innerColor.assign(other.getInnerColor());
    }

    public boolean arePointsShown() {
        return pointsShown.value;
    }

    /**
     * The value is stored and the parent notified within one hold of the lock, as in every setter
     * here.
     */
    public void setPointsShown(boolean shown) {
        synchronized (ChartLock.lock) {
            pointsShown.set(shown);
            parent.notifyChanged();
        }
    }

    public int getColor() {
        return color.value;
    }

    public void setColor(int newColor) {
        synchronized (ChartLock.lock) {
            color.set(newColor);
            parent.notifyChanged();
        }
    }

    public int getInnerColor() {
        return innerColor.value;
    }

    public void setInnerColor(int newColor) {
        synchronized (ChartLock.lock) {
            innerColor.set(newColor);
            parent.notifyChanged();
        }
    }
}

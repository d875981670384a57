// Plain stand-in for a missing part of the chart library (com.rentavan.charts): written from its
// callers in this package and the app, it keeps the chart model and draws it plainly.
package com.rentavan.charts;

import android.graphics.Color;

/** Style of a {@link CandlestickSeries}: the body colour and the outline colour. */
public final class CandlestickSeriesStyle extends SeriesStyle {
    /**
     * Both colours start as black and change only through copyFrom.
     */
    final StyleProperty<Integer> risingColor = new StyleProperty<>(Color.BLACK);
    final StyleProperty<Integer> outlineColor = new StyleProperty<>(Color.BLACK);

    CandlestickSeriesStyle() {
    }

    @Override
    void copyFrom(SeriesStyle other) {
        // The chart lock is held over the base copy and both colours, so code that takes the same
        // lock never sees a half-copied style.
        synchronized (ChartLock.lock) {
            super.copyFrom(other);
            // Throws ClassCastException if the other style is not a candlestick style.
            CandlestickSeriesStyle otherStyle = (CandlestickSeriesStyle) other;
            risingColor.assign(otherStyle.getRisingColor());
            outlineColor.assign(otherStyle.getOutlineColor());
        }
    }

    public int getRisingColor() {
        return risingColor.value;
    }

    public int getOutlineColor() {
        return outlineColor.value;
    }
}

// Plain stand-in for a missing part of the chart library (com.rentavan.charts): written from its
// callers in this package and the app, it keeps the chart model and draws it plainly.
package com.rentavan.charts;

/** A candlestick's body is as thick as a bar; its wick is an eighth of that, at least one pixel. */
final class CandlestickSizeManager extends BarSizeManager {
    CandlestickSizeManager(BarColumnSeries<?> series) {
        super(series);
    }

    float wickThickness(RenderContext context) {
        return Math.max(1f, barThickness(context) / 8f);
    }
}

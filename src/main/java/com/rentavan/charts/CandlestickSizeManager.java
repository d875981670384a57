// Plain stand-in for a missing part of the chart library (com.rentavan.charts): written from its
// callers in this package and the app, it keeps the chart model and draws it plainly.
package com.rentavan.charts;

/** A candlestick's body is as thick as a bar along the x axis. */
final class CandlestickSizeManager extends BarSizeManager {
    CandlestickSizeManager(BarColumnSeries<?> series) {
        // The thickness rule is inherited unchanged, so the body follows the bar width ratio and
        // the category axis of the series' orientation.
        super(series);
    }
}

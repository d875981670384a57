// Plain stand-in for a missing part of the chart library (com.rentavan.charts): written from its
// callers in this package and the app, it keeps the chart model and draws it plainly.
package com.rentavan.charts;

/** Layout handler of a candlestick series: its ranges follow its points and its stack is laid out anew. */
final class CandlestickLayoutHandler extends LayoutHandler {
    CandlestickLayoutHandler(BarColumnSeries<?> series) {
        // Adds nothing to LayoutHandler; it only hands the candlestick series up.
        super(series);
    }
}

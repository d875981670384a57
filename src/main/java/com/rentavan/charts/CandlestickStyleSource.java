// Plain stand-in for a missing part of the chart library (com.rentavan.charts): written from its
// callers in this package and the app, it keeps the chart model and draws it plainly.
package com.rentavan.charts;

/** Starting style of a {@link CandlestickSeries}: the first colour of the default palette. */
final class CandlestickStyleSource implements StyleSource<CandlestickSeriesStyle> {
    @Override
    public CandlestickSeriesStyle getStyle() {
        // Index 0 of the default lookup with the flag off, asked again on every call.
        return StyleLookup.DEFAULT.getCandlestickStyle(0, false);
    }
}

// Plain stand-in for a missing part of the chart library (com.rentavan.charts): written from its
// callers in this package and the app, it keeps the chart model and draws it plainly.
package com.rentavan.charts;

/** Starting style of a {@link BarSeries}: the first colour of the default palette. */
final class BarStyleSource implements StyleSource<BarSeriesStyle> {
    @Override
    public BarSeriesStyle getStyle() {
        // Index 0 of the default lookup with the flag off; each call asks the lookup for the style
        // again.
        return StyleLookup.DEFAULT.getBarStyle(0, false);
    }
}

// Plain stand-in for a missing part of the chart library (com.rentavan.charts): written from its
// callers in this package and the app, it keeps the chart model and draws it plainly.
package com.rentavan.charts;

/** Style of a {@link ColumnSeries}: vertical bars. */
public final class ColumnSeriesStyle extends BarColumnSeriesStyle {
    ColumnSeriesStyle() {
        // This passes HORIZONTAL, the same orientation ColumnSeries gives its series, so the style
        // and the series agree on the category direction.
        super(Series.Orientation.HORIZONTAL);
    }
}

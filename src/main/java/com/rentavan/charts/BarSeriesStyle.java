// Plain stand-in for a missing part of the chart library (com.rentavan.charts): written from its
// callers in this package and the app, it keeps the chart model and draws it plainly.
package com.rentavan.charts;

/** Style of a {@link BarSeries}: horizontal bars. */
public final class BarSeriesStyle extends BarColumnSeriesStyle {
    BarSeriesStyle() {
        // A VERTICAL series orientation makes BarSizeManager measure thickness along the y axis,
        // which gives sideways bars.
        super(Series.Orientation.VERTICAL);
    }
}

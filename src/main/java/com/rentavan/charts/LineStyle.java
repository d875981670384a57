// Plain stand-in for a missing part of the chart library (com.rentavan.charts): written from its
// callers in this package and the app, it keeps the chart model and draws it plainly.
package com.rentavan.charts;

/** Outline colours and width of a style. */
interface LineStyle {
    /**
     * The colours are packed ints, and the width is a float like LineSeriesStyle's line width.
     */
    int getLineColor();

    int getLineColorBelowBaseline();

    float getLineWidth();
}

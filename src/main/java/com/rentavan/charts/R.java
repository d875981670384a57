// Plain stand-in for a missing part of the chart library (com.rentavan.charts): written from its
// callers in this package and the app, it keeps the chart model and draws it plainly.
package com.rentavan.charts;

/**
 * The chart's own resource ids. Its strings are linked into the app's resources, so each id here
 * is the app's id for the same name.
 */
final class R {
    private R() {
    }

    static final class string {
        static final int CandlestickSeriesBaselineNotApplicable =
                com.galbetra.babynursing.R.string.CandlestickSeriesBaselineNotApplicable;

        private string() {
        }
    }
}

// Plain stand-in for a missing part of the chart library (com.rentavan.charts): written from its
// callers in this package and the app, it keeps the chart model and draws it plainly.
package com.rentavan.charts;

/** What a series learns from the chart it is added to: its view and the shared layout. */
final class ChartContext {
    /**
     * The view the series is drawn in and tells of its changes.
     */
    final ChartView chartView;
    /**
     * The one layout object the chart shares with all its series.
     */
    final SeriesLayout layout;

    ChartContext(ChartView chartView, SeriesLayout layout) {
        this.chartView = chartView;
        this.layout = layout;
    }
}

// Plain stand-in for a missing part of the chart library (com.rentavan.charts): written from its
// callers in this package and the app, it keeps the chart model and draws it plainly.
package com.rentavan.charts;

/**
 * Keeps a series' own x and y ranges in step with its points, and marks the chart's shared layout
 * for a new stacking pass.
 */
class LayoutHandler {
    final CartesianSeries<?> series;

    LayoutHandler(CartesianSeries<?> series) {
        this.series = series;
    }

    void refresh() {
        // The work runs under the chart lock, so the points array and the ranges are not swapped
        // while they are recomputed.
        synchronized (ChartLock.lock) {
            NumberRange xRange = series.getXRange();
            NumberRange yRange = series.getYRange();
            // The ranges are reset, not widened, so points removed from the adapter stop counting;
            // with no points, both ranges stay empty.
            xRange.reset();
            yRange.reset();
            for (InternalDataPoint point : series.dataPointStore.points) {
                xRange.include(point.x);
                yRange.include(point.y);
            }
            SeriesLayout layout = series.layout;
            if (layout != null) {
                // The layout is null before the series is attached, and then there is no shared
                // layout to invalidate.
                layout.invalidateLayout();
            }
        }
    }
}

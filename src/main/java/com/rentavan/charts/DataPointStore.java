// Plain stand-in for a missing part of the chart library (com.rentavan.charts): written from its
// callers in this package and the app, it keeps the chart model and draws it plainly.
package com.rentavan.charts;

import java.util.Date;

/**
 * The points of a series taken from its adapter. A Number is its own value, a Date its time in
 * milliseconds, and any other value (a category name) is placed at the point's index.
 */
final class DataPointStore {
    /**
     * The store starts as an empty array, not null, so a series with no adapter simply has zero
     * points.
     */
    InternalDataPoint[] points = new InternalDataPoint[0];

    DataPointStore() {
    }

    DataPointStore(DataAdapter<?, ?> adapter) {
        if (adapter == null) {
            // A null adapter keeps the empty array.
            return;
        }
        // The store works on the adapter's snapshot, so later adapter changes reach it only when
        // the series reloads.
        java.util.List<Data> data = adapter.getDataPointsForDisplay();
        points = new InternalDataPoint[data.size()];
        for (int i = 0; i < points.length; i++) {
            Data d = data.get(i);
            // For example, x values "Mon" and "Tue" with y values 4 and 9 become points at x 0 and
            // 1, which are their indices, and y 4 and 9.
            points[i] = new InternalDataPoint(d, i, valueOf(d.getX(), i), valueOf(d.getY(), i));
        }
    }

    private static double valueOf(Object value, int index) {
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof Date) {
            return ((Date) value).getTime();
        }
        return index;
    }

    void setPointSelected(boolean selected, int index) {
        // Points are matched on their adapter index, not their array slot, and all other points
        // keep their selection.
        for (InternalDataPoint point : points) {
            if (point.index == index) {
                point.selected = selected;
            }
        }
    }

    /** Index of the selected point, or -1. */
    int selectedIndex() {
        // If several points are selected, the first in array order wins.
        for (InternalDataPoint point : points) {
            if (point.selected) {
                return point.index;
            }
        }
        return -1;
    }
}

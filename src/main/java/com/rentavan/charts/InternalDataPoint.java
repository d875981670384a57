// Plain stand-in for a missing part of the chart library (com.rentavan.charts): written from its
// callers in this package and the app, it keeps the chart model and draws it plainly.
package com.rentavan.charts;

/**
 * A data point as the chart handles it: x and y as numbers, the screen position along each axis
 * (in axis units, before scaling to pixels), its index in the adapter and whether it is selected.
 */
final class InternalDataPoint {
    /**
     * This is the adapter's own object that the point was built from.
     */
    final Data source;
    final int index;
    double x;
    double y;
    /**
     * Screen positions start equal to the data values, and positionPoints then sets them, as
     * LineSeries copies x and y back in.
     */
    double screenX;
    double screenY;
    /**
     * This is set by the selection calls and carried over a reload by the point's index.
     */
    boolean selected;

    InternalDataPoint(Data source, int index, double x, double y) {
        this.source = source;
        this.index = index;
        this.x = x;
        this.y = y;
        this.screenX = x;
        this.screenY = y;
    }
}

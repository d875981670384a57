// Plain stand-in for a missing part of the chart library (com.rentavan.charts): written from its
// callers in this package and the app, it keeps the chart model and draws it plainly.
package com.rentavan.charts;

/** A data point with an x of type Tx and a y of type Ty. */
public class DataPoint<Tx, Ty> implements Data {
    private final Tx x;
    private final Ty y;

    /**
     * A null x or y is stored as given, and DataPointStore then places that point at its index.
     */
    public DataPoint(Tx x, Ty y) {
        this.x = x;
        this.y = y;
    }

    @Override
    public Tx getX() {
        return x;
    }

    @Override
    public Ty getY() {
        return y;
    }

    @Override
    public String toString() {
        // This prints as, for example, (3, 7.5).
        return "(" + x + ", " + y + ")";
    }
}

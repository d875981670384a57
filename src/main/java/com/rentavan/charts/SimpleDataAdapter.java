// Plain stand-in for a missing part of the chart library (com.rentavan.charts): written from its
// callers in this package and the app, it keeps the chart model and draws it plainly.
package com.rentavan.charts;

import java.util.Collection;

/** A data adapter filled by the app, one point or many at a time. */
public class SimpleDataAdapter<Tx, Ty> extends DataAdapter<Tx, Ty> {

    public SimpleDataAdapter() {
    }

    public void add(DataPoint<Tx, Ty> point) {
        synchronized (ChartLock.lock) {
            data.add(point);
        }
        fireUpdate();
    }

    public void addAll(Collection<? extends Data> points) {
        synchronized (ChartLock.lock) {
            data.addAll(points);
        }
        fireUpdate();
    }
}

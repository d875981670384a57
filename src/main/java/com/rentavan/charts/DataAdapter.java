// Plain stand-in for a missing part of the chart library (com.rentavan.charts): written from its
// callers in this package and the app, it keeps the chart model and draws it plainly.
package com.rentavan.charts;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The data of a series, in order. The series using the adapter reload their points whenever it
 * changes.
 */
public abstract class DataAdapter<Tx, Ty> {
    /**
     * Subclasses in this package fill this list. The public readers take ChartLock.lock, the one
     * lock the whole chart model shares.
     */
    final List<Data> data = new ArrayList<>();
    /**
     * These are the series to reload on change; addObserver keeps each one at most once.
     */
    private final List<Series<?>> observers = new ArrayList<>();

    DataAdapter() {
    }

    public Data get(int index) {
        synchronized (ChartLock.lock) {
            return data.get(index);
        }
    }

    /** A snapshot of the points, in order. */
    public List<Data> getDataPointsForDisplay() {
        synchronized (ChartLock.lock) {
            // The list is a copy wrapped read-only, so callers can iterate it after the lock is
            // released while the adapter goes on changing.
            return Collections.unmodifiableList(new ArrayList<>(data));
        }
    }

    void addObserver(Series<?> series) {
        synchronized (ChartLock.lock) {
            if (!observers.contains(series)) {
                observers.add(series);
            }
        }
    }

    void removeObserver(Series<?> series) {
        synchronized (ChartLock.lock) {
            observers.remove(series);
        }
    }

    void fireUpdate() {
        List<Series<?>> toNotify;
        synchronized (ChartLock.lock) {
            // Observers are copied under the lock and notified outside it, so a series may add or
            // remove observers while it reloads without disturbing this loop.
            toNotify = new ArrayList<>(observers);
        }
        for (Series<?> series : toNotify) {
            series.reloadData();
        }
    }
}

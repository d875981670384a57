// Plain stand-in for a missing part of the chart library (com.rentavan.charts): written from its
// callers in this package and the app, it keeps the chart model and draws it plainly.
package com.rentavan.charts;

/** The one lock that guards series, styles and data points while they change. */
final class ChartLock {
    /**
     * Static, so every chart in the process shares this one lock.
     */
    static final Object lock = new Object();

    private ChartLock() {
    }
}

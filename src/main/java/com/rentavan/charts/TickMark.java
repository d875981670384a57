// Plain stand-in for a missing part of the chart library (com.rentavan.charts): written from its
// callers in this package and the app, it keeps the chart model and draws it plainly.
package com.rentavan.charts;

/** A tick of an axis: its value and label. */
public final class TickMark {

    /** What stays shown of a tick at the ends of an axis. */
    public enum ClippingMode {
        TICKS_AND_LABELS_PERSIST
    }

    final double value;
    final String label;

    TickMark(double value, String label) {
        this.value = value;
        this.label = label;
    }
}

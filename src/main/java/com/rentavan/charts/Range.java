// Plain stand-in for a missing part of the chart library (com.rentavan.charts): written from its
// callers in this package and the app, it keeps the chart model and draws it plainly.
package com.rentavan.charts;

/** A span of axis values. */
public abstract class Range<T> {

    /**
     * Only classes in this package can extend Range.
     */
    Range() {
    }

    /** A new range with the same bounds. */
    abstract Range<T> copy();

    /** Whether the range holds no value at all. */
    abstract boolean holdsNoValue();

    /**
     * A null range counts as empty, so callers can pass an unset range without their own null
     * check.
     */
    static boolean isEmpty(Range<?> range) {
        return range == null || range.holdsNoValue();
    }
}

// Plain stand-in for a missing part of the chart library (com.rentavan.charts): written from its
// callers in this package and the app, it keeps the chart model and draws it plainly.
package com.rentavan.charts;

/**
 * A range of numbers from min to max. A new NumberRange() holds nothing until values are included.
 * It prints as "[min - max]".
 */
public class NumberRange extends Range<Double> {
    /**
     * min above max marks an empty range. reset uses the infinities, so the first include sets
     * both bounds.
     */
    double min;
    double max;

    public NumberRange() {
        reset();
    }

    /**
     * The bounds are taken as given with no check, so a min above max makes an empty range.
     */
    public NumberRange(double min, double max) {
        this.min = min;
        this.max = max;
    }

    /** Empties the range. */
    void reset() {
        min = Double.POSITIVE_INFINITY;
        max = Double.NEGATIVE_INFINITY;
    }

    /** Stretches the range so it holds the value; NaN is ignored. */
    void include(double value) {
        if (Double.isNaN(value)) {
            return;
        }
        if (value < min) {
            min = value;
        }
        // This is not an else-if because the first value after reset must set both min and max.
        if (value > max) {
            max = value;
        }
    }

    /** The span of the range, 0 when it is empty or a single value. */
    double getScale() {
        // For example, [2 - 7] gives 5. An empty range gives 0 rather than negative infinity.
        return holdsNoValue() ? 0 : max - min;
    }

    @Override
    Range<Double> copy() {
        return new NumberRange(min, max);
    }

    @Override
    boolean holdsNoValue() {
        // <= is negated so that a NaN bound also counts as empty.
        return !(min <= max);
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof NumberRange)) {
            return false;
        }
        NumberRange range = (NumberRange) other;
        // Double.compare treats NaN as equal to NaN and tells 0.0 from -0.0, in step with
        // Double.hashCode.
        return Double.compare(min, range.min) == 0 && Double.compare(max, range.max) == 0;
    }

    @Override
    public int hashCode() {
        return Double.hashCode(min) * 31 + Double.hashCode(max);
    }

    @Override
    public String toString() {
        // An empty range prints as [Infinity - -Infinity].
        return "[" + min + " - " + max + "]";
    }
}

// Plain stand-in for a missing part of the chart library (com.rentavan.charts): written from its
// callers in this package and the app, it keeps the chart model and draws it plainly.
package com.rentavan.charts;

import java.util.ArrayList;
import java.util.List;

/** An axis of numbers. Ticks sit at the major tick frequency, or at about five round steps. */
public class NumberAxis extends Axis<Double, Double> {

    public NumberAxis() {
        // This axis has no default range.
        super(null);
    }

    public NumberAxis(NumberRange defaultRange) {
        super(defaultRange);
    }

    @Override
    List<TickMark> getTickMarks() {
        Double frequency = getMajorTickFrequency();
        // A missing, zero or negative frequency falls back to a round step near a fifth of the
        // visible span. For example, a span of 37 gives a rough step of 7.4, which rounds to 10.
        double step = frequency != null && frequency > 0 ? frequency : roundStep(visibleRange.getScale() / 5);
        List<TickMark> marks = new ArrayList<>();
        for (double value : tickValues(step)) {
            marks.add(new TickMark(value, label(value)));
        }
        return marks;
    }

    /** 1, 2 or 5 times a power of ten, at least the given step. */
    static double roundStep(double rough) {
        // The negated test also catches NaN, which fails every comparison, as well as zero and
        // negative values.
        if (!(rough > 0)) {
            return 1;
        }
        // For example, rough 7.4 gives power 1 and fraction 7.4, so nice is 10 and the step is 10.
        // Rough 0.03 gives power 0.01 and fraction 3, so the step is 0.05.
        double power = Math.pow(10, Math.floor(Math.log10(rough)));
        double fraction = rough / power;
        double nice = fraction <= 1 ? 1 : fraction <= 2 ? 2 : fraction <= 5 ? 5 : 10;
        return nice * power;
    }

    private static String label(double value) {
        // Whole numbers, within 1e-9, print with no decimals. Others print with two decimals and
        // trailing zeros cut, so 2.50 becomes 2.5.
        if (Math.abs(value - Math.rint(value)) < 1e-9) {
            return String.valueOf((long) Math.rint(value));
        }
        return String.format(java.util.Locale.US, "%.2f", value).replaceAll("0+$", "");
    }
}

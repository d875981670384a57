// Plain stand-in for a missing part of the chart library (com.rentavan.charts): written from its
// callers in this package and the app, it keeps the chart model and draws it plainly.
package com.rentavan.charts;

import java.util.ArrayList;
import java.util.List;

/**
 * An axis of categories: the n-th point of a series sits at n, and the tick there is labelled with
 * that point's value (its category name), taken from the first series that has one.
 */
public class CategoryAxis extends Axis<Double, Double> {

    public CategoryAxis(NumberRange defaultRange) {
        super(defaultRange);
    }

    @Override
    List<TickMark> getTickMarks() {
        Double frequency = getMajorTickFrequency();
        // The frequency is rounded to a whole step of at least 1: 2.6 gives 3, 0.3 gives 1, and
        // null or non-positive gives 1.
        double step = frequency != null && frequency > 0 ? Math.max(1, Math.rint(frequency)) : 1;
        List<TickMark> marks = new ArrayList<>();
        for (double value : tickValues(step)) {
            // Tick values are rounded to the nearest index, so 2.9999 reads category 3.
            String label = categoryAt((int) Math.rint(value));
            // Positions with no category, such as past the last point, get no tick at all.
            if (label != null) {
                marks.add(new TickMark(value, label));
            }
        }
        return marks;
    }

    private String categoryAt(int index) {
        ChartView view = chart;
        // Detached axes and negative indices have no category.
        if (view == null || index < 0) {
            return null;
        }
        for (Series<?> series : view.getSeries()) {
            InternalDataPoint[] points = series.dataPointStore.points;
            // Hidden series and series too short for the index are skipped, so the first visible
            // series long enough names the category.
            if (!series.isHidden() && index < points.length) {
                // The x axis takes the point's source x and the y axis its source y;
                // String.valueOf turns a null value into "null".
                Object value = isXAxis() ? points[index].source.getX() : points[index].source.getY();
                return String.valueOf(value);
            }
        }
        return null;
    }
}

// Plain stand-in for a missing part of the chart library (com.rentavan.charts): written from its
// callers in this package and the app, it keeps the chart model and draws it plainly.
package com.rentavan.charts;

/**
 * A bar is as thick as its series' bar width (in axis units) along the axis its categories run
 * on: the x axis for columns, the y axis for sideways bars.
 */
class BarSizeManager extends SizeManager {
    /**
     * The series whose orientation and bar width ratio set the thickness.
     */
    final BarColumnSeries<?> series;

    BarSizeManager(BarColumnSeries<?> series) {
        this.series = series;
    }

    @Override
    float barThickness(RenderContext context) {
        // A HORIZONTAL series lays its categories along x; any other orientation uses y.
        Axis<?, ?> categoryAxis = series.getOrientation() == Series.Orientation.HORIZONTAL ? context.xAxis : context.yAxis;
        // Ratio times pixels per axis unit: a ratio of 0.8 at 50 pixels per unit gives 40 pixels.
        return (float) (series.getBarWidthRatio() * context.pixelsPerUnit(categoryAxis));
    }
}

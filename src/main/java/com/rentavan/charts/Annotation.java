// Plain stand-in for a missing part of the chart library (com.rentavan.charts): written from its
// callers in this package and the app, it keeps the chart model and draws it plainly.
package com.rentavan.charts;

import android.view.View;

/** A view shown on the chart at an x and y value of two axes. */
public final class Annotation {
    /**
     * Kept so the chart can be asked for a new layout when either value changes.
     */
    private final ChartView chart;
    private final View view;
    /**
     * Values are plain Objects and are not checked against xAxis or yAxis here.
     */
    private Object xValue;
    private Object yValue;
    /**
     * The axes are fixed at creation; only the values can change afterwards.
     */
    final Axis<?, ?> xAxis;
    final Axis<?, ?> yAxis;

    /**
     * Package-private, so annotations are created only inside com.rentavan.charts.
     */
    Annotation(ChartView chart, View view, Object xValue, Object yValue, Axis<?, ?> xAxis, Axis<?, ?> yAxis) {
        this.chart = chart;
        this.view = view;
        this.xValue = xValue;
        this.yValue = yValue;
        this.xAxis = xAxis;
        this.yAxis = yAxis;
    }

    public View getView() {
        return view;
    }

    public Object getXValue() {
        return xValue;
    }

    public void setXValue(Object value) {
        xValue = value;
        // The new position shows only after the chart's next layout pass.
        chart.requestLayout();
    }

    public Object getYValue() {
        return yValue;
    }

    public void setYValue(Object value) {
        yValue = value;
        chart.requestLayout();
    }
}

// Plain stand-in for a missing part of the chart library (com.rentavan.charts): written from its
// callers in this package and the app, it keeps the chart model and draws it plainly.
package com.rentavan.charts;

import java.util.List;

/** A chart: its series, its x and y axis, its annotations and its listeners. */
public interface ShinobiChart {

    /** Told when a series or, by a tap, one of its points is selected. */
    interface OnSeriesSelectionListener {
        void onSeriesSelectionStateChanged(Series<?> series);

        void onPointSelectionStateChanged(Series<?> series, int index);
    }

    /** Told when the range an axis shows changes. */
    interface OnAxisRangeChangeListener {
        void onAxisRangeChange(Axis<?, ?> axis);
    }

    void addSeries(Series<?> series);

    void removeSeries(Series<?> series);

    /** A copy of the chart's series, in the order they were added. */
    List<Series<?>> getSeries();

    Axis<?, ?> getXAxis();

    void setXAxis(Axis<?, ?> axis);

    Axis<?, ?> getYAxis();

    void setYAxis(Axis<?, ?> axis);

    void removeXAxis(Axis<?, ?> axis);

    void removeYAxis(Axis<?, ?> axis);

    /** Recomputes the axes' ranges and draws the chart again. */
    void redrawChart();

    void setHidden(List<? extends Series<?>> series, boolean hidden);

    AnnotationsManager getAnnotationsManager();

    void setOnSeriesSelectionListener(OnSeriesSelectionListener listener);

    void setOnAxisRangeChangeListener(OnAxisRangeChangeListener listener);
}

// Plain stand-in for a missing part of the chart library (com.rentavan.charts): written from its
// callers in this package and the app, it keeps the chart model and draws it plainly.
package com.rentavan.charts;

import android.graphics.RectF;

/** The plot area in pixels and the axes that map values into it. */
final class RenderContext {
    final RectF plot;
    final Axis<?, ?> xAxis;
    final Axis<?, ?> yAxis;
    final float density;

    RenderContext(RectF plot, Axis<?, ?> xAxis, Axis<?, ?> yAxis, float density) {
        this.plot = plot;
        this.xAxis = xAxis;
        this.yAxis = yAxis;
        this.density = density;
    }

    /** Pixels per axis unit along the axis. */
    double pixelsPerUnit(Axis<?, ?> axis) {
        double span = axis.visibleRange.getScale();
        // An empty or single-value range would divide by zero, so every value maps to the plot's
        // left or bottom edge instead.
        if (span == 0) {
            return 0;
        }
        // For example, an x range of 0 to 10 over a plot 500 px wide gives 50 px per unit.
        return (axis.isXAxis() ? plot.width() : plot.height()) / span;
    }

    float toPixelX(double value) {
        // For example, value 4 with min 0 at 50 px per unit lands 200 px right of plot.left.
        return (float) (plot.left + (value - xAxis.visibleRange.min) * pixelsPerUnit(xAxis));
    }

    float toPixelY(double value) {
        // The offset is subtracted from the bottom because canvas y grows downward, so larger
        // values sit higher.
        return (float) (plot.bottom - (value - yAxis.visibleRange.min) * pixelsPerUnit(yAxis));
    }
}

// Plain stand-in for a missing part of the chart library (com.rentavan.charts): written from its
// callers in this package and the app, it keeps the chart model and draws it plainly.
package com.rentavan.charts;

import android.graphics.Color;
import android.graphics.drawable.Drawable;

/** A line series: a line through its points in x order of the adapter. */
public final class LineSeries extends CartesianSeries<LineSeriesStyle> {

    public LineSeries() {
        // The series starts with the palette's first unselected line style, and the selected style
        // comes from the same palette.
        super(Orientation.HORIZONTAL, () -> StyleLookup.DEFAULT.getLineStyle(0, false));
        // Unlike ColumnSeries, it sets no bar size manager and no grow animations.
        this.layoutHandler = new LayoutHandler(this);
        setStyle(styleSource.getStyle());
        setSelectedStyle(StyleLookup.DEFAULT.getLineStyle(0, true));
    }

    @Override
    LineSeriesStyle createStyle(StyleLookup lookup, int styleMask, boolean useDefaults) {
        return lookup.getLineStyle(styleMask, useDefaults);
    }

    @Override
    SeriesRenderer createRenderer() {
        return new SeriesRenderer.LineRenderer();
    }

    @Override
    void positionPoints(Axis<?, ?> axis) {
        synchronized (ChartLock.lock) {
            for (InternalDataPoint point : dataPointStore.points) {
                if (axis.isXAxis()) {
                    point.screenX = point.x;
                } else {
                    point.screenY = point.y;
                }
            }
        }
    }

    @Override
    Drawable createSeriesDrawable(float strokeWidth) {
        if (defaultStyle.isHidden()) {
            return new EmptyDrawable();
        }
        // The swatch is built from a transparent colour, the style's line colour and the given
        // stroke width.
        return new SeriesFillDrawable(Color.TRANSPARENT, defaultStyle.getLineColor(), strokeWidth);
    }
}

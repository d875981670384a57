// Plain stand-in for a missing part of the chart library (com.rentavan.charts): written from its
// callers in this package and the app, it keeps the chart model and draws it plainly.
package com.rentavan.charts;

import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;

/** Paints a series' positioned points: as a line through them, or as bars from the baseline. */
final class SeriesPainter {

    /** Which points to paint: the series' current points. */
    enum PointSource {
        CURRENT
    }

    private SeriesPainter() {
    }

    /** A line through the points, with a dot at each point when the style shows points. */
    static void paintSeries(CartesianSeries<?> series, RenderTarget target, RenderContext context,
                            boolean animating, InternalDataPoint[] points) {
        SeriesStyle style = series.defaultStyle;
        int lineColor = Color.BLACK;
        float lineWidth = 1f;
        PointStyle pointStyle = null;
        if (style instanceof LineSeriesStyle) {
            lineColor = ((LineSeriesStyle) style).getLineColor();
            lineWidth = ((LineSeriesStyle) style).getLineWidth();
            pointStyle = ((LineSeriesStyle) style).getPointStyle();
        } else if (style instanceof CandlestickSeriesStyle) {
            lineColor = ((CandlestickSeriesStyle) style).getOutlineColor();
        }
        Paint stroke = series.renderer.strokePaint;
        stroke.setColor(lineColor);
        stroke.setStrokeWidth(lineWidth * context.density);
        Path path = new Path();
        for (int i = 0; i < points.length; i++) {
            float x = context.toPixelX(points[i].screenX);
            float y = context.toPixelY(points[i].screenY);
            if (i == 0) {
                path.moveTo(x, y);
            } else {
                path.lineTo(x, y);
            }
        }
        target.path(path, stroke);

        if (pointStyle != null && pointStyle.arePointsShown()) {
            Paint fill = series.renderer.fillPaint;
            for (InternalDataPoint point : points) {
                float x = context.toPixelX(point.screenX);
                float y = context.toPixelY(point.screenY);
                float radius = (point.selected ? 6f : 4f) * context.density;
                fill.setShader(null);
                fill.setColor(pointStyle.getColor());
                target.circle(x, y, radius, fill);
                fill.setColor(pointStyle.getInnerColor());
                target.circle(x, y, radius / 2, fill);
            }
        }
    }

    /** A bar per point from the baseline to its value; a selected point takes the selected style. */
    static void paintBars(BarColumnSeries<?> series, RenderTarget target, RenderContext context,
                          boolean animating, InternalDataPoint[] points) {
        float half = series.sizeManager.barThickness(context) / 2f;
        boolean columns = series.getOrientation() == Series.Orientation.HORIZONTAL;
        double baseline = columns ? series.getYBaselineCoordinate() : series.getBaselineCoordinate();
        Paint fill = series.renderer.fillPaint;
        Paint stroke = series.renderer.strokePaint;
        for (InternalDataPoint point : points) {
            SeriesStyle chosen = point.selected && series.selectedStyle != null ? series.selectedStyle : series.defaultStyle;
            if (!(chosen instanceof BarColumnSeriesStyle)) {
                continue;
            }
            BarColumnSeriesStyle style = (BarColumnSeriesStyle) chosen;
            RectF rect;
            boolean below;
            if (columns) {
                float x = context.toPixelX(point.screenX);
                float top = context.toPixelY(point.screenY);
                float base = context.toPixelY(baseline);
                rect = new RectF(x - half, Math.min(top, base), x + half, Math.max(top, base));
                below = point.screenY < baseline;
            } else {
                float y = context.toPixelY(point.screenY);
                float end = context.toPixelX(point.screenX);
                float base = context.toPixelX(baseline);
                rect = new RectF(Math.min(end, base), y - half, Math.max(end, base), y + half);
                below = point.screenX < baseline;
            }
            SeriesStyle.FillStyle fillStyle = style.getFillStyle();
            if (fillStyle != SeriesStyle.FillStyle.NONE) {
                int color = below ? style.getAreaColorBelowBaseline() : style.getAreaColor();
                fill.setColor(color);
                if (fillStyle == SeriesStyle.FillStyle.GRADIENT) {
                    int end = below ? style.getAreaColorGradientBelowBaseline() : style.getAreaColorGradient();
                    fill.setShader(columns
                            ? new LinearGradient(0, rect.top, 0, rect.bottom, color, end, Shader.TileMode.CLAMP)
                            : new LinearGradient(rect.right, 0, rect.left, 0, color, end, Shader.TileMode.CLAMP));
                } else {
                    fill.setShader(null);
                }
                target.rect(rect, fill);
            }
            if (style.isLineShown()) {
                stroke.setColor(below ? style.getLineColorBelowBaseline() : style.getLineColor());
                stroke.setStrokeWidth(style.getLineWidth() * context.density);
                target.rect(rect, stroke);
            }
        }
    }
}

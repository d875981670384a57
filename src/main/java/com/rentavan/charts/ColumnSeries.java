// Plain stand-in for a missing part of the chart library (com.rentavan.charts): written from its
// callers in this package and the app, it keeps the chart model and draws it plainly.
package com.rentavan.charts;

import android.graphics.drawable.Drawable;

/** A column series: a vertical bar per point, its categories along the x axis. */
public final class ColumnSeries extends BarColumnSeries<ColumnSeriesStyle> {

    public ColumnSeries() {
        // HORIZONTAL puts the categories along the x axis. The style source supplies the palette's
        // first unselected column style, which the constructor applies below.
        super(Orientation.HORIZONTAL, () -> StyleLookup.DEFAULT.getColumnStyle(0, false));
        // These are set before any data arrives. reloadData refreshes the ranges only when a
        // layout handler exists, so without one the series would keep empty x and y ranges.
        this.fillEnabled = true;
        this.layoutHandler = new LayoutHandler(this);
        this.sizeManager = new BarSizeManager(this);
        setStyle(styleSource.getStyle());
        setSelectedStyle(StyleLookup.DEFAULT.getColumnStyle(0, true));
        // The normal and selected states get two separate grow animations, so they never share one
        // animation object.
        growAnimation = SeriesAnimation.createGrowVerticalAnimation();
        growAnimationSelected = SeriesAnimation.createGrowVerticalAnimation();
    }

    @Override
    ColumnSeriesStyle createStyle(StyleLookup lookup, int styleMask, boolean useDefaults) {
        return lookup.getColumnStyle(styleMask, useDefaults);
    }

    @Override
    void render(RenderTarget renderTarget, RenderContext renderContext, boolean animating, SeriesPainter.PointSource pointSource) {
        // Only the points that the point source picks are painted, and the animating flag passes
        // straight through to the painter.
        SeriesPainter.paintBars(this, renderTarget, renderContext, animating, getDataPoints(pointSource));
    }

    @Override
    SeriesRenderer createRenderer() {
        return new SeriesRenderer.BarRenderer();
    }

    @Override
    Direction getSeriesDirection() {
        return Direction.HORIZONTAL;
    }

    @Override
    double getYBaselineCoordinate() {
        // While an animation holds a y baseline fraction, the inherited computation is used.
        // Otherwise the baseline comes from the shared layout, which only onAttach sets, so this
        // path needs an attached series.
        if (animationValues.yBaselineFraction != null) {
            return super.getYBaselineCoordinate();
        }
        return layout.getDefaultBaseline(this);
    }

    @Override
    Drawable createSeriesDrawable(float strokeWidth) {
        // A hidden style gets a swatch that draws nothing, not a bar swatch.
        if (defaultStyle.isHidden()) {
            return new EmptyDrawable();
        }
        return createDrawable(strokeWidth);
    }

    /** Categories are padded by half a slot at each end; values reach down to the baseline. */
    @Override
    NumberRange getRange(Axis<?, ?> axis) {
        if (axis.isXAxis()) {
            return padRange(axis.getSpacing(), getXRange());
        } else {
            return scaleRangeForBaseline(getYRange());
        }
    }
}

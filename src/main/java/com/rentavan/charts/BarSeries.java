/*
 * Sets up a bar-chart series and supplies its per-axis ranges, baseline and legend drawable. The
 * constructor takes vertical orientation, enables fill, and attaches a bar layout handler and size
 * manager. It also takes both styles from the style source and uses horizontal grow animations.
 * Values run along the X axis: its range is scaled to include the baseline, while the Y range is
 * padded by the axis spacing.
 */
package com.rentavan.charts;

import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;

/**
 * A {@code BarSeries} renders a bar chart.
 * <p> As with all {@link Series}, you can customise the appearance of this {@code BarSeries}
 * using {@link #setSeriesStyleProvider(SeriesStyleProvider)} to supply a {@link BarSeriesStyle}.
 * <p> The default animation is a horizontal grow animation.
 */
public final class BarSeries extends BarColumnSeries {

    /**
     * Constructor creating a bar series instance.
     */
    public BarSeries() {
        this(new BarStyleSource());
    }

    BarSeries(StyleSource styleSource) {
        super(Orientation.VERTICAL, styleSource);

        this.fillEnabled = true;
        this.layoutHandler = new BarLayoutHandler(this);
        this.sizeManager = new BarSizeManager(this);
        // The default and selected styles are each set from styleSource.getStyle().
        setStyle(styleSource.getStyle());
        setSelectedStyle(styleSource.getStyle());


        growAnimation = SeriesAnimation.createGrowHorizontalAnimation();
        growAnimationSelected = SeriesAnimation.createGrowHorizontalAnimation();
    }

    @Override
    SeriesStyle createStyle(StyleLookup lookup, int styleMask, boolean useDefaults) {
        return createBarStyle(lookup, styleMask, useDefaults);
    }

    @Override
    public SeriesStyleProvider createDefaultSeriesStyleProvider() {
        return super.createDefaultSeriesStyleProvider();
    }

    @Override
    void render(RenderTarget renderTarget, RenderContext renderContext, boolean animating, SeriesPainter.PointSource pointSource) {
        SeriesPainter.paintBars(this, renderTarget, renderContext, animating, getDataPoints(pointSource));
    }

    @Override
    SeriesRenderer createRenderer() {
        return new SeriesRenderer.BarRenderer();
    }

    @Override
    Direction getSeriesDirection() {
        return Direction.VERTICAL;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    Direction getAxisDirection() {
        return Direction.VERTICAL;
    }

    @Override
    double getBaselineCoordinate() {
        // While animating, the baseline moves linearly across the X data range. For example, with
        // min 10, max 50 and fraction 0.25, it returns 10*0.75 + 50*0.25 = 20. Otherwise the
        // layout's default baseline is used.
        if (animationValues.xBaselineFraction != null) {
            //whole range component
            double wholeRangeComponent = (getXAxis().dataRange.min) * (1.0 - animationValues.xBaselineFraction);
            //fraction range component
            double fractionRangeComponent = (getXAxis().dataRange.max) * (animationValues.xBaselineFraction);

            return wholeRangeComponent + fractionRangeComponent;
        } else {
            return layout.getDefaultBaseline(this);
        }
    }

    /**
     * The style mask and the defaults flag are passed straight to the lookup, which chooses the
     * bar style.
     */
    BarSeriesStyle createBarStyle(StyleLookup lookup, int styleMask, boolean useDefaults) {
        return lookup.getBarStyle(styleMask, useDefaults);
    }

    @Override
    Drawable createSeriesDrawable(float strokeWidth) {
        // Hidden in default style, don't show it
        if (((BarSeriesStyle) defaultStyle).isHidden()) {
            return null;
        }

        return createDrawable(strokeWidth);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    NumberRange getRange(Axis axis) {
        // On the X axis, the own range is scaled by 1.01 and extended to the default baseline. On
        // the Y axis, half the spacing is added at each end, so 0..4 with spacing 1 becomes
        // -0.5..4.5.
        if (axis.isXAxis()) {
            return scaleRangeForBaseline(getXRange());
        } else {
            return padRange(axis.getSpacing(), getYRange());
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @NonNull
    public SeriesStyleProvider<BarSeriesStyle> getSeriesStyleProvider() {
        return super.getSeriesStyleProvider();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setSeriesStyleProvider(@NonNull SeriesStyleProvider seriesStyleProvider) {
        super.setSeriesStyleProvider(seriesStyleProvider);
    }
}

package com.rentavan.charts;

import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.NonNull;

/**
 * A {@code CandlestickSeries} renders high/low/open/close bars in a chart.
 * <p> As with all {@link Series}, you can customise the appearance of this {@code CandlestickSeries}
 * using {@link #setSeriesStyleProvider(SeriesStyleProvider)} to supply a {@link CandlestickSeriesStyle}.
 * <p> The default animation is a vertical grow animation.
 */
public class CandlestickSeries extends BarColumnSeries {

    /**
     * Constructor creating a candlestick series instance.
     */
    public CandlestickSeries() {
        this(new CandlestickStyleSource());
    }

    /**
     * Constructor creating a candlestick series with the specified style source.
     *
     * @param styleSource source of the default and selected styles.
     */
    CandlestickSeries(StyleSource styleSource) {
        // HORIZONTAL orientation, the reverse of BarSeries, so the roles of the X and Y axes swap.
        super(Orientation.HORIZONTAL, styleSource);

        this.layoutHandler = new CandlestickLayoutHandler(this);
        this.sizeManager = new CandlestickSizeManager(this);
        setStyle(styleSource.getStyle());
        setSelectedStyle(styleSource.getStyle());

        growAnimation = SeriesAnimation.createGrowVerticalAnimation();
        growAnimationSelected = SeriesAnimation.createGrowVerticalAnimation();
    }

    @Override
    public SeriesStyleProvider createDefaultSeriesStyleProvider() {
        return super.createDefaultSeriesStyleProvider();
    }

    @Override
    SeriesStyle createStyle(StyleLookup lookup, int styleMask, boolean useDefaults) {
        return createCandlestickStyle(lookup, styleMask, useDefaults);
    }

    @Override
    SeriesRenderer createRenderer() {
        return new SeriesRenderer.CandlestickRenderer();
    }

    @Override
    Direction getSeriesDirection() {
        return Direction.HORIZONTAL;
    }

    @Override
    Direction getAxisDirection() {
        return Direction.HORIZONTAL;
    }

    @Override
    double getYBaselineCoordinate() {
        // Same interpolation as in CartesianSeries, but on the Y data range. Without a fraction
        // the layout's default baseline is used.
        if (animationValues.yBaselineFraction != null) {
            //whole range component
            double wholeRangeComponent = (getYAxis().dataRange.min) * (1.0 - animationValues.yBaselineFraction);
            //fraction range component
            double fractionRangeComponent = (getYAxis().dataRange.max) * (animationValues.yBaselineFraction);

            return wholeRangeComponent + fractionRangeComponent;
        } else {
            return layout.getDefaultBaseline(this);
        }
    }

    @Override
    NumberRange scaleRangeForBaseline(NumberRange currentRange) {
        if (Range.isEmpty(currentRange)) {
            return currentRange;
        }

        return new NumberRange(currentRange.min - Math.abs(currentRange.min) * 0.01,
                currentRange.max + Math.abs(currentRange.max) * 0.01);
    }

    CandlestickSeriesStyle createCandlestickStyle(StyleLookup lookup, int index, boolean isSelected) {
        return lookup.getCandlestickStyle(index, isSelected);
    }

    @Override
    Drawable createSeriesDrawable(float strokeWidth) {
        // The cast throws ClassCastException if the chosen style is not a CandlestickSeriesStyle.
        final SeriesStyle style = (isSelected() && selectedStyle != null) ? selectedStyle : defaultStyle;
        final CandlestickSeriesStyle candlestickStyle = (CandlestickSeriesStyle) style;

        // Hidden style: draw nothing
        if (candlestickStyle.isHidden()) {
            return new EmptyDrawable();
        }

        // Only the rising colour is used for the fill.
        final int fillColor = candlestickStyle.getRisingColor();
        final int strokeColor = candlestickStyle.getOutlineColor();

        return new SeriesFillDrawable(fillColor, strokeColor, strokeWidth);
    }

    @Override
    NumberRange getRange(Axis axis) {
        // Padding applies to X and baseline scaling to Y, the reverse of BarSeries.
        if (axis.isXAxis()) {
            return padRange(axis.getSpacing(), getXRange());
        } else {
            return scaleRangeForBaseline(getYRange());
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @NonNull
    public SeriesStyleProvider<CandlestickSeriesStyle> getSeriesStyleProvider() {
        return super.getSeriesStyleProvider();
    }

    /**
     * This method is not supported for {@link CandlestickSeries}; it only logs a warning.
     *
     * @param baseline ignored.
     */
    @Override
    public void setBaseline(Object baseline) {
        // chartView is read once so the null check and the getContext call see the same view. The
        // baseline field is left untouched and no refresh happens.
        View view = chartView;
        ChartLog.warn(view != null ? view.getContext().getString(R.string.CandlestickSeriesBaselineNotApplicable)
                : "Baseline not applicable for CandlestickSeries.");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setSeriesStyleProvider(@NonNull SeriesStyleProvider seriesStyleProvider) {
        super.setSeriesStyleProvider(seriesStyleProvider);
    }
}

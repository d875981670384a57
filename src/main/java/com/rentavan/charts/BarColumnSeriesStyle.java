package com.rentavan.charts;

import android.graphics.Color;

import androidx.annotation.Nullable;

/**
 * Contains style configurations for bar-like series.
 * Styles can be applied to a series using a {@link SeriesStyleProvider}.
 */
abstract class BarColumnSeriesStyle extends SeriesStyle implements ColorStyle, LineStyle {

    /**
     * Every colour defaults to black, the outline starts hidden and the fill starts as GRADIENT.
     */
    final StyleProperty<Integer> areaColor = new StyleProperty<>(Color.BLACK);
    final StyleProperty<Integer> areaColorBelowBaseline = new StyleProperty<>(Color.BLACK);
    final StyleProperty<Integer> areaColorGradientBelowBaseline = new StyleProperty<>(Color.BLACK);
    final StyleProperty<Integer> areaColorGradient = new StyleProperty<>(Color.BLACK);
    final StyleProperty<Integer> lineColor = new StyleProperty<>(Color.BLACK);
    final StyleProperty<Integer> lineColorBelowBaseline = new StyleProperty<>(Color.BLACK);
    final StyleProperty<Float> lineWidth = new StyleProperty<>(1.f);
    final StyleProperty<Boolean> lineShown = new StyleProperty<>(false);
    final StyleProperty<FillStyle> fillStyle = new StyleProperty<>(FillStyle.GRADIENT);
    final StyleProperty<Integer> orientationValue;

    GradientStops gradientStops = new GradientStops();

    BarColumnSeriesStyle(BarColumnSeries.Orientation barDirection) {
        this(barDirection, null);
    }

    /**
     * orientationValue is set from barDirection first because it is final. When other is non-null,
     * its orientation code then replaces barDirection.
     */
    BarColumnSeriesStyle(BarColumnSeries.Orientation barDirection, @Nullable BarColumnSeriesStyle other) {
        this.orientationValue = new StyleProperty<>(barDirection.getCode());

        if (other == null) {
            return;
        }

        // copy passes the source's owner along with each value, whereas copyFrom passes values
        // only.
        areaColor.copy(other.getAreaColor(), other.areaColor.owner);
        areaColorBelowBaseline.copy(other.getAreaColorBelowBaseline(), other.areaColorBelowBaseline.owner);
        areaColorGradientBelowBaseline.copy(other.getAreaColorGradientBelowBaseline(), other.areaColorGradientBelowBaseline.owner);
        areaColorGradient.copy(other.getAreaColorGradient(), other.areaColorGradient.owner);
        lineColor.copy(other.getLineColor(), other.lineColor.owner);
        lineColorBelowBaseline.copy(other.getLineColorBelowBaseline(), other.lineColorBelowBaseline.owner);
        lineWidth.copy(other.getLineWidth(), other.lineWidth.owner);
        lineShown.copy(other.isLineShown(), other.lineShown.owner);
        fillStyle.copy(other.getFillStyle(), other.fillStyle.owner);
        // A new GradientStops is built from other's stops, so this style does not hold other's
        // GradientStops reference.
        gradientStops = new GradientStops(other.gradientStops);
        orientationValue.copy(other.getOrientationCode(), other.orientationValue.owner);
    }

    @Override
    void copyFrom(SeriesStyle other) {
        synchronized (ChartLock.lock) {
            super.copyFrom(other);
            final BarColumnSeriesStyle otherStyle = (BarColumnSeriesStyle) other;

            areaColor.assign(otherStyle.getAreaColor());
            areaColorBelowBaseline.assign(otherStyle.getAreaColorBelowBaseline());
            areaColorGradientBelowBaseline.assign(otherStyle.getAreaColorGradientBelowBaseline());
            areaColorGradient.assign(otherStyle.getAreaColorGradient());
            lineColor.assign(otherStyle.getLineColor());
            lineColorBelowBaseline.assign(otherStyle.getLineColorBelowBaseline());
            lineWidth.assign(otherStyle.getLineWidth());
            lineShown.assign(otherStyle.isLineShown());
            fillStyle.assign(otherStyle.getFillStyle());
            // Offsets and colours are assigned into the existing GradientStops object rather than
            // replacing it.
            gradientStops.offsets.assign(otherStyle.getGradientOffsets());
            gradientStops.colors.assign(otherStyle.getGradientColors());
            orientationValue.assign(otherStyle.getOrientationCode());
        }
    }

    /**
     * Sets the color of the upper fill area positioned below the series
     * when {@link BarColumnSeriesStyle#getFillStyle()} is {@link FillStyle#SOLID SOLID} or
     * {@link FillStyle#GRADIENT GRADIENT}.
     * <p>
     * See {@link SeriesStyle#setAreaColor(int)} for further details about this property.
     *
     * @param color the color of the series fill.
     */
    public void setAreaColor(int color) {
        // Each setter writes and then calls notifyChanged while still holding ChartLock.lock.
        // Every setter below follows this same pattern.
        synchronized (ChartLock.lock) {
            this.areaColor.set(color);
            notifyChanged();
        }
    }

    /**
     * {@inheritDoc}
     */
    public void setAreaColorGradient(int color) {
        synchronized (ChartLock.lock) {
            this.areaColorGradient.set(color);
            notifyChanged();
        }
    }

    /**
     * Sets the color of the fill area below the baseline.
     * See {@link SeriesStyle#setAreaColorBelowBaseline(int)} for more information.
     *
     * @param color the color of the fill area below the baseline.
     */
    public void setAreaColorBelowBaseline(int color) {
        synchronized (ChartLock.lock) {
            this.areaColorBelowBaseline.set(color);
            notifyChanged();
        }
    }

    /**
     * {@inheritDoc}
     */
    public void setAreaColorGradientBelowBaseline(int color) {
        synchronized (ChartLock.lock) {
            this.areaColorGradientBelowBaseline.set(color);
            notifyChanged();
        }
    }

    /**
     * Sets the fill style for the series to be painted with the configured
     * area colors.
     * See {@link SeriesStyle#setFillStyle} for more information.
     *
     * @param fillStyle the style the series will be painted.
     */
    public void setFillStyle(FillStyle fillStyle) {
        synchronized (ChartLock.lock) {
            this.fillStyle.set(fillStyle);
            notifyChanged();
        }
    }

    /**
     * {@inheritDoc}
     */
    public void setLineColor(int color) {
        synchronized (ChartLock.lock) {
            this.lineColor.set(color);
            notifyChanged();
        }
    }

    /**
     * Sets the color of the series' outline below the baseline, used
     * when {@link SeriesStyle#isLineShown()} is {@code true}.
     * <p>
     * See {@link SeriesStyle#setLineColorBelowBaseline(int)} for further details about this property.
     *
     * @param color the color of the series outline below the baseline
     */
    public void setLineColorBelowBaseline(int color) {
        synchronized (ChartLock.lock) {
            this.lineColorBelowBaseline.set(color);
            notifyChanged();
        }
    }

    /**
     * {@inheritDoc}
     */
    public void setLineWidth(float lineWidth) {
        synchronized (ChartLock.lock) {
            this.lineWidth.set(lineWidth);
            notifyChanged();
        }
    }

    /**
     * {@inheritDoc}
     */
    public void setLineShown(boolean lineShown) {
        synchronized (ChartLock.lock) {
            this.lineShown.set(lineShown);
            notifyChanged();
        }
    }

    /**
     * Read without taking ChartLock.lock.
     */
    float[] getGradientOffsets() {
        return gradientStops.getOffsets();
    }

    int[] getGradientColors() {
        return gradientStops.getColors();
    }

    /**
     * Offsets and colours change under one lock with one notification, so a reader holding the
     * lock sees both or neither.
     */
    private void setGradientStops(float[] offsets, int[] colors) {
        synchronized (ChartLock.lock) {
            gradientStops.offsets.set(offsets);
            gradientStops.colors.set(colors);
            notifyChanged();
        }
    }

    /**
     * Only the orientation's code is stored, not the enum value itself.
     */
    private void setOrientation(BarColumnSeries.Orientation orientation) {
        synchronized (ChartLock.lock) {
            this.orientationValue.set(orientation.getCode());
            notifyChanged();
        }
    }

    int getOrientationCode() {
        return orientationValue.value;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getAreaColor() {
        // Getters read the current value without taking ChartLock.lock.
        return this.areaColor.value;
    }

    /**
     * Returns the color of the fill area below the baseline
     * when {@link SeriesStyle#getFillStyle()} is {@link SeriesStyle.FillStyle#SOLID SOLID} or
     * {@link SeriesStyle.FillStyle#GRADIENT GRADIENT}.
     *
     * @return the fill color below the baseline
     * @see #setAreaColorBelowBaseline(int)
     */
    @Override
    public int getAreaColorBelowBaseline() {
        return this.areaColorBelowBaseline.value;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getAreaColorGradient() {
        return this.areaColorGradient.value;
    }

    /**
     * Returns the gradient color of the fill area below the baseline of the series.
     *
     * @return the gradient fill color of the areas below the baseline
     * @see #setAreaColorGradientBelowBaseline(int)
     */
    @Override
    public int getAreaColorGradientBelowBaseline() {
        return this.areaColorGradientBelowBaseline.value;
    }

    /**
     * Gets the style the series will be painted in canvas, in relation to its
     * {@link SeriesStyle#setAreaColor(int) area color} and
     * {@link SeriesStyle#setAreaColorBelowBaseline(int) area color of area below baseline}.
     *
     * @return the fill style
     * @see #setFillStyle(SeriesStyle.FillStyle)
     */
    public SeriesStyle.FillStyle getFillStyle() {
        return this.fillStyle.value;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getLineColor() {
        return this.lineColor.value;
    }

    /**
     * Returns the color of the outline of series areas below the baseline,
     * used when {@link SeriesStyle#isLineShown()} is {@code true}.
     * See {@link SeriesStyle#setLineColorBelowBaseline(int)} for more information.
     *
     * @return the color of the outline below the baseline
     */
    @Override
    public int getLineColorBelowBaseline() {
        return this.lineColorBelowBaseline.value;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public float getLineWidth() {
        return this.lineWidth.value;
    }

    /**
     * Gets whether the series outline is shown.
     *
     * @return Whether the outline is displayed
     * @see #setLineShown(boolean)
     */
    public boolean isLineShown() {
        return this.lineShown.value;
    }
}

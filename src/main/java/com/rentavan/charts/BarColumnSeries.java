package com.rentavan.charts;

import android.graphics.Color;
import android.graphics.drawable.Drawable;

/**
 * Abstract class encapsulating the functionality common to
 * bar-like series.
 */
abstract class BarColumnSeries<T extends SeriesStyle> extends CartesianSeries<T> {

    /**
     * Width of a bar as last computed when positioning the points.
     */
    float barWidthRatio = 0.8f;

    /**
     * Constructor creating a bar series instance.
     *
     * @param orientation Affects the orientation of the bars when painting the
     *                    chart and therefore which of the attached axes are relevant.
     */
    BarColumnSeries(Orientation orientation, StyleSource<T> styleSource) {
        super(orientation, styleSource);
    }

    /**
     * Stores under ChartLock.lock. computeBarOffset passes the bar width in axis length units
     * here, not a fraction of the slot, so the value may exceed 1.
     */
    void setBarWidthRatio(float barWidthRatio) {
        synchronized (ChartLock.lock) {
            this.barWidthRatio = barWidthRatio;
        }
    }

    @Override
    public SeriesStyleProvider<T> createDefaultSeriesStyleProvider() {
        return super.createDefaultSeriesStyleProvider();
    }

    @Override
    void positionPoints(Axis<?, ?> axis) {
        // Only the axis that matches the series orientation moves the points. A call for the other
        // axis leaves screenX and screenY as they were.
        if (axis.appliesTo(orientation)) {
            final int len = dataPointStore.points.length;
            for (int i = 0; i < len; i++) {
                positionPoint(dataPointStore.points[i], axis);
            }
        }
    }

    private void positionPoint(InternalDataPoint point,
                               Axis<?, ?> axis) {
        // Only the coordinate along the given axis is offset. The other one is copied unchanged
        // from the data value.
        if (axis.orientation == Axis.Orientation.HORIZONTAL) {
            point.screenX = computeBarOffset(point.x, axis);
            point.screenY = point.y;
        } else {
            point.screenY = computeBarOffset(point.y, axis);
            point.screenX = point.x;
        }
    }

    /**
     * Worked example, with currentOrigin equal to axis.origin: length 100, padding 0.2, gap 0.25
     * and 2 stacks give axisLength 80, barWidth 30 and a group shift of 5. Stack 0 then lands at x
     * - 20 and stack 1 at x + 20.
     */
    private double computeBarOffset(final double xOrY, Axis<?, ?> axis) {
        final int numStacks = layout.getStackCount();
        final int stackIndex = getStackIndex();

        double scale = axis.visibleRange.getScale();
        // A zero scale would make the division below 0/0 and turn every offset into NaN.
        if (scale == 0) {
            scale = 1;
        }

        double currentOrigin = axis.visibleRange.min +
                (axis.origin - axis.visibleRange.min) * scale / scale;
        double axisLength = axis.length;

        //pad ends
        axisLength *= (1 - axis.layout.paddingRatio.value);

        double barWidth = axisLength / numStacks;
        barWidth *= (1 - axis.layout.gapRatio.value);
        setBarWidthRatio((float) barWidth);
        double halfBarWidth = barWidth / 2.0;

        //move origin into barWidth centered around bar point
        double pixelValue = currentOrigin + (xOrY - axis.origin) + halfBarWidth;
        pixelValue -= axisLength / 2;

        //adjust centre of bars to the centre of each group
        pixelValue += (axisLength * axis.layout.gapRatio.value) / (numStacks * 2);

        //now adjust for multi-groups
        pixelValue += ((double) stackIndex) * axisLength / ((double) numStacks);

        return pixelValue;
    }

    /**
     * Widens the range by half the padding at each end.
     */
    NumberRange padRange(double padding, NumberRange range) {
        // An empty range is returned as the same instance, not padded.
        if (Range.isEmpty(range)) {
            return range;
        }

        // Padding 2 widens each end by 1, for example [0, 10] becomes [-1, 11].
        double paddingAmount = 0.5 * padding;
        return new NumberRange(range.min - paddingAmount, range.max + paddingAmount);
    }

    /**
     * Scales the range by 1.01 and extends it to include the default baseline.
     */
    NumberRange scaleRangeForBaseline(NumberRange range) {
        if (Range.isEmpty(range)) {
            return range;
        }

        // Both ends are scaled away from zero, for example [10, 20] becomes [10.1, 20.2], and a
        // baseline of 0 then stretches it to [0, 20.2].
        NumberRange scaledRange = new NumberRange(range.min * 1.01, range.max * 1.01);
        final double defaultBaseline = layout.getDefaultBaseline(this);
        scaledRange.include(defaultBaseline);

        return scaledRange;
    }

    float getBarWidthRatio() {
        return barWidthRatio;
    }

    Drawable createDrawable(float strokeWidth) {
        // The cast throws ClassCastException if the chosen style is not a BarColumnSeriesStyle.
        final SeriesStyle style = (isSelected() && selectedStyle != null) ? selectedStyle : defaultStyle;
        final BarColumnSeriesStyle barStyle = (BarColumnSeriesStyle) style;

        // FillStyle.NONE gives a transparent fill. SOLID and GRADIENT both use the plain area
        // colour here.
        final int fillColor = (barStyle.getFillStyle() == SeriesStyle.FillStyle.NONE) ? Color.TRANSPARENT : barStyle.getAreaColor();
        final int strokeColor = (barStyle.isLineShown()) ? barStyle.getLineColor() : Color.TRANSPARENT;

        return new SeriesFillDrawable(fillColor, strokeColor, strokeWidth);
    }
}

// Plain stand-in for a missing part of the chart library (com.rentavan.charts): written from its
// callers in this package and the app, it keeps the chart model and draws it plainly.
package com.rentavan.charts;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * An axis of a chart. Its data range spans what its chart's visible series need along it; the
 * range it shows is its default range when one is set, else the data range. Gesture, animation
 * and clipping settings are only kept.
 */
public abstract class Axis<T, U> {

    /** The direction the axis runs in: HORIZONTAL for an x axis, VERTICAL for a y axis. */
    public enum Orientation {
        HORIZONTAL,
        VERTICAL
    }

    /** What a double tap does. */
    public enum DoubleTapBehavior {
        /**
         * Only stored by setDoubleTapBehavior; no code here reads it.
         */
        RESET_TO_DEFAULT_RANGE
    }

    /** Share of a category's slot left empty at its ends, and between the bars of its stacks. */
    static final class Layout {
        /**
         * Both default to 0.1, a tenth of the slot.
         */
        final StyleProperty<Double> paddingRatio = new StyleProperty<>(0.1);
        final StyleProperty<Double> gapRatio = new StyleProperty<>(0.1);
    }

    /** Recomputes the axis' ranges when the series on it change. */
    final class RangeInvalidator {
        /**
         * Called by ChartView.redrawChart on the main thread.
         */
        void invalidate() {
            recalculateRanges();
        }
    }

    /**
     * Set by ChartView.setXAxis or setYAxis; until then it is null and isXAxis answers false.
     */
    Orientation orientation;
    /**
     * Starts with no values; recalculateRanges replaces it on every recompute.
     */
    NumberRange dataRange = new NumberRange();
    /**
     * Starts at 0 to 1, the same range updateVisibleRange falls back to, so an axis with no data
     * does not count as changed.
     */
    NumberRange visibleRange = new NumberRange(0, 1);
    /** Where the axis' values start; bars are offset from it. */
    double origin = 0;
    /** Length of one slot (the spacing of the values) in axis units. */
    double length = 1;
    final Layout layout = new Layout();
    final RangeInvalidator rangeInvalidator = new RangeInvalidator();
    ChartView chart;

    private NumberRange defaultRange;
    private final AxisStyle style = new AxisStyle();
    private String title;
    private U majorTickFrequency;
    private U minorTickFrequency;
    private String expectedLongestLabel;
    /**
     * -1 means no fixed room, so plotRect measures the tick labels instead; values above 0 are
     * used as they are.
     */
    int width = -1;
    /**
     * This flag and the settings below it are only stored by their setters and are not read in
     * this class.
     */
    boolean animationEnabled;
    boolean gesturePanningEnabled;
    boolean momentumPanningEnabled;
    boolean gestureZoomingEnabled;
    boolean bouncingAtLimitsEnabled;
    DoubleTapBehavior doubleTapBehavior;
    TickMark.ClippingMode tickMarkClippingModeHigh;
    TickMark.ClippingMode tickMarkClippingModeLow;

    /**
     * The axis is on no chart yet, so this first recompute leaves the data range empty and shows
     * the default range, or 0 to 1 when there is none.
     */
    Axis(NumberRange defaultRange) {
        this.defaultRange = defaultRange;
        recalculateRanges();
    }

    boolean isXAxis() {
        return orientation == Orientation.HORIZONTAL;
    }

    /** Whether the axis runs the way a series' categories run, so it places the bars. */
    boolean appliesTo(Series.Orientation seriesOrientation) {
        // An x axis matches a HORIZONTAL series and a y axis matches a VERTICAL one.
        return isXAxis() == (seriesOrientation == Series.Orientation.HORIZONTAL);
    }

    /** The smallest gap between distinct point positions along this axis, or 1. */
    double getSpacing() {
        // Read once into a local, because ChartView may set the field to null while this runs.
        ChartView view = chart;
        if (view == null) {
            return 1;
        }
        // The sorted set drops repeated positions, so several points at one value add no gaps of
        // zero.
        TreeSet<Double> values = new TreeSet<>();
        for (Series<?> series : view.getSeries()) {
            if (series.isHidden()) {
                continue;
            }
            for (InternalDataPoint point : series.dataPointStore.points) {
                // The raw point values are used, not their screen positions.
                values.add(isXAxis() ? point.x : point.y);
            }
        }
        double spacing = Double.MAX_VALUE;
        Double previous = null;
        for (Double value : values) {
            // Positions 0, 1 and 3 give gaps of 1 and 2, so the spacing is 1.
            if (previous != null && value - previous > 0) {
                spacing = Math.min(spacing, value - previous);
            }
            previous = value;
        }
        // With fewer than two distinct positions no gap was found and the spacing is 1.
        return spacing == Double.MAX_VALUE ? 1 : spacing;
    }

    /** Recomputes the data range from the chart's visible series, then the shown range. */
    void recalculateRanges() {
        ChartView view = chart;
        // Starts empty and is widened by include to cover every series' range.
        NumberRange range = new NumberRange();
        if (view != null) {
            for (Series<?> series : view.getSeries()) {
                // Only Cartesian series can report a range along an axis.
                if (series.isHidden() || !(series instanceof CartesianSeries)) {
                    continue;
                }
                NumberRange seriesRange = ((CartesianSeries<?>) series).getRange(this);
                // An empty series range is skipped, so it cannot pull the minimum or maximum
                // towards any value.
                if (!Range.isEmpty(seriesRange)) {
                    range.include(seriesRange.min);
                    range.include(seriesRange.max);
                }
            }
            // The slot length is only recomputed while attached; a detached axis keeps its last
            // length.
            length = getSpacing();
        }
        dataRange = range;
        // Runs after dataRange is replaced, because the shown range falls back to it when no
        // default range is set.
        updateVisibleRange();
    }

    private void updateVisibleRange() {
        // Works on a copy, so the widening below never changes the default range or the data
        // range.
        NumberRange shown = (NumberRange) (defaultRange != null ? defaultRange : dataRange).copy();
        if (Range.isEmpty(shown)) {
            // An empty range shows 0 to 1.
            shown = new NumberRange(0, 1);
        } else if (shown.max == shown.min) {
            // A range of one value is widened to a nonzero width: 5 to 5 becomes 4.5 to 5.5.
            shown = new NumberRange(shown.min - 0.5, shown.max + 0.5);
        }
        // The listener and the annotation layout are told only when the shown range really
        // changed, judged by NumberRange.equals.
        if (!shown.equals(visibleRange)) {
            visibleRange = shown;
            ChartView view = chart;
            if (view != null) {
                view.onAxisRangeChanged(this);
            }
        }
    }

    /** Tick marks along the shown range, labelled. */
    abstract List<TickMark> getTickMarks();

    /** Values from the shown range's start, one step apart. */
    List<Double> tickValues(double step) {
        List<Double> values = new ArrayList<>();
        // Written as !(step > 0), so zero, negative and NaN steps all give no values.
        if (!(step > 0)) {
            return values;
        }
        // The first multiple of step at or above the range's start; the small offset absorbs
        // rounding, so min 1.0 with step 0.5 gives ceil(2 - 1e-9) = 2, i.e. 1.0, and min 0.3 gives
        // 0.5.
        double first = Math.ceil(visibleRange.min / step - 1e-9) * step;
        // The 1e-9 keeps a tick that lies on the end of the range, and the 200-tick cap bounds the
        // loop when the step is tiny.
        for (double value = first; value <= visibleRange.max + 1e-9 && values.size() < 200; value += step) {
            values.add(value);
        }
        return values;
    }

    public AxisStyle getStyle() {
        return style;
    }

    public NumberRange getDataRange() {
        // Recomputes first, so the answer reflects the series as they are now; a copy is returned.
        recalculateRanges();
        return (NumberRange) dataRange.copy();
    }

    public NumberRange getDefaultRange() {
        return defaultRange;
    }

    /** Sets the range the axis shows, and shows it. */
    public void setDefaultRange(NumberRange range) {
        // Stored as a copy, so later changes the caller makes to its own range do not reach the
        // axis.
        defaultRange = range == null ? null : (NumberRange) range.copy();
        updateVisibleRange();
        ChartView view = chart;
        if (view != null) {
            // postInvalidate may be called from any thread; the next draw reads the new shown
            // range.
            view.postInvalidate();
        }
    }

    public NumberRange getCurrentDisplayedRange() {
        // A copy, so callers cannot change what the axis shows.
        return (NumberRange) visibleRange.copy();
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        // The title adds room in plotRect and is drawn in onDraw, so the chart is redrawn.
        this.title = title;
        ChartView view = chart;
        if (view != null) {
            view.postInvalidate();
        }
    }

    public U getMajorTickFrequency() {
        return majorTickFrequency;
    }

    public void setMajorTickFrequency(U frequency) {
        // No redraw is asked for; getTickMarks reads the frequency at the next draw.
        majorTickFrequency = frequency;
    }

    public U getMinorTickFrequency() {
        return minorTickFrequency;
    }

    public void setMinorTickFrequency(U frequency) {
        minorTickFrequency = frequency;
    }

    public String getExpectedLongestLabel() {
        return expectedLongestLabel;
    }

    public void setExpectedLongestLabel(String label) {
        // Only stored; no code here reads it.
        expectedLongestLabel = label;
    }

    /** Room for the axis' labels and title, in pixels. */
    public void setWidth(int width) {
        // A positive width replaces measuring in plotRect: it is the left margin for the y axis
        // and the bottom margin for the x axis.
        this.width = width;
    }

    public void enableAnimation(boolean enable) {
        animationEnabled = enable;
    }

    public void enableGesturePanning(boolean enable) {
        gesturePanningEnabled = enable;
    }

    public void enableMomentumPanning(boolean enable) {
        momentumPanningEnabled = enable;
    }

    public void enableGestureZooming(boolean enable) {
        gestureZoomingEnabled = enable;
    }

    public void enableBouncingAtLimits(boolean enable) {
        bouncingAtLimitsEnabled = enable;
    }

    public void setDoubleTapBehavior(DoubleTapBehavior behavior) {
        doubleTapBehavior = behavior;
    }

    public void setTickMarkClippingModeHigh(TickMark.ClippingMode mode) {
        tickMarkClippingModeHigh = mode;
    }

    public void setTickMarkClippingModeLow(TickMark.ClippingMode mode) {
        tickMarkClippingModeLow = mode;
    }
}

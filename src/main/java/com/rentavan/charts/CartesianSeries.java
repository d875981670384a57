package com.rentavan.charts;

/**
 * {@code CartesianSeries} is the base of all series plotted against an X and a Y axis.
 * A series has an {@link Orientation}, an optional baseline and an optional stack ID.
 */
public abstract class CartesianSeries<T extends SeriesStyle> extends Series<T> {
    /**
     * The orientation of this {@code CartesianSeries} within the chart.
     */
    final Orientation orientation;
    /**
     * null means no baseline has been set explicitly.
     */
    Object baseline = null;
    Integer stackId = null;
    boolean selected;
    boolean crosshairFlag = false;
    boolean inverted = false;
    /**
     * Set only through setStackInfo.
     */
    private int stackIndex;
    SeriesRenderer renderer;
    boolean stacked = false;
    boolean hasStack = false;
    SizeManager sizeManager;
    private CartesianSeries<?> stackParent;
    boolean fillEnabled = false;

    private NumberRange xRange = new NumberRange();
    private NumberRange yRange = new NumberRange();

    CartesianSeries(Orientation orientation, StyleSource<T> styleSource) {
        super(styleSource);
        this.orientation = orientation;

        // createRenderer runs inside this constructor, before any subclass constructor body, so
        // implementations must not depend on subclass fields.
        renderer = createRenderer();
    }

    void setStackInfo(int stackIndex, int stackSize, CartesianSeries<?> stackParent) {
        // stackSize is not stored.
        this.stackIndex = stackIndex;
        this.stackParent = stackParent;
    }

    void render(final RenderTarget renderTarget, final RenderContext renderContext) {
        renderTarget.draw(renderContext);
    }

    void render(RenderTarget renderTarget, RenderContext renderContext, boolean animating, SeriesPainter.PointSource pointSource) {
        SeriesPainter.paintSeries(this, renderTarget, renderContext, animating, getDataPoints(pointSource));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void onAttach(ChartContext ctx) {
        super.onAttach(ctx);

        layoutHandler.refresh();
    }

    /**
     * Returns the store's own array, not a copy, so callers see later changes to the points.
     */
    InternalDataPoint[] getDataPoints(SeriesPainter.PointSource pointSource) {
        return dataPointStore.points;
    }

    int getStackIndex() {
        return stackIndex;
    }

    CartesianSeries<?> getStackParent() {
        return stackParent;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void onDetach() {
        super.onDetach();
        layoutHandler.refresh();
    }

    boolean hasStackParent() {
        return stackParent != null;
    }

    /**
     * Returns the live range object. getRange and getRangeForAxis return copies instead.
     */
    final NumberRange getXRange() {
        return xRange;
    }

    final NumberRange getYRange() {
        return yRange;
    }

    boolean isStackedBarSeries() {
        return false;
    }

    boolean isLayoutDirty() {
        return layout.isDirty(this);
    }

    /**
     * Returns the point at the baseline fraction of the Y axis data range,
     * or the middle of that range when no fraction is set.
     */
    @Override
    double getYBaselineCoordinate() {
        // Fraction 0.25 over [-10, 10] gives -5. Without a fraction the midpoint, 0, is returned.
        if (animationValues.yBaselineFraction != null) {
            //whole range component
            double wholeRangeComponent = (getYAxis().dataRange.min) * (1.0 - animationValues.yBaselineFraction);
            //fraction range component
            double fractionRangeComponent = (getYAxis().dataRange.max) * (animationValues.yBaselineFraction);

            return wholeRangeComponent + fractionRangeComponent;
        } else {
            return 0.5 * (getYAxis().dataRange.min + getYAxis().dataRange.max);
        }
    }

    abstract SeriesRenderer createRenderer();

    /**
     * Returns a value of {@link Direction#CROW_FLIES} by default, indicating the series spans in both x and y.
     *
     * @return series direction
     */
    Direction getSeriesDirection() {
        return Direction.CROW_FLIES;
    }

    /**
     * Returns the direction of the axis this series yields; {@link Direction#HORIZONTAL} by default.
     *
     * @return axis direction
     */
    Direction getAxisDirection() {
        return Direction.HORIZONTAL;
    }

    /**
     * Returns the point at the baseline fraction of the X axis data range,
     * or the middle of that range when no fraction is set.
     */
    @Override
    double getBaselineCoordinate() {
        if (animationValues.xBaselineFraction != null) {
            //whole range component
            double wholeRangeComponent = (getXAxis().dataRange.min) * (1.0 - animationValues.xBaselineFraction);
            //fraction range component
            double fractionRangeComponent = (getXAxis().dataRange.max) * (animationValues.xBaselineFraction);

            return wholeRangeComponent + fractionRangeComponent;
        } else {
            return 0.5 * (getXAxis().dataRange.min + getXAxis().dataRange.max);
        }
    }

    /**
     * Callers may change the returned copy without touching this series' stored ranges.
     */
    NumberRange getRange(Axis<?, ?> axis) {
        // Returns a copy of the range
        return (NumberRange) (axis.isXAxis() ? xRange : yRange).copy();
    }

    /**
     * Gets the baseline of this {@code CartesianSeries}.
     * <p>
     * If this series hasn't explicitly been set a baseline, it will return null.
     *
     * @return baseline of this {@code CartesianSeries}.
     * @see #setBaseline(Object)
     */
   public Object getBaseline() {
          return baseline;
      }

    /**
     * Gets the orientation property set for this {@code CartesianSeries}.
     *
     * @return {@code Orientation} of this {@code CartesianSeries}
     */
    public Orientation getOrientation() {
        return orientation;
    }

    /**
     * Gets the stack Id for this {@code CartesianSeries}.
     * <p>
     * If this {@code CartesianSeries} doesn't have a stack ID, it will return null.
     *
     * @return Id of this CartesianSeries's stack ID, null
     *         if no stackId is set.
     */
    public Integer getStackId() {
        return stackId;
    }

    /**
     * Returns a copy of this series' own range along the given axis.
     */
    final NumberRange getRangeForAxis(Axis<?, ?> axis) {
        return (NumberRange) (axis.isXAxis() ? xRange : yRange).copy();
    }

    /**
     * Determines if crosshair is enabled for this {@code CartesianSeries}.
     *
     * @return {@code true} if crosshair is enabled.
     */
    public boolean isCrosshairEnabled() {
        return renderer.crosshairEnabled;
    }

    /**
     * Whether this {@code CartesianSeries} is selected.
     *
     * @return {@code true} if the series is selected
     * @see #setSelected(boolean)
     */
    @Override
    public boolean isSelected() {
        return selected;
    }

    /**
     * Sets the baseline for this {@code CartesianSeries} and invalidates the range of the
     * Y axis for a horizontal series, otherwise of the X axis.
     *
     * @param baseline The baseline for the {@code CartesianSeries}.
     */
    public void setBaseline(Object baseline) {
        // The baseline is stored even before attachment. The axis is null until then, so only the
        // invalidation is skipped.
        this.baseline = baseline;

        layoutHandler.refresh();

        Axis<?,?> axis;
        // A horizontal series invalidates its Y axis, and any other orientation invalidates its X
        // axis.
        if (this.orientation == Orientation.HORIZONTAL) {
            axis = getYAxis();
        } else {
            axis = getXAxis();
        }

        if (axis != null) {
            axis.rangeInvalidator.invalidate();
        }
    }

    /**
     * Sets whether this {@code CartesianSeries} has crosshair enabled.
     *
     * @param active whether crosshair should be enabled for this {@code CartesianSeries}.
     */
    public void setCrosshairEnabled(boolean active) {
        renderer.crosshairEnabled = active;
    }

    /**
     * Sets whether this {@code CartesianSeries} is selected or not, and marks all of its
     * points accordingly.
     *
     * @param selected Sets the series to be either selected (true) or not selected (false)
     */
    @Override
    public void setSelected(boolean selected) {
        // Setting the same value again is a no-op, so no refresh or notification happens. The lock
        // covers only the state change, and the refresh and notification run after it is released.
        if (this.selected != selected) {
            synchronized (ChartLock.lock) {
                this.selected = selected;

                if (dataPointStore != null) {
                    for (int i = 0, len = dataPointStore.points.length; i < len; i++) {
                        // Selection is keyed by each point's own index field, not by its position
                        // in the array.
                        dataPointStore.setPointSelected(selected, dataPointStore.points[i].index);
                    }
                }
            }
            // Only an attached series refreshes and notifies the chart.
            if (chartView != null) {
                layoutHandler.refresh();
                chartView.notifySeriesChanged(this);
            }
        }
    }

    /**
     * Sets the {@code CartesianSeries}'s {@link #stackId}.
     *
     * @param stackId New {@link #stackId}.
     */
    public void setStackId(Integer stackId) {
        // The refresh, the layout invalidation and fireUpdateHandler all run under ChartLock.lock.
        // layout may be null, in which case invalidation is skipped.
        synchronized (ChartLock.lock) {
            this.stackId = stackId;

            layoutHandler.refresh();
            if (layout != null) {
                layout.invalidateLayout();
            }

            fireUpdateHandler();
        }
    }

    /**
     * The dimension describing the direction(s) a series is used in.
     */
    enum Direction {
        /**
         * Uses both x and y directions.
         */
        CROW_FLIES,
        /**
         * Uses only the x direction.
         */
        HORIZONTAL,
        /**
         * Uses only the y direction.
         */
        VERTICAL;

    }

}

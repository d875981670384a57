// Plain stand-in for a missing part of the chart library (com.rentavan.charts): written from its
// callers in this package and the app, it keeps the chart model and draws it plainly.
package com.rentavan.charts;

import android.graphics.drawable.Drawable;

/**
 * Base of every series: its data adapter and points, its normal and selected style, title, gesture
 * selection mode and whether it is hidden. Once added to a chart it knows the chart's view, axes and
 * shared layout.
 */
public abstract class Series<T extends SeriesStyle> {

    /** The direction a series' categories run in; bars of a VERTICAL series run sideways. */
    public enum Orientation {
        HORIZONTAL(0),
        VERTICAL(1);

        private final int code;

        Orientation(int code) {
            this.code = code;
        }

        int getCode() {
            return code;
        }
    }

    /** How a tap selects: POINT_SINGLE selects the tapped point only. */
    public enum GestureSelectionMode {
        POINT_SINGLE
    }

    /** Where a baseline sits while a series animates, as a fraction of an axis' data range. */
    static final class AnimationValues {
        /**
         * This is null when no animation holds a baseline, and ColumnSeries then takes its
         * baseline from the layout.
         */
        Double xBaselineFraction;
        Double yBaselineFraction;
    }

    /**
     * This supplies the style a series starts with; the subclasses pass a lambda into the palette.
     */
    final StyleSource<T> styleSource;
    /**
     * This stays null for a series kind that keeps no ranges, and reloadData then skips the range
     * refresh.
     */
    LayoutHandler layoutHandler;
    /**
     * The store is never null. It starts empty and is replaced whole on each reload; only the
     * selection is changed in place.
     */
    DataPointStore dataPointStore = new DataPointStore();
    /**
     * onAttach sets this and onDetach clears it, like chartView, so it is null whenever the series
     * is not in a chart.
     */
    SeriesLayout layout;
    final AnimationValues animationValues = new AnimationValues();
    ChartView chartView;
    T defaultStyle;
    T selectedStyle;
    SeriesAnimation growAnimation;
    SeriesAnimation growAnimationSelected;
    /**
     * The chart sets this flag, and isHidden also counts a hidden default style.
     */
    boolean hidden;

    private DataAdapter<?, ?> dataAdapter;
    private String title;
    private GestureSelectionMode gestureSelectionMode;
    private SeriesStyleProvider<T> seriesStyleProvider;

    Series(StyleSource<T> styleSource) {
        this.styleSource = styleSource;
    }

    abstract T createStyle(StyleLookup lookup, int styleMask, boolean useDefaults);

    abstract Drawable createSeriesDrawable(float strokeWidth);

    /** Turns the points' data values into positions along the axis. */
    abstract void positionPoints(Axis<?, ?> axis);

    abstract double getYBaselineCoordinate();

    abstract double getBaselineCoordinate();

    public abstract boolean isSelected();

    public abstract void setSelected(boolean selected);

    void onAttach(ChartContext ctx) {
        chartView = ctx.chartView;
        layout = ctx.layout;
    }

    void onDetach() {
        chartView = null;
        layout = null;
    }

    Axis<?, ?> getXAxis() {
        // chartView is read once into a local, so an onDetach in between cannot null it after the
        // check.
        ChartView view = chartView;
        return view != null ? view.getXAxis() : null;
    }

    Axis<?, ?> getYAxis() {
        ChartView view = chartView;
        return view != null ? view.getYAxis() : null;
    }

    /** Tells the chart this series changed, so it redraws. */
    void fireUpdateHandler() {
        ChartView view = chartView;
        if (view != null) {
            view.notifySeriesChanged(this);
        }
    }

    /** Rebuilds the points from the adapter, keeping the selected point. */
    void reloadData() {
        synchronized (ChartLock.lock) {
            // The selection is kept by adapter index, so if the new data has no point with that
            // index, nothing ends up selected.
            int selected = dataPointStore.selectedIndex();
            // A null adapter gives an empty store.
            dataPointStore = new DataPointStore(dataAdapter);
            if (selected >= 0) {
                dataPointStore.setPointSelected(true, selected);
            }
        }
        // The refresh runs after the lock is released here, but it takes the lock again itself
        // while it recomputes the ranges.
        if (layoutHandler != null) {
            layoutHandler.refresh();
        }
        // The chart is notified last, once the points and the ranges are both current.
        fireUpdateHandler();
    }

    /** Selects one point and deselects the others, as a single-point tap does. */
    void selectSinglePoint(int index) {
        synchronized (ChartLock.lock) {
            for (InternalDataPoint point : dataPointStore.points) {
                // An index that no point has clears every selection.
                point.selected = point.index == index;
            }
        }
        fireUpdateHandler();
    }

    public DataAdapter<?, ?> getDataAdapter() {
        return dataAdapter;
    }

    public void setDataAdapter(DataAdapter<?, ?> adapter) {
        // The series stops listening to the old adapter first, so that adapter's later changes no
        // longer reload it.
        if (dataAdapter != null) {
            dataAdapter.removeObserver(this);
        }
        dataAdapter = adapter;
        if (adapter != null) {
            adapter.addObserver(this);
        }
        // The series reloads even for a null adapter, which empties the points.
        reloadData();
    }

    public T getStyle() {
        return defaultStyle;
    }

    public void setStyle(T style) {
        synchronized (ChartLock.lock) {
            defaultStyle = style;
            if (style != null) {
                // The style is told its owner, so its change notices can reach this series.
                style.setOwner(this);
            }
        }
        fireUpdateHandler();
    }

    public void setSelectedStyle(T style) {
        synchronized (ChartLock.lock) {
            selectedStyle = style;
            if (style != null) {
                style.setOwner(this);
            }
        }
        fireUpdateHandler();
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        // The title is only stored; unlike the style setters, this asks the chart for no redraw.
        this.title = title;
    }

    public GestureSelectionMode getGestureSelectionMode() {
        return gestureSelectionMode;
    }

    public void setGestureSelectionMode(GestureSelectionMode mode) {
        this.gestureSelectionMode = mode;
    }

    /** Whether the series is left out of the chart, by the chart or by its style. */
    public boolean isHidden() {
        T style = defaultStyle;
        // defaultStyle is read once, so a concurrent setStyle cannot null it between the check and
        // the call.
        return hidden || (style != null && style.isHidden());
    }

    /** Styles from the default palette, at this series' place in its chart. */
    public SeriesStyleProvider<T> createDefaultSeriesStyleProvider() {
        return new SeriesStyleProvider<T>() {
            @Override
            public T supplyStyle(boolean selected) {
                ChartView view = chartView;
                // The series' place in its chart picks the palette entry, so a third series gets
                // index 2. A detached series or one not in the list falls back to 0.
                int index = view != null ? Math.max(0, view.getSeries().indexOf(Series.this)) : 0;
                return createStyle(StyleLookup.DEFAULT, index, selected);
            }
        };
    }

    public SeriesStyleProvider<T> getSeriesStyleProvider() {
        // The provider is made on first use and then kept. It looks up the series' index each time
        // it supplies a style, not when it is made.
        if (seriesStyleProvider == null) {
            seriesStyleProvider = createDefaultSeriesStyleProvider();
        }
        return seriesStyleProvider;
    }

    /** Takes the normal and selected styles from the provider. */
    public void setSeriesStyleProvider(SeriesStyleProvider<T> provider) {
        // The provider must not be null. Its unselected style becomes the default and its selected
        // style the selected one, and each setter asks for a redraw.
        seriesStyleProvider = provider;
        setStyle(provider.supplyStyle(false));
        setSelectedStyle(provider.supplyStyle(true));
    }
}

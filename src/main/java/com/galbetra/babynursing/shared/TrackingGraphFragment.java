/*
 * Shows one tracking type's records as a column chart. setupDataWithBaby picks the GraphData
 * implementation for the type, loads it, and if there is enough data builds the axes and a column
 * series from it. Built series are cached by x-axis grouping index and series key, so returning to
 * an earlier grouping or y-axis choice reuses its points. Changing the x-axis grouping dims and
 * blocks the window, shows the listener's progress bar, regroups the data on a background
 * executor, then rebuilds the chart on the UI thread. Tapping a column labels it with its y value,
 * replacing any earlier label.
 */
package com.galbetra.babynursing.shared;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.galbetra.babynursing.R;
import com.galbetra.babynursing.StartApp;
import com.galbetra.babynursing.bath.BathGraphData;
import com.galbetra.babynursing.executor.DefaultExecutorSupplier;
import com.galbetra.babynursing.nursing.NursingGraphData;
import com.galbetra.babynursing.pumping.PumpingGraphData;
import com.galbetra.babynursing.sleeping.SleepingGraphData;
import com.galbetra.babynursing.types.TrackingType;
import com.rentavan.charts.Annotation;
import com.rentavan.charts.AnnotationsManager;
import com.rentavan.charts.Axis;
import com.rentavan.charts.ChartFragment;
import com.rentavan.charts.ColumnSeries;
import com.rentavan.charts.ColumnSeriesStyle;
import com.rentavan.charts.DataPoint;
import com.rentavan.charts.GridlineStyle;
import com.rentavan.charts.NumberAxis;
import com.rentavan.charts.NumberRange;
import com.rentavan.charts.Series;
import com.rentavan.charts.SeriesStyle;
import com.rentavan.charts.ShinobiChart;
import com.rentavan.charts.SimpleDataAdapter;
import com.rentavan.charts.TickStyle;

import java.util.ArrayList;
import java.util.HashMap;

import timber.log.Timber;

/**
 * This class is used to display a graph fragment we show for a recorded object
 */

public class TrackingGraphFragment extends ChartFragment {
    // constants
    private static final String TAG = "TrackingGraphFragment";

    // Tracking data
    public GraphData graphData;

    // Shinobi chart
    public TrackingType trackingType;
    /**
     * Taken in onCreate; every later method assumes it is already set.
     */
    public ShinobiChart shinobiChart;
    /**
     * Both are null until the first chart setup and are replaced on every later setup.
     */
    public Axis xAxis, yAxis;
    /**
     * Used for the area, line and gradient colors of each newly built column series; a cached
     * series keeps the color it was built with.
     */
    public int chartColorId;

    //Annotation
    Annotation selectedAnnotation;

    // Dirty hack for holding data about the graph's views so that the data doesn't need to be rebuilt every time we might need to view it
    private HashMap<Integer, HashMap<String, Series> > seriesHashMap;

    private String xTitle, yTitle;

    private GraphProgressListener mProgressListener;

    /**
     * Fragment's lifecycle methods
     */

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @SuppressLint("UseSparseArrays")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The outer key is the x-axis grouping index and the inner key is a series key string;
        // only indices 0 to 2 get an inner map, so any other index looks up null.
        seriesHashMap = new HashMap<>(3);
        for (int i = 0; i < 3; i++) {
            seriesHashMap.put(i, new HashMap<String, Series>(3));
        }

        // Chart
        shinobiChart = getShinobiChart();

        // Show the selected point's value as a text annotation
        shinobiChart.setOnSeriesSelectionListener(new ShinobiChart.OnSeriesSelectionListener() {
            // Fetched once when the listener is created, which works because shinobiChart was
            // assigned just above.
            AnnotationsManager annotationsManager = shinobiChart.getAnnotationsManager();

            @Override
            public void onSeriesSelectionStateChanged(Series<?> series) {

            }

            @Override
            public void onPointSelectionStateChanged(Series<?> series, int i) {
                // Removing the previous label first keeps at most one value annotation on the
                // chart.
                if (selectedAnnotation != null) {
                    annotationsManager.removeAnnotation(selectedAnnotation);
                }

                // The index i is a position in the series' data adapter, and the cast assumes
                // every entry there is a DataPoint.
                DataPoint<?, ?> dataPoint = (DataPoint<?, ?>) series.getDataAdapter().get(i);

                // The point index is passed as the x position and its y value as both the y
                // position and the label text.
                selectedAnnotation = annotationsManager.addTextAnnotation(dataPoint.getY().toString(), i, dataPoint.getY(), xAxis, yAxis);
            }

        });
    }

    /**
     * Public methods
     */

    public void setProgressListener(GraphProgressListener listener) {
        mProgressListener = listener;
    }

    /**
     * Only a change of type reloads anything, so repeating the current type does nothing. The type
     * is recorded before loading, so if its data is not enough, later calls with the same type are
     * skipped and the graphData field keeps its previous value.
     */
    public void setupDataWithBaby(TrackingType trackingType) {
        if (trackingType != this.trackingType) {
            this.trackingType = trackingType;
            GraphData graphData = null;
            if (TrackingType.TrackingTypeNursing == trackingType) {
                graphData = new NursingGraphData(this.getActivity());
            } else if (TrackingType.TrackingTypePumping == trackingType) {
                graphData = new PumpingGraphData(this.getActivity());
            } else if (TrackingType.TrackingTypeSleeping == trackingType) {
                graphData = new SleepingGraphData(this.getActivity());
            } else if (TrackingType.TrackingTypeBath == trackingType) {
                graphData = new BathGraphData(this.getActivity());
            }

            graphData.setupDataSourceWithBaby();
            // With too little data the chart and the graphData field are left untouched.
            if (graphData.hasEnoughData()) {
                setupModuleChartViewWithData(graphData);
                this.graphData = graphData;
            }
        }
    }

    public void setupModuleChartViewWithData(final GraphData graphData) {
        // Both axes are null before the first setup, so there is nothing to remove then.
        if (xAxis != null && yAxis != null) {
            shinobiChart.removeYAxis(yAxis);
            shinobiChart.removeXAxis(xAxis);
        }

        xAxis = graphData.xAxisFromGroupingType(StartApp.Companion.getContext());
        // The y range spans the data's minimum to maximum; for example, values from 0 to 120 give
        // a 0 to 120 axis.
        NumberRange numberRange = new NumberRange(graphData.minYValue.doubleValue(), graphData.maxYValue.doubleValue());
        yAxis = new NumberAxis(numberRange);

        // setAxisStyles also attaches the new axes to the chart, so it must run after both are
        // assigned.
        setAxisStyles();

        // A hit means the points for this grouping and y-axis choice were already built and only
        // need to be reattached.
        HashMap<String, Series> currentMap = seriesHashMap.get(graphData.getXAxisDisplayKeyIndex());
        Series series = currentMap.get(graphData.getSeriesKeys().get(graphData.getYAxisDisplayKeyIndex()));

        if (series == null) {
            for(Series s : shinobiChart.getSeries()) {
                shinobiChart.removeSeries(s);
            }

            SimpleDataAdapter<String, Number> dataAdapter0 = new SimpleDataAdapter<>();

            // The raw cast treats each element of the selected series list as a DataPoint with a
            // String x and a Number y.
            for (DataPoint<String, Number> obj : (ArrayList<DataPoint<String, Number>>) (ArrayList) graphData.getSeriesData().get(graphData.getYAxisDisplayKeyIndex())){
                dataAdapter0.add(obj);
            }

            final ColumnSeries columnSeries = new ColumnSeries();

            ((ColumnSeriesStyle)columnSeries.getStyle()).setAreaColor(chartColorId);
            ((ColumnSeriesStyle)columnSeries.getStyle()).setLineColor(chartColorId);
            ((ColumnSeriesStyle)columnSeries.getStyle()).setAreaColorGradient(chartColorId);
            ((ColumnSeriesStyle)columnSeries.getStyle()).setFillStyle(SeriesStyle.FillStyle.FLAT);

            columnSeries.setDataAdapter(dataAdapter0);
            // Single-point selection is what fires onPointSelectionStateChanged and its value
            // label.
            columnSeries.setGestureSelectionMode(Series.GestureSelectionMode.POINT_SINGLE);

            // Cached before it is attached, so from now on willRebuildDataPoints returns false for
            // this grouping and key.
            currentMap.put((String) graphData.getSeriesKeys().get(graphData.getYAxisDisplayKeyIndex()), columnSeries);
            // runOnUiThread runs the task at once when already on the UI thread and otherwise
            // queues it, so the chart changes posted in this method run in the order they are
            // posted.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!getActivity().isFinishing())
                        shinobiChart.addSeries(columnSeries);
                }
            });

            Timber.d("seriesHashMap made new");
        }
        else {
            Timber.d("seriesHashMap accessed");
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!getActivity().isFinishing()) {
                        for (Series s : shinobiChart.getSeries()) {
                            shinobiChart.removeSeries(s);
                        }
                        // Every current series is swapped for the cached one, which keeps the
                        // points and color it was built with.
                        shinobiChart.addSeries(seriesHashMap.get(graphData.getXAxisDisplayKeyIndex()).get(graphData.getSeriesKeys().get(graphData.getYAxisDisplayKeyIndex())));
                    }
                }
            });
        }

        // Posted after the series change, so the axis ranges are reset against the newly attached
        // series.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!getActivity().isFinishing()) {
                    reloadAxisRanges();
                    shinobiChart.redrawChart();
                }
            }
        });
    }

    /**
     * Returns true when nothing is cached for that grouping and the current y-axis series key; the
     * grouping's ordinal is used as the outer key.
     */
    public boolean willRebuildDataPoints(GraphData.XAxisGroupingType type) {
        Series series = seriesHashMap.get(type.ordinal()).get(graphData.getSeriesKeys().get(graphData.getYAxisDisplayKeyIndex()));
        return series != null ? false :true;
    }

    /**
     * These methods handle changes from the segmented controls
     */
    public void xAxisChanged(GraphData.XAxisGroupingType selectedIndex) {

        // The loading state is set on the calling thread before the background work; it is cleared
        // in the UI task only if the activity is not finishing.
        addLoadingFlags();

        mProgressListener.showProgressBar();

        final GraphData.XAxisGroupingType finalSelectedIndex = selectedIndex;
        // Taken now, while the fragment is attached: getActivity() is null once the user has left.
        final Activity activity = getActivity();

        DefaultExecutorSupplier.getInstance().forBackgroundTasks().execute(() -> {
            // Runs off the UI thread; the flag tells graphData whether the points must be
            // regrouped or a cached series already exists for that grouping.
            graphData.xAxisValueChanged(finalSelectedIndex, willRebuildDataPoints(finalSelectedIndex));

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!activity.isFinishing()) {
                        // reloadChart then updates the display key and runs the chart setup a
                        // second time.
                        setupModuleChartViewWithData(graphData);
                        reloadChart();

                        mProgressListener.hideProgressBar();

                        clearLoadingFlags();
                    }
                }
            });
        });

    }

    /**
     * Unlike xAxisChanged, the update runs on the calling thread with no loading flags or progress
     * bar.
     */
    public void yAxisChanged(GraphData.YAxisType selectedIndex) {
        graphData.yAxisValueChanged(selectedIndex);
        reloadChart();
    }

    public void addLoadingFlags() {

        // Block touches and dim the window while loading
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        // dimAmount runs from 0 for no dimming to 1 for fully dark, so 0.7 darkens the window
        // strongly.
        getActivity().getWindow().getAttributes().dimAmount = 0.7f;
    }

    public void clearLoadingFlags() {
        // Restore touches and remove the dim
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        // A dim of 0 returns the window to full brightness.
        getActivity().getWindow().getAttributes().dimAmount = 0;
    }

    private void reloadChart() {
        graphData.updateDisplayKey();
        setupModuleChartViewWithData(graphData);
    }

    private void reloadAxisRanges() {
        // The x default range becomes the span of the data, so a double-tap reset shows every
        // column.
        xAxis.setDefaultRange(xAxis.getDataRange());
        yAxis.setDefaultRange(yAxis.getDefaultRange());
        shinobiChart.redrawChart();   // signals chart for axes updates
    }

    private void setAxisStyles() {
        GridlineStyle xAxisGridlineStyle = xAxis.getStyle().getGridlineStyle();
        GridlineStyle yAxisGridlineStyle = yAxis.getStyle().getGridlineStyle();
        // Only the y axis draws gridlines, so the chart shows horizontal lines alone.
        xAxisGridlineStyle.setGridlinesShown(false);
        yAxisGridlineStyle.setGridlinesShown(true);

        TickStyle xAxisTickStyle = xAxis.getStyle().getTickStyle();
        TickStyle yAxisTickStyle = yAxis.getStyle().getTickStyle();
        xAxisTickStyle.setLabelColor(ContextCompat.getColor(getActivity(), R.color.darkerLightGray));
        yAxisTickStyle.setLabelColor(ContextCompat.getColor(getActivity(), R.color.darkerLightGray));
        xAxisTickStyle.setLabelTextSize(10);
        yAxisTickStyle.setLabelTextSize(10);

        xAxis.setWidth(120);

        xAxis.getStyle().getTitleStyle().setMargin(0);
        xAxis.getStyle().getTitleStyle().setPadding(0);
        yAxis.getStyle().getTitleStyle().setMargin(0);
        yAxis.getStyle().getTitleStyle().setPadding(0);

        xAxis.enableAnimation(true);
        xAxis.enableGesturePanning(true);
        xAxis.enableMomentumPanning(true);
        xAxis.enableGestureZooming(true);
        xAxis.enableBouncingAtLimits(true);
        // Double-tapping returns the axis to the default range set in reloadAxisRanges.
        xAxis.setDoubleTapBehavior(Axis.DoubleTapBehavior.RESET_TO_DEFAULT_RANGE);

        // The y axis gets the same gestures as the x axis except bouncing at its limits.
        yAxis.enableAnimation(true);
        yAxis.enableGesturePanning(true);
        yAxis.enableMomentumPanning(true);
        yAxis.enableGestureZooming(true);
        yAxis.setDoubleTapBehavior(Axis.DoubleTapBehavior.RESET_TO_DEFAULT_RANGE);

        // The axes are attached on the UI thread, and the fields already hold the new axes when
        // this runs.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                shinobiChart.setXAxis(xAxis);
                shinobiChart.setYAxis(yAxis);
            }
        });
    }

    /**
     * Implemented by the host; xAxisChanged calls both methods, so a listener must be set before
     * the grouping changes.
     */
    interface GraphProgressListener {
        void showProgressBar();
        void hideProgressBar();
    }

    public GraphProgressListener getProgressListener() {
        return mProgressListener;
    }



}

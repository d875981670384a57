// Plain stand-in for a missing part of the chart library (com.rentavan.charts): written from its
// callers in this package and the app, it keeps the chart model and draws it plainly.
package com.rentavan.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * The view of a chart. It draws the axes' ticks, labels, gridlines and titles, then each visible
 * series scaled to the ranges its axes show; annotation views are its children, placed at their
 * values. A tap on a bar (or near a line point) of a series with POINT_SINGLE selection selects
 * that point and tells the selection listener.
 */
final class ChartView extends FrameLayout implements ShinobiChart {
    /**
     * Changed and copied only under ChartLock, so drawing walks a snapshot and is not disturbed by
     * series added or removed on other threads.
     */
    private final List<Series<?>> series = new ArrayList<>();
    private Axis<?, ?> xAxis;
    private Axis<?, ?> yAxis;
    /**
     * Handed to every added series through ChartContext, so all series on the chart share it.
     */
    final SeriesLayout layout = new SeriesLayout(this);
    private final AnnotationsManager annotationsManager = new AnnotationsManager(this);
    private OnSeriesSelectionListener selectionListener;
    private OnAxisRangeChangeListener rangeListener;
    /**
     * Tied to the main looper, so redraws and listener calls made on other threads are posted to
     * the UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Reused for every label; useTickStyle sets its colour and size again for each axis.
     */
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    ChartView(Context context) {
        super(context);
        // A FrameLayout skips onDraw by default; this turns drawing back on.
        setWillNotDraw(false);
        linePaint.setStyle(Paint.Style.STROKE);
    }

    @Override
    public void addSeries(Series<?> newSeries) {
        synchronized (ChartLock.lock) {
            // The duplicate check and the add happen under one lock, so a series cannot be added
            // twice; null is ignored.
            if (newSeries == null || series.contains(newSeries)) {
                return;
            }
            series.add(newSeries);
        }
        // onAttach and the redraw run after the lock is released.
        newSeries.onAttach(new ChartContext(this, layout));
        layout.invalidateLayout();
        redrawChart();
    }

    @Override
    public void removeSeries(Series<?> oldSeries) {
        synchronized (ChartLock.lock) {
            // Removing a series the chart does not hold does nothing.
            if (!series.remove(oldSeries)) {
                return;
            }
        }
        oldSeries.onDetach();
        layout.invalidateLayout();
        redrawChart();
    }

    @Override
    public List<Series<?>> getSeries() {
        synchronized (ChartLock.lock) {
            return new ArrayList<>(series);
        }
    }

    @Override
    public Axis<?, ?> getXAxis() {
        return xAxis;
    }

    @Override
    public void setXAxis(Axis<?, ?> axis) {
        // The old axis is detached, so its later recomputes no longer reach this chart.
        if (xAxis != null && xAxis != axis) {
            xAxis.chart = null;
        }
        xAxis = axis;
        if (axis != null) {
            // Setting the orientation here is what makes the axis an x axis for isXAxis and
            // appliesTo.
            axis.orientation = Axis.Orientation.HORIZONTAL;
            axis.chart = this;
        }
        // The ranges are recomputed now that the axis knows its chart.
        redrawChart();
    }

    @Override
    public Axis<?, ?> getYAxis() {
        return yAxis;
    }

    @Override
    public void setYAxis(Axis<?, ?> axis) {
        if (yAxis != null && yAxis != axis) {
            yAxis.chart = null;
        }
        yAxis = axis;
        if (axis != null) {
            axis.orientation = Axis.Orientation.VERTICAL;
            axis.chart = this;
        }
        redrawChart();
    }

    @Override
    public void removeXAxis(Axis<?, ?> axis) {
        if (axis != null && axis == xAxis) {
            // The ranges are not recomputed; with an axis missing, plotRect returns null and
            // nothing is drawn.
            axis.chart = null;
            xAxis = null;
            postInvalidate();
        }
    }

    @Override
    public void removeYAxis(Axis<?, ?> axis) {
        if (axis != null && axis == yAxis) {
            axis.chart = null;
            yAxis = null;
            postInvalidate();
        }
    }

    @Override
    public void redrawChart() {
        // Off the main thread the whole redraw is posted to the main thread and runs there.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(this::redrawChart);
            return;
        }
        layout.invalidateLayout();
        Axis<?, ?> x = xAxis;
        Axis<?, ?> y = yAxis;
        if (x != null) {
            // Recomputing may change the shown range and so call onAxisRangeChanged.
            x.rangeInvalidator.invalidate();
        }
        if (y != null) {
            y.rangeInvalidator.invalidate();
        }
        // postInvalidate repaints the series and axes; requestLayout makes onLayout place the
        // annotations again.
        postInvalidate();
        requestLayout();
    }

    @Override
    public void setHidden(List<? extends Series<?>> toHide, boolean hidden) {
        if (toHide == null) {
            return;
        }
        for (Series<?> each : toHide) {
            // The flag is set directly, and the redraw then recomputes the ranges without the
            // hidden series.
            each.hidden = hidden;
        }
        redrawChart();
    }

    @Override
    public AnnotationsManager getAnnotationsManager() {
        return annotationsManager;
    }

    @Override
    public void setOnSeriesSelectionListener(OnSeriesSelectionListener listener) {
        selectionListener = listener;
    }

    @Override
    public void setOnAxisRangeChangeListener(OnAxisRangeChangeListener listener) {
        rangeListener = listener;
    }

    /** A series' points or style changed: the ranges are recomputed and the chart redrawn. */
    void notifySeriesChanged(Series<?> changed) {
        // Every change leads to a full recompute of both axes, whichever series changed.
        redrawChart();
    }

    /** Tells the range listener on the main thread, and places the annotations anew. */
    void onAxisRangeChanged(Axis<?, ?> axis) {
        // Like redrawChart, it moves to the main thread, so the listener always runs there.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(() -> onAxisRangeChanged(axis));
            return;
        }
        OnAxisRangeChangeListener listener = rangeListener;
        if (listener != null) {
            listener.onAxisRangeChange(axis);
        }
        // Annotations are placed in onLayout, so a layout pass moves them to the new pixel
        // positions.
        requestLayout();
    }

    private float density() {
        return getResources().getDisplayMetrics().density;
    }

    private void useTickStyle(Axis<?, ?> axis) {
        TickStyle style = axis.getStyle().getTickStyle();
        textPaint.setColor(style.getLabelColor());
        // The label size is scaled by scaledDensity, so it follows the user's font scale.
        textPaint.setTextSize(style.getLabelTextSize() * getResources().getDisplayMetrics().scaledDensity);
    }

    private float lineHeight() {
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        // Ascent is negative, so descent minus ascent is the full height of a line of text.
        return metrics.descent - metrics.ascent;
    }

    /** The plot area: the view less room for the y labels at the left and the x labels at the bottom. */
    RectF plotRect() {
        Axis<?, ?> x = xAxis;
        Axis<?, ?> y = yAxis;
        // Null while an axis is missing or the view has no size yet; every caller then does
        // nothing.
        if (x == null || y == null || getWidth() == 0 || getHeight() == 0) {
            return null;
        }
        // 4 dp: at density 2 the gap is 8 pixels.
        float gap = 4 * density();
        float left;
        if (y.width > 0) {
            left = y.width;
        } else {
            useTickStyle(y);
            float widest = 0;
            for (TickMark mark : y.getTickMarks()) {
                widest = Math.max(widest, textPaint.measureText(mark.label));
            }
            // Widest label plus a gap on each side, plus a line and the title room when there is a
            // title: a 60-pixel label with an 8-pixel gap and no title gives 76.
            left = widest + 2 * gap + (y.getTitle() != null ? lineHeight() + titleRoom(y) : 0);
        }
        float bottom;
        if (x.width > 0) {
            bottom = x.width;
        } else {
            useTickStyle(x);
            int lines = 1;
            for (TickMark mark : x.getTickMarks()) {
                // Labels may hold line breaks, so the bottom margin takes the label with the most
                // lines.
                lines = Math.max(lines, mark.label.split("\n").length);
            }
            bottom = lines * lineHeight() + 2 * gap + (x.getTitle() != null ? lineHeight() + titleRoom(x) : 0);
        }
        // The top and right edges keep two gaps of space.
        RectF plot = new RectF(left, 2 * gap, getWidth() - 2 * gap, getHeight() - bottom);
        // A view too small to leave a positive plot area draws nothing.
        return plot.width() > 0 && plot.height() > 0 ? plot : null;
    }

    private static float titleRoom(Axis<?, ?> axis) {
        TitleStyle style = axis.getStyle().getTitleStyle();
        return style.getMargin() + style.getPadding();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        RectF plot = plotRect();
        if (plot == null) {
            return;
        }
        Axis<?, ?> x = xAxis;
        Axis<?, ?> y = yAxis;
        // Maps axis values to pixels in the plot area for both axes.
        RenderContext context = new RenderContext(plot, x, y, density());
        float gap = 4 * density();

        linePaint.setStrokeWidth(1);
        useTickStyle(y);
        // The line colour is taken from the y axis' label colour and is also used for the x
        // gridlines and both axis lines.
        linePaint.setColor(textPaint.getColor());
        for (TickMark mark : y.getTickMarks()) {
            float py = context.toPixelY(mark.value);
            if (y.getStyle().getGridlineStyle().areGridlinesShown()) {
                canvas.drawLine(plot.left, py, plot.right, py, linePaint);
            }
            textPaint.setTextAlign(Paint.Align.RIGHT);
            // Right-aligned a gap left of the plot; adding a third of a line height roughly
            // centres the text on the tick.
            canvas.drawText(mark.label, plot.left - gap, py + lineHeight() / 3, textPaint);
        }
        if (y.getTitle() != null) {
            canvas.save();
            // Rotating -90 degrees about this point makes the y title read from bottom to top
            // along the left edge.
            canvas.rotate(-90, lineHeight(), plot.centerY());
            textPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(y.getTitle(), lineHeight(), plot.centerY(), textPaint);
            canvas.restore();
        }
        useTickStyle(x);
        for (TickMark mark : x.getTickMarks()) {
            float px = context.toPixelX(mark.value);
            // x ticks outside the plot, with 1 pixel to spare, are skipped; y ticks are not
            // filtered.
            if (px < plot.left - 1 || px > plot.right + 1) {
                continue;
            }
            if (x.getStyle().getGridlineStyle().areGridlinesShown()) {
                canvas.drawLine(px, plot.top, px, plot.bottom, linePaint);
            }
            textPaint.setTextAlign(Paint.Align.CENTER);
            String[] lines = mark.label.split("\n");
            for (int i = 0; i < lines.length; i++) {
                // Line i is drawn i + 1 line heights below the plot's bottom edge plus a gap.
                canvas.drawText(lines[i], px, plot.bottom + gap + (i + 1) * lineHeight(), textPaint);
            }
        }
        if (x.getTitle() != null) {
            textPaint.setTextAlign(Paint.Align.CENTER);
            // The x title sits one gap above the bottom of the view, under the tick labels.
            canvas.drawText(x.getTitle(), plot.centerX(), getHeight() - gap, textPaint);
        }
        // The left and bottom axis lines are drawn after the gridlines, so they lie on top of
        // them.
        canvas.drawLine(plot.left, plot.top, plot.left, plot.bottom, linePaint);
        canvas.drawLine(plot.left, plot.bottom, plot.right, plot.bottom, linePaint);

        for (Series<?> each : getSeries()) {
            if (each.isHidden() || !(each instanceof CartesianSeries)) {
                continue;
            }
            CartesianSeries<?> cartesian = (CartesianSeries<?>) each;
            // Screen positions are worked out at every draw, for both axes, before the series
            // renders.
            cartesian.positionPoints(x);
            cartesian.positionPoints(y);
            // Each series renders into its own target, which is then drawn with the same context.
            RenderTarget target = new RenderTarget(canvas);
            cartesian.render(target, context, false, SeriesPainter.PointSource.CURRENT);
            target.draw(context);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        RectF plot = plotRect();
        if (plot == null) {
            return;
        }
        for (Annotation annotation : annotationsManager.getAnnotations()) {
            // An annotation without its own axes uses the chart's axes.
            Axis<?, ?> ax = annotation.xAxis != null ? annotation.xAxis : xAxis;
            Axis<?, ?> ay = annotation.yAxis != null ? annotation.yAxis : yAxis;
            // Only numeric values can be mapped to pixels; other annotations are left where they
            // are.
            if (!(annotation.getXValue() instanceof Number) || !(annotation.getYValue() instanceof Number)) {
                continue;
            }
            RenderContext context = new RenderContext(plot, ax, ay, density());
            int px = Math.round(context.toPixelX(((Number) annotation.getXValue()).doubleValue()));
            int py = Math.round(context.toPixelY(((Number) annotation.getYValue()).doubleValue()));
            View view = annotation.getView();
            int w = view.getMeasuredWidth();
            int h = view.getMeasuredHeight();
            // Centred over x with its bottom edge at y: px 100, width 40, py 200, height 30 give
            // the box 80, 170, 120, 200.
            view.layout(px - w / 2, py - h, px - w / 2 + w, py);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Taking the down event is what makes the view receive the matching up event.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            return true;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            selectPointAt(event.getX(), event.getY());
            // Calls performClick on the up event so click handling and accessibility also see the
            // tap.
            performClick();
            return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    /** Selects the point under (px, py), the nearest when several are, and tells the listener. */
    void selectPointAt(float px, float py) {
        RectF plot = plotRect();
        if (plot == null) {
            return;
        }
        RenderContext context = new RenderContext(plot, xAxis, yAxis, density());
        Series<?> bestSeries = null;
        int bestIndex = -1;
        double bestDistance = Double.MAX_VALUE;
        for (Series<?> each : getSeries()) {
            // Only visible Cartesian series in POINT_SINGLE mode can be selected.
            if (each.isHidden() || !(each instanceof CartesianSeries)
                    || each.getGestureSelectionMode() != Series.GestureSelectionMode.POINT_SINGLE) {
                continue;
            }
            CartesianSeries<?> cartesian = (CartesianSeries<?>) each;
            // Screen positions are worked out before they are read, just as in onDraw.
            cartesian.positionPoints(xAxis);
            cartesian.positionPoints(yAxis);
            for (InternalDataPoint point : cartesian.getDataPoints(SeriesPainter.PointSource.CURRENT)) {
                float x = context.toPixelX(point.screenX);
                float y = context.toPixelY(point.screenY);
                double distance;
                if (cartesian instanceof BarColumnSeries) {
                    // Half of a bar's thickness is how far from the bar's centre a tap still
                    // counts.
                    float half = ((BarColumnSeries<?>) cartesian).sizeManager.barThickness(context) / 2f;
                    boolean columns = cartesian.getOrientation() == Series.Orientation.HORIZONTAL;
                    // Columns are measured across x and sideways bars across y, so a tap anywhere
                    // along a bar's length counts.
                    distance = columns ? Math.abs(px - x) : Math.abs(py - y);
                    // The tap must also be inside the plot area.
                    if (distance > half || !plot.contains(px, py)) {
                        continue;
                    }
                } else {
                    // Line points use straight distance and count within 24 dp.
                    distance = Math.hypot(px - x, py - y);
                    if (distance > 24 * density()) {
                        continue;
                    }
                }
                // Only a strictly nearer point wins, so on a tie the earlier series and point keep
                // the selection.
                if (distance < bestDistance) {
                    bestDistance = distance;
                    bestSeries = each;
                    bestIndex = point.index;
                }
            }
        }
        if (bestSeries != null) {
            // The point is selected before the listener hears of it, so the listener sees the new
            // selection.
            bestSeries.selectSinglePoint(bestIndex);
            OnSeriesSelectionListener listener = selectionListener;
            if (listener != null) {
                listener.onPointSelectionStateChanged(bestSeries, bestIndex);
            }
        }
    }
}

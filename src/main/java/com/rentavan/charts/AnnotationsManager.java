// Plain stand-in for a missing part of the chart library (com.rentavan.charts): written from its
// callers in this package and the app, it keeps the chart model and draws it plainly.
package com.rentavan.charts;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** Adds and removes the annotations of a chart; each annotation's view becomes a child of the chart. */
public final class AnnotationsManager {
    /**
     * The view whose children the annotation views become; every annotation made here is tied to
     * this one chart.
     */
    private final ChartView chart;
    /**
     * Kept in the order they were added; ChartView.onLayout walks a copy of this list to place
     * each view.
     */
    private final List<Annotation> annotations = new ArrayList<>();

    AnnotationsManager(ChartView chart) {
        this.chart = chart;
    }

    /** A text at (x, y) of the given axes. */
    public Annotation addTextAnnotation(String text, Object x, Object y, Axis<?, ?> xAxis, Axis<?, ?> yAxis) {
        // The text view is made with the chart's context and then handled exactly like any other
        // view annotation.
        TextView textView = new TextView(chart.getContext());
        textView.setText(text);
        return addViewAnnotation(textView, x, y, xAxis, yAxis);
    }

    /** A view at (x, y) of the given axes. */
    public Annotation addViewAnnotation(View view, Object x, Object y, Axis<?, ?> xAxis, Axis<?, ?> yAxis) {
        Annotation annotation = new Annotation(chart, view, x, y, xAxis, yAxis);
        annotations.add(annotation);
        // WRAP_CONTENT lets the view measure to its content, and ChartView.onLayout uses that
        // measured size to centre it over x with its bottom edge at y.
        chart.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return annotation;
    }

    public void removeAnnotation(Annotation annotation) {
        // A null or unknown annotation is ignored, so removing the same one twice leaves the
        // chart's children unchanged.
        if (annotation != null && annotations.remove(annotation)) {
            chart.removeView(annotation.getView());
        }
    }

    public List<Annotation> getAnnotations() {
        // A copy, so callers and the layout pass can walk it while annotations are added or
        // removed.
        return new ArrayList<>(annotations);
    }
}

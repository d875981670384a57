// Plain stand-in for a missing part of the chart library (com.rentavan.charts): written from its
// callers in this package and the app, it keeps the chart model and draws it plainly.
package com.rentavan.charts;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects what a series paints, and draws it on the canvas in one go, clipped to the plot area of
 * the given context (not clipped without one).
 */
final class RenderTarget {
    private interface Shape {
        void drawOn(Canvas canvas);
    }

    private final Canvas canvas;
    /**
     * Shapes wait here until draw in the order they were added, and later shapes paint over
     * earlier ones.
     */
    private final List<Shape> shapes = new ArrayList<>();

    RenderTarget(Canvas canvas) {
        this.canvas = canvas;
    }

    void rect(RectF rect, Paint paint) {
        // The rectangle and paint are copied now, so the caller may reuse and change them before
        // draw runs.
        final RectF r = new RectF(rect);
        final Paint p = new Paint(paint);
        shapes.add(c -> c.drawRect(r, p));
    }

    void path(Path path, Paint paint) {
        final Path copy = new Path(path);
        final Paint p = new Paint(paint);
        shapes.add(c -> c.drawPath(copy, p));
    }

    void circle(float x, float y, float radius, Paint paint) {
        final Paint p = new Paint(paint);
        shapes.add(c -> c.drawCircle(x, y, radius, p));
    }

    void draw(RenderContext context) {
        // save and restoreToCount bracket the clip, so it does not leak into whatever the canvas
        // draws next.
        int saved = canvas.save();
        if (context != null) {
            canvas.clipRect(context.plot);
        }
        for (Shape shape : shapes) {
            shape.drawOn(canvas);
        }
        canvas.restoreToCount(saved);
        // The list is cleared after each draw, so every shape is drawn only once.
        shapes.clear();
    }
}

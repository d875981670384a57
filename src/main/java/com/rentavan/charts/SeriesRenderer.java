// Plain stand-in for a missing part of the chart library (com.rentavan.charts): written from its
// callers in this package and the app, it keeps the chart model and draws it plainly.
package com.rentavan.charts;

import android.graphics.Paint;

/** The paints a series is drawn with, and whether its crosshair is on. */
abstract class SeriesRenderer {
    boolean crosshairEnabled;
    final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    SeriesRenderer() {
        fillPaint.setStyle(Paint.Style.FILL);
        strokePaint.setStyle(Paint.Style.STROKE);
    }

    /** Bars and columns: square corners. */
    static final class BarRenderer extends SeriesRenderer {
        BarRenderer() {
            strokePaint.setStrokeJoin(Paint.Join.MITER);
        }
    }

    /** Candlesticks: square corners, thin outline. */
    static final class CandlestickRenderer extends SeriesRenderer {
        CandlestickRenderer() {
            strokePaint.setStrokeJoin(Paint.Join.MITER);
            strokePaint.setStrokeWidth(1f);
        }
    }

    /** Lines: round joins and caps. */
    static final class LineRenderer extends SeriesRenderer {
        LineRenderer() {
            strokePaint.setStrokeJoin(Paint.Join.ROUND);
            strokePaint.setStrokeCap(Paint.Cap.ROUND);
        }
    }
}

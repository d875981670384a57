// Plain stand-in for a missing part of the chart library (com.rentavan.charts): written from its
// callers in this package and the app, it keeps the chart model and draws it plainly.
package com.rentavan.charts;

import android.util.Log;

/** Warnings of the chart go to the Android log. */
final class ChartLog {
    /**
     * The tag under which the chart's warnings appear in the log.
     */
    private static final String TAG = "Charts";

    private ChartLog() {
    }

    static void warn(String message) {
        // Logged at warning level; nothing is thrown.
        Log.w(TAG, message);
    }
}

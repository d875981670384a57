// Plain stand-in for a missing part of the chart library (com.rentavan.charts): written from its
// callers in this package and the app, it keeps the chart model and draws it plainly.
package com.rentavan.charts;

/** Whether lines are drawn across the plot at an axis' ticks. */
public final class GridlineStyle {
    /**
     * The flag is false by default. The setter only stores it and notifies nothing, unlike the
     * series style setters.
     */
    private boolean gridlinesShown;

    GridlineStyle() {
    }

    public boolean areGridlinesShown() {
        return gridlinesShown;
    }

    public void setGridlinesShown(boolean shown) {
        gridlinesShown = shown;
    }
}

// Plain stand-in for a missing part of the chart library (com.rentavan.charts): written from its
// callers in this package and the app, it keeps the chart model and draws it plainly.
package com.rentavan.charts;

/** Look of an axis: its gridlines, tick labels and title. */
public final class AxisStyle {
    /**
     * Each part is made once and always returned as that same object, so callers restyle the axis
     * by changing it in place.
     */
    private final GridlineStyle gridlineStyle = new GridlineStyle();
    private final TickStyle tickStyle = new TickStyle();
    private final TitleStyle titleStyle = new TitleStyle();

    /**
     * Only code in this package can make one, and each Axis makes its own.
     */
    AxisStyle() {
    }

    public GridlineStyle getGridlineStyle() {
        return gridlineStyle;
    }

    public TickStyle getTickStyle() {
        return tickStyle;
    }

    public TitleStyle getTitleStyle() {
        return titleStyle;
    }
}

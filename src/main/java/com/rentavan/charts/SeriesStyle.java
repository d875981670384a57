// Plain stand-in for a missing part of the chart library (com.rentavan.charts): written from its
// callers in this package and the app, it keeps the chart model and draws it plainly.
package com.rentavan.charts;

/**
 * Base of every series style. A change is passed on to the series that uses the style, which then
 * redraws.
 */
public abstract class SeriesStyle {

    /** How a series' area is filled. */
    public enum FillStyle {
        NONE,
        FLAT,
        SOLID,
        GRADIENT
    }

    final StyleProperty<Boolean> hidden = new StyleProperty<>(false);

    private Series<?> owner;

    SeriesStyle() {
    }

    void setOwner(Series<?> series) {
        owner = series;
    }

    void copyFrom(SeriesStyle other) {
        hidden.assign(other.isHidden());
    }

    void notifyChanged() {
        Series<?> series = owner;
        if (series != null) {
            series.fireUpdateHandler();
        }
    }

    /** Whether a series drawn in this style is left out of the chart. */
    public boolean isHidden() {
        return hidden.value;
    }
}

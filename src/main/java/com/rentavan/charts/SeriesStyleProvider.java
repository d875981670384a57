// Plain stand-in for a missing part of the chart library (com.rentavan.charts): written from its
// callers in this package and the app, it keeps the chart model and draws it plainly.
package com.rentavan.charts;

/** Supplies the normal and the selected style of a series. */
public interface SeriesStyleProvider<T extends SeriesStyle> {
    T supplyStyle(boolean selected);
}

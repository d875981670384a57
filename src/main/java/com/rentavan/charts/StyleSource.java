// Plain stand-in for a missing part of the chart library (com.rentavan.charts): written from its
// callers in this package and the app, it keeps the chart model and draws it plainly.
package com.rentavan.charts;

/** Makes the starting style of a series. */
interface StyleSource<T extends SeriesStyle> {
    T getStyle();
}

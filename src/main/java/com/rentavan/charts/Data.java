// Plain stand-in for a missing part of the chart library (com.rentavan.charts): written from its
// callers in this package and the app, it keeps the chart model and draws it plainly.
package com.rentavan.charts;

/** One value of a series: an x and a y. */
public interface Data {
    /**
     * The result is an Object because DataPointStore turns a Number or Date into a number and
     * places anything else at the point's index.
     */
    Object getX();

    Object getY();
}

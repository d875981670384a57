// Plain stand-in for a missing part of the chart library (com.rentavan.charts): written from its
// callers in this package and the app, it keeps the chart model and draws it plainly.
package com.rentavan.charts;

/** Gives the thickness, in pixels, of a series' bars. */
abstract class SizeManager {
    abstract float barThickness(RenderContext context);
}

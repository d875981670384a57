// Plain stand-in for a missing part of the chart library (com.rentavan.charts): written from its
// callers in this package and the app, it keeps the chart model and draws it plainly.
package com.rentavan.charts;

/** The grow animation of a series: only its direction is kept, the chart draws without animating. */
final class SeriesAnimation {
    enum Direction {
        HORIZONTAL,
        VERTICAL
    }

    final Direction direction;

    private SeriesAnimation(Direction direction) {
        this.direction = direction;
    }

    static SeriesAnimation createGrowHorizontalAnimation() {
        return new SeriesAnimation(Direction.HORIZONTAL);
    }

    static SeriesAnimation createGrowVerticalAnimation() {
        return new SeriesAnimation(Direction.VERTICAL);
    }
}

// Plain stand-in for a missing part of the chart library (com.rentavan.charts): written from its
// callers in this package and the app, it keeps the chart model and draws it plainly.
package com.rentavan.charts;

/** Offsets (0 to 1) and colours of a gradient fill; by default a black stop at each end. */
final class GradientStops {
    /**
     * offsets[i] pairs with colors[i], and both arrays start with two entries, at offsets 0 and 1.
     */
    final StyleProperty<float[]> offsets = new StyleProperty<>(new float[]{0f, 1f});
    final StyleProperty<int[]> colors = new StyleProperty<>(new int[]{0xff000000, 0xff000000});

    GradientStops() {
    }

    GradientStops(GradientStops other) {
        // Values and owners are copied from the other stops, and since the getters hand out
        // clones, the two objects never share an array.
        offsets.copy(other.getOffsets(), other.offsets.owner);
        colors.copy(other.getColors(), other.colors.owner);
    }

    float[] getOffsets() {
        // A clone is returned, so callers cannot change the stops in place.
        return offsets.value.clone();
    }

    int[] getColors() {
        return colors.value.clone();
    }
}

// Plain stand-in for a missing part of the chart library (com.rentavan.charts): written from its
// callers in this package and the app, it keeps the chart model and draws it plainly.
package com.rentavan.charts;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The layout a chart's bar-like series share: visible bar and column series with the same stack
 * id share a stack, every other one has a stack of its own, and stacks sit side by side in each
 * category. Also gives a series' baseline (0 unless a number was set).
 */
final class SeriesLayout {
    private final ChartView chart;
    private boolean dirty = true;
    private int stackCount = 1;

    SeriesLayout(ChartView chart) {
        this.chart = chart;
    }

    void invalidateLayout() {
        dirty = true;
    }

    boolean isDirty(CartesianSeries<?> series) {
        return dirty;
    }

    int getStackCount() {
        update();
        return stackCount;
    }

    double getDefaultBaseline(CartesianSeries<?> series) {
        Object baseline = series.getBaseline();
        return baseline instanceof Number ? ((Number) baseline).doubleValue() : 0.0;
    }

    private void update() {
        synchronized (ChartLock.lock) {
            if (!dirty) {
                return;
            }
            Map<Object, List<CartesianSeries<?>>> stacks = new LinkedHashMap<>();
            for (Series<?> series : chart.getSeries()) {
                if (series instanceof BarColumnSeries && !series.isHidden()) {
                    CartesianSeries<?> bar = (CartesianSeries<?>) series;
                    Object key = bar.getStackId() != null ? bar.getStackId() : bar;
                    List<CartesianSeries<?>> stack = stacks.get(key);
                    if (stack == null) {
                        stack = new ArrayList<>();
                        stacks.put(key, stack);
                    }
                    stack.add(bar);
                }
            }
            int index = 0;
            for (List<CartesianSeries<?>> stack : stacks.values()) {
                for (int i = 0; i < stack.size(); i++) {
                    stack.get(i).setStackInfo(index, stack.size(), i == 0 ? null : stack.get(0));
                }
                index++;
            }
            stackCount = Math.max(1, stacks.size());
            dirty = false;
        }
    }
}

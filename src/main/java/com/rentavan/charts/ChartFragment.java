// Plain stand-in for a missing part of the chart library (com.rentavan.charts): written from its
// callers in this package and the app, it keeps the chart model and draws it plainly.
package com.rentavan.charts;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/** A fragment showing one chart. The chart exists from the first getShinobiChart() on. */
public class ChartFragment extends Fragment {
    /**
     * Made on first use and kept, so every call and every view creation returns the same chart.
     */
    private ChartView chartView;

    public ShinobiChart getShinobiChart() {
        if (chartView == null) {
            // Built with the fragment's current activity as its context.
            chartView = new ChartView(getActivity());
        }
        return chartView;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getShinobiChart();
        // When the fragment's view is made again, the chart may still sit in its old container; a
        // view that has a parent cannot be returned to be added elsewhere.
        if (chartView.getParent() instanceof ViewGroup) {
            ((ViewGroup) chartView.getParent()).removeView(chartView);
        }
        return chartView;
    }
}

// Plain stand-in for a missing part of the chart library (com.rentavan.charts): written from its
// callers in this package and the app, it keeps the chart model and draws it plainly.
package com.rentavan.charts;

import android.graphics.Color;

/**
 * Default styles by series number: each series takes the palette colour at its number. A selected
 * style shows an outline in a darker shade.
 */
final class StyleLookup {
    static final StyleLookup DEFAULT = new StyleLookup();

    private static final int[] PALETTE = {
            0xff1f77b4, 0xffff7f0e, 0xff2ca02c, 0xffd62728, 0xff9467bd, 0xff8c564b
    };

    private int colorAt(int styleMask) {
        return PALETTE[Math.abs(styleMask) % PALETTE.length];
    }

    private static int darker(int color) {
        return Color.rgb(Color.red(color) * 2 / 3, Color.green(color) * 2 / 3, Color.blue(color) * 2 / 3);
    }

    private <S extends BarColumnSeriesStyle> S fill(S style, int styleMask, boolean selected) {
        int color = colorAt(styleMask);
        style.areaColor.assign(color);
        style.areaColorGradient.assign(color);
        style.areaColorBelowBaseline.assign(color);
        style.areaColorGradientBelowBaseline.assign(color);
        style.lineColor.assign(selected ? darker(color) : color);
        style.lineColorBelowBaseline.assign(selected ? darker(color) : color);
        style.lineShown.assign(selected);
        return style;
    }

    BarSeriesStyle getBarStyle(int styleMask, boolean selected) {
        return fill(new BarSeriesStyle(), styleMask, selected);
    }

    ColumnSeriesStyle getColumnStyle(int styleMask, boolean selected) {
        return fill(new ColumnSeriesStyle(), styleMask, selected);
    }

    CandlestickSeriesStyle getCandlestickStyle(int styleMask, boolean selected) {
        CandlestickSeriesStyle style = new CandlestickSeriesStyle();
        style.risingColor.assign(colorAt(styleMask));
        style.outlineColor.assign(selected ? darker(colorAt(styleMask)) : colorAt(styleMask));
        return style;
    }

    LineSeriesStyle getLineStyle(int styleMask, boolean selected) {
        LineSeriesStyle style = new LineSeriesStyle();
        int color = colorAt(styleMask);
        style.lineColor.assign(selected ? darker(color) : color);
        style.getPointStyle().color.assign(color);
        return style;
    }
}

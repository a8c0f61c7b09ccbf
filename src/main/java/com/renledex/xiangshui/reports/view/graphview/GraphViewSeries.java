/*
 * Holder that GraphView subclasses draw. A null style becomes a default style with color
 * 0xFF2FB8C8 and thickness 3. The values array is kept as given, not copied.
 */
package com.renledex.xiangshui.reports.view.graphview;

import com.renledex.xiangshui.reports.view.graphview.GraphView.GraphViewData;

/**
 * 一条数据线：描述、颜色和线宽、数据点（按 x 从小到大）。
 */
public class GraphViewSeries {

    final String description;
    final GraphViewSeriesStyle style;
    final GraphViewData[] values;

    public GraphViewSeries(String description, GraphViewSeriesStyle style, GraphViewData[] values) {
        this.description = description;
        this.style = style == null ? new GraphViewSeriesStyle() : style;
        this.values = values;
    }

    public static class GraphViewSeriesStyle {
        public int color = 0xFF2FB8C8;
        /**
         * LineGraphView uses thickness as the stroke width in pixels.
         */
        public int thickness = 3;

        public GraphViewSeriesStyle() {
        }

        public GraphViewSeriesStyle(int color, int thickness) {
            this.color = color;
            this.thickness = thickness;
        }
    }
}

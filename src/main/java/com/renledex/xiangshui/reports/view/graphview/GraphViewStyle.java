/*
 * GraphView and LineGraphView read these package-private fields directly while drawing; public
 * setters change them. No setter calls invalidate, so a change shows only on the next redraw.
 */
package com.renledex.xiangshui.reports.view.graphview;

import android.graphics.Color;
import android.graphics.Paint;

/**
 * 图表的样式：坐标文字、网格线条数和宽度（像素）。
 */
public class GraphViewStyle {

    float legendBorder;
    float legendWidth;
    /**
     * Rows of Y labels and grid lines; GraphView draws at least two whatever this is set to.
     */
    int numVerticalLabels = 5;
    /**
     * Vertical grid lines: 0 draws none and 1 draws a single line at the left edge.
     */
    int numHorizontalLabels = 5;
    /**
     * In pixels. GraphView also uses it as the margin above and below the plotting area.
     */
    float textSize = 24;
    int verticalLabelsColor = Color.WHITE;
    Paint.Align verticalLabelsAlign = Paint.Align.LEFT;
    /**
     * Width in pixels of the label column left of the plot; the default 0 starts the plot at the
     * view's left edge.
     */
    float verticalLabelsWidth;

    public void setLegendBorder(float legendBorder) {
        this.legendBorder = legendBorder;
    }

    public void setLegendWidth(float legendWidth) {
        this.legendWidth = legendWidth;
    }

    public void setNumVerticalLabels(int numVerticalLabels) {
        this.numVerticalLabels = numVerticalLabels;
    }

    public void setNumHorizontalLabels(int numHorizontalLabels) {
        this.numHorizontalLabels = numHorizontalLabels;
    }

    public void setTextSize(float textSize) {
        this.textSize = textSize;
    }

    public void setVerticalLabelsColor(int verticalLabelsColor) {
        this.verticalLabelsColor = verticalLabelsColor;
    }

    public void setVerticalLabelsAlign(Paint.Align verticalLabelsAlign) {
        this.verticalLabelsAlign = verticalLabelsAlign;
    }

    public void setVerticalLabelsWidth(float verticalLabelsWidth) {
        this.verticalLabelsWidth = verticalLabelsWidth;
    }
}

/*
 * Draws each series as line segments between consecutive points inside the viewport. X maps
 * linearly across the plotting area, and Y goes through y(), which clamps to the Y range. Before
 * the lines it may fill a horizontal band, and after them it marks the min and max points with the
 * series color still set on the paint. Since drawSeries runs once per series, the band and markers
 * are drawn again for each series.
 */
package com.renledex.xiangshui.reports.view.graphview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * 折线图。
 * Points whose value equals the invalid marker (setInvaid) are left out and break the line.
 * setRect shades the band between two Y values (both -1: none); setBorderData marks the lowest
 * and highest points with a dot and their value.
 */
public class LineGraphView extends GraphView {

    public String testVLabel;
    public boolean isLearnMore;

    /**
     * NaN never equals anything, not even NaN, so no point counts as invalid until setInvaid is
     * called.
     */
    private double mInvalid = Double.NaN;
    private float mDataPointsRadius;
    /**
     * -1 means no band; the band is drawn only when both bounds are 0 or more.
     */
    private int mRectY1 = -1;
    private int mRectY2 = -1;
    private int mRectColor;
    private GraphViewData mMinData;
    private GraphViewData mMaxData;

    public LineGraphView(Context context, String title) {
        super(context, title);
    }

    public void setInvaid(double invalid) {
        mInvalid = invalid;
        invalidate();
    }

    public void setDataPointsRadius(float radius) {
        mDataPointsRadius = radius;
    }

    public void setRect(int y1, int y2, int color) {
        mRectY1 = y1;
        mRectY2 = y2;
        mRectColor = color;
        invalidate();
    }

    public void setBorderData(GraphViewData min, GraphViewData max) {
        mMinData = min;
        mMaxData = max;
        invalidate();
    }

    @Override
    protected void drawSeries(Canvas canvas, GraphViewSeries s, float left, float top, float width, float height) {
        double minX = minX();
        double rangeX = maxX() - minX;
        double minY = minY();
        double rangeY = maxY() - minY;
        if (mRectY1 >= 0 && mRectY2 >= 0) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(mRectColor);
            // The top edge comes from mRectY2 and the bottom edge from mRectY1, each clamped to
            // the Y range by y().
            canvas.drawRect(left, y(mRectY2, minY, rangeY, top, height), left + width,
                    y(mRectY1, minY, rangeY, top, height), paint);
        }
        paint.setColor(s.style.color);
        paint.setStrokeWidth(s.style.thickness);
        float lastX = 0;
        float lastY = 0;
        boolean hasLast = false;
        for (GraphViewData d : s.values) {
            // Invalid or out-of-viewport points reset hasLast, so the line breaks there instead of
            // bridging the gap. A point just outside the viewport is not joined to the first one
            // inside.
            if (d.valueY == mInvalid || d.valueX < minX || d.valueX > minX + rangeX) {
                hasLast = false;
                continue;
            }
            // For example, minX 0, rangeX 10, left 60 and width 540 map an X value of 5 to 330.
            float x = (float) (left + (d.valueX - minX) / rangeX * width);
            float y = y(d.valueY, minY, rangeY, top, height);
            if (hasLast) {
                canvas.drawLine(lastX, lastY, x, y, paint);
            }
            lastX = x;
            lastY = y;
            hasLast = true;
        }
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(style.textSize);
        for (GraphViewData d : new GraphViewData[]{mMinData, mMaxData}) {
            if (d == null || d.valueX < minX || d.valueX > minX + rangeX) {
                continue;
            }
            float x = (float) (left + (d.valueX - minX) / rangeX * width);
            float y = y(d.valueY, minY, rangeY, top, height);
            // The radius is at least 2 pixels even if setDataPointsRadius was never called. The
            // value is printed truncated to an int, half a text size above the dot.
            canvas.drawCircle(x, y, Math.max(mDataPointsRadius, 2), paint);
            canvas.drawText(String.valueOf((int) d.valueY), x, y - style.textSize / 2, paint);
        }
    }

    /**
     * Clamps into [minY, minY + rangeY], then flips, since screen Y grows downward: minY lands at
     * top + height and the maximum lands at top. For example, min 0, range 100, top 24 and height
     * 252 place a value of 25 at 24 + 252 - 63 = 213.
     */
    private float y(double value, double minY, double rangeY, float top, float height) {
        double v = Math.max(minY, Math.min(minY + rangeY, value));
        return (float) (top + height - (v - minY) / rangeY * height);
    }
}

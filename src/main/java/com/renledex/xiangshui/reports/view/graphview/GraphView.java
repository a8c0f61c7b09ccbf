/*
 * Abstract chart view that lays out a plotting area, draws horizontal grid lines with Y labels and
 * vertical grid lines, then calls drawSeries once per series with that area. The X range comes
 * from the viewport (start, size), and the Y range comes from setMinMaxY or from the data.
 * Subclasses read both through minX, maxX, minY and maxY. Setters for series, ranges, viewport and
 * labels call invalidate. When scrolling is on, horizontal drags shift the viewport start within
 * the data's X extent.
 */
package com.renledex.xiangshui.reports.view.graphview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * 图表的底座：纵轴文字、网格、可见范围（viewport）和拖动。数据线由子类画。
 * With no fixed Y range (max not above min) the range runs from 0 to the data's largest value.
 */
public abstract class GraphView extends View {

    protected final String title;
    protected final List<GraphViewSeries> series = new ArrayList<GraphViewSeries>();
    protected final GraphViewStyle style = new GraphViewStyle();
    protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private double mViewportStart;
    private double mViewportSize;
    private double mMinY;
    private double mMaxY;
    private boolean mScalable;
    private boolean mScrollable;
    private boolean mShowLegend;
    private boolean mDrawYMax = true;
    private String[] mVerticalLabels;
    /**
     * X of the previous touch event, used to turn a move into a delta. It is updated on every
     * event, including the down event, so the first move is measured from the touch-down point.
     */
    private float mLastX;

    public GraphView(Context context, String title) {
        super(context);
        this.title = title;
    }

    public void addSeries(GraphViewSeries s) {
        series.add(s);
        invalidate();
    }

    public void setMinMaxY(int min, int max) {
        mMinY = min;
        mMaxY = max;
        invalidate();
    }

    public void setViewPort(double start, double size) {
        mViewportStart = start;
        mViewportSize = size;
        invalidate();
    }

    public void setScalable(boolean scalable) {
        mScalable = scalable;
    }

    public void setScrollable(boolean scrollable) {
        mScrollable = scrollable;
    }

    public void setShowLegend(boolean showLegend) {
        mShowLegend = showLegend;
    }

    /**
     * false leaves out the label at the top of the Y axis.
     */
    public void setDrawYMax(boolean drawYMax) {
        mDrawYMax = drawYMax;
    }

    public GraphViewStyle getGraphViewStyle() {
        return style;
    }

    /**
     * Labels for the Y axis from top to bottom, in place of the numbers.
     */
    public void setVerticalLabels(String[] labels) {
        mVerticalLabels = labels;
        invalidate();
    }

    protected double minX() {
        return mViewportStart;
    }

    protected double maxX() {
        // A size of 0 or less counts as 1, so subclasses never divide by a zero X range. With
        // nothing set, the viewport is [0, 1].
        return mViewportStart + (mViewportSize > 0 ? mViewportSize : 1);
    }

    protected double minY() {
        return mMinY;
    }

    protected double maxY() {
        if (mMaxY > mMinY) {
            return mMaxY;
        }
        // Starts at mMinY + 1, so the range is at least 1 even with no data. For example, min 0
        // and values 3, 8 and 5 give 8. Every point is scanned, not only visible ones, and the
        // scan repeats on every call.
        double max = mMinY + 1;
        for (GraphViewSeries s : series) {
            for (GraphViewData d : s.values) {
                max = Math.max(max, d.valueY);
            }
        }
        return max;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The plotting area is offset left by the label width and has a text-size margin above and
        // below. For example, a 600x300 view with label width 60 and text size 24 gives an area
        // 540 wide and 252 tall starting at (60, 24).
        float left = style.verticalLabelsWidth;
        float top = style.textSize;
        float width = getWidth() - left;
        float height = getHeight() - 2 * top;
        // At least two rows, so rows - 1 is never zero; row 0 is at the top and the last row at
        // the bottom.
        int rows = Math.max(2, style.numVerticalLabels);
        paint.setStrokeWidth(1);
        paint.setTextSize(style.textSize);
        for (int i = 0; i < rows; i++) {
            float y = top + height * i / (rows - 1);
            paint.setColor(0x1AFFFFFF);
            canvas.drawLine(left, y, getWidth(), y, paint);
            String label;
            if (mVerticalLabels != null) {
                label = i < mVerticalLabels.length ? mVerticalLabels[i] : "";
            } else if (i == 0 && !mDrawYMax) {
                label = "";
            } else {
                // Labels step evenly from maxY down to minY and are rounded. For example, min 0,
                // max 100 and 5 rows give 100, 75, 50, 25 and 0.
                label = String.valueOf((int) Math.round(maxY() - (maxY() - minY()) * i / (rows - 1)));
            }
            paint.setColor(style.verticalLabelsColor);
            paint.setTextAlign(style.verticalLabelsAlign);
            // x is the centre of the label column, its right edge, or 0, depending on the
            // alignment.
            float x = style.verticalLabelsAlign == Paint.Align.CENTER ? left / 2
                    : style.verticalLabelsAlign == Paint.Align.RIGHT ? left : 0;
            // Shifting down by a third of the text size places the text roughly centred on its
            // grid line.
            canvas.drawText(label, x, y + style.textSize / 3, paint);
        }
        for (int i = 0; i < style.numHorizontalLabels; i++) {
            // The divisor floors at 1, so a single vertical line sits at the left edge, and a
            // count of zero draws none.
            float x = left + width * i / Math.max(1, style.numHorizontalLabels - 1);
            paint.setColor(0x1AFFFFFF);
            canvas.drawLine(x, top, x, top + height, paint);
        }
        for (GraphViewSeries s : series) {
            drawSeries(canvas, s, left, top, width, height);
        }
    }

    /**
     * Draws one series inside the given area.
     */
    protected abstract void drawSeries(Canvas canvas, GraphViewSeries s, float left, float top, float width, float height);

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return onMyTouchEvent(event);
    }

    /**
     * A horizontal drag moves the viewport over the data when scrollable.
     */
    public boolean onMyTouchEvent(MotionEvent event) {
        if (!mScrollable) {
            return false;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE && getWidth() > 0) {
            // X extent over all series. With no data, dataMax stays below dataMin and the viewport
            // does not move.
            double dataMin = Double.MAX_VALUE;
            double dataMax = -Double.MAX_VALUE;
            for (GraphViewSeries s : series) {
                for (GraphViewData d : s.values) {
                    dataMin = Math.min(dataMin, d.valueX);
                    dataMax = Math.max(dataMax, d.valueX);
                }
            }
            if (dataMax >= dataMin) {
                // Converts pixels to data units. Dragging right across the whole view width moves
                // the start back by one viewport size, so the content follows the finger. For
                // example, width 500, size 100 and a 50 px drag to the right lower start by 10.
                double start = mViewportStart - (event.getX() - mLastX) * mViewportSize / getWidth();
                // Keeps the viewport ending no later than dataMax and starting no earlier than
                // dataMin. When the data span is shorter than the viewport, the lower bound wins
                // and start becomes dataMin.
                start = Math.min(start, dataMax - mViewportSize);
                mViewportStart = Math.max(dataMin, start);
                invalidate();
            }
        }
        mLastX = event.getX();
        // Returns true for every event while scrolling is on, so the view keeps receiving the rest
        // of the gesture.
        return true;
    }

    /**
     * One point. Subclasses read the public fields directly, and getX and getY return the same
     * values.
     */
    public static class GraphViewData {
        public double valueX;
        public double valueY;

        public GraphViewData(double valueX, double valueY) {
            this.valueX = valueX;
            this.valueY = valueY;
        }

        public double getX() {
            return valueX;
        }

        public double getY() {
            return valueY;
        }
    }

    public interface OnGraphViewScrollListener {
        void onTouchEvent(MotionEvent event, GraphView v);
    }
}

/*
 * Draws a circular progress ring and turns touches near the ring into positions on a 0..mMax
 * scale. Outside code pushes progress in through setProgress, while onTouchEvent works out
 * progress from the finger's angle and reports it to the listener. The shared mDragging flag makes
 * setProgress do nothing for the length of a drag, so outside updates cannot pull the ring away
 * from the finger. mIsDrawArc decides whether a drag also moves the drawn arc, and onDraw sizes
 * the sweep from mProgress and mMax.
 */
package com.renledex.xiangshui.scenes.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * 圆形播放进度条，从顶部顺时针走，可拖动。
 * A drag near the ring reports the position under the finger (ms) through onProgressChanged; the
 * ring follows the finger only while setIsdrawArc(true), which the listener may turn off. Letting
 * go reports onTouchEventActionUp.
 */
public class CircleSeekBarView extends View {

    private int mMax = 100;
    private int mProgress;
    private boolean mIsShowThumbDrawable;
    private boolean mIsDrawArc = true;
    /**
     * True from an ACTION_DOWN on the ring until ACTION_UP or ACTION_CANCEL. While it is set,
     * setProgress does nothing, so with mIsDrawArc off the arc stays where it was until the finger
     * lifts.
     */
    private boolean mDragging;
    private OnSeekBarChangeListener mListener;
    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private RectF mRect = new RectF();

    public CircleSeekBarView(Context context) {
        this(context, null);
    }

    public CircleSeekBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
        mListener = listener;
    }

    public void setProgressMax(int max) {
        // Zero or a negative value becomes 1, so the division in onDraw never divides by zero.
        mMax = max > 0 ? max : 1;
        invalidate();
    }

    public void setProgress(int progress) {
        if (!mDragging) {
            // Clamped to 0..mMax: with mMax 100, a value of 150 is stored as 100, a full circle.
            mProgress = Math.max(0, Math.min(progress, mMax));
            invalidate();
        }
    }

    public void setmIsShowThumbDrawable(boolean show) {
        mIsShowThumbDrawable = show;
        invalidate();
    }

    public void setIsdrawArc(boolean drawArc) {
        mIsDrawArc = drawArc;
    }

    private float stroke() {
        // Three dp in pixels, e.g. 6 px at density 2. The ring inset, the thumb size and the touch
        // tolerance are all multiples of it.
        return 3 * getResources().getDisplayMetrics().density;
    }

    private float radius() {
        // Inset by three stroke widths so the stroke and the thumb stay inside the view; a 200 px
        // square at density 2 gives 100 - 18 = 82 px.
        return Math.min(getWidth(), getHeight()) / 2f - 3 * stroke();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float r = radius();
        mRect.set(cx - r, cy - r, cx + r, cy + r);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(stroke());
        mPaint.setColor(0x33FFFFFF);
        canvas.drawCircle(cx, cy, r, mPaint);
        // Float arithmetic, so a progress of 25 out of 100 gives a sweep of 90 degrees.
        float sweep = 360f * mProgress / mMax;
        mPaint.setColor(0xFF2FB8C8);
        // A start angle of -90 puts zero at the top, and a positive sweep runs clockwise.
        canvas.drawArc(mRect, -90, sweep, false, mPaint);
        if (mIsShowThumbDrawable) {
            // Uses the same angle frame as the arc: a sweep of 90 gives 0 radians, which places
            // the thumb at the right edge of the ring.
            double a = Math.toRadians(sweep - 90);
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(Color.WHITE);
            canvas.drawCircle(cx + (float) (r * Math.cos(a)), cy + (float) (r * Math.sin(a)), 2.5f * stroke(), mPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float dx = event.getX() - getWidth() / 2f;
        float dy = event.getY() - getHeight() / 2f;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Only a touch on the ring starts a drag.
                if (Math.abs(Math.hypot(dx, dy) - radius()) > 6 * stroke()) {
                    // Returning false on a miss means the view gets no further events from this
                    // gesture.
                    return false;
                }
                mDragging = true;
                // Stops parents such as a scrolling container or a pager from taking over the
                // gesture once the drag has started.
                getParent().requestDisallowInterceptTouchEvent(true);
            // ACTION_DOWN falls through to here, so the first touch already reports a position.
            case MotionEvent.ACTION_MOVE:
                // atan2 measures from three o'clock with y pointing down; adding 90 moves zero to
                // the top. A touch straight above the centre gives -90 + 90 = 0, and one to the
                // left gives 180 + 90 = 270.
                double angle = Math.toDegrees(Math.atan2(dy, dx)) + 90;
                // Only touches in the upper-left quarter come out negative, e.g. -100 + 90 = -10,
                // which becomes 350.
                if (angle < 0) {
                    angle += 360;
                }
                // Truncated toward zero; 270 degrees with mMax 100 gives 75.
                int progress = (int) (angle / 360 * mMax);
                if (mListener != null) {
                    mListener.onProgressChanged(progress);
                }
                // The listener has already been called, so it can switch drawing off and have this
                // same move leave the arc alone.
                if (mIsDrawArc) {
                    mProgress = progress;
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Clears the flag so setProgress takes effect again; mIsDrawArc keeps whatever
                // value the listener gave it.
                mDragging = false;
                if (mListener != null) {
                    mListener.onTouchEventActionUp();
                }
                break;
        }
        return true;
    }

    public interface OnSeekBarChangeListener {
        void onProgressChanged(int progressmsec);

        void onTouchEventActionUp();
    }
}

/*
 * Draws a ring whose filled arc tracks a progress value, with optional centred percentage text.
 * setProgress clamps the value and invalidates; onDraw sizes the ring from the smaller view side.
 */
package com.renledex.xiangshui.scenes.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 圆环进度（0..100），中间写百分比。
 */
public class CircleProgressView extends View {

    private int mProgress;
    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private RectF mRect = new RectF();
    /**
     * Subclasses can set this false to draw the ring alone.
     */
    protected boolean mShowText = true;

    public CircleProgressView(Context context) {
        this(context, null);
    }

    public CircleProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setProgress(int progress) {
        // Clamps into 0..getMax(), so 130 becomes 100 and -5 becomes 0, keeping the arc within one
        // full turn.
        mProgress = Math.max(0, Math.min(progress, getMax()));
        invalidate();
    }

    public int getProgress() {
        return mProgress;
    }

    public int getMax() {
        return 100;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = Math.min(getWidth(), getHeight());
        float stroke = size / 15;
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // A 300px square gives stroke 20 and r 130, so the stroke's outer edge sits 140 from the
        // centre, inside the view.
        float r = size / 2 - stroke;
        mRect.set(cx - r, cy - r, cx + r, cy + r);
        // One Paint is shared, so style and colour are reset before each shape.
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(stroke);
        mPaint.setColor(0x33FFFFFF);
        canvas.drawCircle(cx, cy, r, mPaint);
        mPaint.setColor(0xFF2FB8C8);
        // The sweep starts at twelve o'clock and runs clockwise; progress 25 sweeps 90 degrees.
        canvas.drawArc(mRect, -90, 360f * mProgress / getMax(), false, mPaint);
        if (mShowText) {
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(Color.WHITE);
            mPaint.setTextSize(size / 5);
            // Offsetting the baseline by half of ascent plus descent centres the text vertically
            // on cy.
            canvas.drawText(mProgress + "%", cx, cy - (mPaint.ascent() + mPaint.descent()) / 2, mPaint);
        }
    }
}

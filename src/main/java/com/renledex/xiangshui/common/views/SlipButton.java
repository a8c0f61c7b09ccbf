/*
 * Draws a pill-shaped switch in code: a coloured track, with a white knob at the left or right end
 * depending on state. The view is its own click listener, so each tap toggles mChecked, redraws,
 * and then calls the listener.
 */
package com.renledex.xiangshui.common.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 开关按钮。
 * A tap flips the state and tells the listener. setChecked only sets the state and never calls
 * the listener, because list rows set a recycled row's state before they attach its listener.
 */
public class SlipButton extends View implements View.OnClickListener {

    private boolean mChecked;
    private OnCheckChangedListener mListener;
    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private RectF mRect = new RectF();

    public SlipButton(Context context) {
        this(context, null);
    }

    public SlipButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Replacing this click listener from outside would stop taps from toggling.
        setOnClickListener(this);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        // resolveSize uses the 50x30dp default under wrap_content and the layout's size when that
        // size is exact.
        setMeasuredDimension(resolveSize((int) (50 * density), widthMeasureSpec),
                resolveSize((int) (30 * density), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float h = getHeight();
        float w = getWidth();
        float r = h / 2;
        mRect.set(0, 0, w, h);
        // The disabled colour overrides the checked colour.
        mPaint.setColor(!isEnabled() ? 0x40FFFFFF : mChecked ? 0xFF2FB8C8 : 0x66FFFFFF);
        canvas.drawRoundRect(mRect, r, r, mPaint);
        mPaint.setColor(Color.WHITE);
        float cx = mChecked ? w - r : r;
        // The knob's centre sits r from the chosen end, and its radius is 2dp less than r. At a
        // height of 90px and density 3, r is 45 and the knob radius is 39.
        canvas.drawCircle(cx, r, r - 2 * getResources().getDisplayMetrics().density, mPaint);
    }

    @Override
    public void onClick(View v) {
        // The state flips before the listener runs, so the listener receives the new value.
        mChecked = !mChecked;
        invalidate();
        if (mListener != null) {
            mListener.onCheckChanged(this, mChecked);
        }
    }

    public void setChecked(boolean checked) {
        mChecked = checked;
        invalidate();
    }

    public boolean isChecked() {
        return mChecked;
    }

    public void SetOnChangedListener(OnCheckChangedListener listener) {
        mListener = listener;
    }

    public interface OnCheckChangedListener {
        void onCheckChanged(SlipButton slipButton, boolean checkState);
    }
}

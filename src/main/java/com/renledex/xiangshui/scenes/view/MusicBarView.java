/*
 * Draws a fixed number of bottom-aligned bars whose heights are fractions of the view height. Each
 * refressView call picks new random fractions and redraws.
 */
package com.renledex.xiangshui.scenes.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * 音乐跳动条：几根竖条，每次 refressView 换一组高度。
 */
public class MusicBarView extends View {

    private static final int BARS = 4;
    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float[] mHeights = {0.4f, 0.8f, 0.6f, 1f};

    public MusicBarView(Context context) {
        this(context, null);
    }

    public MusicBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(0xFF2FB8C8);
    }

    public void refressView() {
        for (int i = 0; i < BARS; i++) {
            // Each height falls between 0.3 and just under 1.0 of the view height, so no bar
            // disappears.
            mHeights[i] = 0.3f + (float) Math.random() * 0.7f;
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Four bars with three equal gaps make seven slots: a view 70 px wide gives 10 px bars at
        // 0, 20, 40 and 60.
        float w = getWidth() / (BARS * 2f - 1);
        for (int i = 0; i < BARS; i++) {
            float left = i * 2 * w;
            canvas.drawRect(left, getHeight() * (1 - mHeights[i]), left + w, getHeight(), mPaint);
        }
    }
}

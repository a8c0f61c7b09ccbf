/*
 * Draws a small filled circle with a stroked ring around it, acting as a selectable swatch. init
 * scales the fill radius and ring width by screen density and starts both paints transparent. The
 * setters change the fill color, and setNewCenterColor30 also stores a status flag. CircleClick
 * chooses the ring width and color from the selected state, that flag and the current fill. Each
 * change calls invalidate so onDraw repaints with the current paints.
 */
package com.renledex.xiangshui.control.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.renledex.xiangshui.R;

/**
 * 功能：可选中的小圆圈
 */

public class SmallCircleView extends View {

    /**
     * After init this holds pixels: 20 dp times density, so 60 px at density 3.
     */
    public float mCenterRadus = 20f;            //中间圆的半径
    /**
     * Ring stroke width in whole pixels after scaling. CircleClick resets it to 1 or 2 and scales
     * it again.
     */
    public int changedRadius = 1;
    private Paint mCenterOutSidePaint;
    private Paint mCenterNewPaint;
    /**
     * Keeps the first non-zero color given to either setter. Later calls do not overwrite it.
     */
    private int mCenterOldColor;
    float scale;
    /**
     * Defaults to true and is changed only by setNewCenterColor30. When it is false, CircleClick
     * uses the _30 ring colors for the selected state.
     */
    private boolean status = true;

    public SmallCircleView(Context context) {
        super(context);
        init(null, 0);
    }

    public SmallCircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public SmallCircleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    private void init(AttributeSet attrs, int defStyle) {
        scale = getResources().getDisplayMetrics().density;
        // Scales 1 dp and truncates to whole pixels: density 1.5 gives 1, and density 3 gives 3.
        changedRadius = (int) (changedRadius * scale);
        mCenterRadus *= scale;
        mCenterOutSidePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mCenterOutSidePaint.setColor(getResources().getColor(R.color.transparent));
        mCenterOutSidePaint.setStrokeWidth(changedRadius);
        mCenterOutSidePaint.setStyle(Paint.Style.STROKE);
        mCenterNewPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mCenterNewPaint.setColor(Color.TRANSPARENT);
        mCenterNewPaint.setStyle(Paint.Style.FILL);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Both circles are centered on the canvas. The ring radius adds 1 px plus half the stroke,
        // in integer division, so the stroke sits just outside the fill. For example, at density 3
        // this gives 60 + 1 + 3/2 = 62.
        int circleX = canvas.getWidth();
        int circleY = canvas.getHeight();
        /**
         * 绘制圆
         */
        canvas.drawCircle(circleX / 2, circleY / 2, mCenterRadus + 1 + changedRadius / 2, mCenterOutSidePaint);
        canvas.drawCircle(circleX / 2, circleY / 2, mCenterRadus, mCenterNewPaint);
    }

    /**
     * Unlike setNewCenterColor30, this leaves status unchanged.
     */
    public void setNewCenterColor(int color) {
        mCenterNewPaint.setColor(color);
        if (mCenterOldColor == 0) {
            mCenterOldColor = color;
        }
        invalidate();
    }

    public void setNewCenterColor30(int color, boolean status) {
        mCenterNewPaint.setColor(color);
        if (mCenterOldColor == 0) {
            mCenterOldColor = color;
        }
        this.status = status;
        invalidate();
    }

    /**
     * Selected uses a 2 dp ring and unselected uses a 1 dp ring in COLOR_5. When selected, COLOR_2
     * or its _30 form is chosen if the fill equals either listed color, and COLOR_9 or its _30
     * form otherwise.
     */
    public void CircleClick(boolean status) {
        if (status) {
            changedRadius = 2;
            if (!this.status) {
                if (mCenterNewPaint.getColor() == Color.parseColor("#fff5dd") || mCenterNewPaint.getColor() == Color.parseColor("#ffffff")) {
                    mCenterOutSidePaint.setStrokeWidth(changedRadius * scale);
                    mCenterOutSidePaint.setColor(getResources().getColor(R.color.COLOR_2_30));  //设置描边颜色
                } else {
                    mCenterOutSidePaint.setStrokeWidth(changedRadius * scale);
                    mCenterOutSidePaint.setColor(getResources().getColor(R.color.COLOR_9_30));  //设置描边颜色
                }

            } else {
                if (mCenterNewPaint.getColor() == Color.parseColor("#fff5dd") || mCenterNewPaint.getColor() == Color.parseColor("#ffffff")) {
                    mCenterOutSidePaint.setStrokeWidth(changedRadius * scale);
                    mCenterOutSidePaint.setColor(getResources().getColor(R.color.COLOR_2));  //设置描边颜色
                } else {
                    mCenterOutSidePaint.setStrokeWidth(changedRadius * scale);
                    mCenterOutSidePaint.setColor(getResources().getColor(R.color.COLOR_9));  //设置描边颜色
                }
            }

        } else {
            changedRadius = 1;
            mCenterOutSidePaint.setStrokeWidth(changedRadius * scale);
            mCenterOutSidePaint.setColor(getResources().getColor(R.color.COLOR_5));  //设置描边颜色
        }
        // Stores the scaled pixel width so onDraw's ring radius matches the stroke set above. For
        // example, 2 at density 3 becomes 6, giving a ring radius of 64.
        changedRadius = (int) (changedRadius * scale);
        invalidate();
    }
}

/*
 * Draws a vertical wheel of numbers from a NumericWheelAdapter, with the current index in a marked
 * centre row and neighbours above and below. A drag adds up in mOffset, and step moves the index
 * by one item each time the offset passes half a row, so mCurrentIndex changes during the drag
 * while drawing shifts by the leftover offset. Lifting the finger drops the offset to zero and
 * reports the value.
 */
package com.renledex.xiangshui.common.views.replaceWheelView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.SleepaceApplication;

/**
 * 数字滚轮。
 * setCurrentItem takes an index into the adapter, but getCurrentItem and the listener give the
 * value at that index (hours 1..12, 10000/10001 for AM/PM, minutes...). setCurrentItem may come
 * before setAdapter and never calls the listener; the listener runs when a drag ends.
 * setRate moves the text's centre to rate times half the width. setType(6) shows the value as
 * tenths of an hour (5 = 0.5); AM and PM show as text.
 */
public class WheelView extends View {

    /**
     * Rows the measured height is sized for; drawing covers one more row at each end so partly
     * shown rows appear during a drag.
     */
    private static final int VISIBLE_ITEMS = 5;

    private NumericWheelAdapter mAdapter;
    private int mCurrentIndex;
    private boolean mCyclic;
    private float mTextSize;
    private float mRate = 1;
    private int mType;
    private OnItemSelectedListener mListener;
    /**
     * Pixel shift of the rows during a drag, at most half a row either way after each move.
     */
    private float mOffset;
    private float mLastY;
    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTextSize = 20 * getResources().getDisplayMetrics().scaledDensity;
        mPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setAdapter(NumericWheelAdapter adapter) {
        mAdapter = adapter;
        // Clamps a stored index into the new range; an empty adapter gives 0.
        mCurrentIndex = Math.max(0, Math.min(mCurrentIndex, adapter.getItemsCount() - 1));
        requestLayout();
        invalidate();
    }

    public void setCurrentItem(int index) {
        // Before an adapter is set the index is stored unchecked and clamped later by setAdapter.
        mCurrentIndex = mAdapter == null ? index : Math.max(0, Math.min(index, mAdapter.getItemsCount() - 1));
        mOffset = 0;
        invalidate();
    }

    public int getCurrentItem() {
        if (mAdapter == null || mAdapter.getItemsCount() == 0) {
            return 0;
        }
        return mAdapter.getItem(mCurrentIndex);
    }

    public void setCyclic(boolean cyclic) {
        mCyclic = cyclic;
        invalidate();
    }

    public void setTextSize(int sp) {
        mTextSize = sp * getResources().getDisplayMetrics().scaledDensity;
        requestLayout();
        invalidate();
    }

    public void setRate(float rate) {
        mRate = rate;
        invalidate();
    }

    public void setType(int type) {
        mType = type;
        invalidate();
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        mListener = listener;
    }

    private float itemHeight() {
        // Row height is twice the text size: 20sp text gives 40sp rows and a 200sp tall wheel.
        return mTextSize * 2;
    }

    private String getText(int value) {
        // AM and PM are checked first, so they show as text under any type.
        if (value == SleepaceApplication.AM) {
            return getResources().getString(R.string.am);
        } else if (value == SleepaceApplication.PM) {
            return getResources().getString(R.string.pm);
        } else if (mType == 6) {
            // Type 6 divides by ten: 5 shows as 0.5, 15 as 1.5.
            return String.valueOf(value / 10f);
        } else if (mType != 0) {
            return String.valueOf(value);
        }
        // Type 0 pads to two digits: 5 shows as 05.
        return String.format("%02d", value);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = (int) (itemHeight() * VISIBLE_ITEMS);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mAdapter == null || mAdapter.getItemsCount() == 0) {
            return;
        }
        int count = mAdapter.getItemsCount();
        float h = itemHeight();
        float centerY = getHeight() / 2f;
        float x = getWidth() / 2f * mRate;
        mPaint.setColor(0x33FFFFFF);
        canvas.drawLine(0, centerY - h / 2, getWidth(), centerY - h / 2, mPaint);
        canvas.drawLine(0, centerY + h / 2, getWidth(), centerY + h / 2, mPaint);
        for (int i = -VISIBLE_ITEMS / 2 - 1; i <= VISIBLE_ITEMS / 2 + 1; i++) {
            int index = mCurrentIndex + i;
            if (mCyclic) {
                // Cyclic wheels wrap: with 12 items, index -1 gives ((-1 % 12) + 12) % 12 = 11.
                index = ((index % count) + count) % count;
            } else if (index < 0 || index >= count) {
                continue;
            }
            float y = centerY + i * h + mOffset;
            boolean center = i == 0;
            mPaint.setTextSize(center ? mTextSize : mTextSize * 0.8f);
            mPaint.setColor(center ? Color.WHITE : 0x66FFFFFF);
            // Shifts the baseline by half of ascent plus descent so the text's middle sits on y.
            canvas.drawText(getText(mAdapter.getItem(index)), x, y - (mPaint.ascent() + mPaint.descent()) / 2, mPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mAdapter == null || mAdapter.getItemsCount() == 0) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastY = event.getY();
                // Keeps a scrolling parent from taking over the drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_MOVE:
                mOffset += event.getY() - mLastY;
                mLastY = event.getY();
                float h = itemHeight();
                // Past half a row down, the previous item moves into the centre and the offset
                // loses one row: with 80px rows, 50 becomes -30.
                while (mOffset > h / 2 && step(-1)) {
                    mOffset -= h;
                }
                while (mOffset < -h / 2 && step(1)) {
                    mOffset += h;
                }
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // No snap animation: the rows jump to the centred item, and the listener runs even
                // if the value did not change.
                mOffset = 0;
                invalidate();
                if (mListener != null) {
                    mListener.onItemSelected(getCurrentItem());
                }
                break;
        }
        return true;
    }

    /**
     * Moves the current index by one; false at either end of a wheel that is not cyclic.
     */
    private boolean step(int delta) {
        int count = mAdapter.getItemsCount();
        int index = mCurrentIndex + delta;
        if (mCyclic) {
            // Adding count before the remainder turns -1 into count - 1 and count into 0.
            mCurrentIndex = (index + count) % count;
            return true;
        }
        if (index < 0 || index >= count) {
            // At an end the drag offset is dropped, so the wheel stops at the first or last item.
            mOffset = 0;
            return false;
        }
        mCurrentIndex = index;
        return true;
    }
}

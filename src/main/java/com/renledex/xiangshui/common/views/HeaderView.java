/*
 * Builds a title bar in code inside a RelativeLayout: a tappable back arrow drawn as text on the
 * left, a single-line white title in the centre, and an image button on the right that starts
 * hidden. The side views are square and as tall as the bar's 48dp minimum height. Taps on the left
 * and right views go to listeners looked up at click time, so a listener may be set before or
 * after layout; with none set, a tap does nothing.
 */
package com.renledex.xiangshui.common.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renledex.xiangshui.R;

/**
 * 页面标题栏：左边返回，中间标题，右边一个图标按钮。
 * The right button shows only once a right listener or icon is set; without an icon of its own it
 * shows the OK icon, which is what most screens use it for (save).
 */
public class HeaderView extends RelativeLayout {

    private TextView mTvLeft;
    private TextView mTvTitle;
    private ImageView mIvRight;
    private onClickLeftListener mLeftListener;
    private onClickRightListener mRightListener;
    /**
     * Set once setRightIcon runs and never cleared, so setRightListener keeps a custom icon
     * instead of putting the OK icon over it.
     */
    private boolean mHasRightIcon;

    public HeaderView(Context context) {
        this(context, null);
    }

    public HeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // h is the bar's minimum height and also the square size of the side views and the title's
        // height.
        int h = dp(48);
        setMinimumHeight(h);

        mTvLeft = new TextView(context);
        mTvLeft.setText("\u2039");
        mTvLeft.setTextColor(Color.WHITE);
        mTvLeft.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32);
        mTvLeft.setGravity(Gravity.CENTER);
        LayoutParams lp = new LayoutParams(h, h);
        lp.addRule(ALIGN_PARENT_LEFT);
        lp.addRule(CENTER_VERTICAL);
        addView(mTvLeft, lp);

        mTvTitle = new TextView(context);
        mTvTitle.setTextColor(Color.WHITE);
        mTvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        mTvTitle.setSingleLine(true);
        mTvTitle.setGravity(Gravity.CENTER);
        // A layout may give the title as android:text.
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.text});
        // Without android:text the result is null and the title starts empty.
        mTvTitle.setText(a.getText(0));
        a.recycle();
        lp = new LayoutParams(LayoutParams.WRAP_CONTENT, h);
        lp.addRule(CENTER_IN_PARENT);
        addView(mTvTitle, lp);

        mIvRight = new ImageView(context);
        mIvRight.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        mIvRight.setPadding(dp(12), dp(12), dp(12), dp(12));
        mIvRight.setVisibility(View.GONE);
        lp = new LayoutParams(h, h);
        lp.addRule(ALIGN_PARENT_RIGHT);
        lp.addRule(CENTER_VERTICAL);
        addView(mIvRight, lp);

        mTvLeft.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mLeftListener != null) {
                    mLeftListener.onLeftClick(v);
                }
            }
        });
        mIvRight.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mRightListener != null) {
                    mRightListener.onRightClick(v);
                }
            }
        });
    }

    private int dp(int v) {
        // Rounds to the nearest pixel: at density 2.625, dp(12) is 31.5 + 0.5, giving 32.
        return (int) (v * getResources().getDisplayMetrics().density + 0.5f);
    }

    public void setTitle(int resId) {
        mTvTitle.setText(resId);
    }

    public void setTitle(String title) {
        mTvTitle.setText(title);
    }

    public void setLeftListener(onClickLeftListener listener) {
        mLeftListener = listener;
    }

    public onClickLeftListener getLeftListener() {
        return mLeftListener;
    }

    public void setRightListener(onClickRightListener listener) {
        mRightListener = listener;
        // Order matters: calling setRightIcon before this keeps that icon, while calling it
        // afterwards replaces the OK icon.
        if (!mHasRightIcon) {
            setRightIcon(R.drawable.device_btn_page_ok_nor);
        }
    }

    public void setRightIcon(int resId) {
        mHasRightIcon = true;
        mIvRight.setImageResource(resId);
        mIvRight.setVisibility(View.VISIBLE);
    }

    public void setRightImgVisible(boolean visible) {
        // Only the visibility changes, and a later setRightIcon shows the button again.
        mIvRight.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public interface onClickLeftListener {
        void onLeftClick(View v);
    }

    public interface onClickRightListener {
        void onRightClick(View v);
    }
}

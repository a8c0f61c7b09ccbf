/*
 * Builds a horizontal row in code: the title fills the free width, followed by a dimmer subtitle
 * and a trailing accessory that starts as an arrow character. The setters change text and colour,
 * and setAccessory switches the accessory between hidden and a drawable.
 */
package com.renledex.xiangshui.common.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 设置项：左边标题，右边副标题和一个箭头。
 * A layout may give the title as android:text. setAccessory(0) hides the arrow; any other value
 * is a drawable shown in its place.
 */
public class SettingItem extends LinearLayout {

    private TextView mTvTitle;
    private TextView mTvSubTitle;
    private TextView mTvAccessory;

    public SettingItem(Context context) {
        this(context, null);
    }

    public SettingItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        int pad = (int) (15 * getResources().getDisplayMetrics().density);
        setPadding(pad, 0, pad, 0);
        // The minimum height is three times the 15dp padding, 45dp in all. At density 2 the
        // padding is 30px and the row is at least 90px.
        setMinimumHeight(pad * 3);

        mTvTitle = new TextView(context);
        mTvTitle.setTextColor(Color.WHITE);
        mTvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.text});
        mTvTitle.setText(a.getText(0));
        a.recycle();
        // Width 0 with weight 1 makes the title take all leftover space, pushing the subtitle and
        // accessory to the right edge.
        addView(mTvTitle, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        mTvSubTitle = new TextView(context);
        // White at half alpha, so the subtitle and arrow read dimmer than the title.
        mTvSubTitle.setTextColor(0x80FFFFFF);
        mTvSubTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        addView(mTvSubTitle, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        mTvAccessory = new TextView(context);
        mTvAccessory.setText("\u203A");
        mTvAccessory.setTextColor(0x80FFFFFF);
        mTvAccessory.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        mTvAccessory.setPadding(pad / 2, 0, 0, 0);
        addView(mTvAccessory, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void setTitle(String title) {
        mTvTitle.setText(title);
    }

    public void setSubTitle(String subTitle) {
        mTvSubTitle.setText(subTitle);
    }

    public void setSubTitleTextColor(int color) {
        mTvSubTitle.setTextColor(color);
    }

    public void setAccessory(int resId) {
        if (resId == 0) {
            mTvAccessory.setVisibility(View.GONE);
        } else {
            // Clearing the text leaves only the right-hand drawable, and nothing sets the arrow
            // back afterwards. An accessory hidden earlier becomes visible again here.
            mTvAccessory.setText("");
            mTvAccessory.setCompoundDrawablesWithIntrinsicBounds(0, 0, resId, 0);
            mTvAccessory.setVisibility(View.VISIBLE);
        }
    }
}

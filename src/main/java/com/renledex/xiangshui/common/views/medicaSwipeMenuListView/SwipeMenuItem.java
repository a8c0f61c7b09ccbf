/*
 * Plain settings for one menu button, read by MenuLayout when it builds a row.
 */
package com.renledex.xiangshui.common.views.medicaSwipeMenuListView;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * 侧滑菜单里的一个按钮。
 */
public class SwipeMenuItem {

    private Context mContext;
    private Drawable mBackground;
    /**
     * Width in pixels, used as the button's layout width and added into the row's menu width.
     */
    private int mWidth;
    private String mTitle;
    /**
     * Text size in sp; zero, the default, keeps the TextView's own size.
     */
    private int mTitleSize;
    /**
     * ARGB colour passed straight to setTextColor.
     */
    private int mTitleColor;

    public SwipeMenuItem(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    public void setBackground(Drawable background) {
        mBackground = background;
    }

    public Drawable getBackground() {
        return mBackground;
    }

    public void setWidth(int width) {
        mWidth = width;
    }

    public int getWidth() {
        return mWidth;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitleSize(int titleSize) {
        mTitleSize = titleSize;
    }

    public int getTitleSize() {
        return mTitleSize;
    }

    public void setTitleColor(int titleColor) {
        mTitleColor = titleColor;
    }

    public int getTitleColor() {
        return mTitleColor;
    }
}

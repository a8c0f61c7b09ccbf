/*
 * Holds one row's menu items in the order added; MenuLayout reads the list once to build its
 * buttons.
 */
package com.renledex.xiangshui.common.views.medicaSwipeMenuListView;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * 一行的侧滑菜单，按加入的顺序从左到右排列。
 */
public class SwipeMenu {

    private Context mContext;
    private List<SwipeMenuItem> mItems = new ArrayList<SwipeMenuItem>();

    public SwipeMenu(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    public void addMenuItem(SwipeMenuItem item) {
        mItems.add(item);
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<SwipeMenuItem> getMenuItems() {
        return mItems;
    }
}

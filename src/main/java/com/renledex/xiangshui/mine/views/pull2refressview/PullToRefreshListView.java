/*
 * Subclasses RefreshableListView only to add a one-pixel, non-selectable header in the
 * constructor.
 */
package com.renledex.xiangshui.mine.views.pull2refressview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;

/**
 * 带头部的可上拉加载列表。头部占第 0 行，所以数据的位置要减 1。
 */
public class PullToRefreshListView extends RefreshableListView {

    public PullToRefreshListView(Context context) {
        // Delegates to the two-argument constructor, so the header is added whichever constructor
        // is used.
        this(context, null);
    }

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        View header = new View(context);
        // Full width and one pixel high, so the row is barely visible.
        header.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 1));
        // Passing null data and false keeps the header row from being clicked or selected.
        addHeaderView(header, null, false);
    }
}

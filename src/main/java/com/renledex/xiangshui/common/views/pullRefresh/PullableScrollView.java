/*
 * ScrollView that reports its edges to PullToRefreshLayout.
 */
package com.renledex.xiangshui.common.views.pullRefresh;

import android.content.Context;
import android.util.AttributeSet;

import com.renledex.xiangshui.scenes.view.MyScrollView;

/**
 * PullToRefreshLayout 里的 ScrollView：滚到顶时可下拉刷新，滚到底时可上拉加载。
 */
public class PullableScrollView extends MyScrollView {

    public PullableScrollView(Context context) {
        super(context);
    }

    public PullableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean canPullDown() {
        return getScrollY() <= 0;
    }

    public boolean canPullUp() {
        // No child counts as at the bottom, and a child shorter than the view makes the limit
        // negative, so that case is always at the bottom too.
        return getChildCount() == 0 || getScrollY() >= getChildAt(0).getHeight() - getMeasuredHeight();
    }
}

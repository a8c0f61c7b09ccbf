/*
 * Callback that fills a new row's SwipeMenu with its items.
 */
package com.renledex.xiangshui.common.views.medicaSwipeMenuListView;

/**
 * 为每一行创建侧滑菜单。
 */
public interface SwipeMenuCreator {
    void create(SwipeMenu menu);
}

/*
 * GridView subclass that adds no behaviour of its own. The two constructors support creation from
 * code and from XML layouts.
 */
package com.renledex.xiangshui.devices.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * 香薰列表的网格，作为 PullToRefreshLayout 的内容使用。
 */
public class HeaderFooterGridView extends GridView {

    public HeaderFooterGridView(Context context) {
        super(context);
    }

    public HeaderFooterGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

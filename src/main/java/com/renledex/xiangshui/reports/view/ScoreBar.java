/*
 * Adds no drawing or state of its own: both constructors only forward to CircleProgressView, so
 * all behaviour comes from that class.
 */
package com.renledex.xiangshui.reports.view;

import android.content.Context;
import android.util.AttributeSet;

import com.renledex.xiangshui.scenes.view.CircleProgressView;

/**
 * 升级进度（0..100）：圆环加百分比。
 */
public class ScoreBar extends CircleProgressView {

    public ScoreBar(Context context) {
        super(context);
    }

    public ScoreBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

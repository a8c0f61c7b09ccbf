/*
 * Reuses the circular progress view as a download ring by clearing the inherited mShowText flag
 * after the parent constructor has run.
 */
package com.renledex.xiangshui.scenes.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 音乐下载进度（0..100），只画圆环。
 */
public class DownloadButton extends CircleProgressView {

    public DownloadButton(Context context) {
        this(context, null);
    }

    public DownloadButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        mShowText = false;
    }
}

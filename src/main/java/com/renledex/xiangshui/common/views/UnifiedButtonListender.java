/*
 * Each callback receives the CommonDialog itself, leaving the handler to decide whether to dismiss
 * it.
 */
package com.renledex.xiangshui.common.views;

import com.renledex.xiangshui.mine.views.CommonDialog;

/**
 * 通用对话框（DialogUtil.showUnifiedDialog）左右两个按钮的回调，调用时对话框还未关闭。
 */
public interface UnifiedButtonListender {
    void leftButton(CommonDialog dialog);

    void rightButton(CommonDialog dialog);
}

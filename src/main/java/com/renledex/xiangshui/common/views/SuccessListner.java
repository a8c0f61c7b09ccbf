/*
 * Takes no arguments, so it signals success without passing back any result.
 */
package com.renledex.xiangshui.common.views;

/**
 * 操作成功回调
 */
public interface SuccessListner {
    void optSuccess();
}

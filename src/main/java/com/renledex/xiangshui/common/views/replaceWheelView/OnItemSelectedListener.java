/*
 * Callback WheelView fires with the centred value when a drag ends.
 */
package com.renledex.xiangshui.common.views.replaceWheelView;

/**
 * 滚轮停下时回调，参数是选中项的值（不是下标）。
 */
public interface OnItemSelectedListener {
    void onItemSelected(int value);
}

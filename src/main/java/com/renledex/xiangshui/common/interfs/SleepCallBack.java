package com.renledex.xiangshui.common.interfs;

/**
 * 通用回调, what 为 0 表示成功, 256 表示失败
 */
public interface SleepCallBack {

    void sleepCallBack(int what, Object obj);
}

package com.renledex.xiangshui.devicemanager;

import com.renledex.xiangshui.devicemanager.interfs.IDeviceManager;

/**
 * 设备回调。两个方法都可能在非UI线程中被调用。
 */
public abstract class BaseCallback {

    /**
     * 连接状态变化
     *
     * @param manager 发出状态的管理类
     * @param sender  注册回调时的标识
     */
    public void onStateChange(IDeviceManager manager, String sender, CONNECTION_STATE state) {
    }

    /**
     * 数据回调
     */
    public void onDataCallback(CallbackData data) {
    }
}

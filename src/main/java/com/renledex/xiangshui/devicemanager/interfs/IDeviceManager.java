/*
 * Base contract that the other manager interfaces extend: callback registration with a sender tag,
 * connection state and control, release, and a work mode query.
 */
package com.renledex.xiangshui.devicemanager.interfs;

import com.renledex.xiangshui.devicemanager.BaseCallback;
import com.renledex.xiangshui.devicemanager.CONNECTION_STATE;

/**
 * 设备管理基础接口
 */
public interface IDeviceManager {

    /**
     * @param tag 回调数据的 sender 即为此标识
     */
    void registCallBack(BaseCallback callback, String tag);

    void unRegistCallBack(BaseCallback callback);

    CONNECTION_STATE getConnectionState();

    boolean isConnected();

    void connectDevice();

    void disconnect();

    void release();

    void workModeGet();
}

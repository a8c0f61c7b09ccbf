package com.renledex.xiangshui.devicemanager.socket;

import com.renledex.xiangshui.devicemanager.CONNECTION_STATE;

/**
 * SocketHelper 的回调，都在 socket 线程上调用
 */
public interface SocketListener {

    void onSocketStateChange(CONNECTION_STATE connectionState);

    /**
     * 云端 socket 每次一整帧 SocketFrame，Nox2W 等设备的 TCP 连接为读到的原始字节
     */
    void handleData(byte[] bytes);
}

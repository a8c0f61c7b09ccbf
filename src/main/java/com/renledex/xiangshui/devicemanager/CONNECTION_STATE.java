/*
 * States reported to BaseCallback.onStateChange.
 */
package com.renledex.xiangshui.devicemanager;

/**
 * 设备连接状态
 */
public enum CONNECTION_STATE {
    DISCONNECT,
    CONNECTING,
    CONNECTED,
    SCANNING,
    STOP_SCAN
}

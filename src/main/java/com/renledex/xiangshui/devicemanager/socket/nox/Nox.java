package com.renledex.xiangshui.devicemanager.socket.nox;

import com.renledex.xiangshui.devicemanager.ble.BleDevice;

/**
 * Nox 系列助眠设备
 */
public class Nox extends BleDevice {
    /**
     * 设备所连 WiFi 名称(W 版)
     */
    public String wifiName;
    /**
     * 小夜灯配置
     */
    public NoxLight smallLight;

    public Nox() {
    }
}

/*
 * Adds a classic Bluetooth address and a display model name to Device, printing both after the
 * parent's own toString text.
 */
package com.renledex.xiangshui.devicemanager.ble;

import com.renledex.xiangshui.devicemanager.Device;

/**
 * 蓝牙设备。只设了类型的实例交给 DeviceManager.getManager 用来扫描
 */
public class BleDevice extends Device {
    /**
     * 经典蓝牙地址(Nox2 的 OBEX 升级用)
     */
    public String btAddress;
    /**
     * 扫描列表显示的型号名
     */
    public String modelName;

    public BleDevice() {
    }

    @Override
    public String toString() {
        return super.toString() + "{btAddress=" + btAddress + ", modelName=" + modelName + '}';
    }
}

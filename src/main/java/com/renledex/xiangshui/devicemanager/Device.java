/*
 * Serializable record of a bound device. Identity is deviceType plus deviceId only, so name,
 * address and version changes do not affect set or map lookups.
 */
package com.renledex.xiangshui.devicemanager;

import java.io.Serializable;

/**
 * 用户绑定的设备
 */
public class Device implements Serializable {

    public short deviceType;
    public String deviceId;
    public String deviceName;
    public String deviceChannel;
    public String productName;
    public String versionName;
    public float versionCode;
    public String address; // 蓝牙MAC
    public String wifiMacAddress;
    public int[] iconRes;
    public int deviceSupportType;
    public int material; // 3: Z4 精简字段
    public int order;
    public boolean isMonitor;
    public boolean isHelper;
    public boolean isWakupor;
    public AutoStartClock autoStart;

    public Device() {
    }

    public float getVersionCode() {
        return versionCode;
    }

    /**
     * 同一类型、同一设备id即为同一设备
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Device)) {
            return false;
        }
        Device other = (Device) o;
        // The same id under different types gives different devices. Two null ids are equal to
        // each other.
        return deviceType == other.deviceType
                && (deviceId == null ? other.deviceId == null : deviceId.equals(other.deviceId));
    }

    @Override
    public int hashCode() {
        // Kept consistent with equals. For example, type 10 with a null id hashes to 31 * 10 + 0 =
        // 310.
        return 31 * deviceType + (deviceId == null ? 0 : deviceId.hashCode());
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{deviceType=" + deviceType + ", deviceId=" + deviceId
                + ", deviceName=" + deviceName + ", address=" + address + ", versionCode=" + versionCode + '}';
    }
}

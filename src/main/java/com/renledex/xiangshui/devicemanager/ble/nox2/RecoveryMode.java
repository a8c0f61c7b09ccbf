/*
 * Factory reset scopes, each paired with a fixed byte value; ALL is 0.
 */
package com.renledex.xiangshui.devicemanager.ble.nox2;

/**
 * 恢复出厂设置的范围
 */
public enum RecoveryMode {
    ALL((byte) 0);

    public final byte value;

    RecoveryMode(byte value) {
        this.value = value;
    }
}

/*
 * Static predicates that map integer device-type codes to device families. The group checks are
 * unions of the single-code checks, so a new code has to be added to each group that should
 * include it.
 */
package com.renledex.xiangshui.devicemanager;

/**
 * 设备类型判断。类型码: -1 手机, 1/9 RestOn Z1/Z2, 22 RestOn Z4, 3 枕头, 10/16/17 睡眠点(16/17 为 B502T),
 * 2 Nox1, 11 Nox2 蓝牙, 12 Nox2W, 18 眼罩贴片, 23 NoxSA-W, 24 NoxSA-B, 30 EW201W 唤醒灯
 */
public class DeviceType {

    public static boolean isPhone(int type) {
        return type == -1;
    }

    public static boolean isZ1(int type) {
        return type == 1;
    }

    public static boolean isZ2(int type) {
        return type == 9;
    }

    public static boolean isZ4(int type) {
        return type == 22;
    }

    public static boolean isReston(int type) {
        return isZ1(type) || isZ2(type) || isZ4(type);
    }

    public static boolean isSleepDot(int type) {
        return type == 10 || type == 16 || type == 17;
    }

    public static boolean isPillow(int type) {
        return type == 3;
    }

    public static boolean isPatch(int type) {
        return type == 18;
    }

    public static boolean isNox1(int type) {
        return type == 2;
    }

    public static boolean isNox2B(int type) {
        return type == 11;
    }

    public static boolean isNox2W(int type) {
        return type == 12;
    }

    public static boolean isNoxSaW(int type) {
        return type == 23;
    }

    public static boolean isNoxSaB(int type) {
        return type == 24;
    }

    public static boolean isEW201W(int type) {
        return type == 30;
    }

    /**
     * 助眠类设备(Nox 系列、香薰灯、唤醒灯)
     */
    public static boolean isNox(int type) {
        // Besides the Nox models, this group includes the wake light, code 30.
        return isNox1(type) || isNox2B(type) || isNox2W(type) || isNoxSaW(type) || isNoxSaB(type) || isEW201W(type);
    }

    public static boolean isSleepHelperDevice(int type) {
        return isNox(type);
    }

    /**
     * The phone (-1) counts as a monitor device but not as a BLE device.
     */
    public static boolean isMonitorDevice(int type) {
        return isPhone(type) || isReston(type) || isSleepDot(type) || isPillow(type);
    }

    public static boolean isBleDevice(int type) {
        // The Wi-Fi models 12 and 23 and Nox1 are excluded, while the wake light is included.
        return isReston(type) || isPillow(type) || isSleepDot(type) || isNox2B(type) || isNoxSaB(type) || isEW201W(type);
    }

    /**
     * Android 10 以上需要遍历所有服务查找读写特征的设备
     */
    public static boolean isSpecialBleDevice(int type) {
        // Every code here also passes isBleDevice.
        return isZ4(type) || isNoxSaB(type) || isEW201W(type);
    }

    /**
     * 能测心率呼吸的监测设备
     */
    public static boolean isHeartBreathDevice(int type) {
        // Excludes the sleep dot and the phone, which are monitor devices without heart and breath
        // data.
        return isReston(type) || isPillow(type);
    }

    /**
     * 设备控制中心有对应界面的设备
     */
    public static boolean isSleepaceSupportDeviceType(int type) {
        // Equals the union of isMonitorDevice and isNox. Code 18, the patch, is the only listed
        // code left out.
        return isPhone(type) || isNox1(type) || isPillow(type) || isNox2B(type) || isNox2W(type)
                || isNoxSaW(type) || isNoxSaB(type) || isEW201W(type) || isReston(type) || isSleepDot(type);
    }
}

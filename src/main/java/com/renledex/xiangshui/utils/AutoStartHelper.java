package com.renledex.xiangshui.utils;

import com.renledex.xiangshui.devicemanager.AutoStartClock;
import com.renledex.xiangshui.devicemanager.Device;

/**
 * 监测设备的自动开启配置(本地)
 */
public class AutoStartHelper {

    /**
     * The schedule kept on the device object, as DeviceActivity stores it after fetching it from the
     * server. Null when there is no device or no schedule.
     */
    public static AutoStartClock getLocalConfig(Device device) {
        return device == null ? null : device.autoStart;
    }

    public static void clearLocalConfig(Device device) {
        if (device != null) {
            device.autoStart = null;
        }
    }
}

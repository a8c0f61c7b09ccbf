/*
 * Decides whether a monitoring device type and a sleep-aid device type conflict, so a caller can
 * refuse the pairing.
 */
package com.renledex.xiangshui.scenes.utils;

import com.renledex.xiangshui.devicemanager.DeviceType;

/**
 * 监测设备与助眠设备的搭配
 */
public class SelectDeviceTool {

    /**
     * 监测设备和助眠设备能否一起用，true表示冲突。Nox1只能配手机、RestOn Z1/Z2或枕头监测
     */
    public static boolean judeMotionAndSleepHelperConfig(short monitorType, short helperType) {
        if (DeviceType.isNox1(helperType)) {
            return !(monitorType == -1 || monitorType == 20000 || DeviceType.isZ1(monitorType)
                    || DeviceType.isZ2(monitorType) || DeviceType.isPillow(monitorType));
        }
        // Any helper that is not a Nox1 never conflicts with any monitor here.
        return false;
    }
}

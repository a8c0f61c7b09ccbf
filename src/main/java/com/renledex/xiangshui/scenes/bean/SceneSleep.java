/*
 * Sleep-scene model: the constructor sets sceneId to 100, and hasDevice reports whether a device
 * type fills the monitor, sleep-aid or alarm role.
 */
package com.renledex.xiangshui.scenes.bean;

/**
 * 睡眠场景(场景100)
 */
public class SceneSleep extends SceneBase {

    public SceneSleep() {
        sceneId = 100;
    }

    /**
     * 场景中是否有该类型的设备(监测、助眠或闹钟)
     */
    public boolean hasDevice(short deviceType) {
        return getMonitorDeviceType() == deviceType || getSleepAidDeviceType() == deviceType
                || getAlarmDeviceType() == deviceType;
    }
}

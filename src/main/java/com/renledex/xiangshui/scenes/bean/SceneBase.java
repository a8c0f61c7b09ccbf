/*
 * Describes a scene as three device slots (monitoring, sleep aid and alarm), each an id with a
 * type, plus the scene id and a running status. Each change method sets id and type together.
 * Types start at -1, the value the class comment gives for phone or no device.
 */
package com.renledex.xiangshui.scenes.bean;

import java.io.Serializable;

/**
 * 场景：监测设备、助眠设备和闹钟设备。类型-1为手机(设备id为用户id)或无设备(设备id为空)
 */
public class SceneBase implements Serializable {
    public int sceneId;
    // 1 场景运行中
    public int status;
    private String monitorDeviceId;
    private short monitorDeviceType = -1;
    private String sleepAidDeviceId;
    private short sleepAidDeviceType = -1;
    private String alarmDeviceId;
    private short alarmDeviceType = -1;

    public String getMonitorDeviceId() {
        return monitorDeviceId;
    }

    public short getMonitorDeviceType() {
        return monitorDeviceType;
    }

    public String getSleepAidDeviceId() {
        return sleepAidDeviceId;
    }

    public short getSleepAidDeviceType() {
        return sleepAidDeviceType;
    }

    public String getAlarmDeviceId() {
        return alarmDeviceId;
    }

    public short getAlarmDeviceType() {
        return alarmDeviceType;
    }

    public void changeMonitorDevice(String deviceId, short deviceType) {
        monitorDeviceId = deviceId;
        monitorDeviceType = deviceType;
    }

    /**
     * Returns the monitoring slot to its initial state: null id and type -1.
     */
    public void removeMonitorDevice() {
        changeMonitorDevice(null, (short) -1);
    }

    public void changeSleepAidDevice(String deviceId, short deviceType) {
        sleepAidDeviceId = deviceId;
        sleepAidDeviceType = deviceType;
    }

    public void changeAlarmDevice(String deviceId, short deviceType) {
        alarmDeviceId = deviceId;
        alarmDeviceType = deviceType;
    }

    public void removeAlarmDevice() {
        changeAlarmDevice(null, (short) -1);
    }

    @Override
    public String toString() {
        // getSimpleName gives the runtime class name, for example "SceneBase{sceneId=2,
        // monitor=-1/null, sleepAid=..., alarm=...}". status is not included.
        return getClass().getSimpleName() + "{sceneId=" + sceneId + ", monitor=" + monitorDeviceType + "/" + monitorDeviceId
                + ", sleepAid=" + sleepAidDeviceType + "/" + sleepAidDeviceId + ", alarm=" + alarmDeviceType + "/" + alarmDeviceId + '}';
    }
}

/*
 * Holds a monitoring device's automatic monitoring window for a scene: start and end hour and
 * minute, an on flag and a weekday value. The ids sit behind setters, and only getDeviceId reads
 * one back.
 */
package com.renledex.xiangshui.scenes.bean;

/**
 * 睡眠点(监测设备)在场景中的自动监测时间配置
 */
public class SceneConfigMilky {
    private int sceneId;
    private int sceneSubId;
    private String deviceId;
    private short deviceType;
    private int userId;
    /**
     * The times are plain public fields; no range check is made on hour or minute.
     */
    public int startHour;
    public int startMinute;
    public int endHour;
    public int endMinute;
    // 1 开启
    public byte flag;
    public int weekday;

    public void setSceneId(int sceneId) {
        this.sceneId = sceneId;
    }

    public void setSceneSubId(int sceneSubId) {
        this.sceneSubId = sceneSubId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setDeviceType(short deviceType) {
        this.deviceType = deviceType;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }
}

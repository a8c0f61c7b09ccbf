/*
 * Holds a scene's sleep-aid device settings: music source and id, volume, smart stop and countdown
 * minutes. Subclasses such as SceneConfigNox add device-specific fields. Only smart stop and
 * countdown have setters.
 */
package com.renledex.xiangshui.scenes.bean;

import java.io.Serializable;

/**
 * 场景中助眠设备的配置：音乐、音量、智能停止和助眠时长
 */
public class SceneConfigBase implements Serializable {
    public int sceneId;
    public String deviceId;
    public short deviceType;
    // Music.MusicFrom的值
    private int musicFrom;
    private int musicSeqid;
    private int volum;
    // 1 智能停止
    private byte smartStopFlag;
    // 助眠时长(分钟)
    private byte aidingTime;

    public int getMusicFrom() {
        return musicFrom;
    }

    public int getMusicSeqid() {
        return musicSeqid;
    }

    /**
     * Reads the field spelled volum.
     */
    public int getVolume() {
        return volum;
    }

    public byte getSmartStopFlag() {
        return smartStopFlag;
    }

    public void setSmartStopFlag(byte smartStopFlag) {
        this.smartStopFlag = smartStopFlag;
    }

    public byte getAidingTime() {
        return aidingTime;
    }

    public void setAidingTime(byte aidingTime) {
        this.aidingTime = aidingTime;
    }
}

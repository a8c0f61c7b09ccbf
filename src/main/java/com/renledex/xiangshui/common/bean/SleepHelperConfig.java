/*
 * Public-field holder for one sleep-aid setting: switch, music, volume, light colour channels and
 * running time.
 */
package com.renledex.xiangshui.common.bean;

/**
 * 助眠配置
 */
public class SleepHelperConfig {

    public int enable;
    public int musicFlag;
    public short musicId;
    public int volume;
    public int light;
    public int continueTime; // 分钟
    public int lightR;
    public int lightG;
    public int lightB;
    public int lightW;

    public int getVolume() {
        return volume;
    }
}

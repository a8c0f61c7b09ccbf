/*
 * Holds one real-time reading and decodes it from device bytes. byte2RealTimeBean fills every
 * field except sleepFlag and wakeFlag, which stay 0 until their setters are called.
 */
package com.renledex.xiangshui.devicemanager;

import java.io.Serializable;
import java.nio.ByteBuffer;

/**
 * 实时数据。deviceState 2 表示环境数据；status 1 无数据/离线, 5 离床。
 */
public class RealTimeBean implements Serializable {

    private short deviceState;
    private byte status;
    private int heartRate;
    private int breathRate;
    private int sleepFlag;
    private int wakeFlag;
    /**
     * Kept in the raw unit, so a value of 2350 means 23.50℃.
     */
    private float eTemp; // 0.01℃
    private int eWet;
    private int eNoise;
    private int eLight;

    public RealTimeBean() {
    }

    /**
     * 一条实时数据 11 字节(大端): deviceState(2) status(1) heartRate(1) breathRate(1) eTemp(2, 0.01℃)
     * eWet(1) eNoise(1) eLight(2)
     */
    public static RealTimeBean byte2RealTimeBean(ByteBuffer buffer) {
        // Consumes exactly 11 bytes from the buffer's position, in the buffer's own byte order,
        // and advances the position; with fewer than 11 remaining it throws
        // BufferUnderflowException.
        RealTimeBean bean = new RealTimeBean();
        bean.deviceState = buffer.getShort();
        bean.status = buffer.get();
        // Masking reads these bytes as unsigned, so 0xC8 gives 200 rather than -56.
        bean.heartRate = buffer.get() & 0xFF;
        bean.breathRate = buffer.get() & 0xFF;
        // Temperature stays signed, so a raw 0xFF38 is -200, meaning -2.00℃.
        bean.eTemp = buffer.getShort();
        bean.eWet = buffer.get() & 0xFF;
        bean.eNoise = buffer.get() & 0xFF;
        // Light is read as unsigned, from 0 to 65535.
        bean.eLight = buffer.getShort() & 0xFFFF;
        return bean;
    }

    public short getDeviceState() {
        return deviceState;
    }

    public void setDeviceState(short deviceState) {
        this.deviceState = deviceState;
    }

    public byte getStatus() {
        return status;
    }

    public void setStatus(byte status) {
        this.status = status;
    }

    public int getSleepFlag() {
        return sleepFlag;
    }

    public void setSleepFlag(int sleepFlag) {
        this.sleepFlag = sleepFlag;
    }

    public int getWakeFlag() {
        return wakeFlag;
    }

    public void setWakeFlag(int wakeFlag) {
        this.wakeFlag = wakeFlag;
    }

    public int getHeartRate() {
        return heartRate;
    }

    public int getBreathRate() {
        return breathRate;
    }

    public float geteTemp() {
        return eTemp;
    }

    public int geteWet() {
        return eWet;
    }

    public int geteNoise() {
        return eNoise;
    }

    public int geteLight() {
        return eLight;
    }

    @Override
    public String toString() {
        return "RealTimeBean{deviceState=" + deviceState + ", status=" + status + ", heartRate=" + heartRate
                + ", breathRate=" + breathRate + ", sleepFlag=" + sleepFlag + ", wakeFlag=" + wakeFlag
                + ", eTemp=" + eTemp + ", eWet=" + eWet + ", eNoise=" + eNoise + ", eLight=" + eLight + '}';
    }
}

/*
 * Value object for one aroma timer. It is set to defaults or copied from another timer, edited
 * field by field, and then written into a ByteBuffer in a fixed 15-byte layout. Equality covers
 * every field, while the hash uses only the id and the start time.
 */
package com.renledex.xiangshui.devicemanager.ble.noxsa;

import com.renledex.xiangshui.devicemanager.interfs.INoxManager;

import java.io.Serializable;
import java.nio.ByteBuffer;

/**
 * 香薰定时
 */
public class AromathrapyTimer implements Serializable {
    public long seqId;
    /**
     * 1 开启
     */
    public byte enable;
    public byte startHour;
    public byte startMin;
    /**
     * 按位表示的星期, 0x7F 为每天
     */
    public byte week;
    /**
     * 持续分钟数
     */
    public short countMin;
    public INoxManager.AromatherapySpeed aromatherapySpeed;

    public AromathrapyTimer() {
    }

    public AromathrapyTimer(AromathrapyTimer timer) {
        // Copies field by field from the given timer, so a null argument fails with
        // NullPointerException.
        copy(timer);
    }

    /**
     * 新建定时的默认值: 每天 9:00 开启 90 分钟，普通速度
     */
    public void initToDefault() {
        seqId = 0;
        enable = 1;
        startHour = 9;
        startMin = 0;
        week = 0x7F;
        countMin = 90;
        aromatherapySpeed = INoxManager.AromatherapySpeed.COMMON;
    }

    public void copy(AromathrapyTimer timer) {
        seqId = timer.seqId;
        enable = timer.enable;
        startHour = timer.startHour;
        startMin = timer.startMin;
        week = timer.week;
        countMin = timer.countMin;
        aromatherapySpeed = timer.aromatherapySpeed;
    }

    /**
     * seqId(8) enable(1) startHour(1) startMin(1) week(1) countMin(2) speed(1)
     */
    public ByteBuffer fillbuffer(ByteBuffer buff) {
        // Writes 15 bytes in the buffer's own byte order, as 8 + 1 + 1 + 1 + 1 + 2 + 1. The buffer
        // needs that much room left, and aromatherapySpeed must be set, as initToDefault does.
        buff.putLong(seqId);
        buff.put(enable);
        buff.put(startHour);
        buff.put(startMin);
        buff.put(week);
        buff.putShort(countMin);
        buff.put(aromatherapySpeed.value);
        return buff;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AromathrapyTimer)) {
            return false;
        }
        AromathrapyTimer t = (AromathrapyTimer) o;
        // Speed compares by identity, which is enough for enum constants.
        return seqId == t.seqId && enable == t.enable && startHour == t.startHour && startMin == t.startMin
                && week == t.week && countMin == t.countMin && aromatherapySpeed == t.aromatherapySpeed;
    }

    @Override
    public int hashCode() {
        // Uses only fields that equals also compares, so equal timers hash alike; for example,
        // seqId 0 at 9:00 gives 0 * 31 + 540 + 0 = 540.
        return (int) (seqId ^ (seqId >>> 32)) * 31 + startHour * 60 + startMin;
    }

    @Override
    public String toString() {
        return "AromathrapyTimer{seqId=" + seqId + ", enable=" + enable + ", startHour=" + startHour + ", startMin="
                + startMin + ", week=" + week + ", countMin=" + countMin + ", aromatherapySpeed=" + aromatherapySpeed + '}';
    }
}

/*
 * Serializable clock sleep window, kept as an on flag plus start and end hour and minute bytes; no
 * range checks are made here.
 */
package com.renledex.xiangshui.devicemanager.socket.nox;

import java.io.Serializable;

/**
 * Nox 时钟休眠时段
 */
public class NoxClockSleep implements Serializable {
    public boolean isClockSleep;
    public byte startHour;
    public byte startMinute;
    public byte endHour;
    public byte endMinute;

    @Override
    public String toString() {
        return "NoxClockSleep{isClockSleep=" + isClockSleep + ", startHour=" + startHour + ", startMinute=" + startMinute
                + ", endHour=" + endHour + ", endMinute=" + endMinute + '}';
    }
}

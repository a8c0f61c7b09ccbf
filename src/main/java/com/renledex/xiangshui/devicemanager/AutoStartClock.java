/*
 * Serializable schedule holding an on flag, a weekday bit mask and start and end times, from which
 * it derives the monitoring length in minutes.
 */
package com.renledex.xiangshui.devicemanager;

import java.io.Serializable;

/**
 * 自动监测 / 睡眠提醒时间配置
 */
public class AutoStartClock implements Serializable {

    public byte flag; // 1开启
    public int weekday; // 按位表示的星期
    public int startHour;
    public int startMinute;
    public byte endHour;
    public byte endMinute;

    public int getWeekday() {
        return weekday;
    }

    /**
     * 监测时长(分钟)，从开始时间到结束时间，结束早于开始时跨过零点
     */
    public short getSleepTime() {
        int minutes = (endHour * 60 + endMinute) - (startHour * 60 + startMinute);
        // A zero or negative span means the end falls on the next day. 23:00 to 07:00 gives -960 +
        // 1440 = 480, and equal times give 1440.
        if (minutes <= 0) {
            minutes += 24 * 60;
        }
        return (short) minutes;
    }

    @Override
    public String toString() {
        return "AutoStartClock{flag=" + flag + ", weekday=" + weekday + ", start=" + startHour + ":" + startMinute
                + ", end=" + endHour + ":" + endMinute + '}';
    }
}

/*
 * Serializable holder for a clock dormancy window, made of separate hour and minute ints plus an
 * on flag.
 */
package com.renledex.xiangshui.common.bean;

import java.io.Serializable;

/**
 * 唤醒灯(EW201W)时钟休眠时段
 */
public class ClockDormancyBean implements Serializable {

    private int flag; // 1 开启
    /**
     * There are no range checks, and nothing compares start with end. A window from 22:00 to 07:30
     * that crosses midnight is stored as startHour 22 and endHour 7.
     */
    private int startHour;
    private int startMin;
    private int endHour;
    private int endMin;

    public int getFlag() {
        return flag;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    public int getStartHour() {
        return startHour;
    }

    public void setStartHour(int startHour) {
        this.startHour = startHour;
    }

    public int getStartMin() {
        return startMin;
    }

    public void setStartMin(int startMin) {
        this.startMin = startMin;
    }

    public int getEndHour() {
        return endHour;
    }

    public void setEndHour(int endHour) {
        this.endHour = endHour;
    }

    public int getEndMin() {
        return endMin;
    }

    public void setEndMin(int endMin) {
        this.endMin = endMin;
    }

    @Override
    public String toString() {
        // Minutes are printed without padding, so a window from 22:00 to 07:30 prints as
        // 22:0-7:30.
        return "ClockDormancyBean{flag=" + flag + ", " + startHour + ":" + startMin + "-" + endHour + ":" + endMin + "}";
    }
}

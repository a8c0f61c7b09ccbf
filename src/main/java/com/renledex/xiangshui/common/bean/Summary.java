/*
 * Plain record for one monitoring session with getters and setters. SummaryDao stores it as JSON
 * keyed by memberId and startTime, and derives its night flag from recordCount times 60.
 * recordCount must therefore be in minutes, and startTime in epoch seconds, for that check and for
 * the time filters to line up.
 */
package com.renledex.xiangshui.common.bean;

/**
 * 一次监测记录的概要
 */
public class Summary {

    private int memberId;
    private int startTime; // 秒
    private int originStartTime; // 服务器原始开始时间(秒)
    private int recordCount; // 记录条数(分钟)
    private int timeStep; // 采样间隔(秒)
    private float timezone; // 时区(小时)
    private int source; // 数据来源(设备类型)

    public int getMemberId() {
        return memberId;
    }

    public void setMemberId(int memberId) {
        this.memberId = memberId;
    }

    public int getStartTime() {
        return startTime;
    }

    public void setStartTime(int startTime) {
        this.startTime = startTime;
    }

    public int getOriginStartTime() {
        return originStartTime;
    }

    public void setOriginStartTime(int originStartTime) {
        this.originStartTime = originStartTime;
    }

    public int getRecordCount() {
        return recordCount;
    }

    public void setRecordCount(int recordCount) {
        this.recordCount = recordCount;
    }

    public int getTimeStep() {
        return timeStep;
    }

    public void setTimeStep(int timeStep) {
        this.timeStep = timeStep;
    }

    public float getTimezone() {
        return timezone;
    }

    public void setTimezone(float timezone) {
        this.timezone = timezone;
    }

    public int getSource() {
        return source;
    }

    public void setSource(int source) {
        this.source = source;
    }

    @Override
    public String toString() {
        // toString leaves out originStartTime, timeStep and timezone.
        return "Summary{memberId=" + memberId + ", startTime=" + startTime + ", recordCount=" + recordCount + ", source=" + source + "}";
    }
}

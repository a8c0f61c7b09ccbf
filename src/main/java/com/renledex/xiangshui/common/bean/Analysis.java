/*
 * One night's analysis record, made of int metrics with getters and setters. getYear and getMonth
 * derive calendar fields from startTime, which is treated as seconds since the epoch. Each call
 * builds a fresh Calendar in the device's default time zone, so the same startTime can give a
 * different year or month on devices in different zones. toString prints only four identifying
 * fields.
 */
package com.renledex.xiangshui.common.bean;

import java.util.Calendar;

/**
 * 一晚的睡眠分析结果
 */
public class Analysis {
    private int memberId; // 用户id
    private int startTime; // 开始时间(秒)
    private int duration; // 睡眠时长(分钟)
    private int scale; // 睡眠得分
    /**
     * Unset int fields read as 0, so a metric that was never filled cannot be told apart from a
     * real 0.
     */
    private int apneaCount;
    private int apneaDuration;
    private int asleepTime;
    /**
     * Minimum, average and maximum rates are stored as separate ints; nothing here computes them
     * or checks that min <= avg <= max.
     */
    private int avgBreathRate;
    private int avgHeartRate;
    private int bodyMoveCount;
    private int bradycardiaDuration;
    private int bradypneaDuration;
    private int deepSleepDuration;
    private int heartbeatPauseCount;
    private int heartbeatPauseDuration;
    private int lightSleepDuration;
    private int maxBreathRate;
    private int maxHeartRate;
    /**
     * The four Perc fields are independent values; nothing here checks that they add up to any
     * total.
     */
    private int mdDeepSleepPerc;
    private int mdLightSleepPerc;
    private int mdRemSleepPerc;
    private int mdWakeSleepPerc;
    private int mdWakeUpTime;
    private int minBreathRate;
    private int minHeartRate;
    private int outOfBedCount;
    private int outOfBedDuration;
    private int remSleepDuration;
    private int tachycardiaDuration;
    private int tachypneaDuration;
    private int turningOverCount;
    private int wake; // 清醒总时间
    private int wakeTimes; // 清醒次数
    /**
     * Null until set. The setter stores the caller's array and the getter returns it, so edits
     * through either reference show in both.
     */
    private int[] motionIntensityArray;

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

    public int getDuration() {
        return duration;
    }

    /**
     * The setters accept any int without a range check; a negative duration, for example, is
     * stored as given.
     */
    public void setDuration(int duration) {
        this.duration = duration;
    }

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    public int getApneaCount() {
        return apneaCount;
    }

    public void setApneaCount(int apneaCount) {
        this.apneaCount = apneaCount;
    }

    public int getApneaDuration() {
        return apneaDuration;
    }

    public void setApneaDuration(int apneaDuration) {
        this.apneaDuration = apneaDuration;
    }

    public int getAsleepTime() {
        return asleepTime;
    }

    public void setAsleepTime(int asleepTime) {
        this.asleepTime = asleepTime;
    }

    public int getAvgBreathRate() {
        return avgBreathRate;
    }

    public void setAvgBreathRate(int avgBreathRate) {
        this.avgBreathRate = avgBreathRate;
    }

    public int getAvgHeartRate() {
        return avgHeartRate;
    }

    public void setAvgHeartRate(int avgHeartRate) {
        this.avgHeartRate = avgHeartRate;
    }

    public int getBodyMoveCount() {
        return bodyMoveCount;
    }

    public void setBodyMoveCount(int bodyMoveCount) {
        this.bodyMoveCount = bodyMoveCount;
    }

    public int getBradycardiaDuration() {
        return bradycardiaDuration;
    }

    public void setBradycardiaDuration(int bradycardiaDuration) {
        this.bradycardiaDuration = bradycardiaDuration;
    }

    public int getBradypneaDuration() {
        return bradypneaDuration;
    }

    public void setBradypneaDuration(int bradypneaDuration) {
        this.bradypneaDuration = bradypneaDuration;
    }

    public int getDeepSleepDuration() {
        return deepSleepDuration;
    }

    public void setDeepSleepDuration(int deepSleepDuration) {
        this.deepSleepDuration = deepSleepDuration;
    }

    public int getHeartbeatPauseCount() {
        return heartbeatPauseCount;
    }

    public void setHeartbeatPauseCount(int heartbeatPauseCount) {
        this.heartbeatPauseCount = heartbeatPauseCount;
    }

    public int getHeartbeatPauseDuration() {
        return heartbeatPauseDuration;
    }

    public void setHeartbeatPauseDuration(int heartbeatPauseDuration) {
        this.heartbeatPauseDuration = heartbeatPauseDuration;
    }

    public int getLightSleepDuration() {
        return lightSleepDuration;
    }

    public void setLightSleepDuration(int lightSleepDuration) {
        this.lightSleepDuration = lightSleepDuration;
    }

    public int getMaxBreathRate() {
        return maxBreathRate;
    }

    public void setMaxBreathRate(int maxBreathRate) {
        this.maxBreathRate = maxBreathRate;
    }

    public int getMaxHeartRate() {
        return maxHeartRate;
    }

    public void setMaxHeartRate(int maxHeartRate) {
        this.maxHeartRate = maxHeartRate;
    }

    public int getMdDeepSleepPerc() {
        return mdDeepSleepPerc;
    }

    public void setMdDeepSleepPerc(int mdDeepSleepPerc) {
        this.mdDeepSleepPerc = mdDeepSleepPerc;
    }

    public int getMdLightSleepPerc() {
        return mdLightSleepPerc;
    }

    public void setMdLightSleepPerc(int mdLightSleepPerc) {
        this.mdLightSleepPerc = mdLightSleepPerc;
    }

    public int getMdRemSleepPerc() {
        return mdRemSleepPerc;
    }

    public void setMdRemSleepPerc(int mdRemSleepPerc) {
        this.mdRemSleepPerc = mdRemSleepPerc;
    }

    public int getMdWakeSleepPerc() {
        return mdWakeSleepPerc;
    }

    public void setMdWakeSleepPerc(int mdWakeSleepPerc) {
        this.mdWakeSleepPerc = mdWakeSleepPerc;
    }

    public int getMdWakeUpTime() {
        return mdWakeUpTime;
    }

    public void setMdWakeUpTime(int mdWakeUpTime) {
        this.mdWakeUpTime = mdWakeUpTime;
    }

    public int getMinBreathRate() {
        return minBreathRate;
    }

    public void setMinBreathRate(int minBreathRate) {
        this.minBreathRate = minBreathRate;
    }

    public int getMinHeartRate() {
        return minHeartRate;
    }

    public void setMinHeartRate(int minHeartRate) {
        this.minHeartRate = minHeartRate;
    }

    public int getOutOfBedCount() {
        return outOfBedCount;
    }

    public void setOutOfBedCount(int outOfBedCount) {
        this.outOfBedCount = outOfBedCount;
    }

    public int getOutOfBedDuration() {
        return outOfBedDuration;
    }

    public void setOutOfBedDuration(int outOfBedDuration) {
        this.outOfBedDuration = outOfBedDuration;
    }

    public int getRemSleepDuration() {
        return remSleepDuration;
    }

    public void setRemSleepDuration(int remSleepDuration) {
        this.remSleepDuration = remSleepDuration;
    }

    public int getTachycardiaDuration() {
        return tachycardiaDuration;
    }

    public void setTachycardiaDuration(int tachycardiaDuration) {
        this.tachycardiaDuration = tachycardiaDuration;
    }

    public int getTachypneaDuration() {
        return tachypneaDuration;
    }

    public void setTachypneaDuration(int tachypneaDuration) {
        this.tachypneaDuration = tachypneaDuration;
    }

    public int getTurningOverCount() {
        return turningOverCount;
    }

    public void setTurningOverCount(int turningOverCount) {
        this.turningOverCount = turningOverCount;
    }

    public int getWake() {
        return wake;
    }

    public void setWake(int wake) {
        this.wake = wake;
    }

    public int getWakeTimes() {
        return wakeTimes;
    }

    public void setWakeTimes(int wakeTimes) {
        this.wakeTimes = wakeTimes;
    }

    public int[] getMotionIntensityArray() {
        return motionIntensityArray;
    }

    public void setMotionIntensityArray(int[] motionIntensityArray) {
        this.motionIntensityArray = motionIntensityArray;
    }

    /**
     * 开始时间所在的年份(本地时区)
     */
    public int getYear() {
        // The year depends on the zone. startTime 0 gives 1970 at UTC but 1969 in a zone five
        // hours behind UTC, where that instant falls on the last evening of the year.
        return getCalendar().get(Calendar.YEAR);
    }

    /**
     * 开始时间所在的月份, 1-12
     */
    public int getMonth() {
        // Calendar.MONTH counts from 0, so a January start gives 0 + 1 = 1.
        return getCalendar().get(Calendar.MONTH) + 1;
    }

    private Calendar getCalendar() {
        // getYear and getMonth each build their own Calendar, so no state is shared between the
        // calls.
        Calendar calendar = Calendar.getInstance();
        // The 1000L literal widens the product to long. With an int literal, 1,500,000,000 seconds
        // times 1000 would overflow the int range of about 2.1e9.
        calendar.setTimeInMillis(startTime * 1000L);
        return calendar;
    }

    @Override
    public String toString() {
        // With memberId 5, startTime 100, duration 480 and scale 80 this prints
        // Analysis{memberId=5, startTime=100, duration=480, scale=80}.
        return "Analysis{memberId=" + memberId + ", startTime=" + startTime + ", duration=" + duration + ", scale=" + scale + "}";
    }
}

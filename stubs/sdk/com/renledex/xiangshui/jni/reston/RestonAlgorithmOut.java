/*
 * Stand-in for the output structure of the native monitor sleep algorithm (no registry serves the
 * native library). Times are minutes, rates per minute, percentages 0-100. See jni.AlgorithmUtils
 * for how each field is computed.
 */
package com.renledex.xiangshui.jni.reston;

public class RestonAlgorithmOut {
    /** one stage per record: 0 awake or out of bed, 1 light, 2 deep, 3 REM */
    public int[] SleepStages;
    public int sleepScore;
    public int source;
    public int mdSleepAllTime;

    public int MdAverBreathRate, MdBreathRateHigthAllTime, MdBreathRateLowAllTime, MdBreathRateMax,
            MdBreathRateMin, MdBreathStopAllTime, MdBreathStopCnt;
    public int MdAverHeartRate, MdHeartRateHigthAllTime, MdHeartRateLowAllTime, MdHeartRateMax,
            MdHeartRateMin, MdHeartStopAllTime, MdHeartStopCnt;
    public int MdDeepAllTime, MdDeepSleepPerc, MdLightAllTime, MdLightSleepPerc, MdRemAllTime, MdRemSleepPerc,
            MdWakeAllTime, MdWakeAllTimes, MdWakeSleepPerc, MdWakeUpTime, MdFallasleepTime;
    public int MdBodyMoveCnt, MdLeaveBedAllTime, MdLeaveBedCnt, MdTurnOverCnt;

    /** points deducted from the score for each factor (0 = none) */
    public int md_body_move_decrease_scale, md_breath_high_decrease_scale, md_breath_low_decrease_scale,
            md_breath_stop_decrease_scale, md_fall_asleep_time_decrease_scale, md_heart_high_decrease_scale,
            md_heart_low_decrease_scale, md_heart_stop_decrease_scale, md_leave_bed_decrease_scale,
            md_perc_deep_decrease_scale, md_sleep_time_decrease_scale, md_start_time_decrease_scale,
            md_wake_cnt_decrease_scale;
    /** 1 when the sleep-time deduction is for sleeping too long, 0 for too short */
    public int md_is_sleep_time_long;
}

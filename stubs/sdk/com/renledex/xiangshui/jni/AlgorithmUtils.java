/*
 * Stand-in for the native sleep algorithms (no registry serves the native library, so nothing is
 * loaded). Plain rules, every output computed from the inputs:
 *
 * phone(in), one call per accelerometer sample at 32 Hz (1920 samples a minute):
 *  - flag_control 0 frees and 1 initialises the session state; both return an empty result.
 *  - flag_control 2 and 5: a sample "moves" when | |(x,y,z)| - 1 g | >= 0.05 g. Moving samples are
 *    counted per minute. flag_sleepmusic is 0 after 5 minutes without a moving sample, else 1;
 *    flag_alarmclock is 1 when alarmrange > 0 and the sample moves; flag_placetest is 1 in mode 5
 *    when the sample is still and |z| >= 0.8 g; monitormins is the number of full minutes seen.
 *  - flag_control 3 finishes: monitormins = calibsecs / 60; per minute i (minutes without samples
 *    count as still): sleep_stage 0 for minute 0 or more than 60 moving samples, 1 for 1..60, 2 for
 *    none; sleep_curve = 1 - min(1, moving / 60).
 *
 * reston(...), one record per timeStep seconds:
 *  - out of bed: a heart-breath source (1, 3, 9, 22) with breath 0 and heart 0; other sources never.
 *  - stage: out of bed or motion > 2 or turn > 0 -> 0 awake; motion 1..2 -> 1 light, or 3 REM when
 *    the heart rate is above the night's average; motion 0 -> 2 deep.
 *  - times are records * timeStep / 60 minutes; fall-asleep = minutes before the first sleep record;
 *    wake-up = minutes to the end of the last sleep record; wake times = awake runs between sleep.
 *  - rates average the non-zero values; breath high > 24, low < 10; heart high > 100, low < 50;
 *    a stop is a zero rate while the other rate is non-zero (count = runs).
 *  - deductions: sleep time under 360 min: (360 - t) / 20, over 600: (t - 600) / 20 with
 *    md_is_sleep_time_long 1; deep under 15 %: 15 - deep %; fall asleep over 30 min: (t - 30) / 10;
 *    wake runs over 2: 2 per run; leave-bed runs over 1: 3 per run; body moves over 30: (n - 30) / 10;
 *    rate high/low minutes: minutes / 30; stops: 2 per run; start after 23:00 local: minutes / 30.
 *    sleepScore = 100 - all deductions, at least 0.
 */
package com.renledex.xiangshui.jni;

import com.renledex.xiangshui.jni.phone.PhoneAlgorithmIn;
import com.renledex.xiangshui.jni.phone.PhoneAlgorithmOut;
import com.renledex.xiangshui.jni.reston.RestonAlgorithmOut;

import java.util.ArrayList;
import java.util.List;

public class AlgorithmUtils {

    private static final int SAMPLES_PER_MINUTE = 1920;
    private static final float MOVE_G = 0.05f;

    private static final List<Integer> sMinuteMoves = new ArrayList<>();
    private static int sSampleInMinute;
    private static int sMovesInMinute;
    private static int sStillSamples;

    public static synchronized PhoneAlgorithmOut phone(PhoneAlgorithmIn in) {
        PhoneAlgorithmOut out = new PhoneAlgorithmOut();
        switch (in.flag_control) {
            case 0:
            case 1:
                sMinuteMoves.clear();
                sSampleInMinute = 0;
                sMovesInMinute = 0;
                sStillSamples = 0;
                break;
            case 3:
                out.monitormins = in.calibsecs / 60;
                out.sleep_stage = new int[Math.max(out.monitormins, 0)];
                out.sleep_curve = new float[out.sleep_stage.length];
                for (int i = 0; i < out.sleep_stage.length; i++) {
                    int moves = i < sMinuteMoves.size() ? sMinuteMoves.get(i) : 0;
                    out.sleep_stage[i] = (i == 0 || moves > 60) ? 0 : (moves > 0 ? 1 : 2);
                    out.sleep_curve[i] = 1f - Math.min(1f, moves / 60f);
                }
                break;
            default:
                double g = Math.sqrt(in.xdata * in.xdata + in.ydata * in.ydata + in.zdata * in.zdata);
                boolean moving = Math.abs(g - 1) >= MOVE_G;
                if (moving) {
                    sMovesInMinute++;
                    sStillSamples = 0;
                } else {
                    sStillSamples++;
                }
                if (++sSampleInMinute >= SAMPLES_PER_MINUTE) {
                    sMinuteMoves.add(sMovesInMinute);
                    sSampleInMinute = 0;
                    sMovesInMinute = 0;
                }
                out.monitormins = sMinuteMoves.size();
                out.flag_sleepmusic = sStillSamples >= 5 * SAMPLES_PER_MINUTE ? 0 : 1;
                out.flag_alarmclock = in.alarmrange > 0 && moving ? 1 : 0;
                out.flag_placetest = in.flag_control == 5 && !moving && Math.abs(in.zdata) >= 0.8f ? 1 : 0;
                break;
        }
        return out;
    }

    public static RestonAlgorithmOut reston(int startSec, int tzSec, int sex, int timeStep, int recordCount,
                                            byte[] breath, byte[] heart, byte[] turn, byte[] motion, byte source) {
        RestonAlgorithmOut out = new RestonAlgorithmOut();
        out.source = source;
        int n = Math.max(0, recordCount);
        boolean hb = source == 1 || source == 3 || source == 9 || source == 22;
        int[] stage = new int[n];
        boolean[] outBed = new boolean[n];
        long hSum = 0, bSum = 0;
        int hCnt = 0, bCnt = 0;
        for (int i = 0; i < n; i++) {
            int b = at(breath, i), h = at(heart, i);
            if (b > 0) {
                bSum += b;
                bCnt++;
            }
            if (h > 0) {
                hSum += h;
                hCnt++;
            }
        }
        out.MdAverBreathRate = bCnt == 0 ? 0 : (int) (bSum / bCnt);
        out.MdAverHeartRate = hCnt == 0 ? 0 : (int) (hSum / hCnt);
        out.MdBreathRateMin = out.MdAverBreathRate;
        out.MdHeartRateMin = out.MdAverHeartRate;
        int first = -1, last = -1;
        int deep = 0, light = 0, rem = 0, wake = 0, outBedCnt = 0;
        int bHigh = 0, bLow = 0, bStop = 0, hHigh = 0, hLow = 0, hStop = 0;
        for (int i = 0; i < n; i++) {
            int b = at(breath, i), h = at(heart, i), m = at(motion, i), t = at(turn, i);
            outBed[i] = hb && b == 0 && h == 0;
            if (outBed[i] || m > 2 || t > 0) {
                stage[i] = 0;
            } else if (m > 0) {
                stage[i] = h > out.MdAverHeartRate ? 3 : 1;
            } else {
                stage[i] = 2;
            }
            if (stage[i] != 0) {
                if (first < 0) {
                    first = i;
                }
                last = i;
            }
            if (m > 0) {
                out.MdBodyMoveCnt++;
            }
            if (t > 0) {
                out.MdTurnOverCnt++;
            }
            if (outBed[i]) {
                outBedCnt++;
                if (i == 0 || !outBed[i - 1]) {
                    out.MdLeaveBedCnt++;
                }
            }
            if (b > 0) {
                out.MdBreathRateMax = Math.max(out.MdBreathRateMax, b);
                out.MdBreathRateMin = Math.min(out.MdBreathRateMin, b);
                bHigh += b > 24 ? 1 : 0;
                bLow += b < 10 ? 1 : 0;
            }
            if (h > 0) {
                out.MdHeartRateMax = Math.max(out.MdHeartRateMax, h);
                out.MdHeartRateMin = Math.min(out.MdHeartRateMin, h);
                hHigh += h > 100 ? 1 : 0;
                hLow += h < 50 ? 1 : 0;
            }
            boolean bStopNow = b == 0 && h > 0, hStopNow = h == 0 && b > 0;
            if (bStopNow) {
                bStop++;
                if (i == 0 || !(at(breath, i - 1) == 0 && at(heart, i - 1) > 0)) {
                    out.MdBreathStopCnt++;
                }
            }
            if (hStopNow) {
                hStop++;
                if (i == 0 || !(at(heart, i - 1) == 0 && at(breath, i - 1) > 0)) {
                    out.MdHeartStopCnt++;
                }
            }
        }
        for (int i = 0; i < n; i++) {
            if (stage[i] == 2) {
                deep++;
            } else if (stage[i] == 1) {
                light++;
            } else if (stage[i] == 3) {
                rem++;
            } else if (first >= 0 && i > first && i < last) {
                wake++;
                if (stage[i - 1] != 0) {
                    out.MdWakeAllTimes++;
                }
            }
        }
        out.SleepStages = stage;
        out.MdDeepAllTime = min(deep, timeStep);
        out.MdLightAllTime = min(light, timeStep);
        out.MdRemAllTime = min(rem, timeStep);
        out.MdWakeAllTime = min(wake, timeStep);
        out.mdSleepAllTime = out.MdDeepAllTime + out.MdLightAllTime + out.MdRemAllTime;
        int all = Math.max(1, out.mdSleepAllTime + out.MdWakeAllTime);
        out.MdDeepSleepPerc = out.MdDeepAllTime * 100 / all;
        out.MdLightSleepPerc = out.MdLightAllTime * 100 / all;
        out.MdRemSleepPerc = out.MdRemAllTime * 100 / all;
        out.MdWakeSleepPerc = out.MdWakeAllTime * 100 / all;
        out.MdFallasleepTime = min(first < 0 ? n : first, timeStep);
        out.MdWakeUpTime = min(last + 1, timeStep);
        out.MdLeaveBedAllTime = min(outBedCnt, timeStep);
        out.MdBreathRateHigthAllTime = min(bHigh, timeStep);
        out.MdBreathRateLowAllTime = min(bLow, timeStep);
        out.MdBreathStopAllTime = min(bStop, timeStep);
        out.MdHeartRateHigthAllTime = min(hHigh, timeStep);
        out.MdHeartRateLowAllTime = min(hLow, timeStep);
        out.MdHeartStopAllTime = min(hStop, timeStep);

        int t = out.mdSleepAllTime;
        if (t < 360) {
            out.md_sleep_time_decrease_scale = (360 - t) / 20;
        } else if (t > 600) {
            out.md_sleep_time_decrease_scale = (t - 600) / 20;
            out.md_is_sleep_time_long = 1;
        }
        out.md_perc_deep_decrease_scale = Math.max(0, 15 - out.MdDeepSleepPerc);
        out.md_fall_asleep_time_decrease_scale = Math.max(0, (out.MdFallasleepTime - 30) / 10);
        out.md_wake_cnt_decrease_scale = Math.max(0, out.MdWakeAllTimes - 2) * 2;
        out.md_leave_bed_decrease_scale = Math.max(0, out.MdLeaveBedCnt - 1) * 3;
        out.md_body_move_decrease_scale = Math.max(0, (out.MdBodyMoveCnt - 30) / 10);
        out.md_breath_high_decrease_scale = out.MdBreathRateHigthAllTime / 30;
        out.md_breath_low_decrease_scale = out.MdBreathRateLowAllTime / 30;
        out.md_heart_high_decrease_scale = out.MdHeartRateHigthAllTime / 30;
        out.md_heart_low_decrease_scale = out.MdHeartRateLowAllTime / 30;
        out.md_breath_stop_decrease_scale = out.MdBreathStopCnt * 2;
        out.md_heart_stop_decrease_scale = out.MdHeartStopCnt * 2;
        int localMinute = (int) (((long) startSec + tzSec) % 86400 / 60);
        out.md_start_time_decrease_scale = localMinute >= 23 * 60 ? (localMinute - 23 * 60) / 30 : 0;
        out.sleepScore = Math.max(0, 100 - out.md_sleep_time_decrease_scale - out.md_perc_deep_decrease_scale
                - out.md_fall_asleep_time_decrease_scale - out.md_wake_cnt_decrease_scale
                - out.md_leave_bed_decrease_scale - out.md_body_move_decrease_scale
                - out.md_breath_high_decrease_scale - out.md_breath_low_decrease_scale
                - out.md_heart_high_decrease_scale - out.md_heart_low_decrease_scale
                - out.md_breath_stop_decrease_scale - out.md_heart_stop_decrease_scale
                - out.md_start_time_decrease_scale);
        return out;
    }

    private static int at(byte[] values, int i) {
        return values == null || i >= values.length ? 0 : values[i] & 0xFF;
    }

    private static int min(int records, int timeStep) {
        return records * timeStep / 60;
    }
}

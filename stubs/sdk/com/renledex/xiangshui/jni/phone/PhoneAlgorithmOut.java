/*
 * Stand-in for the output structure of the native phone sleep algorithm (no registry serves the
 * native library). See jni.AlgorithmUtils for how each field is computed.
 */
package com.renledex.xiangshui.jni.phone;

public class PhoneAlgorithmOut {
    /** monitored minutes */
    public int monitormins;
    /** one stage per minute: 0 awake, 1 light, 2 deep; minute 0 is always 0 */
    public int[] sleep_stage;
    /** one depth value per minute, 0 (active) to 1 (still) */
    public float[] sleep_curve;
    /** 0 once the user is asleep (sleep-aid music may stop), else 1 */
    public int flag_sleepmusic = 1;
    /** 1 when the smart-alarm window is open and the user moves */
    public int flag_alarmclock;
    /** 1 when the placement test finds the phone lying flat and still */
    public int flag_placetest;

    public float[] getSleep_curve() {
        return sleep_curve;
    }

    public int getFlag_sleepmusic() {
        return flag_sleepmusic;
    }

    public int getFlag_alarmclock() {
        return flag_alarmclock;
    }

    public int getFlag_placetest() {
        return flag_placetest;
    }

    @Override
    public String toString() {
        return "PhoneAlgorithmOut{monitormins=" + monitormins + ", stages=" + (sleep_stage == null ? -1 : sleep_stage.length)
                + ", flag_sleepmusic=" + flag_sleepmusic + ", flag_alarmclock=" + flag_alarmclock
                + ", flag_placetest=" + flag_placetest + '}';
    }
}

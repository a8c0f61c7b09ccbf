/*
 * Stand-in for the input structure of the native phone sleep algorithm (no registry serves the
 * native library). See jni.AlgorithmUtils for the rules the stand-in applies.
 */
package com.renledex.xiangshui.jni.phone;

public class PhoneAlgorithmIn {
    /** 0 free, 1 init, 2 sample (sleep monitoring), 3 finish, 5 placement test */
    public short flag_control;
    /** acceleration in g */
    public float xdata, ydata, zdata;
    /** monitoring start time (epoch seconds) */
    public int num_SDT;
    /** monitored seconds, given with flag_control 3 */
    public int calibsecs;
    /** smart-alarm window in seconds, 0 when no window is open */
    public int alarmrange;
}

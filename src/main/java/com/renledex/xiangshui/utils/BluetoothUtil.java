/*
 * Checks whether Bluetooth is on and calls BluetoothDevice's createBond and setPin through
 * reflection. Their Boolean results are unboxed, and reflection errors are thrown on to the
 * caller.
 */
package com.renledex.xiangshui.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.lang.reflect.Method;

public class BluetoothUtil {

    public static boolean isBluetoothEnabled() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // getDefaultAdapter returns null on hardware without Bluetooth, which counts as not
        // enabled.
        return adapter != null && adapter.isEnabled();
    }

    /**
     * 与设备配对
     */
    public static boolean createBond(BluetoothDevice device) throws Exception {
        Method createBondMethod = BluetoothDevice.class.getMethod("createBond");
        return (Boolean) createBondMethod.invoke(device);
    }

    /**
     * 设置配对密码 (反射调用 setPin)
     */
    public static boolean setPin(Class<?> btClass, BluetoothDevice device, String str) throws Exception {
        // getDeclaredMethod finds only methods declared on btClass itself, not inherited ones, so
        // btClass must be the class that declares setPin.
        Method setPinMethod = btClass.getDeclaredMethod("setPin", byte[].class);
        // The PIN string is turned into bytes with the platform default charset and passed as the
        // single byte[] argument.
        return (Boolean) setPinMethod.invoke(device, new Object[]{str.getBytes()});
    }
}

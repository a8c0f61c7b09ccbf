/*
 * Callbacks BleHelper delivers to a registered listener: scan results with signal strength and the
 * raw record, connection changes, and raw received bytes. getMaster tells which manager owns the
 * listener.
 */
package com.renledex.xiangshui.devicemanager.interfs;

import android.bluetooth.BluetoothDevice;

import com.renledex.xiangshui.devicemanager.CONNECTION_STATE;
import com.renledex.xiangshui.devicemanager.manager.BleManager;

/**
 * BleHelper 的监听，只有 master 与当前 master 相同的监听才收到回调
 */
public interface IBleCallBack {

    BleManager getMaster();

    void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord);

    void onBleStateChanged(CONNECTION_STATE state);

    void handleLeData(byte[] data);
}

/*
 * Runs a Nox device over Bluetooth LE while reusing the command set of its parent manager. It
 * keeps its own lazily created singleton, which is marked as BLE on every lookup. Its login always
 * performs the user-config handshake, which the parent skips for BLE, and then runs the same
 * post-login sync steps.
 */
package com.renledex.xiangshui.devicemanager.manager;

import android.content.Context;

import com.renledex.xiangshui.devicemanager.CallbackData;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.SleepUtil;

/**
 * Nox蓝牙版本管理
 *
 */

public class NoxSABManager extends NoxSAWManager {
    private static NoxSABManager sManager;

    protected NoxSABManager(Context context) {
        super(context);
    }

    public static synchronized NoxSABManager getInstance(Context context){
        if(sManager == null){
            sManager = new NoxSABManager(context);
        }
        // This is reapplied on every call, including calls that return an existing instance, so
        // callers always get a BLE-typed manager.
        sManager.mConnectType = DeviceManager.ConnectType.BLE;
        return sManager;
    }

    @Override
    public void release() {
        super.release();
        // The static slot is cleared only when it holds this instance, so releasing any other
        // instance leaves the stored singleton in place.
        if (sManager == this) {
            sManager = null;
        }
    }

    @Override
    public synchronized void connectDevice(){
        connectDevice(DeviceManager.ConnectType.BLE);
    }

    /**
     * 登录设备
     */
    @Override
    public boolean login() {
        LogUtil.log(TAG + " login device:" + device);
        CallbackData result = new CallbackData<String>();
        if (GlobalInfo.user.getUserId() > 0){
            // Language byte is 0 for simplified Chinese and 1 for anything else.
            byte language = (byte)(SleepUtil.isSimpleChinese() ? 0 : 1);
            // Up to six attempts, stopping at the first response whose status passes.
            for (int i = 0; i < 6; i++) {
                result = setUserCfg(GlobalInfo.user.getUserId(), language);
                LogUtil.log(TAG + " login res:" + result + ",i:" + i);
                if (checkCallbackDataStatus(result)){
                    break;
                }
            }

            // The sync steps run only after the handshake succeeds, in order: time, firmware
            // version, alarms, bind-time settings, work mode.
            if(checkCallbackDataStatus(result)) {
                setSyncTime();
                getDeviceVerSync();
                configAlarmsSyn();
                // 用户没有配置过设备的时候，就不需要去查询设备信息了。
                if ( GlobalInfo.user.hasDevice(this.getDeviceType()) ) {
                    configDeviceAfterBindSync();
                }
                workModeGet();
            }
        }
        // Listeners are notified even when the user id is not positive; in that case the result is
        // the freshly created, never-sent CallbackData.
        dataCallback(result);
        mIsLogin = result.isSuccess();
        return result.isSuccess();
    }
}

/*
 * Opens a single shared TCP connection to the configured server address and port, reporting each
 * state change through onStateChangeCallBack. connectDevice reports DISCONNECT at once when the
 * network is down; otherwise, only from DISCONNECT, it reports CONNECTING, connects on the
 * background executor, then reports CONNECTED or DISCONNECT.
 */
package com.renledex.xiangshui.devicemanager.manager;

import android.content.Context;

import com.renledex.xiangshui.devicemanager.CONNECTION_STATE;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.configs.WebUrlConfig;

public class DemoTcp extends SocketManager {

    /**
     * Created on the first getInstance call and reused afterwards, so later context arguments are
     * ignored.
     */
    private static DemoTcp mInstance;

    private DemoTcp(Context context) {
        super(context);
    }

    /**
     * Synchronized so concurrent first calls cannot build two instances.
     */
    public synchronized static DemoTcp getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new DemoTcp(context);
        }
        return mInstance;
    }

    @Override
    public synchronized void connectDevice() {
        mConnectType = DeviceManager.ConnectType.TCP;
        if (!NetUtils.isNetworkConnected(mContext)) {
            LogUtil.logTemp(TAG + "  TCP连接出错，网络未连接");
            onStateChangeCallBack(CONNECTION_STATE.DISCONNECT);
            return;
        }
        // Calls made while CONNECTING or CONNECTED do nothing.
        if (mConnectionState == CONNECTION_STATE.DISCONNECT) {
            onStateChangeCallBack(CONNECTION_STATE.CONNECTING);
            sTheadExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    mHelper.registCallback(DemoTcp.this);
                    mHelper.connect(WebUrlConfig.SOCKET_ADRESS, WebUrlConfig.SOCKET_PORT, false);
                    LogUtil.logTemp(TAG + "    连接服务器列表服务器状态：" + mHelper.isSocketConnected());
                    // The outcome is read from the socket state after connect returns, not from a
                    // return value.
                    if (mHelper.isSocketConnected()) {
                        onStateChangeCallBack(CONNECTION_STATE.CONNECTED);
                    } else {
                        onStateChangeCallBack(CONNECTION_STATE.DISCONNECT);
                    }
                }
            });

        }
    }

}

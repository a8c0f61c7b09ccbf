/*
 * Adds monitoring operations: history download reported to a Handler, auto start, and collection
 * and real-time viewing. Each of these has an asynchronous form and a Syn form that returns
 * success. Power and environment queries round it out.
 */
package com.renledex.xiangshui.devicemanager.interfs;

import android.os.Handler;

import com.renledex.xiangshui.devicemanager.AutoStartClock;

/**
 * 监测设备管理
 */
public interface IMonitorManager extends IDeviceManager {

    void downHistory(int startTime, int endTime, Handler handler);

    void setAutoStartAsy(AutoStartClock clock);

    void collectStatusGet();

    void collectStart();

    boolean collectStartSyn();

    void collectStop();

    boolean collectStopSyn();

    void realDataView();

    boolean realDataViewSyn();

    void realDataStopView();

    boolean realDataStopViewSyn();

    void startSeeRawData();

    void stopSeeRawData();

    void powerGet();

    void workModeGet();

    void environmentDataGet();
}

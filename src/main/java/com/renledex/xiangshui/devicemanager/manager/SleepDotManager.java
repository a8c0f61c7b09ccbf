/*
 * Reads a sleep dot's per-minute history over message 81 and passes it to the cloud upload.
 * downHistory runs on the shared executor, turns a time span into a minute count capped at 960,
 * and calls queryHistoryDetail. queryHistoryDetail requests the records in chunks of at most 100
 * and runs each status byte through flag. hadGotClockRingFlag is reset at the start of each query,
 * so flag keeps only the first alarm mark of that query. getInstance keeps one shared instance
 * until release clears it.
 */
package com.renledex.xiangshui.devicemanager.manager;

import android.content.Context;
import android.os.Handler;

import com.renledex.xiangshui.common.bean.Detail;
import com.renledex.xiangshui.devicemanager.CallbackData;
import com.renledex.xiangshui.devicemanager.ClientAnalyzeData;
import com.renledex.xiangshui.devicemanager.ble.sleepdot.SleepDotPacket;
import com.renledex.xiangshui.devicemanager.interfs.IMonitorManager;
import com.renledex.xiangshui.utils.GlobalInfo;

/**
 * 睡眠点管理: 监测见 BleManager，历史数据为消息 81(SleepDotPacket)，每分钟一条，每次最多 100 条
 */
public class SleepDotManager extends BleManager implements IMonitorManager {

    private static SleepDotManager sManager;

    /**
     * 一次查询中是否已遇到闹铃标记
     */
    protected boolean hadGotClockRingFlag;

    protected SleepDotManager(Context context) {
        super(context);
    }

    protected static synchronized SleepDotManager getInstance(Context context) {
        if (sManager == null) {
            sManager = new SleepDotManager(context);
        }
        return sManager;
    }

    @Override
    public void release() {
        super.release();
        // Clears the shared instance only when it is this object, so releasing some other instance
        // leaves getInstance's object in place.
        if (sManager == this) {
            sManager = null;
        }
    }

    /**
     * 记录的状态值: 低 7 位为状态; 第 7 位为闹铃标记，一次查询中只保留第一个(记为 64)
     */
    public int flag(int utc, int idx, int total, int statusFlag) {
        int value = statusFlag & 0x7F;
        // Example: the first record with 0x85 gives 64, a later 0x85 in the same query gives 5,
        // and 0x03 gives 3.
        if ((statusFlag & 0x80) != 0 && !hadGotClockRingFlag) {
            hadGotClockRingFlag = true;
            value = 64;
        }
        return value;
    }

    /**
     * 从 utc 起取 dataNum 条状态，每次 100 条
     */
    public Detail queryHistoryDetail(int utc, int dataNum) {
        hadGotClockRingFlag = false;
        int[] status = new int[dataNum];
        // dataNum 250 gives three requests: index 0 size 100, index 100 size 100, index 200 size
        // 50. Any failed request drops the whole result and returns null.
        for (int index = 0; index < dataNum; index += 100) {
            int size = Math.min(100, dataNum - index);
            SleepDotPacket.SleepDotHistoryDetailQueryReq req =
                    new SleepDotPacket.SleepDotHistoryDetailQueryReq(utc, (short) index, (byte) size);
            CallbackData data = requestDevice((byte) 81, req);
            if (!data.isSuccess()) {
                return null;
            }
            SleepDotPacket.SleepDot502THistoryDetail[] details = (SleepDotPacket.SleepDot502THistoryDetail[])
                    ((SleepDotPacket.SleepDotHistoryDetailQueryRsp) data.getResult()).responseMsg;
            // Slots the device did not return stay 0.
            for (int i = 0; details != null && i < details.length && i < size; i++) {
                status[index + i] = flag(utc, index + i, dataNum, details[i].statusFlag);
            }
        }
        Detail detail = new Detail();
        detail.setStatus(status);
        // The value array is a separate copy, so changing one array does not change the other.
        detail.setStatusValue(status.clone());
        detail.setBreathRate(new int[dataNum]);
        detail.setHeartRate(new int[dataNum]);
        detail.seteTemp(new int[dataNum]);
        detail.seteHumidity(new int[dataNum]);
        return detail;
    }

    /**
     * 取 startTime 到 endTime 的每分钟记录，上传后从云端同步报告
     */
    @Override
    public void downHistory(final int startTime, final int endTime, final Handler handler) {
        sTheadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Example: 8 hours (28800 s) gives 480 minutes, 20 hours is capped at 960, and an
                // end before the start gives 0.
                int count = Math.max(0, Math.min((endTime - startTime) / 60, 16 * 60));
                Detail detail = count == 0 ? null : queryHistoryDetail(startTime, count);
                // With count 0 no query is made, and the upload below still runs with a null
                // detail.
                if (detail == null && count > 0) {
                    if (handler != null) {
                        // On a failed query only message 100 is sent and nothing is uploaded.
                        handler.sendEmptyMessage(100);
                    }
                    return;
                }
                ClientAnalyzeData.uploadDeviceHistory(GlobalInfo.user.getUserId(), getDevice(), startTime, detail, handler);
            }
        });
    }
}

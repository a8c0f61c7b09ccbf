/*
 * Downloads per-minute history from a monitor device over BLE and hands it on for upload.
 * downHistory converts the time span into a minute count and, on the executor, calls
 * queryHistoryDetail. That method pages through history requests from getHistoryData, retrying
 * each page, and spreads the returned fields into per-field arrays inside a Detail. The Detail
 * then goes to ClientAnalyzeData.uploadDeviceHistory together with the caller's handler, or the
 * handler gets message 100 when the download fails.
 */
package com.renledex.xiangshui.devicemanager.manager;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;

import com.renledex.xiangshui.common.bean.Detail;
import com.renledex.xiangshui.devicemanager.CallbackData;
import com.renledex.xiangshui.devicemanager.ClientAnalyzeData;
import com.renledex.xiangshui.devicemanager.ble.DataPacket;
import com.renledex.xiangshui.devicemanager.ble.reston.RestonPacket;
import com.renledex.xiangshui.devicemanager.interfs.IMonitorManager;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.LogUtil;

/**
 * RestOn(Z1/Z2)与枕头的管理: 监测见 BleManager，历史数据为消息 11(RestonPacket)，每分钟一条记录
 */
public class RestonManager extends BleManager implements IMonitorManager {

    /**
     * Shared instance, cleared by release only when the released object is this one.
     */
    private static RestonManager sManager;

    protected RestonManager(Context context) {
        super(context);
    }

    protected static synchronized RestonManager getInstance(Context context) {
        if (sManager == null) {
            sManager = new RestonManager(context);
        }
        return sManager;
    }

    @Override
    public void release() {
        super.release();
        if (sManager == this) {
            sManager = null;
        }
    }

    /**
     * 绑定前再登录一次(与连上后的登录相同)
     */
    public boolean loginWithCipherId() {
        return login();
    }

    /**
     * 请求呼吸、心率、体动、睡眠状态四个字段
     */
    protected CallbackData getHistoryData(int startTime, int startIndex, int count) {
        // Each descriptor pairs a field type (0 to 3, matched by the switch in queryHistoryDetail)
        // with a second byte of 1.
        RestonPacket.StructureDesc desc = new RestonPacket.StructureDesc(new RestonPacket.StructureDesc.FieldDesc[]{
                new RestonPacket.StructureDesc.FieldDesc((byte) 0, (byte) 1),
                new RestonPacket.StructureDesc.FieldDesc((byte) 1, (byte) 1),
                new RestonPacket.StructureDesc.FieldDesc((byte) 2, (byte) 1),
                new RestonPacket.StructureDesc.FieldDesc((byte) 3, (byte) 1),
        });
        // The count is cut to 16 bits for the short field. Counts from downHistory are at most
        // 960, so they fit.
        DataPacket.BasePacket req = new RestonPacket.MsgHistoryDownRequest(startTime, startIndex, (short) (count & 0xFFFF), desc);
        return requestDevice((byte) 11, req);
    }

    /**
     * 从 startIndex 起取 duration 条，分段请求直到设备不再给出数据; 某段 5 次都失败时返回 null
     */
    public Detail queryHistoryDetail(int startTime, int startIndex, int duration) {
        // Every array has one slot per minute. Minutes the device never returns stay 0.
        int[] breath = new int[duration];
        int[] heart = new int[duration];
        int[] status = new int[duration];
        int[] statusValue = new int[duration];
        // Temperature and humidity are filled only when the response descriptor lists types 16 or
        // 17, which getHistoryData does not request.
        int[] temp = new int[duration];
        int[] humidity = new int[duration];
        int index = startIndex;
        // index runs up to duration, so duration acts as the end index. The only caller passes
        // startIndex 0, which makes it equal to the count.
        while (index < duration) {
            RestonPacket.MsgHistoryDownResponse rsp = null;
            for (int i = 0; i < 5 && rsp == null; i++) {
                CallbackData<RestonPacket.MsgHistoryDownResponse> data = getHistoryData(startTime, index, duration - index);
                if (data.isSuccess()) {
                    rsp = data.getResult();
                }
            }
            // If all five tries fail, everything received so far is discarded.
            if (rsp == null) {
                return null;
            }
            // An empty page ends the download early, and the remaining minutes keep 0.
            if (rsp.count == 0) {
                break;
            }
            // Records beyond duration are ignored.
            for (int i = 0; i < rsp.count && index + i < duration; i++) {
                for (int f = 0; f < rsp.values[i].length; f++) {
                    int v = rsp.values[i][f];
                    switch (rsp.desc.descs[f].type) {
                        case 0:
                            breath[index + i] = v;
                            break;
                        case 1:
                            heart[index + i] = v;
                            break;
                        case 2:
                            status[index + i] = v;
                            break;
                        case 3:
                            statusValue[index + i] = v;
                            break;
                        case 16:
                            // Only the low byte is used, read as signed and multiplied by 100. For
                            // example, 25 gives 2500 and 0xFF gives -100.
                            temp[index + i] = (byte) v * 100;
                            break;
                        case 17:
                            humidity[index + i] = v;
                            break;
                    }
                }
            }
            index += rsp.count;
            // Pauses 50 ms before requesting the next page.
            SystemClock.sleep(50);
        }
        Detail detail = new Detail();
        detail.setBreathRate(breath);
        detail.setHeartRate(heart);
        detail.setStatus(status);
        detail.setStatusValue(statusValue);
        detail.seteTemp(temp);
        detail.seteHumidity(humidity);
        detail.setStartTime(startTime);
        detail.setMemberId(GlobalInfo.user.getUserId());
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
                // Seconds become minutes, capped at 960 (16 hours). For example, a 2-hour span
                // gives 7200 / 60 = 120, and a negative span gives 0.
                int count = Math.max(0, Math.min((endTime - startTime) / 60, 16 * 60));
                // With a count of 0 no request is made, and the upload is called with a null
                // detail.
                Detail detail = count == 0 ? null : queryHistoryDetail(startTime, 0, count);
                LogUtil.log(TAG + " downHistory count:" + count + ",detail:" + (detail != null));
                // Only a real download failure, not an empty span, reports 100 and skips the
                // upload.
                if (detail == null && count > 0) {
                    if (handler != null) {
                        handler.sendEmptyMessage(100);
                    }
                    return;
                }
                ClientAnalyzeData.uploadDeviceHistory(GlobalInfo.user.getUserId(), getDevice(), startTime, detail, handler);
            }
        });
    }
}

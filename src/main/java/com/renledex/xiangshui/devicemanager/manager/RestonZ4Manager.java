/*
 * Adds a second history and environment protocol for Reston devices whose material value is 3, and
 * leaves all other devices to the parent manager. queryHistoryDetail repeatedly calls
 * getHistoryData, which asks for six field types. It decodes each returned row into per-field
 * arrays indexed by record position, and advances until duration records are filled or the device
 * returns none. environmentDataGet switches between command 34 and the inherited call in the same
 * way.
 */
package com.renledex.xiangshui.devicemanager.manager;

import android.content.Context;
import android.os.SystemClock;

import com.renledex.xiangshui.common.bean.Detail;
import com.renledex.xiangshui.devicemanager.CallbackData;
import com.renledex.xiangshui.devicemanager.ble.DataPacket;
import com.renledex.xiangshui.devicemanager.ble.reston.RestonPacket;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.LogUtil;

public class RestonZ4Manager extends RestonManager {
    private static RestonZ4Manager sManager;

    /**
     * Lazily created and shared; no connection type is set here.
     */
    protected static synchronized RestonZ4Manager getInstance(Context context) {
        if (sManager == null) {
            sManager = new RestonZ4Manager(context);
        }
        return sManager;
    }

    @Override
    public void release() {
        super.release();
        // Clears the singleton unconditionally, whichever instance is released.
        sManager = null;
    }

    private RestonZ4Manager(Context context) {
        super(context);
    }

    @Override
    protected CallbackData getHistoryData(int startTime, int startIndex, int count) {
        CallbackData result;
        // The field types requested here, 0, 1, 2, 3, 16 and 17, are exactly the ones
        // queryHistoryDetail decodes.
        if (getDevice() != null && getDevice().material == 3) {
            //只请求想要的值
            RestonPacket.StructureDesc desc = new RestonPacket.StructureDesc(new RestonPacket.StructureDesc.FieldDesc[]{
                    new RestonPacket.StructureDesc.FieldDesc((byte) 0, (byte) 1),      //呼吸
                    new RestonPacket.StructureDesc.FieldDesc((byte) 1, (byte) 1),      //心率
                    new RestonPacket.StructureDesc.FieldDesc((byte) 2, (byte) 1),   //体动
                    new RestonPacket.StructureDesc.FieldDesc((byte) 3, (byte) 1), //入睡状态
                    new RestonPacket.StructureDesc.FieldDesc((byte) 16, (byte) 1), //eT
                    new RestonPacket.StructureDesc.FieldDesc((byte) 17, (byte) 1), //eH
            });
            // The count is masked to 16 bits, so 70000 would be sent as 4464.
            DataPacket.BasePacket req = new RestonPacket.MsgHistoryDownRequest(startTime, startIndex, (short) (count & 0xFFFF), desc);
            result = requestDevice((byte) 11, req);
        } else {
            result = super.getHistoryData(startTime, startIndex, count);
        }
        return result;
    }
    /**
     * 历史详细数据查询
     *
     * @param startTime  起始时间
     * @param startIndex 开始均为从0
     * @param duration   数据条数
     * @return
     */
    @Override
    public Detail queryHistoryDetail(int startTime, int startIndex, int duration) {
        LogUtil.logTemp(TAG + "   历史数据详细信息查询  设备材质：" + (getDevice() == null ? "设备空" : getDevice().material));
        Detail result;

        if (getDevice() != null && getDevice().material == 3) {
            // All arrays hold duration entries, and chunk data is written at absolute positions
            // starting from the caller's startIndex.
            int[] breats = new int[duration];
            int[] hearts = new int[duration];
            int[] statu = new int[duration];
            int[] statusValue = new int[duration];
            int[] tem = new int[duration];
            int[] humidity = new int[duration];
            while (true) {
                RestonPacket.MsgHistoryDownResponse rsp = null;
                // Each chunk gets up to five attempts; each attempt requests duration records from
                // the current startIndex.
                for (int index = 0; index < 5; index++) {
                    CallbackData<RestonPacket.MsgHistoryDownResponse> rspData = getHistoryData(startTime, startIndex, duration);
                    if (rspData.isSuccess()) {
                        rsp = rspData.getResult();
                        break;
                    }
                }
                //历史数据下载不完整则直接返回null
                if (rsp == null) {
                    // If any chunk fails five times, all records gathered so far are discarded.
                    return null;
                }
                int maxCount = startIndex + rsp.count;
                // ci is the record's absolute position, and cj is its row inside this response.
                for (int ci = startIndex, cj = 0; ci < maxCount; ci++, cj++) {
                    int[] values = rsp.values[cj];
                    for (int vi = 0; vi < values.length; vi++) {
                        // Each value's field is identified by the descriptor at the same column
                        // position in the response, not by a fixed column order.
                        switch (rsp.desc.descs[vi].type) {
                            case 0:
                                // Only the low byte is kept and it is read as signed, so 0x7F
                                // gives 127 and 0xFF gives -1.
                                breats[ci] = (byte) (values[vi] & 0xFF);
                                break;
                            case 1:
                                hearts[ci] = (byte) (values[vi] & 0xFF);
                                break;
                            case 2:
                                statu[ci] = (byte) (values[vi] & 0xFF);
                                break;
                            case 3:
                                statusValue[ci] = (byte) (values[vi] & 0xFF);
                                break;
                            case 16:
                                // Temperature is scaled by 100 after the signed-byte read, so 25
                                // becomes 2500 and 0xFE becomes -200.
                                tem[ci] = (byte) (values[vi] & 0xFF) * 100;
                                break;
                            case 17:
                                humidity[ci] = (byte) (values[vi] & 0xFF);
                                break;
                        }
                    }
                }
                startIndex += rsp.count;
                // The query is done once the accumulated count reaches duration or the device has
                // no more; otherwise it waits 50 ms and fetches the next chunk.
                if (startIndex >= duration || rsp.count == 0) {
                    //封装数据
                    result = new Detail();
                    result.setBreathRate(breats);
                    result.setHeartRate(hearts);
                    result.setStatus(statu);
                    result.setStatusValue(statusValue);
                    result.setStartTime(startTime);
                    result.seteTemp(tem);
                    result.seteHumidity(humidity);
                    result.setMemberId(GlobalInfo.user.getUserId());
                    return result;
                }
                // Pauses 50 ms before requesting the next chunk.
                SystemClock.sleep(50);
            }
        } else {
            result = super.queryHistoryDetail(startTime, startIndex, duration);
        }
        return result;
    }

    @Override
    public void environmentDataGet() {
        // Devices with material 3 use command 34 on the executor; all others use the inherited
        // request.
        if (getDevice() != null && getDevice().material == 3) {
        sTheadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                CallbackData result = requestDevice((byte) 34);
                result.setType(10011);
                dataCallback(result);
            }
        });}else{
            super.environmentDataGet();
        }
    }
}

/*
 * Reads environment readings and detailed sleep history from a SleepDot 502T device, one
 * synchronous request per chunk. History is fetched in chunks of at most 100 records. Each chunk
 * is copied into whole-night arrays for breath, heart, temperature, humidity and status, with
 * every status derived through flag(). When a chunk fails or comes back empty, later positions are
 * marked with status 32, but only if the first record's status is non-zero.
 */
package com.renledex.xiangshui.devicemanager.manager;

import android.content.Context;

import com.renledex.xiangshui.common.bean.Detail;
import com.renledex.xiangshui.devicemanager.CallbackData;
import com.renledex.xiangshui.devicemanager.ble.sleepdot.SleepDotPacket;
import com.renledex.xiangshui.utils.LogUtil;

public class SleepDot502TManager extends SleepDotManager {

    private static SleepDot502TManager sManager;

    protected synchronized static SleepDot502TManager getInstance(Context context) {
        if(sManager == null) {
            sManager = new SleepDot502TManager(context);
        }
        return sManager;
    }

    @Override
    public void release() {
        super.release();
        // Clears the singleton unconditionally.
        sManager = null;
    }

    private SleepDot502TManager(Context context) {
        super(context);
    }

    @Override
    public  void environmentDataGet() {
        sTheadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Command 67 is sent on the executor, and the result is reported as type 10011.
                CallbackData result = requestDevice((byte) 67);
                result.setType(10011);
                dataCallback(result);
            }
        });
    }


    /***
     * 历史数据查询 由睡眠点接口 查询
     * @param utcTimeSn
     * @param dataNum
     */
    @Override
    public Detail queryHistoryDetail(int utcTimeSn, int dataNum) {
        // Resets the inherited flag before flag() is called for the records.
        hadGotClockRingFlag = false;
        final int handleNumLimit = 100;
        // For dataNum 250: rspTotal is 2 and mod is 50, giving chunks at 0 and 100 with 100
        // records each, then one at 200 with 50.
        int rspTotal = dataNum / handleNumLimit;          //请求次数的索引最大值 0,1,2.....rspTotal
        int mod = dataNum % handleNumLimit;

        CallbackData rspData;
        int[] temp = new int[dataNum];
        int[] humidity = new int[dataNum];
        int[] breats = new int[dataNum];
        int[] hearts = new int[dataNum];
        int[] status = new int[dataNum];
        for (int j = 0; j <= rspTotal; j++) {
            int index = j * handleNumLimit;           //本次请求的开始索引，如0，100，200....
            int size = handleNumLimit;
            if (j == rspTotal) {
                // When dataNum divides evenly, for example 200, the last loop pass has nothing
                // left to request and stops here.
                if (mod == 0) {
                    break;
                } else {
                    size = mod;
                }
            }
            // The start index is masked to 16 bits; the size always fits a byte because it is at
            // most 100.
            SleepDotPacket.SleepDotHistoryDetailQueryReq req = new SleepDotPacket.SleepDotHistoryDetailQueryReq(utcTimeSn, (short) (index & 0xFFFF), (byte) (size & 0xFF));
            // Command 81 runs synchronously, so chunks are fetched strictly one after another.
            rspData = requestDevice((byte) 81, req);

            LogUtil.logE("收到  SleepDotHistoryDetailQueryRsp,总共："+rspTotal+"   第："+j);
            if (rspData != null && rspData.getStatus() == 0) {
                SleepDotPacket.SleepDotHistoryDetailQueryRsp rsp = (SleepDotPacket.SleepDotHistoryDetailQueryRsp) rspData.getResult();
                SleepDotPacket.SleepDot502THistoryDetail[] rspModels = (SleepDotPacket.SleepDot502THistoryDetail[]) (rsp.responseMsg);
                if(rspModels != null) {
                    for (int i = 0; i < size; i++) {
                        SleepDotPacket.SleepDot502THistoryDetail rspModel = rspModels[i];
                        breats[index + i] = rspModel.feature1;
                        hearts[index + i] = rspModel.feature2;
                        // Temperature is scaled by 100, so 23 is stored as 2300.
                        temp[index + i] = rspModel.eTem*100;
                        humidity[index + i] = rspModel.eHumidity;
                        // flag() receives the record's absolute position and the total count, not
                        // its position inside the chunk.
                        status[index + i] = flag(utcTimeSn, index + i, dataNum, rspModel.statusFlag);
                    }
                }else{
                    // Position 0 is never overwritten, and status[0] is non-zero only when the
                    // first chunk arrived and flag() set it, so a failed first chunk leaves every
                    // status at 0.
                    for (int i = 0; i < size; i++) {
                        if(index+ i > 0) {
                            if (status[0] != 0) {
                                status[index + i] = 32;
                            }
                        }
                    }
                    LogUtil.logTemp("这条数据又给我返回空的内容，内容在下面");
                }
            } else {
                for (int i = 0; i < size; i++) {
                    if(index+ i > 0) {
                        if (status[0] != 0) {
                            status[index + i] = 32;
                        }
                    }
                }
                LogUtil.logTemp("这条数据返回空的");
            }
        }
        Detail detail = new Detail();
        detail.setBreathRate(breats);
        detail.setHeartRate(hearts);
        detail.setStatus(status);
        detail.seteTemp(temp);
        detail.seteHumidity(humidity);
        return detail;
    }



}

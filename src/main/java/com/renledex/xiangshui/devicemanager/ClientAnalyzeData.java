/*
 * Uploads a night of per-minute monitoring records, from the phone algorithm or from a device's
 * Detail. Both entry points build the common fields with args, add comma-joined arrays with put,
 * and send through upload, which posts and, on failure, appends the whole argument map as a JSON
 * object to a per-user list kept through SPUtils. uploadErrHistory replays that list on a
 * background thread. The upload method and the merge step of uploadErrHistory share the class
 * lock, so entries added during a replay are kept.
 */
package com.renledex.xiangshui.devicemanager;

import android.os.Handler;
import android.text.TextUtils;

import com.renledex.xiangshui.common.bean.Detail;
import com.renledex.xiangshui.common.server.HistoryDataServer;
import com.renledex.xiangshui.jni.phone.PhoneAlgorithmOut;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.SPUtils;
import com.renledex.xiangshui.utils.TimeUtill;
import com.renledex.xiangshui.utils.configs.WebUrlConfig;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;

/**
 * 监测数据上传。一晚的数据以表单 POST 到 URL_UPLOAD_HISTORY:
 * memberId, deviceId, deviceType(数据来源), startTime(秒), timezone(小时), timeStep(秒), recordCount,
 * 以及每条记录一个值、逗号分隔的 breathRate, heartRate, status, statusValue, eTemp, eHumidity, eNoise, eLight
 * (没有的项不传)。上传失败的数据存在 "err_history"+用户 id 下，由 uploadErrHistory 重传。
 */
public class ClientAnalyzeData {

    private static final String TAG = ClientAnalyzeData.class.getSimpleName();
    private static final String KEY_ERR_HISTORY = "err_history";

    public ClientAnalyzeData() {
    }

    /**
     * 手机监测报告: 每分钟一条，status 为睡眠分期，statusValue 为睡眠曲线(x100)
     */
    public void analyzeAppRealData(int start, int memberId, String deviceId, PhoneAlgorithmOut out,
                                   int[] temp, int[] hum, int[] noise, int[] light) {
        // The number of records follows sleep_stage. A null stage array gives 0 records, and the
        // form is still posted.
        int count = out.sleep_stage == null ? 0 : out.sleep_stage.length;
        int[] curve = new int[count];
        for (int i = 0; i < count; i++) {
            // Missing curve values become 0, so curve always has count entries. For example, 0.734
            // becomes round(73.4) = 73.
            curve[i] = out.sleep_curve == null || i >= out.sleep_curve.length ? 0 : Math.round(out.sleep_curve[i] * 100);
        }
        // Device type -1 marks the phone as the data source, matching DeviceType.isPhone.
        HashMap<String, Object> args = args(memberId, deviceId, (short) -1, start, count);
        put(args, "status", out.sleep_stage);
        put(args, "statusValue", curve);
        put(args, "eTemp", temp);
        put(args, "eHumidity", hum);
        put(args, "eNoise", noise);
        put(args, "eLight", light);
        upload(memberId, args);
    }

    /**
     * 上传设备的一晚数据，再从云端同步报告到 handler; 没有数据时 handler 收到 65535，上传失败收到 100
     */
    public static void uploadDeviceHistory(int memberId, Device device, int start, Detail detail, Handler handler) {
        // With no status records, the method returns before posting, so nothing is queued for
        // retry and the handler gets 65535.
        int count = detail == null || detail.getStatus() == null ? 0 : detail.getStatus().length;
        if (count == 0) {
            if (handler != null) {
                handler.sendEmptyMessage(65535);
            }
            return;
        }
        // device must not be null here; its id and type go into the form.
        HashMap<String, Object> args = args(memberId, device.deviceId, device.deviceType, start, count);
        put(args, "breathRate", detail.getBreathRate());
        put(args, "heartRate", detail.getHeartRate());
        put(args, "status", detail.getStatus());
        put(args, "statusValue", detail.getStatusValue());
        put(args, "eTemp", detail.geteTemp());
        put(args, "eHumidity", detail.geteHumidity());
        // Reports are synced only after a successful post. A failed post has already been queued
        // by upload, and the handler gets 100.
        if (upload(memberId, args)) {
            new HistoryDataServer().downHistoryCount(handler);
        } else if (handler != null) {
            handler.sendEmptyMessage(100);
        }
    }

    /**
     * 重传之前上传失败的数据，仍失败的留待下次
     */
    public static void uploadErrHistory(final int userId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The work runs on its own thread because each stored item is a blocking network
                // post.
                String saved = SPUtils.get(KEY_ERR_HISTORY + userId, "");
                if (TextUtils.isEmpty(saved)) {
                    return;
                }
                JSONArray left = new JSONArray();
                // done records how many items came from this snapshot, so items that upload
                // appends while the replay runs can be told apart later.
                int done = 0;
                try {
                    JSONArray items = new JSONArray(saved);
                    done = items.length();
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject item = items.getJSONObject(i);
                        HashMap<String, Object> args = new HashMap<>();
                        for (Iterator<String> keys = item.keys(); keys.hasNext(); ) {
                            String key = keys.next();
                            args.put(key, item.get(key));
                        }
                        // A failed post keeps the original JSON item for the next replay.
                        if (!post(args)) {
                            left.put(item);
                        }
                    }
                } catch (Exception e) {
                    LogUtil.logE(TAG + " uploadErrHistory:" + e);
                }
                // The merge holds the same lock as upload. It rereads the stored list, keeps any
                // items from index done onward and writes back. For example, if 3 items were read,
                // 1 failed and 2 were appended meanwhile, 3 items are saved.
                synchronized (ClientAnalyzeData.class) {
                    try {
                        String now = SPUtils.get(KEY_ERR_HISTORY + userId, "");
                        JSONArray current = TextUtils.isEmpty(now) ? new JSONArray() : new JSONArray(now);
                        for (int i = done; i < current.length(); i++) {
                            left.put(current.get(i));
                        }
                    } catch (Exception e) {
                        LogUtil.logE(TAG + " uploadErrHistory:" + e);
                    }
                    // An empty string is stored when nothing is left, so the next call returns
                    // early.
                    SPUtils.save(KEY_ERR_HISTORY + userId, left.length() == 0 ? "" : left.toString());
                }
            }
        }).start();
    }

    /**
     * Fields shared by both upload paths. The step is fixed at 60 seconds, so each array element
     * is one minute.
     */
    private static HashMap<String, Object> args(int memberId, String deviceId, short deviceType, int start, int count) {
        HashMap<String, Object> args = new HashMap<>();
        args.put("memberId", memberId);
        args.put("deviceId", deviceId);
        args.put("deviceType", deviceType);
        args.put("startTime", start);
        args.put("timezone", TimeUtill.getTimeZone());
        args.put("timeStep", 60);
        args.put("recordCount", count);
        return args;
    }

    /**
     * Values are joined with no trailing comma, so {3, 0, 2} becomes "3,0,2". A null array leaves
     * the key out, and an empty array sends "".
     */
    private static void put(HashMap<String, Object> args, String key, int[] values) {
        if (values != null) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < values.length; i++) {
                sb.append(i == 0 ? "" : ",").append(values[i]);
            }
            args.put(key, sb.toString());
        }
    }

    private static boolean post(HashMap<String, Object> args) {
        try {
            String json = NetUtils.post(WebUrlConfig.URL_UPLOAD_HISTORY, args);
            // Success needs a non-empty body whose JSON status is 0. A missing status reads as -1,
            // and any exception counts as failure.
            return !TextUtils.isEmpty(json) && new JSONObject(json).optInt("status", -1) == 0;
        } catch (Exception e) {
            LogUtil.logE(TAG + " upload:" + e);
            return false;
        }
    }

    /**
     * 失败时存起来等重传
     */
    private static synchronized boolean upload(int memberId, HashMap<String, Object> args) {
        // The method is synchronized on the class, so its read-append-save of the stored list
        // cannot interleave with the merge in uploadErrHistory.
        boolean res = post(args);
        LogUtil.logTemp(TAG + " 上传监测数据:" + res + " start:" + args.get("startTime"));
        if (!res) {
            try {
                String saved = SPUtils.get(KEY_ERR_HISTORY + memberId, "");
                JSONArray items = TextUtils.isEmpty(saved) ? new JSONArray() : new JSONArray(saved);
                // The whole map, including the joined strings, is stored so it can be posted again
                // unchanged.
                items.put(new JSONObject(args));
                SPUtils.save(KEY_ERR_HISTORY + memberId, items.toString());
            } catch (Exception e) {
                LogUtil.logE(TAG + " save err history:" + e);
            }
        }
        return res;
    }
}

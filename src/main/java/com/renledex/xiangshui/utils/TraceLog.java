/*
 * Queues user action records in a JSON array string under a shared-preferences key and uploads the
 * queue from a pool thread. LogAction appends one record with the action, its value, the user id
 * and the time in epoch seconds; UpTranceLog posts a snapshot and then trims it. Both lock
 * TraceLog.class around every read-modify-write of the key, and the post runs outside the lock, so
 * records logged meanwhile survive the trim.
 */
package com.renledex.xiangshui.utils;

import android.text.TextUtils;

import com.renledex.xiangshui.SleepaceApplication;
import com.renledex.xiangshui.utils.configs.SleepConfig;
import com.renledex.xiangshui.utils.configs.WebUrlConfig;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;

/**
 * 行为跟踪日志: LogAction 记到本地(pref "trace_log"), UpTranceLog 上传到日志服务器.
 */
public class TraceLog {

    private static final String TAG = TraceLog.class.getSimpleName();
    private static final String SP_KEY_LOG = "trace_log";

    public TraceLog() {
    }

    /**
     * 记录一个动作, value 为该动作的参数(如时间)
     */
    public static synchronized void LogAction(short action, int value) {
        try {
            String logs = SleepaceApplication.getInstance().mSp.getString(SP_KEY_LOG, "");
            // Absent or empty text starts a new array; text that fails to parse throws, and the
            // action is then lost after logging.
            JSONArray array = TextUtils.isEmpty(logs) ? new JSONArray() : new JSONArray(logs);
            JSONObject log = new JSONObject();
            log.put("action", action);
            log.put("value", value);
            // Needs GlobalInfo.user to be set.
            log.put("userId", GlobalInfo.user.getUserId());
            log.put("time", TimeUtill.getCurrentTimeInt());
            array.put(log);
            // The whole array is rewritten on each call.
            SleepaceApplication.getInstance().mSp.edit().putString(SP_KEY_LOG, array.toString()).commit();
        } catch (JSONException e) {
            LogUtil.e(TAG, "LogAction:" + e);
        }
    }

    /**
     * 在后台上传本地日志, 成功后清除. 正式环境用 URL_TraceLog, 其它环境用测试地址.
     */
    public void UpTranceLog() {
        ThreadUtils.executeNormalTask(new Runnable() {
            @Override
            public void run() {
                String logs;
                synchronized (TraceLog.class) {
                    logs = SleepaceApplication.getInstance().mSp.getString(SP_KEY_LOG, "");
                }
                if (TextUtils.isEmpty(logs)) {
                    return;
                }
                // Read on each upload, so a changed PACKAGE_ENVIRONMENT takes effect on the next
                // call.
                String url = SleepConfig.PACKAGE_ENVIRONMENT == 3 ? WebUrlConfig.URL_TraceLog : WebUrlConfig.URL_TraceLog_Test;
                HashMap<String, Object> args = new HashMap<String, Object>();
                args.put("logs", logs);
                // Any non-null reply counts as delivered, whatever it contains; a null reply
                // leaves the queue untouched.
                if (NetUtils.post(url, args) != null) {
                    synchronized (TraceLog.class) {
                        String current = SleepaceApplication.getInstance().mSp.getString(SP_KEY_LOG, "");
                        try {
                            JSONArray sent = new JSONArray(logs);
                            JSONArray now = TextUtils.isEmpty(current) ? new JSONArray() : new JSONArray(current);
                            JSONArray rest = new JSONArray();
                            // Drops as many leading records as were sent, e.g. 3 sent and 5 now
                            // keeps entries 3 and 4; if another upload already shortened the queue
                            // to no more than the sent batch, nothing is kept.
                            for (int i = sent.length(); i < now.length(); i++) {
                                rest.put(now.get(i));
                            }
                            // An empty remainder removes the key instead of storing an empty
                            // array.
                            if (rest.length() == 0) {
                                SleepaceApplication.getInstance().mSp.edit().remove(SP_KEY_LOG).commit();
                            } else {
                                SleepaceApplication.getInstance().mSp.edit().putString(SP_KEY_LOG, rest.toString()).commit();
                            }
                        } catch (JSONException e) {
                            LogUtil.e(TAG, "UpTranceLog:" + e);
                        }
                    }
                }
            }
        });
    }
}

/*
 * Downloads a member's sleep-record remarks on a background task and writes each into local
 * storage through SleepDataRemarkDao. Nothing is reported back to the caller; network, JSON and
 * database errors are only logged.
 */
package com.renledex.xiangshui.utils;

import com.renledex.xiangshui.common.db.SleepDataRemarkDao;
import com.renledex.xiangshui.utils.configs.WebUrlConfig;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;

/**
 * 下载睡眠数据的备注, 保存到本地数据库
 */
public class RemarkUtil {

    private static final String TAG = RemarkUtil.class.getSimpleName();

    public RemarkUtil() {
    }

    /**
     * 后台下载. 返回的 data 为 [{"startTime":秒,"remark":".."}]
     */
    public void down(final int uid) {
        ThreadUtils.executeNormalTask(new Runnable() {
            @Override
            public void run() {
                HashMap<String, Object> args = new HashMap<String, Object>();
                args.put("memberId", uid);
                String res = NetUtils.post(WebUrlConfig.DOWNLOAD_Remark_URL, args);
                LogUtil.log(TAG + " down uid:" + uid + ",res:" + res);
                try {
                    // A null reply makes the JSONObject constructor throw, which ends in the
                    // catch. A non-zero status returns before any row is written. An item missing
                    // startTime or remark is saved with 0 or "".
                    JSONObject json = new JSONObject(res);
                    if (json.optInt("status") != 0) {
                        return;
                    }
                    JSONArray data = json.optJSONArray("data");
                    SleepDataRemarkDao dao = new SleepDataRemarkDao();
                    for (int i = 0; data != null && i < data.length(); i++) {
                        JSONObject item = data.getJSONObject(i);
                        dao.save(uid, item.optInt("startTime"), item.optString("remark"));
                    }
                } catch (Exception e) {
                    LogUtil.e(TAG, "down fail:" + e);
                }
            }
        });
    }
}

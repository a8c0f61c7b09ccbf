/*
 * Queues usage-statistics records as JSON objects in one JSON array string under a
 * shared-preferences key, then sends the queued array to the statistics URL from a pool thread.
 * Each statistics* method builds a record through newLog and put, then appends it with save;
 * statisticSabLog also starts an upload right away. save and both preference sections of the
 * upload lock the StatisticsLog class, while the post itself runs unlocked, so records appended
 * during a post are kept when the sent ones are dropped.
 */
package com.renledex.xiangshui.utils;

import android.text.TextUtils;

import com.renledex.xiangshui.SleepaceApplication;
import com.renledex.xiangshui.devicemanager.Device;
import com.renledex.xiangshui.devicemanager.Music;
import com.renledex.xiangshui.scenes.utils.SceneUtils;
import com.renledex.xiangshui.utils.configs.WebUrlConfig;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * 统计日志: 先保存在本地(pref "statistics_log"), 由 upStatisticsLog2Server 上传到 URL_STATISTICS_LOG.
 */
public class StatisticsLog {

    private static final String TAG = StatisticsLog.class.getSimpleName();
    /**
     * Its value is the whole queue as JSON array text; the key is absent when nothing is queued.
     */
    private static final String SP_KEY_LOG = "statistics_log";

    /**
     * 操作日志
     */
    public static void statisticsOperationAction(int type, int userId, int targetId, String playTime, int category, int deviceType,
                                                 String content) {
        JSONObject log = newLog(type, userId, targetId, playTime);
        put(log, "category", category);
        put(log, "deviceType", deviceType);
        put(log, "content", content);
        save(log);
    }

    /**
     * 专辑播放日志
     */
    public static void statisticsAlbumAction(int type, int userId, int targetId, int count, String startTime, int albumId, int albumType,
                                             long playSeconds, short aidDevice, int crowd) {
        // playSeconds is stored as duration and aidDevice as deviceType, so the record's field
        // names differ from the parameter names.
        JSONObject log = newLog(type, userId, targetId, startTime);
        put(log, "count", count);
        put(log, "albumId", albumId);
        put(log, "albumType", albumType);
        put(log, "duration", playSeconds);
        put(log, "deviceType", aidDevice);
        put(log, "crowd", crowd);
        save(log);
    }

    /**
     * 文章分享日志
     */
    public static void statisticsShareAction(int type, int userId, int targetId, int count, String startTime, String articleId,
                                             int shareType) {
        JSONObject log = newLog(type, userId, targetId, startTime);
        put(log, "count", count);
        put(log, "articleId", articleId);
        put(log, "shareType", shareType);
        save(log);
    }

    /**
     * 教程浏览日志
     */
    public static void statisticsCourseAction(int type, int userId, int targetId, int count, String startTime, int courseId, int kind,
                                              long seconds, short aidDevice, int crowd) {
        JSONObject log = newLog(type, userId, targetId, startTime);
        put(log, "count", count);
        put(log, "courseId", courseId);
        put(log, "kind", kind);
        put(log, "duration", seconds);
        put(log, "deviceType", aidDevice);
        put(log, "crowd", crowd);
        save(log);
    }

    /**
     * 香薰灯日志, 保存后立即上传
     */
    public static void statisticSabLog(String strLog) {
        // Fills every common field itself: type 12, targetId -1, the signed-in user's id and the
        // current local time.
        JSONObject log = newLog(12, getUserId(), -1, getCurrentPlayTime());
        put(log, "deviceType", getSleepHelpDeviceType());
        put(log, "content", strLog);
        save(log);
        // A throwaway instance is enough because the upload only touches static state; the upload
        // runs on a pool thread, so this returns at once.
        new StatisticsLog().upStatisticsLog2Server();
    }

    public static int getUserId() {
        // Reads GlobalInfo.user directly, so a user object must already be set.
        return GlobalInfo.user.getUserId();
    }

    public static String getCurrentPlayTime() {
        // A fresh formatter on each call, using the phone's default time zone.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    /**
     * 场景100的助眠设备类型, -1 为手机或没有
     */
    public static short getSleepHelpDeviceType() {
        return SceneUtils.getSleepHelpDeviceType(100);
    }

    /**
     * The same lookup as getSleepHelpDeviceType; getSupportDeviceType uses this one to find the
     * device.
     */
    public static short getSleepAidDevice() {
        return SceneUtils.getSleepHelpDeviceType(100);
    }

    /**
     * 助眠设备的细分人群(deviceSupportType)
     */
    public static int getSupportDeviceType() {
        // When the user has no device of that type, the result is 0.
        Device device = GlobalInfo.user.getDevice(getSleepAidDevice());
        return device == null ? 0 : device.deviceSupportType;
    }

    /**
     * 音乐来源类型 (Music.MusicFrom 的值)
     */
    public static int getStatisticsAlbumType(Music music) {
        // A null music or a null source both give 0, so callers can pass whatever is playing.
        return music == null || music.musicFrom == null ? 0 : music.musicFrom.value;
    }

    /**
     * 在后台上传本地保存的日志, 成功后清除
     */
    public void upStatisticsLog2Server() {
        // The read, post and trim all run on a pool thread, so the caller never waits on the
        // network.
        ThreadUtils.executeNormalTask(new Runnable() {
            @Override
            public void run() {
                String logs;
                // Only the read is locked; the post below runs unlocked so save can keep appending
                // during the network call.
                synchronized (StatisticsLog.class) {
                    logs = SleepaceApplication.getInstance().mSp.getString(SP_KEY_LOG, "");
                }
                if (TextUtils.isEmpty(logs)) {
                    return;
                }
                HashMap<String, Object> args = new HashMap<String, Object>();
                args.put("logs", logs);
                String res = NetUtils.post(WebUrlConfig.URL_STATISTICS_LOG, args);
                try {
                    // optInt gives 0 for a missing status too, so a JSON reply without status
                    // counts as delivered; a null reply keeps the queue, and a non-JSON reply
                    // throws and also keeps it.
                    if (res != null && new JSONObject(res).optInt("status") == 0) {
                        synchronized (StatisticsLog.class) {
                            String current = SleepaceApplication.getInstance().mSp.getString(SP_KEY_LOG, "");
                            // An unchanged queue means everything stored was sent; an already
                            // emptied one means another upload cleared it, so the key is removed
                            // in both cases.
                            if (TextUtils.isEmpty(current) || current.equals(logs)) {
                                SleepaceApplication.getInstance().mSp.edit().remove(SP_KEY_LOG).commit();
                            } else {
                                // Records were appended during the post: for example, sent [a,b]
                                // and now [a,b,c]; the sent text minus its closing bracket is a
                                // prefix, so from is 2 and only c is kept.
                                JSONArray all = new JSONArray(current);
                                JSONArray rest = new JSONArray();
                                // Another upload may already have removed what this one sent.
                                int from = current.startsWith(logs.substring(0, logs.length() - 1)) ? new JSONArray(logs).length() : 0;
                                for (int i = from; i < all.length(); i++) {
                                    rest.put(all.get(i));
                                }
                                // The remainder is written back while the lock is still held, so
                                // no save can slip in between.
                                SleepaceApplication.getInstance().mSp.edit().putString(SP_KEY_LOG, rest.toString()).commit();
                            }
                        }
                    }
                } catch (JSONException e) {
                    LogUtil.e(TAG, "upStatisticsLog2Server:" + e);
                }
            }
        });
    }

    /**
     * The common head of every record; the builders add their own fields afterwards.
     */
    private static JSONObject newLog(int type, int userId, int targetId, String time) {
        JSONObject log = new JSONObject();
        put(log, "type", type);
        put(log, "userId", userId);
        put(log, "targetId", targetId);
        put(log, "time", time);
        return log;
    }

    /**
     * Wraps JSONObject.put so the builders need no try blocks; a failed put only logs and leaves
     * that key out.
     */
    private static void put(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            LogUtil.e(TAG, "put " + key + ":" + e);
        }
    }

    /**
     * static synchronized locks StatisticsLog.class, the same monitor the upload uses, so a
     * read-append-write never interleaves with a trim.
     */
    private static synchronized void save(JSONObject log) {
        try {
            String logs = SleepaceApplication.getInstance().mSp.getString(SP_KEY_LOG, "");
            // Absent or empty text starts a new array; stored text that fails to parse throws, and
            // this record is then dropped after logging.
            JSONArray array = TextUtils.isEmpty(logs) ? new JSONArray() : new JSONArray(logs);
            array.put(log);
            // The whole array is rewritten on each append.
            SleepaceApplication.getInstance().mSp.edit().putString(SP_KEY_LOG, array.toString()).commit();
        } catch (JSONException e) {
            LogUtil.e(TAG, "save:" + e);
        }
    }
}

/*
 * Keeps a list of scene alarms as one JSON array stored through SPUtils under the key sp_alarms,
 * and picks the next alarm to ring. alarmGetLocal rebuilds SceneAlarmClock objects field by field
 * from that string, and alarmInitLocal writes a whole list back with Gson, so the two must agree
 * on field names and on the date pattern. The update and delete methods each read the full list,
 * change it in memory and rewrite all of it. They are synchronized on the class, so their
 * read-modify-write steps do not interleave with one another. mergeAlarms works on a list the
 * caller passes in and changes the chosen alarm in place.
 */
package com.renledex.xiangshui.devicemanager.utils;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.renledex.xiangshui.SleepaceApplication;
import com.renledex.xiangshui.devicemanager.Music;
import com.renledex.xiangshui.devicemanager.interfs.INoxManager;
import com.renledex.xiangshui.scenes.bean.SceneAlarmClock;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.SPUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlarmUtils {

    /**
     * Replaces the stored alarm that has the same seqid at its existing position, so list order is
     * kept; an alarm not stored yet is appended. ringDate is cleared before saving. If several
     * stored alarms share the seqid, the last match is the one replaced.
     */
    public synchronized static boolean alarmUpdateLocal(SceneAlarmClock alarm) {
        alarm.ringDate = null;
        List<SceneAlarmClock> localAlarms = alarmGetLocal();
        int pos = -1;
        for (SceneAlarmClock temp : localAlarms) {
            if (alarm.getSeqid() == temp.getSeqid()) {
                pos = localAlarms.indexOf(temp);
            }
        }
        if (pos >= 0) {
            localAlarms.remove(pos);
            localAlarms.add(pos, alarm);
        } else {
            localAlarms.add(alarm);
        }
        // alarmInitLocal returns false only for a null list, and this list is never null, so
        // returning true here matches what it would report.
        alarmInitLocal(localAlarms);
        return true;
    }

    /**
     * Removes the stored alarms with the alarm's seqid. When nothing matches, storage is left
     * unchanged and false is returned.
     */
    public synchronized static boolean alarmDeleteLocal(SceneAlarmClock alarm) {
        List<SceneAlarmClock> localAlarms = AlarmUtils.alarmGetLocal();
        boolean found = false;
        // Removing through the iterator avoids the ConcurrentModificationException that a for-each
        // removal would throw. The loop also runs to the end, so every duplicate seqid is dropped,
        // not just the first.
        for (Iterator<SceneAlarmClock> itr = localAlarms.iterator(); itr.hasNext(); ) {
            if (itr.next().getSeqid() == alarm.getSeqid()) {
                itr.remove();
                found = true;
            }
        }
        if (found) {
            return alarmInitLocal(localAlarms);
        } else {
            LogUtil.logE("删除闹钟失败，未找到闹钟");
        }
        return false;
    }

    /**
     * Drops every alarm whose deviceType matches and rewrites storage even when nothing matched.
     * It returns true, because the list passed on is never null.
     */
    public synchronized static boolean alarmDeleteLocalByType(short deviceType) {
        List<SceneAlarmClock> list = alarmGetLocal();
        for (Iterator<SceneAlarmClock> itr = list.iterator(); itr.hasNext(); ) {
            SceneAlarmClock s = itr.next();
            if (s.deviceType == deviceType) {
                itr.remove();
            }
        }
        return alarmInitLocal(list);
    }

    /**
     * Returns a new list each call, empty when nothing is stored. If a JSONException or
     * ParseException is thrown, the loop stops and only the alarms parsed before the failing entry
     * are returned.
     */
    public static List<SceneAlarmClock> alarmGetLocal() {
        String strAlarms = SPUtils.getWithUserId("sp_alarms", "");
        ArrayList<SceneAlarmClock> results = new ArrayList<SceneAlarmClock>();
        if (!TextUtils.isEmpty(strAlarms)) {
            try {
                JSONArray alarms = new JSONArray(strAlarms);
                // This pattern must match the one given to GsonBuilder in alarmInitLocal;
                // otherwise parse throws ParseException and the rest of the list is lost.
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                int len = alarms == null ? 0 : alarms.length();
                for (int i = 0; i < len; i++) {
                    JSONObject item = alarms.optJSONObject(i);
                    SceneAlarmClock temp = new SceneAlarmClock();
                    // Gson leaves out null dates, so a missing date stays null.
                    temp.setCreateDate(item.has("createDate") ? format.parse(item.optString("createDate")) : null);
                    temp.setCycle(item.optInt("cycle"));
                    temp.setDeviceId(item.optString("deviceId"));
                    temp.setDeviceType((short) item.optInt("deviceType"));
                    temp.flag = item.optInt("flag");
                    temp.isOpen = item.optInt("isOpen");
                    // Unlike the optInt calls around it, getInt throws JSONException when "lazy"
                    // is absent, which ends parsing for this and all later entries.
                    temp.lazy = item.getInt("lazy");
                    temp.lightIntensity = item.optInt("lightIntensity");
                    temp.musicSeqid = item.optInt("musicSeqid");
                    temp.musicType = item.optInt("musicType");
                    temp.oscillatorFlag = item.optInt("oscillatorFlag");
                    temp.sceneId = item.optInt("sceneId");
                    temp.seqid = item.optLong("seqid");
                    temp.smartFlag = item.optInt("smartFlag");
                    temp.smartOffset = item.optInt("smartOffset");
                    temp.startHour = item.optInt("startHour");
                    temp.startMinute = item.optInt("startMinute");
                    if (item.has("updateDate")) {
                        temp.setUpdateDate(format.parse(item.optString("updateDate")));
                    }
                    temp.setUpdateTime(item.optInt("updateTimeStamp"));
                    temp.userId = item.optLong("userId");
                    temp.volum = item.optInt("volum");
                    temp.weekday = item.optInt("weekday");
                    // Gson writes enums by constant name. A missing value defaults to LOCAL, and
                    // any value other than "LOCAL" is treated as XMLY_SINGLE, with the config
                    // rebuilt from musicSeqid.
                    String musicFrom = item.optString("musicFrom", "LOCAL");
                    if (musicFrom.equals("LOCAL")) {
                        temp.musicFrom = Music.MusicFrom.LOCAL;
                        temp.musicFromConfig = new Music.MusicFromConfigLocalOther(temp.getMusicSeqid());
                    } else {
                        temp.musicFrom = Music.MusicFrom.XMLY_SINGLE;
                        temp.musicFromConfig = new Music.MusicFromConfigXMLASingle(temp.getMusicSeqid());
                    }
                    // Missing or unrecognised names fall back to CLOSE, the same as an explicit
                    // "CLOSE".
                    String aromatherapySpeed = item.optString("aromatherapySpeed", "CLOSE");
                    if (aromatherapySpeed.equals("CLOSE")) {
                        temp.aromatherapySpeed = INoxManager.AromatherapySpeed.CLOSE;
                    } else if (aromatherapySpeed.equals("SLOW")) {
                        temp.aromatherapySpeed = INoxManager.AromatherapySpeed.SLOW;
                    } else if (aromatherapySpeed.equals("COMMON")) {
                        temp.aromatherapySpeed = INoxManager.AromatherapySpeed.COMMON;
                    } else if (aromatherapySpeed.equals("FAST")) {
                        temp.aromatherapySpeed = INoxManager.AromatherapySpeed.FAST;
                    } else {
                        temp.aromatherapySpeed = INoxManager.AromatherapySpeed.CLOSE;
                    }
                    results.add(temp);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return results;
    }


    /**
     * A null list returns false. An empty list is stored as an empty array. Entries are copied
     * into a Vector before serializing.
     */
    public synchronized static boolean alarmInitLocal(List<SceneAlarmClock> list) {
        boolean result = true;
        if (list == null) {
            result = false;
        } else {
            // The date pattern must stay identical to the one alarmGetLocal parses with.
            Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
            List<SceneAlarmClock> temp = new Vector<SceneAlarmClock>();
            for (SceneAlarmClock alarm : list) {
                temp.add(alarm);
            }
            synchronized (temp) {
                // The JSON replaces whatever was stored before, so the list passed in becomes the
                // entire stored set.
                SPUtils.saveWithUserId("sp_alarms", gson.toJson(temp));
            }
        }
        return result;
    }

    /**
     * 设置单次闹钟的具体时间
     */
    public synchronized static void initOnceAlarm(List<SceneAlarmClock> alarmList) {
        // Iterating over an array copy means the loop does not walk the caller's list directly.
        // Null entries are skipped, and a weekday of 0 marks a single, non-repeating alarm.
        SceneAlarmClock[] alarms = alarmList.toArray(new SceneAlarmClock[alarmList.size()]);
        for (SceneAlarmClock alarm : alarms) {
            if (alarm != null) {
                if (alarm.weekday == 0) {
                    alarm.saveOnceAlarmTime(SleepaceApplication.getInstance().mSp);
                }
            }
        }
    }

    /**
     * Returns the open alarm (isOpen == 1) that rings soonest, or null when the list is null,
     * empty or has no open alarm. The winner is one of the caller's objects, and its smartFlag and
     * smartOffset are overwritten so that its smart window starts at the earliest window of all
     * open smart alarms.
     */
    public static SceneAlarmClock mergeAlarms(ArrayList<SceneAlarmClock> alarms) {
        SceneAlarmClock alarm = null;
        if (alarms == null || alarms.size() == 0) {
            LogUtil.logE("场景闹钟为空");
        } else {
            Calendar nowDate = Calendar.getInstance();
            // Starting the search bound at now plus 24 hours limits candidates to alarms ringing
            // within the next day. Because of the day roll below, an alarm set for today already
            // fits that bound.
            long minTime = nowDate.getTimeInMillis() + 86400000; //距离现在时间最近的时间
            long minOpenMergeSmartTime = minTime;
            for (SceneAlarmClock temp : alarms) {
                if (temp.isOpen != 1) {
                    continue;
                }
                Calendar alarmDate = temp.getStartCalendar();
                // A time already passed today is moved to the same time tomorrow. For example, at
                // 09:00 an alarm for 07:00 counts as 07:00 tomorrow.
                if(alarmDate.before(nowDate)){
                    alarmDate.add(Calendar.DAY_OF_MONTH,1);
                }
                if (minTime > alarmDate.getTimeInMillis()) {
                    alarm = temp;
                    minTime = alarmDate.getTimeInMillis();
                }
                if (temp.smartFlag == 1) {
                    // smartOffset is in minutes, and the window opens that many minutes before the
                    // ring time. For example, an 08:00 alarm with offset 45 opens at 07:15.
                    minOpenMergeSmartTime = Math.min(minOpenMergeSmartTime, alarmDate.getTimeInMillis()
                            - temp.smartOffset * 60 * 1000);
                }
            }
            //将时间比较的结果赋值给alarm对象。
            if (alarm != null) {
                // Example at 07:00: alarm A rings 07:30 with smart off, and alarm B rings 08:00
                // with smart window 07:15. A wins with minTime 07:30, and 07:30 > 07:15, so A gets
                // smartFlag 1 and offset 15. With no earlier window, smart is turned off.
                if (minTime <= minOpenMergeSmartTime) {
                    alarm.smartFlag = 0;
                } else {
                    alarm.smartFlag = 1;
                    // The millisecond difference is converted to whole minutes, truncating any
                    // remainder.
                    int offset = (int) ((minTime - minOpenMergeSmartTime) / (1000 * 60L));
                    alarm.smartOffset = offset;
                }
            }
        }
        return alarm;
    }


}

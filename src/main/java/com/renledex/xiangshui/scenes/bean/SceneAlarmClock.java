/*
 * Holds one alarm's settings (time, weekday bitmask, smart-wake window, snooze, volume, light,
 * aroma, music) and serialises them through fillBuffer into the byte layout sent to a device. A
 * one-time alarm (weekday 0) keeps its next ring time and a done-today flag in SharedPreferences
 * keyed by seqid; saveOnceAlarmTime writes both, and isValidForOnceAlarm and isOnceAlarmToday read
 * them back. The update timestamp is mirrored into the application preferences so getUpdateTime
 * can recover it, and fillBuffer relies on that. isAlarmRunningNow and isAlarmCanRingNow compare
 * the clock with today's alarm time, the smart-wake start and ringDate, and both return false
 * while the global scene status is off.
 */
package com.renledex.xiangshui.scenes.bean;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.SleepaceApplication;
import com.renledex.xiangshui.common.bean.BaseBean;
import com.renledex.xiangshui.devicemanager.Music;
import com.renledex.xiangshui.devicemanager.interfs.INoxManager;
import com.renledex.xiangshui.scenes.utils.SceneUtils;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.SleepUtil;
import com.renledex.xiangshui.utils.TimeUtill;

import java.nio.ByteBuffer;
import java.util.Calendar;
import java.util.Date;

public class SceneAlarmClock extends BaseBean {

    public static final int FLAG_ENABLE = 1;
    public static final int FLAG_DISABLE = 0;
    public static final String KEY_ONECE_ALRM_TAG = "once_alarm_today";
    public static final byte DEFAULT_VOLUME = 12; // 闹钟音量默认12级

    public static final short DEFAULT_MUSIC_ID = 0x2;

    /**
     * Also forms the SharedPreferences keys for the once-alarm time, the done-today flag and the
     * update timestamp, so it must be set before any of those are read or written.
     */
    public long seqid; //闹钟id
    public int flag;
    public int isOpen; //闹钟开关
    public int startHour; //开始小时
    /**
     * Bit i is day i of getWeekRepeat: bits 0 to 4 are workdays and bits 5 and 6 the weekend,
     * matching getSelectDay. A value of 0 marks a one-time alarm.
     */
    public int weekday; //按位表示的星期
    public int startMinute; //开始分钟
    public int sceneId; //场景id
    public String deviceId; //闹钟所属设备id
    public short deviceType; //设备类型
    public long userId; // 所属id

    public int cycle; // 重复周期
    public int lazy; // 小睡时间
    public int volum = DEFAULT_VOLUME; // 音量默认12级
    public int lightIntensity; // 唤醒灯亮度
    public INoxManager.AromatherapySpeed aromatherapySpeed = INoxManager.AromatherapySpeed.FAST; // 精油挥发速度
    public int oscillatorFlag;
    public int musicType;
    public int musicSeqid;
    public int musicPlayType;
    public Music.MusicFrom musicFrom;
    public Music.MusicFromConfig musicFromConfig;
    public int musicChannel = 0;
    public int smartFlag; // 智能唤醒 0未开启, 1开启
    public int smartOffset; // 智能唤醒窗口时间(单位min)

    public boolean isOperationSwitch;

    /**
     * Mirrors the boolean stored under KEY_ONECE_ALRM_TAG + seqid, but only when set through
     * setOnceAlarmToday. It takes part in equals and hashCode.
     */
    private boolean onceAlarmToday;

    public Date createDate;

    private Date updateDate;

    /**
     * Update time in whole seconds. 0 means unknown, and getUpdateTime then reloads it from the
     * application preferences.
     */
    public int updateTimeStamp;

    /**
     * Last time the alarm rang. A value before today's getSmartOffsetTime counts as no ring today.
     */
    public Date ringDate;


    public SceneAlarmClock() {
    }

    /**
     * Field-by-field copy; see copy for which fields are shared by reference and which are not
     * taken.
     */
    public SceneAlarmClock(SceneAlarmClock alarm) {
        copy(alarm);
    }

    public INoxManager.AromatherapySpeed getAromatherapySpeed() {
        return aromatherapySpeed;
    }

    public void setAromatherapySpeed(INoxManager.AromatherapySpeed aromatherapySpeed) {
        this.aromatherapySpeed = aromatherapySpeed;
    }

    /**
     *
     * 方法 isValidForOnceAlarm 是否是有效的一次性闹钟
     *
     * @param preferences
     */
    public boolean isValidForOnceAlarm(SharedPreferences preferences) {
        // Only a one-time alarm can be valid. The stored millis come from saveOnceAlarmTime under
        // the bare seqid key, and a missing entry reads as 0, so it is never in the future and the
        // method returns false.
        if (weekday == 0) {
            Calendar now = Calendar.getInstance();
            long nowMillions = now.getTimeInMillis();
            long alarmMillions = preferences.getLong(String.valueOf(seqid), 0);
            if (nowMillions < alarmMillions) {
                return true;
            }
        }
        return false;
    }


    /**
     *
     * 方法 isOnceAlarmToday 设备是否已经今日已完成这一闹钟
     *
     * @param preferences
     */
    public boolean isOnceAlarmToday(SharedPreferences preferences) {
        return preferences.getBoolean(KEY_ONECE_ALRM_TAG + seqid, false);
    }

    /**
     *
     * 方法 setOnceAlarmToday 设定该设备今天已完成这个闹钟 (存是否完成这一闹钟的标志,)
     *
     * @param onceAlarmToday
     * @param preferences
     */
    public void setOnceAlarmToday(boolean onceAlarmToday, SharedPreferences preferences) {
        // The field is set as well as the preference, because equals and hashCode read the field.
        // commit writes synchronously on the calling thread.
        this.onceAlarmToday = onceAlarmToday;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(KEY_ONECE_ALRM_TAG + seqid, onceAlarmToday);
        editor.commit();
    }

    /**
     *
     * 方法 clearOnceAlarmTodayTag 清除该设备今天已完成这一闹钟的标志.
     *
     * @param preferences
     */
    public void clearOnceAlarmTodayTag(SharedPreferences preferences) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(KEY_ONECE_ALRM_TAG + seqid);
        editor.commit();
    }

    /**
     *
     * 方法 isOnceAlarm 是否是1次性闹钟
     *
     */
    public boolean isOnceAlarm() {
        return weekday == 0;
    }


    /**
     *
     * 方法 saveOnceAlarmTime 保存1次性闹铃时间（设定的时分若早于更新时间，则推后一天）
     *
     * @param sp
     */
    public void saveOnceAlarmTime(SharedPreferences sp) {
        Calendar updateTime = Calendar.getInstance();
        // Without a recorded update the current time is used, so the alarm is placed relative to
        // now.
        if (updateDate == null) {
            updateDate = SleepUtil.getCurrentTime("yyyy-MM-dd HH:mm:ss");
        }
        updateTime.setTime(updateDate);
        Calendar alarmCalendar = getStartCalendar(); // 当天设定的时分
        LogUtil.e(TAG, "saveOnceAlarmTime================== alarmCalendar.before(updateTime):" + alarmCalendar.before(updateTime));
        // Example: updated at 22:00 with the alarm at 07:30. Today's 07:30 is before 22:00, so the
        // stored time becomes tomorrow 07:30 and the done-today flag is false. An alarm at 23:00
        // stays today with the flag true. getStartCalendar keeps the current seconds, so the
        // comparison happens at second precision.
        if (alarmCalendar.before(updateTime)) {   // 如果这个设定的时分早于更新时分，则+1天
            alarmCalendar.add(Calendar.DAY_OF_MONTH, 1);
            setOnceAlarmToday(false, sp);
        } else {   // 如果是比当前时分晚，那还是设定在当天
            setOnceAlarmToday(true, sp);
        }
        // Stored under the bare seqid key that isValidForOnceAlarm reads, which is a separate key
        // from the done-today flag.
        sp.edit().putLong("" + seqid, alarmCalendar.getTimeInMillis()).commit();
    }

    /**
     *
     * 方法 getStartCalendar 返回 Calendar ，此闹铃的，在Calendar中置“时分”
     * @return
     */
    public Calendar getStartCalendar() {
        // Only hour and minute are replaced. Date, seconds and milliseconds stay at the moment of
        // the call.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, startHour);
        cal.set(Calendar.MINUTE, startMinute);
        return cal;
    }

    /**
     *
     * 方法 isPastAlarm 置此闹铃设定时间对应为当日时间，判断此时是否已经晚过了此闹铃设定的时间
     * @return
     */
    private boolean isPastAlarm() {
        // A negative difference means today's alarm time has already passed. Because seconds come
        // from now, an alarm set for the current minute is not counted as past.
        return getStartCalendar().getTimeInMillis() - System.currentTimeMillis() < 0;
    }


    /**
     *
     * 函数功能描述:填充字节缓冲区的主要函数
     * @param buffer
     * @return
     */
    public ByteBuffer fillBuffer(ByteBuffer buffer) {
        // Layout: 8-byte seqid followed by ten single bytes. Each int is cast to byte, which keeps
        // only its low 8 bits. The buffer needs enough remaining space for every write below, or
        // ByteBuffer throws BufferOverflowException.
        buffer.putLong(seqid);
        buffer.put((byte) isOpen);
        buffer.put((byte) smartFlag);
        buffer.put((byte) smartOffset);
        buffer.put((byte) startHour);
        buffer.put((byte) startMinute);
        buffer.put((byte) weekday);
        buffer.put((byte) cycle);
        buffer.put((byte) lazy);
        buffer.put((byte) volum);
        buffer.put((byte) lightIntensity);
        // Types 23 and 24 alone carry an extra aroma-speed byte, so aromatherapySpeed must be
        // non-null for them.
        if (deviceType == 23 || deviceType == 24) {
            buffer.put(aromatherapySpeed.value);
        }
        // Type 30 (see initEW201WDefaultAlarm) omits the oscillator and music-source bytes, so
        // musicFrom may stay null for it but must be set for every other type.
        if (deviceType != 30) {
            buffer.put((byte) oscillatorFlag);
            buffer.put(musicFrom.value);
        }
        // musicFromConfig writes its own bytes and must be non-null for every type. A single zero
        // byte then precedes the 4-byte update time.
        musicFromConfig.fillBuffer(buffer);
        buffer.put((byte)0);
        // getUpdateTime may fall back to the preferences. If still 0, an alarm with seqid 0 sends
        // 0, and any other seqid sends the current time from TimeUtill.
        if (getUpdateTime() != 0) {
            buffer.putInt(getUpdateTime());
        } else {
            if (seqid == 0) {
                buffer.putInt(0);
            } else {
                buffer.putInt(TimeUtill.getCurrentTimeInt());
            }
        }
        return buffer;
    }

    /**
     * 判断闹钟当前是否处于响铃时段(智能唤醒时从提前的时间点算起)
     */
    public boolean isAlarmRunningNow() {
        boolean result = false;
        if(GlobalInfo.getSceneStatus()) {
            result = false;
            Calendar alarmCalendar = Calendar.getInstance();
            alarmCalendar.set(Calendar.HOUR_OF_DAY,startHour);
            alarmCalendar.set(Calendar.MINUTE,startMinute);
            alarmCalendar.set(Calendar.SECOND,0);
            long alarmMillis = alarmCalendar.getTimeInMillis();
            long nowTime = System.currentTimeMillis();
            // The alarm counts as running only if it has not rung since today's window opened.
            if (ringDate == null || ringDate != null && ringDate.getTime() < getSmartOffsetTime()) {
                // Example: alarm at 07:00 with smartOffset 20 gives true from 06:40:00 until
                // 07:01:00. With smartFlag off the window is 07:00:00 to 07:01:00.
                if (smartFlag == 1) {
                    if (nowTime >= getSmartOffsetTime() && nowTime <= alarmMillis + 60000) {
                        result = true;
                    } else {
                        result = false;
                    }
                } else {
                    if (nowTime >= alarmMillis && nowTime <= alarmMillis + 60000) {
                        result = true;
                    } else {
                        result = false;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Returns false whenever the scene status is off. If the alarm has not rung since today's ring
     * window opened, it may ring only in the minute starting at today's alarm time. Otherwise, with snooze
     * set, it may ring once now passes ringDate plus lazy × 90 000 ms; lazy 9 gives 810 000 ms
     * (13.5 minutes).
     */
    public boolean isAlarmCanRingNow() {
        boolean result = false;
        if(GlobalInfo.getSceneStatus()) {
            result = false;
            Calendar alarmCalendar = Calendar.getInstance();
            alarmCalendar.set(Calendar.HOUR_OF_DAY,startHour);
            alarmCalendar.set(Calendar.MINUTE,startMinute);
            alarmCalendar.set(Calendar.SECOND,0);
            long alarmMillis = alarmCalendar.getTimeInMillis();
            long nowTime = System.currentTimeMillis();
            // A ring counts as stale when ringDate is before the start of today's ring window
            // (getSmartOffsetTime).
            if (ringDate == null || ringDate != null && ringDate.getTime() < getSmartOffsetTime()) {
                if (nowTime >= alarmMillis && nowTime <= alarmMillis + 60000) {
                    result = true;
                } else {
                    result = false;
                }
            } else if (lazy > 0) {
                long ringTime = ringDate.getTime();
                if (nowTime > ringTime + lazy * 90 * 1000) {
                    result = true;
                } else {
                    result = false;
                }
            }
            LogUtil.logE(TAG + "---ringDate:" + ringDate + "---nowTime:" + nowTime + "----alarmMillis:" + alarmMillis);
        }
        return result;
    }

    public boolean isCurWeekDayEnable(int day) {
        // Day numbering follows Calendar.DAY_OF_WEEK values. 1 is moved to 8 so that days 2..8 map
        // to bits 0..6. Example: weekday 65 (bits 0 and 6) is true for day 2 and day 1.
        if (day == 1) {
            day = 8;
        }
        return (weekday >> (day-2) & 1) == 1;
    }

    // 智能唤醒开始的时间点(未开启智能唤醒时即闹钟时间)
    public long getSmartOffsetTime() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, startHour);
        calendar.set(Calendar.MINUTE, startMinute);
        // Calendar.add rolls across midnight: an alarm at 00:10 with offset 20 starts at 23:50 on
        // the previous day. Example: 07:10 with offset 20 gives 06:50:00.000.
        if (smartFlag == 1) {
            calendar.add(Calendar.MINUTE, -smartOffset);
        }
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /**
     *
     * 函数功能描述: 初始化EW201W的默认闹铃
     */
    public void initEW201WDefaultAlarm() {
        // Type 30 selects the shorter fillBuffer layout. weekday 127 sets all seven bits, so
        // getSelectDay shows the every-day text.
        deviceType = 30;
        isOpen = FLAG_DISABLE;
        startHour = 8;
        startMinute = 0;
        weekday = 0b1111111;
        lightIntensity = 100;
        musicFromConfig = new Music.MusicFromConfigLocalOther(31073);
    }


    public void initNullAlarm() {
        // With updateDate cleared, saveOnceAlarmTime falls back to the current time.
        // updateTimeStamp is not touched here.
        updateDate = null;
        volum = 0;
        musicFrom = Music.MusicFrom.LOCAL;
        musicFromConfig = new Music.MusicFromConfigLocalOther(0);
        aromatherapySpeed = INoxManager.AromatherapySpeed.CLOSE;
    }


    /**
     *
     * 函数功能描述:获取闹钟时间(默认年,月,日)
     * @return
     */
    public long getClockTime() {
        // Date fields come from TimeUtill's calendar; only hour and minute are overwritten, and
        // seconds stay as that calendar holds them.
        Calendar cal = TimeUtill.getCalendar(-100.0F);
        cal.set(Calendar.HOUR_OF_DAY, startHour);
        cal.set(Calendar.MINUTE, startMinute);
        return cal.getTimeInMillis();
    }

    /**
     *
     * 函数功能描述:获取星期的按位信息
     * @return
     */
    public int[] getWeekRepeat() {
        int[] week = new int[7];
        for (int i=0; i<week.length; i++) {
            // Example: weekday 31 (0b0011111) gives [1,1,1,1,1,0,0]. Bits above 6 are ignored.
            week[i] = (weekday >> i) & 1;
        }
        return week;
    }

    /**
     *
     *  函数功能描述:由每天的重复标志组合成按位表示的星期
     * @param repeat
     * @return
     */
    public int getWeekday(byte[] repeat) {
        int result = 0;
        for (int i = 0; i < repeat.length; i++) {
            // Inverse of getWeekRepeat: flags {1,0,1} give 0b101 = 5. Each entry is expected to be
            // 0 or 1.
            result |= repeat[i] << i;
        }
        return result;
    }

    /**
     *
     * 函数功能描述:获取重复日例如: 周六、日... 不重复就说 只有一次 .. 如果七天都重复就说每天，如果周一到周五说工作日，周六日说周末
     * @param context
     * @return
     */
    public String getSelectDay(Context context) {
        StringBuilder sb = new StringBuilder();
        Resources res = context.getResources();
        String[] week = res.getStringArray(R.array.arr_week);
        int count = 0;
        int[] repeat = getWeekRepeat();
        for (int i = 0; i < 7; i++) {
            if (repeat[i] == 1) {
                count++;
                sb.append(week[i]+"、");
            }
        }
        // Checked in order: 7 days shows the every-day text; 5 days with indexes 5 and 6 clear
        // (weekday 31) shows the workday text; exactly indexes 5 and 6 shows the weekend text; any
        // other non-empty set joins the names from arr_week, which must hold at least 7 entries;
        // none shows the once-only text.
        if (count == 7) {
            sb.delete(0, sb.length());
            sb.append(res.getString(R.string.evertyday));
        } else if (count == 5 && repeat[5] == 0 && repeat[6] == 0) {
            sb.delete(0, sb.length());
            sb.append(res.getString(R.string.weekday));
        } else if (count == 2 && repeat[5] == 1 && repeat[6] == 1) {
            sb.delete(0, sb.length());
            sb.append(res.getString(R.string.weekend));
        } else if (count > 0) {
            // 去除多余的“、”
            int idx = sb.lastIndexOf("、");
            if (idx != -1) {
                sb.deleteCharAt(idx);
            }
        } else {
            sb.delete(0, sb.length());
            sb.append(res.getString(R.string.only_once));
        }
        return sb.toString();
    }


    /**
     * Dates, enums and musicFromConfig are shared by reference, not cloned. ringDate,
     * onceAlarmToday, musicPlayType and musicChannel are not taken from the source. Reading the
     * source's getUpdateTime may load its stamp from preferences.
     */
    public void copy(SceneAlarmClock alarmClock) {
        seqid = alarmClock.seqid;
        flag = alarmClock.flag;
        startHour = alarmClock.startHour;
        startMinute = alarmClock.startMinute;
        weekday = alarmClock.weekday;
        sceneId = alarmClock.getSceneId();
        deviceId = alarmClock.getDeviceId();
        deviceType = alarmClock.getDeviceType();
        userId = alarmClock.getUserId();
        cycle = alarmClock.getCycle();
        lazy = alarmClock.getLazy();
        volum = alarmClock.getVolum();
        lightIntensity = alarmClock.getLightIntensity();
        aromatherapySpeed = alarmClock.getAromatherapySpeed();
        oscillatorFlag = alarmClock.getOscillatorFlag();
        musicSeqid = alarmClock.getMusicSeqid();
        isOpen = alarmClock.getIsOpen();
        smartFlag = alarmClock.getSmartFlag();
        smartOffset = alarmClock.getSmartOffset();
        updateDate = alarmClock.getUpdateDate();
        updateTimeStamp = alarmClock.getUpdateTime();
        createDate = alarmClock.getCreateDate();

        musicType = alarmClock.musicType;
        musicFrom = alarmClock.musicFrom;
        musicFromConfig = alarmClock.musicFromConfig;
    }


    public void setSeqid(long seqid) {
        this.seqid = seqid;
    }

    public long getSeqid() {
        return seqid;
    }

    public void setSceneId(int sceneId) {
        this.sceneId = sceneId;
    }

    public int getSceneId() {
        return sceneId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public long getUserId() {
        return userId;
    }

    public void setHour(int hour) {
        this.startHour = hour;
    }

    public int getHour() {
        return startHour;
    }

    public void setMinute(int minute) {
        this.startMinute = minute;
    }

    public int getMinute() {
        return startMinute;
    }

    public void setCycle(int cycle) {
        this.cycle = cycle;
    }

    public int getCycle() {
        return cycle;
    }

    public void setLazy(int lazy) {
        this.lazy = lazy;
    }

    public int getLazy() {
        return lazy;
    }

    public void setVolum(int volum) {
        this.volum = volum;
    }

    public int getVolum() {
        return volum;
    }

    public void setLightIntensity(int lightIntensity) {
        this.lightIntensity = lightIntensity;
    }

    public int getLightIntensity() {
        return lightIntensity;
    }

    public void setOscillatorFlag(int oscillatorFlag) {
        this.oscillatorFlag = oscillatorFlag;
    }

    public int getOscillatorFlag() {
        return oscillatorFlag;
    }

    public void setMusicSeqid(int musicSeqid) {
        this.musicSeqid = musicSeqid;
    }

    public int getMusicSeqid() {
        return musicSeqid;
    }

    public void setIsOpen(int isOpen) {
        this.isOpen = isOpen;
    }

    public int getIsOpen() {
        return isOpen;
    }

    public void setSmartFlag(int smartFlag) {
        this.smartFlag = smartFlag;
    }

    public int getSmartFlag() {
        return smartFlag;
    }

    public void setSmartOffset(int smartOffset) {
        this.smartOffset = smartOffset;
    }

    public int getSmartOffset() {
        return smartOffset;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public void setUpdateDate(Date updateDate) {
        // updateDate must be non-null, since it is dereferenced below. Milliseconds are truncated
        // to seconds, e.g. 1,600,000,000,500 ms becomes 1,600,000,000. The key includes seqid, so
        // set seqid first.
        LogUtil.logE(TAG + "  设置闹钟升级时间：" + updateDate);
        this.updateDate = updateDate;

        this.updateTimeStamp = (int) (updateDate.getTime()/1000);
        SharedPreferences sp = SleepaceApplication.getInstance().mSp;
        sp.edit().putInt(SceneUtils.KEY_SP_NOX2_ALARM_TIME + seqid, updateTimeStamp).commit();
    }


    public void setUpdateTime(int updateTime) {
        // Writes to the same preference key that getUpdateTime reads and setUpdateDate writes.
        this.updateTimeStamp = updateTime;
        SharedPreferences sp = SleepaceApplication.getInstance().mSp;
        sp.edit().putInt(SceneUtils.KEY_SP_NOX2_ALARM_TIME + seqid, updateTimeStamp).commit();
    }

    public int getUpdateTime() {
        LogUtil.logE(TAG + "  获取闹钟更新时间：" + updateDate);
        // A stamp of 0 is reloaded from the preferences on every call until a non-zero value is
        // found.
        if (updateTimeStamp == 0) {
            SharedPreferences sp = SleepaceApplication.getInstance().mSp;
            updateTimeStamp = sp.getInt(SceneUtils.KEY_SP_NOX2_ALARM_TIME + seqid, 0);
        }
        return updateTimeStamp;
    }

    public Date getUpdateDate() {
        return updateDate;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public int getWeekday() {
        return weekday;
    }

    public void setWeekday(int weekday) {
        this.weekday = weekday;
    }

    public short getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(short deviceType) {
        this.deviceType = deviceType;
    }

    /**
     * 方法 initPhoneDefaultAlarm 初始化手机的默认闹钟
     */
    public void initPhoneDefaultAlarm() {
        // Needs GlobalInfo.user to be set. The user id doubles as the device id, and device type
        // -1 sets this alarm apart from the positive types that fillBuffer tests.
        setCreateDate(SleepUtil.getCurrentTime("yyyy-MM-dd HH:mm:ss"));
        setUserId(GlobalInfo.user.getUserId());
        setDeviceId("" + GlobalInfo.user.getUserId());
        setDeviceType((short) -1);
        setMusicSeqid(DEFAULT_MUSIC_ID);
        setSceneId(100);
        setLazy(9);
        musicFrom = Music.MusicFrom.LOCAL;
        musicFromConfig = new Music.MusicFromConfigLocalOther(DEFAULT_MUSIC_ID);

        flag = 1;
        startHour = 8;
        startMinute = 0;
        setIsOpen(FLAG_ENABLE);
        // With the alarm at 08:00 and a 20-minute offset, getSmartOffsetTime gives 07:40. weekday
        // is left unchanged, so a fresh object stays a one-time alarm.
        setSmartFlag(1);
        setSmartOffset(20);
    }

    @Override
    public String toString() {
        return "SceneAlarmClock{" +
                "seqid=" + seqid +
                ", isOpen=" + isOpen +
                ", startHour=" + startHour +
                ", weekday=" + weekday +
                ", startMinute=" + startMinute +
                ", sceneId=" + sceneId +
                ", deviceId='" + deviceId + '\'' +
                ", deviceType=" + deviceType +
                ", userId=" + userId +
                ", cycle=" + cycle +
                ", lazy=" + lazy +
                ", volum=" + volum +
                ", lightIntensity=" + lightIntensity +
                ", oscillatorFlag=" + oscillatorFlag +
                ", musicType=" + musicType +
                ", musicSeqid=" + musicSeqid +
                ", musicFrom=" + musicFrom +
                ", musicFromConfig=" + musicFromConfig +
                ", isOpen=" + isOpen +
                ", smartFlag=" + smartFlag +
                ", smartOffset=" + smartOffset +
                ", onceAlarmToday=" + onceAlarmToday +
                ", createDate=" + createDate +
                ", updateDate=" + updateDate +
                ", updateTimeStamp=" + updateTimeStamp +
                ", musicChannel=" + musicChannel +
                ", musicFrom=" + musicFrom +
                ", ringDate=" + ringDate +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // getClass makes a subclass instance unequal. The ring and update state (ringDate,
        // onceAlarmToday, the dates and updateTimeStamp) is compared along with the settings, so
        // identical settings with different ring history compare unequal.
        if (o == null || getClass() != o.getClass()) return false;

        SceneAlarmClock that = (SceneAlarmClock) o;

        if (seqid != that.seqid) return false;
        if (flag != that.flag) return false;
        if (musicPlayType != that.musicPlayType) return false;
        if (startHour != that.startHour) return false;
        if (weekday != that.weekday) return false;
        if (startMinute != that.startMinute) return false;
        if (sceneId != that.sceneId) return false;
        if (deviceType != that.deviceType) return false;
        if (userId != that.userId) return false;
        if (cycle != that.cycle) return false;
        if (lazy != that.lazy) return false;
        if (volum != that.volum) return false;
        if (lightIntensity != that.lightIntensity) return false;
        if (oscillatorFlag != that.oscillatorFlag) return false;
        if (musicType != that.musicType) return false;
        if (musicSeqid != that.musicSeqid) return false;
        if (musicChannel != that.musicChannel) return false;
        if (isOpen != that.isOpen) return false;
        if (smartFlag != that.smartFlag) return false;
        if (smartOffset != that.smartOffset) return false;
        if (onceAlarmToday != that.onceAlarmToday) return false;
        // The field is compared directly, so unlike getUpdateTime this never reads the
        // preferences.
        if (updateTimeStamp != that.updateTimeStamp) return false;
        if (deviceId != null ? !deviceId.equals(that.deviceId) : that.deviceId != null)
            return false;
        if (musicFrom != that.musicFrom) return false;
        if (musicFromConfig != null ? !musicFromConfig.equals(that.musicFromConfig) : that.musicFromConfig != null)
            return false;
        if (aromatherapySpeed != that.aromatherapySpeed) return false;
        if (createDate != null ? !createDate.equals(that.createDate) : that.createDate != null)
            return false;
        if (updateDate != null ? !updateDate.equals(that.updateDate) : that.updateDate != null)
            return false;
        return ringDate != null ? ringDate.equals(that.ringDate) : that.ringDate == null;
    }

    @Override
    public int hashCode() {
        // Hashes the same 29 fields that equals compares, so equal objects get equal hashes;
        // changing one method's field set requires changing the other.
        int result = (int) (seqid ^ (seqid >>> 32));
        result = 31 * result + flag;
        result = 31 * result + musicPlayType;
        result = 31 * result + startHour;
        result = 31 * result + weekday;
        result = 31 * result + startMinute;
        result = 31 * result + sceneId;
        result = 31 * result + (deviceId != null ? deviceId.hashCode() : 0);
        result = 31 * result + (int) deviceType;
        result = 31 * result + (int) (userId ^ (userId >>> 32));
        result = 31 * result + cycle;
        result = 31 * result + lazy;
        result = 31 * result + volum;
        result = 31 * result + lightIntensity;
        result = 31 * result + oscillatorFlag;
        result = 31 * result + musicType;
        result = 31 * result + musicSeqid;
        result = 31 * result + musicChannel;
        result = 31 * result + (musicFrom != null ? musicFrom.hashCode() : 0);
        result = 31 * result + (musicFromConfig != null ? musicFromConfig.hashCode() : 0);
        result = 31 * result + isOpen;
        result = 31 * result + smartFlag;
        result = 31 * result + smartOffset;
        result = 31 * result + (aromatherapySpeed != null ? aromatherapySpeed.hashCode() : 0);
        result = 31 * result + (onceAlarmToday ? 1 : 0);
        result = 31 * result + (createDate != null ? createDate.hashCode() : 0);
        result = 31 * result + (updateDate != null ? updateDate.hashCode() : 0);
        result = 31 * result + updateTimeStamp;
        result = 31 * result + (ringDate != null ? ringDate.hashCode() : 0);
        return result;
    }
}

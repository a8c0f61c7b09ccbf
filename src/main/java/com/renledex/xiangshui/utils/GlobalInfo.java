/*
 * Holds app-wide state in static fields that any screen or thread can read or change. Only
 * getDeviceVersion is synchronized. clearCache resets the per-user part on logout. Most boolean
 * flags, the private line, alarm and report states, appVerInfo, the device version map and the
 * login switches are left as they are. getMusic reads a device's music list from the SPUtils cache
 * and parses it on each call.
 */
package com.renledex.xiangshui.utils;

import android.text.TextUtils;

import com.renledex.xiangshui.common.bean.SleepMusic;
import com.renledex.xiangshui.common.bean.User;
import com.renledex.xiangshui.common.bean.VersionInfo;
import com.renledex.xiangshui.devicemanager.AutoStartClock;
import com.renledex.xiangshui.devicemanager.Music;
import com.renledex.xiangshui.devicemanager.socket.nox.NoxWorkMode;
import com.renledex.xiangshui.scenes.bean.SceneAlarmClock;
import com.ximalaya.ting.android.opensdk.model.album.Album;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * 应用的全局状态
 */
public class GlobalInfo {

    /**
     * This starts as an empty User rather than null, and clearCache resets it to an empty User.
     */
    public static User user = new User();
    /**
     * members and clocks are cleared in place on logout, so other holders of these lists see them
     * empty. user and sleepConfig are replaced with new objects instead.
     */
    public static ArrayList<User> members = new ArrayList<User>();
    public static ArrayList<SceneAlarmClock> clocks = new ArrayList<SceneAlarmClock>();

    public static VersionInfo appVerInfo = new VersionInfo();
    /**
     * Keyed by device type and read or written only through the synchronized getDeviceVersion.
     * clearCache does not touch it.
     */
    private static Map<Short, VersionInfo> deviceVersions = new HashMap<Short, VersionInfo>();

    public static SleepConfig sleepConfig = new SleepConfig();
    /**
     * This is null until something sets it, and clearCache sets it back to null.
     */
    public static NoxWorkMode noxWorkMode;
    /**
     * 当前播放的喜马拉雅专辑
     */
    public static Album sCurPlayingAlbum;

    /**
     * 登录返回的系统开关
     */
    public static String sleepSystem;
    public static String chunyu;
    public static String smplan;
    public static String xmly;

    public static boolean isStartSleepAidFromPhone;
    public static boolean isMonitorDeviceWorking;
    public static boolean isCloseMusicFromGesture;
    public static boolean isGestureChangeMusic;
    public static boolean isPressCentralKey;
    public static boolean APP_IS_UPGRADE;
    public static boolean BLE_DEVICE_UPGRADING;
    public static boolean isFirstLogin;
    public static boolean logFlag;
    public static boolean mHaveNewFriendRequest;
    public static boolean mClickedCloseUpdate;
    public static boolean allowPhoneNetWorkPlayMusic;
    public static boolean mStop;
    public static boolean mStart;
    public static boolean mIsMuiscRunnging;
    public static boolean isPlayClockMusic;
    public static boolean mNoStartAlarmShow;
    public static boolean mIsLightOpen;
    public static boolean isStartSleepFromNox;
    public static boolean isNox2WStartMusicFromPhone;
    /**
     * Of these flags and counters, clearCache resets only mUnReadMessage and
     * mHaveNewFriendRequest.
     */
    public static int mUnReadMessage;

    private static boolean sSceneStatus;
    private static boolean sSceneAutoStart;
    /**
     * This starts at 1, not the offline value 0. Like sPhoneAlarmValid and sShowReportResult,
     * clearCache does not reset it.
     */
    private static int sSleepHelperDeviceLineState = 1;
    private static boolean sPhoneAlarmValid = true;
    private static boolean sShowReportResult;

    /**
     * 睡眠设置
     */
    public static class SleepConfig {
        /**
         * 睡眠提醒
         */
        public AutoStartClock sleepRemind = new AutoStartClock();
    }

    public static void setCurrentUser(User u) {
        user = u;
    }

    /**
     * 退出登录时清除
     */
    public static void clearCache() {
        user = new User();
        members.clear();
        clocks.clear();
        sleepConfig = new SleepConfig();
        noxWorkMode = null;
        sCurPlayingAlbum = null;
        sSceneStatus = false;
        sSceneAutoStart = false;
        mUnReadMessage = 0;
        mHaveNewFriendRequest = false;
    }

    /**
     * 每种设备一份版本信息, 不会为空
     */
    public static synchronized VersionInfo getDeviceVersion(short deviceType) {
        // The short is boxed to a Short for both get and put, so lookups match stored keys. The
        // entry is created on first request and kept, so later callers get the same instance and
        // see each other's edits.
        VersionInfo info = deviceVersions.get(deviceType);
        if (info == null) {
            info = new VersionInfo();
            info.deviceType = deviceType;
            deviceVersions.put(deviceType, info);
        }
        return info;
    }

    public static boolean getSceneStatus() {
        return sSceneStatus;
    }

    public static void setSceneStatus(boolean status) {
        sSceneStatus = status;
    }

    public static boolean isSceneAutoStart() {
        return sSceneAutoStart;
    }

    public static void setSceneAutoStart(boolean autoStart) {
        sSceneAutoStart = autoStart;
    }

    /**
     * 助眠设备在线状态, 0 离线
     */
    public static int getsSleepHelperDeviceLineState() {
        return sSleepHelperDeviceLineState;
    }

    public static void setsSleepHelperDeviceLineState(int state) {
        sSleepHelperDeviceLineState = state;
    }

    public static boolean isPhoneAlarmValid() {
        return sPhoneAlarmValid;
    }

    public static void setPhoneAlarmValid(boolean valid) {
        sPhoneAlarmValid = valid;
    }

    public static boolean isShowReportResult() {
        return sShowReportResult;
    }

    public static void setShowReportResult(boolean show) {
        sShowReportResult = show;
    }

    /**
     * 是否开放喜马拉雅
     */
    public static boolean isXmly() {
        return isOpen(xmly);
    }

    /** 登录返回的系统开关: "1" 或 "true" 为开 */
    public static boolean isOpen(String flag) {
        // "TRUE" and "1" count as open; "yes", "0" and null count as closed. equalsIgnoreCase
        // returns false for null rather than throwing.
        return "true".equalsIgnoreCase(flag) || "1".equals(flag);
    }

    /**
     * 从本地缓存的设备音乐列表("music_类型_语言")中查找音乐, 没有返回 null
     */
    public static SleepMusic getMusic(short deviceType, int id, Music.MusicType musicType) {
        // Only the bare language code is used, so zh-CN and zh-TW share one cache. Device type 1
        // in English reads key "music_1_en".
        String lan = Locale.getDefault().getLanguage();
        String json = SPUtils.get("music_" + deviceType + "_" + lan, "");
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        // The first entry whose id matches wins. A null parse result, an empty list or no match
        // all give null.
        ArrayList<SleepMusic> list = JsonParser.parseMusic(musicType, json);
        if (list != null) {
            for (SleepMusic music : list) {
                if (music.id == id) {
                    return music;
                }
            }
        }
        return null;
    }
}

/*
 * Static state and helpers for the sleep scene (id 100). Server replies are parsed into
 * User.scenes, the private sSceneConfigs list and the shared alarm list, and each is also saved
 * per user so that loadLocal can restore it offline. Role queries such as aid() and monitor() look
 * up scene 100 on every call, so they follow the latest parsed scenes. Merging configs rebuilds
 * User.sleepHelperConfigs for the current sleep-aid device, so scenes must be replaced before
 * configs are merged, as parseSceneData does. postConfig and getClockInfos block on the network.
 */
package com.renledex.xiangshui.scenes.utils;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.renledex.xiangshui.R;
import com.renledex.xiangshui.SleepaceApplication;
import com.renledex.xiangshui.common.bean.AllSceneMusicData;
import com.renledex.xiangshui.common.bean.SceneItem;
import com.renledex.xiangshui.common.bean.Summary;
import com.renledex.xiangshui.common.bean.User;
import com.renledex.xiangshui.common.db.SummaryDao;
import com.renledex.xiangshui.common.server.DayServer;
import com.renledex.xiangshui.devicemanager.AutoStartClock;
import com.renledex.xiangshui.devicemanager.Device;
import com.renledex.xiangshui.devicemanager.DeviceType;
import com.renledex.xiangshui.devicemanager.Music;
import com.renledex.xiangshui.devicemanager.SleepSceneConfig;
import com.renledex.xiangshui.devicemanager.interfs.INoxManager;
import com.renledex.xiangshui.devicemanager.manager.CentralManager;
import com.renledex.xiangshui.devicemanager.manager.DeviceManager;
import com.renledex.xiangshui.devicemanager.utils.AlarmUtils;
import com.renledex.xiangshui.reports.bean.DataBean;
import com.renledex.xiangshui.scenes.HomeFragment;
import com.renledex.xiangshui.scenes.bean.SceneAlarmClock;
import com.renledex.xiangshui.scenes.bean.SceneBase;
import com.renledex.xiangshui.scenes.bean.SceneConfigBase;
import com.renledex.xiangshui.scenes.bean.SceneConfigMilky;
import com.renledex.xiangshui.scenes.bean.SceneConfigNox;
import com.renledex.xiangshui.scenes.bean.SceneSleep;
import com.renledex.xiangshui.utils.DialogUtil;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.JsonParser;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.SPUtils;
import com.renledex.xiangshui.utils.SleepUtil;
import com.renledex.xiangshui.utils.ThreadUtils;
import com.renledex.xiangshui.utils.configs.WebUrlConfig;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 场景工具，主要是睡眠场景(100)：场景中的监测/助眠/闹钟设备、助眠配置、闹钟，及其解析和本地保存。
 * 场景信息接口(URL_SCENE_INFO、URL_SCENE_UPDATE、URL_COMPOSITE)的data为
 * {"scenes":[场景], "configs":[助眠配置], "clocks":[闹钟](可无)}，字段名同SceneBase、SceneConfigNox、SceneAlarmClock
 */
public class SceneUtils {
    private static final String TAG = SceneUtils.class.getSimpleName();

    public static final String KEY_SP_IS_FIRST_CLICK_SLEEP_SCENE = "key_sp_is_first_click_sleep_scene";
    public static final String KEY_SP_ADD_NEW_DEVICE = "key_sp_add_new_device";
    public static final String KEY_SP_IS_FIRST_IN_SCENE = "key_sp_is_first_in_scene";
    public static final String KEY_SP_IS_FIRSR_IN_RESTON_WAVE = "key_sp_is_first_in_reston_wave";
    public static final String KEY_SP_IS_FIRST_IN_START_SLEEP = "key_sp_is_first_in_start_sleep";
    public static final String KEY_SP_NOX2_ALARM_TIME = "key_sp_nox2_alarm_time_";

    private static final String KEY_SCENES = "sp_key_scene_infos";
    private static final String KEY_SCENE_CONFIGS = "sp_key_scene_configs";
    private static final String KEY_EW201W_ALARM = "sp_key_ew201w_alarm";
    private static final int SCENE_SLEEP = 100;
    /**
     * One shared instance with a fixed date pattern, so JSON saved locally parses back under the
     * same rules.
     */
    private static final Gson GSON = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();

    /** 场景中助眠设备的配置 */
    private static List<SceneConfigBase> sSceneConfigs = new ArrayList<SceneConfigBase>();

    // ---------------- 设备与角色 ----------------

    public static CentralManager getCenteralManager(Context context, int sceneId) {
        return CentralManager.getInstance(context, sceneId);
    }

    private static SceneBase findScene(int sceneId) {
        // Loops over a copy of the shared scene list; the first scene with a matching id wins.
        for (SceneBase scene : new ArrayList<SceneBase>(User.scenes)) {
            if (scene.sceneId == sceneId) {
                return scene;
            }
        }
        return null;
    }

    /** 监测设备类型，-1为手机或无 */
    public static short getMonitorDeviceType(int sceneId) {
        SceneBase scene = findScene(sceneId);
        // A scene that is not loaded reports -1, the same value as the phone or no device.
        return scene == null ? -1 : scene.getMonitorDeviceType();
    }

    public static String getMonitorDeviceId(int sceneId) {
        SceneBase scene = findScene(sceneId);
        return scene == null ? null : scene.getMonitorDeviceId();
    }

    /** 助眠设备类型，-1为手机(无助眠设备) */
    public static short getSleepHelpDeviceType(int sceneId) {
        SceneBase scene = findScene(sceneId);
        return scene == null ? -1 : scene.getSleepAidDeviceType();
    }

    /** 闹钟设备类型，-1为无 */
    public static short getAlarmDeviceType(int sceneId) {
        SceneBase scene = findScene(sceneId);
        return scene == null ? -1 : scene.getAlarmDeviceType();
    }

    public static Device getDevice(short deviceType) {
        // The phone device is built lazily, the first time type -1 is requested.
        if (deviceType == -1 && GlobalInfo.user.phoneDevice == null) {
            initPhoneDevice();
        }
        return GlobalInfo.user.getDevice(deviceType);
    }

    /** 按设备id查找，手机的id为用户id */
    public static Device getDevice(String deviceId) {
        for (Device device : GlobalInfo.user.getDevices()) {
            if (device.deviceId != null && device.deviceId.equals(deviceId)) {
                return device;
            }
        }
        // Falls back to the phone, whose id is the user id as text; a null or unknown id gives
        // null.
        if (String.valueOf(GlobalInfo.user.getUserId()).equals(deviceId)) {
            return getDevice((short) -1);
        }
        return null;
    }

    /** 能做监测的设备(副本，不含手机) */
    public static ArrayList<Device> getAllMonitorDevices() {
        ArrayList<Device> list = new ArrayList<Device>();
        for (Device device : GlobalInfo.user.getDevices()) {
            if (device.isMonitor) {
                list.add(device);
            }
        }
        return list;
    }

    /** 能做助眠的设备(副本，不含手机) */
    public static ArrayList<Device> getAllSleepHelperDevices() {
        ArrayList<Device> list = new ArrayList<Device>();
        for (Device device : GlobalInfo.user.getDevices()) {
            if (device.isHelper) {
                list.add(device);
            }
        }
        return list;
    }

    public static List<Short> getAllSleepHelperDeviceType() {
        List<Short> types = new ArrayList<Short>();
        for (Device device : getAllSleepHelperDevices()) {
            types.add(device.deviceType);
        }
        return types;
    }

    public static boolean isSleepHelperDevice(short deviceType) {
        return DeviceType.isSleepHelperDevice(deviceType);
    }

    /** 建立手机这个设备(类型-1，id为用户id) */
    public static void initPhoneDevice() {
        // The phone can take all three roles.
        Device phone = new Device();
        phone.deviceType = -1;
        phone.deviceId = String.valueOf(GlobalInfo.user.getUserId());
        phone.deviceName = SleepaceApplication.getInstance().getString(R.string.phone_name);
        phone.productName = phone.deviceName;
        phone.iconRes = SleepUtil.getDeviceIconByType((short) -1);
        phone.isMonitor = true;
        phone.isHelper = true;
        phone.isWakupor = true;
        GlobalInfo.user.phoneDevice = phone;
    }

    private static final Comparator<Device> ORDER = new Comparator<Device>() {
        @Override
        public int compare(Device d1, Device d2) {
            // Ascending by order.
            return d1.order - d2.order;
        }
    };

    /** 按设备的order排序(原列表排序后返回) */
    public static ArrayList<Device> sort(ArrayList<Device> devices) {
        // Sorts the given list in place and returns the same list.
        Collections.sort(devices, ORDER);
        return devices;
    }

    /** 按设备的order排序，手机放最后(原列表排序后返回) */
    public static ArrayList<Device> sort2(ArrayList<Device> devices) {
        Collections.sort(devices, new Comparator<Device>() {
            @Override
            public int compare(Device d1, Device d2) {
                // Example: phone (order 0), A (order 2) and B (order 1) sort to B, A, phone.
                if ((d1.deviceType == -1) != (d2.deviceType == -1)) {
                    return d1.deviceType == -1 ? 1 : -1;
                }
                return ORDER.compare(d1, d2);
            }
        });
        return devices;
    }

    // ---------------- 场景中有哪些设备 ----------------

    private static short aid() {
        // aid and monitor always read scene 100 and rescan the scene list on each call.
        return getSleepHelpDeviceType(SCENE_SLEEP);
    }

    private static short monitor() {
        return getMonitorDeviceType(SCENE_SLEEP);
    }

    public static boolean hasNox() {
        return DeviceType.isNox(aid());
    }

    public static boolean hasNox1() {
        return DeviceType.isNox1(aid());
    }

    public static boolean hasNox2B() {
        return DeviceType.isNox2B(aid());
    }

    public static boolean hasNox2W() {
        return DeviceType.isNox2W(aid());
    }

    public static boolean hasNoxSab() {
        return DeviceType.isNoxSaB(aid());
    }

    public static boolean hasNoxSaw() {
        return DeviceType.isNoxSaW(aid());
    }

    public static boolean hasEW201W() {
        return DeviceType.isEW201W(aid());
    }

    public static boolean hasRestOn() {
        return DeviceType.isReston(monitor());
    }

    public static boolean hasSleepDot() {
        return DeviceType.isSleepDot(monitor());
    }

    public static boolean hasSleepDotB502T() {
        // Compares against the raw types 16 and 17 instead of a DeviceType check.
        return monitor() == 16 || monitor() == 17;
    }

    public static boolean hasZ400T() {
        return DeviceType.isZ4(monitor());
    }

    public static boolean hasPillow() {
        return DeviceType.isPillow(monitor());
    }

    public static boolean hasHeartBreathDevice() {
        return DeviceType.isHeartBreathDevice(monitor());
    }

    public static boolean hasBleMonitorDevice() {
        return DeviceType.isMonitorDevice(monitor()) && DeviceType.isBleDevice(monitor());
    }

    /** 场景中是否有该类型的设备(监测、助眠或闹钟) */
    public static boolean hasDevice(int sceneId, short deviceType) {
        // Same test as SceneSleep.hasDevice, but it works for any scene id and gives false when
        // the scene is not loaded.
        SceneBase scene = findScene(sceneId);
        return scene != null && (scene.getMonitorDeviceType() == deviceType
                || scene.getSleepAidDeviceType() == deviceType || scene.getAlarmDeviceType() == deviceType);
    }

    /**
     * Both report type -1: an empty monitor id means there is no monitor, and a set id means the
     * phone monitors.
     */
    public static boolean isMonitorDeviceNull() {
        return monitor() == -1 && TextUtils.isEmpty(getMonitorDeviceId(SCENE_SLEEP));
    }

    public static boolean isMonitorDevicePhone() {
        return monitor() == -1 && !TextUtils.isEmpty(getMonitorDeviceId(SCENE_SLEEP));
    }

    /** 睡眠点当前是否在其自动监测时间内 */
    public static boolean isInSleepdotRange(Device device) {
        // Only a sleep dot with an enabled (flag 1) auto-start schedule can be in range.
        if (device == null || !DeviceType.isSleepDot(device.deviceType) || device.autoStart == null
                || device.autoStart.flag != 1) {
            return false;
        }
        AutoStartClock clock = device.autoStart;
        Calendar day = Calendar.getInstance();
        // Times are minutes since midnight. Example: 22:00-08:00 gives start 1320 and end 480; at
        // 02:00 (120) the window is open, and the previous day's weekday bit is checked. Equal
        // start and end never match.
        int now = day.get(Calendar.HOUR_OF_DAY) * 60 + day.get(Calendar.MINUTE);
        int start = clock.startHour * 60 + clock.startMinute;
        int end = clock.endHour * 60 + clock.endMinute;
        boolean inTime;
        if (start <= end) {
            inTime = now >= start && now < end;
        } else {
            // 跨夜：凌晨部分属于前一天的监测
            inTime = now >= start || now < end;
            if (now < end) {
                day.add(Calendar.DATE, -1);
            }
        }
        // weekday按位表示，bit0为周一
        int weekIndex = (day.get(Calendar.DAY_OF_WEEK) + 5) % 7;
        return inTime && (clock.weekday == 0 || ((clock.weekday >> weekIndex) & 1) == 1);
    }

    /** 场景中睡眠点的监测时间，如"22:00-08:00" */
    public static String getSleepdotRange() {
        // Empty when the monitor device or its schedule is absent.
        Device device = getDevice(monitor());
        if (device == null || device.autoStart == null) {
            return "";
        }
        AutoStartClock clock = device.autoStart;
        // Locale.US keeps the digits ASCII whatever the device language is.
        return String.format(Locale.US, "%02d:%02d-%02d:%02d", clock.startHour, clock.startMinute, clock.endHour, clock.endMinute);
    }

    /** 睡眠theme中的专辑(首页专辑或全部专辑)是否有该专辑 */
    public static boolean isSleepaceAlbum(long albumId) {
        // Checks copies of the two static album lists and returns on the first albumId match.
        for (SceneItem item : new ArrayList<SceneItem>(HomeFragment.sceneItems)) {
            if (item.albumId == albumId) {
                return true;
            }
        }
        for (AllSceneMusicData item : new ArrayList<AllSceneMusicData>(JsonParser.allSceneMusicData)) {
            if (item.albumId == albumId) {
                return true;
            }
        }
        return false;
    }

    // ---------------- 场景和配置 ----------------

    /** 场景，睡眠场景(100)不存在时新建 */
    public static SceneBase getScene(int sceneId) {
        SceneBase scene = findScene(sceneId);
        // Only scene 100 is created on demand and added to User.scenes; any other unknown id gives
        // null.
        if (scene == null && sceneId == SCENE_SLEEP) {
            scene = new SceneSleep();
            User.scenes.add(scene);
        }
        return scene;
    }

    /**
     * Uses the shared date format, as the local copies and the scene update do.
     */
    public static String toJson(SceneBase scene) {
        return GSON.toJson(scene);
    }

    /** 解析场景信息接口的返回，status为0时保存并返回true */
    public static boolean parseSceneInfos(String res) {
        LogUtil.log(TAG + " parseSceneInfos res:" + res);
        // Any exception, including a reply that is not JSON or has no data, yields false. The
        // status check runs before anything is stored.
        try {
            JSONObject json = new JSONObject(res);
            if (json.optInt("status", -1) != 0) {
                return false;
            }
            parseSceneData(json.optJSONObject("data"));
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /** 解析复合接口(URL_COMPOSITE)的返回：场景、助眠配置和闹钟 */
    public static boolean parseCompositeInfo(String res) {
        // The composite reply has the same shape, so it shares the scene parser.
        return parseSceneInfos(res);
    }

    private static void parseSceneData(JSONObject data) throws JSONException {
        JSONArray scenes = data.optJSONArray("scenes");
        // An absent scenes array keeps the current scenes. A present one replaces them and is
        // saved before the configs are merged, so aid() already reflects the new sleep-aid device.
        if (scenes != null) {
            List<SceneBase> list = parseScenes(scenes);
            User.scenes.clear();
            User.scenes.addAll(list);
            sceneInitLocal(User.scenes);
        }
        JSONArray configs = data.optJSONArray("configs");
        if (configs != null) {
            sSceneConfigs = parseConfigs(configs);
        }
        // Runs even without a configs array, so User.sleepHelperConfigs is rebuilt for the scenes
        // just loaded.
        sceneConfigInitLocal(sSceneConfigs);
        JSONArray clocks = data.optJSONArray("clocks");
        if (clocks != null) {
            initClocks(clocks);
        }
    }

    private static List<SceneBase> parseScenes(JSONArray array) throws JSONException {
        List<SceneBase> list = new ArrayList<SceneBase>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject obj = array.getJSONObject(i);
            // Scene 100 becomes a SceneSleep so that hasDevice is available on it; other scenes
            // stay SceneBase.
            Class<? extends SceneBase> clazz = obj.optInt("sceneId") == SCENE_SLEEP ? SceneSleep.class : SceneBase.class;
            list.add(GSON.fromJson(obj.toString(), clazz));
        }
        return list;
    }

    private static List<SceneConfigBase> parseConfigs(JSONArray array) throws JSONException {
        List<SceneConfigBase> list = new ArrayList<SceneConfigBase>();
        for (int i = 0; i < array.length(); i++) {
            // Every config is parsed as SceneConfigNox, whatever its device type, and the cast in
            // getSleepSceneConfig relies on this.
            list.add(GSON.fromJson(array.getJSONObject(i).toString(), SceneConfigNox.class));
        }
        return list;
    }

    /** 把场景保存到本地(离线登录时读取) */
    public static void sceneInitLocal(List<SceneBase> scenes) {
        // Stored per user and read back by loadLocal.
        SPUtils.saveWithUserId(KEY_SCENES, GSON.toJson(scenes));
    }

    /**
     * 更新助眠配置：列表中的SceneConfigBase替换同场景同设备类型的配置(或加入)，
     * 然后重建User.sleepHelperConfigs(当前助眠设备的配置)并保存到本地
     */
    public static void sceneConfigInitLocal(List<?> configs) {
        // Example: stored [A(100,1), B(100,2)] merged with [A2(100,1)] gives [B, A2]. Items that
        // are not SceneConfigBase are skipped. Passing sSceneConfigs itself keeps each (scene,
        // type) pair once, with the later duplicate winning, though the order may change.
        List<SceneConfigBase> merged = new ArrayList<SceneConfigBase>(sSceneConfigs);
        for (Object item : configs) {
            if (!(item instanceof SceneConfigBase)) {
                continue;
            }
            SceneConfigBase config = (SceneConfigBase) item;
            for (int i = merged.size() - 1; i >= 0; i--) {
                if (merged.get(i).sceneId == config.sceneId && merged.get(i).deviceType == config.deviceType) {
                    merged.remove(i);
                }
            }
            merged.add(config);
        }
        sSceneConfigs = merged;
        // Cleared and refilled in place; a config that fails to convert is left out.
        User.sleepHelperConfigs.clear();
        short aidType = aid();
        for (SceneConfigBase config : merged) {
            if (config.deviceType == aidType) {
                try {
                    User.sleepHelperConfigs.add(JsonParser.parseSleepHelperConfig(new JSONObject(GSON.toJson(config))));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        // The whole merged list is saved, not just the entries passed in.
        SPUtils.saveWithUserId(KEY_SCENE_CONFIGS, GSON.toJson(merged));
    }

    /** 读取本地保存的场景、助眠配置和闹钟(离线登录) */
    public static void loadLocal() {
        try {
            String scenes = SPUtils.getWithUserId(KEY_SCENES, "");
            // Empty stored values keep what is in memory. A JSON error skips the rest of this
            // block, including the config merge.
            if (!TextUtils.isEmpty(scenes)) {
                List<SceneBase> list = parseScenes(new JSONArray(scenes));
                User.scenes.clear();
                User.scenes.addAll(list);
            }
            String configs = SPUtils.getWithUserId(KEY_SCENE_CONFIGS, "");
            if (!TextUtils.isEmpty(configs)) {
                sSceneConfigs = parseConfigs(new JSONArray(configs));
            }
            sceneConfigInitLocal(sSceneConfigs);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Alarms are reloaded from local storage in every case, refilling the shared list in
        // place.
        List<SceneAlarmClock> alarms = User.getSceneConfigAlarmArrayList();
        alarms.clear();
        alarms.addAll(AlarmUtils.alarmGetLocal());
    }

    /** 首页当前助眠设备的默认专辑 */
    public static SceneItem getDefaultSceneItem() {
        // A default of 0 means no saved choice. Example: a saved id that matches the third item
        // returns that item, even if the first item has defaultAlbumStatus 1. With no match, the
        // first default item is returned, or null.
        long albumId = SPUtils.getWithUserId("default_album_id_" + aid(), 0L);
        SceneItem defaultItem = null;
        for (SceneItem item : new ArrayList<SceneItem>(HomeFragment.sceneItems)) {
            if (albumId != 0 && item.albumId == albumId) {
                return item;
            }
            if (defaultItem == null && item.defaultAlbumStatus == 1) {
                defaultItem = item;
            }
        }
        return defaultItem;
    }

    /** 场景中助眠设备的配置，没有时新建一份 */
    public static SceneConfigBase getSceneSleepHelperConfig(int sceneId, short deviceType) {
        // Returns the stored object itself, so edits to it change the shared config. A new config
        // gets aiding time 45 and is added to memory only; it is saved the next time
        // sceneConfigInitLocal runs.
        for (SceneConfigBase config : sSceneConfigs) {
            if (config.sceneId == sceneId && config.deviceType == deviceType) {
                return config;
            }
        }
        SceneConfigNox config = new SceneConfigNox();
        config.sceneId = sceneId;
        config.deviceType = deviceType;
        config.setAidingTime((byte) 45);
        List<SceneConfigBase> list = new ArrayList<SceneConfigBase>(sSceneConfigs);
        list.add(config);
        sSceneConfigs = list;
        return config;
    }

    public static SleepSceneConfig getSleepSceneConfig() {
        return getSleepSceneConfig(aid(), monitor());
    }

    public static SleepSceneConfig getSleepSceneConfig(short sleepHelperDeviceType) {
        return getSleepSceneConfig(sleepHelperDeviceType, monitor());
    }

    /**
     * 由助眠配置生成开始场景/助眠用的配置：智能停止、助眠时长、灯光和香薰，音乐为当前助眠专辑
     */
    public static SleepSceneConfig getSleepSceneConfig(short sleepHelperDeviceType, short monitorDeviceType) {
        SleepSceneConfig config = new SleepSceneConfig();
        SceneConfigBase base = getSceneSleepHelperConfig(SCENE_SLEEP, sleepHelperDeviceType);
        config.sleepAidSmartFlag = base.getSmartStopFlag();
        config.sleepAidCountTime = base.getAidingTime();
        if (DeviceType.isNox(sleepHelperDeviceType)) {
            // The cast depends on every stored config being a SceneConfigNox, as both parseConfigs
            // and the fallback above create.
            SceneConfigNox nox = (SceneConfigNox) base;
            config.light = nox.getNoxLight();
            // An aroma flag other than 1 means closed; otherwise the stored speed value is mapped.
            config.aromatherapySpeed = nox.getAromaFlag() == 1 ? INoxManager.AromatherapySpeed.fromValue(nox.getAromaSpeed())
                    : INoxManager.AromatherapySpeed.CLOSE;
        }
        // The music is whatever album the scene-100 central manager currently holds.
        config.music = getCenteralManager(SleepaceApplication.getInstance(), SCENE_SLEEP).getCurSleepAidAlbumMusic();
        LogUtil.log(TAG + " getSleepSceneConfig helper:" + sleepHelperDeviceType + ",monitor:" + monitorDeviceType + ",config:" + config);
        return config;
    }

    /** 保存睡眠点在场景中的自动监测时间 */
    public static void initMonitorMilky(SceneConfigMilky milky) {
        Device device = getDevice(milky.getDeviceId());
        if (device == null) {
            return;
        }
        // Replaces the device's schedule with a new clock; the end fields are narrowed to byte.
        AutoStartClock clock = new AutoStartClock();
        clock.flag = milky.flag;
        clock.weekday = milky.weekday;
        clock.startHour = milky.startHour;
        clock.startMinute = milky.startMinute;
        clock.endHour = (byte) milky.endHour;
        clock.endMinute = (byte) milky.endMinute;
        device.autoStart = clock;
    }

    /**
     * 监测设备为睡眠点(没有Nox)时，场景状态跟随睡眠点的监测时间。进入监测时间时返回true
     */
    public static boolean initSleepDotSceneStatus() {
        // Returns true only on the change into the window. Leaving the window sets the status to
        // false and returns false, and so does no change.
        if (!hasSleepDot() || hasNox()) {
            return false;
        }
        boolean inRange = isInSleepdotRange(getDevice(monitor()));
        if (inRange == GlobalInfo.getSceneStatus()) {
            return false;
        }
        GlobalInfo.setSceneStatus(inRange);
        return inRange;
    }

    /** 把场景的运行状态上传到服务器 */
    public static void updateSceneStatus() {
        final SceneBase scene = getScene(SCENE_SLEEP);
        // The status is set at once. The upload runs on a worker thread, and its reply is ignored.
        scene.status = GlobalInfo.getSceneStatus() ? 1 : 0;
        ThreadUtils.executeNormalTask(new Runnable() {
            @Override
            public void run() {
                HashMap<String, Object> args = new HashMap<String, Object>();
                args.put("scene", toJson(scene));
                NetUtils.post(WebUrlConfig.URL_SCENE_UPDATE, args);
            }
        });
    }

    /**
     * Nox1能否操作：需有网络、Nox1在线；放音乐时不能是喜马拉雅的在线音乐。不能时提示并返回false
     */
    public static boolean checkNoxStatus(Activity activity, Music music, boolean isLightOrAroma) {
        // The checks run in order and stop at the first failure, each showing its own tip; when
        // the sleep-aid device is not a Nox1, the method always returns true.
        if (!hasNox1()) {
            return true;
        }
        if (!NetUtils.isNetworkConnected(activity)) {
            DialogUtil.showTips(activity, R.string.net_failed_try_layter);
            return false;
        }
        if (GlobalInfo.getsSleepHelperDeviceLineState() == 0) {
            DialogUtil.showTips(activity, R.string.nox1_connect_fail);
            return false;
        }
        if (!isLightOrAroma && music != null && music.isXMLYMusic()) {
            DialogUtil.showTips(activity, R.string.Nox1_no_xmla_detail2);
            return false;
        }
        return true;
    }

    public static boolean configNox(SceneConfigNox config) {
        return postConfig(WebUrlConfig.URL_SCENE_CONFIG_NOX, config);
    }

    public static boolean configNoxSa(SceneConfigNox config) {
        return postConfig(WebUrlConfig.URL_SCENE_CONFIG_NOXSA, config);
    }

    /** 手机助眠的配置 */
    public static boolean configPhone(SceneConfigBase config) {
        return postConfig(WebUrlConfig.URL_SCENE_CONFIG_PHONE, config);
    }

    /** 把助眠配置的各字段作为参数保存到服务器(阻塞) */
    private static boolean postConfig(String url, SceneConfigBase config) {
        HashMap<String, Object> args = new HashMap<String, Object>();
        // Each top-level field is sent as its string form, so configs must serialize to
        // primitives. Gson leaves null fields out by default.
        for (Map.Entry<String, JsonElement> entry : GSON.toJsonTree(config).getAsJsonObject().entrySet()) {
            args.put(entry.getKey(), entry.getValue().getAsString());
        }
        String res = NetUtils.post(url, args);
        LogUtil.log(TAG + " postConfig url:" + url + ",args:" + args + ",res:" + res);
        try {
            // A null or non-JSON reply throws here and gives false.
            return new JSONObject(res).optInt("status", -1) == 0;
        } catch (Exception e) {
            return false;
        }
    }

    // ---------------- 闹钟 ----------------

    /** 从服务器取场景闹钟(阻塞) */
    public static boolean getClockInfos() {
        HashMap<String, Object> args = new HashMap<String, Object>();
        args.put("sceneId", SCENE_SLEEP);
        String res = NetUtils.post(WebUrlConfig.URL_SCENE_ALARM_GET, args);
        LogUtil.log(TAG + " getClockInfos res:" + res);
        try {
            JSONObject json = new JSONObject(res);
            if (json.optInt("status", -1) != 0) {
                return false;
            }
            JSONArray clocks = json.optJSONArray("data");
            // A reply without data counts as an empty list, which can still create the default
            // phone alarm below.
            initClocks(clocks == null ? new JSONArray() : clocks);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private static void initClocks(JSONArray array) throws JSONException {
        List<SceneAlarmClock> list = new ArrayList<SceneAlarmClock>();
        boolean hasPhoneAlarm = false;
        for (int i = 0; i < array.length(); i++) {
            SceneAlarmClock alarm = GSON.fromJson(array.getJSONObject(i).toString(), SceneAlarmClock.class);
            if (alarm.musicFrom == null) {
                // 闹钟列表和更新提交的是 musicFrom.value(数值)
                alarm.musicFrom = Music.MusicFrom.value2From((byte) array.getJSONObject(i).optInt("musicFrom"));
            }
            // 添加和编辑提交的是 aromaFlag(香薰速度的数值)
            alarm.aromatherapySpeed = INoxManager.AromatherapySpeed.fromValue((byte) array.getJSONObject(i).optInt("aromaFlag"));
            if (alarm.musicFromConfig == null) {
                // A server alarm without a music config gets one built from musicSeqid; the config
                // type depends on whether its source is isXMLYMusic.
                alarm.musicFromConfig = Music.isXMLYMusic(alarm.musicFrom) ? new Music.MusicFromConfigXMLASingle(alarm.musicSeqid)
                        : new Music.MusicFromConfigLocalOther(alarm.musicSeqid);
            }
            list.add(alarm);
            // Tracks whether any alarm belongs to the phone (device type -1).
            hasPhoneAlarm |= alarm.deviceType == -1;
        }
        // 没有助眠设备(只有手机)时，建立手机的默认闹钟(先存到服务器)
        if (!hasPhoneAlarm && getAllSleepHelperDevices().isEmpty()) {
            SceneAlarmClock phoneAlarm = new SceneAlarmClock();
            phoneAlarm.initPhoneDefaultAlarm();
            phoneAlarm = DeviceManager.alarmAddHttp(phoneAlarm);
            // 1次性闹钟(weekday 0): 有了服务器的 seqid 后保存响铃时间
            phoneAlarm.saveOnceAlarmTime(SleepaceApplication.getInstance().mSp);
            // The new phone alarm goes first in the list.
            list.add(0, phoneAlarm);
        }
        List<SceneAlarmClock> alarms = User.getSceneConfigAlarmArrayList();
        // The shared list is refilled in place, so anyone holding it sees the new alarms; it is
        // then saved locally.
        alarms.clear();
        alarms.addAll(list);
        AlarmUtils.alarmInitLocal(alarms);
    }

    /** 全部场景闹钟(可修改) */
    public static List<SceneAlarmClock> getAllAlarms() {
        // The live shared list, not a copy.
        return User.getSceneConfigAlarmArrayList();
    }

    /** 某设备类型的闹钟 */
    public static ArrayList<SceneAlarmClock> getAlarmClocks(int sceneId, short deviceType) {
        ArrayList<SceneAlarmClock> list = new ArrayList<SceneAlarmClock>();
        // Filters a copy of the alarm list by device type into a new list.
        for (SceneAlarmClock alarm : new ArrayList<SceneAlarmClock>(getAllAlarms())) {
            if (alarm.deviceType == deviceType) {
                list.add(alarm);
            }
        }
        return list;
    }

    /** 某设备类型已打开的闹钟，最先响的在前 */
    public static ArrayList<SceneAlarmClock> getShowAlarm(int sceneId, short deviceType) {
        ArrayList<SceneAlarmClock> list = new ArrayList<SceneAlarmClock>();
        for (SceneAlarmClock alarm : getAlarmClocks(sceneId, deviceType)) {
            if (alarm.isOpen == SceneAlarmClock.FLAG_ENABLE) {
                list.add(alarm);
            }
        }
        // Sorted ascending by next ring time, which is computed again on each comparison.
        Collections.sort(list, new Comparator<SceneAlarmClock>() {
            @Override
            public int compare(SceneAlarmClock a1, SceneAlarmClock a2) {
                return Long.compare(nextRingTime(a1), nextRingTime(a2));
            }
        });
        return list;
    }

    /** 闹钟下次响的时间(ms) */
    private static long nextRingTime(SceneAlarmClock alarm) {
        long now = System.currentTimeMillis();
        Calendar cal = getCalendar(alarm.startHour, alarm.startMinute);
        // Example: an alarm enabled Monday to Friday at 07:00, checked on Friday at 08:00, skips
        // Friday (already past), Saturday and Sunday, and returns Monday 07:00. If no day
        // qualifies within 8 steps, the result is eight days after today.
        for (int i = 0; i < 8; i++) {
            if (cal.getTimeInMillis() > now && (alarm.isOnceAlarm() || alarm.isCurWeekDayEnable(cal.get(Calendar.DAY_OF_WEEK)))) {
                break;
            }
            cal.add(Calendar.DATE, 1);
        }
        return cal.getTimeInMillis();
    }

    /** 按id取闹钟的副本，没有时为null */
    public static SceneAlarmClock getAlarmClockById(long seqid) {
        for (SceneAlarmClock alarm : new ArrayList<SceneAlarmClock>(getAllAlarms())) {
            if (alarm.getSeqid() == seqid) {
                // Returns a new SceneAlarmClock built from the first match, not the list entry
                // itself.
                return new SceneAlarmClock(alarm);
            }
        }
        return null;
    }

    /** 唤醒灯的闹钟(存在设备和本地)，本地没有时为默认闹钟 */
    public static SceneAlarmClock getEW201WAlarm() {
        SceneAlarmClock alarm = GSON.fromJson(SPUtils.getWithUserId(KEY_EW201W_ALARM, ""), SceneAlarmClock.class);
        // Gson yields null for the empty default, so a default alarm for scene 100 is built, tied
        // to the type-30 device when one exists. It is not stored until localEW201WAlarm is
        // called.
        if (alarm == null) {
            alarm = new SceneAlarmClock();
            alarm.initEW201WDefaultAlarm();
            alarm.sceneId = SCENE_SLEEP;
            Device device = getDevice((short) 30);
            if (device != null) {
                alarm.deviceId = device.deviceId;
            }
        }
        return alarm;
    }

    public static void localEW201WAlarm(SceneAlarmClock alarm) {
        // Overwrites this user's single stored alarm.
        SPUtils.saveWithUserId(KEY_EW201W_ALARM, GSON.toJson(alarm));
    }

    public static int getAlarmCountByType(short deviceType) {
        // Counts the scene-100 alarms of that device type.
        return getAlarmClocks(SCENE_SLEEP, deviceType).size();
    }

    /** 今天的hour:minute(秒和毫秒为0) */
    public static Calendar getCalendar(int hour, int minute) {
        Calendar cal = Calendar.getInstance();
        // Calendar is lenient by default, so out-of-range values roll over; for example, hour 25
        // gives 01:00 tomorrow.
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minute);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal;
    }

    // ---------------- 数据 ----------------

    /** 当前用户最后一份报告，没有时为null */
    public static DataBean getLastReportData() {
        Summary summary = new SummaryDao().queryLastData(GlobalInfo.user.getUserId(), false);
        // Null when the user has no stored summary.
        if (summary == null) {
            return null;
        }
        return new DayServer().findDayData(summary, true, (byte) 0, GlobalInfo.user.gender);
    }

    /** 随机取一条首页Banner的温馨提示 */
    public static String getWarms(String bannerJson) {
        try {
            JSONArray tips = new JSONObject(bannerJson).optJSONObject("data").optJSONArray("sceneBannerWarmtips");
            // The index is floor(random × count): with 3 tips, 0.7 gives index 2. An empty list,
            // absent data or non-JSON text ends in the catch and returns "".
            return tips.getJSONObject((int) (Math.random() * tips.length())).optString("tips");
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
}

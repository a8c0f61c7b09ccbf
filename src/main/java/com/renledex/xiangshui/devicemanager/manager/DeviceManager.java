/*
 * Base for per-device managers. It keeps an ordered map of callbacks and their tags, fans data and
 * connection-state changes out to them, tracks connection and login state, and wraps the server
 * calls for scene alarms. getManager maps a device type to a manager singleton and hands it the
 * device, so all callers asking for that type share one manager holding the device passed in last.
 * Data sent through dataCallback gets the latest non-null registration tag as its sender when it
 * has none. An alarm request counts as done only when the reply's status is 0.
 */
package com.renledex.xiangshui.devicemanager.manager;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.renledex.xiangshui.devicemanager.BaseCallback;
import com.renledex.xiangshui.devicemanager.CONNECTION_STATE;
import com.renledex.xiangshui.devicemanager.CallbackData;
import com.renledex.xiangshui.devicemanager.Device;
import com.renledex.xiangshui.devicemanager.ble.BleDevice;
import com.renledex.xiangshui.devicemanager.interfs.IDeviceManager;
import com.renledex.xiangshui.devicemanager.utils.AlarmUtils;
import com.renledex.xiangshui.scenes.bean.SceneAlarmClock;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.configs.WebUrlConfig;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 设备管理基类: 回调注册与分发、连接状态、服务器闹钟。每台设备一个管理类，由 getManager 取得。
 */
public abstract class DeviceManager implements IDeviceManager {

    public enum ConnectType {
        BLE, TCP
    }

    /**
     * Shared cached pool, which CentralManager uses for scene start and stop; busy threads lead to
     * new threads rather than a queue.
     */
    public static final ExecutorService sTheadExecutor = Executors.newCachedThreadPool();

    /**
     * Created on first need and then shared by every BleDevice of unknown type.
     */
    private static BleManager sScanManager;

    protected final String TAG = getClass().getSimpleName();
    protected Context mContext;
    public ConnectType mConnectType;
    protected Device device;
    /**
     * 最近一次注册回调(或 setSender)的标识，本管理类发出的数据带上它
     */
    protected String sender;
    /**
     * Starts disconnected; in this class only onStateChangeCallBack changes it.
     */
    protected CONNECTION_STATE mConnectionState = CONNECTION_STATE.DISCONNECT;
    /**
     * Cleared whenever a stored state is anything other than CONNECTED.
     */
    protected boolean mIsLogin;
    /**
     * Maps callbacks to their tags in registration order, guarded by the map's own lock.
     */
    private final Map<BaseCallback, String> mCallbacks = new LinkedHashMap<>();

    protected DeviceManager() {
    }

    protected DeviceManager(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * 按设备类型取得该设备的管理类(每类一个实例)，并把 device 交给它。
     * 只设了类型的 BleDevice 用于扫描; 未知类型的 BleDevice 得到一个只能扫描连接的 BleManager，
     * 未知类型的 Device 得到 DemoTcp。device 为空时返回 null。
     */
    public static synchronized DeviceManager getManager(Context context, Device device) {
        if (device == null) {
            return null;
        }
        DeviceManager manager;
        // Several types share one manager class, and every call overwrites that singleton's
        // device, so the last device passed wins. For example, asking for type 1 and then type 3
        // leaves the RestonManager holding the type 3 device.
        switch (device.deviceType) {
            case -1:
                manager = AppManager.getInstance(context);
                break;
            case 2:
                manager = NoxManager.getInstance(context);
                break;
            case 1:
            case 9:
                manager = RestonManager.getInstance(context);
                break;
            case 3:
                manager = RestonManager.getInstance(context);
                break;
            case 22:
                manager = RestonZ4Manager.getInstance(context);
                break;
            case 10:
                manager = SleepDotManager.getInstance(context);
                break;
            case 16:
            case 17:
                manager = SleepDot502TManager.getInstance(context);
                break;
            case 11:
                manager = Nox2BManager.getInstance(context);
                break;
            case 12:
                manager = Nox2WManager.getInstance(context);
                break;
            case 23:
                manager = NoxSAWManager.getInstance(context);
                break;
            case 24:
                manager = NoxSABManager.getInstance(context);
                break;
            case 30:
                manager = EW201WManager.getInstance(context);
                break;
            default:
                // For unknown types, a BleDevice gets the shared scan manager and anything else
                // gets the DemoTcp singleton.
                if (device instanceof BleDevice) {
                    if (sScanManager == null) {
                        sScanManager = new BleManager(context);
                    }
                    manager = sScanManager;
                } else {
                    manager = DemoTcp.getInstance(context);
                }
                break;
        }
        // Runs on every lookup, including for an existing manager, which is how callers switch its
        // device.
        manager.setDevice(device);
        return manager;
    }

    /**
     * 回调都在调用线程上执行；没有 sender 的数据带上当前 sender
     */
    protected synchronized void dataCallback(CallbackData callbackData) {
        // Synchronized on the manager, so deliveries from different threads reach callbacks one at
        // a time. A null packet is dropped.
        if (callbackData == null) {
            return;
        }
        // Only data without a sender gets the current one, so a sender already set, for example by
        // CentralManager, is kept.
        if (callbackData.getSender() == null) {
            callbackData.setSender(sender);
        }
        for (BaseCallback callback : snapshot().keySet()) {
            callback.onDataCallback(callbackData);
        }
    }

    /**
     * 扫描状态只通知，不改变连接状态
     */
    protected void onStateChangeCallBack(CONNECTION_STATE state) {
        // SCANNING and STOP_SCAN are forwarded but leave mConnectionState alone. Any other state
        // is stored, and each stored state other than CONNECTED clears mIsLogin; for example,
        // CONNECTING after a login drops it.
        if (state != CONNECTION_STATE.SCANNING && state != CONNECTION_STATE.STOP_SCAN) {
            mConnectionState = state;
            if (state != CONNECTION_STATE.CONNECTED) {
                mIsLogin = false;
            }
        }
        LogUtil.log(TAG + " onStateChange:" + state);
        for (Map.Entry<BaseCallback, String> entry : snapshot().entrySet()) {
            // Each callback receives this manager and its own registered tag.
            entry.getKey().onStateChange(this, entry.getValue(), state);
        }
    }

    private Map<BaseCallback, String> snapshot() {
        // Dispatch iterates a copy, so a callback may register or unregister during delivery
        // without a ConcurrentModificationException.
        synchronized (mCallbacks) {
            return new LinkedHashMap<>(mCallbacks);
        }
    }

    @Override
    public void registCallBack(BaseCallback callback, String tag) {
        if (callback == null) {
            return;
        }
        synchronized (mCallbacks) {
            // A null callback is ignored above. Remove-then-put moves a re-registered callback to
            // the end of the order and updates its tag, and a non-null tag also becomes the
            // sender.
            mCallbacks.remove(callback);
            mCallbacks.put(callback, tag);
        }
        if (tag != null) {
            sender = tag;
        }
    }

    @Override
    public void unRegistCallBack(BaseCallback callback) {
        synchronized (mCallbacks) {
            mCallbacks.remove(callback);
        }
    }

    public String getSender() {
        return sender;
    }

    public Device getDevice() {
        return device;
    }

    public void setDevice(Device device) {
        this.device = device;
    }

    public short getDeviceType() {
        // Returns 0 without a device, so alarmGetHttp then asks for device type 0.
        return device == null ? 0 : device.deviceType;
    }

    public float getVersionCode() {
        return device == null ? 0 : device.versionCode;
    }

    @Override
    public CONNECTION_STATE getConnectionState() {
        return mConnectionState;
    }

    @Override
    public boolean isConnected() {
        return getConnectionState() == CONNECTION_STATE.CONNECTED;
    }

    @Override
    public void connectDevice() {
    }

    @Override
    public void disconnect() {
        // The base disconnect only reports DISCONNECT, which also stores that state and clears the
        // login flag.
        onStateChangeCallBack(CONNECTION_STATE.DISCONNECT);
    }

    @Override
    public void release() {
        // Drops callbacks only; the device, sender and connection state stay as they were.
        synchronized (mCallbacks) {
            mCallbacks.clear();
        }
    }

    @Override
    public void workModeGet() {
    }

    // ---------------- 服务器闹钟 ----------------

    private static Gson alarmGson() {
        // Date fields in the server's alarm JSON are parsed with this pattern.
        return new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
    }

    /**
     * 闹钟参数，同闹钟设置界面提交的字段
     */
    private static HashMap<String, Object> alarmArgs(SceneAlarmClock alarm) {
        HashMap<String, Object> args = new HashMap<>();
        // A seqid of 0 marks an alarm with no server id, so it is left out. sceneId is always 100.
        if (alarm.seqid != 0) {
            args.put("seqid", alarm.seqid);
        }
        args.put("sceneId", 100);
        args.put("deviceId", alarm.getDeviceId());
        args.put("deviceType", alarm.getDeviceType());
        args.put("hour", alarm.getHour());
        args.put("minute", alarm.getMinute());
        args.put("weekday", alarm.getWeekday());
        args.put("cycle", alarm.getCycle());
        args.put("lazy", alarm.getLazy());
        args.put("volum", alarm.getVolum());
        args.put("lightIntensity", alarm.getLightIntensity());
        args.put("oscillatorFlag", alarm.getOscillatorFlag());
        args.put("musicSeqid", alarm.getMusicSeqid());
        args.put("isOpen", alarm.getIsOpen());
        args.put("smartFlag", alarm.getSmartFlag());
        args.put("smartOffset", alarm.getSmartOffset());
        args.put("musicChannel", alarm.musicChannel);
        // Optional enums are sent by their value field and left out when null.
        if (alarm.musicFrom != null) {
            args.put("musicFrom", alarm.musicFrom.value);
        }
        if (alarm.aromatherapySpeed != null) {
            args.put("aromaFlag", alarm.aromatherapySpeed.value);
        }
        return args;
    }

    /**
     * 返回服务器应答的 data，失败时为 null
     */
    private static Object postForData(String url, HashMap<String, Object> args) {
        try {
            String json = NetUtils.post(url, args);
            // An empty reply, a status other than 0 (a missing status defaults to -1) or any
            // exception gives null. Status 0 with no data gives JSONObject.NULL, so callers can
            // still test for non-null.
            if (!TextUtils.isEmpty(json)) {
                JSONObject obj = new JSONObject(json);
                if (obj.optInt("status", -1) == 0) {
                    Object data = obj.opt("data");
                    return data == null ? JSONObject.NULL : data;
                }
            }
        } catch (Exception e) {
            LogUtil.logE("alarm http " + url + " : " + e);
        }
        return null;
    }

    /**
     * 服务器上本设备类型(场景 100)的闹钟，失败时为空列表
     */
    public List<SceneAlarmClock> alarmGetHttp() {
        List<SceneAlarmClock> alarms = new ArrayList<>();
        HashMap<String, Object> args = new HashMap<>();
        args.put("sceneId", 100);
        args.put("deviceType", getDeviceType());
        Object data = postForData(WebUrlConfig.URL_SCENE_ALARM_GET, args);
        // Anything but an array, including null after a failure, leaves the list empty; entries
        // that are not objects are skipped.
        if (data instanceof JSONArray) {
            JSONArray array = (JSONArray) data;
            Gson gson = alarmGson();
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                if (item != null) {
                    SceneAlarmClock alarm = gson.fromJson(item.toString(), SceneAlarmClock.class);
                    // startHour and startMinute take hour and minute from the JSON, keeping the
                    // Gson value when the key is absent.
                    alarm.startHour = item.optInt("hour", alarm.startHour);
                    alarm.startMinute = item.optInt("minute", alarm.startMinute);
                    alarms.add(alarm);
                }
            }
        }
        return alarms;
    }

    /**
     * 成功时返回带服务器 seqid 的新闹钟(与参数不相等)，失败时返回参数本身
     */
    public static SceneAlarmClock alarmAddHttp(SceneAlarmClock alarm) {
        Object data = postForData(WebUrlConfig.URL_SCENE_ALARM_ADD, alarmArgs(alarm));
        // Only an object reply counts; status 0 without data yields JSONObject.NULL and returns
        // the argument unchanged.
        if (data instanceof JSONObject) {
            SceneAlarmClock result = new SceneAlarmClock(alarm);
            // musicPlayType and musicChannel are copied from the argument explicitly. seqid and
            // updateTimestamp default to 0 when the reply lacks them.
            result.musicPlayType = alarm.musicPlayType;
            result.musicChannel = alarm.musicChannel;
            result.seqid = ((JSONObject) data).optLong("seqid");
            result.setUpdateTime(((JSONObject) data).optInt("updateTimestamp"));
            return result;
        }
        return alarm;
    }

    public boolean alarmUpdateHttp(SceneAlarmClock alarm) {
        // True for any status-0 reply, whatever data it carries.
        return postForData(WebUrlConfig.URL_SCENE_ALARM_UPDATE, alarmArgs(alarm)) != null;
    }

    public boolean alarmDeleteHttp(SceneAlarmClock alarm) {
        HashMap<String, Object> args = new HashMap<>();
        // Delete sends only the seqid, scene 100 and the device type.
        args.put("seqid", alarm.seqid);
        args.put("sceneId", 100);
        args.put("deviceType", alarm.getDeviceType());
        return postForData(WebUrlConfig.URL_SCENE_ALARM_DEL, args) != null;
    }

    public boolean alarmAddLocal(SceneAlarmClock alarm) {
        // Reads the local list, appends the alarm and writes the whole list back; the result is
        // the result of that write.
        List<SceneAlarmClock> alarms = AlarmUtils.alarmGetLocal();
        alarms.add(alarm);
        return AlarmUtils.alarmInitLocal(alarms);
    }

    public boolean alarmDeleteLocal(SceneAlarmClock alarm) {
        return AlarmUtils.alarmDeleteLocal(alarm);
    }
}

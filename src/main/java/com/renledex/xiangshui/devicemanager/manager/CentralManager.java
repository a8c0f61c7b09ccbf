/*
 * Routes one scene's device calls to two device managers, which are looked up again from the
 * scene's current devices on each call. Monitoring calls go to the monitor manager. Scene, alarm
 * and sleep-aid calls go to the aid manager. Music calls go to the phone or the aid manager,
 * depending on the music. Each lookup hooks the shared relay callback onto the managers it
 * returns, so their state changes and data reach every callback registered here. Scene start and
 * stop run on the shared executor, and when the phone is the aid device the results are built
 * locally and sent through the same relay.
 */
package com.renledex.xiangshui.devicemanager.manager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.renledex.xiangshui.devicemanager.BaseCallback;
import com.renledex.xiangshui.devicemanager.CONNECTION_STATE;
import com.renledex.xiangshui.devicemanager.CallbackData;
import com.renledex.xiangshui.devicemanager.Device;
import com.renledex.xiangshui.devicemanager.Music;
import com.renledex.xiangshui.devicemanager.SleepSceneConfig;
import com.renledex.xiangshui.devicemanager.interfs.IAlarmManager;
import com.renledex.xiangshui.devicemanager.interfs.IDeviceManager;
import com.renledex.xiangshui.devicemanager.interfs.IMonitorManager;
import com.renledex.xiangshui.devicemanager.interfs.IMusicManager;
import com.renledex.xiangshui.devicemanager.interfs.INoxManager;
import com.renledex.xiangshui.scenes.bean.SceneAlarmClock;
import com.renledex.xiangshui.scenes.utils.SceneUtils;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.LogUtil;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 一个场景(100 睡眠场景)的设备总管: 监测类调用交给场景的监测设备(手机为 AppManager，Nox1 代管时为
 * NoxManager)，助眠、闹钟、音乐调用交给场景的助眠设备，手机播放的音乐交给 AppManager。
 * 两个设备的回调原样转给在这里注册的回调。
 */
public class CentralManager implements IDeviceManager {

    private static final String TAG = CentralManager.class.getSimpleName();
    /**
     * One instance per scene id, created on first request and never removed, so an instance stays
     * reachable after release.
     */
    private static final Map<Integer, CentralManager> sManagers = new HashMap<>();

    private final Context mContext;
    private final int mSceneId;
    private String sender;
    /**
     * Maps outer callbacks to their tags. Insertion order is the dispatch order, and every read or
     * write locks this map itself.
     */
    private final Map<BaseCallback, String> mCallbacks = new LinkedHashMap<>();
    /**
     * These are the managers the relay was last hooked to. hook compares against them to decide
     * which old manager to unhook, and both fields may hold the same instance.
     */
    private DeviceManager mAidManager;
    private DeviceManager mMonitorManager;
    /**
     * Album music that musicManager routes by when a music call passes null; isMusicPhonePlay also
     * checks it.
     */
    private Music mCurSleepAidAlbumMusic;
    private SleepSceneConfig mCurSleepConfig;

    /**
     * 转发设备回调
     */
    private final BaseCallback mRelay = new BaseCallback() {
        // Passes on the reporting device manager rather than this object, but gives each outer
        // callback its own registered tag instead of the device-level one.
        @Override
        public void onStateChange(IDeviceManager manager, String tag, CONNECTION_STATE state) {
            for (Map.Entry<BaseCallback, String> entry : snapshot().entrySet()) {
                entry.getKey().onStateChange(manager, entry.getValue(), state);
            }
        }

        @Override
        public void onDataCallback(CallbackData data) {
            // 场景停止成功后场景不再运行(界面据此上传状态、显示报告)
            if (data.getType() == 6003 && data.isSuccess()) {
                GlobalInfo.setSceneStatus(false);
                GlobalInfo.mStart = false;
            }
            // The running flags are cleared before forwarding, so callbacks that read GlobalInfo
            // already see the scene as stopped.
            for (BaseCallback callback : snapshot().keySet()) {
                callback.onDataCallback(data);
            }
        }
    };

    private CentralManager(Context context, int sceneId) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mSceneId = sceneId;
    }

    /**
     * Synchronized so that two threads asking for the same scene id share one instance; the
     * context only matters on the first call for each id.
     */
    public static synchronized CentralManager getInstance(Context context, int sceneId) {
        CentralManager manager = sManagers.get(sceneId);
        if (manager == null) {
            manager = new CentralManager(context, sceneId);
            sManagers.put(sceneId, manager);
        }
        return manager;
    }

    /**
     * Dispatch iterates over a copy taken under the lock, so a callback may register or unregister
     * while a delivery is running.
     */
    private Map<BaseCallback, String> snapshot() {
        synchronized (mCallbacks) {
            return new LinkedHashMap<>(mCallbacks);
        }
    }

    /**
     * 场景的助眠设备，没有时为手机
     */
    public Device getSleepAidDevice() {
        return deviceOf(SceneUtils.getSleepHelpDeviceType(mSceneId));
    }

    /**
     * 场景的监测设备，没有时为手机
     */
    public Device getMonitorDevice() {
        return deviceOf(SceneUtils.getMonitorDeviceType(mSceneId));
    }

    /**
     * Type -1 skips the lookup. When the type is -1 or nothing is found, a phone placeholder is
     * built with type -1 and the user id as device id, or an empty id when GlobalInfo.user is
     * null.
     */
    private Device deviceOf(short type) {
        Device device = type == -1 ? null : SceneUtils.getDevice(type);
        if (device == null) {
            device = new Device();
            device.deviceType = -1;
            device.deviceId = GlobalInfo.user == null ? "" : String.valueOf(GlobalInfo.user.getUserId());
        }
        return device;
    }

    /**
     * 助眠设备的管理类(手机为 AppManager)
     */
    public IDeviceManager getSleepAidManager() {
        // The aid device is resolved again on every call, and getManager hands it to the manager
        // singleton, so a scene device change takes effect on the next call.
        DeviceManager manager = DeviceManager.getManager(mContext, getSleepAidDevice());
        // Hooks against the current monitor manager, so an old aid manager that now serves as
        // monitor keeps its relay.
        mAidManager = hook(mAidManager, manager, mMonitorManager);
        return manager;
    }

    private IMonitorManager getMonitorManager() {
        Device monitor = getMonitorDevice();
        DeviceManager aid = (DeviceManager) getSleepAidManager();
        DeviceManager manager;
        // A real monitor device with a NoxManager aid makes the aid manager serve both roles. A -1
        // monitor with a phone aid also resolves to the same AppManager, so in both cases
        // hasOwnMonitor is false.
        if (monitor.deviceType != -1 && aid instanceof NoxManager) {
            ((NoxManager) aid).setMonitorDevice(monitor);
            manager = aid;
        } else {
            manager = DeviceManager.getManager(mContext, monitor);
        }
        mMonitorManager = hook(mMonitorManager, manager, mAidManager);
        return (IMonitorManager) manager;
    }

    private AppManager getPhone() {
        AppManager phone = AppManager.getInstance(mContext);
        // Fills the phone manager's device only when it has none, so a device set earlier through
        // getManager is kept.
        if (phone.getDevice() == null) {
            phone.setDevice(deviceOf((short) -1));
        }
        return phone;
    }

    /**
     * 在设备管理类上挂上转发回调(带当前 sender)，换了设备时从旧的上摘下
     */
    private DeviceManager hook(DeviceManager old, DeviceManager manager, DeviceManager other) {
        // The old manager is unhooked only when it is neither the new manager nor the other role's
        // manager, because unhooking a shared instance would cut off both roles.
        if (old != null && old != manager && old != other) {
            old.unRegistCallBack(mRelay);
        }
        if (manager != null) {
            // Registering again does not duplicate the relay, since DeviceManager.registCallBack
            // replaces an existing entry. It also pushes the current sender onto the manager when
            // sender is not null.
            manager.registCallBack(mRelay, sender);
        }
        return manager;
    }

    private DeviceManager aid() {
        return (DeviceManager) getSleepAidManager();
    }

    /**
     * 只有手机在监测、或监测设备与助眠设备相同时没有单独的监测设备
     */
    private boolean hasOwnMonitor() {
        // Compares instances. Both calls hook the relay again as a side effect.
        return getMonitorManager() != aid();
    }

    // ---------------- 连接 ----------------

    @Override
    public void registCallBack(BaseCallback callback, String tag) {
        synchronized (mCallbacks) {
            // Remove-then-put moves a re-registered callback to the end of the dispatch order and
            // replaces its tag.
            mCallbacks.remove(callback);
            mCallbacks.put(callback, tag);
        }
        // A non-null tag becomes the sender for later device data and at once re-hooks both
        // managers with it. A null tag keeps the old sender.
        if (tag != null) {
            setSender(tag);
        }
    }

    @Override
    public void unRegistCallBack(BaseCallback callback) {
        synchronized (mCallbacks) {
            mCallbacks.remove(callback);
        }
    }

    /**
     * 之后的设备数据带上这个标识
     */
    public void setSender(String sender) {
        this.sender = sender;
        getSleepAidManager();
        getMonitorManager();
    }

    /**
     * 助眠设备和监测设备都已连接才算连接; 有一个在连接中为连接中
     */
    @Override
    public CONNECTION_STATE getConnectionState() {
        CONNECTION_STATE aidState = aid().getConnectionState();
        CONNECTION_STATE monitorState = ((IDeviceManager) getMonitorManager()).getConnectionState();
        // Worked cases: CONNECTED with CONNECTING gives CONNECTING, and DISCONNECT with CONNECTED
        // gives DISCONNECT. Any other mix, such as a scanning state, also falls through to
        // DISCONNECT. When one manager serves both roles, the two states are equal.
        if (aidState == CONNECTION_STATE.CONNECTED && monitorState == CONNECTION_STATE.CONNECTED) {
            return CONNECTION_STATE.CONNECTED;
        }
        if (aidState == CONNECTION_STATE.CONNECTING || monitorState == CONNECTION_STATE.CONNECTING) {
            return CONNECTION_STATE.CONNECTING;
        }
        return CONNECTION_STATE.DISCONNECT;
    }

    @Override
    public boolean isConnected() {
        return getConnectionState() == CONNECTION_STATE.CONNECTED;
    }

    @Override
    public void connectDevice() {
        DeviceManager aid = aid();
        if (!aid.isConnected()) {
            aid.connectDevice();
        }
        IMonitorManager monitor = getMonitorManager();
        // The monitor gets its own connect call only when it is a separate instance that is not
        // yet connected, so a shared manager is connected once.
        if (monitor != aid && !monitor.isConnected()) {
            monitor.connectDevice();
        }
    }

    @Override
    public void disconnect() {
        aid().disconnect();
        IMonitorManager monitor = getMonitorManager();
        // Skips a second disconnect when the monitor role is served by the aid manager.
        if (monitor != aid()) {
            monitor.disconnect();
        }
    }

    @Override
    public void release() {
        // Unhooks the relay from the last hooked managers and drops all outer callbacks. Any later
        // call that resolves a manager hooks the relay again.
        if (mAidManager != null) {
            mAidManager.unRegistCallBack(mRelay);
        }
        if (mMonitorManager != null) {
            mMonitorManager.unRegistCallBack(mRelay);
        }
        mAidManager = null;
        mMonitorManager = null;
        synchronized (mCallbacks) {
            mCallbacks.clear();
        }
    }

    @Override
    public void workModeGet() {
        // Work mode is asked of the aid manager only.
        aid().workModeGet();
    }

    // ---------------- 场景 ----------------

    public SleepSceneConfig getCurSleepConfig() {
        // Loaded from SceneUtils only while unset; sceneStart and sceneConfigSet overwrite it.
        if (mCurSleepConfig == null) {
            mCurSleepConfig = SceneUtils.getSleepSceneConfig();
        }
        return mCurSleepConfig;
    }

    private void sceneCallback(int type, boolean success, int sceneId) {
        // Builds a result for paths with no device reply. Status is 0 for success and 3 for
        // failure, the scene id is the result, and the current sender is attached.
        CallbackData data = new CallbackData();
        data.setSender(sender);
        data.setType(type);
        data.setStatus(success ? 0 : 3);
        data.setResult(sceneId);
        // Goes through the relay, so the 6003 handling and the fan-out to all callbacks apply as
        // they do for device data.
        mRelay.onDataCallback(data);
    }

    /**
     * 先让单独的监测设备开始采集，再开启助眠设备的场景(手机助眠时开始助眠计时和音乐)，结果为 6000
     */
    public void sceneStart(final int sceneId, final boolean isAuto, final SleepSceneConfig config) {
        // Stored before any work is queued, so getCurSleepConfig shows the new config even if the
        // start fails. The album music changes only when the config carries music.
        mCurSleepConfig = config;
        if (config != null && config.music != null) {
            mCurSleepAidAlbumMusic = config.music;
        }
        // The whole start runs on the shared executor, because each step waits for the
        // collect-start result before going on.
        DeviceManager.sTheadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // A separate monitor must start collecting first. If it returns false, a failed
                // 6000 is sent and the aid device is never started.
                if (hasOwnMonitor() && !getMonitorManager().collectStartSyn()) {
                    sceneCallback(6000, false, sceneId);
                    return;
                }
                DeviceManager aid = aid();
                // A device aid reports its own start result through the relay, so no result is
                // built here.
                if (aid instanceof INoxManager) {
                    ((INoxManager) aid).sceneStartSyn(sceneId, isAuto, config);
                } else {
                    final AppManager phone = getPhone();
                    // When the phone is also the monitor, it starts collecting here instead, with
                    // the same failure handling.
                    if (!hasOwnMonitor() && !phone.collectStartSyn()) {
                        sceneCallback(6000, false, sceneId);
                        return;
                    }
                    // 手机助眠在主线程开始(没有助眠音乐时它会弹出提示)
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // With a null config nothing is started, but the scene is still marked
                            // started and a successful 6000 is sent.
                            if (config != null) {
                                phone.sleepAidStart(config);
                                // Music starts only when the config's music has musicOpenFlag 1.
                                if (config.music != null && config.music.musicOpenFlag == 1) {
                                    phone.musicStart(config.music);
                                }
                            }
                            // 场景带着手机闹钟开启(睡眠页据此显示闹钟)
                            GlobalInfo.mStart = true;
                            sceneCallback(6000, true, sceneId);
                        }
                    });
                }
            }
        });
    }

    /**
     * 停止场景: 助眠设备停止(手机停止助眠和音乐)，单独的监测设备停止采集，结果为 6003
     */
    public void sceneStop(final int sceneId) {
        DeviceManager.sTheadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Stopping has no failure path. A separate monitor is told to stop collecting
                // before the aid device, and its result is not checked.
                if (hasOwnMonitor()) {
                    getMonitorManager().collectStopSyn();
                }
                DeviceManager aid = aid();
                if (aid instanceof INoxManager) {
                    ((INoxManager) aid).sceneStop(sceneId);
                } else {
                    AppManager phone = getPhone();
                    phone.sleepAidStop(false);
                    if (!hasOwnMonitor()) {
                        phone.collectStopSyn();
                    }
                    // The phone path always reports a successful 6003, and the relay then clears
                    // the running flags before forwarding.
                    sceneCallback(6003, true, sceneId);
                }
            }
        });
    }

    public void sceneConfigSet(SleepSceneConfig config) {
        mCurSleepConfig = config;
        DeviceManager aid = aid();
        if (aid instanceof INoxManager) {
            ((INoxManager) aid).sceneConfigSet(config);
        } else {
            // Runs on the calling thread, unlike start and stop. The phone path reports 6012 with
            // this instance's scene id.
            getPhone().resetSleepAidConfig(config, false);
            sceneCallback(6012, true, mSceneId);
        }
    }

    public void sleepAidStop(boolean isSlowlyStop) {
        DeviceManager aid = aid();
        if (aid instanceof INoxManager) {
            ((INoxManager) aid).sleepAidStop(isSlowlyStop);
        }
        // The phone sleep aid is stopped in every case, even after a device aid was told to stop.
        getPhone().sleepAidStop(isSlowlyStop);
    }

    public void alarmReset(List<SceneAlarmClock> alarms) {
        DeviceManager aid = aid();
        // Only an aid that implements IAlarmManager receives the list.
        if (aid instanceof IAlarmManager) {
            ((IAlarmManager) aid).alarmReset(alarms);
        }
    }

    // ---------------- 音乐 ----------------

    public Music getCurSleepAidAlbumMusic() {
        return mCurSleepAidAlbumMusic;
    }

    public void setCurSleepAidAlbumMusic(Music music) {
        mCurSleepAidAlbumMusic = music;
    }

    /**
     * 手机助眠，或当前助眠音乐是喜马拉雅/手机播放时由手机播放
     */
    public boolean isMusicPhonePlay() {
        return isPhoneMusic(mCurSleepAidAlbumMusic);
    }

    private boolean isPhoneMusic(Music music) {
        // Worked cases: an aid without IMusicManager, or the AppManager, always plays on the
        // phone. Otherwise the phone plays only music with isXMLYMusic true, playWay PHONE or
        // musicType ALARM. So null music on a music-capable device aid goes to the device.
        return !(aid() instanceof IMusicManager) || aid() instanceof AppManager
                || (music != null && (music.isXMLYMusic() || music.playWay == Music.PlayWay.PHONE
                || music.musicType == Music.MusicType.ALARM));
    }

    private IMusicManager musicManager(Music music) {
        // A null argument routes by the current album music, which musicPlayNext and musicPlayPre
        // rely on.
        return isPhoneMusic(music == null ? mCurSleepAidAlbumMusic : music) ? getPhone() : (IMusicManager) aid();
    }

    /**
     * 手机或助眠设备在播放; musicType 为空表示任意类型
     */
    public boolean musicIsPlaying(Music.MusicType musicType) {
        // The phone is asked first. The aid is skipped when it is the AppManager, since the phone
        // was already asked.
        if (getPhone().musicIsPlaying(musicType)) {
            return true;
        }
        DeviceManager aid = aid();
        return aid instanceof IMusicManager && !(aid instanceof AppManager) && ((IMusicManager) aid).musicIsPlaying(musicType);
    }

    public void musicStart(Music music) {
        LogUtil.log(TAG + " musicStart phone:" + isPhoneMusic(music) + ",music:" + music);
        musicManager(music).musicStart(music);
    }

    public void musicStop(Music music) {
        musicManager(music).musicStop(music);
    }

    public void musicStop(Music music, boolean needCallback) {
        musicManager(music).musicStop(music, needCallback);
    }

    public void musicPause(Music music) {
        musicManager(music).musicPause(music);
    }

    public void musicListSet(Music music) {
        musicManager(music).musicListSet(music);
    }

    public void musicSeekTo(Music music) {
        musicManager(music).musicSeekTo(music);
    }

    public void musicVolumeSet(Music music) {
        musicManager(music).musicVolumeSet(music);
    }

    public void musicPlayNext() {
        musicManager(null).musicPlayNext();
    }

    public void musicPlayPre() {
        musicManager(null).musicPlayPre();
    }

    // ---------------- 监测 ----------------

    /**
     * Nox1 代查监测设备在线状态
     */
    public void queryDeviceLine(String deviceId, short deviceType) {
        DeviceManager aid = aid();
        // Only an aid implementing INoxManager takes this query.
        if (aid instanceof INoxManager) {
            ((INoxManager) aid).queryDeviceLine(deviceId, deviceType);
        }
    }

    public void collectStatusGet() {
        // Every monitoring call resolves the monitor manager again, and that manager may be the
        // aid manager itself.
        getMonitorManager().collectStatusGet();
    }

    public void downHistory(int startTime, int endTime, Handler handler) {
        getMonitorManager().downHistory(startTime, endTime, handler);
    }

    /**
     * 结果为 10011(环境数据)
     */
    public void environmentDataGet() {
        getMonitorManager().environmentDataGet();
    }

    public void realDataView() {
        getMonitorManager().realDataView();
    }

    public void realDataStopView() {
        getMonitorManager().realDataStopView();
    }
}

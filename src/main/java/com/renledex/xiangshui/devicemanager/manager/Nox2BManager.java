/*
 * Manages a Bluetooth sleep-aid device. Each public operation builds a numbered message with a
 * body, sends it either on the calling thread or on the shared executor, and reports the result
 * through dataCallback under a numeric callback type. login runs the setup sequence. It sends the
 * user config first, and only if that succeeds does it sync the time, read the version, push the
 * alarms, push the scene config (when the user has this device type), and request the work mode.
 * The latest work mode, whether polled or pushed by the device, is cached in mWorkMode, and the
 * sleep-aid and music status queries answer from that cache without a device round trip.
 * Operations the device lacks answer at once with a no-support callback.
 */
package com.renledex.xiangshui.devicemanager.manager;

import android.content.Context;

import com.renledex.xiangshui.common.bean.ClockDormancyBean;
import com.renledex.xiangshui.common.bean.SleepMusic;
import com.renledex.xiangshui.devicemanager.CallbackData;
import com.renledex.xiangshui.devicemanager.Device;
import com.renledex.xiangshui.devicemanager.Music;
import com.renledex.xiangshui.devicemanager.SceneConfig;
import com.renledex.xiangshui.devicemanager.SleepSceneConfig;
import com.renledex.xiangshui.devicemanager.ble.DataPacket;
import com.renledex.xiangshui.devicemanager.ble.nox2.Nox2Packet;
import com.renledex.xiangshui.devicemanager.ble.nox2.RecoveryMode;
import com.renledex.xiangshui.devicemanager.ble.noxsa.AromathrapyTimer;
import com.renledex.xiangshui.devicemanager.ble.noxsa.NoxSAWPacket;
import com.renledex.xiangshui.devicemanager.interfs.INoxManager;
import com.renledex.xiangshui.devicemanager.socket.nox.NoxLight;
import com.renledex.xiangshui.devicemanager.socket.nox.NoxLightingSceneConfig;
import com.renledex.xiangshui.devicemanager.socket.nox.NoxWorkMode;
import com.renledex.xiangshui.devices.bean.Nox2GestureItem;
import com.renledex.xiangshui.scenes.bean.SceneAlarmClock;
import com.renledex.xiangshui.scenes.utils.SceneUtils;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.SleepUtil;
import com.renledex.xiangshui.utils.TimeUtill;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * Nox2 蓝牙版管理，也是 Nox2W、NoxSA、EW201W 的基类(帧见 DataPacket，消息体见 Nox2Packet)。
 * 本类用到的消息码: 16 用户配置 用户 id(4) 语言(1); 17 版本 应答 rspCode(1) 版本(2, x100); 19 恢复出厂;
 * 20/21 系统设置查询/设置(type 2); 22 校时; 24 闹钟列表 条数(1) 各 SceneAlarmClock.fillBuffer;
 * 25 场景配置 SceneConfig.fillBuffer; 35 服务器配置; 38 夜灯; 39 声光电教程地址 长度(2) UTF-8;
 * 40 音乐列表 MusicListReq; 42 手势专辑 条数(1) 各 Music.fillBuffer; 43 手势灯光 条数(1) 各 亮度 r g b w;
 * 48 灯光 操作(1 开 0 关 2 亮度 3 颜色); 49 音乐 操作(1 播放 0 停止 2 暂停 3 音量 4 下一首 5 上一首 6 进度);
 * 50 闹钟控制; 51 助眠操作; 53 场景操作(1 开 0 停 3 暂停 4 恢复 0xE5 删除); 54 灯光预览; 65 工作模式;
 * 66 音乐播放状态; 82 升级状态; 96/97 松手休眠设置/查询。
 */
public class Nox2BManager extends BleManager implements INoxManager {

    /**
     * Shared instance created by getInstance; release clears it only when the released object is
     * this same instance.
     */
    private static Nox2BManager sManager;

    /**
     * Last sleep scene config passed to start, set or sync calls. sleepAidIsSmartStop reads it; it
     * stays null until one of those runs.
     */
    protected SleepSceneConfig mSleepSceneConfig;
    /**
     * Previous work mode, compared with each new one so that the sleep aid turning off can be
     * detected.
     */
    private NoxWorkMode mWorkMode;

    protected Nox2BManager(Context context) {
        super(context);
    }

    public static synchronized Nox2BManager getInstance(Context context) {
        if (sManager == null) {
            sManager = new Nox2BManager(context);
        }
        // The connect type is reset to BLE on every call, not only when the instance is first
        // created.
        sManager.mConnectType = ConnectType.BLE;
        return sManager;
    }

    @Override
    public void release() {
        super.release();
        if (sManager == this) {
            sManager = null;
        }
    }

    // ---------------- 工具 ----------------

    private CallbackData request(byte msg, DataPacket.BasePacket packet, int type) {
        CallbackData data = requestDevice(msg, packet);
        data.setType(type);
        return data;
    }

    /**
     * 在线程池里请求，结果以 type 回调
     */
    private void async(final byte msg, final DataPacket.BasePacket packet, final int type) {
        // The request runs on sTheadExecutor, so the callback arrives on a pool thread, not the
        // caller's.
        sTheadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                dataCallback(request(msg, packet, type));
            }
        });
    }

    private void noSupport(int type) {
        // Answers immediately on the calling thread without contacting the device.
        dataCallback(CallbackData.noSupportData(sender, type));
    }

    // ---------------- 连接与登录 ----------------

    /**
     * 登录: 用户配置成功后校时、取版本、下发闹钟，已绑定时再下发配置，最后取工作模式; 结果为回调 0
     */
    @Override
    public boolean login() {
        // Language byte 0 for simplified Chinese, 1 for anything else.
        CallbackData data = setUserCfg(GlobalInfo.user.getUserId(), (byte) (SleepUtil.isSimpleChinese() ? 0 : 1));
        // The follow-up steps run in order on this thread and only when the user config succeeded.
        // Their own results do not affect the login outcome.
        if (checkCallbackDataStatus(data)) {
            setSyncTime();
            getDeviceVerSync();
            configAlarmsSyn();
            if (GlobalInfo.user.hasDevice(getDeviceType())) {
                configDeviceAfterBindSync();
            }
            workModeGet();
        }
        // The type-0 callback and mIsLogin reflect only the user-config result, and they are sent
        // after the follow-up steps finish.
        dataCallback(data);
        mIsLogin = data.isSuccess();
        return mIsLogin;
    }

    public CallbackData setUserCfg(int userId, final byte language) {
        final int uid = userId;
        // Body is 5 bytes: the 4-byte user id followed by the 1-byte language.
        CallbackData data = requestDevice((byte) 16, new DataPacket.BasePacket() {
            @Override
            public ByteBuffer fillBuffer(ByteBuffer buff) {
                buff.putInt(uid);
                buff.put(language);
                return buff;
            }
        }, false);
        data.setType(0);
        return data;
    }

    public void setSyncTime() {
        // The time zone offset is multiplied by 3600, so an offset of 8 is sent as 28800.
        int tz = (int) (TimeUtill.getTimeZone() * 60 * 60);
        requestDevice((byte) 22, new Nox2Packet.TimeSyncReq(TimeUtill.getCurrentTimeInt(), tz, (byte) 0, 0), false);
    }

    /**
     * 版本应答带两字节版本号(x100)，存到设备上
     */
    public void getDeviceVerSync() {
        CallbackData data = requestDevice((byte) 17, false);
        // Parsed only when the response is a byte array of at least two bytes; otherwise the
        // stored version is left untouched.
        if (data.isSuccess() && data.getResult() instanceof byte[] && ((byte[]) data.getResult()).length >= 2) {
            // ByteBuffer reads big-endian. For example, bytes 0x01 0x2C give 300, which becomes
            // version 3.0 and name "3.0". Bytes beyond the first two are ignored.
            float ver = ByteBuffer.wrap((byte[]) data.getResult()).getShort() / 100f;
            Device d = getDevice();
            if (d != null) {
                d.versionCode = ver;
                d.versionName = String.valueOf(ver);
            }
        }
    }

    @Override
    public void configDeviceAfterBindSync() {
        // Goes through sceneConfigSetSync, so mSleepSceneConfig is also updated. The result is not
        // passed to dataCallback.
        sceneConfigSetSync(SceneUtils.getSleepSceneConfig(getDeviceType()));
    }

    /**
     * 把本地保存的本设备闹钟下发给设备
     */
    protected void configAlarmsSyn() {
        // Pushes the locally saved alarms for this device type as one list. The result is reported
        // under 5002, the same type as an alarm update.
        List<SceneAlarmClock> alarms = SceneUtils.getAlarmClocks(100, getDeviceType());
        dataCallback(request((byte) 24, new AlarmListReq(alarms), 5002));
    }

    // ---------------- 工作模式 ----------------

    @Override
    public void workModeGet() {
        sTheadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                dataCallback(workModeGetSync());
            }
        });
    }

    /**
     * On a WorkModeRsp the result is replaced by the NoxWorkMode and the cache is updated. Any
     * other result is returned unchanged, still typed 10008.
     */
    private CallbackData workModeGetSync() {
        CallbackData data = requestDevice(Nox2Packet.MSG_WORK_MODE);
        data.setType(10008);
        if (data.getResult() instanceof Nox2Packet.WorkModeRsp) {
            NoxWorkMode workMode = ((Nox2Packet.WorkModeRsp) data.getResult()).workMode;
            checkSleepAidStop(workMode);
            data.setResult(workMode);
        }
        return data;
    }

    /**
     * 工作模式里助眠从 1 变 0 时停止手机音乐并回调 8002
     */
    void checkSleepAidStop(NoxWorkMode mode) {
        if (mode != null) {
            // Only a change from 1 to 0 triggers this. The first report after start (mWorkMode
            // null) never does. Phone music is stopped without its own callback, and then a
            // success callback of type 8002 is sent, the same type sleepAidStop reports.
            if (mWorkMode != null && mWorkMode.sleepAidStatus == 1 && mode.sleepAidStatus == 0) {
                AppManager.getInstance(mContext).musicStop(null, false);
                CallbackData data = new CallbackData();
                data.setType(8002);
                data.setStatus(0);
                data.setResult(true);
                dataCallback(data);
            }
            // A null mode is ignored, so the previous cache is kept.
            mWorkMode = mode;
            GlobalInfo.noxWorkMode = mode;
        }
    }

    /**
     * 设备上报: 65 工作模式(回调 10008), 66 音乐播放状态(回调 9010)
     */
    @Override
    protected void handlePost(DataPacket packet) {
        if (packet.msg instanceof Nox2Packet.WorkModeRsp) {
            NoxWorkMode workMode = ((Nox2Packet.WorkModeRsp) packet.msg).workMode;
            // Pushed work modes update the cache the same way polled ones do.
            checkSleepAidStop(workMode);
            CallbackData data = new CallbackData();
            data.setType(10008);
            data.setStatus(0);
            data.setResult(workMode);
            dataCallback(data);
        } else if (packet.msg instanceof Nox2Packet.MusicPlayStateRsp) {
            CallbackData data = new CallbackData();
            data.setType(TYPE_METHOD_MUSIC_PLAY_STATE_GET);
            data.setStatus(0);
            data.setResult(packet.msg);
            dataCallback(data);
        } else {
            // Any other pushed message goes to the base handling.
            super.handlePost(packet);
        }
    }

    // ---------------- 场景与助眠 ----------------

    @Override
    public void preview(byte operation, byte exitFlag, byte rebootFlag) {
        async((byte) 54, new Nox2Packet.LightPreviewReq(operation, exitFlag, rebootFlag), 7000);
    }

    @Override
    public void sceneStart(final int sceneId, final boolean isAuto, final SceneConfig config) {
        sTheadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                sceneStartSyn(sceneId, isAuto, config);
            }
        });
    }

    /**
     * 手机播放(喜马拉雅或 PHONE)的音乐先由 AppManager 开始助眠，再让设备开启场景; 结果为 6000
     */
    @Override
    public boolean sceneStartSyn(int sceneId, boolean isAuto, SceneConfig config) {
        // Only a SleepSceneConfig is cached and checked for phone-side music; other configs go
        // straight to the device.
        if (config instanceof SleepSceneConfig) {
            mSleepSceneConfig = (SleepSceneConfig) config;
            Music music = mSleepSceneConfig.music;
            // Phone-side playback is started before the device command is sent, and it is not
            // undone if that command fails.
            if (music != null && (music.isXMLYMusic() || music.playWay == Music.PlayWay.PHONE)) {
                AppManager.getInstance(mContext).sleepAidStart(mSleepSceneConfig);
            }
        }
        CallbackData data = request((byte) 53, new Nox2Packet.SceneOperationReq((byte) 1, sceneId), 6000);
        // The device's own result is replaced by the scene id, so listeners of 6000 learn which
        // scene was started.
        data.setResult(sceneId);
        dataCallback(data);
        return data.isSuccess();
    }

    /**
     * Every scene operation except start shares message 53 and differs only in the operation code
     * and the callback type.
     */
    private void sceneControl(byte operation, long sceneId, int type) {
        async((byte) 53, new Nox2Packet.SceneOperationReq(operation, sceneId), type);
    }

    @Override
    public void sceneDelete(int sceneId) {
        sceneControl((byte) 0xE5, sceneId, 6015);
    }

    @Override
    public void sceneStop(int sceneId) {
        sceneControl((byte) 0, sceneId, 6003);
    }

    @Override
    public void scenePause(long sceneSeqId) {
        sceneControl((byte) 3, sceneSeqId, 6002);
    }

    @Override
    public void sceneResume(long sceneSeqId) {
        sceneControl((byte) 4, sceneSeqId, 6004);
    }

    @Override
    public void sceneSleepConfigSet(SleepSceneConfig config) {
        // Cached before the async send, so sleepAidIsSmartStop sees the new config right away.
        // sceneConfigSetSync sets it again on the pool thread.
        mSleepSceneConfig = config;
        sceneConfigSet(config);
    }

    @Override
    public void sceneLightingConfigSet(NoxLightingSceneConfig config) {
        sceneConfigSet(config);
    }

    @Override
    public void sceneConfigSet(final SceneConfig config) {
        sTheadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                dataCallback(sceneConfigSetSync(config));
            }
        });
    }

    @Override
    public void sceneConfigSet(ArrayList<SceneConfig> configs) {
        // Each config becomes its own task, giving one request and one 6012 callback per config.
        for (SceneConfig config : configs) {
            sceneConfigSet(config);
        }
    }

    /**
     * 结果为 6012，不回调
     */
    @Override
    public CallbackData sceneConfigSetSync(final SceneConfig config) {
        if (config instanceof SleepSceneConfig) {
            mSleepSceneConfig = (SleepSceneConfig) config;
        }
        return request((byte) 25, new DataPacket.BasePacket() {
            @Override
            public ByteBuffer fillBuffer(ByteBuffer buff) {
                // A null config sends an empty body.
                return config == null ? buff : config.fillBuffer(buff);
            }
        }, 6012);
    }

    @Override
    public void sleepAidControl(byte lightControl, byte musicControl) {
        sleepAidControl((byte) 0, lightControl, musicControl, 8001);
    }

    @Override
    public void sleepAidControl(byte control, byte lightControl, byte musicControl, int callbackType) {
        // The trailing argument of the operation request is always null here.
        async((byte) 51, new NoxSAWPacket.SleepAidOperationReq(control, lightControl, musicControl, null), callbackType);
    }

    @Override
    public boolean sleepAidIsSmartStop() {
        // False when no sleep scene config has been cached yet.
        return mSleepSceneConfig != null && mSleepSceneConfig.sleepAidSmartFlag == 1;
    }

    @Override
    public void sleepAidStart(SleepSceneConfig config) {
        // A missing light or music part sends 0 for that part.
        sleepAidControl((byte) 0, config.light == null ? 0 : config.light.lightFlag,
                config.music == null ? 0 : config.music.musicOpenFlag, 8001);
    }

    /**
     * 缓停 2，立停 5
     */
    @Override
    public void sleepAidStop(boolean isSlowlyStop) {
        sleepAidControl((byte) (isSlowlyStop ? 2 : 5), (byte) 0, (byte) 0, 8002);
    }

    @Override
    public void sleepAidPause() {
        sleepAidControl((byte) 3, (byte) 0, (byte) 1, 8003);
    }

    @Override
    public void sleepAidResume() {
        sleepAidControl((byte) 4, (byte) 1, (byte) 1, 8004);
    }

    @Override
    public void sleepAidIsRunning() {
        // Reuses the work-mode read, so the cache is refreshed too. On success the result becomes
        // true when sleepAidStatus is 1; on failure the raw result is passed on under 8000.
        sTheadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                CallbackData data = workModeGetSync();
                data.setType(8000);
                if (data.getResult() instanceof NoxWorkMode) {
                    data.setResult(((NoxWorkMode) data.getResult()).sleepAidStatus == 1);
                }
                dataCallback(data);
            }
        });
    }

    @Override
    public boolean sleepAidIsRunningSync() {
        // Answers from the cache only. It is false until a work mode has been received.
        return mWorkMode != null && mWorkMode.sleepAidStatus == 1;
    }

    // ---------------- 闹钟 ----------------

    /**
     * 闹钟列表: 条数(1) 各 SceneAlarmClock.fillBuffer
     */
    static class AlarmListReq extends DataPacket.BasePacket {
        /**
         * Alarms to encode; a null list is encoded as count 0.
         */
        final List<SceneAlarmClock> alarms;

        AlarmListReq(List<SceneAlarmClock> alarms) {
            this.alarms = alarms;
        }

        @Override
        public ByteBuffer fillBuffer(ByteBuffer buff) {
            // The count is a single byte, followed by each alarm's own encoding in list order.
            buff.put((byte) (alarms == null ? 0 : alarms.size()));
            for (int i = 0; alarms != null && i < alarms.size(); i++) {
                alarms.get(i).fillBuffer(buff);
            }
            return buff;
        }
    }

    /**
     * 本地保存的本设备闹钟，回调 5000
     */
    @Override
    public void alarmGet() {
        // Reads the alarms saved on the phone, not from the device.
        CallbackData data = new CallbackData();
        data.setType(5000);
        data.setStatus(0);
        data.setResult(SceneUtils.getAlarmClocks(100, getDeviceType()));
        dataCallback(data);
    }

    private void alarmConfig(SceneAlarmClock alarm, int type) {
        List<SceneAlarmClock> alarms = new ArrayList<>();
        alarms.add(alarm);
        // A single alarm is sent as a one-element list under message 24.
        async((byte) 24, new AlarmListReq(alarms), type);
    }

    @Override
    public void alarmAdd(SceneAlarmClock alarm) {
        alarmConfig(alarm, 5001);
    }

    @Override
    public void alarmUpdate(SceneAlarmClock alarm) {
        alarmConfig(alarm, 5002);
    }

    @Override
    public void alarmUpdate(List<SceneAlarmClock> alarms) {
        async((byte) 24, new AlarmListReq(alarms), 5002);
    }

    @Override
    public void alarmReset(List<SceneAlarmClock> alarms) {
        // Same request and callback type as updating the list.
        alarmUpdate(alarms);
    }

    @Override
    public void alarmDelete(SceneAlarmClock alarm) {
        alarmControl((byte) 0xE5, alarm, 5003);
    }

    @Override
    public void alarmClear() {
        // An empty list makes the body just the count byte 0.
        alarmUpdate(new ArrayList<SceneAlarmClock>());
    }

    @Override
    public void alarmStart(SceneAlarmClock alarm) {
        alarmControl((byte) 1, alarm, 5004);
    }

    @Override
    public void alarmStop(SceneAlarmClock alarm) {
        alarmControl((byte) 0, alarm, 5005);
    }

    @Override
    public void alarmPreview(SceneAlarmClock alarm) {
        alarmControl((byte) 3, alarm, 5006);
    }

    @Override
    public void alarmStopPreview() {
        // No alarm is passed for stopping the preview.
        alarmControl((byte) 4, null, 5007);
    }

    @Override
    public void alarmEnable(SceneAlarmClock alarm) {
        alarmControl((byte) 0xE7, alarm, 5008);
    }

    @Override
    public void alarmDiable(SceneAlarmClock alarm) {
        alarmControl((byte) 0xE6, alarm, 5009);
    }

    /**
     * 闹钟控制(消息 50): 1 开始 0 停止 3 预览 4 停止预览 0xE5 删除 0xE6 关闭 0xE7 开启
     */
    protected void alarmControl(byte control, SceneAlarmClock alarm, int callbackType) {
        async((byte) 50, new Nox2Packet.AlarmOperationReq(control, alarm), callbackType);
    }

    // ---------------- 音乐 ----------------

    /**
     * 回调类型为 0 时只发不等
     */
    public void musicControl(byte control, Music music, int callbackType) {
        Nox2Packet.EW201MusicOperationReq req = new Nox2Packet.EW201MusicOperationReq(control, music);
        // Type 0 means fire and forget: the request is sent without waiting and no callback
        // follows. musicStop with needCallback false takes this path.
        if (callbackType == 0) {
            requestPureDevice((byte) 49, req);
        } else {
            async((byte) 49, req, callbackType);
        }
    }

    @Override
    public void musicStart(Music music) {
        musicControl((byte) 1, music, TYPE_METHOD_MUSIC_START);
    }

    @Override
    public boolean musicIsPlaying(Music.MusicType musicType) {
        // Answers from the cached work mode. A null musicType matches any type, and it is false
        // before a work mode has been received.
        return mWorkMode != null && mWorkMode.music != null && mWorkMode.music.musicOpenFlag == 1
                && (musicType == null || musicType == mWorkMode.music.musicType);
    }

    @Override
    public void musicStop(Music music) {
        musicControl((byte) 0, music, TYPE_METHOD_MUSIC_STOP);
    }

    @Override
    public void musicStop(Music music, boolean needCallback) {
        musicControl((byte) 0, music, needCallback ? TYPE_METHOD_MUSIC_STOP : 0);
    }

    @Override
    public void musicPlayNext() {
        musicControl((byte) 4, null, TYPE_METHOD_MUSIC_SOUND_SWITCH);
    }

    @Override
    public void musicPlayPre() {
        musicControl((byte) 5, null, TYPE_METHOD_MUSIC_SOUND_SWITCH);
    }

    @Override
    public void musicVolumeSet(Music music) {
        musicControl((byte) 3, music, TYPE_METHOD_MUSIC_VOLOUME_SET);
    }

    @Override
    public void musicDownload(SleepMusic sleepMusic) {
        noSupport(TYPE_METHOD_MUSIC_DOWNLOAD);
    }

    @Override
    public void musicPause(Music music) {
        musicControl((byte) 2, music, TYPE_METHOD_MUSIC_PAUSE);
    }

    @Override
    public void musicListSet(Music music) {
        async((byte) 40, new Nox2Packet.MusicListReq(music, false), TYPE_METHOD_MUSIC_LIST_SET);
    }

    /**
     * 顺序播放下发 0，单曲循环下发 2(系统设置 6)
     */
    @Override
    public void musicPlayModeSet(Music music) {
        // Only album-sourced music changes the play mode. Anything else does nothing and produces
        // no callback.
        if (music != null && music.musicFromConfig instanceof Music.MusicFromConfigAlbum) {
            boolean sequence = ((Music.MusicFromConfigAlbum) music.musicFromConfig).playMode
                    == Music.MusicFromConfigAlbum.MusicFromConfigAlbumPlayMode.SEQUENCE;
            // System setting 6. SEQUENCE sends 0 and any other album play mode sends 2.
            systemConfigSetting((byte) 6, (byte) (sequence ? 0 : 2));
        }
    }

    @Override
    public void musicPlayStateGet() {
        // The query has no body.
        async(Nox2Packet.MSG_MUSIC_PLAY_STATE, null, TYPE_METHOD_MUSIC_PLAY_STATE_GET);
    }

    @Override
    public void musicSeekTo(Music music) {
        musicControl((byte) 6, music, TYPE_METHOD_MUSIC_SEEK_TO_SET);
    }

    @Override
    public void musicDelete(Music music) {
        noSupport(TYPE_METHOD_MUSIC_DOWNLOAD);
    }

    // ---------------- 灯光与手势 ----------------

    private void lightControl(byte operation, NoxLight light, int type) {
        // All light operations share message 48 and differ in the operation byte and the callback
        // type.
        async((byte) 48, new Nox2Packet.EW20WLightOperationReq(operation, light), type);
    }

    @Override
    public void lightOpen(NoxLight light) {
        lightControl((byte) 1, light, 7001);
    }

    @Override
    public void lightClose(NoxLight light) {
        lightControl((byte) 0, light, 7002);
    }

    @Override
    public void lightBrightness(NoxLight light) {
        lightControl((byte) 2, light, 7003);
    }

    @Override
    public void lightColorSet(NoxLight light) {
        lightControl((byte) 3, light, 7004);
    }

    @Override
    public void lightNightSet(final NoxLight light) {
        sTheadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                dataCallback(lightNightSetSync(light));
            }
        });
    }

    @Override
    public CallbackData lightNightSetSync(NoxLight light) {
        // Synchronous night-light set, reported as 7006. lightNightSet wraps it on the executor.
        return request((byte) 38, new NoxSAWPacket.LightNightReq(light), 7006);
    }

    @Override
    public void gestrureSet(List<Nox2GestureItem> gestures) {
    }

    public CallbackData gestureAlbumListSetSync(final List<Music> musics) {
        return request((byte) 42, new DataPacket.BasePacket() {
            @Override
            public ByteBuffer fillBuffer(ByteBuffer buff) {
                // One count byte, then each music's own encoding in list order.
                buff.put((byte) musics.size());
                for (Music music : musics) {
                    music.fillBuffer(buff);
                }
                return buff;
            }
        }, 7009);
    }

    public CallbackData gestureLightListSetSync(final List<NoxLight> lights) {
        return request((byte) 43, new DataPacket.BasePacket() {
            @Override
            public ByteBuffer fillBuffer(ByteBuffer buff) {
                // Each light takes 5 bytes (brightness, r, g, b, w), so two lights make an 11-byte
                // body including the count.
                buff.put((byte) lights.size());
                for (NoxLight light : lights) {
                    buff.put(light.brightness);
                    buff.put(light.r);
                    buff.put(light.g);
                    buff.put(light.b);
                    buff.put(light.w);
                }
                return buff;
            }
        }, 7008);
    }

    @Override
    public void gestureLightListSet(final List<NoxLight> lights) {
        sTheadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                dataCallback(gestureLightListSetSync(lights));
            }
        });
    }

    @Override
    public void gestureAlbumListSet(final List<Music> musics) {
        sTheadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                dataCallback(gestureAlbumListSetSync(musics));
            }
        });
    }

    @Override
    public void gestureAlbumListGet() {
        noSupport(7010);
    }

    @Override
    public void bluthoothPlayModeControl(boolean open) {
        // System setting 1, sent as 1 to open and 0 to close. The callback comes from
        // systemConfigSetting with notifyType 1.
        systemConfigSetting((byte) 1, (byte) (open ? 1 : 0));
    }

    // ---------------- 香薰(香薰灯才有) ----------------

    @Override
    public void buttonFuctionSet(boolean isLightStart, boolean isMusicStart, boolean isAromatherapyStart) {
        // The aromatherapy calls below all answer with no-support, each under its own callback
        // type.
        noSupport(7013);
    }

    @Override
    public void aromatherapyTimerSet(AromatherapyTimeCmd cmd, List<AromathrapyTimer> timers) {
        noSupport(7014);
    }

    @Override
    public void onekeyOpen(SleepAidCtrlMode mode, AromatherapySpeed speed, NoxLight light) {
        noSupport(7015);
    }

    @Override
    public void onekeyClose(SleepAidCtrlMode mode) {
        noSupport(7016);
    }

    @Override
    public void aromatherapyStart(SleepAidCtrlMode mode, AromatherapySpeed speed) {
        noSupport(55);
    }

    @Override
    public void aromatherapyStop(SleepAidCtrlMode mode) {
        noSupport(55);
    }

    // ---------------- 网络与系统 ----------------

    @Override
    public boolean netSet(ServerNetType type, String ip, int port, String httpHost) {
        // The server type, address, port and host arguments are not used here. The same
        // ServerConfigReq is sent as by netSet().
        return netSet();
    }

    @Override
    public boolean netSet() {
        // Runs on the calling thread, and the callback is sent before returning.
        CallbackData data = requestDevice((byte) 35, new Nox2Packet.ServerConfigReq());
        dataCallback(data);
        return data.isSuccess();
    }

    /**
     * 结果为 Nox2Packet.UpdateStatusRsp
     */
    @Override
    public CallbackData updateStatusGet() {
        // Returned directly without a callback type being set and without calling dataCallback.
        return requestDevice(Nox2Packet.MSG_UPDATE_STATUS);
    }

    @Override
    public void lightSoundTutorialSet(final String path) {
        requestAsycDevice((byte) 39, new DataPacket.BasePacket() {
            @Override
            public ByteBuffer fillBuffer(ByteBuffer buff) {
                // A null path is sent as length 0. For example, "abc" becomes the length bytes 00
                // 03 followed by 61 62 63.
                byte[] bytes = (path == null ? "" : path).getBytes(Charset.forName("UTF-8"));
                buff.putShort((short) bytes.length);
                buff.put(bytes);
                return buff;
            }
        });
    }

    /**
     * 蓝牙设备在线即已连接，回调 1025
     */
    @Override
    public void queryDeviceLine(String deviceId, short deviceType) {
        CallbackData data = new CallbackData();
        data.setType(1025);
        data.setStatus(0);
        data.setDeviceType(deviceType);
        // Answered from the local connection state with no device request: 1 when connected, 0
        // otherwise.
        data.setResult((byte) (isConnected() ? 1 : 0));
        dataCallback(data);
    }

    @Override
    public void recoveryMode(RecoveryMode mode) {
        // Sent with message 19, the factory reset listed in the class comment, carrying the given
        // mode.
        requestAsycDevice((byte) 19, new Nox2Packet.RecoveryModeReq(mode));
    }

    @Override
    public void logGet() {
        noSupport(7018);
    }

    @Override
    public void systemConfigQuery(final byte operation) {
        sTheadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Query and setting both pass 2 as the first argument of sendDevice, unlike the
                // other requests, which use requestDevice.
                dataCallback(sendDevice((byte) 2, (byte) 20, new Nox2Packet.SystemConfigQueryReq(operation), true));
            }
        });
    }

    /**
     * 回调类型 21，notifyType 为操作码
     */
    @Override
    public void systemConfigSetting(final byte operation, final byte value) {
        sTheadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                CallbackData data = sendDevice((byte) 2, (byte) 21, new Nox2Packet.SystemConfigSettingReq(operation, value), true);
                // Several settings share message 21 (for example 1 for Bluetooth play mode and 6
                // for music play mode), so the operation code tells listeners which one this
                // result is for.
                data.setNotifyType(operation);
                dataCallback(data);
            }
        });
    }

    @Override
    public void clockDormancyGet() {
        // Query is message 97, reported as 100010; setting is message 96, reported as 100011.
        async((byte) 97, null, 100010);
    }

    @Override
    public void clockDormancySet(ClockDormancyBean clockDormancyBean) {
        async((byte) 96, new Nox2Packet.ClockDormancyReq(clockDormancyBean), 100011);
    }

    @Override
    public void setMonitorDevice(Device monitorDevice) {
    }
}

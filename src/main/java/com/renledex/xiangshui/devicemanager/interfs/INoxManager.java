/*
 * Gathers the operations of a sleep light manager by extending the monitor, sleep aid and alarm
 * interfaces. On top of those it adds scenes, lights, gestures, aroma timers, one-key control,
 * network setup, upgrade status, reset and system settings. The nested enums carry the byte codes
 * these methods take. Methods ending in Syn or Sync return their result directly.
 */
package com.renledex.xiangshui.devicemanager.interfs;

import com.renledex.xiangshui.common.bean.ClockDormancyBean;
import com.renledex.xiangshui.devicemanager.CallbackData;
import com.renledex.xiangshui.devicemanager.Device;
import com.renledex.xiangshui.devicemanager.Music;
import com.renledex.xiangshui.devicemanager.SceneConfig;
import com.renledex.xiangshui.devicemanager.SleepSceneConfig;
import com.renledex.xiangshui.devicemanager.ble.nox2.RecoveryMode;
import com.renledex.xiangshui.devicemanager.ble.noxsa.AromathrapyTimer;
import com.renledex.xiangshui.devicemanager.socket.nox.NoxLight;
import com.renledex.xiangshui.devicemanager.socket.nox.NoxLightingSceneConfig;
import com.renledex.xiangshui.devices.bean.Nox2GestureItem;

import java.util.ArrayList;
import java.util.List;

/**
 * 助眠灯(Nox 系列、香薰灯、唤醒灯)管理
 */
public interface INoxManager extends IMonitorManager, ISleepAidManager, IAlarmManager {

    /**
     * 服务器网络类型
     */
    enum ServerNetType {
        /**
         * The only network type, code 0.
         */
        WAN_LAN(0);

        public final byte value;

        ServerNetType(int value) {
            this.value = (byte) value;
        }
    }

    /**
     * 控制方式
     */
    enum SleepAidCtrlMode {
        COMMON(0), SLEEPAID(1), PRE_SLEEPAID(2), LIGHT(3);

        public final byte value;

        SleepAidCtrlMode(int value) {
            this.value = (byte) value;
        }
    }

    /**
     * 香薰速度, STAY 表示保持当前速度
     */
    enum AromatherapySpeed {
        /**
         * STAY's 0xFF narrows to byte -1, and that is the value fromValue must receive to map back
         * to STAY.
         */
        CLOSE(0), SLOW(1), COMMON(2), FAST(3), STAY(0xFF);

        public final byte value;

        AromatherapySpeed(int value) {
            this.value = (byte) value;
        }

        /**
         * 未知的值为 CLOSE
         */
        public static AromatherapySpeed fromValue(byte value) {
            // Searches all constants comparing raw bytes, so any byte not listed, such as 5,
            // returns CLOSE.
            for (AromatherapySpeed speed : values()) {
                if (speed.value == value) {
                    return speed;
                }
            }
            return CLOSE;
        }
    }

    /**
     * 香薰定时指令
     */
    enum AromatherapyTimeCmd {
        /**
         * Codes 0 to 4 for aromatherapyTimerSet: add or update a list, or delete, enable or
         * disable one timer.
         */
        ADD_LIST(0), UPDATE_LIST(1), DELETE_ONE(2), ENABLE_ONE(3), DISABLE_ONE(4);

        public final byte value;

        AromatherapyTimeCmd(int value) {
            this.value = (byte) value;
        }
    }

    /**
     * 预览: (1,0,0) 进入预览, (0,0,0) 退出并还原, (0,1,1) 退出并保持
     */
    void preview(byte operation, byte exitFlag, byte rebootFlag);

    void sceneStart(int sceneId, boolean isAuto, SceneConfig config);

    /**
     * Form of sceneStart that returns success as a boolean.
     */
    boolean sceneStartSyn(int sceneId, boolean isAuto, SceneConfig config);

    void sceneDelete(int sceneId);

    void sceneStop(int sceneId);

    void scenePause(long sceneSeqId);

    void sceneResume(long sceneSeqId);

    void sceneSleepConfigSet(SleepSceneConfig config);

    void sceneLightingConfigSet(NoxLightingSceneConfig config);

    void sceneConfigSet(SceneConfig config);

    void sceneConfigSet(ArrayList<SceneConfig> configs);

    /**
     * Form that returns the whole CallbackData rather than a flag.
     */
    CallbackData sceneConfigSetSync(SceneConfig config);

    /**
     * Four-argument form of ISleepAidManager's sleepAidControl, adding an overall control byte and
     * a callback type.
     */
    void sleepAidControl(byte control, byte lightControl, byte musicControl, int callbackType);

    void lightOpen(NoxLight light);

    void lightClose(NoxLight light);

    void lightBrightness(NoxLight light);

    void lightColorSet(NoxLight light);

    void lightNightSet(NoxLight light);

    /**
     * Form of lightNightSet that returns CallbackData.
     */
    CallbackData lightNightSetSync(NoxLight light);

    void gestrureSet(List<Nox2GestureItem> gestures);

    void gestureLightListSet(List<NoxLight> lights);

    void gestureAlbumListSet(List<Music> musics);

    void gestureAlbumListGet();

    void bluthoothPlayModeControl(boolean open);

    void buttonFuctionSet(boolean isLightStart, boolean isMusicStart, boolean isAromatherapyStart);

    /**
     * Takes one of the AromatherapyTimeCmd codes together with the timers it applies to.
     */
    void aromatherapyTimerSet(AromatherapyTimeCmd cmd, List<AromathrapyTimer> timers);

    void onekeyOpen(SleepAidCtrlMode mode, AromatherapySpeed speed, NoxLight light);

    void onekeyClose(SleepAidCtrlMode mode);

    void aromatherapyStart(SleepAidCtrlMode mode, AromatherapySpeed speed);

    void aromatherapyStop(SleepAidCtrlMode mode);

    /**
     * Returns a boolean result directly; the no-argument overload does the same.
     */
    boolean netSet(ServerNetType type, String ip, int port, String httpHost);

    boolean netSet();

    /**
     * Returns the upgrade status directly as CallbackData.
     */
    CallbackData updateStatusGet();

    void lightSoundTutorialSet(String path);

    void queryDeviceLine(String deviceId, short deviceType);

    /**
     * The only scope defined is RecoveryMode.ALL.
     */
    void recoveryMode(RecoveryMode mode);

    /**
     * 绑定或登录后同步配置设备，阻塞调用线程
     */
    void configDeviceAfterBindSync();

    void logGet();

    void systemConfigQuery(byte operation);

    /**
     * Pairs an operation code with its value; systemConfigQuery takes the code alone.
     */
    void systemConfigSetting(byte operation, byte value);

    void clockDormancyGet();

    void clockDormancySet(ClockDormancyBean clockDormancyBean);

    /**
     * Sets the monitor Device this manager works with.
     */
    void setMonitorDevice(Device monitorDevice);
}

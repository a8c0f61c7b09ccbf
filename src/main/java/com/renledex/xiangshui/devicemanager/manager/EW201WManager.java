/*
 * Drives one kind of device over BLE on top of Nox2WManager. Calls for scenes, alarm, light,
 * music, Wi-Fi, server, system settings and dormancy each become a numbered request sent through
 * the inherited requestDevice, requestPureDevice or sendDevice helpers. Each outcome goes out as a
 * CallbackData, usually stamped with a type code, through dataCallback. Many public methods queue
 * their work on the shared sTheadExecutor and return at once, while the Syn/Sync variants block
 * the calling thread and are chained inside login. One instance lives in a static field, and alarm
 * data is mirrored on the phone through SceneUtils after successful device writes.
 */
package com.renledex.xiangshui.devicemanager.manager;

import android.content.Context;
import android.os.SystemClock;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.bean.ClockDormancyBean;
import com.renledex.xiangshui.devicemanager.CallbackData;
import com.renledex.xiangshui.devicemanager.Music;
import com.renledex.xiangshui.devicemanager.SceneConfig;
import com.renledex.xiangshui.devicemanager.SleepSceneConfig;
import com.renledex.xiangshui.devicemanager.ble.ew201.EW201Packet;
import com.renledex.xiangshui.devicemanager.ble.nox2.Nox2Packet;
import com.renledex.xiangshui.devicemanager.ble.nox2.RecoveryMode;
import com.renledex.xiangshui.devicemanager.interfs.INoxManager;
import com.renledex.xiangshui.devicemanager.socket.nox.NoxLight;
import com.renledex.xiangshui.devicemanager.socket.nox.NoxWorkMode;
import com.renledex.xiangshui.scenes.bean.SceneAlarmClock;
import com.renledex.xiangshui.scenes.utils.SceneUtils;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.SPUtils;
import com.renledex.xiangshui.utils.StatisticsLog;
import com.renledex.xiangshui.utils.TimeUtill;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class EW201WManager extends Nox2WManager {

    /**
     * Byte codes for the operation argument of SystemConfigSettingReq. alarmUpdate uses
     * OPERATION_ALARM for the alarm on/off switch, and musicPlayModeSet uses OPERATION_PLAY_MODE.
     */
    public static class SystemSettingOperation {
        public static byte OPERATION_ALARM = 0x00; //唤醒灯闹钟开关
        public static byte OPERATION_BLUETOOTH_SWITCH = 0x01; //蓝牙开关
        public static byte OPERATION_TIME_FORMAT = 0x02; //时间格式
        public static byte OPERATION_SYSTEM_VOLUE = 0x03; //系统音量
        public static byte OPERATION_BLUETHOOTH_PIN_SWITCH = 0x04; //蓝牙配对PIN码
        public static byte OPERATION_SYSN_SERVER_TIME_SWITCH = 0x05; //同步服务器时间
        public static byte OPERATION_PLAY_MODE = 0x06; //播放模式
    }

    /**
     * Shared instance handed out by getInstance and cleared by release. A later getInstance after
     * release builds a new manager.
     */
    private static EW201WManager sManager;

    /**
     * 获取管理类
     *
     * @param context
     * @return
     */
    public static synchronized EW201WManager getInstance(Context context) {
        // Created lazily on first request. The method is synchronized, so concurrent first calls
        // still produce only one instance.
        if (sManager == null) {
            sManager = new EW201WManager(context);
        }
        // The connect type is reset to BLE on every call, not only at creation, so each caller
        // gets a manager set for BLE whatever it held before.
        sManager.mConnectType = DeviceManager.ConnectType.BLE;
        return sManager;
    }

    protected EW201WManager(Context context) {
        super(context);
    }

    @Override
    public void release() {
        super.release();
        // Only clears the static field when this object is the one stored, so releasing an
        // instance that was already replaced leaves the newer one in place.
        if (sManager == this) {
            sManager = null;
        }
    }

    @Override
    public synchronized void connectDevice() {
        // Always connects over BLE and ignores the current mConnectType.
        connectDevice(DeviceManager.ConnectType.BLE);
    }

    @Override
    public boolean login() {
        // The login result starts as type 32 with status 0. checkCallbackDataStatus then decides
        // whether the follow-up reads below run at all.
        CallbackData cd = new CallbackData();
        cd.setType(32);
        cd.setStatus(0);

        // The follow-up steps run in this order on the calling thread, and each blocks until its
        // reply. They use their own CallbackData objects, so their outcomes never change cd or the
        // login result.
        if (checkCallbackDataStatus(cd)) {
            // 获取产品版本
            getDeviceVerSync();
            // 获取唤醒灯mac地址
            getMacAddress();
            //判断设备是否已经关联 --- 已关联则配置助睡参数
            if (GlobalInfo.user.hasDevice(getDeviceType())) {
                // Pushes the stored sleep-aid settings only when the current user has already
                // bound this device type.
                configDeviceAfterBindSync();
            }
            // 获取设备工作模式
            workModeGetSyn();

            // 获取闹钟信息
            alarmGetSyn();
        }
        // The login callback fires whether or not the status check passed.
        dataCallback(cd);

        // mIsLogin mirrors the final success of cd, which only checkCallbackDataStatus can have
        // changed.
        mIsLogin = cd.isSuccess();
        return cd.isSuccess();
    }


    /**
     * 场景开启
     *
     * @param config
     */
    @Override
    public boolean sceneStartSyn(int sceneId, boolean first, SceneConfig config) {
        // A non-null config that is not a SleepSceneConfig throws ClassCastException here.
        mSleepSceneConfig = (SleepSceneConfig) config;
        LogUtil.logTemp(TAG + "   设置场景参数：" + config);
        if (mSleepSceneConfig != null && mSleepSceneConfig.music != null) {
            // When the music comes from XMLY or is set to play on the phone, AppManager also
            // starts sleep aid locally. The device request below is still sent afterwards in
            // either case.
            if (mSleepSceneConfig.music.isXMLYMusic() || mSleepSceneConfig.music.playWay == Music.PlayWay.PHONE) {
                final AppManager appManager = AppManager.getInstance(mContext);
                appManager.sleepAidStart(mSleepSceneConfig);
            }
        }
        // Operation 0x01 starts the scene. It goes out as message 53 and blocks the caller until
        // the reply.
        EW201Packet.EW201SceneOperationReq ew201SceneOperationReq = new EW201Packet.EW201SceneOperationReq((byte) 0x01, config);
        CallbackData cd = requestDevice((byte) 53, ew201SceneOperationReq);
        cd.setType(6000);
        // The result carries the scene id, so listeners of type 6000 can tell which scene
        // answered.
        cd.setResult(sceneId);
        dataCallback(cd);
        return cd.isSuccess();
    }

    @Override
    public void sceneStop(final int sceneId) {
        // Runs on the executor and sends stop operation 0x00 with the scene id through the Nox2
        // scene request rather than the EW201 one used for starting.
        sTheadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Nox2Packet.SceneOperationReq sceneOperationReq = new Nox2Packet.SceneOperationReq((byte) 0x00, sceneId);
                CallbackData cd = requestDevice((byte) 53, sceneOperationReq);
                cd.setType(6003);
                cd.setResult(sceneId);
                dataCallback(cd);
                if (cd.isSuccess()) {
                    // Logs a statistics entry carrying the success or failure string, depending on
                    // the reply.
                    StatisticsLog.statisticsOperationAction(7, StatisticsLog.getUserId(), -1, StatisticsLog.getCurrentPlayTime(),
                            12, getDevice().deviceType, mContext.getString(R.string.scene_stop_success));
                } else {
                    StatisticsLog.statisticsOperationAction(7, StatisticsLog.getUserId(), -1, StatisticsLog.getCurrentPlayTime(),
                            12, getDevice().deviceType, mContext.getString(R.string.scene_stop_fail2));
                }
            }
        });
    }

    /**
     * 停止助睡自唤醒 直接调用STOP，其实就是自唤醒
     *
     * @param isSlowlyStop
     */
    @Override
    public void sleepAidStop(final boolean isSlowlyStop) {
        sTheadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Sends stop operation 0x00 for the fixed scene id 100 through the same message 53
                // as sceneStop. The reply is reported as type 8002 with result 100.
                Nox2Packet.SceneOperationReq sceneOperationReq = new Nox2Packet.SceneOperationReq((byte) 0x00, 100L);
                CallbackData cd = requestDevice((byte) 53, sceneOperationReq);
                cd.setType(8002);
                cd.setResult(100);
                dataCallback(cd);
            }
        });
    }

    /**
     * 手动激活闹钟
     *
     * @param sceneAlarmClock
     */
    @Override
    public void alarmStart(com.renledex.xiangshui.scenes.bean.SceneAlarmClock sceneAlarmClock) {
        // Sends operation 0x01 through alarmOperation, so it goes out as message 52 and is
        // reported as type 5004.
        alarmOperation((byte) 0x01, 5004);
    }

    /**
     * 手动停止闹钟
     *
     * @param sceneAlarmClock
     */
    @Override
    public void alarmStop(com.renledex.xiangshui.scenes.bean.SceneAlarmClock sceneAlarmClock) {
        // Same path as alarmStart but with operation 0x00, reported as type 5005.
        alarmOperation((byte) 0x00, 5005);
    }

    /**
     * 停止/开启 闹钟
     *
     * @param operation     操作 0停止闹钟 1开启闹钟
     * @param callbackyType 回调类型
     */
    private void alarmOperation(final byte operation, final int callbackyType) {
        // Builds and sends the request on the executor, then reports the reply with the caller's
        // callback type and no notify type.
        sTheadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Nox2Packet.AlarmOperationReq alarmOperationReq = new Nox2Packet.AlarmOperationReq(operation);
                CallbackData cd = requestDevice((byte) 52, alarmOperationReq);
                cd.setType(callbackyType);
                dataCallback(cd);
            }
        });
    }

    /**
     * 预览闹钟
     *
     * @param sceneAlarmClock
     */
    @Override
    public void alarmPreview(com.renledex.xiangshui.scenes.bean.SceneAlarmClock sceneAlarmClock) {
        // Control 0x01 carries the alarm to preview. It goes through message 50 and is reported as
        // type 5006.
        alarmControl((byte) 0x01, sceneAlarmClock, 5006);
    }

    /**
     * 停止预览闹钟
     */
    @Override
    public void alarmStopPreview() {
        // Control 0x00 with no alarm ends the preview, reported as type 5007.
        alarmControl((byte) 0x00, null, 5007);
    }

    @Override
    protected void alarmControl(final byte control, final com.renledex.xiangshui.scenes.bean.SceneAlarmClock sceneAlarmClock, final int callbackyType) {
        // Unlike alarmOperation, this sends message 50 and tags the callback with notify type 0x53
        // as well as the caller's type.
        sTheadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Nox2Packet.AlarmOperationReq alarmOperationReq = new Nox2Packet.AlarmOperationReq(control,
                        sceneAlarmClock);
                CallbackData cd = requestDevice((byte) 50, alarmOperationReq);
                cd.setType(callbackyType);
                cd.setNotifyType(0x53);
                dataCallback(cd);

                // Controls 3 and 4 return before the statistics log. The two callers in this class
                // pass only 0 and 1, so both of them always log.
                if (3 == control || 4 == control) {
                    return;
                }
                if (cd.isSuccess()) {
                    StatisticsLog.statisticsOperationAction(7, StatisticsLog.getUserId(), -1, StatisticsLog.getCurrentPlayTime(),
                            9, getDevice().deviceType, mContext.getString(R.string.clock_awake_success));
                } else {
                    StatisticsLog.statisticsOperationAction(7, StatisticsLog.getUserId(), -1, StatisticsLog.getCurrentPlayTime(),
                            9, getDevice().deviceType,  mContext.getString(R.string.clock_awake_fail));
                }
            }
        });
    }

    /**
     * 恢复出厂设置
     *
     * @param recoveryMode
     */
    @Override
    public void recoveryMode(final RecoveryMode recoveryMode) {
        // The request is built on the calling thread, and only the send runs on the executor.
        final Nox2Packet.RecoveryModeReq req = new Nox2Packet.RecoveryModeReq(recoveryMode);

        sTheadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Goes out through sendDevice with 2 and 19, not requestDevice. The callback
                // carries whatever sendDevice returned, without a type set here.
                CallbackData cd = sendDevice((byte) 2, (byte) 19, req, true);
                LogUtil.e(TAG, "恢复出厂设置结果========" + cd);
                dataCallback(cd);
            }
        });
    }

    /**
     * 获取唤醒灯闹钟信息
     */
    @Override
    public void alarmGet() {
        sTheadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                alarmGetSyn();
            }
        });
    }

    private void alarmGetSyn() {
        // Reads the alarm with message 23 and blocks. It is called directly during login and
        // through alarmGet from the executor.
        CallbackData cd = requestDevice((byte) 23, false);
        // The alarm is saved on the phone only when the reply succeeded and holds an
        // AlarmInfoGetRsp. The callback fires in every case.
        if (cd.isSuccess() && cd.getResult() instanceof Nox2Packet.AlarmInfoGetRsp) {
            Nox2Packet.AlarmInfoGetRsp nox2Packet = (Nox2Packet.AlarmInfoGetRsp)cd.getResult();
            com.renledex.xiangshui.scenes.bean.SceneAlarmClock sceneAlarmClock = nox2Packet.sceneAlarmClock;
            SceneUtils.localEW201WAlarm(sceneAlarmClock);
        }
        LogUtil.eThrowable(TAG, "唤醒灯闹钟信息获取返回结果:" + cd);
        dataCallback(cd);
    }

    /**
     * 修改唤醒灯的配置信息
     *
     * @param sceneAlarmClock
     */
    @Override
    public void alarmUpdate(final com.renledex.xiangshui.scenes.bean.SceneAlarmClock sceneAlarmClock) {

        //如果更新的是开关，通过系统配置指令下发
        if (sceneAlarmClock.isOperationSwitch) {
            // A switch-only update sends just the open flag through system setting command 21 with
            // OPERATION_ALARM instead of the full alarm config.
            final Nox2Packet.SystemConfigSettingReq req = new Nox2Packet.SystemConfigSettingReq(SystemSettingOperation
                    .OPERATION_ALARM, (byte) sceneAlarmClock.getIsOpen());
            sTheadExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    CallbackData cd = sendDevice((byte) 2, (byte) 21, req, true);
                    cd.setType(5002);
                    // On success the stored copy is loaded and only its open flag is overwritten,
                    // so the other stored fields keep their last values.
                    if (cd.isSuccess()) {
                        com.renledex.xiangshui.scenes.bean.SceneAlarmClock localSceneAlarmClock = SceneUtils.getEW201WAlarm();
                        localSceneAlarmClock.setIsOpen(sceneAlarmClock.isOpen);
                        //手机保存一份
                        SceneUtils.localEW201WAlarm(localSceneAlarmClock);
                    }
                    LogUtil.logTemp(TAG + "闹钟开关操作返回结果:" + cd);
                    dataCallback(cd);
                }
            });
        } else {
            // A full edit is wrapped in a one-item list after its update date is stamped, then
            // goes through the list overload below.
            List<com.renledex.xiangshui.scenes.bean.SceneAlarmClock> sceneAlarmClocks = new ArrayList<>();
            //每次设置闹钟按钮完后更新一下更新日期
            sceneAlarmClock.setUpdateDate(new Date());
            sceneAlarmClocks.add(sceneAlarmClock);
            alarmUpdate(sceneAlarmClocks);
        }
    }

    @Override
    public void alarmUpdate(List<com.renledex.xiangshui.scenes.bean.SceneAlarmClock> sceneAlarmClockList) {
        // Null or empty input only logs and returns, so no callback fires.
        if (sceneAlarmClockList == null || sceneAlarmClockList.size() == 0) {
            LogUtil.e(TAG, "编辑闹钟，闹钟信息为空");
            return;
        }
        // Only the first alarm in the list is sent and saved. Any further items are ignored.
        final com.renledex.xiangshui.scenes.bean.SceneAlarmClock sceneAlarmClock = sceneAlarmClockList.get(0);
        sTheadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // 执行具体的编辑调用接口
                EW201Packet.EW201WAlarmConfigReq sceneAlarmConfigReq = new EW201Packet.EW201WAlarmConfigReq(sceneAlarmClock);
                // Message 24 carries the full alarm config. The phone copy is updated only after
                // the device accepted it.
                CallbackData cd = requestDevice((byte) 24, sceneAlarmConfigReq);
                // 编辑闹钟只保存第一个闹钟
                if (cd.isSuccess()) {
                    LogUtil.eThrowable(TAG, "唤醒灯编辑闹钟成功，本地化========== sceneAlarmCLock:" + sceneAlarmClock);

                    SceneUtils.localEW201WAlarm(sceneAlarmClock);
                }
                // Both the success and failure paths report type 5002, the same type the
                // switch-only path uses.
                cd.setType(5002);
                dataCallback(cd);
            }
        });
    }

    /**
     * 配置系统闹钟
     */
    @Override
    protected void configAlarmsSyn() {
        // Pushes the alarm stored on the phone to the device through message 24 and blocks the
        // caller. The reply is reported as type 5002, like a user edit.
        com.renledex.xiangshui.scenes.bean.SceneAlarmClock sceneAlarmClock = SceneUtils.getEW201WAlarm();
        LogUtil.eThrowable(TAG, "configAlarmsSyn============ sceneAlarmClock:" + sceneAlarmClock);

        EW201Packet.EW201WAlarmConfigReq sceneAlarmConfigReq = new EW201Packet.EW201WAlarmConfigReq(sceneAlarmClock);
        CallbackData cd = requestDevice((byte) 24, sceneAlarmConfigReq);
        LogUtil.eThrowable(TAG, "登陆的时候闹钟配置结果:" + cd);
        cd.setType(5002);
        dataCallback(cd);
    }

    private void sceneSleepConfigGetSyn() {
        // Reads the sleep-aid config with message 32 and blocks. The raw reply is forwarded
        // without a type being set.
        CallbackData cd = requestDevice((byte) 32, false);
        LogUtil.eThrowable(TAG, "唤醒灯助睡信息获取返回结果:" + cd);
        dataCallback(cd);
    }

    /**
     * 配置助睡
     *
     * @param sceneConfig
     */
    @Override
    public CallbackData sceneConfigSetSync(SceneConfig sceneConfig) {
        LogUtil.eThrowable(TAG, "助睡配置=========== 配置参数:" + sceneConfig);
        // Message 25 carries the config. This runs on the calling thread, and the reply is also
        // returned to the caller.
        Nox2Packet.EW201WSceneConfig nox2Packet = new Nox2Packet.EW201WSceneConfig(sceneConfig);
        CallbackData cd = requestDevice((byte) 25, nox2Packet);
        cd.setType(6012);
        // The callback fires before the statistics entry is logged.
        dataCallback(cd);
        LogUtil.eThrowable(TAG, "助睡配置======================结果:" + cd.isSuccess());
        if (cd.isSuccess()) {
            StatisticsLog.statisticsOperationAction(7, StatisticsLog.getUserId(), -1, StatisticsLog.getCurrentPlayTime(),
                    8, StatisticsLog.getSleepHelpDeviceType(), mContext.getString(R.string.aid_set_success));
        } else {
            StatisticsLog.statisticsOperationAction(7, StatisticsLog.getUserId(), -1, StatisticsLog.getCurrentPlayTime(),
                    8, StatisticsLog.getSleepHelpDeviceType(), mContext.getString(R.string.aid_set_fail));
        }
        return cd;
    }

    /**
     * 配置助睡(异步)
     *
     * @param sceneConfig
     */
    @Override
    public void sceneConfigSet(final SceneConfig sceneConfig) {
        // The config is logged on the calling thread, and the blocking send then runs on the
        // executor.
        LogUtil.eThrowable(TAG, "助睡配置=========== 配置参数:" + sceneConfig);

        sTheadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                sceneConfigSetSync(sceneConfig);
            }
        });
    }

    @Override
    public void wifiConfigSet(final String ssid, final String psw) {
        sTheadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                CallbackData cd = null;
                // Up to five attempts, each with a fresh WifiInfo. After every failure, including
                // the fifth, the thread sleeps 200 ms. If all five fail, about 1 s is spent
                // sleeping and the callback carries the last failure. The loop always runs at
                // least once, so cd is never null when dataCallback is reached.
                for (int i = 0; i < 5; i++) {
                    Nox2Packet.WifiInfo wifiInfo = new Nox2Packet.WifiInfo(ssid, psw, false);
                    cd = requestDevice((byte) 33, wifiInfo);
                    cd.setType(37);
                    LogUtil.logE(TAG + "  第" + i + "次wifi配置回复:" + cd);

                    if (cd.isSuccess()) {
                        break;
                    } else {
                        SystemClock.sleep(200);
                    }
                }
                dataCallback(cd);
            }
        });
    }

    /**
     * 用户绑定操作完后配置下设备(配置助睡参数)
     */
    @Override
    public void configDeviceAfterBindSync() {
        //发送配置助睡参数
        SleepSceneConfig sleepAidConfig = SceneUtils.getSleepSceneConfig(getDeviceType());
        // Reads the stored sleep-aid settings for this device type and pushes them with the
        // blocking sceneConfigSetSync. login calls it only for a bound device.
        sceneConfigSetSync(sleepAidConfig);
    }

    //配置服务器，失败时重试
    @Override
    public boolean netSet() {
        CallbackData cd = null;
        // Up to three attempts with message 35, sleeping 200 ms after each failure. Runs on the
        // calling thread. No type is set, and the success of the last attempt is returned.
        for (int i = 0; i < 3; i++) {
            Nox2Packet.ServerConfigReq req = new Nox2Packet.ServerConfigReq();
            cd = requestDevice((byte) 35, req);
            LogUtil.logE(TAG + "  第" + i + "次服务器配置回复:" + cd);
            if (cd.isSuccess()) {
                break;
            } else {
                SystemClock.sleep(200);
            }
        }

        dataCallback(cd);
        return cd.isSuccess();
    }

    /**
     * 开灯
     *
     * @param noxLight
     */
    @Override
    public void lightOpen(final NoxLight noxLight) {
        sTheadExecutor.execute(new Runnable() {
            @Override
            public void run() {

                EW201Packet.EW201LightOperationReq req =
                        new EW201Packet.EW201LightOperationReq((byte) 0x01, noxLight);

                // Message 48 by default. Sleep-aid and pre-sleep-aid control modes switch it to
                // 51.
                byte msgType = 48;
                //代表助眠控制/预睡减控制
                if (noxLight.ctrlMode == INoxManager.SleepAidCtrlMode.SLEEPAID ||
                        noxLight.ctrlMode == INoxManager.SleepAidCtrlMode.PRE_SLEEPAID) {
                    msgType = 51;
                }

                //容错机制:操作失败时重试
                CallbackData cd = requestDevice(msgType, req);

                LogUtil.log(TAG + " 开灯操作结果:" + cd + "配置:" + noxLight);
                // Retries test the raw status against 0, not isSuccess. The same request object is
                // resent up to three more times, so there are at most four sends in all, with 100
                // ms sleeps after each failed retry.
                if (cd.getStatus() != 0) {
                    int count = 3; // 重试三次
                    for (int i = 0; i < count; i++) {
                        cd = requestDevice(msgType, req);
                        LogUtil.log(TAG + " 开灯操作 重试 i:" + (i + 1) + "结果:" + cd + "配置:" + noxLight);
                        if (cd.getStatus() == 0) {
                            break;
                        }
                        SystemClock.sleep(100);
                    }
                }
                // The type is set after the retries, so the callback reports only the final
                // attempt as 7001.
                cd.setType(7001);
                dataCallback(cd);
            }
        });
    }


    /**
     * 设置亮度
     *
     * @param light
     */
    @Override
    public void lightBrightness(final NoxLight light) {
        sTheadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Brightness always uses message 48 whatever the control mode, and uses the Nox2
                // light request with operation 0x02.
                Nox2Packet.EW20WLightOperationReq req =
                        new Nox2Packet.EW20WLightOperationReq((byte) 0x02, light);
                //先发送一次不等待回复的指令
                requestPureDevice((byte) 48, req);
                CallbackData cd = requestDevice((byte) 48, req);
                cd.setType(7003);
                dataCallback(cd);
            }
        });
    }

    /**
     * 关灯
     *
     * @param noxLight
     */
    @Override
    public void lightClose(final NoxLight noxLight) {
        sTheadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Mirrors lightOpen, with operation 0x00 and callback type 7002. The message
                // choice and retry rules are the same.
                EW201Packet.EW201LightOperationReq req =
                        new EW201Packet.EW201LightOperationReq((byte) 0x00, noxLight);

                byte msgType = 48;
                //代表助眠控制/预睡减控制
                if (noxLight.ctrlMode == INoxManager.SleepAidCtrlMode.SLEEPAID ||
                        noxLight.ctrlMode == INoxManager.SleepAidCtrlMode.PRE_SLEEPAID) {
                    msgType = 51;
                }

                //容错机制:操作失败时重试
                CallbackData cd = requestDevice(msgType, req);
                LogUtil.log(TAG + " 关灯操作结果:" + cd + "配置:" + noxLight);
                if (cd.getStatus() != 0) {
                    int count = 3; // 重试三次
                    for (int i = 0; i < count; i++) {
                        cd = requestDevice(msgType, req);
                        LogUtil.log(TAG + " 关灯操作 重试 i:" + (i + 1) + "结果:" + cd + "配置:" + noxLight);
                        if (cd.getStatus() == 0) {
                            break;
                        }
                        SystemClock.sleep(100);
                    }
                }
                cd.setType(7002);
                dataCallback(cd);

            }
        });
    }

    /**
     * 灯光预览
     *
     * @param operation
     * @param exitFlag
     * @param rebootFlag
     */
    @Override
    public void preview(final byte operation, final byte exitFlag, final byte rebootFlag) {
        // The log records the caller on the calling thread before the request is queued.
        LogUtil.log(TAG + " preview oper:" + operation + ",exit:" + exitFlag + ",reboot:" + rebootFlag + ",caller:" + LogUtil.getCaller());
        sTheadExecutor.execute(new Runnable() {
            @Override
            public void run() {

                Nox2Packet.LightPreviewReq req
                        = new Nox2Packet.LightPreviewReq(operation, exitFlag, rebootFlag);
                // The preview request goes out as message 54, and the reply is reported as type
                // 7000.
                CallbackData cd = requestDevice((byte) 54, req);
                LogUtil.log(TAG + " preview oper:" + operation + ",exit:" + exitFlag
                        + ",reboot:" + rebootFlag + ",cd:" + cd);
                cd.setType(7000);
                dataCallback(cd);
            }
        });
    }

    @Override
    public void musicControl(final byte control, final Music music, final int callbackyType) {
        // Built on the calling thread and sent as message 49 on both paths.
        final Nox2Packet.EW201MusicOperationReq req =
                new Nox2Packet.EW201MusicOperationReq(control, music);
        // 回调类型为0时只发送指令，不等待回复
        if (callbackyType == 0) {
            // Callback type 0 sends on the calling thread without waiting for a reply, and
            // dataCallback is never called.
            requestPureDevice((byte) 49, req);
        } else {
            sTheadExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    CallbackData cd = requestDevice((byte) 49, req);
                    cd.setType(callbackyType);
                    dataCallback(cd);
                }
            });
        }
    }

    /**
     * 这里判断是否连上Wifi
     * 状态为2表示已连接
     */
    @Override
    public boolean wifiStatusGet() {
        // Blocks the caller and sends message 38. The cast throws ClassCastException if the result
        // is some other packet type. A null result returns false.
        CallbackData cd = requestDevice((byte) 38, false);
        EW201Packet.EW201WifiStatusQueryRsp ew201WifiStatusQueryRsp = (EW201Packet.EW201WifiStatusQueryRsp) cd.getResult();
        LogUtil.logE(TAG + "  wifi连接状态：" + ew201WifiStatusQueryRsp);
        // Only status 2 counts as connected. Any other status returns false.
        return ew201WifiStatusQueryRsp != null && ew201WifiStatusQueryRsp.status == 2;
    }

    @Override
    public void systemConfigQuery(final byte operation) {
        final Nox2Packet.SystemConfigQueryReq req = new Nox2Packet.SystemConfigQueryReq(operation);
        sTheadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Query command 20 is sent through sendDevice. The reply is forwarded with no type
                // set.
                CallbackData cd = sendDevice((byte) 2, (byte) 20, req, true);
                LogUtil.e(TAG, "系统配置查询返回结果:" + cd);
                dataCallback(cd);
            }
        });
    }


    /**
     * 系统配置设置
     */
    @Override
    public void systemConfigSetting(final byte operation, final byte value) {
        final Nox2Packet.SystemConfigSettingReq req = new Nox2Packet.SystemConfigSettingReq(operation, value);
        sTheadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Setting command 21. The operation byte becomes the notify type, so listeners can
                // tell which setting answered.
                CallbackData cd = sendDevice((byte) 2, (byte) 21, req, true);
                cd.setNotifyType(operation);
                LogUtil.e(TAG, "系统配置设置返回结果:" + cd);
                dataCallback(cd);
            }
        });
    }

    /**
     * 获取唤醒灯 wifi mac地址
     */
    private void getMacAddress() {
        // Message 37, blocking. On success the MAC is written into the current device object. No
        // callback fires, only a log entry.
        CallbackData cd = requestDevice((byte) 37, false);
        if (cd.isSuccess()) {
            EW201Packet.EW201WMacAddressRsp ew201WMacAddressRsp = (EW201Packet.EW201WMacAddressRsp) cd.getResult();

            getDevice().wifiMacAddress = ew201WMacAddressRsp.macAddress;
        }
        LogUtil.logTemp(TAG + "唤醒灯获取Wifi ====== mac地址的结果:" + cd);
    }


    @Override
    public void workModeGet() {
        sTheadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                workModeGetSyn();
            }
        });
    }


    private void workModeGetSyn() {
        // Blocking read with message 81. It is called directly during login and through
        // workModeGet from the executor.
        CallbackData cd = requestDevice((byte) 81);
        // Any failure, or a reply that is not a WorkModeRsp, is forced to status 3 before the
        // callback.
        if (!cd.isSuccess() || cd.getResult() == null || !(cd.getResult() instanceof Nox2Packet.WorkModeRsp)) {
            cd.setStatus(3);
        } else {
            Nox2Packet.WorkModeRsp rsp = (Nox2Packet.WorkModeRsp) cd.getResult();
            NoxWorkMode workMode = rsp.workMode;

            LogUtil.eThrowable(TAG, "唤醒灯工作模式返回结果======== " + workMode);

            // 解析保存工作模式---
            savePlayModeConfig(workMode);

            //根据工作模式检查助睡是否已停止
            checkSleepAidStop(workMode);
            // The callback result is replaced by the unwrapped NoxWorkMode, so listeners of type
            // 10008 receive the mode rather than the packet.
            cd.setResult(workMode);
        }

        cd.setType(10008);
        dataCallback(cd);
    }

    /**
     * 保存设备返回的 播放配置
     *
     * @param workMode
     */
    private void savePlayModeConfig(final NoxWorkMode workMode) {
        // Only album music configs are saved. Other music sources leave the stored value
        // unchanged.
        if (workMode != null && workMode.music != null && workMode.music.musicFromConfig != null && workMode.music
                .musicFromConfig instanceof Music.MusicFromConfigAlbum) {

            // Stores true for sequence play and false for any other album play mode, such as
            // single.
            SPUtils.saveWithUserId("sp_key_sleepaid_music_is_loop", ((Music.MusicFromConfigAlbum) workMode.music
                    .musicFromConfig).playMode == Music.MusicFromConfigAlbum.MusicFromConfigAlbumPlayMode.SEQUENCE);
        }
    }

    /**
     * 手动激活音乐
     */
    @Override
    public void musicStart(Music music) {
        // musicStart and musicStop both report type 9001 and differ only in the control byte, 1 or
        // 0.
        musicControl((byte) 1, music, 9001);
    }

    @Override
    public void musicStop(Music music) {
        musicControl((byte) 0, music, 9001);
    }

    /**
     * 设置同步时间
     */
    public void setSynTime(final int hour, final int minute) {
        sTheadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                //当前时间
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.HOUR_OF_DAY, hour);
                calendar.set(Calendar.MINUTE, minute);

                // Milliseconds are divided down to whole seconds and then narrowed to int.
                int ulTimestamp = (int) (calendar.getTimeInMillis() / 1000);
                // Time zone hours become seconds. For example, 8.0 gives 8 × 3600 = 28800.
                int nTimezone = (int) (TimeUtill.getTimeZone() * 60.0F * 60.0F);
                Nox2Packet.TimeSyncReq req = new Nox2Packet.TimeSyncReq(ulTimestamp,
                        nTimezone, (byte) 0x00, 0);

                // Message 22 with a false flag. The reply is forwarded with no type set.
                CallbackData cd = requestDevice((byte) 22, req, false);
                dataCallback(cd);
            }
        });
    }

    /**
     * 设置唤醒灯松手休眠
     */
    @Override
    public void clockDormancySet(final ClockDormancyBean clockDormancyBean) {
        sTheadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Nox2Packet.ClockDormancyReq req = new Nox2Packet.ClockDormancyReq(clockDormancyBean);
                // Message 96 sets the dormancy config, reported as type 100011.
                CallbackData cd = requestDevice((byte) 96, req);
                cd.setType(100011);
                dataCallback(cd);
            }
        });
    }

    /***
     * 获取唤醒灯松手休眠
     */
    @Override
    public void clockDormancyGet() {
        sTheadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Message 97 reads the dormancy config, reported as type 100010.
                CallbackData cd = requestDevice((byte) 97);
                cd.setType(100010);
                dataCallback(cd);
            }
        });
    }


    @Override
    public void handleLeData(byte[] value) {
        // Passes incoming BLE data to the parent handling unchanged.
        super.handleLeData(value);
    }

    @Override
    public void musicPlayModeSet(Music music) {
        // 顺序播放下发0，单曲循环下发2
        if (music != null && music.musicFromConfig != null && music.musicFromConfig instanceof Music
                .MusicFromConfigAlbum) {
            Music.MusicFromConfigAlbum musicFromConfigAlbum = (Music.MusicFromConfigAlbum) music.musicFromConfig;
            Music.MusicFromConfigAlbum.MusicFromConfigAlbumPlayMode playMode = musicFromConfigAlbum.playMode;
            // Sequence play sends 0x00 and single play sends 0x02. Any other mode, a non-album
            // source or a null music sends nothing.
            if (playMode == Music.MusicFromConfigAlbum.MusicFromConfigAlbumPlayMode.SEQUENCE) {
                // Goes through systemConfigSetting, so the send runs on the executor and the
                // callback carries OPERATION_PLAY_MODE as its notify type.
                systemConfigSetting(SystemSettingOperation.OPERATION_PLAY_MODE, (byte) 0x00);
            } else if (playMode == Music.MusicFromConfigAlbum.MusicFromConfigAlbumPlayMode.SINGLE) {
                systemConfigSetting(SystemSettingOperation.OPERATION_PLAY_MODE, (byte) 0x02);
            }
        }
    }
}

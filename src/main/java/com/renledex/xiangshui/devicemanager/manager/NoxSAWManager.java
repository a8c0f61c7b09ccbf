/*
 * Drives a Nox device that is reached over TCP by default, sending each feature as a numbered
 * device request. Login calls start(), then sends the user config with retries, followed by the
 * post-login sync steps; a BLE-typed instance skips all of that. Most feature setters queue their
 * request on the shared executor and report through dataCallback, with a result type that tells
 * listeners which operation finished. The night-light and network setters run on the calling
 * thread. configDeviceAfterBindSync replays the stored scene, centre-key, aroma-timer and tutorial
 * settings, with 50 ms pauses between the steps.
 */
package com.renledex.xiangshui.devicemanager.manager;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import com.renledex.xiangshui.devicemanager.CallbackData;
import com.renledex.xiangshui.devicemanager.SleepSceneConfig;
import com.renledex.xiangshui.devicemanager.ble.nox2.Nox2Packet;
import com.renledex.xiangshui.devicemanager.ble.noxsa.AromathrapyTimer;
import com.renledex.xiangshui.devicemanager.ble.noxsa.NoxSAWPacket;
import com.renledex.xiangshui.devicemanager.interfs.INoxManager;
import com.renledex.xiangshui.devicemanager.socket.nox.NoxLight;
import com.renledex.xiangshui.scenes.utils.SceneUtils;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.JsonParser;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.SPUtils;
import com.renledex.xiangshui.utils.SleepUtil;
import com.renledex.xiangshui.utils.configs.WebUrlConfig;

import java.util.List;

public class NoxSAWManager extends Nox2WManager {
    private static NoxSAWManager sManager;

    protected NoxSAWManager(Context context) {
        super(context);
    }

    public static synchronized NoxSAWManager getInstance(Context context){
        if(sManager == null){
            sManager = new NoxSAWManager(context);
        }
        // Each call resets the connection type to TCP, even on an existing instance.
        sManager.mConnectType = DeviceManager.ConnectType.TCP;
        return sManager;
    }

    @Override
    public void release() {
        super.release();
        // The static slot is cleared only when it holds this instance.
        if (sManager == this) {
            sManager = null;
        }
    }

    /**
     * 登录设备
     */
    @Override
    public boolean login() {
        // start() runs before the connection-type check, so it is invoked for BLE-typed instances
        // as well.
        start();
        boolean result = true;
        // A BLE-typed instance skips the handshake and reports success without contacting the
        // device or changing mIsLogin.
        if (mConnectType != DeviceManager.ConnectType.BLE) {
            LogUtil.log(TAG + " login device:" + device);
            CallbackData callbackData = new CallbackData<String>();
            if (GlobalInfo.user.getUserId() > 0){
                byte language = (byte)(SleepUtil.isSimpleChinese() ? 0 : 1);
                // Up to six setUserCfg attempts, stopping at the first response whose status
                // passes.
                for (int i = 0; i < 6; i++) {
                    callbackData = setUserCfg(GlobalInfo.user.getUserId(), language);
                    LogUtil.log(TAG + " login res:" + callbackData + ",i:" + i);
                    if (checkCallbackDataStatus(callbackData)){
                        break;
                    }
                }

                // The sync steps run only after a successful handshake; bind-time configuration is
                // pushed only when the user already has this device type.
                if(checkCallbackDataStatus(callbackData)) {
                    setSyncTime();
                    getDeviceVerSync();
                    configAlarmsSyn();
                    // 用户没有配置过设备的时候，就不需要去查询设备信息了。
                    if ( GlobalInfo.user.hasDevice(this.getDeviceType()) ) {
                        configDeviceAfterBindSync();
                    }
                    workModeGet();
                }
            }
            dataCallback(callbackData);
            mIsLogin = callbackData.isSuccess();
            result = callbackData.isSuccess();
        }
        return result;
    }



    /**
     * 香薰启动
     * @param mode
     * @param speed
     */
    @Override
    public void aromatherapyStart(final INoxManager.SleepAidCtrlMode mode, final INoxManager.AromatherapySpeed speed) {
        // Returns immediately; the outcome reaches listeners through dataCallback on the executor
        // thread.
        sTheadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Nox2Packet.AromatherapyReq req = new Nox2Packet.AromatherapyReq(true, mode, speed);
                // Command 55 carries both start and stop; the boolean in the request tells them
                // apart.
                CallbackData data = requestDevice((byte) 55, req);
                LogUtil.logTemp(TAG + "  发送开始香薰指令结果:" + data);
                dataCallback(data);
                // The cached speed is updated only when a work mode with a speed is already cached
                // and the device accepted the request.
                if (GlobalInfo.noxWorkMode != null && GlobalInfo.noxWorkMode.aromatherapySpeed != null) {
                    if (data.isSuccess()) {
                        GlobalInfo.noxWorkMode.aromatherapySpeed = speed;
                    }
                }
            }
        });
    }

    /**
     * 香薰关闭
     * @param mode
     */
    @Override
    public void aromatherapyStop(final INoxManager.SleepAidCtrlMode mode) {
        sTheadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Stop sends the CLOSE speed, and on success the cache is set to CLOSE as well.
                Nox2Packet.AromatherapyReq req = new Nox2Packet.AromatherapyReq(false, mode, INoxManager.AromatherapySpeed.CLOSE);
                CallbackData data = requestDevice((byte) 55, req);
                LogUtil.logTemp(TAG + "  发送关闭香薰指令结果:" + data);
                dataCallback(data);
                if (GlobalInfo.noxWorkMode != null && GlobalInfo.noxWorkMode.aromatherapySpeed != null) {
                    if (data.isSuccess()) {
                        GlobalInfo.noxWorkMode.aromatherapySpeed = INoxManager.AromatherapySpeed.CLOSE;
                    }
                }
            }
        });
    }


    /**
     * 设置夜灯状态
     * @param lightStatus 夜灯状态
     */
    @Override
    public CallbackData lightNightSetSync(NoxLight lightStatus){
        // Runs on the calling thread with command 38 and returns the tagged result to the caller
        // without calling dataCallback.
        NoxSAWPacket.LightNightReq req = new  NoxSAWPacket.LightNightReq(lightStatus);
        CallbackData data =requestDevice((byte) 38,req);
        data.setType(7006);
        return data;
    }


    /**
     * 睡眠辅助模式开启
     * @param sleepSceneConfig
     */
    @Override
    public void sleepAidStart(SleepSceneConfig sleepSceneConfig) {
        // Uses control code 0 and callback type 8001, and passes through the overload that keeps
        // the aroma speed at STAY.
        sleepAidControl((byte) 0, sleepSceneConfig.light.lightFlag, sleepSceneConfig.music.musicOpenFlag, 8001);
    }

    /**
     * 睡眠辅助模式设置
     * @param ctrl 控制方式 0：开启
     * @param lightFlag 灯光
     * @param musicFlag 音乐
     * @param aromatherapySpeed
     * @param callbackType
     */
    public void sleepAidControl(final byte ctrl, final byte lightFlag, final byte musicFlag,
            final INoxManager.AromatherapySpeed aromatherapySpeed, final int callbackType){
        sTheadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                NoxSAWPacket.SleepAidOperationReq req =
                        new NoxSAWPacket.SleepAidOperationReq(ctrl, lightFlag, musicFlag, aromatherapySpeed);
                // Command 51; the type is set before the callback so listeners can match it to the
                // caller's callbackType.
                CallbackData data = requestDevice((byte) 51, req);
                LogUtil.logTemp(TAG + "  Nox2发送助眠操作指令：" + ctrl + "   结果：" + data);
                data.setType(callbackType);
                dataCallback(data);
            }
        });
    }
    @Override
    public void sleepAidControl(byte ctrl, byte lightFlag, byte musicFlag, int callbackType){
       // The overload without a speed passes STAY, so that argument has a fixed value for every
       // call through this path.
       sleepAidControl(ctrl,lightFlag,musicFlag,INoxManager.AromatherapySpeed.STAY,callbackType);
    }




    /**
     * 物理键功能设置
     * @param isLightStart
     * @param isMusticStart
     * @param isAromatherapyStart
     */
    @Override
    public void buttonFuctionSet(final boolean isLightStart,final boolean isMusticStart,final boolean isAromatherapyStart){
        sTheadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Nox2Packet.ButtonFunctionReq req =
                        new Nox2Packet.ButtonFunctionReq(isLightStart,isMusticStart,isAromatherapyStart);
                // Command 44; the result is reported as type 7013.
                CallbackData data = requestDevice((byte) 44, req);
                data.setType(7013);
                dataCallback(data);
            }
        });

    }


    /**
     * 香薰定时功能设置
     * @param operation
     * @param timerList
     */
    @Override
    public void aromatherapyTimerSet(final INoxManager.AromatherapyTimeCmd operation, final List<AromathrapyTimer> timerList){
        sTheadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                NoxSAWPacket.AromatherapyTimerReq req = new NoxSAWPacket.AromatherapyTimerReq(operation,timerList);
                // Command 45; the result is reported as type 7014.
                CallbackData data = requestDevice((byte) 45, req);
                data.setType(7014);
                dataCallback(data);
            }
        });
    }



    /**
     * 一键启动
     * @param operation
     * @param mAromatherapySpeed
     * @param noxLight
     */
    @Override
    public void onekeyOpen(final INoxManager.SleepAidCtrlMode operation,final INoxManager.AromatherapySpeed mAromatherapySpeed, final NoxLight noxLight){
        sTheadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                NoxSAWPacket.OneKeyPerationReq req =
                        new NoxSAWPacket.OneKeyPerationReq(true,operation,mAromatherapySpeed,noxLight);
                // Command 56 with the open flag set; reported as type 7015.
                CallbackData data = requestDevice((byte) 56, req);
                data.setType(7015);
                dataCallback(data);
            }
        });
    }

    /**
     * 一键关闭
     * @param operation
     */
    @Override
    public void onekeyClose(final INoxManager.SleepAidCtrlMode operation){
        sTheadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Close reuses command 56 with the flag cleared and no speed or light; reported as
                // type 7016.
                NoxSAWPacket.OneKeyPerationReq req =
                        new NoxSAWPacket.OneKeyPerationReq(false,operation,null,null);
                CallbackData data = requestDevice((byte) 56, req);
                data.setType(7016);
                dataCallback(data);
            }
        });
    }




    /**
     * 绑定之后，配置设备默认配置
     */
    @Override
    public void configDeviceAfterBindSync() {
         /*设置默认配置*/
        LogUtil.logTemp(TAG + "   设置绑定后配置信息");
        // The stored scene config for this device type is sent first, synchronously.
        SleepSceneConfig config = SceneUtils.getSleepSceneConfig(getDeviceType());
        sceneConfigSetSync(config);
        SystemClock.sleep(50);

        // Stored per user and device type; when nothing is saved, the default enables all three
        // keys.
        String keys= SPUtils.getWithUserId("key_center_key_value" + (int) getDeviceType(),"true,true,true");
        LogUtil.eThrowable(TAG,"中心键配置:"+keys+"deviceType:"+(int) getDeviceType());
        boolean[] mKeys = new boolean[3];
        // Each comma-separated entry maps to true only when it is exactly "true"; any other text
        // gives false. For example, "true,false,x" yields true, false, false.
        if(!TextUtils.isEmpty(keys)) {
            String[] splits = keys.split(",");
            for(int i = 0;i <splits.length;i++){
                String key = splits[i];
                if(TextUtils.isEmpty(key)){
                    // An empty entry ends the whole method here, so the button, timer and tutorial
                    // settings are not sent.
                    return;
                }
                if(key.equals("true")){
                    mKeys[i] = true;
                }else{
                    mKeys[i] = false;
                }
            }
        }
        // buttonFuctionSet only queues its request; the following sleep just spaces this
        // submission from the next step.
        buttonFuctionSet(mKeys[0], mKeys[1], mKeys[2]);
        SystemClock.sleep(50);

        String timerJson= SPUtils.getWithUserId("key_aroma_timing_open_list" + (int) getDeviceType(),"");
        List<AromathrapyTimer> timerList = JsonParser.parseAromathrapyTimer(timerJson);
        // Timers are sent only when parsing yields a non-null, non-empty list.
        if(timerList !=null && timerList.size()>0) {
            aromatherapyTimerSet(INoxManager.AromatherapyTimeCmd.ADD_LIST, timerList);
        }

        SystemClock.sleep(50);
        /*将声光电教程地址发给设备*/
        lightSoundTutorialSet(WebUrlConfig.SOUNDLIGHT_HOST);
    }




    /**
     * 网络设置
     * @param type
     * @param url
     * @param port
     * @param button http服务器地址
     */
    @Override
    public boolean netSet(INoxManager.ServerNetType type,String url,int port,String button){
        LogUtil.logTemp(TAG + " 设置网络控制方式：" +type+"   ip:"+url+"   port:"+port);
        // The port is narrowed to a short, so 8080 passes unchanged, while 50000 keeps its low 16
        // bits and reads as -15536.
        NoxSAWPacket.NetSetReq req = new  NoxSAWPacket.NetSetReq(type, url, (short) port,button);
        CallbackData data = requestDevice((byte) 46, req);
        data.setType(7017);
        dataCallback(data);
        // Runs on the calling thread; the result goes to listeners as type 7017 and its success is
        // also returned.
        return data.isSuccess();
    }
    @Override
    public boolean netSet() {
        // Uses the configured socket address and port with the WAN_LAN type, and passes the server
        // host as the last argument.
        return  netSet(INoxManager.ServerNetType.WAN_LAN, WebUrlConfig.SOCKET_ADRESS, WebUrlConfig.SOCKET_PORT,WebUrlConfig.SERVER_HOST);
    }

}

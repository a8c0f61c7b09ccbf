/*
 * Manages one device type that can be reached either over BLE, through the inherited Nox2BManager
 * path, or over a TCP socket, with mConnectType choosing the path on each call. For TCP,
 * connectDevice first checks that the phone's Wi-Fi SSID matches the device's stored SSID. It then
 * tries the cached IP on port 56789. If that fails, it sends a multicast discovery request while a
 * second thread waits for the reply that carries the device IP, then caches the IP, connects and
 * logs in. Outgoing packets are cut into 20-byte chunks for the socket, and incoming socket bytes
 * go to the same handleLeData parser as BLE data. Static helpers check the Wi-Fi state and show
 * warning dialogs.
 */
package com.renledex.xiangshui.devicemanager.manager;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.renledex.xiangshui.R;
import com.renledex.xiangshui.devicemanager.CONNECTION_STATE;
import com.renledex.xiangshui.devicemanager.CallbackData;
import com.renledex.xiangshui.devicemanager.Music;
import com.renledex.xiangshui.devicemanager.ble.DataPacket;
import com.renledex.xiangshui.devicemanager.ble.nox2.Nox2Packet;
import com.renledex.xiangshui.devicemanager.ble.nox2.RecoveryMode;
import com.renledex.xiangshui.devicemanager.ble.nox2.UDPRequest;
import com.renledex.xiangshui.devicemanager.ble.nox2.UDPRespone;
import com.renledex.xiangshui.devicemanager.socket.SocketHelper;
import com.renledex.xiangshui.devicemanager.socket.SocketListener;
import com.renledex.xiangshui.devicemanager.socket.nox.NoxLight;
import com.renledex.xiangshui.devicemanager.utils.UDPUtils;
import com.renledex.xiangshui.scenes.utils.SceneUtils;
import com.renledex.xiangshui.utils.DialogUtil;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.JsonParser;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.SPUtils;
import com.renledex.xiangshui.utils.SleepUtil;
import com.renledex.xiangshui.utils.StatisticsLog;
import com.renledex.xiangshui.utils.configs.WebUrlConfig;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton that keeps the parent's packet protocol but can swap the transport. isDeviceConnected,
 * sendPurePack, callbackState and login each branch on mConnectType, so changing that field
 * redirects all later traffic.
 */
public class Nox2WManager extends Nox2BManager implements SocketListener {
    private static Nox2WManager sManager;
    /**
     * Built for device type 12, the same type that checkNoxWSsid handles through getNox2W. It is
     * registered as this object's listener in the constructor and unregistered in release.
     */
    private SocketHelper mSocketHelper = new SocketHelper((short) 12);
    /**
     * Shared between the discovery listener and sender threads started by connectDevice, and
     * recreated on every discovery attempt.
     */
    MulticastSocket mMulticastSocket;
    /**
     * Set by connectStop() and cleared at the start of connectDevice. The discovery threads read
     * it, so a stop request ends listening and stops the found IP from being used.
     */
    boolean connectStop;
    /**
     * Null until musicOutputTypeGet gets a successful response.
     */
    public Music.MusicOutputType musicOutputType;
    /**
     * Milliseconds that sendPacket(pack, needCheckLogin) waits for a device reply, used on both
     * transports.
     */
    protected static final int WAIT_DEVICE_TIMEOUT = 12000;

    protected Nox2WManager(final Context context) {
        super(context);
        // Registering here routes socket state changes to onSocketStateChange and received bytes
        // to handleData.
        mSocketHelper.registCallback(this);
        // sendPurePack sleeps mSendDuration after every 20-byte chunk, so this value sets the
        // pacing of TCP writes.
        this.setSendDuration(60);
    }

    /**
     * Every call resets mConnectType to TCP, even on an existing instance, so a caller wanting BLE
     * must call connectDevice(BLE) after getting the instance. The context is only used when the
     * instance is first created.
     */
    public synchronized static Nox2WManager getInstance(Context context) {
        if (sManager == null) {
            sManager = new Nox2WManager(context);
        }
        sManager.mConnectType = DeviceManager.ConnectType.TCP;
        return sManager;
    }

    @Override
    public void release() {
        super.release();
        mSocketHelper.disConnect(false);
        mSocketHelper.unregistCallback(this);
        // The singleton is cleared only when it is this instance, so the next getInstance builds a
        // fresh manager with a new SocketHelper.
        if (sManager == this) {
            sManager = null;
        }
    }

    @Override
    protected void callbackState(CONNECTION_STATE connectionState) {
        LogUtil.logTemp(TAG + "   callbackState  连接方式：" + mConnectType + "  状态变化："
                + connectionState + "   之前状态：" + mConnectionState+",hasNox2W:"+ SceneUtils
                .hasNox2W());
        LogUtil.log(TAG+" callbackState state:"+connectionState+",connType:"+mConnectType+",hasNox2W:"+SceneUtils
                .hasNox2W());
        // Any non-BLE state change goes straight to onStateChangeCallBack and skips the parent's
        // BLE state handling.
        if (mConnectType != DeviceManager.ConnectType.BLE) {
            onStateChangeCallBack(connectionState);
        } else {
            super.callbackState(connectionState);
        }
    }

    /**
     * 连接设备同步后配置设备
     */
    @Override
    public void configDeviceAfterBindSync() {
        // After the parent's setup, pushes the stored night light, custom album and gesture
        // colours, then the sound tutorial host. It also queries the output type on firmware 0.46
        // or later. The 50 ms sleeps space out consecutive commands to the device.
        super.configDeviceAfterBindSync();
        if (GlobalInfo.user.getNox2W() != null) {
            NoxLight smallLight = GlobalInfo.user.getNox2W().smallLight;
            if (smallLight != null) {
                CallbackData cd = lightNightSetSync(smallLight);
                LogUtil.log(TAG+" connect lightNightSet cd:"+cd+",smallLight:"+smallLight);
                SystemClock.sleep(50);
            }
            Gson gson = new Gson();
            // The album is stored per user as a JSON array. Each element is turned into a Music by
            // JsonParser.parseGetstureAlbum.
            String customAlbum = SPUtils.getWithUserId("key_nox2w_custom_album", "");
            if (!TextUtils.isEmpty(customAlbum)) {
                // The album is only sent when the device firmware version is 0.76 or higher.
                if (getDevice().getVersionCode() >= 0.76) {
                    List<Music> list = new ArrayList<>();
                    try {
                        JSONArray jsonArr = new JSONArray(customAlbum);
                        int len = jsonArr.length();
                        for (int i = 0; i < len; i++) {
                            JSONObject json = jsonArr.optJSONObject(i);
                            Music m = JsonParser.parseGetstureAlbum(json);
                            list.add(m);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (list != null && list.size() > 0) {
                        CallbackData cd = gestureAlbumListSetSync(list);
                        LogUtil.log(TAG+" connect gestureAlbumListSet cd:"+cd);
                        SystemClock.sleep(50);
                    }
                }
            }
            String nox2WGestureCustomColor = SPUtils.getWithUserId("key_nox2w_gesture_custom_color", "");
            if (!TextUtils.isEmpty(nox2WGestureCustomColor)) {
                // Gesture colours are stored as a Gson-serialised list of NoxLight. An empty or
                // unparsable-to-null list is skipped.
                List<NoxLight> list = gson.fromJson(nox2WGestureCustomColor,new TypeToken<List<NoxLight>>() {}.getType());
                if(list!=null && list.size()>0){
                    CallbackData cd = gestureLightListSetSync(list);
                    LogUtil.log(TAG+" connect gestureLightListSet cd:"+cd);
                    SystemClock.sleep(50);
                }
            }
            SystemClock.sleep(50);
            lightSoundTutorialSet(WebUrlConfig.SOUNDLIGHT_HOST);
            if (getDevice().versionCode >= 0.46) {
                // Runs on the executor and reports back through dataCallback with type 9009, so
                // this method does not wait for the answer.
                musicOutputTypeGet();
            }
        }
    }

    @Override
    public boolean login() {
        // Over BLE, login is treated as successful without sending the parent's login. Over TCP,
        // the parent's login decides the result.
        start();
        return mConnectType == DeviceManager.ConnectType.BLE ? true: super.login();
    }

    /**
     * Only sets flags. An already open socket stays open, while a pending discovery stops at its
     * next check and reports DISCONNECT.
     */
    public void connectStop(){
        mSocketHelper.connectStop = true;
        connectStop = true;
    }
    /**
     * BLE switches the type and uses the parent's BLE connect. Any other type goes to the TCP
     * connectDevice below, which sets mConnectType to TCP itself.
     */
    public void connectDevice(DeviceManager.ConnectType type) {
       if(type== DeviceManager.ConnectType.BLE) {
           mConnectType = type;
           super.connectDevice();
       } else{
           connectDevice();
       }
    }
    @Override
    public synchronized void connectDevice() {
        // Cleared first so that a stop requested for an earlier attempt does not cancel this one.
        connectStop = false;
        LogUtil.logTemp(TAG + "   连接设备，当前状态：" + getConnectionState());
        //连接方式为TCP，避免重复连接
        if (mConnectType == DeviceManager.ConnectType.TCP && (getConnectionState() ==
                CONNECTION_STATE.CONNECTED || getConnectionState() == CONNECTION_STATE.CONNECTING)) {
            // Returns early only in TCP mode. When the type is BLE, an active connection does not
            // block switching to TCP.
            return;
        }

        String defSsid = "";
        if (GlobalInfo.user.hasNox2W()) {
            defSsid = GlobalInfo.user.getNox2W().wifiName;
        }
        // The SSID saved under "wifi_name" plus the device type wins. The user's stored wifiName
        // for the device is the fallback.
        final String ssid = SPUtils.getWithUserId("wifi_name"+getDeviceType() ,defSsid);
        String curSsid = DialogUtil.getWifiSsid(mContext);
        LogUtil.log(TAG+" connectDevice connS:"+getConnectionState()+",ssid:"+ssid+",curSid:"+curSsid);
        // Refuses only when both SSIDs are known and differ. For example, phone "Home" and device
        // "Home5G" gives DISCONNECT, while an empty device SSID lets the connection go ahead.
        if (!TextUtils.isEmpty(ssid) && !TextUtils.isEmpty(curSsid) && !curSsid.equals
                (ssid)) {
            LogUtil.logTemp(TAG + "  当前设备WIFI和手机WIFI不在同一网络,手机：" + curSsid + "   设备：" +
                    ssid);
            callbackState(CONNECTION_STATE.DISCONNECT);
            return;
        }
        // Set before reporting CONNECTING so callbackState routes the state through
        // onStateChangeCallBack instead of the BLE path.
        mConnectType = DeviceManager.ConnectType.TCP;
        callbackState(CONNECTION_STATE.CONNECTING);
        mSocketHelper.setDeviceType(getDeviceType());
        sTheadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // IP saved by an earlier successful multicast discovery, kept per user and device
                // type.
                String ip = SPUtils.getWithUserIdAndDeviceType(getDeviceType(),"nox2_temp_ip", "");
                LogUtil.logTemp(TAG + "  上次缓存IP地址:" + ip + "，  用户ID:" + GlobalInfo.user.getUserId());
                //直接连接IP地址
                if (!TextUtils.isEmpty(ip)) {
                    // If the cached IP connects, this attempt ends here whether or not login
                    // succeeds. Only a failed socket connect falls through to multicast discovery.
                    mSocketHelper.connect(ip, 56789, false);
                    if (mSocketHelper.isSocketConnected()) {
                        boolean b = login();
                        if (b) {
                            callbackState(CONNECTION_STATE.CONNECTED);
                            LogUtil.logTemp(TAG + " 缓存ip连接成功");
                        } else {
                            LogUtil.logTemp(TAG + "  登录失败");
                            disconnect(true);
                        }
                        mSocketHelper.setNeedCallBack(true);
                        return;
                    }
                }

                //IP地址无效，重新使用组播获取IP地址连接
                if (mConnectType == DeviceManager.ConnectType.TCP&&!connectStop) {
                    try {
                        Gson gson = new Gson();
                        // The request carries the device name, serialised by Gson, as the
                        // multicast payload.
                        UDPRequest request = new UDPRequest(getDevice().deviceName);
                        final String msg = gson.toJson(request);
                        final InetAddress adds = InetAddress.getByName("224.0.1.2");
                        // Closes any socket left over from a previous attempt before a new one is
                        // created.
                        if (mMulticastSocket != null) {
                            mMulticastSocket.close();
                            mMulticastSocket.disconnect();
                            mMulticastSocket = null;
                        }
                        mMulticastSocket = new MulticastSocket();
                        // The listener closes the socket created here through this local copy,
                        // even if a later attempt has replaced the field.
                        final MulticastSocket multicastSocket = mMulticastSocket;
                        mMulticastSocket.joinGroup(adds);
                        mMulticastSocket.setLoopbackMode(false);

                        // Listener thread: polls listenMulticast with a 1000 ms wait for up to 10
                        // seconds. It stops early on a reply, a change of connection type or a
                        // stop request.
                        DeviceManager.sTheadExecutor.execute(new Runnable() {
                            @Override
                            public void run() {
                                long startTime = System.currentTimeMillis();
                                UDPRespone respone = null;
                                while (System.currentTimeMillis() - startTime < 10*1000
                                        && mConnectType == DeviceManager.ConnectType.TCP&&!connectStop) {
                                    respone = UDPUtils.listenMulticast(mContext, mMulticastSocket,1000);
                                    if (respone != null|| mConnectType!=DeviceManager.ConnectType.TCP) {
                                        break;
                                    }
                                }
                                multicastSocket.close();
                                LogUtil.logTemp(TAG + "   组播回复内容：" + respone);
                                // A reply is acted on only if the attempt was not stopped or
                                // switched away from TCP while waiting.
                                if(mConnectType==DeviceManager.ConnectType.TCP&&!connectStop){
                                    if (respone != null) {
                                        int ret = respone.getRet();
                                        // A ret of 0 means the reply carries an IP. Any other
                                        // value logs the reply's message and reports DISCONNECT.
                                        if (ret == 0) {
                                            //连接TCP
                                            String ip = respone.getInfo().getIp();
                                            // Caching the IP lets the next connectDevice take the
                                            // direct path and skip discovery.
                                            SPUtils.saveWithUserIdAndDeviceType(getDeviceType(), "nox2_temp_ip", ip);
                                            // The 200 ms pauses before and after connect give the
                                            // socket time to settle before isSocketConnected is
                                            // checked.
                                            SystemClock.sleep(200);
                                            mSocketHelper.connect(ip, 56789,false);
                                            SystemClock.sleep(200);
                                            if (mSocketHelper.isSocketConnected()) {
                                                boolean b = login();
                                                if (b) {
                                                    callbackState(CONNECTION_STATE.CONNECTED);
                                                    LogUtil.logTemp(TAG + " 组播ip连接成功");
                                                } else {
                                                    LogUtil.logTemp(TAG + "  登录失败");
                                                    disconnect(true);
                                                }
                                            } else {
                                                LogUtil.logTemp(TAG + "  TCP连接失败");
                                                disconnect(true);
                                            }
                                        } else {
                                            LogUtil.logE(TAG+respone.getMsg());
                                            callbackState(CONNECTION_STATE.DISCONNECT);
                                        }

                                    } else {
                                        // No reply within the 10-second window.
                                        LogUtil.logTemp(TAG + "   未收到组播回复");
                                        callbackState(CONNECTION_STATE.DISCONNECT);
                                    }
                                }else{
                                    // Stopped or switched away from TCP during discovery, so any
                                    // reply is ignored.
                                    callbackState(CONNECTION_STATE.DISCONNECT);
                                    LogUtil.logTemp(TAG + "  连接状态是：" + mConnectType+"   是否主动停止连接："+connectStop + "   不处理组播回复");
                                }
                            }
                        });
                        // Sender thread: sends the request to port 60000 with TTL 5 up to three
                        // times, 2 seconds apart, which fits inside the listener's 10-second
                        // window. An iteration whose condition fails sends nothing and does not
                        // sleep. The first IOException ends sending, but the listener keeps
                        // waiting.
                        DeviceManager.sTheadExecutor.execute(new Runnable() {
                            @Override
                            public void run() {
                                //最多发送3次
                                for (int i = 0; i < 3; i++) {
                                    try {
                                        if (!mSocketHelper.isSocketConnected() && !mMulticastSocket.isClosed() && mConnectType == DeviceManager.ConnectType.TCP) {
                                            DatagramPacket dp = new DatagramPacket(msg.getBytes(), msg.getBytes().length, adds, 60000);
                                            mMulticastSocket.setTimeToLive(5);
                                            mMulticastSocket.send(dp);
                                            SystemClock.sleep(2000);
                                            LogUtil.logTemp(TAG + "   发送组播内容：" + msg + "   次数：" + i);
                                        }
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                        break;
                                    }
                                }
                            }
                        });
                    } catch (Exception e) {
                        if (mMulticastSocket != null) {
                            mMulticastSocket.close();
                        }
                        callbackState(CONNECTION_STATE.DISCONNECT);
                        LogUtil.logTemp(TAG + "  连接异常：" + e.toString());
                        e.printStackTrace();
                    }
                } else {
                    callbackState(CONNECTION_STATE.DISCONNECT);
                }

            }
        });
    }

    /**
     * Blocking request. Returns the ipPort string on success, or null on failure or an empty
     * result.
     */
    public String wifiIpGet() {
        CallbackData callbackData = requestDevice((byte) 78);
        if (callbackData.isSuccess()) {
            Nox2Packet.WifiIpGetRsp rsp = (Nox2Packet.WifiIpGetRsp) callbackData.getResult();
            return rsp != null ? rsp.ipPort : null;
        }
        return null;
    }

    /**
     * Retries up to five times, 200 ms apart, until one succeeds. The last result, whether success
     * or failure, is passed to dataCallback from the background thread.
     */
    public void wifiConfigSet(final String ssid, final String psw) {
        sTheadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                CallbackData callbackData = null;
                for (int i = 0; i < 5; i++) {
                    Nox2Packet.WifiInfo wifiInfo = new Nox2Packet.WifiInfo(ssid, psw);
                    callbackData = requestDevice((byte) 37, wifiInfo);
                    LogUtil.logE(TAG + "  第" + i + "次wifi配置回复:" + callbackData);
                    if (callbackData.isSuccess()) {
                        break;
                    }
                    SystemClock.sleep(200);
                }
                dataCallback(callbackData);
            }
        });
    }

    /**
     * Returns true only when a response arrives with status 2. A null result returns false.
     */
    public boolean wifiStatusGet() {
        CallbackData callbackData = requestDevice((byte) 67);
        Nox2Packet.WifiStatusGetRsp rsp = (Nox2Packet.WifiStatusGetRsp) callbackData.getResult();
        LogUtil.logE(TAG+"  "+"wifi连接状态："+rsp);
        return rsp != null&&rsp.status == 2;
    }

    /**
     * Fire-and-forget. The same request code as the query is used, but the request object carries
     * the type to set.
     */
    public void musicOutputTypeSet(Music.MusicOutputType type) {
        Nox2Packet.MusicOutputTypeReq req = new Nox2Packet.MusicOutputTypeReq(type);
        requestAsycDevice((byte) 41, req);
    }

    /**
     * On success, stores musicOutputType and saves the wireless mode: WIFI saves 2, and BLUETOOTH
     * or any other value saves 1. The callback is always sent with type 9009, even after a failed
     * request, so listeners learn that the query finished.
     */
    public void musicOutputTypeGet() {
        sTheadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Nox2Packet.MusicOutputTypeReq req = new Nox2Packet.MusicOutputTypeReq();
                CallbackData data = requestDevice((byte) 41, req);
                if (data.isSuccess() && data.getResult() != null) {
                    musicOutputType = ((Nox2Packet
                            .MusicOutputTypeReq) data.getResult()).type;
                    LogUtil.logTemp(TAG + "   设备的外放模式：" + musicOutputType);
                    int wirelessMode = 1;
                    if (musicOutputType == Music.MusicOutputType.BLUETOOTH) {
                        wirelessMode = 1;
                    }else if (musicOutputType == Music.MusicOutputType.WIFI) {
                        wirelessMode = 2;
                    }
                    SPUtils.saveWithUserId("wireless_auto_mode_" + getDeviceType(), wirelessMode);
                }
                data.setType(9009);
                dataCallback(data);
            }
        });
    }
    @Override
    public void recoveryMode(RecoveryMode mode) {
        Nox2Packet.RecoveryModeReq req = new Nox2Packet.RecoveryModeReq(mode);
        requestAsycDevice((byte) 19, req);
    }
    @Override
    protected boolean isDeviceConnected() {
        boolean socketConnected = false;
        if (mConnectType == DeviceManager.ConnectType.BLE) {
            if (super.isDeviceConnected()) {
                socketConnected = true;
            }
        } else if (mConnectType == DeviceManager.ConnectType.TCP) {
            if (mSocketHelper.isSocketConnected()) {
                socketConnected = true;
            }
        }
        return socketConnected;
    }

    @Override
    public void disconnect() {
        LogUtil.eThrowable(TAG, "断开连接====================");
        disconnect(true);
    }

    @Override
    public void disconnect(boolean needCallback) {
        // Tears down the parent's connection first, then the socket, passing the same callback
        // flag to both.
        super.disconnect(needCallback);
        mSocketHelper.disConnect(needCallback);
    }

    @Override
    public CallbackData sendPacket(DataPacket pack, boolean needCheckLogin) {
        return sendPacket(pack, WAIT_DEVICE_TIMEOUT, needCheckLogin);
    }

    @Override
    protected synchronized void sendPurePack(DataPacket pack) {
        if (pack != null && pack.buffer != null) {
            if (mConnectType == DeviceManager.ConnectType.BLE) {
                super.sendPurePack(pack);
            } else {
                byte[] buf = pack.buffer.array();
                int totalLength = pack.buffer.limit();
                byte[] bytes = new byte[totalLength];
                System.arraycopy(buf, 0, bytes, 0, totalLength);
                LogUtil.logE(TAG+"  发送数据："+Arrays.toString(bytes));
                int offset = 0;
                int remaining = totalLength - offset;
                while (true) {
                    int countWrite;
                    if (remaining < 20) {
                        countWrite = remaining;
                    } else {
                        countWrite = 20;
                    }

                    byte[] send_buf = new byte[countWrite];
                    System.arraycopy(buf, offset, send_buf, 0, countWrite);
                    ByteBuffer buffer = ByteBuffer.wrap(send_buf);
                    mSocketHelper.sendByteBuffer2Server(buffer);
                    SystemClock.sleep(mSendDuration);
                    offset += countWrite;
                    remaining -= countWrite;
                    if (remaining <= 0) {
                        break;
                    }
                }
            }

        } else {
            LogUtil.logE("发送空的数据包");
        }
    }

    @Override
    public void onSocketStateChange(CONNECTION_STATE connectionState) {
        if (connectionState == CONNECTION_STATE.DISCONNECT) { //此处不重连
            GlobalInfo.mIsMuiscRunnging = false;
            onStateChangeCallBack(connectionState);
        }
    }

    @Override
    public void handleData(byte[] bytes) {
        handleLeData(bytes);
    }

    /**
     * Versions are sent as hundredths in a short. For example, 0.76 becomes 76 and 1.05 becomes
     * 105 after rounding.
     */
    public void updateFireware(float versionCode, float newVerCode, byte type, String fileUrl) {
        short realVersionCode = (short) Math.round(versionCode * 100);
        short newVer = (short) Math.round(newVerCode * 100);
        Nox2Packet.Nox2WUpdateFirewareReq req = new Nox2Packet.Nox2WUpdateFirewareReq(realVersionCode,newVer,type,fileUrl);
        requestAsycDevice((byte) 81,req);
    }

    @Override
    protected synchronized void dataCallback(CallbackData callbackData) {
        super.dataCallback(callbackData);
        if (callbackData.getType() == 10008) {
            mContext.sendBroadcast(new Intent("brocast_ximalaya_music_update"));
        }
    }
    /**
     * Returns true when a problem was found and a dialog was shown. Only types 12 and 23 are
     * checked, each comparing the stored SSID, with the user's device wifiName as fallback,
     * against the phone's current SSID. Any other type returns false.
     */
    public static boolean checkNoxWSsid(Context context,short type){
        if(type==12){
            String defSsid = GlobalInfo.user.getNox2W().wifiName;
            String ssid = SPUtils.getWithUserId("wifi_name"+type ,defSsid);
            String curSsid = DialogUtil.getWifiSsid(context);
            if(isSameWifiAddress(context,ssid,curSsid,(short) 12))
                return true;
        }else if(type==23){
            String defSsid = GlobalInfo.user.getNoxSaW().wifiName;
            String ssid = SPUtils.getWithUserId("wifi_name"+type ,defSsid);
            String curSsid = DialogUtil.getWifiSsid(context);
            LogUtil.log("checkNoxWSsid noxsaw defSsid:"+defSsid+",ssid:"+ssid+",curSsid:"+curSsid);
            if(isSameWifiAddress(context,ssid,curSsid,(short) 23))
                return true;

        }
        return false;
    }
    /**
     * Returns true in two cases: the phone is on Wi-Fi with a non-empty SSID that differs from the
     * device's, or the phone is off Wi-Fi but on mobile data. Each case logs a statistics event
     * and shows its own dialog. An empty SSID or no network at all returns false.
     */
    private static boolean isSameWifiAddress(Context context , String ssid ,String curSsid,short deviceType){
        if(NetUtils.isWifiConnected(context)){
            if (!TextUtils.isEmpty(ssid) && !TextUtils.isEmpty(curSsid)){
                if (!curSsid.equals(ssid)) {
                    StatisticsLog.statisticsOperationAction(7,StatisticsLog.getUserId(),-1,StatisticsLog.getCurrentPlayTime(),2,StatisticsLog.getSleepHelpDeviceType(),context.getString(R.string.device_connect_fail_wifi1));
                    String deviceTypeName = SleepUtil.getDeviceTypeName(deviceType);
                    DialogUtil.showWarningTips(context,context.getString(R.string.device_w_different_wifi,deviceTypeName),context.getString(R.string.confirm));
                    return true;//当前手机和设备没在同一网络
                }
            }
        }else {
            if(NetUtils.getNetworkType(context)== NetUtils.NetworkType.NETTYPE_MOBILE) {
                StatisticsLog.statisticsOperationAction(7,StatisticsLog.getUserId(),-1,StatisticsLog.getCurrentPlayTime(),2,StatisticsLog.getSleepHelpDeviceType(),context.getString(R.string.device_connect_fail_wifi3));
                DialogUtil.showNoWifiTips(context);
                return true;
            }
        }
        return false;
    }
    /**
     * Shows the playback failure warning and always returns true.
     */
    public static boolean musicPlayFailedDialog(Context context){
        DialogUtil.showWarningTips(context,context.getString(R.string.music_play_fail_detail),context.getString(R.string.confirm));
        return true;
    }
}

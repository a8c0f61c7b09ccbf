/*
 * Client for the cloud socket that turns each outgoing frame into a blocking call. requestServer
 * and postServer register a Waiter under a key ("r" plus message type, "p" plus subcommand), send
 * the frame through SocketHelper and wait up to TIMEOUT ms. handleData runs on the reader thread
 * and completes the matching waiter, or passes unmatched frames to parsePost. connectDevice
 * connects and logs in on the executor, and only after login does it turn on the helper's state
 * callbacks. The Aync variants run the same call on the executor and report the result through
 * dataCallback.
 */
package com.renledex.xiangshui.devicemanager.manager;

import android.content.Context;
import android.text.TextUtils;

import com.renledex.xiangshui.devicemanager.CONNECTION_STATE;
import com.renledex.xiangshui.devicemanager.CallbackData;
import com.renledex.xiangshui.devicemanager.Device;
import com.renledex.xiangshui.devicemanager.socket.SocketFrame;
import com.renledex.xiangshui.devicemanager.socket.SocketHelper;
import com.renledex.xiangshui.devicemanager.socket.SocketListener;
import com.renledex.xiangshui.utils.ByteUtils;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.configs.WebUrlConfig;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * 云端 socket 客户端(帧格式见 SocketFrame)。请求(kind 0)等同 msgType 的应答(kind 1)，交给 parseRespone;
 * 上报(kind 2, msgType 256, 内容以子命令开头)等同子命令的确认(kind 3)，去掉子命令后交给 parseAck;
 * 服务器主动发来的上报交给 parsePost。登录为 512: 用户 id(4) 设备 id(14) 设备类型(2)。
 */
public class SocketManager extends DeviceManager implements SocketListener {

    protected static final int TIMEOUT = 8000;
    private static final short MSG_POST = 256;
    private static final short MSG_LOGIN = 512;

    /**
     * Starts with device type 2; connectDevice sets the real type before each connect.
     */
    protected SocketHelper mHelper = new SocketHelper((short) 2);
    /**
     * Pending calls by key, guarded by its own lock. It holds one entry per key, so a second send
     * with the same key while one is pending replaces the entry and the reply goes to the later
     * caller.
     */
    private final Map<String, Waiter> mWaiters = new HashMap<>();

    /**
     * One pending call: complete stores the frame and counts the latch down once.
     */
    private static class Waiter {
        final CountDownLatch latch = new CountDownLatch(1);
        SocketFrame frame;
    }

    public SocketManager(Context context) {
        super(context);
        mConnectType = ConnectType.TCP;
    }

    @Override
    public synchronized void connectDevice() {
        mConnectType = ConnectType.TCP;
        // Only a manager in the DISCONNECT state starts a new attempt.
        if (mConnectionState != CONNECTION_STATE.DISCONNECT) {
            return;
        }
        onStateChangeCallBack(CONNECTION_STATE.CONNECTING);
        sTheadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                mHelper.setDeviceType(getDeviceType());
                mHelper.registCallback(SocketManager.this);
                // Connects with callbacks off, so the helper's CONNECTING and CONNECTED states are
                // not passed up before login finishes.
                mHelper.connect(WebUrlConfig.SOCKET_ADRESS, WebUrlConfig.SOCKET_PORT, false);
                if (mHelper.isSocketConnected() && login()) {
                    // From here on, helper state changes such as a dropped link reach
                    // onSocketStateChange.
                    mHelper.setNeedCallBack(true);
                    onStateChangeCallBack(CONNECTION_STATE.CONNECTED);
                } else {
                    mHelper.disConnect(false);
                    onStateChangeCallBack(CONNECTION_STATE.DISCONNECT);
                }
            }
        });
    }

    /**
     * 同步登录
     */
    public boolean login() {
        // 20 bytes: user id (4), device id in a 14-byte slot, device type (2). A missing user
        // gives id 0 and a missing device gives an empty id.
        ByteBuffer buffer = ByteBuffer.allocate(20);
        buffer.putInt(GlobalInfo.user == null ? 0 : GlobalInfo.user.getUserId());
        Device d = getDevice();
        buffer.put(ByteUtils.to14Bytes(d == null || d.deviceId == null ? new byte[0] : d.deviceId.getBytes()));
        buffer.putShort(getDeviceType());
        CallbackData data = requestServer(buffer.array(), MSG_LOGIN);
        // mIsLogin gates checkConnectState, so after a failed or timed-out login the socket counts
        // as not live.
        mIsLogin = data.isSuccess();
        return mIsLogin;
    }

    @Override
    public void disconnect() {
        mHelper.disConnect(false);
        onStateChangeCallBack(CONNECTION_STATE.DISCONNECT);
    }

    @Override
    public void release() {
        // Disconnects with callback false before unregistering, so no state event reaches this
        // object while it is being released.
        mHelper.disConnect(false);
        mHelper.unregistCallback(this);
        mConnectionState = CONNECTION_STATE.DISCONNECT;
        super.release();
    }

    @Override
    public void onSocketStateChange(CONNECTION_STATE connectionState) {
        // Only disconnects are forwarded; CONNECTED is reported by connectDevice after login
        // succeeds.
        if (connectionState == CONNECTION_STATE.DISCONNECT) {
            onStateChangeCallBack(connectionState);
        }
    }

    @Override
    public void handleData(byte[] bytes) {
        SocketFrame frame = SocketFrame.parse(bytes);
        // A response with no waiting caller, such as one that arrives after its timeout, falls
        // through to parsePost.
        if (frame.getKind() == SocketFrame.KIND_RESPONSE && complete("r" + frame.getMsgType(), frame)) {
            return;
        }
        if (frame.getKind() == SocketFrame.KIND_ACK) {
            byte[] content = frame.getMsgContent();
            // Acks shorter than the 2-byte subcommand are dropped. The copy keeps the received
            // status and channel, because the constructor would otherwise leave msgStatus 0 and
            // take the current ChannelID.
            if (content.length >= 2) {
                SocketFrame ack = new SocketFrame(frame.getKind(), frame.getMsgType(), frame.getDeviceType(),
                        Arrays.copyOfRange(content, 2, content.length));
                ack.setMsgStatus(frame.getMsgStatus());
                ack.setGallery(frame.getGallery());
                // Acks never reach parsePost, even when no caller is waiting.
                complete("p" + ByteUtils.byte2short(content, 0), ack);
            }
            return;
        }
        parsePost(frame);
    }

    private boolean complete(String key, SocketFrame frame) {
        Waiter waiter;
        synchronized (mWaiters) {
            // Removing under the lock means each waiter is completed at most once.
            waiter = mWaiters.remove(key);
        }
        if (waiter == null) {
            return false;
        }
        waiter.frame = frame;
        waiter.latch.countDown();
        return true;
    }

    /**
     * 发出一帧并等待对应的应答或确认，超时返回 null
     */
    private SocketFrame send(String key, byte kind, short msgType, short devType, byte[] body) {
        Waiter waiter = new Waiter();
        synchronized (mWaiters) {
            // Registered before sending, so a fast reply cannot arrive before the waiter exists.
            mWaiters.put(key, waiter);
        }
        SocketFrame frame = new SocketFrame(kind, msgType, devType, body);
        // If the frame cannot be written, the call returns at once without waiting.
        if (mHelper.sendByteBuffer2Server(frame.toByteBuffer())) {
            try {
                waiter.latch.await(TIMEOUT, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag; the call then returns whatever frame has arrived,
                // usually null.
                Thread.currentThread().interrupt();
            }
        }
        synchronized (mWaiters) {
            // Removes the entry only if it still belongs to this call, so a newer waiter under the
            // same key is kept.
            if (mWaiters.get(key) == waiter) {
                mWaiters.remove(key);
            }
        }
        return waiter.frame;
    }

    private CallbackData newData(int type) {
        CallbackData data = new CallbackData();
        data.setSender(sender);
        data.setType(type);
        // Starts as failure (3). Only a received frame with msgStatus 0 turns it into 0, so
        // timeouts and send failures report 3.
        data.setStatus(3);
        return data;
    }

    public CallbackData requestServer(short msgType) {
        return requestServer(null, msgType, getDeviceType());
    }

    public CallbackData requestServer(short msgType, short devType) {
        return requestServer(null, msgType, devType);
    }

    public CallbackData requestServer(byte[] body, short msgType) {
        return requestServer(body, msgType, getDeviceType());
    }

    public CallbackData requestServer(byte[] body, short msgType, short devType) {
        CallbackData data = newData(msgType);
        // Blocks the calling thread for up to TIMEOUT (8 s).
        SocketFrame frame = send("r" + msgType, SocketFrame.KIND_REQUEST, msgType, devType, body);
        if (frame != null) {
            parseRespone(data, frame);
        }
        return data;
    }

    public void requestServerAync(byte[] body, short msgType) {
        requestServerAync(body, msgType, getDeviceType());
    }

    public void requestServerAync(final byte[] body, final short msgType, final short devType) {
        sTheadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                dataCallback(requestServer(body, msgType, devType));
            }
        });
    }

    /**
     * body 以子命令开头; 确认到来时 notifyType 为子命令
     */
    public CallbackData postServer(byte[] body, short subCmd) {
        return postServer(body, subCmd, getDeviceType());
    }

    public CallbackData postServer(byte[] body, short subCmd, short devType) {
        CallbackData data = newData(MSG_POST);
        data.setNotifyType(subCmd);
        // The ack is matched by subcommand rather than message type, because every post shares
        // type 256.
        SocketFrame frame = send("p" + subCmd, SocketFrame.KIND_POST, MSG_POST, devType, body);
        if (frame != null) {
            parseAck(data, frame);
        }
        return data;
    }

    public void postServerAync(byte[] body, short subCmd) {
        postServerAync(body, subCmd, getDeviceType());
    }

    public void postServerAync(final byte[] body, final short subCmd, final short devType) {
        sTheadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                dataCallback(postServer(body, subCmd, devType));
            }
        });
    }

    protected void parseRespone(CallbackData data, SocketFrame frame) {
        // Content is returned as raw bytes for the caller to decode.
        data.setStatus(frame.getMsgStatus() == 0 ? 0 : 3);
        data.setResult(frame.getMsgContent());
    }

    protected void parseAck(CallbackData data, SocketFrame frame) {
        data.setStatus(frame.getMsgStatus() == 0 ? 0 : 3);
        // The result is the status code itself, not the ack content.
        data.setResult(frame.getMsgStatus());
    }

    public void parsePost(SocketFrame frame) {
        CallbackData data = newData(frame.getMsgType());
        // Server-initiated frames always count as success and carry the whole frame as the result.
        data.setStatus(0);
        data.setResult(frame);
        dataCallback(data);
    }

    /**
     * buffer 中已写入(0 到 position)的字节
     */
    public byte[] toArray(ByteBuffer buffer) {
        // Example: a 20-byte buffer after putInt and putShort has position 6, giving a 6-byte
        // array.
        return Arrays.copyOf(buffer.array(), buffer.position());
    }

    /**
     * socket 未连接或未登录时回调失败(type 为 cbType, notifyType 为 sub, 结果为 sceneId)并返回 true
     */
    public boolean checkSocketIsNotLive(int cbType) {
        return checkSocketIsNotLive(cbType, 0, 0);
    }

    public boolean checkSocketIsNotLive(int cbType, int sub) {
        return checkSocketIsNotLive(cbType, sub, 0);
    }

    public boolean checkSocketIsNotLive(int cbType, int sub, int sceneId) {
        CallbackData data = checkConnectState(cbType, sub);
        if (data == null) {
            return false;
        }
        data.setResult(sceneId);
        dataCallback(data);
        return true;
    }

    /**
     * 已连接并登录时为 null，否则为失败结果
     */
    public CallbackData checkConnectState(int cbType, int sub) {
        // Needs both an open socket and a successful login.
        if (mHelper.isSocketConnected() && mIsLogin) {
            return null;
        }
        LogUtil.log(TAG + " socket not live type:" + cbType + ",sub:" + sub);
        CallbackData data = newData(cbType);
        data.setNotifyType(sub);
        return data;
    }

    public boolean isDeviceNull(Device device) {
        // An empty device id counts the same as no device.
        return device == null || TextUtils.isEmpty(device.deviceId);
    }
}

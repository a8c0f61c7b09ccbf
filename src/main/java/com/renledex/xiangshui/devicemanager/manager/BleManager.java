/*
 * Drives one BLE device through the shared BleHelper: it scans and reports named devices,
 * connects, gates requests on a login step, and exchanges DataPacket frames. Outgoing frames are
 * written in 20-byte pieces under one lock. Incoming bytes are buffered in mRecv until
 * handleLeData can cut a whole frame. A request registers a Waiter keyed by msgType before
 * sending, and the receive path hands it the matching reply through a latch; reports and unmatched
 * frames go to handlePost. Async methods run the same blocking calls on sTheadExecutor and pass
 * the CallbackData to dataCallback.
 */
package com.renledex.xiangshui.devicemanager.manager;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.renledex.xiangshui.devicemanager.AutoStartClock;
import com.renledex.xiangshui.devicemanager.CONNECTION_STATE;
import com.renledex.xiangshui.devicemanager.CallbackData;
import com.renledex.xiangshui.devicemanager.Device;
import com.renledex.xiangshui.devicemanager.RealTimeBean;
import com.renledex.xiangshui.devicemanager.ble.BleDevice;
import com.renledex.xiangshui.devicemanager.ble.BleHelper;
import com.renledex.xiangshui.devicemanager.ble.DataPacket;
import com.renledex.xiangshui.devicemanager.interfs.IBleCallBack;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.LogUtil;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * 蓝牙设备管理: BleHelper 的 master，负责扫描、连接登录，以及 DataPacket 的请求/应答(帧格式见 DataPacket)。
 * 请求等待同 msgType 的应答，超时为失败; 设备主动上报(type 1)和无人等待的帧交给 handlePost。
 * 扫描到的有名字的设备都列出: 名字即设备 id，类型为正在搜索的类型。
 * 升级: 概要为消息 112，数据包为消息 113，应答只有 rspCode。
 * 监测设备: 消息 5 采集 操作(1, 1 开始 0 停止); 消息 6 自动监测 开关(1) 时(1) 分(1) 星期(1) 时长(2, 分钟);
 * 消息 7 实时数据 操作(1, 1 查看 0 停止)，之后设备上报(type 1)消息 7: 条数(1) 每条 RealTimeBean 报文。
 */
public class BleManager extends DeviceManager implements IBleCallBack {

    public static final byte MSG_COLLECT = 5;
    public static final byte MSG_AUTO_START = 6;
    public static final byte MSG_REAL_DATA = 7;
    public static final byte MSG_UPDATE_SUMMARY = 112;
    public static final byte MSG_UPDATE_DETAIL = 113;
    /**
     * Milliseconds sendPacket waits for a reply when no timeout is given.
     */
    protected static final int DEFAULT_TIMEOUT = 5000;

    public interface DeviceFoundListener {
        void onDeviceFound(BleDevice device);
    }

    protected BleHelper mBleHelper;
    /**
     * Milliseconds passed to BleHelper.send with each 20-byte piece.
     */
    protected int mSendDuration = 50;
    private DeviceFoundListener mDeviceListener;
    /**
     * Holds at most one Waiter per msgType. Its lock also guards mRecv, so the receive buffer and
     * the waiters change under one lock.
     */
    private final Map<Byte, Waiter> mWaiters = new HashMap<>();
    /**
     * Bytes received but not yet cut into a frame; start() empties it.
     */
    private byte[] mRecv = new byte[0];
    /**
     * Set only when a collect start or stop succeeds.
     */
    private boolean mCollecting;

    /**
     * One pending reply. The receive thread stores packet before countDown, and the latch makes
     * that write visible to the thread woken by await.
     */
    private static class Waiter {
        final CountDownLatch latch = new CountDownLatch(1);
        DataPacket packet;
    }

    public BleManager(Context context) {
        super(context);
        mConnectType = ConnectType.BLE;
        mBleHelper = BleHelper.getInstance(mContext);
        // Registers with BleHelper so that scans, state changes and data reach this manager.
        mBleHelper.registListener(this);
    }

    @Override
    public BleManager getMaster() {
        return this;
    }

    @Override
    public BleDevice getDevice() {
        return (BleDevice) device;
    }

    /**
     * 铃声页等只给类型的普通 Device: 换成用户绑定的同类型设备，没有时换成同类型的 BleDevice
     */
    @Override
    public void setDevice(Device device) {
        // A BleDevice, or null, passes through unchanged.
        if (device != null && !(device instanceof BleDevice)) {
            Device bound = GlobalInfo.user.getDevice(device.deviceType);
            if (bound instanceof BleDevice) {
                device = bound;
            } else {
                // The fallback BleDevice copies only type and id, so its address stays unset.
                BleDevice ble = new BleDevice();
                ble.deviceType = device.deviceType;
                ble.deviceId = device.deviceId;
                device = ble;
            }
        }
        super.setDevice(device);
    }

    public void setDeviceListener(DeviceFoundListener listener) {
        mDeviceListener = listener;
    }

    public boolean isBluetoothOpen() {
        return mBleHelper.isBluetoothOpen();
    }

    /**
     * 扫描 ms 毫秒，结束时回调 STOP_SCAN
     */
    public void scan(int ms) {
        mBleHelper.scanBleDevice(ms, this);
    }

    public void stopScan() {
        mBleHelper.stopScan();
    }

    @Override
    public void onLeScan(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord) {
        String name = bluetoothDevice.getName();
        // Read once into a local, so a concurrent setDeviceListener(null) cannot null it between
        // the check and the call.
        DeviceFoundListener listener = mDeviceListener;
        if (listener != null && !TextUtils.isEmpty(name)) {
            BleDevice found = new BleDevice();
            // Type comes from this manager, not from the advertisement; rssi and scanRecord are
            // not read.
            found.deviceType = getDeviceType();
            found.deviceName = name;
            found.deviceId = name;
            found.modelName = name;
            found.address = bluetoothDevice.getAddress();
            listener.onDeviceFound(found);
        }
    }

    @Override
    public void onBleStateChanged(CONNECTION_STATE state) {
        callbackState(state);
    }

    /**
     * 蓝牙连上后先登录，登录成功才回调 CONNECTED，失败则断开
     */
    protected void callbackState(CONNECTION_STATE state) {
        if (state == CONNECTION_STATE.CONNECTED) {
            // Login runs on the executor, off the thread that reported the state.
            sTheadExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    start();
                    if (login()) {
                        onStateChangeCallBack(CONNECTION_STATE.CONNECTED);
                    } else {
                        // A failed login drops the link with needCallback true.
                        disconnect(true);
                    }
                }
            });
        } else {
            onStateChangeCallBack(state);
        }
    }

    /**
     * 开始一次会话: 清空收包缓存，允许发送请求(登录的结果再决定 mIsLogin)
     */
    public void start() {
        synchronized (mWaiters) {
            // Discards leftovers from an earlier link so old bytes cannot prefix the first new
            // frame.
            mRecv = new byte[0];
        }
        mIsLogin = true;
    }

    /**
     * 同步登录，结果回调为类型 0
     */
    public boolean login() {
        CallbackData data = new CallbackData();
        data.setSender(sender);
        data.setType(0);
        // Status is 0 only while BleHelper's master is this manager and the link is connected;
        // otherwise it is 3.
        data.setStatus(isDeviceConnected() ? 0 : 3);
        dataCallback(data);
        // mIsLogin follows the callback's success, so requests that check login stay blocked after
        // a failed login.
        mIsLogin = data.isSuccess();
        return mIsLogin;
    }

    @Override
    public void connectDevice() {
        BleDevice d = getDevice();
        // A missing device or a refused connect is reported at once as DISCONNECT.
        if (d == null || !mBleHelper.connectDevice(d.address, this)) {
            onStateChangeCallBack(CONNECTION_STATE.DISCONNECT);
        }
    }

    /**
     * 连接并登录，登录结果为数据回调 0(部分设备为 32)
     */
    public void connectDevice(BleDevice bleDevice) {
        setDevice(bleDevice);
        mConnectType = ConnectType.BLE;
        connectDevice();
    }

    @Override
    public void disconnect() {
        disconnect(true);
    }

    public void disconnect(boolean needCallback) {
        // Login and the stored state are reset here, without waiting for the helper.
        mBleHelper.disconnect(this, needCallback);
        mIsLogin = false;
        mConnectionState = CONNECTION_STATE.DISCONNECT;
    }

    @Override
    public void release() {
        // Passes needCallback false, so release does not ask for a disconnect callback.
        disconnect(false);
        mBleHelper.unRegistListener(this);
        super.release();
    }

    protected boolean isDeviceConnected() {
        // True only when the helper's link belongs to this manager and is STATE_CONNECTED; another
        // manager's link counts as not connected.
        return mBleHelper.getMaster() == this
                && mBleHelper.getConnectionState() == BluetoothProfile.STATE_CONNECTED;
    }

    @Override
    public CONNECTION_STATE getConnectionState() {
        // A stored CONNECTED is reported as DISCONNECT once the helper no longer shows this
        // manager's link as connected.
        if (mConnectionState == CONNECTION_STATE.CONNECTED && !isDeviceConnected()) {
            return CONNECTION_STATE.DISCONNECT;
        }
        return mConnectionState;
    }

    public boolean checkCallbackDataStatus(CallbackData data) {
        return data != null && data.isSuccess();
    }

    public int getSendDuration() {
        return mSendDuration;
    }

    public void setSendDuration(int sendDuration) {
        mSendDuration = sendDuration;
    }

    // ---------------- 收包 ----------------

    /**
     * 收到的字节按 DataPacket 帧头拼帧，每拼出一帧就分发
     */
    @Override
    public void handleLeData(byte[] data) {
        while (true) {
            byte[] frame;
            synchronized (mWaiters) {
                // Appends the new bytes to the leftover; data is then nulled, so later passes only
                // reparse what is already buffered.
                byte[] all = Arrays.copyOf(mRecv, mRecv.length + (data == null ? 0 : data.length));
                if (data != null) {
                    System.arraycopy(data, 0, all, mRecv.length, data.length);
                }
                data = null;
                int len = DataPacket.frameLength(all, all.length);
                // A negative length, or one beyond the bytes held, is treated as an incomplete
                // frame: everything is kept and the method returns to wait for the next chunk.
                if (len < 0 || len > all.length) {
                    mRecv = all;
                    return;
                }
                // Cuts one frame off the front; for example, 30 bytes held and a 22-byte frame
                // leave 8 in mRecv for the next pass.
                frame = Arrays.copyOf(all, len);
                mRecv = Arrays.copyOfRange(all, len, all.length);
            }
            DataPacket packet;
            // Parsing runs outside the lock. The wrapped buffer holds the whole frame, header
            // included, so later readers seek past HEAD_LEN.
            try {
                packet = DataPacket.parse(frame, getDeviceType());
                packet.buffer = ByteBuffer.wrap(frame);
            } catch (RuntimeException e) {
                LogUtil.logE(TAG + " bad packet:" + Arrays.toString(frame));
                // A frame that fails to parse is already cut from mRecv, so it is logged and
                // dropped while the loop goes on.
                continue;
            }
            Waiter waiter = null;
            // Reports never complete a waiter, even when a request with the same msgType is
            // pending.
            if (packet.head.type != DataPacket.PacketHead.TYPE_POST) {
                synchronized (mWaiters) {
                    waiter = mWaiters.remove(packet.head.msgType);
                }
            }
            if (waiter != null) {
                waiter.packet = packet;
                waiter.latch.countDown();
            } else {
                // Replies that arrive after their sender timed out also end up here.
                handlePost(packet);
            }
        }
    }

    /**
     * 设备主动上报，或没有请求在等的帧
     */
    protected void handlePost(DataPacket packet) {
        LogUtil.log(TAG + " post:" + packet);
        // Only type-1 reports of message 7 are decoded; every other frame is just logged.
        if (packet.head.msgType == MSG_REAL_DATA && packet.head.type == DataPacket.PacketHead.TYPE_POST) {
            ByteBuffer body = packet.buffer;
            // Skips the header to the record count, which is read unsigned (0 to 255). Each
            // RealTimeBean then reads its own bytes from the same buffer in turn.
            body.position(DataPacket.HEAD_LEN);
            ArrayList<RealTimeBean> list = new ArrayList<>();
            int count = body.get() & 0xFF;
            for (int i = 0; i < count; i++) {
                list.add(RealTimeBean.byte2RealTimeBean(body));
            }
            CallbackData data = new CallbackData();
            data.setType(7);
            data.setStatus(0);
            data.setDeviceType(getDeviceType());
            data.setResult(list);
            dataCallback(data);
        }
    }

    // ---------------- 监测 ----------------

    private CallbackData operate(byte msg, int op, int type) {
        // Sends a one-byte operation code and relabels the result with the caller's callback type
        // in place of the msgType.
        CallbackData data = requestDevice(msg, new OperationReq(op));
        data.setType(type);
        return data;
    }

    private void operateAsync(final byte msg, final int op, final int type) {
        sTheadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Collect goes through collectSet so that mCollecting and the global flag get
                // updated; other messages report the raw result.
                if (msg == MSG_COLLECT) {
                    collectSet(op == 1, type);
                } else {
                    dataCallback(operate(msg, op, type));
                }
            }
        });
    }

    private boolean collectSet(boolean start, int type) {
        CallbackData data = operate(MSG_COLLECT, start ? 1 : 0, type);
        // State changes only on success, so a failed stop leaves mCollecting true.
        if (data.isSuccess()) {
            mCollecting = start;
            GlobalInfo.isMonitorDeviceWorking = start;
        }
        // The result becomes a Boolean success flag in place of the reply body.
        data.setResult(data.isSuccess());
        dataCallback(data);
        return data.isSuccess();
    }

    /**
     * 采集状态取自最近一次开始/停止的结果(1 采集中)
     */
    public void collectStatusGet() {
        // Needs both a successful start and a live connection, so a device that started and then
        // lost its link reports 0.
        GlobalInfo.isMonitorDeviceWorking = mCollecting && isConnected();
        CallbackData data = new CallbackData();
        data.setType(10002);
        data.setStatus(0);
        data.setResult(GlobalInfo.isMonitorDeviceWorking ? 1 : 0);
        dataCallback(data);
    }

    public void collectStart() {
        operateAsync(MSG_COLLECT, 1, 10003);
    }

    public boolean collectStartSyn() {
        return collectSet(true, 10003);
    }

    public void collectStop() {
        operateAsync(MSG_COLLECT, 0, 10004);
    }

    public boolean collectStopSyn() {
        return collectSet(false, 10004);
    }

    public void realDataView() {
        operateAsync(MSG_REAL_DATA, 1, 10005);
    }

    public boolean realDataViewSyn() {
        return operate(MSG_REAL_DATA, 1, 10005).isSuccess();
    }

    public void realDataStopView() {
        operateAsync(MSG_REAL_DATA, 0, 10006);
    }

    public boolean realDataStopViewSyn() {
        return operate(MSG_REAL_DATA, 0, 10006).isSuccess();
    }

    public void setAutoStartAsy(final AutoStartClock clock) {
        requestAsycDevice(MSG_AUTO_START, new DataPacket.BasePacket() {
            @Override
            public ByteBuffer fillBuffer(ByteBuffer buff) {
                // Hour, minute and weekday are cast to bytes, which keeps only their low 8 bits.
                buff.put(clock.flag);
                buff.put((byte) clock.startHour);
                buff.put((byte) clock.startMinute);
                buff.put((byte) clock.weekday);
                buff.putShort(clock.getSleepTime());
                return buff;
            }
        });
    }

    public void startSeeRawData() {
    }

    public void stopSeeRawData() {
    }

    public void powerGet() {
        // Answers at once with CallbackData.noSupportData for type 10007, without contacting the
        // device.
        dataCallback(CallbackData.noSupportData(sender, 10007));
    }

    /**
     * 没有环境传感器的设备回调失败的 10011
     */
    public void environmentDataGet() {
        dataCallback(CallbackData.noSupportData(sender, 10011));
    }

    /**
     * 不存历史数据的设备: 没有数据
     */
    public void downHistory(int startTime, int endTime, Handler handler) {
        // A null handler is allowed and gets nothing.
        if (handler != null) {
            handler.sendEmptyMessage(65535);
        }
    }

    /**
     * 一个字节的操作码
     */
    static class OperationReq extends DataPacket.BasePacket {
        final int op;

        OperationReq(int op) {
            this.op = op;
        }

        @Override
        public ByteBuffer fillBuffer(ByteBuffer buff) {
            buff.put((byte) op);
            return buff;
        }
    }

    // ---------------- 发包 ----------------

    /**
     * 按 20 字节分片写出，每片之后停 mSendDuration 毫秒
     */
    protected synchronized void sendPurePack(DataPacket pack) {
        // Synchronized so that pieces of two packets never interleave on the link; a packet
        // without a built buffer is skipped silently.
        if (pack == null || pack.buffer == null) {
            return;
        }
        // Takes bytes up to limit only; for example, 45 bytes go out as 20, 20 and 5.
        byte[] bytes = Arrays.copyOf(pack.buffer.array(), pack.buffer.limit());
        for (int offset = 0; offset < bytes.length; offset += 20) {
            mBleHelper.send(Arrays.copyOfRange(bytes, offset, Math.min(bytes.length, offset + 20)), this, mSendDuration);
        }
    }

    public CallbackData sendPacket(DataPacket pack, boolean needCheckLogin) {
        return sendPacket(pack, DEFAULT_TIMEOUT, needCheckLogin);
    }

    /**
     * 发出并等待应答。结果: 应答的消息体，errorCode 为 rspCode，rspCode 0 为成功; 类型为消息码
     */
    public CallbackData sendPacket(DataPacket pack, int timeout, boolean needCheckLogin) {
        CallbackData data = new CallbackData();
        data.setSender(sender);
        data.setType(pack.head.msgType);
        data.setDeviceType(getDeviceType());
        // When not ready, it returns at once without sending, and status is never set on this
        // path.
        if (!isDeviceConnected() || (needCheckLogin && !mIsLogin)) {
            LogUtil.log(TAG + " sendPacket not ready msg:" + pack.head.msgType + ",login:" + mIsLogin);
            return data;
        }
        Waiter waiter = new Waiter();
        synchronized (mWaiters) {
            // The waiter is registered before sending, so a fast reply cannot arrive with no one
            // waiting.
            mWaiters.put(pack.head.msgType, waiter);
        }
        sendPurePack(pack);
        try {
            // On timeout, await returns false and packet stays null. An interrupt restores the
            // flag and is handled like a timeout.
            waiter.latch.await(timeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        synchronized (mWaiters) {
            // Removes the entry only if it is still this waiter, so a newer request for the same
            // msgType keeps its own.
            if (mWaiters.get(pack.head.msgType) == waiter) {
                mWaiters.remove(pack.head.msgType);
            }
        }
        if (waiter.packet != null) {
            byte rspCode = waiter.packet.getRspCode();
            data.setResult(waiter.packet.msg);
            // Exact class check, so subclasses with their own body keep the parsed msg as the
            // result.
            if (waiter.packet.msg != null && waiter.packet.msg.getClass() == DataPacket.BaseRspPack.class) {
                // 没有专门消息体的应答: 结果为 rspCode 之后的字节
                ByteBuffer frame = waiter.packet.buffer;
                // Skips the header and the rspCode; min guards frames shorter than that and gives
                // an empty array. For example, a frame of HEAD_LEN + 4 bytes yields 3 result
                // bytes.
                frame.position(Math.min(frame.limit(), DataPacket.HEAD_LEN + 1));
                byte[] rest = new byte[frame.remaining()];
                frame.get(rest);
                data.setResult(rest);
            }
            data.setErrorCode(rspCode);
            // Status is 0 for rspCode 0 and 3 otherwise; with no reply it stays unset.
            data.setStatus(rspCode == 0 ? 0 : 3);
        }
        return data;
    }

    public CallbackData sendDevice(byte type, byte msg, DataPacket.BasePacket packet, boolean needCheckLogin) {
        // Wraps the body in a new DataPacket with the given head type and msgType.
        return sendPacket(new DataPacket(type, msg, packet), needCheckLogin);
    }

    public CallbackData requestDevice(byte msg) {
        return requestDevice(msg, null, true);
    }

    public CallbackData requestDevice(byte msg, boolean needCheckLogin) {
        return requestDevice(msg, null, needCheckLogin);
    }

    public CallbackData requestDevice(byte msg, DataPacket.BasePacket packet) {
        return requestDevice(msg, packet, true);
    }

    public CallbackData requestDevice(byte msg, DataPacket.BasePacket packet, boolean needCheckLogin) {
        // Every requestDevice form sends TYPE_REQUEST; the body is null for a bare request.
        return sendDevice(DataPacket.PacketHead.TYPE_REQUEST, msg, packet, needCheckLogin);
    }

    /**
     * 在线程池里请求，结果直接回调(类型为消息码)
     */
    public void requestAsycDevice(final byte msg, final DataPacket.BasePacket packet) {
        sTheadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                dataCallback(requestDevice(msg, packet));
            }
        });
    }

    /**
     * 只发不等应答
     */
    public CallbackData requestPureDevice(byte msg, DataPacket.BasePacket packet) {
        CallbackData data = new CallbackData();
        data.setSender(sender);
        data.setType(msg);
        // Checks only the link, not login, and reports status 0 once the bytes are handed over,
        // since no reply is awaited.
        if (isDeviceConnected()) {
            sendPurePack(new DataPacket(DataPacket.PacketHead.TYPE_REQUEST, msg, packet));
            data.setStatus(0);
        }
        return data;
    }

    public boolean sendUpdateSummary(DataPacket.UpdateSummary summary, int retries) {
        for (int i = 0; i < retries; i++) {
            // Sends with needCheckLogin false, so upgrades do not depend on login; retries of 0 or
            // less return false without sending.
            if (sendDevice(DataPacket.PacketHead.TYPE_REQUEST, MSG_UPDATE_SUMMARY, summary, false).isSuccess()) {
                return true;
            }
        }
        return false;
    }

    public boolean sendUpdateDetail(DataPacket.UpdateDetail detail, int timeout, int retries) {
        for (int i = 0; i < retries; i++) {
            // Builds a fresh DataPacket for each attempt, and each attempt waits up to timeout ms,
            // so the worst case is retries times timeout.
            DataPacket pack = new DataPacket(DataPacket.PacketHead.TYPE_REQUEST, MSG_UPDATE_DETAIL, detail);
            if (sendPacket(pack, timeout, false).isSuccess()) {
                return true;
            }
        }
        return false;
    }
}

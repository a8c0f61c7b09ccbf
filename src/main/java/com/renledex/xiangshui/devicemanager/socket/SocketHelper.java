/*
 * Owns one TCP socket and a daemon reader thread. connect blocks until the socket opens and then
 * starts the reader. For most device types the reader splits the stream into whole SocketFrames
 * using the length in each 15-byte header; for the Nox2W, NoxSA-W and EW201W types it passes raw
 * chunks on. Each piece goes to every registered listener. connect and sendByteBuffer2Server share
 * the object lock, so a send waits while a connect is in progress.
 */
package com.renledex.xiangshui.devicemanager.socket;

import com.renledex.xiangshui.devicemanager.CONNECTION_STATE;
import com.renledex.xiangshui.devicemanager.DeviceType;
import com.renledex.xiangshui.utils.LogUtil;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * TCP 连接。读线程把收到的数据交给各 SocketListener.handleData:
 * 云端 socket 按 SocketFrame 的长度拼成整帧再交出; Nox2W、NoxSA-W、EW201W 的设备连接读到多少交多少,
 * 由 BleManager.handleLeData 按 DataPacket 帧头拼帧。
 */
public class SocketHelper {
    private static final String TAG = SocketHelper.class.getSimpleName();
    private static final int CONNECT_TIMEOUT = 5000;

    /**
     * 为 true 时丢弃正在建立的连接; 每次 connect 开始时清零
     */
    public boolean connectStop;

    private short mDeviceType;
    /**
     * Set by each connect and by setNeedCallBack; it controls callbackState and whether the reader
     * reports its final disconnect.
     */
    private boolean mNeedCallBack;
    private Socket mSocket;
    private OutputStream mOut;
    /**
     * Copy-on-write, so the reader can iterate while listeners are added or removed.
     */
    private final List<SocketListener> mListeners = new CopyOnWriteArrayList<>();

    public SocketHelper(short devType) {
        this.mDeviceType = devType;
    }

    public void registCallback(SocketListener listener) {
        // Duplicates are ignored, so each listener gets each event once.
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void unregistCallback(SocketListener listener) {
        mListeners.remove(listener);
    }

    public void setDeviceType(short deviceType) {
        this.mDeviceType = deviceType;
    }

    /**
     * 是否把连接状态变化回调给监听者
     */
    public void setNeedCallBack(boolean needCallBack) {
        this.mNeedCallBack = needCallBack;
    }

    /**
     * 阻塞直到连上或失败
     */
    public synchronized void connect(String host, int port, boolean needCallBack) {
        connectStop = false;
        mNeedCallBack = needCallBack;
        // An open socket is kept; the call then only updates the callback flag.
        if (isSocketConnected()) {
            return;
        }
        callbackState(CONNECTION_STATE.CONNECTING);
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT);
            // Setting connectStop during the blocking connect discards the new socket.
            if (connectStop) {
                socket.close();
                LogUtil.log(TAG + " connect stopped " + host + ":" + port);
                callbackState(CONNECTION_STATE.DISCONNECT);
                return;
            }
            // The fields are set before the reader starts, so the reader's mSocket == socket check
            // holds from its first read.
            mSocket = socket;
            mOut = socket.getOutputStream();
            startReader(socket);
            LogUtil.log(TAG + " connected " + host + ":" + port + ",type:" + mDeviceType);
            callbackState(CONNECTION_STATE.CONNECTED);
        } catch (IOException e) {
            LogUtil.log(TAG + " connect fail " + host + ":" + port + " " + e);
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            callbackState(CONNECTION_STATE.DISCONNECT);
        }
    }

    public boolean isSocketConnected() {
        // Read once, so a concurrent disConnect cannot null it between the checks.
        Socket socket = mSocket;
        return socket != null && socket.isConnected() && !socket.isClosed();
    }

    public void disConnect(boolean callback) {
        Socket socket = mSocket;
        // The fields are cleared before closing, so the reader that fails on the closed socket
        // sees mSocket changed and does not disconnect again.
        mSocket = null;
        mOut = null;
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
        if (callback) {
            for (SocketListener listener : mListeners) {
                listener.onSocketStateChange(CONNECTION_STATE.DISCONNECT);
            }
        }
    }

    /**
     * 发送 buffer 中 position 到 limit 的字节
     */
    public synchronized boolean sendByteBuffer2Server(ByteBuffer buffer) {
        OutputStream out = mOut;
        if (out == null) {
            return false;
        }
        try {
            // Writes from position to limit of the backing array, so the buffer must be
            // array-backed, as ByteBuffer.allocate in toByteBuffer is.
            out.write(buffer.array(), buffer.arrayOffset() + buffer.position(), buffer.remaining());
            out.flush();
            return true;
        } catch (IOException e) {
            LogUtil.log(TAG + " send fail " + e);
            return false;
        }
    }

    private void callbackState(CONNECTION_STATE state) {
        if (mNeedCallBack) {
            for (SocketListener listener : mListeners) {
                listener.onSocketStateChange(state);
            }
        }
    }

    private boolean isRawDevice() {
        // These device types take the raw byte path in startReader.
        return DeviceType.isNox2W(mDeviceType) || DeviceType.isNoxSaW(mDeviceType) || DeviceType.isEW201W(mDeviceType);
    }

    private void startReader(final Socket socket) {
        Thread reader = new Thread(TAG + "-reader") {
            @Override
            public void run() {
                try {
                    InputStream in = socket.getInputStream();
                    if (isRawDevice()) {
                        // Raw chunks are at most 1024 bytes and may split or join device packets.
                        byte[] buf = new byte[1024];
                        int n;
                        while ((n = in.read(buf)) != -1) {
                            dispatch(Arrays.copyOf(buf, n));
                        }
                    } else {
                        DataInputStream din = new DataInputStream(in);
                        while (true) {
                            byte[] head = new byte[SocketFrame.HEAD_LEN];
                            din.readFully(head);
                            int len = ByteBuffer.wrap(head).getInt();
                            // Example: a header length of 3 gives an 18-byte array; the header is
                            // copied in and the content is read after it.
                            byte[] frame = Arrays.copyOf(head, SocketFrame.HEAD_LEN + len);
                            din.readFully(frame, SocketFrame.HEAD_LEN, len);
                            dispatch(frame);
                        }
                    }
                } catch (IOException e) {
                    LogUtil.log(TAG + " read end " + e);
                }
                // 连接断开(不是 disConnect 主动关闭的)
                if (mSocket == socket) {
                    disConnect(mNeedCallBack);
                }
            }
        };
        // Daemon, so the reader does not keep the process alive.
        reader.setDaemon(true);
        reader.start();
    }

    private void dispatch(byte[] bytes) {
        for (SocketListener listener : mListeners) {
            listener.handleData(bytes);
        }
    }
}

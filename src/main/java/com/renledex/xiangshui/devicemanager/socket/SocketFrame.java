/*
 * Encodes and decodes one cloud socket frame: a 15-byte big-endian header followed by the content.
 * toByteBuffer builds the bytes that SocketHelper sends. parse rebuilds a frame from the complete
 * bytes that the helper's reader assembles using the same length field.
 */
package com.renledex.xiangshui.devicemanager.socket;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * 云端 socket(Nox1) 的一帧，大端:
 * <pre>
 *   int    len        内容长度 n
 *   byte   kind       0 请求, 1 应答, 2 上报(post), 3 上报的确认(ack)
 *   short  msgType    消息类型(如 512 登录, 1025 在线状态, 256 带子命令的上报)
 *   short  msgStatus  应答/确认的结果, 0 为成功
 *   int    gallery    通道号, 登录应答给出, 之后各帧带上 ChannelID
 *   short  deviceType 目标设备类型
 *   byte[n] content   内容; 上报和确认以 2 字节子命令开头
 * </pre>
 */
public class SocketFrame {

    /**
     * 4 (len) + 1 (kind) + 2 (msgType) + 2 (msgStatus) + 4 (gallery) + 2 (deviceType) = 15.
     */
    public static final int HEAD_LEN = 15;

    public static final byte KIND_REQUEST = 0;
    public static final byte KIND_RESPONSE = 1;
    public static final byte KIND_POST = 2;
    public static final byte KIND_ACK = 3;

    /**
     * 登录后服务器分配的通道号
     */
    public static int ChannelID;

    private byte kind;
    private short msgType;
    private short msgStatus;
    private int gallery;
    private short deviceType;
    private byte[] msgContent;

    public SocketFrame(byte kind, short msgType, short deviceType, byte[] msgContent) {
        this.kind = kind;
        this.msgType = msgType;
        this.deviceType = deviceType;
        // Each new frame takes the channel number current at construction, so frames built before
        // ChannelID is set carry its earlier value (0 at start).
        this.gallery = ChannelID;
        // Null content becomes empty, giving len 0.
        this.msgContent = msgContent == null ? new byte[0] : msgContent;
    }

    private SocketFrame() {
    }

    /**
     * 编码为整帧，position 为 0
     */
    public ByteBuffer toByteBuffer() {
        // Example: 3 content bytes give an 18-byte buffer.
        ByteBuffer buffer = ByteBuffer.allocate(HEAD_LEN + msgContent.length);
        buffer.putInt(msgContent.length);
        buffer.put(kind);
        buffer.putShort(msgType);
        buffer.putShort(msgStatus);
        buffer.putInt(gallery);
        buffer.putShort(deviceType);
        buffer.put(msgContent);
        // flip sets the limit to the written length and the position to 0, which
        // sendByteBuffer2Server relies on.
        buffer.flip();
        return buffer;
    }

    /**
     * 解码一整帧
     */
    public static SocketFrame parse(byte[] bytes) {
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        SocketFrame frame = new SocketFrame();
        // bytes must hold at least HEAD_LEN + len, or ByteBuffer throws BufferUnderflowException;
        // any bytes after the content are ignored.
        int len = buffer.getInt();
        frame.kind = buffer.get();
        frame.msgType = buffer.getShort();
        frame.msgStatus = buffer.getShort();
        frame.gallery = buffer.getInt();
        frame.deviceType = buffer.getShort();
        frame.msgContent = new byte[len];
        buffer.get(frame.msgContent);
        return frame;
    }

    public byte getKind() {
        return kind;
    }

    /**
     * -1 表示失败
     */
    public short getMsgType() {
        return msgType;
    }

    public short getMsgStatus() {
        return msgStatus;
    }

    public void setMsgStatus(short msgStatus) {
        this.msgStatus = msgStatus;
    }

    public int getGallery() {
        return gallery;
    }

    public void setGallery(int gallery) {
        this.gallery = gallery;
    }

    public short getDeviceType() {
        return deviceType;
    }

    public byte[] getMsgContent() {
        return msgContent;
    }

    @Override
    public String toString() {
        return "SocketFrame{kind=" + kind + ", msgType=" + msgType + ", msgStatus=" + msgStatus
                + ", gallery=" + gallery + ", deviceType=" + deviceType + ", msgContent=" + Arrays.toString(msgContent) + '}';
    }
}

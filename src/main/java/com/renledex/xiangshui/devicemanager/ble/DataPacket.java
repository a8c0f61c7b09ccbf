/*
 * Builds and parses the framed messages exchanged with devices. To send, a DataPacket is made from
 * a PacketHead and a BasePacket, and fillBuffer writes head and body into buffer. To receive,
 * frameLength tells a reader when a whole frame has arrived, then parse picks a device-specific
 * subclass whose createMsg chooses the body type before parseBuffer decodes it. Response bodies
 * derive from BaseRspPack, which reads the leading result code and records the frame type.
 */
package com.renledex.xiangshui.devicemanager.ble;

import com.renledex.xiangshui.devicemanager.ble.nox2.Nox2Packet;
import com.renledex.xiangshui.devicemanager.ble.reston.RestonPacket;
import com.renledex.xiangshui.devicemanager.ble.sleepdot.SleepDotPacket;

import java.nio.ByteBuffer;

/**
 * 设备报文。蓝牙设备(GATT 写/通知)和 Nox2W、NoxSA-W、EW201W 的 TCP 连接(端口 56789)用同一种帧，大端:
 * <pre>
 *   byte   type     PacketHead.type: 0 请求, 1 设备主动上报, 2 设置类请求; 应答沿用请求的 type 和 msgType
 *   byte   msgType  消息码(如 23 闹钟查询, 53 场景操作)
 *   short  len      消息体长度
 *   byte[] body     BasePacket.fillBuffer / parseBuffer 的内容; 应答(type 不为 1)的消息体以 rspCode 开头, 0 为成功
 * </pre>
 * 发送时每片最多 20 字节，接收方按 len 拼回整帧(frameLength)。
 */
public class DataPacket {

    public static final int HEAD_LEN = 4;

    public PacketHead head = new PacketHead();
    public BasePacket msg;
    /**
     * 整帧字节，从下标 0 开始，limit 为帧长
     */
    public ByteBuffer buffer;

    public DataPacket() {
    }

    public DataPacket(byte type, byte msgType, BasePacket msg) {
        this.head = new PacketHead(type, msgType);
        this.msg = msg;
        // The frame is built at construction, so later changes to head or msg need another
        // fillBuffer call before sending.
        fillBuffer();
    }

    /**
     * 由 head 和 msg 生成 buffer
     */
    public ByteBuffer fillBuffer() {
        // A body larger than 4096 bytes makes put throw BufferOverflowException.
        ByteBuffer body = ByteBuffer.allocate(4096);
        if (msg != null) {
            msg.fillBuffer(body);
        }
        body.flip();
        // The length comes from the bytes actually written, so msg never sets it; a null msg gives
        // len 0 and a 4-byte frame.
        head.len = (short) body.remaining();
        buffer = ByteBuffer.allocate(HEAD_LEN + body.remaining());
        buffer.put(head.type);
        buffer.put(head.msgType);
        buffer.putShort(head.len);
        buffer.put(body);
        // After flip the position is 0 and the limit is the frame length, ready for sending.
        buffer.flip();
        return buffer;
    }

    /**
     * 读出帧头，按帧头建出消息体再解析
     */
    public DataPacket parseBuffer(ByteBuffer buff) {
        head.type = buff.get();
        head.msgType = buff.get();
        head.len = buff.getShort();
        // The length is read as unsigned, so 0xFFFF means 65535 bytes; if fewer remain, get throws
        // BufferUnderflowException.
        byte[] body = new byte[head.len & 0xFFFF];
        buff.get(body);
        msg = createMsg(head);
        // Response bodies receive the frame's type whatever createMsg passed to them.
        if (msg instanceof BaseRspPack) {
            ((BaseRspPack) msg).type = head.type;
        }
        // With an empty body parseBuffer is skipped, so a response keeps rspCode 0 and reads as
        // success.
        if (body.length > 0) {
            msg.parseBuffer(ByteBuffer.wrap(body));
        }
        return this;
    }

    /**
     * 按消息码选消息体类型，各设备的报文类覆盖它
     */
    protected BasePacket createMsg(PacketHead head) {
        // The base class treats every body as a bare response and reads only its first byte, as
        // rspCode.
        return new BaseRspPack(head.type);
    }

    /**
     * 应答码，设备主动上报或非应答消息体为 0
     */
    public byte getRspCode() {
        // Device posts carry no result code, so their first body byte is not taken as one.
        if (msg instanceof BaseRspPack && head.type != PacketHead.TYPE_POST) {
            return ((BaseRspPack) msg).rspCode;
        }
        return 0;
    }

    /**
     * data 前 count 个字节里帧头给出的整帧长度，帧头不全时为 -1
     */
    public static int frameLength(byte[] data, int count) {
        if (count < HEAD_LEN) {
            return -1;
        }
        // Bytes 2 and 3 hold the big-endian body length; for example 00 05 gives a frame of 4 + 5
        // = 9 bytes.
        return HEAD_LEN + (((data[2] & 0xFF) << 8) | (data[3] & 0xFF));
    }

    /**
     * 解析一整帧，消息体类型按设备类型: Nox2 系列用 Nox2Packet，睡眠点用 SleepDotPacket，其余(RestOn、枕头)用 RestonPacket
     */
    public static DataPacket parse(byte[] frame, short deviceType) {
        DataPacket packet;
        // Any device type not listed, including unknown codes, is parsed as a RestonPacket.
        switch (deviceType) {
            case 11:
            case 12:
            case 23:
            case 24:
            case 30:
                packet = new Nox2Packet(deviceType);
                break;
            case 10:
            case 16:
            case 17:
                packet = new SleepDotPacket();
                break;
            default:
                packet = new RestonPacket();
                break;
        }
        // frame must hold at least the whole frame its header describes.
        packet.parseBuffer(ByteBuffer.wrap(frame));
        return packet;
    }

    @Override
    public String toString() {
        return "DataPacket{head=" + head + ", msg=" + msg + '}';
    }

    public static class PacketHead {
        public static final byte TYPE_REQUEST = 0;
        public static final byte TYPE_POST = 1;
        public static final byte TYPE_SETTING = 2;

        public byte type;
        public byte msgType;
        public short len;

        public PacketHead() {
        }

        public PacketHead(byte type, byte msgType) {
            this.type = type;
            this.msgType = msgType;
        }

        @Override
        public String toString() {
            return "PacketHead{type=" + type + ", msgType=" + msgType + ", len=" + len + '}';
        }
    }

    /**
     * 消息体，请求覆盖 fillBuffer，应答覆盖 parseBuffer
     */
    public static class BasePacket {

        public ByteBuffer fillBuffer(ByteBuffer buff) {
            return buff;
        }

        public ByteBuffer parseBuffer(ByteBuffer buff) {
            return buff;
        }
    }

    /**
     * 应答消息体，第一个字节为应答码
     */
    public static class BaseRspPack extends BasePacket {
        /**
         * Read from the first body byte by parseBuffer.
         */
        public byte rspCode;
        /**
         * 所在帧的 PacketHead.type
         */
        public byte type;

        public BaseRspPack() {
        }

        public BaseRspPack(byte type) {
            this.type = type;
        }

        @Override
        public ByteBuffer parseBuffer(ByteBuffer buff) {
            rspCode = buff.get();
            return buff;
        }

        @Override
        public String toString() {
            return getClass().getSimpleName() + "{rspCode=" + rspCode + ", type=" + type + '}';
        }
    }

    /**
     * 升级概要，各设备的报文类给出内容
     */
    public static class UpdateSummary extends BasePacket {
    }

    /**
     * 升级数据包: offset(4) len(2) data(len)
     */
    public static class UpdateDetail extends BasePacket {
        public int offset;
        public short len;
        public byte[] data;

        public UpdateDetail(int offset, short len, byte[] data) {
            this.offset = offset;
            this.len = len;
            this.data = data;
        }

        @Override
        public ByteBuffer fillBuffer(ByteBuffer buff) {
            buff.putInt(offset);
            buff.putShort(len);
            // Only the first len bytes of data are sent, with len read as unsigned; data shorter
            // than that makes put throw IndexOutOfBoundsException.
            buff.put(data, 0, len & 0xFFFF);
            return buff;
        }
    }

    /**
     * 环境数据应答: rspCode(1) 温度(2, 1/100 °C) 湿度(1, %)
     */
    public static class EnvironmentDataRsp extends BaseRspPack {
        public int eTemperature;
        public int eHumidity;

        @Override
        public ByteBuffer parseBuffer(ByteBuffer buff) {
            super.parseBuffer(buff);
            // On a non-zero code the values are not read and stay 0.
            if (rspCode == 0) {
                // Temperature is a signed short in hundredths, so 09 2E is 2350, meaning 23.50 °C;
                // humidity is an unsigned byte.
                eTemperature = buff.getShort();
                eHumidity = buff.get() & 0xFF;
            }
            return buff;
        }

        @Override
        public String toString() {
            return "EnvironmentDataRsp{eTemperature=" + eTemperature + ", eHumidity=" + eHumidity + '}';
        }
    }
}

/*
 * Defines the RestOn message bodies. createMsg picks the body class for a reply from its msgType,
 * and the nested classes write request bodies into a ByteBuffer or read reply bodies from one. A
 * history download sends a StructureDesc naming the fields wanted; the reply carries a
 * StructureDesc, and its records are decoded with it, one value per field.
 */
package com.renledex.xiangshui.devicemanager.ble.reston;

import com.renledex.xiangshui.devicemanager.ble.DataPacket;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * RestOn(及枕头)报文，帧格式见 DataPacket。应答消息体: 11 历史数据, 34 环境数据
 */
public class RestonPacket extends DataPacket {

    @Override
    protected BasePacket createMsg(PacketHead head) {
        // Any other msgType falls back to the body that DataPacket itself chooses.
        switch (head.msgType) {
            case 11:
                return new MsgHistoryDownResponse();
            case 34:
                return new EnvironmentDataRsp();
        }
        return super.createMsg(head);
    }

    /**
     * 版本号: 两个字节
     */
    public static class Version {
        public byte major;
        public byte minor;

        public Version(byte major, byte minor) {
            this.major = major;
            this.minor = minor;
        }

        @Override
        public String toString() {
            // The parts are signed bytes, so a part of 0xFF prints as -1.
            return major + "." + minor;
        }
    }

    /**
     * 升级概要: 硬件版本(2) 软件版本(2) 文件大小(4) 描述 CRC(4) 文件 CRC(4)
     */
    public static class RestonUpdateSummary extends UpdateSummary {
        public Version hardVer;
        public Version softVer;
        public int size;
        public int crcDes;
        public int crcBin;

        public RestonUpdateSummary(Version hardVer, Version softVer, int size, int crcDes, int crcBin) {
            this.hardVer = hardVer;
            this.softVer = softVer;
            this.size = size;
            this.crcDes = crcDes;
            this.crcBin = crcBin;
        }

        @Override
        public ByteBuffer fillBuffer(ByteBuffer buff) {
            // Writes 16 bytes: four version bytes, then the size and both CRCs as 4-byte ints in
            // the buffer's byte order.
            buff.put(hardVer.major);
            buff.put(hardVer.minor);
            buff.put(softVer.major);
            buff.put(softVer.minor);
            buff.putInt(size);
            buff.putInt(crcDes);
            buff.putInt(crcBin);
            return buff;
        }
    }

    /**
     * 历史数据每条记录的字段描述: 字段数(1)，每个字段 type(1) size(1, 字节数)
     */
    public static class StructureDesc {
        public FieldDesc[] descs;

        public StructureDesc(FieldDesc[] descs) {
            this.descs = descs;
        }

        public ByteBuffer fillBuffer(ByteBuffer buff) {
            // The field count is cast to a byte, so more than 255 fields would wrap; parse reads
            // it back as unsigned, 0 to 255.
            buff.put((byte) descs.length);
            for (FieldDesc desc : descs) {
                buff.put(desc.type);
                buff.put(desc.size);
            }
            return buff;
        }

        public static StructureDesc parse(ByteBuffer buff) {
            FieldDesc[] descs = new FieldDesc[buff.get() & 0xFF];
            for (int i = 0; i < descs.length; i++) {
                // Java evaluates constructor arguments left to right, so type is read before size,
                // matching the order fillBuffer writes.
                descs[i] = new FieldDesc(buff.get(), buff.get());
            }
            return new StructureDesc(descs);
        }

        /**
         * 字段类型: 0 呼吸, 1 心率, 2 体动, 3 睡眠状态, 16 环境温度, 17 环境湿度
         */
        public static class FieldDesc {
            public byte type;
            public byte size;

            public FieldDesc(byte type, byte size) {
                this.type = type;
                this.size = size;
            }
        }
    }

    /**
     * 历史数据请求: 开始时间(4) 开始下标(4) 条数(2) 字段描述
     */
    public static class MsgHistoryDownRequest extends BasePacket {
        public int startTime;
        public int startIndex;
        public short count;
        public StructureDesc desc;

        public MsgHistoryDownRequest(int startTime, int startIndex, short count, StructureDesc desc) {
            this.startTime = startTime;
            this.startIndex = startIndex;
            this.count = count;
            this.desc = desc;
        }

        @Override
        public ByteBuffer fillBuffer(ByteBuffer buff) {
            // Writes 10 fixed bytes, then 1 byte plus 2 per field for desc.
            buff.putInt(startTime);
            buff.putInt(startIndex);
            buff.putShort(count);
            desc.fillBuffer(buff);
            return buff;
        }
    }

    /**
     * 历史数据应答: rspCode(1) 字段描述 条数(2)，再每条按描述各字段 size 字节(无符号)
     */
    public static class MsgHistoryDownResponse extends BaseRspPack {
        /**
         * Number of records decoded; it is set only when rspCode is 0.
         */
        public int count;
        public int[][] values;
        public StructureDesc desc;

        @Override
        public ByteBuffer parseBuffer(ByteBuffer buff) {
            super.parseBuffer(buff);
            // On a non-zero rspCode nothing more is read, which leaves desc and values null and
            // count 0.
            if (rspCode == 0) {
                desc = StructureDesc.parse(buff);
                // Record count is read unsigned, 0 to 65535.
                count = buff.getShort() & 0xFFFF;
                values = new int[count][desc.descs.length];
                for (int i = 0; i < count; i++) {
                    for (int j = 0; j < desc.descs.length; j++) {
                        int v = 0;
                        for (int k = 0; k < desc.descs[j].size; k++) {
                            // Bytes combine big-endian. For example, a 2-byte field 0x01 0x2C
                            // gives 1 * 256 + 44 = 300. A 4-byte field with the top bit set turns
                            // negative, and bytes beyond four shift out.
                            v = (v << 8) | (buff.get() & 0xFF);
                        }
                        values[i][j] = v;
                    }
                }
            }
            return buff;
        }

        @Override
        public String toString() {
            return "MsgHistoryDownResponse{rspCode=" + rspCode + ", count=" + count + '}';
        }
    }

    /**
     * 原始数据上报
     */
    public static class MsgRealRawUpReport extends BasePacket {
        public String deviceId;
        public short deviceType;
        public short[] rawData;

        /**
         * Nox1 转发的原始数据(socket 1286): 设备 id(14) 设备类型(2) 点数(1) 各点(2)
         */
        public ByteBuffer parseBufferNox1(ByteBuffer buff) {
            // Reads a 14-byte id, decoded with the platform charset and trimmed of padding
            // characters at or below space. Then it reads the type and an unsigned point count of
            // 0 to 255.
            byte[] id = new byte[14];
            buff.get(id);
            deviceId = new String(id).trim();
            deviceType = buff.getShort();
            rawData = new short[buff.get() & 0xFF];
            for (int i = 0; i < rawData.length; i++) {
                rawData[i] = buff.getShort();
            }
            return buff;
        }

        @Override
        public String toString() {
            return "MsgRealRawUpReport{deviceId=" + deviceId + ", deviceType=" + deviceType + ", rawData="
                    + Arrays.toString(rawData) + '}';
        }
    }
}

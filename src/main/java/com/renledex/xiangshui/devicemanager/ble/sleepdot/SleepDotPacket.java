/*
 * Defines the SleepDot message bodies. createMsg chooses the reply body by msgType, and the
 * summary and query classes write request bytes. The query reply decodes fixed 5-byte records into
 * SleepDot502THistoryDetail objects held in responseMsg.
 */
package com.renledex.xiangshui.devicemanager.ble.sleepdot;

import com.renledex.xiangshui.devicemanager.ble.DataPacket;

import java.nio.ByteBuffer;

/**
 * 睡眠点报文，帧格式见 DataPacket。应答消息体: 81 历史详细数据, 67 环境数据
 */
public class SleepDotPacket extends DataPacket {

    @Override
    protected BasePacket createMsg(PacketHead head) {
        // Other msgTypes fall back to DataPacket's own choice.
        switch (head.msgType) {
            case 81:
                return new SleepDotHistoryDetailQueryRsp();
            case 67:
                return new EnvironmentDataRsp();
        }
        return super.createMsg(head);
    }

    /**
     * 升级概要: 版本(2, 版本号 x100) 文件大小(4) 描述 CRC(4) 文件 CRC(4)
     */
    public static class SleepDotUpdateSummary extends UpdateSummary {
        public short ver;
        public int size;
        public int crcDes;
        public int crcBin;

        public SleepDotUpdateSummary(short ver, int size, int crcDes, int crcBin) {
            this.ver = ver;
            this.size = size;
            this.crcDes = crcDes;
            this.crcBin = crcBin;
        }

        @Override
        public ByteBuffer fillBuffer(ByteBuffer buff) {
            // Writes 14 bytes; under the x100 rule a version of 1.23 goes out as 123.
            buff.putShort(ver);
            buff.putInt(size);
            buff.putInt(crcDes);
            buff.putInt(crcBin);
            return buff;
        }
    }

    /**
     * 历史详细数据请求: 开始时间(4) 开始下标(2) 条数(1)
     */
    public static class SleepDotHistoryDetailQueryReq extends BasePacket {
        public int utc;
        public short index;
        public byte size;

        public SleepDotHistoryDetailQueryReq(int utc, short index, byte size) {
            this.utc = utc;
            this.index = index;
            this.size = size;
        }

        @Override
        public ByteBuffer fillBuffer(ByteBuffer buff) {
            // Writes 7 bytes, as 4 + 2 + 1.
            buff.putInt(utc);
            buff.putShort(index);
            buff.put(size);
            return buff;
        }
    }

    /**
     * 历史详细数据应答: rspCode(1) 条数(1)，每条 呼吸(1) 心率(1) 温度(1, °C 有符号) 湿度(1) 状态(1)。
     * responseMsg 为 SleepDot502THistoryDetail[]
     */
    public static class SleepDotHistoryDetailQueryRsp extends BaseRspPack {
        public Object responseMsg;

        @Override
        public ByteBuffer parseBuffer(ByteBuffer buff) {
            super.parseBuffer(buff);
            // On a non-zero rspCode responseMsg stays null, so check it before casting.
            if (rspCode == 0) {
                // Record count is read unsigned, 0 to 255.
                SleepDot502THistoryDetail[] details = new SleepDot502THistoryDetail[buff.get() & 0xFF];
                for (int i = 0; i < details.length; i++) {
                    SleepDot502THistoryDetail detail = new SleepDot502THistoryDetail();
                    detail.feature1 = buff.get() & 0xFF;
                    detail.feature2 = buff.get() & 0xFF;
                    // Temperature keeps its sign, so byte 0xFB gives -5; breath, heart rate and
                    // humidity are masked to 0 to 255.
                    detail.eTem = buff.get();
                    detail.eHumidity = buff.get() & 0xFF;
                    // The status byte is kept raw, without masking.
                    detail.statusFlag = buff.get();
                    details[i] = detail;
                }
                responseMsg = details;
            }
            return buff;
        }
    }

    /**
     * One decoded record, with values taken straight from the reply bytes without scaling.
     */
    public static class SleepDot502THistoryDetail {
        /**
         * 呼吸
         */
        public int feature1;
        /**
         * 心率
         */
        public int feature2;
        /**
         * Signed, from -128 to 127 °C.
         */
        public int eTem;
        /**
         * 0 to 255.
         */
        public int eHumidity;
        public byte statusFlag;
    }
}

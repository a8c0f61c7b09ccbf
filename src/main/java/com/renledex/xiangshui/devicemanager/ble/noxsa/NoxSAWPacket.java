/*
 * Builds request payloads for NoxSA devices: server network settings, one-key start and stop,
 * aromatherapy timers, sleep-aid controls and night light. Each class keeps its constructor
 * arguments and writes them into a caller's ByteBuffer in fillBuffer, in a fixed order that is the
 * byte layout. Several begin with a constant byte 1. Invalid timer lists and a null night light
 * are rejected with RuntimeException, the timer case only when the buffer is filled.
 */
package com.renledex.xiangshui.devicemanager.ble.noxsa;

import com.renledex.xiangshui.devicemanager.ble.DataPacket;
import com.renledex.xiangshui.devicemanager.ble.nox2.Nox2Packet;
import com.renledex.xiangshui.devicemanager.interfs.INoxManager;
import com.renledex.xiangshui.devicemanager.socket.nox.NoxLight;
import com.renledex.xiangshui.utils.ByteUtils;

import java.nio.ByteBuffer;
import java.util.List;

public class NoxSAWPacket extends Nox2Packet {


    public static class NetSetReq extends DataPacket.BasePacket {

        public NetSetReq(INoxManager.ServerNetType type, String ip, short port, String httpHost) {
            this.type = type;
            this.ip = ip;
            this.port = port;
            this.httpHost = httpHost;
        }

        public INoxManager.ServerNetType type;
        public String ip;
        public short port;
        public String httpHost;

        @Override
        public ByteBuffer fillBuffer(ByteBuffer buff) {
            buff.put((byte) 1);
            buff.put(type.value);
            // The ip and host strings go through ByteUtils.str2Byte and are then sized by
            // to32Bytes and to64Bytes before being written, with the port between them.
            buff.put(ByteUtils.to32Bytes(ByteUtils.str2Byte(ip)));
            buff.putShort(port);
            buff.put(ByteUtils.to64Bytes(ByteUtils.str2Byte(httpHost)));
            return buff;
        }
    }


    /**
     * 一键开启和停止
     */
    public static class OneKeyPerationReq extends DataPacket.BasePacket {

        public OneKeyPerationReq(boolean isStart, INoxManager.SleepAidCtrlMode mode, INoxManager.AromatherapySpeed speed, NoxLight light) {
            this.isStart = isStart;
            this.mode = mode;
            this.speed = speed;
            this.light = light;
        }

        boolean isStart;
        INoxManager.SleepAidCtrlMode mode;

        INoxManager.AromatherapySpeed speed;
        NoxLight light;

        @Override
        public ByteBuffer fillBuffer(ByteBuffer buff) {

            // Bit 0 of the first byte is the start flag and the mode value is shifted into the
            // upper four bits; starting with mode value 2 gives 1 | 0x20 = 0x21.
            byte v = (byte) (isStart ? 1 : 0);
            buff.put((byte) (v | (mode.value << 4)));
            // Stopping sends only that byte, and starting adds speed, brightness and the light
            // mode only when both speed and light are non-null.
            if (isStart) {
                if (speed != null && light != null) {
                    buff.put(speed.value);
                    buff.put(light.brightness);
                    light.fillLightMode(buff);
                }
            }
            return buff;
        }
    }


    /**
     * NoxSA定时请求
     */
    public static class AromatherapyTimerReq extends DataPacket.BasePacket {

        public AromatherapyTimerReq(INoxManager.AromatherapyTimeCmd cmd, List<AromathrapyTimer> timers) {
            this.cmd = cmd;
            this.timers = timers;
        }

        public INoxManager.AromatherapyTimeCmd cmd;
        public List<AromathrapyTimer> timers;

        /**
         * Writes a constant 1 and the command value; what follows depends on the command, and
         * other commands add nothing more.
         */
        @Override
        public ByteBuffer fillBuffer(ByteBuffer buff) {
            buff.put((byte) 1);
            buff.put(cmd.value);

            //添加或更新定时列表
            if (cmd == INoxManager.AromatherapyTimeCmd.ADD_LIST || cmd == INoxManager.AromatherapyTimeCmd.UPDATE_LIST) {
                // Checked here, not in the constructor, so an empty list fails only when the
                // packet is filled.
                if (timers == null || timers.size() == 0) {
                    throw new RuntimeException("指令" + cmd + "要求timers参数必须传入至少一个数据");
                }

                // The count is cast to a byte, so only its low eight bits are sent; each timer
                // then writes itself in list order.
                buff.put((byte) timers.size());

                for (AromathrapyTimer timer : timers) {
                    timer.fillbuffer(buff);
                }
            } else if (cmd == INoxManager.AromatherapyTimeCmd.DELETE_ONE || cmd == INoxManager.AromatherapyTimeCmd.ENABLE_ONE || cmd == INoxManager.AromatherapyTimeCmd.DISABLE_ONE) {
                // Single-timer commands send only the first timer's seqId as an eight-byte long,
                // and any further entries are ignored.
                if (timers == null || timers.size() <= 0) {
                    throw new RuntimeException("指令" + cmd + "要求timers参数必须传入一个数据");
                }

                //id
                buff.putLong(timers.get(0).seqId);
            }

            return buff;
        }
    }

    /**
     * 睡眠辅助操作请求
     */
    public static class SleepAidOperationReq extends DataPacket.BasePacket {

        /**
         * Leaves every field at its default, so filling it writes three zero bytes and no speed
         * byte.
         */
        public SleepAidOperationReq() {

        }


        public SleepAidOperationReq(byte operation, byte lightControl, byte musicControl, INoxManager.AromatherapySpeed speed) {
            this.operation = operation;
            this.lightControl = lightControl;
            this.musicControl = musicControl;
            this.speed = speed;
        }

        public byte operation;
        public byte lightControl;
        public byte musicControl;
        public INoxManager.AromatherapySpeed speed;

        /**
         * Reads nothing and leaves the buffer position unchanged.
         */
        @Override
        public ByteBuffer parseBuffer(ByteBuffer buff) {
            return buff;
        }

        @Override
        public ByteBuffer fillBuffer(ByteBuffer buff) {
            buff.put(operation);
            buff.put(lightControl);
            buff.put(musicControl);
            // The speed byte is optional, so the payload is three or four bytes.
            if (speed != null) {
                buff.put(speed.value);
            }
            return buff;
        }
    }


    public static class LightNightReq extends DataPacket.BasePacket {

        NoxLight light;

        public LightNightReq(NoxLight light) {
            // Rejecting null here lets fillBuffer use the light without a check.
            if (light == null) {
                throw new RuntimeException("LightNightReq 灯光参数为空，无法初始化");
            }
            this.light = light;
        }

        @Override
        public ByteBuffer fillBuffer(ByteBuffer buff) {
            // A constant 1, brightness, the r, g, b and w values, then the continue time as a
            // two-byte short.
            buff.put((byte) 1);
            buff.put(light.brightness);
            buff.put(light.r);
            buff.put(light.g);
            buff.put(light.b);
            buff.put(light.w);
            buff.putShort(light.getContinueTime());
            return buff;
        }
    }
}

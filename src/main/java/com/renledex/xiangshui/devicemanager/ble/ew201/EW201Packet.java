/*
 * Builds and reads the binary payloads for EW201 device commands: request classes write their
 * fields into a caller's ByteBuffer in fillBuffer, and response classes read them back in
 * parseBuffer. Most responses read a leading response code and decode the body only when it is 0,
 * so on any other code the fields keep their defaults. The order of puts and gets in each method
 * is the byte layout, and reordering one shifts every later byte. The scene request also reads a
 * per-user music-loop preference.
 */
package com.renledex.xiangshui.devicemanager.ble.ew201;

import com.renledex.xiangshui.devicemanager.Music;
import com.renledex.xiangshui.devicemanager.SceneConfig;
import com.renledex.xiangshui.devicemanager.ble.DataPacket;
import com.renledex.xiangshui.devicemanager.ble.nox2.Nox2Packet;
import com.renledex.xiangshui.devicemanager.interfs.INoxManager;
import com.renledex.xiangshui.devicemanager.socket.nox.NoxLight;
import com.renledex.xiangshui.scenes.bean.SceneAlarmClock;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.SPUtils;
import com.renledex.xiangshui.utils.StringUtil;

import java.nio.ByteBuffer;

/**
 * <p>
 * EW201报文处理类
 */
public class EW201Packet extends Nox2Packet {


    /**
     * 闹钟配置请求
     */
    public static class EW201WAlarmConfigReq extends DataPacket.BasePacket {
        public EW201WAlarmConfigReq(SceneAlarmClock sceneAlarmClock) {
            this.sceneAlarmClock = sceneAlarmClock;
        }

        public SceneAlarmClock sceneAlarmClock;

        @Override
        public ByteBuffer fillBuffer(ByteBuffer buff) {
            // A null alarm clock writes nothing, and the buffer is returned unchanged.
            if (sceneAlarmClock != null) {
                sceneAlarmClock.fillBuffer(buff);
            }
            return buff;
        }
    }

    /**
     * EW201 mac地址应答
     */
    public static class EW201WMacAddressRsp extends DataPacket.BaseRspPack {
        public String macAddress = "";

        @Override
        public ByteBuffer parseBuffer(ByteBuffer buff) {
            // The first byte is the response code, and the six address bytes follow only when it
            // is 0; otherwise macAddress stays empty.
            this.rspCode = buff.get();
            if (rspCode == 0) {
                byte[] macBytes = new byte[6];
                buff.get(macBytes, 0, macBytes.length);
                macAddress = StringUtil.bytesToHexString(macBytes);
            }
            return buff;
        }


        @Override
        public String toString() {
            return "EW201WMacAddressRsp{" +
                    "macAddress='" + macAddress + '\'' +
                    '}';
        }
    }

    /**
     * EW201 wifi 状态查询应答
     */
    public static class EW201WifiStatusQueryRsp extends DataPacket.BaseRspPack {
        public byte status;

        /**
         * Only the head's type is kept, and it decides below whether a response-code byte is
         * parsed.
         */
        public EW201WifiStatusQueryRsp(DataPacket.PacketHead head) {
            super(head.type);
        }

        @Override
        public ByteBuffer parseBuffer(ByteBuffer buff) {
            // For type 1 the superclass parse is skipped, so no response-code byte is consumed and
            // rspCode keeps whatever value it already holds.
            if (type != 1) {
                buff = super.parseBuffer(buff);
            }
            //当应答为成功时，再收取状态码
            if (rspCode == 0) {
                status = buff.get();
            }

            return buff;
        }

        @Override
        public String toString() {
            return "EW201WifiStatusQueryRsp{" +
                    "status=" + status +
                    '}';
        }
    }


    /**
     * 助眠配置信息应答
     */
    public static class EW201SleepHelperConigGetRsp extends DataPacket.BaseRspPack {
        /**
         * Created up front so parseBuffer can fill it in place; it keeps its defaults when the
         * response code is non-zero.
         */
        EW201SleepConfig ew201SleepConfig = new EW201SleepConfig();

        @Override
        public ByteBuffer parseBuffer(ByteBuffer buff) {
            rspCode = buff.get();
            if (rspCode == 0) {
                ew201SleepConfig.parseBuffer(buff);
            }
            return buff;
        }

    }

    /**
     * Nine bytes on the wire: music flag, a two-byte music id, volume, light brightness, then r,
     * g, b and w, in the same order for reading and writing.
     */
    public static class EW201SleepConfig {
        byte musicFlag;
        short musicId;
        byte volume;
        byte lightBrightness;
        byte r, g, b, w;

        /**
         * Reads exactly nine bytes from the current position; if fewer remain, get throws
         * BufferUnderflowException.
         */
        public ByteBuffer parseBuffer(ByteBuffer buff) {
            musicFlag = buff.get();
            musicId = buff.getShort();
            volume = buff.get();
            lightBrightness = buff.get();
            r = buff.get();
            g = buff.get();
            b = buff.get();
            w = buff.get();
            return buff;
        }

        /**
         * Mirrors parseBuffer byte for byte, so a parsed config written back gives the same nine
         * bytes.
         */
        public ByteBuffer fillBuffer(ByteBuffer buff) {
            buff.put(musicFlag);
            buff.putShort(musicId);
            buff.put(volume);
            buff.put(lightBrightness);
            buff.put(r);
            buff.put(g);
            buff.put(b);
            buff.put(w);
            return buff;
        }

        @Override
        public String toString() {
            return "EW201SleepConfig{" +
                    "musicFlag=" + musicFlag +
                    ", musicId=" + musicId +
                    ", volume=" + volume +
                    ", lightBrightness=" + lightBrightness +
                    ", r=" + r +
                    ", g=" + g +
                    ", b=" + b +
                    ", w=" + w +
                    '}';
        }
    }

    /**
     * 灯光操作
     */
    public static class EW201LightOperationReq extends DataPacket.BasePacket {
        public byte operation;
        public NoxLight light;

        public EW201LightOperationReq(byte operation, NoxLight light) {
            this.operation = operation;
            this.light = light;
        }

        /**
         * The layout depends on the light's control mode, and a mode other than the three tested
         * below writes nothing.
         */
        @Override
        public ByteBuffer fillBuffer(ByteBuffer buff) {
            // Common mode sends three bytes: operation, brightness and the colour enum's ordinal,
            // so reordering that enum changes what is sent.
            if (this.light.ctrlMode == INoxManager.SleepAidCtrlMode.COMMON) {
                //普通模式
                buff.put(operation);
                //光强
                buff.put(light.brightness);
                //颜色码
                buff.put((byte) light.colorCode.ordinal());
            } else if (this.light.ctrlMode == INoxManager.SleepAidCtrlMode.SLEEPAID) {
                //睡眠
                buff.put(operation);
                //自定义
                buff.put((byte) 1);
                // After the marker byte 1, brightness and the four channel bytes follow, seven
                // bytes in all.
                buff.put(light.brightness);
                buff.put(light.r);
                buff.put(light.g);
                buff.put(light.b);
                buff.put(light.w);
            } else if (this.light.ctrlMode == INoxManager.SleepAidCtrlMode.PRE_SLEEPAID) {
                buff.put(operation);
                // Same seven-byte layout as sleep-aid mode, except the marker byte is 0 instead of
                // 1.
                buff.put((byte) 0);
                buff.put(light.brightness);
                buff.put(light.r);
                buff.put(light.g);
                buff.put(light.b);
                buff.put(light.w);
            }
            return buff;
        }

    }

    /**
     * 开启场景。关闭场景
     */
    public static class EW201SceneOperationReq extends DataPacket.BasePacket {

        public EW201SceneOperationReq(byte operationValue, SceneConfig config) {
            this.operationValue = operationValue;
            this.config = config;
        }

        /**
         * Leaves operationValue at 0 and config null, so filling it produces the six-byte payload
         * of the no-config branch.
         */
        public EW201SceneOperationReq() {
        }

        public byte operation = 0;
        public byte operationValue;
        public SceneConfig config;

        /**
         * With a config holding music and light, the layout is operation, operationValue, a
         * two-byte music id, volume, light flag, a fixed 0xFF and a loop byte, 8 bytes; without
         * music the volume byte is dropped, giving 7.
         */
        @Override
        public ByteBuffer fillBuffer(ByteBuffer buffer) {
            buffer.put(operation);
            buffer.put(operationValue);

            if (config != null) {
                //当用户有配置过数据时
                if (config.music != null && config.music.musicFromConfig != null && config.music.musicFromConfig instanceof Music.MusicFromConfigAlbum) {
                    Music.MusicFromConfigAlbum album = (Music.MusicFromConfigAlbum) config.music.musicFromConfig;
                    // The album's current id is narrowed to a short, so only its low 16 bits are
                    // sent.
                    buffer.putShort((short) album.getCurMusicId());
                } else {
                    buffer.putShort((short) (0x7969));
                }

                if (config.music != null) {
                    buffer.put(config.music.voloume);
                }
                if (config.light != null) {
                    //默认开启
                    if (config.light.lightFlag != 0) {
                        // A flag of 0 is sent as 0xFF, the same byte as a missing light config:
                        // flag 2 goes out as 2, flag 0 as 0xFF.
                        buffer.put(config.light.lightFlag);
                    } else {
                        buffer.put((byte) (0xFF));
                    }
                    LogUtil.eThrowable("Sleepace3.0", "开启场景，灯光开关:" + config.light.lightFlag);
                } else {
                    buffer.put((byte) (0xFF));
                    LogUtil.eThrowable("Sleepace3.0", "开启场景，灯光参数为空");
                }
                buffer.put((byte) (0xFF));

                // Read per user through SPUtils with a default of false, so a user with no stored
                // value gets the byte 1.
                boolean isLoop = SPUtils.getWithUserId("sp_key_sleepaid_music_is_loop", false);
                // The encoding is inverted: looping sends 0, not looping sends 1.
                if (isLoop) {
                    buffer.put((byte) 0);
                } else {
                    buffer.put((byte) (0x01));
                }
            } else {
                // With no config the payload is operation, operationValue, a zero music id and two
                // zero bytes, six bytes in all.
                LogUtil.eThrowable("Sleepace3.0", "唤醒灯关闭场景");
                buffer.putShort((short) 0x0000);
                buffer.put((byte) 0);
                buffer.put((byte) 0);
            }
            return buffer;
        }
    }

}

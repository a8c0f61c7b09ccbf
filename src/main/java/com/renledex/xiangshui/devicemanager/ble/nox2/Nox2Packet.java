/*
 * Builds and parses the message bodies for the Nox2 family of devices. createMsg picks the
 * response object for an incoming message code; four codes are honoured only when deviceType is
 * 30, and any code not handled here falls back to DataPacket. Each nested request writes its
 * fields into the caller's ByteBuffer in a fixed order through fillBuffer. Each response parses
 * after the base response code and reads its body only when that code is 0. musicId and fillServer
 * are shared encoders used by several requests.
 */
package com.renledex.xiangshui.devicemanager.ble.nox2;

import com.renledex.xiangshui.common.bean.ClockDormancyBean;
import com.renledex.xiangshui.devicemanager.Music;
import com.renledex.xiangshui.devicemanager.SceneConfig;
import com.renledex.xiangshui.devicemanager.ble.DataPacket;
import com.renledex.xiangshui.devicemanager.ble.ew201.EW201Packet;
import com.renledex.xiangshui.devicemanager.interfs.INoxManager;
import com.renledex.xiangshui.devicemanager.socket.nox.NoxLight;
import com.renledex.xiangshui.devicemanager.socket.nox.NoxWorkMode;
import com.renledex.xiangshui.scenes.bean.SceneAlarmClock;
import com.renledex.xiangshui.utils.ByteUtils;
import com.renledex.xiangshui.utils.configs.WebUrlConfig;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;

/**
 * Nox2 系列(Nox2、Nox2W、NoxSA-W/B、EW201W)报文，帧格式见 DataPacket。
 * 应答消息体按消息码: 23 闹钟信息, 41 音乐外放模式, 65 工作模式(EW201W 为 81), 66 音乐播放状态,
 * 67 WiFi 状态, 78 WiFi IP, 82 升级状态, 97 松手休眠; EW201W 另有 32 助眠配置, 37 MAC 地址, 38 WiFi 状态。
 * 65、66 也可以是设备主动上报(type 1，无 rspCode)。
 */
public class Nox2Packet extends DataPacket {

    /**
     * These codes double as case labels in createMsg.
     */
    public static final byte MSG_WORK_MODE = 65;
    public static final byte MSG_MUSIC_PLAY_STATE = 66;
    public static final byte MSG_UPDATE_STATUS = 82;

    /**
     * Selects EW201W-specific parsing when it is 30. The no-arg constructor leaves it 0, so codes
     * 32, 37, 38 and 81 then go to the superclass.
     */
    public short deviceType;

    public Nox2Packet() {
    }

    public Nox2Packet(short deviceType) {
        this.deviceType = deviceType;
    }

    /**
     * Codes 32, 37, 38 and 81 break out of the switch for any device other than 30 and reach
     * super.createMsg. Code 41 returns MusicOutputTypeReq because that class both writes the
     * request and parses the reply. WorkModeRsp receives deviceType so the parsed work mode knows
     * which device sent it.
     */
    @Override
    protected BasePacket createMsg(PacketHead head) {
        boolean ew201 = deviceType == 30;
        switch (head.msgType) {
            case 23:
                return new AlarmInfoGetRsp();
            case 32:
                if (ew201) {
                    return new EW201Packet.EW201SleepHelperConigGetRsp();
                }
                break;
            case 37:
                if (ew201) {
                    return new EW201Packet.EW201WMacAddressRsp();
                }
                break;
            case 38:
                if (ew201) {
                    return new EW201Packet.EW201WifiStatusQueryRsp(head);
                }
                break;
            case 41:
                return new MusicOutputTypeReq();
            case MSG_WORK_MODE:
                return new WorkModeRsp(deviceType);
            case MSG_MUSIC_PLAY_STATE:
                return new MusicPlayStateRsp();
            case 67:
                return new WifiStatusGetRsp();
            case 78:
                return new WifiIpGetRsp();
            case 81:
                if (ew201) {
                    return new WorkModeRsp(deviceType);
                }
                break;
            case MSG_UPDATE_STATUS:
                return new UpdateStatusRsp();
            case 97:
                return new ClockDormancyRsp();
        }
        return super.createMsg(head);
    }

    /**
     * 音乐 id: 专辑取当前曲目，其余取来源配置的 id
     */
    static int musicId(Music music) {
        // For an album, the id is the album's current track rather than the album's own id. A
        // missing source config gives 0.
        if (music.musicFromConfig instanceof Music.MusicFromConfigAlbum) {
            return ((Music.MusicFromConfigAlbum) music.musicFromConfig).getCurMusicId();
        }
        return music.musicFromConfig == null ? 0 : music.musicFromConfig.id;
    }

    /**
     * 服务器配置: 1(1) 网络类型(1) socket 地址(32) socket 端口(2) http 地址(64)，同 NoxSAWPacket.NetSetReq
     */
    static ByteBuffer fillServer(ByteBuffer buff) {
        // The field widths in the comment add up to 100 bytes. The port is cast to short, which
        // keeps its low 16 bits, so ports above 32767 still encode as the same two bytes.
        buff.put((byte) 1);
        buff.put(INoxManager.ServerNetType.WAN_LAN.value);
        buff.put(ByteUtils.to32Bytes(ByteUtils.str2Byte(WebUrlConfig.SOCKET_ADRESS)));
        buff.putShort((short) WebUrlConfig.SOCKET_PORT);
        buff.put(ByteUtils.to64Bytes(ByteUtils.str2Byte(WebUrlConfig.SERVER_HOST)));
        return buff;
    }

    /**
     * 香薰: 开关 | 控制模式<<4 (1) 速度(1)
     */
    public static class AromatherapyReq extends BasePacket {
        public boolean isOpen;
        public INoxManager.SleepAidCtrlMode mode;
        public INoxManager.AromatherapySpeed speed;

        public AromatherapyReq(boolean isOpen, INoxManager.SleepAidCtrlMode mode, INoxManager.AromatherapySpeed speed) {
            this.isOpen = isOpen;
            this.mode = mode;
            this.speed = speed;
        }

        @Override
        public ByteBuffer fillBuffer(ByteBuffer buff) {
            // Example: open with a mode value of 2 gives 0x21, the on flag in bit 0 and the mode
            // in the high nibble.
            buff.put((byte) ((isOpen ? 1 : 0) | (mode.value << 4)));
            buff.put(speed.value);
            return buff;
        }
    }

    /**
     * 物理键功能: 灯光(1) 音乐(1) 香薰(1)，1 为启用
     */
    public static class ButtonFunctionReq extends BasePacket {
        public boolean isLightStart;
        public boolean isMusicStart;
        public boolean isAromatherapyStart;

        public ButtonFunctionReq(boolean isLightStart, boolean isMusicStart, boolean isAromatherapyStart) {
            this.isLightStart = isLightStart;
            this.isMusicStart = isMusicStart;
            this.isAromatherapyStart = isAromatherapyStart;
        }

        @Override
        public ByteBuffer fillBuffer(ByteBuffer buff) {
            buff.put((byte) (isLightStart ? 1 : 0));
            buff.put((byte) (isMusicStart ? 1 : 0));
            buff.put((byte) (isAromatherapyStart ? 1 : 0));
            return buff;
        }
    }

    /**
     * WiFi IP 应答: rspCode(1) "ip:port"(其余字节)
     */
    public static class WifiIpGetRsp extends BaseRspPack {
        public String ipPort;

        @Override
        public ByteBuffer parseBuffer(ByteBuffer buff) {
            super.parseBuffer(buff);
            if (rspCode == 0) {
                byte[] bytes = new byte[buff.remaining()];
                buff.get(bytes);
                // trim also strips trailing NUL padding, since String.trim removes every char up
                // to and including space. The ipPort field stays null when rspCode is not 0.
                ipPort = new String(bytes, Charset.forName("UTF-8")).trim();
            }
            return buff;
        }

        @Override
        public String toString() {
            return "WifiIpGetRsp{ipPort=" + ipPort + '}';
        }
    }

    /**
     * WiFi 配置: ssid(32) 密码(64)，withServer 时后接服务器配置(见 fillServer)
     */
    public static class WifiInfo extends BasePacket {
        public String ssid;
        public String psw;
        public boolean withServer;

        public WifiInfo(String ssid, String psw) {
            // Defaults to appending the 100-byte server block.
            this(ssid, psw, true);
        }

        public WifiInfo(String ssid, String psw, boolean withServer) {
            this.ssid = ssid;
            this.psw = psw;
            this.withServer = withServer;
        }

        @Override
        public ByteBuffer fillBuffer(ByteBuffer buff) {
            // The body is 96 bytes, or 196 with the server block.
            buff.put(ByteUtils.to32Bytes(ByteUtils.str2Byte(ssid)));
            buff.put(ByteUtils.to64Bytes(ByteUtils.str2Byte(psw)));
            if (withServer) {
                fillServer(buff);
            }
            return buff;
        }
    }

    /**
     * WiFi 状态应答: rspCode(1) 状态(1, 2 已连接)
     */
    public static class WifiStatusGetRsp extends BaseRspPack {
        public byte status;

        @Override
        public ByteBuffer parseBuffer(ByteBuffer buff) {
            super.parseBuffer(buff);
            if (rspCode == 0) {
                status = buff.get();
            }
            return buff;
        }

        @Override
        public String toString() {
            return "WifiStatusGetRsp{status=" + status + '}';
        }
    }

    /**
     * 配置设备连接的服务器(见 fillServer)
     */
    public static class ServerConfigReq extends BasePacket {

        public ServerConfigReq() {
        }

        @Override
        public ByteBuffer fillBuffer(ByteBuffer buff) {
            return fillServer(buff);
        }
    }

    /**
     * 音乐外放模式。请求: 无内容为查询，设置时为模式(1, 1 蓝牙 2 WiFi); 应答: rspCode(1) 模式(1)
     */
    public static class MusicOutputTypeReq extends BaseRspPack {
        public Music.MusicOutputType type;

        public MusicOutputTypeReq() {
        }

        public MusicOutputTypeReq(Music.MusicOutputType type) {
            this.type = type;
        }

        @Override
        public ByteBuffer fillBuffer(ByteBuffer buff) {
            // A null type leaves the body empty, which makes this a query rather than a setting.
            if (type != null) {
                buff.put(type.value);
            }
            return buff;
        }

        @Override
        public ByteBuffer parseBuffer(ByteBuffer buff) {
            super.parseBuffer(buff);
            if (rspCode == 0) {
                // Any mode byte other than the WiFi value is read as Bluetooth.
                type = buff.get() == Music.MusicOutputType.WIFI.value ? Music.MusicOutputType.WIFI
                        : Music.MusicOutputType.BLUETOOTH;
            }
            return buff;
        }

        @Override
        public String toString() {
            return "MusicOutputTypeReq{type=" + type + '}';
        }
    }

    /**
     * EW201W 音乐操作: 操作(1)，有音乐时再 音量(1) 音乐 id(2)
     */
    public static class EW201MusicOperationReq extends BasePacket {
        public byte operation;
        public Music music;

        public EW201MusicOperationReq(byte operation, Music music) {
            this.operation = operation;
            this.music = music;
        }

        @Override
        public ByteBuffer fillBuffer(ByteBuffer buff) {
            buff.put(operation);
            // Without music the body is the single operation byte; with music it is 4 bytes, and
            // only the low 16 bits of musicId are sent.
            if (music != null) {
                buff.put(music.voloume);
                buff.putShort((short) musicId(music));
            }
            return buff;
        }
    }

    /**
     * 音乐列表: 立即播放(1) 音乐报文(Music.fillBuffer)
     */
    public static class MusicListReq extends BasePacket {
        public Music music;
        public boolean isPlay;

        public MusicListReq(Music music, boolean isPlay) {
            this.music = music;
            this.isPlay = isPlay;
        }

        @Override
        public ByteBuffer fillBuffer(ByteBuffer buff) {
            buff.put((byte) (isPlay ? 1 : 0));
            // music must be set, since it is dereferenced unconditionally.
            music.fillBuffer(buff);
            return buff;
        }
    }

    /**
     * 音乐播放状态: rspCode(1, 上报时无) 音乐报文(见 NoxWorkMode.parseMusic) 播放位置(2, 秒)
     */
    public static class MusicPlayStateRsp extends BaseRspPack {
        public Music music;

        @Override
        public ByteBuffer parseBuffer(ByteBuffer buff) {
            // Device-pushed packets (TYPE_POST) carry no response code, so the base parse is
            // skipped. The body is then read only if rspCode is still 0.
            if (type != PacketHead.TYPE_POST) {
                super.parseBuffer(buff);
            }
            if (rspCode == 0) {
                music = NoxWorkMode.parseMusic(buff);
                // The position follows the music record, so parseMusic must consume exactly that
                // record first.
                music.seek = buff.getShort();
            }
            return buff;
        }

        @Override
        public String toString() {
            return "MusicPlayStateRsp{music=" + music + '}';
        }
    }

    /**
     * 恢复出厂设置: 范围(1)
     */
    public static class RecoveryModeReq extends BasePacket {
        public RecoveryMode mode;

        public RecoveryModeReq(RecoveryMode mode) {
            this.mode = mode;
        }

        @Override
        public ByteBuffer fillBuffer(ByteBuffer buff) {
            buff.put(mode.value);
            return buff;
        }
    }

    /**
     * Nox2W 固件升级: 当前版本(2, x100) 新版本(2, x100) 升级类型(1) 地址长度(2) 地址(UTF-8)
     */
    public static class Nox2WUpdateFirewareReq extends BasePacket {
        public short curVer;
        public short newVer;
        public byte type;
        public String url;

        public Nox2WUpdateFirewareReq(short curVer, short newVer, byte type, String url) {
            this.curVer = curVer;
            this.newVer = newVer;
            this.type = type;
            this.url = url;
        }

        @Override
        public ByteBuffer fillBuffer(ByteBuffer buff) {
            // The length field counts UTF-8 bytes, not characters. A 40-char ASCII URL gives 40,
            // so the body is 7 + 40 bytes.
            byte[] urlBytes = url.getBytes(Charset.forName("UTF-8"));
            buff.putShort(curVer);
            buff.putShort(newVer);
            buff.put(type);
            buff.putShort((short) urlBytes.length);
            buff.put(urlBytes);
            return buff;
        }
    }

    /**
     * 升级状态应答: rspCode(1) 状态(1, 0 空闲 1 下载中) 进度(1, %)
     */
    public static class UpdateStatusRsp extends BaseRspPack {
        public byte status;
        public int progress;

        @Override
        public ByteBuffer parseBuffer(ByteBuffer buff) {
            super.parseBuffer(buff);
            if (rspCode == 0) {
                status = buff.get();
                // Masked so progress reads as 0 to 255 instead of a signed byte.
                progress = buff.get() & 0xFF;
            }
            return buff;
        }

        @Override
        public String toString() {
            return "UpdateStatusRsp{status=" + status + ", progress=" + progress + '}';
        }
    }

    /**
     * 时间同步: 时间戳(4, 秒) 时区(4, 秒) 标志(1) 保留(4)
     */
    public static class TimeSyncReq extends BasePacket {
        public int timestamp;
        public int timezone;
        public byte flag;
        public int reserve;

        public TimeSyncReq(int timestamp, int timezone, byte flag, int reserve) {
            this.timestamp = timestamp;
            this.timezone = timezone;
            this.flag = flag;
            this.reserve = reserve;
        }

        @Override
        public ByteBuffer fillBuffer(ByteBuffer buff) {
            // Thirteen bytes in all, written in whatever byte order the caller's buffer uses.
            buff.putInt(timestamp);
            buff.putInt(timezone);
            buff.put(flag);
            buff.putInt(reserve);
            return buff;
        }
    }

    /**
     * 松手休眠设置: 开关(1) 开始时(1) 开始分(1) 结束时(1) 结束分(1)
     */
    public static class ClockDormancyReq extends BasePacket {
        public ClockDormancyBean clockDormancyBean;

        public ClockDormancyReq(ClockDormancyBean clockDormancyBean) {
            this.clockDormancyBean = clockDormancyBean;
        }

        @Override
        public ByteBuffer fillBuffer(ByteBuffer buff) {
            // Each getter value is narrowed to one byte, so only its low 8 bits are sent.
            buff.put((byte) clockDormancyBean.getFlag());
            buff.put((byte) clockDormancyBean.getStartHour());
            buff.put((byte) clockDormancyBean.getStartMin());
            buff.put((byte) clockDormancyBean.getEndHour());
            buff.put((byte) clockDormancyBean.getEndMin());
            return buff;
        }
    }

    /**
     * 松手休眠应答: rspCode(1)，其后同 ClockDormancyReq
     */
    public static class ClockDormancyRsp extends BaseRspPack {
        public ClockDormancyBean clockDormancyBean;

        @Override
        public ByteBuffer parseBuffer(ByteBuffer buff) {
            super.parseBuffer(buff);
            if (rspCode == 0) {
                // A fresh bean is built only on success; otherwise clockDormancyBean stays null.
                clockDormancyBean = new ClockDormancyBean();
                clockDormancyBean.setFlag(buff.get());
                clockDormancyBean.setStartHour(buff.get());
                clockDormancyBean.setStartMin(buff.get());
                clockDormancyBean.setEndHour(buff.get());
                clockDormancyBean.setEndMin(buff.get());
            }
            return buff;
        }

        @Override
        public String toString() {
            return "ClockDormancyRsp{clockDormancyBean=" + clockDormancyBean + '}';
        }
    }

    /**
     * 场景操作: 操作(1, 1 开启 0 停止) 场景 id(8)
     */
    public static class SceneOperationReq extends BasePacket {
        public byte operation;
        public long sceneId;

        public SceneOperationReq(byte operation, long sceneId) {
            this.operation = operation;
            this.sceneId = sceneId;
        }

        @Override
        public ByteBuffer fillBuffer(ByteBuffer buff) {
            // Nine bytes: the operation and the full 64-bit scene id.
            buff.put(operation);
            buff.putLong(sceneId);
            return buff;
        }
    }

    /**
     * 闹钟操作: 操作(1)，带闹钟时其后为 SceneAlarmClock.fillBuffer 的内容
     */
    public static class AlarmOperationReq extends BasePacket {
        public byte operation;
        public SceneAlarmClock sceneAlarmClock;

        public AlarmOperationReq(byte operation) {
            // Without an alarm the body is only the operation byte.
            this.operation = operation;
        }

        public AlarmOperationReq(byte operation, SceneAlarmClock sceneAlarmClock) {
            this.operation = operation;
            this.sceneAlarmClock = sceneAlarmClock;
        }

        @Override
        public ByteBuffer fillBuffer(ByteBuffer buff) {
            buff.put(operation);
            if (sceneAlarmClock != null) {
                sceneAlarmClock.fillBuffer(buff);
            }
            return buff;
        }
    }

    /**
     * EW201W 闹钟信息应答: rspCode(1)，其后为设备类型 30 的 SceneAlarmClock.fillBuffer 内容:
     * seqid(8) 开关 智能唤醒 智能窗口 时 分 星期 周期 小睡 音量 亮度(各 1) 音乐 id(4) 0(1) 更新时间(4)
     */
    public static class AlarmInfoGetRsp extends BaseRspPack {
        public SceneAlarmClock sceneAlarmClock;

        @Override
        public ByteBuffer parseBuffer(ByteBuffer buff) {
            super.parseBuffer(buff);
            // The body after rspCode is 27 bytes: 8 for seqid, 10 single bytes, 4 for the music
            // id, 1 skipped byte and 4 for the update time. Each read must stay in this order.
            if (rspCode == 0) {
                SceneAlarmClock alarm = new SceneAlarmClock();
                alarm.deviceType = 30;
                alarm.seqid = buff.getLong();
                alarm.isOpen = buff.get();
                alarm.smartFlag = buff.get();
                // Fields stored as int are masked to read 0 to 255; those kept as byte stay
                // signed.
                alarm.smartOffset = buff.get() & 0xFF;
                alarm.startHour = buff.get();
                alarm.startMinute = buff.get();
                alarm.weekday = buff.get() & 0xFF;
                alarm.cycle = buff.get();
                alarm.lazy = buff.get() & 0xFF;
                alarm.volum = buff.get() & 0xFF;
                alarm.lightIntensity = buff.get() & 0xFF;
                // The device sends only a numeric music id, so the source is always set to local
                // and musicSeqid mirrors that id.
                alarm.musicFrom = Music.MusicFrom.LOCAL;
                alarm.musicFromConfig = new Music.MusicFromConfigLocalOther(buff.getInt());
                alarm.musicSeqid = alarm.musicFromConfig.id;
                // Skips the fixed zero byte between the music id and the update time.
                buff.get();
                alarm.updateTimeStamp = buff.getInt();
                sceneAlarmClock = alarm;
            }
            return buff;
        }

        @Override
        public String toString() {
            return "AlarmInfoGetRsp{sceneAlarmClock=" + sceneAlarmClock + '}';
        }
    }

    /**
     * EW201W 助眠配置，同 EW201Packet.EW201SleepConfig 的 9 字节:
     * 音乐开关(1) 音乐 id(2) 音量(1) 亮度(1) r g b w(各 1)
     */
    public static class EW201WSceneConfig extends BasePacket {
        public SceneConfig config;

        public EW201WSceneConfig(SceneConfig config) {
            this.config = config;
        }

        @Override
        public ByteBuffer fillBuffer(ByteBuffer buff) {
            Music music = config.music;
            NoxLight light = config.light;
            // A missing music or light is written as zeros so the body stays 9 bytes.
            buff.put(music == null ? 0 : music.musicOpenFlag);
            buff.putShort((short) (music == null ? 0 : musicId(music)));
            buff.put(music == null ? 0 : music.voloume);
            if (light != null) {
                buff.put(light.brightness);
                buff.put(light.r);
                buff.put(light.g);
                buff.put(light.b);
                buff.put(light.w);
            } else {
                // Five zero bytes stand in for brightness and the four colour channels.
                buff.put(new byte[5]);
            }
            return buff;
        }
    }

    /**
     * 系统设置: 操作(1) 值(1)
     */
    public static class SystemConfigSettingReq extends BasePacket {
        public byte operation;
        public byte value;

        public SystemConfigSettingReq(byte operation, byte value) {
            this.operation = operation;
            this.value = value;
        }

        @Override
        public ByteBuffer fillBuffer(ByteBuffer buff) {
            buff.put(operation);
            buff.put(value);
            return buff;
        }
    }

    /**
     * 系统设置查询: 操作(1)
     */
    public static class SystemConfigQueryReq extends BasePacket {
        public byte operation;

        public SystemConfigQueryReq(byte operation) {
            this.operation = operation;
        }

        @Override
        public ByteBuffer fillBuffer(ByteBuffer buff) {
            buff.put(operation);
            return buff;
        }
    }

    /**
     * EW201W 灯光操作: 操作(1) 亮度(1) 灯光模式(NoxLight.fillLightMode, 5)
     */
    public static class EW20WLightOperationReq extends BasePacket {
        public byte operation;
        public NoxLight light;

        public EW20WLightOperationReq(byte operation, NoxLight light) {
            this.operation = operation;
            this.light = light;
        }

        @Override
        public ByteBuffer fillBuffer(ByteBuffer buff) {
            // light must not be null. The body is the operation and brightness bytes followed by
            // whatever fillLightMode writes.
            buff.put(operation);
            buff.put(light.brightness);
            light.fillLightMode(buff);
            return buff;
        }
    }

    /**
     * 灯光预览: 操作(1) 退出(1) 重启(1)
     */
    public static class LightPreviewReq extends BasePacket {
        public byte operation;
        public byte exitFlag;
        public byte rebootFlag;

        public LightPreviewReq(byte operation, byte exitFlag, byte rebootFlag) {
            this.operation = operation;
            this.exitFlag = exitFlag;
            this.rebootFlag = rebootFlag;
        }

        @Override
        public ByteBuffer fillBuffer(ByteBuffer buff) {
            buff.put(operation);
            buff.put(exitFlag);
            buff.put(rebootFlag);
            return buff;
        }
    }

    /**
     * 工作模式: rspCode(1, 上报时无) NoxWorkMode 报文
     */
    public static class WorkModeRsp extends BaseRspPack {
        public NoxWorkMode workMode;
        public short deviceType;

        public WorkModeRsp(short deviceType) {
            this.deviceType = deviceType;
        }

        @Override
        public ByteBuffer parseBuffer(ByteBuffer buff) {
            // As in MusicPlayStateRsp, a pushed report skips the response code, and parsing then
            // depends on rspCode still being 0.
            if (type != PacketHead.TYPE_POST) {
                super.parseBuffer(buff);
            }
            if (rspCode == 0) {
                workMode = new NoxWorkMode();
                // Set before parseWorkmode so the parsed object carries the device type that
                // createMsg passed in.
                workMode.deviceType = deviceType;
                workMode.parseWorkmode(buff);
            }
            return buff;
        }

        @Override
        public String toString() {
            return "WorkModeRsp{workMode=" + workMode + '}';
        }
    }
}

/*
 * Decodes a device's work mode from a buffer in one pass. parseWorkmode reads the fixed fields in
 * layout order and builds a NoxLight. It then calls parseMusic for the variable-length music block
 * and reads the six trailing bytes, leaving the buffer positioned after the record. deviceType is
 * not read here.
 */
package com.renledex.xiangshui.devicemanager.socket.nox;

import com.renledex.xiangshui.devicemanager.Music;
import com.renledex.xiangshui.devicemanager.interfs.INoxManager;

import java.io.Serializable;
import java.nio.ByteBuffer;

/**
 * 设备工作模式。Nox1(socket 1044)和 Nox2 系列(WorkModeRsp)同一布局:
 * <pre>
 *   sleepAidStatus(1) sleepAidLeave(1) alarmStatus(1)
 *   灯光: lightFlag(1) brightness(1) ctrlMode(1) colorCode(1, 0xFF 无) lightMode(1) r(1) g(1) b(1) w(1)
 *   音乐: Music.fillBuffer 的报文, 见 parseMusic
 *   aromatherapySpeed(1) isShengguangAlbum(1)
 *   systemBluetoothSwitch(1) systemBluetoothPinSwitch(1) synServerTimeSwitch(1) timeFormat(1)
 * </pre>
 */
public class NoxWorkMode implements Serializable {

    public short deviceType;
    /**
     * 助眠状态, 1 运行中
     */
    public byte sleepAidStatus;
    public byte sleepAidLeave;
    /**
     * 闹钟状态, 2 响铃, 3 预览中
     */
    public byte alarmStatus;
    /**
     * Built fresh on each parse; only the fields in the layout are set.
     */
    public NoxLight light;
    public Music music;
    public INoxManager.AromatherapySpeed aromatherapySpeed;
    /**
     * 1 为声光专辑
     */
    public byte isShengguangAlbum;
    public byte systemBluetoothSwitch;
    public byte systemBluetoothPinSwitch;
    public byte synServerTimeSwitch;
    /**
     * 1 为 24 小时制
     */
    public byte timeFormat;

    public NoxWorkMode() {
    }

    /**
     * Without an album config the record is 3 + 9 light + 9 music + 6 = 27 bytes; with one it is
     * 34. A short buffer throws BufferUnderflowException partway through, leaving the fields read
     * up to that point set.
     */
    public ByteBuffer parseWorkmode(ByteBuffer buff) {
        sleepAidStatus = buff.get();
        sleepAidLeave = buff.get();
        alarmStatus = buff.get();

        light = new NoxLight();
        light.lightFlag = buff.get();
        light.brightness = buff.get();
        byte ctrlMode = buff.get();
        // If no mode matches, ctrlMode keeps NoxLight's COMMON default; if several match, the last
        // one wins.
        for (INoxManager.SleepAidCtrlMode mode : INoxManager.SleepAidCtrlMode.values()) {
            if (mode.value == ctrlMode) {
                light.ctrlMode = mode;
            }
        }
        // 0xFF becomes null here.
        light.colorCode = NoxLight.ColorCode.fromValue(buff.get());
        light.lightMode = buff.get();
        light.r = buff.get();
        light.g = buff.get();
        light.b = buff.get();
        light.w = buff.get();

        music = parseMusic(buff);

        aromatherapySpeed = INoxManager.AromatherapySpeed.fromValue(buff.get());
        isShengguangAlbum = buff.get();
        systemBluetoothSwitch = buff.get();
        systemBluetoothPinSwitch = buff.get();
        synServerTimeSwitch = buff.get();
        timeFormat = buff.get();
        return buff;
    }

    /**
     * 读出 Music.fillBuffer 写的音乐报文: 开关(1) 类型(1) 来源(1) 来源配置 音量(1) 循环(1)。
     * 来源配置: 专辑类来源为 专辑id(4) 当前位置(2) 播放模式(1) 当前音乐id(4)，其余为 id(4)
     */
    public static Music parseMusic(ByteBuffer buff) {
        Music music = new Music();
        music.musicOpenFlag = buff.get();
        byte type = buff.get();
        // A type byte that matches no MusicType leaves musicType as Music sets it.
        for (Music.MusicType musicType : Music.MusicType.values()) {
            if (musicType.value == type) {
                music.musicType = musicType;
            }
        }
        music.musicFrom = Music.MusicFrom.value2From(buff.get());
        // getMusicFromConfig picks the config class from this 4-byte value; only an album config
        // reads the 7 extra bytes below.
        music.musicFromConfig = music.getMusicFromConfig(buff.getInt());
        if (music.musicFromConfig instanceof Music.MusicFromConfigAlbum) {
            Music.MusicFromConfigAlbum album = (Music.MusicFromConfigAlbum) music.musicFromConfig;
            album.curPosition = buff.getShort();
            // 1 means SINGLE; any other byte means SEQUENCE.
            album.playMode = buff.get() == 1 ? Music.MusicFromConfigAlbum.MusicFromConfigAlbumPlayMode.SINGLE
                    : Music.MusicFromConfigAlbum.MusicFromConfigAlbumPlayMode.SEQUENCE;
            album.setCurMusicId(buff.getInt());
        }
        // Volume and loop come after the config in both cases, so reading the wrong config size
        // shifts these two fields.
        music.voloume = buff.get();
        music.circle = buff.get();
        return music;
    }

    @Override
    public String toString() {
        return "NoxWorkMode{deviceType=" + deviceType + ", sleepAidStatus=" + sleepAidStatus + ", sleepAidLeave="
                + sleepAidLeave + ", alarmStatus=" + alarmStatus + ", light=" + light + ", music=" + music
                + ", aromatherapySpeed=" + aromatherapySpeed + ", isShengguangAlbum=" + isShengguangAlbum
                + ", systemBluetoothSwitch=" + systemBluetoothSwitch + ", systemBluetoothPinSwitch="
                + systemBluetoothPinSwitch + ", synServerTimeSwitch=" + synServerTimeSwitch + ", timeFormat="
                + timeFormat + '}';
    }
}

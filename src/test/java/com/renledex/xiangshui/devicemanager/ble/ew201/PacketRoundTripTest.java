/*
 * Round-trips EW201 packet bodies through DataPacket. One test builds a request from a SceneConfig
 * and replays its body as a device reply; the other writes a work-mode post by hand, with
 * Music.fillBuffer writing the music part. Each frame is written as a type byte, a message code
 * byte and a two-byte body length, then the body. DataPacket.parse turns the frame back into typed
 * fields, which are compared with what went in.
 */
package com.renledex.xiangshui.devicemanager.ble.ew201;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.renledex.xiangshui.devicemanager.Music;
import com.renledex.xiangshui.devicemanager.SceneConfig;
import com.renledex.xiangshui.devicemanager.ble.DataPacket;
import com.renledex.xiangshui.devicemanager.ble.nox2.Nox2Packet;
import com.renledex.xiangshui.devicemanager.socket.nox.NoxLight;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.ByteBuffer;

/**
 * Runs with the plain Android Application rather than the app's own, so no app start-up runs
 * around these packet checks.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PacketRoundTripTest {

    /**
     * 助眠配置请求(消息 25)的消息体，作为消息 32 的应答交给 EW201SleepHelperConigGetRsp 解析回来
     */
    @Test
    public void sceneConfigRequestParsesBackAsSleepConfig() {
        SceneConfig config = new SceneConfig();
        config.music = new Music();
        config.music.musicOpenFlag = 1;
        config.music.voloume = 9;
        config.music.musicFromConfig = new Music.MusicFromConfigLocalOther(31073);
        config.light = new NoxLight();
        config.light.brightness = 80;
        config.light.r = (byte) 0xFF;
        config.light.g = 0x68;
        config.light.w = 30;

        DataPacket req = new DataPacket(DataPacket.PacketHead.TYPE_REQUEST, (byte) 25, new Nox2Packet.EW201WSceneConfig(config));
        // The EW201WSceneConfig body is 9 bytes, so the frame is HEAD_LEN + 9, and frameLength
        // computed from the head must agree with the buffer's limit.
        assertEquals(DataPacket.HEAD_LEN + 9, req.buffer.limit());
        assertEquals(req.buffer.limit(), DataPacket.frameLength(req.buffer.array(), req.buffer.limit()));

        // 设备应答: 同样的帧头，消息码 32，消息体为 rspCode 0 加请求的 9 字节
        ByteBuffer rsp = ByteBuffer.allocate(DataPacket.HEAD_LEN + 10);
        // Length 10 covers rspCode 0 plus the 9 request bytes, which are copied from offset
        // HEAD_LEN of the request.
        rsp.put(DataPacket.PacketHead.TYPE_REQUEST).put((byte) 32).putShort((short) 10).put((byte) 0);
        rsp.put(req.buffer.array(), DataPacket.HEAD_LEN, 9);

        // Parsed for device type 30; the asserts require a Nox2Packet whose message is the
        // sleep-helper config reply.
        DataPacket parsed = DataPacket.parse(rsp.array(), (short) 30);
        assertTrue(parsed instanceof Nox2Packet);
        assertEquals(32, parsed.head.msgType);
        assertEquals(0, parsed.getRspCode());
        EW201Packet.EW201SleepConfig sleepConfig = ((EW201Packet.EW201SleepHelperConigGetRsp) parsed.msg).ew201SleepConfig;
        assertEquals(1, sleepConfig.musicFlag);
        // 31073 is below 32767, so it fits in a short and reads back unchanged.
        assertEquals((short) 31073, sleepConfig.musicId);
        assertEquals(9, sleepConfig.volume);
        assertEquals(80, sleepConfig.lightBrightness);
        // 0xFF is -1 as a byte, so both sides are cast to byte before comparing.
        assertEquals((byte) 0xFF, sleepConfig.r);
        assertEquals(0x68, sleepConfig.g);
        // b was never set on the light, so it comes back as 0.
        assertEquals(0, sleepConfig.b);
        assertEquals(30, sleepConfig.w);
    }

    /**
     * 工作模式上报(type 1，无 rspCode)，音乐部分用 Music.fillBuffer 写
     */
    @Test
    public void workModePostParsesBack() {
        Music music = new Music();
        music.musicOpenFlag = 1;
        music.musicType = Music.MusicType.SLEEP_HELPER;
        music.musicFrom = Music.MusicFrom.SLEEPACE_ALBUM;
        Music.MusicFromConfigAlbum album = new Music.MusicFromConfigAlbum();
        album.id = 7;
        album.playMode = Music.MusicFromConfigAlbum.MusicFromConfigAlbumPlayMode.SINGLE;
        album.setCurMusicId(31081);
        music.musicFromConfig = album;
        music.voloume = 12;

        ByteBuffer body = ByteBuffer.allocate(64);
        body.put((byte) 1).put((byte) 0).put((byte) 3);                            // 助眠, 离开, 闹钟预览
        body.put((byte) 1).put((byte) 60).put((byte) 0).put((byte) 4).put((byte) 1)
                .put((byte) 1).put((byte) 2).put((byte) 3).put((byte) 4);         // 灯光
        music.fillBuffer(body);
        body.put((byte) 0).put((byte) 1).put((byte) 1).put((byte) 0).put((byte) 1).put((byte) 1);
        // flip sets the limit to the bytes written, so remaining() gives the body length used both
        // for the head and for the frame's size.
        body.flip();

        ByteBuffer frame = ByteBuffer.allocate(DataPacket.HEAD_LEN + body.remaining());
        frame.put(DataPacket.PacketHead.TYPE_POST).put(Nox2Packet.MSG_WORK_MODE).putShort((short) body.remaining()).put(body);

        DataPacket parsed = DataPacket.parse(frame.array(), (short) 12);
        Nox2Packet.WorkModeRsp rsp = (Nox2Packet.WorkModeRsp) parsed.msg;
        assertEquals(1, rsp.workMode.sleepAidStatus);
        assertEquals(3, rsp.workMode.alarmStatus);
        assertEquals(1, rsp.workMode.light.lightFlag);
        assertEquals(NoxLight.ColorCode.YELLOW, rsp.workMode.light.colorCode);
        // The parsed Music must equal the one written, and its current track 31081 and volume 12
        // are checked on their own as well.
        assertEquals(music, rsp.workMode.music);
        assertEquals(31081, ((Music.MusicFromConfigAlbum) rsp.workMode.music.musicFromConfig).getCurMusicId());
        assertEquals(12, rsp.workMode.music.voloume);
        assertEquals(1, rsp.workMode.isShengguangAlbum);
        assertEquals(1, rsp.workMode.timeFormat);
    }
}
